/*
 * Stand-in for the osmdroid bonuspack Polyline (the bonuspack is served by no registry): a line
 * overlay drawn by osmdroid's own PathOverlay. Only the members that the app calls.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.overlay.PathOverlay;

public class Polyline extends PathOverlay {

    public Polyline(Context context, int color, float width) {
        super(color, width, new DefaultResourceProxyImpl(context));
    }
}
