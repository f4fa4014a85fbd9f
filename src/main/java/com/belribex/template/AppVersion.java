/*
 * The version string is split once at construction. compareTo walks the longer of the two part
 * lists, so "1.1" and "1.1.0" compare equal and "1.10" is greater than "1.9".
 */
package com.belribex.template;

/**
 * A dotted version name ("1.1.0") compared part by part as numbers; a missing or non-numeric part
 * counts as 0.
 */
public class AppVersion implements Comparable<AppVersion> {

    private final String[] parts;

    public AppVersion(String version) {
        // A null version becomes an empty part list, so it compares equal to "0" or "0.0".
        this.parts = version == null ? new String[0] : version.trim().split("\\.");
    }

    private int part(int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int compareTo(AppVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(part(i), other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
