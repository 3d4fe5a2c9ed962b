// Stand-in for Google Play Services' Api (not served): the handle of an API (sign-in, Plus,
// location) that a GoogleApiClient is built with; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
