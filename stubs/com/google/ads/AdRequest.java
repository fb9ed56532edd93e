/*
 * Stand-in for the old Google ads SDK, not the SDK itself: only the emulator's test device id
 * that InterstitialBackendAdmob adds to every request.
 */
package com.google.ads;

public class AdRequest {

    public static final String TEST_EMULATOR = "emulator";

}
