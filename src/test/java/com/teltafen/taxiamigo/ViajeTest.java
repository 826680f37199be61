package com.teltafen.taxiamigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.servicios.MapaController;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorStandIn;

/** The jobs that go from the map screen to the REST API (the server stand-in) and back. */
@RunWith(PruebaRunner.class)
public class ViajeTest {

    private Escenario escenario;
    private MainActivity actividad;

    @Before
    public void prepara() {
        Locale.setDefault(Locale.US);
    }

    @After
    public void cierra() throws Exception {
        if (escenario != null && escenario.actividad != null) {
            escenario.cierra();
        }
    }

    private MainActivity inicia(int p_Id, String p_IMEI, TipoUsuario p_Tipo) throws Exception {
        escenario = new Escenario(p_Id, p_IMEI, p_Tipo);
        Escenario.fix(19.4326, -99.1332);
        actividad = escenario.inicia(false);
        return actividad;
    }

    /** Starts the app of one party of an open service between pasajero-1 and taxista-10; gives its id. */
    private String esperando(int p_Id, String p_IMEI, TipoUsuario p_Tipo) throws Exception {
        escenario = new Escenario(p_Id, p_IMEI, p_Tipo);
        String id = Escenario.servicio("pasajero-1", 10);
        Escenario.fix(19.4326, -99.1332);
        actividad = escenario.inicia(false);
        return id;
    }

    private boolean visible(int p_Id) {
        return actividad.findViewById(p_Id).getVisibility() == View.VISIBLE;
    }

    private void esperaVisible(final int p_Id) throws Exception {
        Escenario.espera(() -> visible(p_Id));
    }

    private MapView mapa() {
        return (MapView) actividad.findViewById(R.id.maptrakin);
    }

    private ItemizedIconOverlay<?> marcas(int p_Cuantas) {
        for (Overlay capa : mapa().getOverlays()) {
            if (capa instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) capa).size() == p_Cuantas) {
                return (ItemizedIconOverlay<?>) capa;
            }
        }
        return null;
    }

    private int imagen(int p_Id) {
        return shadowOf(((ImageButton) actividad.findViewById(p_Id)).getDrawable()).getCreatedFromResId();
    }

    private String panel() {
        return InicioTest.texto(actividad.getWindow().getDecorView(), R.id.lblCostoTotal);
    }

    /** J3: after the first fix the nearby taxis are drawn, nearest first, and Solicitar shows. */
    @Test
    public void pasajeroVeTaxisCercanos() throws Exception {
        inicia(1, "pasajero-1", TipoUsuario.Pasajero);
        esperaVisible(R.id.ImageButton1);
        Escenario.espera(() -> marcas(2) != null);
        assertEquals(10, ((MapaController.PropGeoPoint) marcas(2).getItem(0).getPoint()).getId());
    }

    /** J3 and the block-time text: a blocked passenger sees the time left and gets no Solicitar. */
    @Test
    public void pasajeroBloqueadoVeElTiempoRestante() throws Exception {
        String[][] casos = {{"2", "1 hrs, 30 min."}, {"3", "45 min."}};
        for (String[] caso : casos) {
            inicia(Integer.parseInt(caso[0]), "pasajero-" + caso[0], TipoUsuario.Pasajero);
            Escenario.espera(() -> Escenario.dialogo() != null);
            assertTrue(Escenario.dialogo(), Escenario.dialogo().endsWith("restaurada en " + caso[1]));
            assertEquals(View.INVISIBLE, actividad.findViewById(R.id.ImageButton1).getVisibility());
            escenario.cierra();
        }
        escenario = null;
    }

    /** J4: a balance of 0 warns, logs the driver off and hides the status button. */
    @Test
    public void taxistaSinSaldoQuedaFuera() throws Exception {
        inicia(12, "taxista-12", TipoUsuario.Taxista);
        Escenario.espera(() -> Escenario.dialogo() != null);
        assertTrue(Escenario.dialogo().startsWith(" Su saldo es de: 0 SERVICIOS"));
        Escenario.espera(() -> "0".equals(Escenario.api("Taxista/Status/taxista-12", "")));
        assertEquals(View.INVISIBLE, actividad.findViewById(R.id.ImageButton5).getVisibility());
    }

    /** J4 and the balance thresholds: 5 or less SERVICIOS and 1 or less of another type warn; the button shows the other state. */
    @Test
    public void avisoDeSaldoYImagenDelStatus() throws Exception {
        Object[][] casos = {{11, " Su saldo es de: 3 SERVICIOS", R.drawable.btnlibre},
            {13, " Su saldo es de: 1 DIAS", R.drawable.btnocupado}};
        for (final Object[] caso : casos) {
            inicia((Integer) caso[0], "taxista-" + caso[0], TipoUsuario.Taxista);
            esperaVisible(R.id.ImageButton5);
            Escenario.espera(() -> imagen(R.id.ImageButton5) == (Integer) caso[2]);
            String dialogo = Escenario.dialogo();
            assertEquals(caso[1], dialogo == null ? null : dialogo.substring(0, dialogo.indexOf(',')));
            escenario.cierra();
        }
        escenario = null;
    }

    /** J5: an open service resumes its view: waiting, waiting with the unit there, on board. */
    @Test
    public void servicioAbiertoSeRetoma() throws Exception {
        String id = esperando(1, "pasajero-1", TipoUsuario.Pasajero);
        esperaVisible(R.id.ImageButton3);
        assertTrue(visible(R.id.ImageButton6));
        assertTrue(!visible(R.id.ImageButton2) && !visible(R.id.ImageButton1));
        Escenario.espera(() -> marcas(1) != null && mapa().getOverlays().stream().anyMatch(c -> c instanceof Polyline));

        escenario.cierra();
        Escenario.api("Servicio/ActualizaFechaEnLugar/", "_id=" + id);
        actividad = escenario.inicia(false);
        esperaVisible(R.id.ImageButton2);

        escenario.cierra();
        Escenario.api("Servicio/ActualizaFechaAbordo/", "_id=" + id);
        actividad = escenario.inicia(false);
        esperaVisible(R.id.ImageButton4);
        assertTrue(!visible(R.id.ImageButton3) && !visible(R.id.ImageButton2));
        Escenario.espera(() -> marcas(1) != null);
    }

    /** J6: tapping a taxi opens DialogInfoTaxista with its data and distance; Continuar asks the address. */
    @Test
    public void tocarUnTaxiMuestraSuInformacion() throws Exception {
        inicia(1, "pasajero-1", TipoUsuario.Pasajero);
        Escenario.espera(() -> marcas(2) != null);
        ItemizedIconOverlay<?> taxis = marcas(2);
        mapa().layout(0, 0, 480, 800);
        Point punto = mapa().getProjection().toPixels(taxis.getItem(0).getPoint(), null);
        mapa().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        taxis.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, punto.x, punto.y - 2, 0), mapa());

        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista") != null);
        View vista = ((DialogFragment) actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista")).getView();
        assertEquals("Jorge Martinez Hernande.", InicioTest.texto(vista, R.id.txtDialogInfoTaxistaNombre));
        assertEquals("157 mts, 37  seg.", InicioTest.texto(vista, R.id.txtDialogInfoTaxistaDistancia));
        vista.findViewById(R.id.btnDialogInfoTaxistaOK).performClick();
        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag("promptReferencia") != null);
    }

    /** J17: the status button toggles the driver between free and busy on the server. */
    @Test
    public void statusDelTaxistaAlterna() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista);
        Escenario.espera(() -> visible(R.id.ImageButton5) && imagen(R.id.ImageButton5) == R.drawable.btnocupado);
        actividad.findViewById(R.id.ImageButton5).performClick();
        Escenario.espera(() -> imagen(R.id.ImageButton5) == R.drawable.btnlibre);
        assertEquals("3", Escenario.api("Taxista/Status/taxista-10", ""));
        actividad.findViewById(R.id.ImageButton5).performClick();
        Escenario.espera(() -> imagen(R.id.ImageButton5) == R.drawable.btnocupado);
        assertEquals("2", Escenario.api("Taxista/Status/taxista-10", ""));
    }

    /** On board of a service between pasajero-1 and taxista-10, with the tariff changed by "campo", valor pairs. */
    private void aBordo(int p_Id, String p_IMEI, TipoUsuario p_Tipo, Object... p_Tarifa) throws Exception {
        escenario = new Escenario(p_Id, p_IMEI, p_Tipo);
        for (int i = 0; i < p_Tarifa.length; i += 2) {
            ServidorStandIn.adminTaximetro((String) p_Tarifa[i], (Number) p_Tarifa[i + 1]);
        }
        String id = Escenario.servicio("pasajero-1", 10);
        Escenario.api("Servicio/ActualizaFechaEnLugar/", "_id=" + id);
        Escenario.fix(19.4326, -99.1332);
        actividad = escenario.inicia(false);
        esperaVisible(R.id.ImageButton2);
        actividad.findViewById(R.id.ImageButton2).performClick();
        esperaVisible(R.id.ImageButton4);
    }

    /** J12: Abordar, shown once the driver is near the pick-up, marks the boarding, loads the tariff and turns the view to on board. */
    @Test
    public void abordarPasaAEnServicio() throws Exception {
        esperando(10, "taxista-10", TipoUsuario.Taxista);
        Escenario.espera(() -> Escenario.pasajeroCargado(mapa()));
        Escenario.fix(19.4333, -99.1332);
        esperaVisible(R.id.ImageButton2);
        actividad.findViewById(R.id.ImageButton2).performClick();
        esperaVisible(R.id.ImageButton4);
        assertTrue(escenario.codigos().contains(1034));
        assertTrue(Escenario.api("Servicio/ValidaStatus/", "IMEI=taxista-10").contains("\"Status\":2"));
        esperaVisible(R.id.layout_taximetro);
        assertTrue(!visible(R.id.ImageButton3) && !visible(R.id.ImageButton6));
    }

    /** J13: on board, the timer asks RUTA_SERVICIO and the panel shows the fare of the route the taxi drove. */
    @Test
    public void taximetroCobraLaRutaRecorrida() throws Exception {
        aBordo(10, "taxista-10", TipoUsuario.Taxista, "Tarifa_Minima", 0, "Factor_Nocturno", 0);
        Escenario.fix(19.4426, -99.1332);
        // 1112 m along the route: 4 whole cycles of 250 m at 1.50, plus the 8.50 flag fall.
        Escenario.espera(() -> panel().equals("$14.50"));
    }

    private void tarifa(double p_Distancia, double p_Tiempo) {
        Intent intent = new Intent("TrackingFragment-actualizaTarifaServicio");
        intent.putExtra("nDistancia", p_Distancia);
        intent.putExtra("nTiempo", p_Tiempo);
        LocalBroadcastManager.getInstance(actividad).sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The fare rules: whole cycles only, the night factor, then the minimum fare. */
    @Test
    public void reglasDeLaTarifa() throws Exception {
        aBordo(10, "taxista-10", TipoUsuario.Taxista);
        Escenario.espera(() -> panel().length() > 0);
        tarifa(0, 0);
        assertEquals("$35.00", panel());
        escenario.cierra();
        // A night window from 00:00 to 00:00 takes in every hour.
        aBordo(10, "taxista-10", TipoUsuario.Taxista, "HoraInicioNocturno", 0, "HoraTerminoNocturno", 0);
        Escenario.espera(() -> panel().length() > 0);
        tarifa(2450, 400);
        assertEquals("$37.92", panel());
    }

    /** J14: a passenger's Cancelar goes back to the request view with the block check. */
    @Test
    public void pasajeroCancela() throws Exception {
        esperando(1, "pasajero-1", TipoUsuario.Pasajero);
        esperaVisible(R.id.ImageButton3);
        actividad.findViewById(R.id.ImageButton3).performClick();
        esperaVisible(R.id.ImageButton1);
        assertTrue(escenario.codigos().contains(1031));
        assertTrue(Escenario.api("Servicio/ValidaStatus/", "IMEI=pasajero-1").contains("\"_id\":0"));
    }

    /** J14: a driver's Cancelar charges the driver, toggles the status and goes back with the balance check. */
    @Test
    public void taxistaCancela() throws Exception {
        esperando(10, "taxista-10", TipoUsuario.Taxista);
        esperaVisible(R.id.ImageButton3);
        actividad.findViewById(R.id.ImageButton3).performClick();
        esperaVisible(R.id.ImageButton5);
        assertTrue(escenario.codigos().contains(1033));
        assertTrue(Escenario.api("Taxista/Saldo/", "IMEI=taxista-10").contains("\"Balance\":19"));
        assertEquals("3", Escenario.api("Taxista/Status/taxista-10", ""));
    }

    /** J15: with a tariff the passenger's end dialog gives the fare; SI rates the driver and his Raiting follows. */
    @Test
    public void pasajeroTerminaYCalifica() throws Exception {
        aBordo(1, "pasajero-1", TipoUsuario.Pasajero);
        Escenario.espera(() -> panel().length() > 0);
        actividad.findViewById(R.id.ImageButton4).performClick();
        Escenario.espera(() -> Escenario.dialogo() != null);
        assertTrue(Escenario.dialogo(), Escenario.dialogo().startsWith("\u00bfDesea calificar al conductor? Tarifa Sugerida $35.00"));
        assertTrue(escenario.codigos().contains(1060));
        Escenario.responde(R.id.btnPositivo);

        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista") != null);
        View vista = ((DialogFragment) actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista")).getView();
        ((RatingBar) vista.findViewById(R.id.rtbDialogInfoTaxistaRating)).setRating(4);
        vista.findViewById(R.id.btnDialogInfoTaxistaOK).performClick();
        Escenario.espera(() -> Escenario.dialogo() != null && Escenario.dialogo().contains("enviada"));
        assertTrue(Escenario.api("Taxista/PorId/", "_id=10").contains("\"Raiting\":43"));
        assertTrue(visible(R.id.ImageButton1));
    }

    /** J13: the meter dialog, closed after a rotation, takes no more updates. */
    @Test
    public void dialogoTaximetroRecreadoSeCierra() throws Exception {
        aBordo(10, "taxista-10", TipoUsuario.Taxista);
        esperaVisible(R.id.layout_taximetro);
        actividad.findViewById(R.id.layout_taximetro).performClick();
        escenario.actividad.recreate();
        actividad = escenario.actividad.get();
        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag("DialogTaximetro") != null);
        View vista = ((DialogFragment) actividad.getSupportFragmentManager().findFragmentByTag("DialogTaximetro")).getView();
        String costo = InicioTest.texto(vista, R.id.lblCostoTotal);
        vista.findViewById(R.id.btnCerrar).performClick();
        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag("DialogTaximetro") == null);
        Intent intent = new Intent("DialogTaximetro-actualizaInfoTaximetro");
        intent.putExtra("nCostoTotal", 99.0);
        LocalBroadcastManager.getInstance(actividad).sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(costo, InicioTest.texto(vista, R.id.lblCostoTotal));
    }

    /** J15: without a tariff the driver's end dialog opens at once. */
    @Test
    public void taxistaTerminaSinTaximetro() throws Exception {
        aBordo(10, "taxista-10", TipoUsuario.Taxista, "AplicaTaximetro", 0);
        actividad.findViewById(R.id.ImageButton4).performClick();
        Escenario.espera(() -> "Servicio terminado".equals(Escenario.dialogo()));
        Escenario.responde(R.id.btnPositivo);
        esperaVisible(R.id.ImageButton5);
    }

    /** J16: a driver's Info shows the passenger (or the notice before it loads); Llamar dials +52. */
    @Test
    public void taxistaVeAlPasajero() throws Exception {
        esperando(10, "taxista-10", TipoUsuario.Taxista);
        Escenario.esperaPaso(() -> visible(R.id.ImageButton6));
        actividad.findViewById(R.id.ImageButton6).performClick();
        assertTrue(Escenario.dialogo().contains("a\u00fan no se cargado"));
        Escenario.responde(R.id.btnPositivo);

        Escenario.espera(() -> Escenario.pasajeroCargado(mapa()));
        actividad.findViewById(R.id.ImageButton6).performClick();
        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoPasajero") != null);
        View vista = ((DialogFragment) actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoPasajero")).getView();
        assertEquals("Ana Lopez Ruiz", InicioTest.texto(vista, R.id.txtDialogInfoPasajeroNombre));
        vista.findViewById(R.id.btnDialogInfoPasajeroLlamar).performClick();
        assertEquals("tel:+525512345678", shadowOf(actividad).getNextStartedActivity().getData().toString());
    }

    /** J16: a waiting passenger's Info shows the driver, and Llamar dials +52 and his phone. */
    @Test
    public void pasajeroLlamaAlTaxista() throws Exception {
        esperando(1, "pasajero-1", TipoUsuario.Pasajero);
        esperaVisible(R.id.ImageButton6);
        actividad.findViewById(R.id.ImageButton6).performClick();
        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista") != null);
        View vista = ((DialogFragment) actividad.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista")).getView();
        assertEquals("Estatus: Por Abordar", InicioTest.texto(vista, R.id.txtDialogInfoTaxistaEstatus));
        vista.findViewById(R.id.btnDialogInfoTaxistaOK).performClick();
        assertEquals("tel:+525511112222", shadowOf(actividad).getNextStartedActivity().getData().toString());
    }

    /** A waiting passenger's map follows the taxi with one route line, drawn again on each fix. */
    @Test
    public void pasajeroSigueAlTaxiConUnaRuta() throws Exception {
        esperando(1, "pasajero-1", TipoUsuario.Pasajero);
        Escenario.espera(() -> mapa().getOverlays().stream().anyMatch(c -> c instanceof Polyline));
        Escenario.api("Posicion/Guardar/", "IMEI=taxista-10&Latitud=19.4330&Longitud=-99.1332");
        Escenario.fix(19.4327, -99.1332);
        Escenario.espera(() -> mapa().getOverlays().stream().anyMatch(c -> c instanceof ItemizedIconOverlay
                && Math.abs(((ItemizedIconOverlay<?>) c).getItem(0).getPoint().getLatitude() - 19.4330) < 1e-6));
        assertEquals(1, mapa().getOverlays().stream().filter(c -> c instanceof Polyline
                && ((Polyline) c).getPaint().getColor() == android.graphics.Color.rgb(64, 146, 0)).count());
    }

    /** A failing call reaches the error listener: the map drops the taxis layer and Solicitar finds none. */
    @Test
    public void llamadaFallidaQuitaLaCapa() throws Exception {
        inicia(1, "pasajero-1", TipoUsuario.Pasajero);
        Escenario.espera(() -> marcas(2) != null);
        // A driver's device sends a broken position: the server can no longer answer TAXIS_CERCANOS.
        Escenario.api("Posicion/Guardar/", "IMEI=taxista-11&Latitud=NaN&Longitud=NaN");
        Escenario.fix(19.4330, -99.1332);
        Escenario.espera(() -> marcas(2) == null);
        actividad.findViewById(R.id.ImageButton1).performClick();
        assertEquals("No hay unidades disponibles", ShadowToast.getTextOfLatestToast());
        assertNull(marcas(2));
    }
}
