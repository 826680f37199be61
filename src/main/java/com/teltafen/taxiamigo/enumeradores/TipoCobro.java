/*
 * Charge kinds as plain constants, with no fields or methods.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum TipoCobro {
    SERVICIOS, DIAS
}
