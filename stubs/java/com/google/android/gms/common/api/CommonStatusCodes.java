// Stand-in for Play services' status codes (not on the registries here): the one the program reads.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    /** A silent sign-in that needs the player to sign in on the sign-in screen. */
    public static final int SIGN_IN_REQUIRED = 4;
}
