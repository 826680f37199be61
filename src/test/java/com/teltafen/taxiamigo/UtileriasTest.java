/*
 * Checks the app's helper layer under Robolectric: stored preferences for the session and
 * taximeter, the device id kept in those preferences, sound playback and stopping, the posted
 * notification, the network check with the app version, and TrackingFragment's night-window test.
 * A fresh Application and UtileriasPreferences are set up before each test, so values that Util
 * writes can be read back through the preferences object. Where the code under test posts work to
 * the main looper, the tests idle that looper by hand before asserting.
 */
package com.teltafen.taxiamigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.teltafen.taxiamigo.enumeradores.Notificaciones;
import com.teltafen.taxiamigo.enumeradores.Sonidos;
import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.model.Taximetro;
import com.teltafen.taxiamigo.model.Usuario;
import com.teltafen.taxiamigo.utilerias.PlaySound;
import com.teltafen.taxiamigo.utilerias.Util;
import com.teltafen.taxiamigo.utilerias.UtileriasPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UtileriasTest {

    private Application app;
    private UtileriasPreferences preferencias;

    @Before
    public void prepara() {
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted up front so any code that checks this permission sees it
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Built on the same Application that each Util gets, which is how imeiSeGeneraUnaVez can
        // read Util's id back through this object.
        preferencias = new UtileriasPreferences(app);
    }

    /** J25: the session and the taximeter come back as kept; clearing keeps only IMEI and SonidoBienvenida. */
    @Test
    public void preferenciasGuardanYLimpian() {
        Usuario usuario = new Usuario();
        usuario.setId(7);
        usuario.setUsuario("ana");
        usuario.setTipoUsuario(TipoUsuario.Taxista);
        preferencias.GuardarSessionUsuario(usuario);
        Taximetro taximetro = new Taximetro();
        taximetro.setAplicaTaximetro(true);
        taximetro.setCosto_Ciclo(1.5);
        preferencias.GuardarTaximetro(taximetro);

        // Each getter is called twice on purpose: a read must not consume or alter the stored
        // value.
        assertEquals(TipoUsuario.Taxista, preferencias.ObtieneUsuarioLogin().getTipoUsuario());
        assertEquals(7, preferencias.ObtieneUsuarioLogin().getId());
        assertTrue(preferencias.ObtieneTaximetro().getAplicaTaximetro());
        assertEquals(1.5, preferencias.ObtieneTaximetro().getCosto_Ciclo(), 0);

        preferencias.GuardarPreferencia("IMEI", "imei-1");
        preferencias.GuardarPreferencia("SonidoBienvenida", "false");
        // IMEI and SonidoBienvenida are written just before clearing so the asserts can tell kept
        // keys from wiped ones; a cleared session reads back as TipoUsuario.None, not null.
        preferencias.ClearPreferencias();
        assertEquals("imei-1", preferencias.ObtienePreferenceStringByKey("IMEI", ""));
        assertEquals("false", preferencias.ObtienePreferenceStringByKey("SonidoBienvenida", ""));
        assertEquals(TipoUsuario.None, preferencias.ObtieneUsuarioLogin().getTipoUsuario());
        assertFalse(preferencias.ObtieneTaximetro().getAplicaTaximetro());
    }

    /** J25: an IMEI is made once and then kept. */
    @Test
    public void imeiSeGeneraUnaVez() {
        String imei = new Util(app).GetIMEIPhone();
        // The length check only rules out a short or empty id; the second Util proves the value is
        // reused, not made again.
        assertTrue(imei.length() > 20);
        assertEquals(imei, new Util(app).GetIMEIPhone());
        assertEquals(imei, preferencias.ObtienePreferenceStringByKey("IMEI", ""));
    }

    /** J25: a raw sound plays and stopSound stops it. */
    @Test
    public void sonidoSeReproduceYSeDetiene() throws Exception {
        // The shadow player needs media info for its data source; 1500 ms duration with 0
        // preparation delay is why playSound must return 1500.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource p_DataSource) {
                return new ShadowMediaPlayer.MediaInfo(1500, 0);
            }
        });
        Util util = new Util(app);
        assertEquals(1500, util.playSound(Sonidos.LIBRE));
        // The sleep and the looper idle let any prepare or start posted to the main thread run
        // before the player state is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // _playSound is private, so reflection reaches the PlaySound holder to get the MediaPlayer
        // it owns.
        Field campo = Util.class.getDeclaredField("_playSound");
        campo.setAccessible(true);
        MediaPlayer player = ((PlaySound) campo.get(util)).getSound();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        util.stopSound();
        // END means the player was released, not merely stopped; a NONE sound gives a duration of
        // 0.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, util.playSound(Sonidos.NONE));
    }

    /** J25: the notification is posted and opens MainActivity. */
    @Test
    public void notificacionAbreMainActivity() {
        new Util(app).notificacion("Solicitud de servicio", Notificaciones.SERVICIO);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 2001; its content intent must target MainActivity.
        Notification notificacion = shadowOf(manager).getNotification(2001);
        assertEquals("Solicitud de servicio", shadowOf(notificacion).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** J25: without a network IsConnect answers false with its toast; the version is the manifest's. */
    @Test
    public void sinRedYVersion() {
        // A null active network is the no-network case; IsConnect must also raise the Spanish
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(new Util(app).IsConnect());
        assertEquals("No tiene acceso a internet", ShadowToast.getTextOfLatestToast());
        assertEquals("1.0", new Util(app).getVersionApp());
    }

    /** J26: night windows across midnight and inside one day, the end excluded, a malformed time refused. */
    @Test
    public void horarioNocturno() throws Exception {
        // Times are HH:mm:ss; a start after the end wraps midnight. Worked: 22:00 to 06:00 holds
        // 23:30, 02:00 and 22:00 itself, but not 12:00 or 06:00, so the start counts and the end
        // does not.
        assertTrue(TrackingFragment.isHorarioNocturno("22:00:00", "06:00:00", "23:30:00"));
        assertTrue(TrackingFragment.isHorarioNocturno("22:00:00", "06:00:00", "02:00:00"));
        assertTrue(TrackingFragment.isHorarioNocturno("22:00:00", "06:00:00", "22:00:00"));
        assertFalse(TrackingFragment.isHorarioNocturno("22:00:00", "06:00:00", "12:00:00"));
        assertFalse(TrackingFragment.isHorarioNocturno("22:00:00", "06:00:00", "06:00:00"));
        // With start before end the window is a same-day range: 10:00 is in, 21:00 and 07:00 are
        // out.
        assertTrue(TrackingFragment.isHorarioNocturno("08:00:00", "20:00:00", "10:00:00"));
        assertFalse(TrackingFragment.isHorarioNocturno("08:00:00", "20:00:00", "21:00:00"));
        assertFalse(TrackingFragment.isHorarioNocturno("08:00:00", "20:00:00", "07:00:00"));
        try {
            // An hour of 24 is out of range and must throw IllegalArgumentException carrying a
            // message.
            TrackingFragment.isHorarioNocturno("24:00:00", "06:00:00", "02:00:00");
            fail();
        } catch (IllegalArgumentException e) {
            assertNotEquals(null, e.getMessage());
        }
    }
}
