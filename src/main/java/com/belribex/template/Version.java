/*
 * Parses a dotted version string into up to four integer parts (major, minor, patch and build) and
 * orders versions by those numbers rather than by text. The constructor parses once, and compareTo
 * compares the parts field by field.
 */
package com.belribex.template;

public final class Version
        implements Comparable<Version>
{
    private String versionString;
    private int major = 0;
    private int minor = 0;
    private int patch = 0;
    private int build = 0;

    public Version(String version) {
        String[] arr;
        int length;
        // split takes a regex, so the dot is escaped, and a null version throws
        // NullPointerException. Parts past the fourth are ignored, so 1.2.3.4.5 compares equal to
        // 1.2.3.4.
        arr = version.split("\\.");
        length = arr.length;
        if(length > 0)
            this.major = Version.parsePart(arr[0]);
        if(length >= 2)
            this.minor = Version.parsePart(arr[1]);
        if(length >= 3)
            this.patch = Version.parsePart(arr[2]);
        if(length >= 4)
            this.build = Version.parsePart(arr[3]);
        this.versionString = version;
    }

    private static int parsePart(String part) {
        // A part that is not a plain integer, such as the x in 2.10.x or an empty part, becomes 0.
        try {
             return Integer.valueOf(part).intValue();
         } catch (Exception exception) {
            return 0;
         }
    }

    public final int compareTo(Version target) {
        // Comparing numbers makes 1.10 greater than 1.9, which a text comparison would get wrong.
        if(this.major > target.major)
            return 1;
        if(this.major < target.major)
            return -1;
        if(this.minor > target.minor)
            return 1;
        if(this.minor < target.minor)
            return -1;
        if(this.patch > target.patch)
            return 1;
        if(this.patch < target.patch)
            return -1;
        if(this.build > target.build)
            return 1;
        if(this.build < target.build)
            return -1;
        return 0;
    }

    @Override
    public final String toString() {
        // Keeps the original text, prefixed with Ver:.
        return "Ver:" + this.versionString;
    }
}
