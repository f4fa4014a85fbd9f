package com.belribex.templateandroid.entity;

/**
 * The backend's sign-in token for a platform identity.
 */
public class SocialTokenBean {
    private String token;

    public String getToken() {
        return token;
    }
}
