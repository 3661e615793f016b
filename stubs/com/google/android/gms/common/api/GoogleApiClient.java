package com.google.android.gms.common.api;

/** Stand-in for Google Play services' client: one stands for a signed-in player. */
public class GoogleApiClient {
}
