// Stand-in for MapView of Google's Maps add-on: holds centre, zoom, mode and overlays, draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoomLevel = 1;
	private boolean mSatellite = false;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	/**
	 * Ignores its argument; the add-on's MapView shows or hides its built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}
}
