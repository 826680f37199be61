/*
 * Service states as plain constants, with no fields or methods.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum StatusServicio {
    EN_SOLICITAR, EN_ESPERA, EN_SERVICIO
}
