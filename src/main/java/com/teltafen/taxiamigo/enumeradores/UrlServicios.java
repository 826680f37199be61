/*
 * Maps each API operation to its relative path. toString returns that path instead of the
 * constant's name, so concatenating a constant yields the path; for example, GUARDAR_POSICION
 * gives "Posicion/Guardar/".
 */
package com.teltafen.taxiamigo.enumeradores;

/**
 * API services. The string form is the path that follows InfoAplicacion.getUrlApi(); it ends in
 * "/" because the values (ids, IMEI, coordinates) are appended after it.
 */
public enum UrlServicios {
    ACTUALIZA_FECHA_ABORDO("Servicio/ActualizaFechaAbordo/"),
    ACTUALIZA_FECHA_CANCELACION("Servicio/ActualizaFechaCancelacion/"),
    ACTUALIZA_FECHA_EN_LUGAR("Servicio/ActualizaFechaEnLugar/"),
    ACTUALIZA_FECHA_TERMINO("Servicio/ActualizaFechaTermino/"),
    CALIFICAR_TAXISTA("Taxista/Calificar/"),
    CAMBIO_STATUS("Taxista/CambioStatus/"),
    DESCUENTA_SALDO_TAXISTA("Taxista/DescuentaSaldo/"),
    GUARDAR_POSICION("Posicion/Guardar/"),
    GUARDAR_SERVICIO("Servicio/Guardar/"),
    LOGOFF_APP("Usuario/LogOff/"),
    OBTIENE_INFO_TAXIMETRO("Servicio/InfoTaximetro/"),
    OBTIENE_STATUS_TAXISTA("Taxista/Status/"),
    POSICION_PASAJERO("Servicio/PosicionPasajero/"),
    POSICION_SOS("SOS/Posicion/"),
    RUTA_PROPUESTA("Servicio/RutaPropuesta/"),
    RUTA_SERVICIO("Servicio/Ruta/"),
    RUTA_SERVICIO_TERMINADO("Servicio/RutaTerminado/"),
    RUTA_SOS("SOS/Ruta/"),
    SALDO_TAXISTA("Taxista/Saldo/"),
    TAXISTA_POR_ID("Taxista/PorId/"),
    TAXIS_CERCANOS("Taxista/Cercanos/"),
    VALIDA_BLOQUEO_PASAJERO("Pasajero/ValidaBloqueo/"),
    VALIDA_STATUS("Servicio/ValidaStatus/");

    /**
     * Each path ends in "/" because the values (ids, IMEI, coordinates) are appended after it.
     */
    private final String _Ruta;

    UrlServicios(String p_Ruta) {
        _Ruta = p_Ruta;
    }

    /**
     * Because of this override, name() is the only way to get the constant's name, and valueOf
     * still expects the name, not the path.
     */
    @Override
    public String toString() {
        return _Ruta;
    }
}
