package com.teltafen.taxiamigo.utilerias;

public class Constantes {

    /**
     * Sistemas que comparten este codigo; InfoAplicacion elige urls, iconos y sonidos con el.
     */
    public enum Sistema {
        GuruTaxi, TaxiAmigo, Ride
    }

    public static final Sistema AppSistema = Sistema.TaxiAmigo;

    // Base URLs del XYTileSource de osmdroid.
    public static final String[] URLMapSource = new String[] {
            "http://otile1.mqcdn.com/tiles/1.0.0/map/",
            "http://otile2.mqcdn.com/tiles/1.0.0/map/",
            "http://otile3.mqcdn.com/tiles/1.0.0/map/",
            "http://otile4.mqcdn.com/tiles/1.0.0/map/" };
}
