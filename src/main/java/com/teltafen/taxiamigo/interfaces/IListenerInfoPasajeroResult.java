/*
 * Receives the phone from DialogInfoPasajero's Llamar button; it may be empty.
 */
package com.teltafen.taxiamigo.interfaces;

public interface IListenerInfoPasajeroResult {
    void onLLamar(String p_Telefono);
}
