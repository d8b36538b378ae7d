package com.zalnolio;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Part of the host, registered for every run in robolectric.properties: a phone refuses the GpsStatus API only to
 * apps that target SDK 31 or later, but Robolectric refuses it always; the shop (a targetSdk-22 app) calls it.
 */
@Implements(LocationManager.class)
public class GpsLocationManager extends ShadowLocationManager {
	@Implementation protected boolean addGpsStatusListener(GpsStatus.Listener l) { return true; }
	@Implementation protected void removeGpsStatusListener(GpsStatus.Listener l) { }
}
