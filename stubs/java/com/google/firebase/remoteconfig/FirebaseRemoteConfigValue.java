// Stand-in for Firebase Remote Config's value (not on the registries here): a string with its
// source; a value that is no number reads as 0.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() { return source; }

    public String asString() { return value; }

    public double asDouble() {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // Firebase throws IllegalArgumentException; this stub gives 0.
            return 0.0;
        }
    }

    public long asLong() {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
