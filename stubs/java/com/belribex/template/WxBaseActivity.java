/*
 * Stand-in for the Umeng WeChat callback activity (WXCallbackActivity) that WXEntryActivity
 * extends. WeChat is not present, so there is no reply to hand on: it closes at once.
 */
package com.belribex.template;

import android.app.Activity;
import android.os.Bundle;

public class WxBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
