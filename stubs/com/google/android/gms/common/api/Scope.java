// Stand-in for Google Play Services' Scope (not served): an OAuth scope name asked for at sign-in.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String scopeUri) {
        this.uri = scopeUri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
