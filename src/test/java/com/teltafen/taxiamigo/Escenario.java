package com.teltafen.taxiamigo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.model.Usuario;
import com.teltafen.taxiamigo.servicios.PositionService;
import com.teltafen.taxiamigo.servicios.SocketIOService;
import com.teltafen.taxiamigo.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part: a saved session, the GPS device, and running the services Robolectric only records. */
public class Escenario {

    public final List<Intent> emitidos = new ArrayList<Intent>();
    public ActivityController<MainActivity> actividad;
    public ServiceController<PositionService> posicion;
    public ServiceController<SocketIOService> socket;

    public Escenario(int p_Id, String p_IMEI, TipoUsuario p_Tipo) throws Exception {
        servidor.ServidorStandIn.inicia();
        // The support library's LocalBroadcastManager is a static that outlives each test's app.
        java.lang.reflect.Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource p_DataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        Usuario usuario = new Usuario();
        usuario.setId(p_Id);
        usuario.setUsuario("usuario" + p_Id);
        usuario.setTipoUsuario(p_Tipo);
        UtileriasPreferences preferencias = new UtileriasPreferences(app);
        preferencias.GuardarPreferencia("IMEI", p_IMEI);
        preferencias.GuardarSessionUsuario(usuario);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context p_Context, Intent p_Intent) {
                emitidos.add(p_Intent);
            }
        }, new android.content.IntentFilter("SocketIOService-emitMSG"));
    }

    public static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE));
    }

    /** A GPS fix, as the device gives it. */
    public static void fix(double p_Latitud, double p_Longitud) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(p_Latitud);
        location.setLongitude(p_Longitud);
        location.setTime(System.currentTimeMillis());
        gps().simulateLocation(location);
    }

    /** Starts the app; with a fix, runs the position service it asks for. */
    public MainActivity inicia(boolean p_ConSocket) {
        actividad = Robolectric.buildActivity(MainActivity.class).setup();
        if (p_ConSocket) {
            socket = Robolectric.buildService(SocketIOService.class).create().startCommand(0, 1);
        }
        // The start command is delivered without idling the main looper, so that esperaPaso can follow each answer.
        posicion = Robolectric.buildService(PositionService.class).create();
        posicion.get().onStartCommand(null, 0, 1);
        return actividad.get();
    }

    /** A call to the API, as another phone or the operator would make it. */
    public static String api(String p_Ruta, String p_Campos) throws Exception {
        java.net.HttpURLConnection conexion = (java.net.HttpURLConnection)
                new java.net.URL(com.teltafen.taxiamigo.utilerias.InfoAplicacion.getUrlApi() + p_Ruta).openConnection();
        conexion.setDoOutput(true);
        conexion.getOutputStream().write(p_Campos.getBytes("UTF-8"));
        return new String(conexion.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Makes a service between a passenger and a driver, at the pick-up point; gives its id. */
    public static String servicio(String p_IMEIPasajero, int p_IdTaxista) throws Exception {
        return api("Servicio/Guardar/", "IMEIPasajero=" + p_IMEIPasajero + "&LatitudOrigenPasajero=19.4326&LongitudOrigenPasajero=-99.1332"
                + "&idTaxista=" + p_IdTaxista + "&Referencia=Porton+azul&Direccion=Reforma+10&CampoClave=x");
    }

    /** The message of the newest AlertCustoms on screen, or null. */
    public static String dialogo() {
        android.app.Dialog dialogo = ultimoAviso();
        return dialogo == null ? null : ((android.widget.TextView) dialogo.findViewById(R.id.lblMensaje)).getText().toString();
    }

    private static android.app.Dialog ultimoAviso() {
        List<android.app.Dialog> dialogos = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            if (dialogos.get(i) instanceof AlertCustoms && dialogos.get(i).isShowing()) {
                return dialogos.get(i);
            }
        }
        return null;
    }

    /** Taps a button of the dialog on screen. */
    public static void responde(int p_IdBoton) {
        ultimoAviso().findViewById(p_IdBoton).performClick();
    }

    /** Whether the map holds the passenger's marker, which carries the data POSICION_PASAJERO returned. */
    public static boolean pasajeroCargado(org.osmdroid.views.MapView p_Mapa) {
        for (org.osmdroid.views.overlay.Overlay capa : p_Mapa.getOverlays()) {
            if (capa instanceof org.osmdroid.views.overlay.ItemizedIconOverlay
                    && ((org.osmdroid.views.overlay.ItemizedIconOverlay<?>) capa).getItem(0).getPoint() instanceof com.teltafen.taxiamigo.servicios.MapaController.PropGeoPoint
                    && ((com.teltafen.taxiamigo.servicios.MapaController.PropGeoPoint) ((org.osmdroid.views.overlay.ItemizedIconOverlay<?>) capa)
                            .getItem(0).getPoint()).getProperties() != null) {
                return true;
            }
        }
        return false;
    }

    /** The codes the app sent to the other party. */
    public List<Integer> codigos() {
        List<Integer> codigos = new ArrayList<Integer>();
        for (Intent intent : emitidos) {
            codigos.add(intent.getIntExtra("sMensaje", 0));
        }
        return codigos;
    }

    /** The class names of the services the app asked to start. */
    public static List<String> serviciosPedidos() {
        List<String> nombres = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            nombres.add(intent.getComponent().getClassName());
        }
        return nombres;
    }

    /** Whether the app's process counts as in front (Util.isForeground). */
    public static void alFrente(boolean p_AlFrente) {
        android.app.ActivityManager.RunningAppProcessInfo proceso = new android.app.ActivityManager.RunningAppProcessInfo();
        proceso.processName = "com.teltafen.taxiamigo";
        proceso.pkgList = new String[] {"com.teltafen.taxiamigo"};
        proceso.importance = p_AlFrente ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(proceso));
    }

    /** Closes the app as the host does, and stops the taximeter timer its map left running. */
    public void cierra() throws Exception {
        for (android.support.v4.app.Fragment fragmento : actividad.get().getSupportFragmentManager().getFragments()) {
            if (fragmento instanceof TrackingFragment) {
                java.lang.reflect.Field mapa = TrackingFragment.class.getDeclaredField("_MapaController");
                mapa.setAccessible(true);
                ((com.teltafen.taxiamigo.servicios.MapaController) mapa.get(fragmento)).refreshTarifaServicio(false, 0);
            }
        }
        com.teltafen.taxiamigo.app.AppController.getInstance().getRequestQueue().cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> p_Request) {
                return true;
            }
        });
        actividad.pause().stop().destroy();
        org.robolectric.shadows.ShadowDialog.reset();
        posicion.destroy();
        if (socket != null) {
            socket.destroy();
        }
    }

    /** Runs the main looper one message at a time until the condition holds. */
    public static void esperaPaso(Callable<Boolean> p_Condicion) throws Exception {
        long fin = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fin && !p_Condicion.call()) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (p_Condicion.call()) {
                    return;
                }
            } else {
                Thread.sleep(5);
            }
        }
        assertTrue("no se cumplio a tiempo", p_Condicion.call());
    }

    /** Idles the main looper until the condition holds (the network answers on it). */
    public static void espera(Callable<Boolean> p_Condicion) throws Exception {
        espera(10000, p_Condicion);
    }

    public static void espera(long p_Milisegundos, Callable<Boolean> p_Condicion) throws Exception {
        long fin = System.currentTimeMillis() + p_Milisegundos;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            if (p_Condicion.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("no se cumplio a tiempo", p_Condicion.call());
    }
}
