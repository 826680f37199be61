/*
 * Receives the trimmed address, the reference and the driver id from DialogConfirmarServicio.
 */
package com.teltafen.taxiamigo.interfaces;

public interface IListenerSolicitudServicio {
    void onConfirmar(String p_Direccion, String p_Referencia, int p_IdTaxista);
}
