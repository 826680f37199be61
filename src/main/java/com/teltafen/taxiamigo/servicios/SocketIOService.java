/*
 * Runs in the background to keep a socket.io connection to the message server. On each connect it
 * registers the device IMEI. It sends outgoing messages that arrive as local broadcasts, and
 * routes incoming messages either to the UI by local broadcast or to a stored preference plus a
 * system notification. Socket.io calls its listeners off the main thread, so both incoming
 * handlers repost their work through _Handler onto the main looper. onCreate registers the two
 * local receivers and the socket listeners before connecting, and onDestroy removes them all.
 * START_STICKY keeps the service restartable.
 */
package com.teltafen.taxiamigo.servicios;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teltafen.taxiamigo.enumeradores.Notificaciones;
import com.teltafen.taxiamigo.utilerias.InfoAplicacion;
import com.teltafen.taxiamigo.utilerias.Util;
import com.teltafen.taxiamigo.utilerias.UtileriasPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Connection to the message server (socket.io). Identifies itself with the IMEI, sends each
 * SocketIOService-emitMSG and hands the messages for this user to TrackingFragment; if the app is
 * not in front, the message is kept in NotificationData and shown as a notification.
 */
public class SocketIOService extends Service {

    /**
     * Stays null when the socket URL cannot be parsed; onDestroy checks for null for that reason.
     */
    private Socket _Socket;
    private Handler _Handler;
    private UtileriasPreferences _UtileriasPreferences;

    /**
     * Builds the outgoing payload from the intent extras. A missing int extra becomes 0. A missing
     * Extras string is null, and JSONObject.put with null drops the key.
     */
    private BroadcastReceiver emitMSGBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject mensaje = new JSONObject();
                mensaje.put("sMensaje", intent.getIntExtra("sMensaje", 0));
                mensaje.put("nDestino", intent.getIntExtra("nDestino", 0));
                mensaje.put("TipoDest", intent.getIntExtra("TipoDest", 0));
                mensaje.put("nServicio", intent.getIntExtra("nServicio", 0));
                mensaje.put("Extras", intent.getStringExtra("Extras"));
                _Socket.emit("emitMSG", mensaje);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clears the single stored background message and removes the app's notification by its fixed
     * id.
     */
    private BroadcastReceiver clearNotificacionesBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _UtileriasPreferences.GuardarPreferencia("NotificationData", "");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(InfoAplicacion.getIdNotificaciones());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so posted runnables run on the UI thread whichever socket
        // thread triggered them.
        _Handler = new Handler(Looper.getMainLooper());
        _UtileriasPreferences = new UtileriasPreferences(this);
        // Read once and captured, so each connect event registers the same IMEI.
        final String sIMEI = new Util(this).GetIMEIPhone();

        try {
            // If this throws, onCreate returns here, and the service runs with no socket and no
            // registered receivers.
            _Socket = IO.socket(InfoAplicacion.getUrlSocket());
        } catch (Exception e) {
            Log.i("SocketIOService", "Url del socket invalida: " + e.getMessage());
            return;
        }

        // EVENT_CONNECT fires on reconnects as well, so the IMEI is registered again after each
        // drop.
        _Socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                _Socket.emit("registrar", sIMEI);
            }
        });

        _Socket.on("listenerMSG", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                _Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first argument's string form is passed on as the message text;
                        // recibeMensaje parses it only in the background case.
                        recibeMensaje(args[0].toString());
                    }
                });
            }
        });

        _Socket.on("TaxiEnBase", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                _Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Expects the payload to be a JSONObject. optString yields "" for a
                        // missing Status or Message.
                        JSONObject base = (JSONObject) args[0];
                        Intent intent = new Intent("TrackingFragment-TaxiEnBase");
                        intent.putExtra("Status", base.optString("Status"));
                        intent.putExtra("Message", base.optString("Message"));
                        LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
                    }
                });
            }
        });

        // Both receivers are registered only after the socket exists, because emitMSGBroadcast
        // calls _Socket directly.
        LocalBroadcastManager.getInstance(this).registerReceiver(emitMSGBroadcast, new IntentFilter("SocketIOService-emitMSG"));
        LocalBroadcastManager.getInstance(this).registerReceiver(clearNotificacionesBroadcast, new IntentFilter("SocketIOService-clearNotificacionesBroadcast"));

        // Connects last, so the connect listener that sends "registrar" is already attached when
        // the first connection opens.
        _Socket.connect();
    }

    private void recibeMensaje(String p_Mensaje) {
        Util util = new Util(this);
        // When the app is in front the raw text goes to TrackingFragment; otherwise it is stored
        // and announced.
        if (util.isForeground(InfoAplicacion.getPackage())) {
            Intent intent = new Intent("TrackingFragment-listenerMSG");
            intent.putExtra("sListenerMSG", p_Mensaje);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // Only the latest background message is kept, because each one overwrites the same
            // preference key.
            _UtileriasPreferences.GuardarPreferencia("NotificationData", p_Mensaje);
            // These defaults apply when the code is not one of the listed cases or when the text
            // fails to parse.
            Notificaciones notificacion = Notificaciones.ALERTA;
            String texto = "Tiene un mensaje nuevo";
            try {
                JSONObject mensaje = new JSONObject(p_Mensaje);
                // getInt throws when "msg" is missing or not numeric, which leaves the defaults.
                // For example, {"msg":1042} selects LLEGANDO and its text, while {"msg":7} keeps
                // ALERTA.
                switch (mensaje.getInt("msg")) {
                    case 1000:
                        notificacion = Notificaciones.CUSTOM;
                        // Only code 1000 takes its text from the message, falling back to the
                        // generic text when "message" is absent.
                        texto = mensaje.optString("message", texto);
                        break;
                    case 1010:
                        notificacion = Notificaciones.SERVICIO;
                        texto = "Solicitud de servicio";
                        break;
                    case 1041:
                        notificacion = Notificaciones.EN_LUGAR;
                        texto = "La unidad a llegado a su ubicaci\u00f3n";
                        break;
                    case 1042:
                        notificacion = Notificaciones.LLEGANDO;
                        texto = "La unidad se encuentra cerca de usted";
                        break;
                    case 2000:
                        notificacion = Notificaciones.SOS;
                        texto = "Alerta S.O.S.";
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            util.notificacion(texto, notificacion);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it. That call may pass a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(emitMSGBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clearNotificacionesBroadcast);
        if (_Socket != null) {
            _Socket.disconnect();
            // Disconnects first and then removes every listener, so no handler fires for the
            // closed socket.
            _Socket.off();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to the service; it is only started.
        return null;
    }
}
