/*
 * Destination kind; DialogInfoPasajero stores its name and restores it with valueOf.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum TipoDestino {
    MOVIL
}
