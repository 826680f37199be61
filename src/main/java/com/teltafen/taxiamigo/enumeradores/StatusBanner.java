/*
 * Banner state passed with the text to IListenerStatusBanner.onSetTextViewBanner.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum StatusBanner {
    Suspendido, Offline, Sin_Servicio_Ocupado, Sin_Servicio_Libre, Sin_Servicio, Buscando_Pasajero, Con_Pasajero_Abordo
}
