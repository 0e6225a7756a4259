// Stand-in for Overlay of Google's Maps add-on: the type of a MapView's overlays.
package com.google.android.maps;

/**
 * Empty and concrete here, whereas the add-on's Overlay is abstract, with drawing and tap methods.
 */
public class Overlay {
}
