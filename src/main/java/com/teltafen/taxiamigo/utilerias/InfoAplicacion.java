/*
 * Maps the build's configured variant, Constantes.AppSistema, to its per-variant settings: API and
 * socket base URLs, splash and icon drawables, notification id, sound choices and package name.
 * Every getter switches on that same static value. Each has a default branch that yields an empty
 * string, 0 or Sonidos.NONE. GuruTaxi shares TaxiAmigo's drawables, notification id and package
 * name, while Ride has its own.
 */
package com.teltafen.taxiamigo.utilerias;

import com.teltafen.taxiamigo.R;
import com.teltafen.taxiamigo.enumeradores.Sonidos;
import com.teltafen.taxiamigo.enumeradores.TipoUsuario;

public class InfoAplicacion {

    /**
     * Each returned base ends with "/", so callers append route segments directly; any other
     * variant gives an empty string and so a relative URL.
     */
    public static String getUrlApi(){

        String sUrl = "";

        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                sUrl = "https://10.100.100.20/MVC/";
                break;

            case TaxiAmigo:
                sUrl = "https://service-a.example:8082/MVC/";
                break;

            case Ride:
                sUrl = "https://service-b.example:8083/MVC/";

                break;

            default:
                sUrl = "";
                break;
        }

        return sUrl;

    }

    /**
     * Unlike getUrlApi, these bases have no trailing path. Each variant's socket port differs from
     * its API port.
     */
    public static String getUrlSocket() {

        String sSocketUrl = "";

        switch (Constantes.AppSistema)
        {
            case GuruTaxi:

                sSocketUrl = "https://10.100.100.20:8084";

                break;

            case TaxiAmigo:

                sSocketUrl = "https://service-a.example:8084";

                break;

            case Ride:

                sSocketUrl = "https://service-b.example:8085";

                break;

            default:
                sSocketUrl = "";
                break;
        }

        return sSocketUrl;
    }


    /**
     * Default returns 0, which is not a valid drawable id, so callers must not pass it on without
     * a check.
     */
    public static int getSplash(){

        int initSplash = R.drawable.fondo_taxiamigo;

        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                initSplash = R.drawable.fondo_taxiamigo;
                break;

            case TaxiAmigo:
                initSplash = R.drawable.fondo_taxiamigo;
                break;

            case Ride:
                initSplash = R.drawable.fondo_ride;
                break;
            default:
                initSplash = 0;
                break;

        }

        return initSplash;
    }

    /**
     * Util.notificacion posts every notification under this one id, so a new notification replaces
     * the variant's previous one; GuruTaxi and TaxiAmigo share 2001.
     */
    public static int getIdNotificaciones(){
        int id = 2001;
        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                id = 2001;
                break;

            case TaxiAmigo:
                id = 2001;
                break;

            case Ride:
                id = 2002;
                break;

            default:
                id = 0;
                break;

        }

        return id;
    }


    /**
     * The GuruTaxi case just breaks, which keeps the initial false, so that variant plays no
     * sound.
     */
    public static boolean conSonido(){
        boolean sonido = false;
        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                break;

            case TaxiAmigo:
                sonido = true;

                break;

            case Ride:
                sonido = true;
                break;

            default:
                sonido = false;
                break;

        }
        return sonido;
    }

    /**
     * Only TaxiAmigo looks at the user type: Pasajero gets PASAJERO, and any other type, null
     * included, gets TAXISTA.
     */
    public static Sonidos getTipoSonido(TipoUsuario p_TipoUsuario){
        Sonidos sonidos = Sonidos.NONE;

        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                sonidos = Sonidos.NONE;
                break;

            case TaxiAmigo:
                sonidos = Sonidos.TAXISTA;
                if(p_TipoUsuario == TipoUsuario.Pasajero)
                    sonidos = Sonidos.PASAJERO;
                break;

            case Ride:
                sonidos = Sonidos.RIDE;
                break;

            default:
                sonidos = Sonidos.NONE;
                break;

        }
        return sonidos;
    }



    /**
     * Used as the notification small icon; GuruTaxi and TaxiAmigo share one launcher drawable.
     */
    public static int getIcon(){
        int iconReturn = R.drawable.ic_launcher_taxi_amigo;

        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                iconReturn = R.drawable.ic_launcher_taxi_amigo;
                break;

            case TaxiAmigo:
                iconReturn = R.drawable.ic_launcher_taxi_amigo;
                break;

            case Ride:
                iconReturn = R.drawable.ic_launcher_ride;
                break;

            default:

                iconReturn = 0;
                break;

        }
        return iconReturn;
    }

    /**
     * Ride uses a different drawable for the request menu entry; the other variants share one.
     */
    public static int getIconMenuSolicitar(){
        int iconReturn = R.drawable.menu_pedir_taxi_opt;

        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                iconReturn = R.drawable.menu_pedir_taxi_opt;
                break;

            case TaxiAmigo:
                iconReturn = R.drawable.menu_pedir_taxi_opt;
                break;

            case Ride:
                iconReturn = R.drawable.menu_pedir_auto_opt;
                break;

            default:

                iconReturn = 0;
                break;

        }
        return iconReturn;
    }

    /**
     * Both GuruTaxi and TaxiAmigo report the same package name, so a package check cannot tell
     * those two variants apart.
     */
    public static String getPackage(){

        String sPackage = "";

        switch (Constantes.AppSistema)
        {
            case GuruTaxi:
                sPackage = "com.teltafen.taxiamigo";
                break;

            case TaxiAmigo:
                sPackage = "com.teltafen.taxiamigo";
                break;

            case Ride:
                sPackage = "com.teltafen.ride";
                break;

            default:
                sPackage = "";
                break;

        }

        return sPackage;
    }


}
