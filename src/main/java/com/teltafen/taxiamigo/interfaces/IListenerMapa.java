/*
 * Map events: an S.O.S. cancelled, a taxi selected with its distance and state, or a passenger
 * selected or loaded as a properties string.
 */
package com.teltafen.taxiamigo.interfaces;

import com.teltafen.taxiamigo.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigo.enumeradores.TipoDestino;

public interface IListenerMapa {
    void onCancelarSOS();

    void onSelectTaxi(int p_IdTaxista, int p_Distancia, StatusInfoTaxista p_StatusInfoTaxista);

    void onSelectPasajero(String p_Properties, TipoDestino p_TipoDestino);

    void onPasajeroLoaded(String p_Properties);
}
