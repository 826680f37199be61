package com.teltafen.taxiamigo;

import com.teltafen.taxiamigo.utilerias.InfoAplicacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import servidor.ServidorStandIn;

/** The other party of a ride, played by the test: a plain socket.io client that says who it is. */
public class OtroTelefono {

    private final Socket socket;
    /**
     * The list is synchronized because the socket's listener adds to it on its own thread while
     * tests read and clear it.
     */
    public final List<JSONObject> recibidos = Collections.synchronizedList(new ArrayList<JSONObject>());

    public OtroTelefono(final String p_IMEI) throws Exception {
        socket = IO.socket(InfoAplicacion.getUrlSocket());
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Registration happens inside the connect handler, so it is repeated on every
                // connect.
                socket.emit("registrar", p_IMEI);
            }
        });
        socket.on("listenerMSG", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                recibidos.add((JSONObject) args[0]);
            }
        });
        socket.connect();
        Escenario.espera(() -> ServidorStandIn.conectado(p_IMEI));
    }

    public void emite(int p_Mensaje, int p_Destino, int p_Servicio) throws Exception {
        JSONObject mensaje = new JSONObject();
        mensaje.put("sMensaje", p_Mensaje);
        mensaje.put("nDestino", p_Destino);
        // TipoDest is always 0 and Extras is always empty in these messages.
        mensaje.put("TipoDest", 0);
        mensaje.put("nServicio", p_Servicio);
        mensaje.put("Extras", "");
        socket.emit("emitMSG", mensaje);
    }

    /** The message with this code, once it came. */
    public JSONObject recibe(final int p_Mensaje) throws Exception {
        // A one-element array lets the lambda hand the match back, since it cannot assign a local.
        final JSONObject[] encontrado = new JSONObject[1];
        Escenario.espera(() -> {
            // Iterating a synchronized list needs its lock held by hand.
            synchronized (recibidos) {
                for (JSONObject mensaje : recibidos) {
                    if (mensaje.getInt("msg") == p_Mensaje) {
                        // The loop does not break, so the last match in arrival order is returned.
                        // An older match still satisfies the wait, which is why a test clears
                        // recibidos first.
                        encontrado[0] = mensaje;
                    }
                }
            }
            return encontrado[0] != null;
        });
        return encontrado[0];
    }

    public void cierra() {
        socket.disconnect();
        socket.close();
    }
}
