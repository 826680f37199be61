/*
 * Receives an error message as a string.
 */
package com.teltafen.taxiamigo.interfaces;

public interface IListenerResultMensajeError {
    void onError(String p_MensajeError);
}
