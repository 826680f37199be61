/*
 * The start example: Robolectric plays the phone (the host), the server stand-in plays the server.
 * It does the host's part only (a saved session, a GPS fix, running the services that Robolectric
 * just records) and prints what the screen then shows, for a passenger and for a driver.
 * Run it with the command in README.md.
 */
package com.teltafen.taxiamigo;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(PruebaRunner.class)
public class Arranque {

    @Test
    public void comoPasajero() throws Exception {
        muestra("Pasajero (pasajero-1)", new Escenario(1, "pasajero-1", TipoUsuario.Pasajero));
    }

    /** The driver's base status comes from the operator, through the stand-in's admin entry and the socket. */
    @Test
    public void comoTaxista() throws Exception {
        muestra("Taxista (taxista-10)", new Escenario(10, "taxista-10", TipoUsuario.Taxista));
    }

    private static void muestra(String p_Quien, Escenario p_Escenario) throws Exception {
        Escenario.fix(19.4326, -99.1332);
        Escenario.alFrente(true);
        final MainActivity actividad = p_Escenario.inicia(true);
        if (p_Quien.startsWith("Taxista")) {
            Escenario.espera(() -> servidor.ServidorStandIn.conectado("taxista-10"));
            servidor.ServidorStandIn.adminTaxiEnBase(10, "1", " en la base Norte");
            Escenario.espera(() -> ((TextView) actividad.findViewById(R.id.lblBanner)).getText().length() > 0);
        }
        final MapView mapa = (MapView) actividad.findViewById(R.id.maptrakin);
        Escenario.espera(() -> actividad.findViewById(R.id.ImageButton1).getVisibility() == View.VISIBLE
                || actividad.findViewById(R.id.ImageButton5).getVisibility() == View.VISIBLE || ShadowDialog.getLatestDialog() != null);
        Thread.sleep(500);
        Escenario.espera(() -> true);

        System.out.println("==== " + p_Quien + ": lo que muestra la pantalla");
        System.out.println("Mapa: zoom " + mapa.getZoomLevel() + ", centro " + mapa.getMapCenter() + ", capas " + mapa.getOverlays().size());
        imprime(actividad.getWindow().getDecorView(), "  ");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Aviso breve: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("Dialogo:");
            imprime(dialogo.getWindow().getDecorView(), "  ");
        }
        actividad.finish();
    }

    private static void imprime(View p_Vista, String p_Sangria) {
        if (p_Vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (p_Vista instanceof ImageButton) {
            System.out.println(p_Sangria + "[boton " + p_Vista.getContentDescription() + "]");
        } else if (p_Vista instanceof TextView && ((TextView) p_Vista).getText().length() > 0) {
            System.out.println(p_Sangria + ((TextView) p_Vista).getText());
        } else if (p_Vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) p_Vista).getChildCount(); i++) {
                imprime(((ViewGroup) p_Vista).getChildAt(i), p_Sangria);
            }
        }
    }
}
