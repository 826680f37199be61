/*
 * Notification kinds as plain constants, with no fields or methods.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum Notificaciones {
    CUSTOM, ALERTA, LLEGANDO, EN_LUGAR, COSMIC, SOS, SERVICIO
}
