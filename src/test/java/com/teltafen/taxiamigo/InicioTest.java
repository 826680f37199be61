/*
 * Start-up tests of MainActivity. Each test builds an Escenario for a saved passenger or driver,
 * may set a GPS fix, and starts the activity. It then checks the map buttons, the overlays and the
 * services requested. The later tests click the zoom buttons, and they drive the taximeter panel
 * with clicks and a local broadcast, reading the labels back through texto.
 */
package com.teltafen.taxiamigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.servicios.PositionService;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;

@RunWith(PruebaRunner.class)
public class InicioTest {

    /** J1: the start shows the map screen of a saved passenger, and asks for the position service. */
    @Test
    public void pasajeroVeElMapaYSolicitar() throws Exception {
        Escenario escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        // The fix is set before the start so the first report already has a position to show.
        Escenario.fix(19.4326, -99.1332);
        final MainActivity actividad = escenario.inicia(false);

        assertNotNull(actividad.findViewById(R.id.maptrakin));
        // serviciosPedidos is checked for PositionService's class name, so the start must have
        // asked for that service.
        assertTrue(Escenario.serviciosPedidos().contains(PositionService.class.getName()));
        // ImageButton1 turns visible only once the load ends, so it is waited for. ImageButton5
        // can be asserted at once, since it stays invisible for a passenger.
        Escenario.espera(() -> actividad.findViewById(R.id.ImageButton1).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, actividad.findViewById(R.id.ImageButton5).getVisibility());
    }

    /** J1: a saved driver gets the status button and no Solicitar. */
    @Test
    public void taxistaVeElMapaYSuStatus() throws Exception {
        Escenario escenario = new Escenario(10, "taxista-10", TipoUsuario.Taxista);
        Escenario.fix(19.4326, -99.1332);
        final MainActivity actividad = escenario.inicia(false);

        // For a driver the roles swap: ImageButton5 is waited for and ImageButton1 stays
        // invisible.
        Escenario.espera(() -> actividad.findViewById(R.id.ImageButton5).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, actividad.findViewById(R.id.ImageButton1).getVisibility());
        // Once the driver's view is shown, at least one overlay must be on the map.
        assertTrue(((MapView) actividad.findViewById(R.id.maptrakin)).getOverlays().size() > 0);
    }

    /** J22: the zoom buttons change the map's zoom and stop at 18 and 5. */
    @Test
    public void zoomSeDetieneEnSusLimites() throws Exception {
        MainActivity actividad = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero).inicia(false);
        MapView mapa = (MapView) actividad.findViewById(R.id.maptrakin);
        // The checks are relative to the start level. The first assert needs it below 18, and the
        // six ImageButton7 clicks reach 18 only if it is 12 or more.
        int inicial = mapa.getZoomLevel();

        actividad.findViewById(R.id.ImageButton7).performClick();
        // The always-true wait gives each click its turn before the next click or read.
        Escenario.espera(() -> true);
        assertEquals(inicial + 1, mapa.getZoomLevel());
        for (int i = 0; i < 5; i++) {
            actividad.findViewById(R.id.ImageButton7).performClick();
            Escenario.espera(() -> true);
        }
        assertEquals(18, mapa.getZoomLevel());
        // Twenty ImageButton8 clicks are more than the 13 steps from 18 down to 5, so the last
        // seven only press against the lower limit.
        for (int i = 0; i < 20; i++) {
            actividad.findViewById(R.id.ImageButton8).performClick();
            Escenario.espera(() -> true);
        }
        assertEquals(5, mapa.getZoomLevel());
    }

    /** J13 (panel): the panel opens DialogTaximetro, a broadcast updates it, Cerrar brings the panel back. */
    @Test
    public void panelDelTaximetroAbreElDialogo() throws Exception {
        // The US locale makes amounts and distances format with a dot, as the expected strings
        // assume.
        Locale.setDefault(Locale.US);
        MainActivity actividad = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero).inicia(false);
        View panel = actividad.findViewById(R.id.layout_taximetro);

        panel.performClick();
        Escenario.espera(() -> true);
        // The dialog is found by its tag, and its view is kept for the reads after the broadcast.
        DialogFragment dialogo = (DialogFragment) actividad.getSupportFragmentManager().findFragmentByTag("DialogTaximetro");
        View vista = dialogo.getView();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("$0.00", texto(vista, R.id.lblCostoTotal));

        // The action and extras are what the dialog reads. For example, nTiempo 400 s comes back
        // as 06:40 (6 min 40 s), and nDistancia 2450 m as 2.45 km.
        Intent intent = new Intent("DialogTaximetro-actualizaInfoTaximetro");
        intent.putExtra("nDistancia", 2450.0);
        intent.putExtra("nTiempo", 400.0);
        intent.putExtra("nBanderazo", 8.5);
        intent.putExtra("nCostoTotal", 37.92);
        LocalBroadcastManager.getInstance(actividad).sendBroadcast(intent);
        Escenario.espera(() -> true);
        assertEquals("$37.92", texto(vista, R.id.lblCostoTotal));
        // replaceAll folds any run of spaces in the label into one before comparing.
        assertEquals("2.45 km.", texto(vista, R.id.lblDistancia).replaceAll(" +", " "));
        assertEquals("06:40 min.", texto(vista, R.id.lblTiempoTranscurrido));

        vista.findViewById(R.id.btnCerrar).performClick();
        Escenario.espera(() -> true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A null getDialog shows that Cerrar dismissed the dialog rather than hiding it.
        assertNull(dialogo.getDialog());
    }

    /**
     * Returns the text of the TextView with this id inside p_Vista, trimmed of padding spaces. The
     * cast fails if the view is not a TextView.
     */
    static String texto(View p_Vista, int p_Id) {
        return ((TextView) p_Vista.findViewById(p_Id)).getText().toString().trim();
    }
}
