/*
 * Two driver states as plain constants, with no fields or methods.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum StatusTaxista {
    LIBRE, OCUPADO
}
