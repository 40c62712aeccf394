// Stand-in for Google Maps' BitmapDescriptor: a marker icon, which nothing draws here.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
