/*
 * Callbacks carrying a driver id, a phone, or a rating with remarks.
 */
package com.teltafen.taxiamigo.interfaces;

public interface IListenerInfoTaxistaResult {
    void onContinuar(int p_IdTaxista);

    void onLLamar(String p_Telefono);

    void onCalificar(double p_Calificacion, int p_IdTaxista, String p_Observaciones);
}
