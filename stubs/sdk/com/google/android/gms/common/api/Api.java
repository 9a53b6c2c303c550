/*
 * Stand-in for Google Play services' Api: the token of an API a GoogleApiClient is built with
 * (only LocationServices.API here, and the client always offers it).
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
