/*
 * Decides whether AlertCustoms shows one button or two.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum TipoAlertCustoms {
    Enterado, AceptarCancelar
}
