package com.teltafen.taxiamigo;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's gap: Robolectric's own shadow breaks osmdroid's MapView on these two calls. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean p_Enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean p_Enabled) {
    }
}
