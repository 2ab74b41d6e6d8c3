package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesClient, the
 * old client API): the callbacks of a client's connection.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
