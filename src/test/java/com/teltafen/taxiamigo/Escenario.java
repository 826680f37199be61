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
        posicion = Robolectric.buildService(PositionService.class).create().startCommand(0, 1);
        return actividad.get();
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

    /** Idles the main looper until the condition holds (the network answers on it). */
    public static void espera(Callable<Boolean> p_Condicion) throws Exception {
        long fin = System.currentTimeMillis() + 10000;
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
