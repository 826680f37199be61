package com.teltafen.taxiamigo.utilerias;

public class Constantes {

    /**
     * Systems that share this code; InfoAplicacion picks URLs, icons and sounds by it.
     */
    public enum Sistema {
        GuruTaxi, TaxiAmigo, Ride
    }

    public static final Sistema AppSistema = Sistema.TaxiAmigo;

    // Base URLs of osmdroid's XYTileSource.
    public static final String[] URLMapSource = new String[] {
            "http://otile1.mqcdn.com/tiles/1.0.0/map/",
            "http://otile2.mqcdn.com/tiles/1.0.0/map/",
            "http://otile3.mqcdn.com/tiles/1.0.0/map/",
            "http://otile4.mqcdn.com/tiles/1.0.0/map/" };
}
