// Stand-in for Play services' ConnectionResult: the status code that GooglePlayServicesUtil returns.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
