/*
 * Receives the banner text and its state; MainActivity hides the banner when the text is blank.
 */
package com.teltafen.taxiamigo.interfaces;

import com.teltafen.taxiamigo.enumeradores.StatusBanner;

public interface IListenerStatusBanner {
    void onSetTextViewBanner(String p_Texto, StatusBanner p_StatusBanner);
}
