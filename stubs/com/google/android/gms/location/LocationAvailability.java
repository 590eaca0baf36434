// Stand-in for Google Play services' LocationAvailability (Play services can't be had here).
package com.google.android.gms.location;

public class LocationAvailability {
}
