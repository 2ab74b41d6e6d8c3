package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the outcome
 * of a connection to the services.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
