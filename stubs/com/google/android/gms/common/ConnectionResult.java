// Stand-in for Google Play Services' ConnectionResult (not served): the outcome code of a Play
// Services check or connection.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Never set, so every result reads as SUCCESS.
     */
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    /** The stand-in offers no resolution activity. */
    public boolean hasResolution() {
        return false;
    }
}
