// Stand-in for MapController of Google's Maps add-on: moves its MapView's centre and sets its zoom.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Sets the centre at once, whereas the add-on animates the map there over time.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
	}

	public void setZoom(int zoomLevel) {
		mMapView.mZoomLevel = zoomLevel;
	}
}
