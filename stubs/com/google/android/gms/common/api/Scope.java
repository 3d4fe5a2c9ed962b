// Stand-in for Google Play Services' Scope (not served): an OAuth scope asked for at sign-in; the
// stand-in sign-in keeps none.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
