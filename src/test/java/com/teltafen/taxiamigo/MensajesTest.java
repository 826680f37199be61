package com.teltafen.taxiamigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.utilerias.UtileriasPreferences;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorStandIn;

/** The jobs of the socket service: the dispatch messages between the app and the other party. */
@RunWith(PruebaRunner.class)
public class MensajesTest {

    /**
     * These fields are set by inicia and kept so that cierra can close them after the test and the
     * helpers can reach the started activity.
     */
    private Escenario escenario;
    private MainActivity actividad;
    private OtroTelefono otro;
    /**
     * Holds the id of the service created in inicia when p_ConServicio is true; otherwise it stays
     * 0.
     */
    private int servicio;

    @After
    public void cierra() throws Exception {
        // The null checks cover a test whose inicia failed before these fields were assigned.
        if (otro != null) {
            otro.cierra();
        }
        if (escenario != null) {
            escenario.cierra();
        }
    }

    /** Starts the app with its socket; the other party is played by a socket client of the test. */
    private void inicia(int p_Id, String p_IMEI, TipoUsuario p_Tipo, String p_IMEIOtro, boolean p_ConServicio) throws Exception {
        Locale.setDefault(Locale.US);
        escenario = new Escenario(p_Id, p_IMEI, p_Tipo);
        // The app counts as in front, so messages open dialogs. mensajeConLaAppAtras switches this
        // off to get a notification instead.
        Escenario.alFrente(true);
        if (p_ConServicio) {
            // The service is created before the start, so the app starts into it (the tests then
            // wait for ImageButton3). Escenario.servicio returns its id as text.
            servicio = Integer.parseInt(Escenario.servicio("pasajero-1", 10));
        }
        otro = new OtroTelefono(p_IMEIOtro);
        Escenario.fix(19.4326, -99.1332);
        actividad = escenario.inicia(true);
        Escenario.espera(() -> ServidorStandIn.conectado(p_IMEI));
    }

    private boolean visible(int p_Id) {
        return actividad.findViewById(p_Id).getVisibility() == View.VISIBLE;
    }

    private void esperaVisible(final int p_Id) throws Exception {
        Escenario.espera(() -> visible(p_Id));
    }

    private void esperaDialogo(final String p_Inicio) throws Exception {
        // dialogo is used as the shown dialog's text, or null when there is none. startsWith lets
        // a long text be matched by its beginning.
        Escenario.espera(() -> Escenario.dialogo() != null && Escenario.dialogo().startsWith(p_Inicio));
    }

    private MapView mapa() {
        return (MapView) actividad.findViewById(R.id.maptrakin);
    }

    private int imagenStatus() {
        // The shadow gives the resource id the button's drawable was created from, which the tests
        // compare with R.drawable.btnlibre and R.drawable.btnocupado.
        return shadowOf(((ImageButton) actividad.findViewById(R.id.ImageButton5)).getDrawable()).getCreatedFromResId();
    }

    private String banner() {
        // The banner is returned untrimmed, and it keeps its two leading spaces; estadoEnLaBase
        // compares it with them.
        return ((TextView) actividad.findViewById(R.id.lblBanner)).getText().toString();
    }

    private View fragmento(String p_Tag) throws Exception {
        // The fragment appears only after the click is handled, so it is waited for by tag before
        // its view is taken.
        Escenario.espera(() -> actividad.getSupportFragmentManager().findFragmentByTag(p_Tag) != null);
        return ((DialogFragment) actividad.getSupportFragmentManager().findFragmentByTag(p_Tag)).getView();
    }

    private static void toca(MapView p_Mapa, ItemizedIconOverlay<?> p_Capa) {
        // The 480 x 800 layout gives the projection a size, so toPixels can turn the first item's
        // point into a screen position.
        p_Mapa.layout(0, 0, 480, 800);
        Point punto = p_Mapa.getProjection().toPixels(p_Capa.getItem(0).getPoint(), null);
        // The map is drawn once on a bitmap of the same size before the tap is delivered.
        p_Mapa.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        // The tap goes straight to the overlay as an ACTION_UP at 2 pixels above the item's point.
        p_Capa.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, punto.x, punto.y - 2, 0), p_Mapa);
    }

    /** J7: Solicitar asks the address, sends 1010 to the nearest taxi with the loading text; no answer in 20 s ends it. */
    @Test
    public void pasajeroSolicitaAlTaxiMasCercano() throws Exception {
        inicia(1, "pasajero-1", TipoUsuario.Pasajero, "taxista-10", false);
        esperaVisible(R.id.ImageButton1);
        // More than one overlay means the nearby taxis are on the map, so Solicitar has a taxi to
        // send to.
        Escenario.espera(() -> mapa().getOverlays().size() > 1);
        actividad.findViewById(R.id.ImageButton1).performClick();
        View confirma = fragmento("promptReferencia");
        ((EditText) confirma.findViewById(R.id.txtDireccion)).setText("Reforma 10");
        ((EditText) confirma.findViewById(R.id.txtReferencia)).setText("Porton azul");
        confirma.findViewById(R.id.btnConfirmar).performClick();

        // idOri is the passenger's id, 1, as given to inicia.
        JSONObject solicitud = otro.recibe(1010);
        assertEquals(1, solicitud.getInt("idOri"));
        // The latest dialog is the loading ProgressDialog, shown while the driver's answer is
        // awaited.
        ProgressDialog cargando = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(cargando.isShowing());
        // 25000 ms leaves room beyond the 20 s after which the app gives up with this toast and
        // closes the loading dialog.
        Escenario.espera(25000, () -> "No se recibio respuesta del taxista".equals(ShadowToast.getTextOfLatestToast()));
        Escenario.espera(() -> !cargando.isShowing());
    }

    /** J8: a free driver is charged and asked; Aceptar sends 1011 and waits for 1020. */
    @Test
    public void taxistaAceptaLaSolicitud() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", false);
        // The wait includes the btnocupado image, so the status has loaded before the request is
        // emitted.
        Escenario.espera(() -> visible(R.id.ImageButton5) && imagenStatus() == R.drawable.btnocupado);
        otro.emite(1010, 10, 0);
        esperaDialogo("Solicitud de servicio");
        Escenario.espera(() -> Escenario.api("Taxista/Saldo/", "IMEI=taxista-10").contains("\"Balance\":19"));
        Escenario.responde(R.id.btnPositivo);
        // Aceptar answers the other phone with 1011 from driver 10. The ProgressDialog that
        // follows waits for the 1020.
        assertEquals(10, otro.recibe(1011).getInt("idOri"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** J8: Rechazar sends 1012 and toggles the status; no answer in 15 s rejects; a busy driver gets no dialog. */
    @Test
    public void taxistaRechazaOcupadoYSinRespuesta() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", false);
        Escenario.espera(() -> visible(R.id.ImageButton5) && imagenStatus() == R.drawable.btnocupado);
        otro.emite(1010, 10, 0);
        esperaDialogo("Solicitud de servicio");
        // Rechazar answers with 1012 and turns the status image from btnocupado to btnlibre.
        Escenario.responde(R.id.btnNegativo);
        otro.recibe(1012);
        Escenario.espera(() -> imagenStatus() == R.drawable.btnlibre);

        // The click turns the status back to btnocupado, so the next request opens a dialog again.
        actividad.findViewById(R.id.ImageButton5).performClick();
        Escenario.espera(() -> imagenStatus() == R.drawable.btnocupado);
        // recibidos is cleared so that the next recibe(1012) waits for the timed-out rejection and
        // not the earlier Rechazar.
        otro.recibidos.clear();
        otro.emite(1010, 10, 0);
        esperaDialogo("Solicitud de servicio");
        // The 20000 ms limit covers the 15 s after which an unanswered request closes its dialog,
        // rejects, and turns the status to btnlibre.
        Escenario.espera(20000, () -> Escenario.dialogo() == null && imagenStatus() == R.drawable.btnlibre);
        otro.recibe(1012);

        // Busy: the request opens no dialog; the service sent after it on the same socket shows it was handled.
        otro.emite(1010, 10, 0);
        // A fresh service id goes with the 1020, so the waiting view it opens (ImageButton3) can
        // be awaited.
        otro.emite(1020, 10, Integer.parseInt(Escenario.servicio("pasajero-1", 10)));
        esperaVisible(R.id.ImageButton3);
        assertEquals(null, Escenario.dialogo());
    }

    /** J9: 1012 shows the rejection and back to requesting; 1011 makes the service, sends 1020 and waits. */
    @Test
    public void pasajeroRechazadoYAceptado() throws Exception {
        inicia(1, "pasajero-1", TipoUsuario.Pasajero, "taxista-10", false);
        esperaVisible(R.id.ImageButton1);
        // nDestino 1 addresses the passenger whose id inicia set.
        otro.emite(1012, 1, 0);
        esperaDialogo("Servicio fue rechazado");
        Escenario.responde(R.id.btnPositivo);
        esperaVisible(R.id.ImageButton1);

        otro.emite(1011, 1, 0);
        esperaDialogo("Servicio fue aceptado");
        Escenario.responde(R.id.btnPositivo);
        // The 1020 the app sends carries the id of the service it created for the accepted ride.
        JSONObject hecho = otro.recibe(1020);
        assertTrue(hecho.getInt("_IdServicio") > 1);
        esperaVisible(R.id.ImageButton3);
        // The same id must be the one the server returns for the driver, so the service exists on
        // the server and not only in the app.
        assertTrue(Escenario.api("Servicio/ValidaStatus/", "IMEI=taxista-10").contains("\"_id\":" + hecho.getInt("_IdServicio")));
    }

    /** J10: the driver who gets 1020 shows the waiting view with the route and the passenger's marker. */
    @Test
    public void taxistaRecibeElServicio() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", false);
        esperaVisible(R.id.ImageButton5);
        // This service is created only after the start, so the waiting view comes from the 1020
        // and not from the load.
        int id = Integer.parseInt(Escenario.servicio("pasajero-1", 10));
        otro.emite(1020, 10, id);
        esperaVisible(R.id.ImageButton3);
        // The route is the Polyline. At least two ItemizedIconOverlay layers must be drawn, one of
        // them the passenger's marker.
        Escenario.espera(() -> mapa().getOverlays().stream().anyMatch(c -> c instanceof Polyline)
                && mapa().getOverlays().stream().filter(c -> c instanceof ItemizedIconOverlay).count() >= 2);
        // trim drops the banner's leading spaces.
        assertEquals("Buscando al Pasajero", banner().trim());
    }

    /** J11 (passenger): 1042 and 1041 are shown once each. */
    @Test
    public void pasajeroAvisosDeCercania() throws Exception {
        inicia(1, "pasajero-1", TipoUsuario.Pasajero, "taxista-10", true);
        esperaVisible(R.id.ImageButton3);
        otro.emite(1042, 1, 0);
        esperaDialogo("La unidad se encuentra cerca de usted");
        Escenario.responde(R.id.btnPositivo);
        // A second 1042 must open no dialog: the next dialog waited for is the 1041's, and a
        // repeated 1042 dialog would stand in its way.
        otro.emite(1042, 1, 0);
        otro.emite(1041, 1, 0);
        esperaDialogo("La unidad a llegado a su ubicaci\u00f3n");
        Escenario.responde(R.id.btnPositivo);
        // A repeated 1041 opens no dialog; the boarding sent after it on the same socket shows it was handled.
        otro.emite(1041, 1, 0);
        // The 1034 carries the real service id, so the boarding view ImageButton4 follows.
        otro.emite(1034, 1, servicio);
        esperaVisible(R.id.ImageButton4);
        assertEquals(null, Escenario.dialogo());
    }

    /** J12, J15, J14 (driver side): 1032 boards, 1060 opens the end dialog, 1031 cancels back to requesting. */
    @Test
    public void taxistaSigueAlPasajero() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", true);
        esperaVisible(R.id.ImageButton3);
        // Each message below is preceded by the API call that records the same step of this
        // service on the server.
        Escenario.api("Servicio/ActualizaFechaAbordo/", "_id=" + servicio);
        otro.emite(1032, 10, servicio);
        esperaVisible(R.id.ImageButton4);
        Escenario.api("Servicio/ActualizaFechaTermino/", "_id=" + servicio + "&IMEI=pasajero-1");
        otro.emite(1060, 10, servicio);
        esperaDialogo("Servicio terminado");
        Escenario.responde(R.id.btnPositivo);
        // After the end dialog the driver is back at the status button.
        esperaVisible(R.id.ImageButton5);

        // A second service is created for the cancel part of the test.
        int id = Integer.parseInt(Escenario.servicio("pasajero-1", 10));
        otro.emite(1020, 10, id);
        esperaVisible(R.id.ImageButton3);
        Escenario.api("Servicio/ActualizaFechaCancelacion/", "_id=" + id + "&IMEI=pasajero-1");
        otro.emite(1031, 10, id);
        esperaDialogo("Servicio fue cancelado por el pasajero");
        Escenario.responde(R.id.btnPositivo);
        esperaVisible(R.id.ImageButton5);
        assertTrue(!visible(R.id.ImageButton3));
    }

    /** J12, J15, J14 (passenger side): 1034 boards, 1060 asks to rate, 1033 cancels back to requesting. */
    @Test
    public void pasajeroSigueAlTaxista() throws Exception {
        inicia(1, "pasajero-1", TipoUsuario.Pasajero, "taxista-10", true);
        esperaVisible(R.id.ImageButton3);
        Escenario.api("Servicio/ActualizaFechaAbordo/", "_id=" + servicio);
        otro.emite(1034, 1, servicio);
        esperaVisible(R.id.ImageButton4);
        Escenario.api("Servicio/ActualizaFechaTermino/", "_id=" + servicio + "&IMEI=taxista-10");
        otro.emite(1060, 1, servicio);
        esperaDialogo("\u00bfDesea calificar al conductor?");
        // btnNegativo declines the rating and leads straight back to the Solicitar button.
        Escenario.responde(R.id.btnNegativo);
        esperaVisible(R.id.ImageButton1);

        otro.emite(1011, 1, 0);
        esperaDialogo("Servicio fue aceptado");
        Escenario.responde(R.id.btnPositivo);
        esperaVisible(R.id.ImageButton3);
        otro.emite(1033, 1, 0);
        // The always-true wait gives the 1033 its turn before the dialog is awaited.
        Escenario.espera(() -> true);
        esperaDialogo("Servicio fue cancelado por el conductor");
        Escenario.responde(R.id.btnPositivo);
        esperaVisible(R.id.ImageButton1);
    }

    /** J8, J19 during a service: another passenger's request and an operator's message leave it alone; Cancelar still reaches the passenger. */
    @Test
    public void otrosRemitentesDuranteElServicio() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", true);
        esperaVisible(R.id.ImageButton3);
        // A second passenger's phone, registered as pasajero-2, sends its own 1010 to the driver,
        // who is busy with the first service.
        OtroTelefono segundo = new OtroTelefono("pasajero-2");
        segundo.emite(1010, 10, 0);
        ServidorStandIn.adminMensaje(10, "Aviso", "Pase a la base");
        esperaDialogo("Pase a la base");
        Escenario.responde(R.id.btnPositivo);
        // Past the 15 s in which an unanswered request is rejected.
        final long fin = System.currentTimeMillis() + 16000;
        Escenario.espera(20000, () -> System.currentTimeMillis() > fin);
        segundo.cierra();
        // codigos lists the codes the app sent. With no 1012 there, the second request was never
        // answered with a rejection, and the service view stayed.
        assertTrue(visible(R.id.ImageButton3) && !escenario.codigos().contains(1012));

        actividad.findViewById(R.id.ImageButton3).performClick();
        // Cancelar still sends 1033 to the first passenger, with the running service's id.
        assertEquals(servicio, otro.recibe(1033).getInt("_IdServicio"));
    }

    /** J19: an operator's message shows its text under its subject. */
    @Test
    public void mensajeDelOperador() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", false);
        esperaVisible(R.id.ImageButton5);
        ServidorStandIn.adminMensaje(10, "Aviso", "Pase a la base");
        esperaDialogo("Pase a la base");
        // The subject is shown as the dialog's title, in lblTitulo, above the text.
        assertEquals("Aviso", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblTitulo)).getText().toString());
    }

    /** J20: an S.O.S. opens DialogInfoSOS; accepting draws it and its route; its marker asks to cancel and removes both. */
    @Test
    public void alertaSOS() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", false);
        esperaVisible(R.id.ImageButton5);
        // The S.O.S. is placed at latitude 19.4300, the latitude marcaSOS looks for.
        ServidorStandIn.adminSOS(1, 19.4300, -99.1300);
        View sos = fragmento("dialogInfoSOS");
        assertEquals("Ana Lopez Ruiz", ((TextView) sos.findViewById(R.id.txtDialogInfoSOSNombre)).getText().toString());
        sos.findViewById(R.id.btnDialogInfoSOSAceptar).performClick();
        // Both the S.O.S. marker and a route Polyline must be drawn after Aceptar.
        Escenario.espera(() -> marcaSOS() != null && mapa().getOverlays().stream().anyMatch(c -> c instanceof Polyline));

        // Tapping the marker is what opens the cancel question.
        toca(mapa(), marcaSOS());
        esperaDialogo("\u00bfDesea cancelar la alerta de S.O.S?");
        Escenario.responde(R.id.btnPositivo);
        // Confirming removes the marker and, as checked next, every Polyline.
        assertEquals(null, marcaSOS());
        assertTrue(mapa().getOverlays().stream().noneMatch(c -> c instanceof Polyline));
    }

    private ItemizedIconOverlay<?> marcaSOS() {
        for (Overlay capa : mapa().getOverlays()) {
            // Returns the first ItemizedIconOverlay whose first item lies at latitude 19.43 within
            // 1e-6, or null when there is none.
            if (capa instanceof ItemizedIconOverlay && Math.abs(((ItemizedIconOverlay<?>) capa).getItem(0).getPoint().getLatitude() - 19.43) < 1e-6) {
                return (ItemizedIconOverlay<?>) capa;
            }
        }
        return null;
    }

    /** J18: the driver's base status: Suspendido ends the service view, 4 busy, 1 free with the message, OffLine closes in 10 s. */
    @Test
    public void estadoEnLaBase() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", true);
        esperaVisible(R.id.ImageButton3);
        // The status the load asks the server for comes first, so it can't follow the base's.
        Escenario.espera(() -> "LIBRE".equals(new UtileriasPreferences(actividad).ObtienePreferenceStringByKey("StatusTaxista", "")));
        // Suspendido hides both the status button and the service button.
        ServidorStandIn.adminTaxiEnBase(10, "Suspendido", "");
        Escenario.espera(() -> banner().equals("  Usted Esta Suspendido"));
        assertTrue(!visible(R.id.ImageButton5) && !visible(R.id.ImageButton3));

        // Base status 4 shows the driver as busy, with the status button back and its btnlibre
        // image.
        ServidorStandIn.adminTaxiEnBase(10, "4", "");
        Escenario.espera(() -> banner().equals("  Usted Esta Ocupado") && visible(R.id.ImageButton5));
        assertEquals(R.drawable.btnlibre, imagenStatus());
        // The third argument is appended to the banner text.
        ServidorStandIn.adminTaxiEnBase(10, "1", " en la base Norte");
        Escenario.espera(() -> banner().equals("  Usted Esta Libre en la base Norte"));
        assertEquals(R.drawable.btnocupado, imagenStatus());

        // A re-created activity (a rotation) keeps the banner and the close.
        escenario.actividad.recreate();
        // recreate replaces the activity, so the reference is read again from the controller
        // before the new views are checked.
        actividad = escenario.actividad.get();
        ServidorStandIn.adminTaxiEnBase(10, "OffLine", "");
        Escenario.espera(() -> banner().equals("  Usted Esta Desconectado") && !visible(R.id.ImageButton5));
        // Going offline does not finish the activity at once; the 15000 ms wait covers the 10 s
        // until it closes.
        assertTrue(!actividad.isFinishing());
        Escenario.espera(15000, () -> actividad.isFinishing());
    }

    /** J21: a message while the app is not in front is posted and kept; the next load shows it and clears both. */
    @Test
    public void mensajeConLaAppAtras() throws Exception {
        inicia(10, "taxista-10", TipoUsuario.Taxista, "pasajero-1", false);
        esperaVisible(R.id.ImageButton5);
        // The app counts as in the background, so the message becomes a notification and no
        // dialog.
        Escenario.alFrente(false);
        ServidorStandIn.adminMensaje(10, "Aviso", "Recoja en la base");
        NotificationManager notificaciones = (NotificationManager) actividad.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id 2001 under which it is posted.
        Escenario.espera(() -> shadowOf(notificaciones).getNotification(2001) != null);
        assertEquals("Recoja en la base", shadowOf(shadowOf(notificaciones).getNotification(2001)).getContentText().toString());
        assertTrue(new UtileriasPreferences(actividad).ObtienePreferenceStringByKey("NotificationData", "").contains("Recoja en la base"));
        assertEquals(null, Escenario.dialogo());

        Escenario.alFrente(true);
        // A pause and resume, followed by a start command to the position service, bring the app
        // back the way a new load does.
        escenario.actividad.pause().resume();
        escenario.posicion.startCommand(0, 2);
        esperaDialogo("Recoja en la base");
        Escenario.espera(() -> shadowOf(notificaciones).getNotification(2001) == null);
        // With x as the default, reading an empty string shows the value was cleared rather than
        // left in place.
        assertEquals("", new UtileriasPreferences(actividad).ObtienePreferenceStringByKey("NotificationData", "x"));
    }
}
