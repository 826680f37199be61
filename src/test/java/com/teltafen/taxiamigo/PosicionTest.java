/*
 * Tests the position jobs of PositionService as seen from MainActivity. Each test builds an
 * Escenario, sets or withholds a GPS fix, and starts the activity. It then checks the map centre
 * and zoom, the markers, the toasts, the saved Latitud preference, and the positions the server
 * reports. The proximity tests put a driver with a running service far from the pick-up, feed
 * fixes at set distances, and compare the codes the app sent (escenario.codigos) and the server's
 * status.
 */
package com.teltafen.taxiamigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MotionEvent;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.servicios.MapaController;
import com.teltafen.taxiamigo.utilerias.UtileriasPreferences;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of PositionService: GPS to the map, proximity to the pick-up, positions to the server. */
@RunWith(PruebaRunner.class)
public class PosicionTest {

    private Escenario escenario;
    private MainActivity actividad;

    @After
    public void cierra() throws Exception {
        // The scenario is closed only when it got as far as having an activity.
        if (escenario != null && escenario.actividad != null) {
            escenario.cierra();
        }
    }

    private MapView mapa() {
        return (MapView) actividad.findViewById(R.id.maptrakin);
    }

    private static boolean en(IGeoPoint p_Punto, double p_Latitud, double p_Longitud) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude, so positions match to within
        // that.
        return Math.abs(p_Punto.getLatitude() - p_Latitud) < 1e-4 && Math.abs(p_Punto.getLongitude() - p_Longitud) < 1e-4;
    }

    private static String cercanos() throws Exception {
        // The server lists positions as [longitude,latitude] pairs, which is how the checks below
        // spell them.
        return Escenario.api("Taxista/Cercanos/19.4326/-99.1332", "");
    }

    /** J2: with a fix, the service state loads and is drawn at that point. */
    @Test
    public void primerReporteConFix() throws Exception {
        escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        Escenario.fix(19.4301, -99.1402);
        actividad = escenario.inicia(false);
        Escenario.espera(() -> en(mapa().getMapCenter(), 19.4301, -99.1402));
        assertEquals(17, mapa().getZoomLevel());
        // The fix is kept as text in the Latitud preference.
        assertEquals("19.4301", new UtileriasPreferences(actividad).ObtienePreferenceStringByKey("Latitud", ""));
    }

    /** J2: without a fix, the last kept position with its toast; with neither, the other toast and zoom 14. */
    @Test
    public void primerReporteSinFix() throws Exception {
        escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        // A kept position and no fix: the start must fall back on the preferences.
        new UtileriasPreferences(RuntimeEnvironment.getApplication()).GuardarPreferencia("Latitud", "19.41");
        new UtileriasPreferences(RuntimeEnvironment.getApplication()).GuardarPreferencia("Longitud", "-99.12");
        actividad = escenario.inicia(false);
        Escenario.espera(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only the start of the toast is compared. The full text is passed as the message in case
        // the check fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Se obtuvo la ultima posici"));
        Escenario.espera(() -> en(mapa().getMapCenter(), 19.41, -99.12));
        // The first scenario is closed before the second one is built in the same test.
        escenario.cierra();

        escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        // An empty Latitud leaves no kept position, even though Longitud still holds -99.12.
        new UtileriasPreferences(RuntimeEnvironment.getApplication()).GuardarPreferencia("Latitud", "");
        actividad = escenario.inicia(false);
        Escenario.espera(() -> "No se pudo obtener la posicion correcta".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(14, mapa().getZoomLevel());
    }

    /** J2: with the GPS off, the toast shows and the activity closes. */
    @Test
    public void sinGpsSeCierra() throws Exception {
        escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        // GPS is switched off before the start, so the start finds no provider.
        Escenario.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        actividad = escenario.inicia(false);
        Escenario.espera(() -> actividad.isFinishing());
        assertEquals("No se encontro un proveedor GPS activo", ShadowToast.getTextOfLatestToast());
    }

    /** Later fixes: kept, the driver's marker moves and the map centres on it; they and GuardarPosition reach the server. */
    @Test
    public void fixesDelTaxistaMuevenSuMarcaYLlegan() throws Exception {
        escenario = new Escenario(10, "taxista-10", TipoUsuario.Taxista);
        Escenario.fix(19.4326, -99.1332);
        actividad = escenario.inicia(false);
        // The first fix must reach the server and the status button must be shown before the next
        // fix is sent.
        Escenario.espera(() -> cercanos().contains("[-99.1332,19.4326]") && actividad.findViewById(R.id.ImageButton5).isShown());
        Escenario.fix(19.4350, -99.1300);
        Escenario.espera(() -> en(mapa().getMapCenter(), 19.4350, -99.1300));
        // The last overlay is taken as the driver's own marker, which moves with the fix.
        ItemizedIconOverlay<?> marca = (ItemizedIconOverlay<?>) mapa().getOverlays().get(mapa().getOverlays().size() - 1);
        assertTrue(en(marca.getItem(0).getPoint(), 19.4350, -99.1300));
        // 19.4350 is kept as 19.435, since a double's text drops the trailing zero.
        assertEquals("19.435", new UtileriasPreferences(actividad).ObtienePreferenceStringByKey("Latitud", ""));
        Escenario.espera(() -> cercanos().contains("[-99.13,19.435]"));

        // Another driver's phone: GuardarPosition sends its current position at once.
        Escenario.api("Posicion/Guardar/", "IMEI=taxista-10&Latitud=19.0&Longitud=-99.0");
        LocalBroadcastManager.getInstance(actividad).sendBroadcast(new Intent("PositionService-GuardarPosition"));
        Escenario.espera(() -> cercanos().contains("[-99.13,19.435]"));
    }

    /** A waiting passenger's fixes redraw the view, so the taxi's marker follows the driver. */
    @Test
    public void pasajeroVeMoverseAlTaxi() throws Exception {
        escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        // The service is created before the start, so the passenger opens into the wait with the
        // taxi on the map.
        Escenario.servicio("pasajero-1", 10);
        Escenario.fix(19.4326, -99.1332);
        actividad = escenario.inicia(false);
        Escenario.espera(() -> taxi() != null && en(taxi(), 19.4340, -99.1330));
        Escenario.api("Posicion/Guardar/", "IMEI=taxista-10&Latitud=19.4331&Longitud=-99.1331");
        // The new passenger fix redraws the view, and the taxi marker is read again from the
        // server's new position.
        Escenario.fix(19.4326, -99.1333);
        Escenario.espera(() -> en(taxi(), 19.4331, -99.1331));
    }

    private IGeoPoint taxi() {
        for (Overlay capa : mapa().getOverlays()) {
            // The taxi's marker is the single-item layer whose PropGeoPoint carries id 10.
            if (capa instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) capa).size() == 1
                    && ((MapaController.PropGeoPoint) ((ItemizedIconOverlay<?>) capa).getItem(0).getPoint()).getId() == 10) {
                return ((ItemizedIconOverlay<?>) capa).getItem(0).getPoint();
            }
        }
        return null;
    }

    private void esperaPickUp() throws Exception {
        escenario = new Escenario(10, "taxista-10", TipoUsuario.Taxista);
        Escenario.servicio("pasajero-1", 10);
        // Latitude 19.4400 is about 823 m north of 19.4326, the pick-up latitude the distances in
        // the tests' comments fit.
        Escenario.fix(19.4400, -99.1332);
        actividad = escenario.inicia(false);
        Escenario.espera(() -> Escenario.pasajeroCargado(mapa()));
    }

    private boolean enLugar() throws Exception {
        // A Status of 0 in the server's answer is read as the arrival being marked.
        return Escenario.api("Servicio/ValidaStatus/", "IMEI=taxista-10").contains("\"Status\":0");
    }

    /** J11: near the pick-up (under 101 m) sends 1042 and marks the arrival, at it (under 31 m) 1041, each once. */
    @Test
    public void proximidadAlPasajero() throws Exception {
        esperaPickUp();
        // 19.4333 is 0.0007 degrees, or about 78 m, from 19.4326: inside the 101 m level.
        Escenario.fix(19.4333, -99.1332);
        Escenario.espera(() -> escenario.codigos().contains(1042));
        Escenario.espera(() -> enLugar());
        assertTrue(actividad.findViewById(R.id.ImageButton2).isShown());
        // The next three fixes are about 22 m, 11 m and 67 m away. None of them may repeat a code,
        // and leaving the 31 m level brings no second 1042.
        Escenario.fix(19.4328, -99.1332);
        Escenario.fix(19.4327, -99.1332);
        Escenario.fix(19.4332, -99.1332);
        Escenario.espera(() -> true);
        // The exact list proves each code was sent once and in this order.
        assertEquals(Arrays.asList(1042, 1041), escenario.codigos());
        assertTrue(actividad.findViewById(R.id.ImageButton3).isShown());
    }

    /** The levels: 102 m is not near; straight to 20 m sends only 1041 and one arrival; a cleared destination counts no distance. */
    @Test
    public void nivelesDeProximidad() throws Exception {
        esperaPickUp();
        // 19.43352 is 0.00092 degrees, or about 102 m, away: just outside the 101 m level.
        Escenario.fix(19.43352, -99.1332);
        Escenario.espera(() -> true);
        assertTrue(escenario.codigos().isEmpty());
        // Jumping from 102 m to about 22 m skips the near level, so only 1041 is sent.
        Escenario.fix(19.4328, -99.1332);
        Escenario.espera(() -> enLugar());
        assertEquals(Arrays.asList(1041), escenario.codigos());
        escenario.cierra();

        esperaPickUp();
        // A destination of 0, 0 clears it, so later fixes measure no distance.
        Intent limpia = new Intent("PositionService-SetDestino");
        limpia.putExtra("getLatitude", 0.0);
        limpia.putExtra("getLongitude", 0.0);
        LocalBroadcastManager.getInstance(actividad).sendBroadcast(limpia);
        Escenario.espera(() -> true);
        // About 11 m from the old pick-up, yet no code is sent and no arrival is marked.
        Escenario.fix(19.4327, -99.1332);
        Escenario.espera(() -> true);
        assertTrue(escenario.codigos().isEmpty());
        assertTrue(!enLugar());
    }

    /** J22: with "Mapa fijo" on in the menu a passenger's drag pins the position to the map's centre and redraws the marker there. */
    @Test
    public void panoramaFijo() throws Exception {
        escenario = new Escenario(1, "pasajero-1", TipoUsuario.Pasajero);
        Escenario.fix(19.4326, -99.1332);
        actividad = escenario.inicia(false);
        Escenario.espera(() -> actividad.findViewById(R.id.ImageButton1).isShown());
        // The tracking fragment is the first fragment of the activity.
        TrackingFragment fragmento = (TrackingFragment) actividad.getSupportFragmentManager().getFragments().get(0);
        Menu menu = shadowOf(actividad).getOptionsMenu();
        // Menu item 0 is toggled on, and checked must then be true.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertTrue(menu.getItem(0).isChecked());
        mapa().getController().setCenter(new GeoPoint(19.45, -99.15));
        long ahora = SystemClock.uptimeMillis();
        // A single ACTION_MOVE is dispatched to the map as the drag; with the option on, it makes
        // the fragment take the map's centre as its position.
        mapa().dispatchTouchEvent(MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertTrue(en(fragmento.getPosicionMapa(), 19.45, -99.15));
        ItemizedIconOverlay<?> marca = (ItemizedIconOverlay<?>) mapa().getOverlays().get(mapa().getOverlays().size() - 1);
        assertTrue(en(marca.getItem(0).getPoint(), 19.45, -99.15));
    }
}
