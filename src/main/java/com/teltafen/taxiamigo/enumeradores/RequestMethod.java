/*
 * HTTP method handed to ServiciosController together with the service path.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum RequestMethod {
    GET, POST
}
