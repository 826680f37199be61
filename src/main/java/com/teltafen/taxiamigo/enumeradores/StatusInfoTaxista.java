/*
 * Driver state that IListenerMapa.onSelectTaxi reports for a selected taxi.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum StatusInfoTaxista {
    LIBRE, POR_ABORDAR, ABORDADO, OCUPADO
}
