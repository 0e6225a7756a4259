// Stand-in for MapActivity of Google's Maps add-on, written from CellTracker's calls alone.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
