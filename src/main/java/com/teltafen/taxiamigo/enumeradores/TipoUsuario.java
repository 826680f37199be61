/*
 * User kind; None is the default held by a new Usuario.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum TipoUsuario {
    None, Pasajero, Taxista
}
