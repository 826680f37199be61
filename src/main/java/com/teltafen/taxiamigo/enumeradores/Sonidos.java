/*
 * Sound kinds as plain constants, with no fields or methods.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum Sonidos {
    NONE, CUSTOM, LIBRE, OCUPADO, PASAJERO, TAXISTA, RIDE, ALERTA, LLEGANDO, EN_LUGAR, COSMIC, SOS, SERVICIO
}
