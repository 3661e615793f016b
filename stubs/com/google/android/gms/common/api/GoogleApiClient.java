/* Stand-in for Google Play services' client: one stands for a signed-in player. */
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
