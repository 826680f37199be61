/*
 * Stand-in for the dispatch server, which can't be had here: the REST API that the app reaches at
 * InfoAplicacion.getUrlApi() (port 8082, path /MVC/) and the socket.io server at getUrlSocket()
 * (port 8084). Every answer is computed from the in-memory state below, seeded from datos.json:
 * users, driver positions and status, balances, blocks, ratings, services and their dates, the
 * positions sent on board, S.O.S. alerts and the taximeter tariff. The static methods named
 * "admin" play what another program does (an operator's message, an S.O.S., a driver's base
 * status). It starts once per JVM; inicia() also lays the seed state anew.
 */
package servidor;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorStandIn {

    public static final int PUERTO_API = 8082;
    public static final int PUERTO_SOCKET = 8084;
    private static final String RAIZ = "/MVC/";
    private static final int LIBRE = 2;
    private static final int OCUPADO = 3;

    // Both servers speak TLS with this key; the tests' JVM trusts its certificate (confianza.p12).
    private static final String LLAVES = "stubs/servidor/servidor/servidor.p12";
    private static final String CLAVE = "standin";

    private static HttpsServer api;
    private static SocketIOServer socket;
    private static final Gson GSON = new Gson();

    private static JsonObject taximetro;
    private static final Map<Integer, JsonObject> usuarios = new LinkedHashMap<Integer, JsonObject>();
    private static final Map<Integer, Servicio> servicios = new LinkedHashMap<Integer, Servicio>();
    private static final Map<Integer, double[]> alertasSOS = new HashMap<Integer, double[]>();
    private static final Map<String, SocketIOClient> conectados = new ConcurrentHashMap<String, SocketIOClient>();
    private static int siguienteServicio;
    private static int siguienteSOS;
    private static int siguienteMensaje;

    /** A service and its dates (ms), with the positions its taxi sent since it was made or boarded. */
    static final class Servicio {
        int id, idPasajero, idTaxista;
        double latitud, longitud;
        String referencia, direccion;
        long solicitud, enLugar, abordo, cancelacion, termino;
        final List<double[]> posiciones = new ArrayList<double[]>();

        boolean abierto() {
            return cancelacion == 0 && termino == 0;
        }
    }

    private ServidorStandIn() {
    }

    /** Starts both servers once per JVM and lays the seed state anew. */
    public static synchronized void inicia() throws Exception {
        reinicia();
        if (api != null) {
            return;
        }
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream(LLAVES)) {
            llaves.load(entrada, CLAVE.toCharArray());
        }
        KeyManagerFactory gestor = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestor.init(llaves, CLAVE.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestor.getKeyManagers(), null, null);
        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", PUERTO_API), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        api.createContext(RAIZ, ServidorStandIn::atiende);
        api.setExecutor(Executors.newFixedThreadPool(4));
        api.start();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(PUERTO_SOCKET);
        config.setKeyStore(new FileInputStream(LLAVES));
        config.setKeyStorePassword(CLAVE);
        config.setKeyStoreFormat("PKCS12");
        config.setSSLProtocol("TLSv1.2");
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        socket = new SocketIOServer(config);
        socket.addEventListener("registrar", String.class, (cliente, imei, ack) -> {
            cliente.set("IMEI", imei);
            conectados.put(imei, cliente);
        });
        socket.addEventListener("emitMSG", Map.class, (cliente, datos, ack) -> reenvia(cliente.get("IMEI"), datos));
        socket.addDisconnectListener(cliente -> {
            String imei = cliente.get("IMEI");
            if (imei != null) {
                conectados.remove(imei, cliente);
            }
        });
        socket.start();
    }

    private static synchronized void reinicia() throws Exception {
        JsonObject datos = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/servidor/servidor/datos.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        taximetro = datos.getAsJsonObject("Taximetro");
        usuarios.clear();
        for (JsonElement elemento : datos.getAsJsonArray("Usuarios")) {
            JsonObject usuario = elemento.getAsJsonObject();
            if (usuario.has("MinutosBloqueo")) {
                usuario.addProperty("BloqueadoHasta", System.currentTimeMillis() + usuario.get("MinutosBloqueo").getAsLong() * 60000);
            }
            usuario.add("Calificaciones", new JsonArray());
            usuarios.put(usuario.get("_id").getAsInt(), usuario);
        }
        servicios.clear();
        alertasSOS.clear();
        siguienteServicio = 100;
        siguienteSOS = 500;
        siguienteMensaje = 1;
    }

    /** Whether the user with this IMEI has said who he is on the socket. */
    public static boolean conectado(String p_IMEI) {
        return conectados.containsKey(p_IMEI);
    }

    /** The tariff of the taximeter, as OBTIENE_INFO_TAXIMETRO gives it. */
    public static synchronized void adminTaximetro(String p_Campo, Number p_Valor) {
        taximetro.addProperty(p_Campo, p_Valor);
    }

    /** An operator's message (1000) to one user. */
    public static void adminMensaje(int p_IdUsuario, String p_Subject, String p_Message) {
        Map<String, Object> mensaje = nuevoMensaje(1000, 0, 0, 0, null);
        mensaje.put("subject", p_Subject);
        mensaje.put("message", p_Message);
        envia(p_IdUsuario, "listenerMSG", mensaje);
    }

    /** An S.O.S. (2000) sent by a user at a point, to every connected driver; gives its id. */
    public static synchronized int adminSOS(int p_IdRemitente, double p_Latitud, double p_Longitud) {
        int id = siguienteSOS++;
        alertasSOS.put(id, new double[] {p_Latitud, p_Longitud});
        JsonObject remitente = usuarios.get(p_IdRemitente);
        Map<String, Object> sender = new HashMap<String, Object>();
        sender.put("Nombre", remitente.get("Nombre").getAsString());
        sender.put("Apellidos", remitente.get("Apellidos").getAsString());
        sender.put("Telefono", remitente.get("Telefono").getAsString());
        for (JsonObject usuario : usuarios.values()) {
            if (esTaxista(usuario)) {
                Map<String, Object> mensaje = nuevoMensaje(2000, p_IdRemitente, 0, 0, null);
                mensaje.put("sos", id);
                mensaje.put("sender", sender);
                envia(usuario.get("_id").getAsInt(), "listenerMSG", mensaje);
            }
        }
        return id;
    }

    /** A driver's status at the base ("1" free, "4" busy, "Suspendido", "OffLine"). */
    public static void adminTaxiEnBase(int p_IdTaxista, String p_Status, String p_Message) {
        Map<String, Object> base = new HashMap<String, Object>();
        base.put("Status", p_Status);
        base.put("Message", p_Message);
        envia(p_IdTaxista, "TaxiEnBase", base);
    }

    private static synchronized Map<String, Object> nuevoMensaje(int p_Msg, int p_IdOri, int p_TipoOri, int p_IdServicio, Object p_Extras) {
        Map<String, Object> mensaje = new HashMap<String, Object>();
        mensaje.put("msg", p_Msg);
        mensaje.put("idOri", p_IdOri);
        mensaje.put("TipoOri", p_TipoOri);
        mensaje.put("_IdServicio", p_IdServicio);
        mensaje.put("extras", p_Extras);
        mensaje.put("idMsg", siguienteMensaje++);
        return mensaje;
    }

    private static void reenvia(String p_IMEIRemitente, Map<?, ?> p_Datos) {
        JsonObject remitente = porIMEI(p_IMEIRemitente);
        if (remitente == null) {
            return;
        }
        Map<String, Object> mensaje = nuevoMensaje(((Number) p_Datos.get("sMensaje")).intValue(), remitente.get("_id").getAsInt(),
                ((Number) p_Datos.get("TipoDest")).intValue(), ((Number) p_Datos.get("nServicio")).intValue(), p_Datos.get("Extras"));
        envia(((Number) p_Datos.get("nDestino")).intValue(), "listenerMSG", mensaje);
    }

    private static void envia(int p_IdUsuario, String p_Evento, Object p_Datos) {
        JsonObject usuario;
        synchronized (ServidorStandIn.class) {
            usuario = usuarios.get(p_IdUsuario);
        }
        SocketIOClient cliente = usuario == null ? null : conectados.get(usuario.get("IMEI").getAsString());
        if (cliente != null) {
            cliente.sendEvent(p_Evento, p_Datos);
        }
    }

    // ------------------------------------------------------------------ REST

    private static void atiende(HttpExchange p_Exchange) {
        try {
            String ruta = p_Exchange.getRequestURI().getPath().substring(RAIZ.length());
            String cuerpo = new String(lee(p_Exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> campos = new HashMap<String, String>();
            for (String par : cuerpo.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
                }
            }
            String respuesta;
            int codigo = 200;
            synchronized (ServidorStandIn.class) {
                respuesta = responde(ruta, campos);
            }
            if (respuesta == null) {
                codigo = 404;
                respuesta = "No existe " + ruta;
            }
            byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
            p_Exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            p_Exchange.sendResponseHeaders(codigo, bytes.length);
            try (OutputStream salida = p_Exchange.getResponseBody()) {
                salida.write(bytes);
            }
        } catch (Exception e) {
            try {
                p_Exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignorada) {
            }
        } finally {
            p_Exchange.close();
        }
    }

    private static String responde(String p_Ruta, Map<String, String> p_Campos) {
        int corte = p_Ruta.indexOf('/', p_Ruta.indexOf('/') + 1);
        String servicio = p_Ruta.substring(0, corte + 1);
        String[] valores = p_Ruta.substring(corte + 1).isEmpty() ? new String[0] : p_Ruta.substring(corte + 1).split("/");
        JsonObject usuario = porIMEI(p_Campos.get("IMEI"));
        Servicio serv = p_Campos.containsKey("_id") ? servicios.get(Integer.parseInt(p_Campos.get("_id"))) : null;
        Map<String, Object> r = new LinkedHashMap<String, Object>();

        switch (servicio) {
            case "Servicio/ValidaStatus/": {
                Servicio abierto = usuario == null ? null : abiertoDe(usuario.get("_id").getAsInt());
                r.put("_id", abierto == null ? 0 : abierto.id);
                if (abierto != null) {
                    r.put("Tipo", 0);
                    r.put("idTaxista", abierto.idTaxista);
                    r.put("idPasajero", abierto.idPasajero);
                    r.put("Status", abierto.abordo > 0 ? 2 : abierto.enLugar > 0 ? 0 : 1);
                }
                return GSON.toJson(r);
            }
            case "Taxista/Status/":
                return porIMEI(valores[0]).get("Status").getAsString();
            case "Taxista/CambioStatus/":
                usuario.addProperty("Status", usuario.get("Status").getAsInt() == LIBRE ? OCUPADO : LIBRE);
                return usuario.get("Status").getAsString();
            case "Taxista/Saldo/":
                r.put("Balance", usuario.get("Balance").getAsInt());
                r.put("TipoCobro", usuario.get("TipoCobro").getAsInt());
                return GSON.toJson(r);
            case "Taxista/DescuentaSaldo/":
                usuario.addProperty("Balance", Math.max(0, usuario.get("Balance").getAsInt() - 1));
                return usuario.get("Balance").getAsString();
            case "Usuario/LogOff/":
                usuario.addProperty("Status", Integer.parseInt(p_Campos.get("Status")));
                return "OK";
            case "Pasajero/ValidaBloqueo/": {
                long resta = usuarios.get(Integer.parseInt(p_Campos.get("_id"))).get("BloqueadoHasta").getAsLong() - System.currentTimeMillis();
                r.put("Activo", resta > 0 ? 0 : 1);
                r.put("Minutos", resta > 0 ? resta / 60000.0 : 0);
                return GSON.toJson(r);
            }
            case "Servicio/Guardar/":
                return guardaServicio(p_Campos);
            case "Servicio/ActualizaFechaEnLugar/":
                serv.enLugar = System.currentTimeMillis();
                return "OK";
            case "Servicio/ActualizaFechaAbordo/": {
                serv.abordo = System.currentTimeMillis();
                serv.posiciones.clear();
                JsonObject taxi = usuarios.get(serv.idTaxista);
                if (taxi.has("Latitud")) {
                    serv.posiciones.add(new double[] {taxi.get("Latitud").getAsDouble(), taxi.get("Longitud").getAsDouble()});
                }
                return "OK";
            }
            case "Servicio/ActualizaFechaCancelacion/":
                serv.cancelacion = System.currentTimeMillis();
                return "OK";
            case "Servicio/ActualizaFechaTermino/":
                serv.termino = System.currentTimeMillis();
                return "OK";
            case "Taxista/PorId/":
                return taxistaPorId(Integer.parseInt(p_Campos.get("_id")));
            case "Taxista/Calificar/": {
                JsonObject taxista = usuarios.get(Integer.parseInt(p_Campos.get("idCalificado")));
                JsonArray calificaciones = taxista.getAsJsonArray("Calificaciones");
                calificaciones.add(Double.parseDouble(p_Campos.get("Raiting")));
                return "OK";
            }
            case "Servicio/InfoTaximetro/":
                return taximetro.toString();
            case "Posicion/Guardar/": {
                double latitud = Double.parseDouble(p_Campos.get("Latitud"));
                double longitud = Double.parseDouble(p_Campos.get("Longitud"));
                usuario.addProperty("Latitud", latitud);
                usuario.addProperty("Longitud", longitud);
                Servicio abierto = abiertoDe(usuario.get("_id").getAsInt());
                if (abierto != null && abierto.idTaxista == usuario.get("_id").getAsInt()) {
                    abierto.posiciones.add(new double[] {latitud, longitud});
                }
                return "OK";
            }
            case "Taxista/Cercanos/":
                return taxisCercanos(Double.parseDouble(valores[0]), Double.parseDouble(valores[1]));
            case "Servicio/PosicionPasajero/": {
                Servicio s = servicios.get(Integer.parseInt(valores[0]));
                JsonObject pasajero = usuarios.get(s.idPasajero);
                Map<String, Object> propiedades = new LinkedHashMap<String, Object>();
                propiedades.put("_id", s.idPasajero);
                propiedades.put("Nombre", pasajero.get("Nombre").getAsString());
                propiedades.put("Apellidos", pasajero.get("Apellidos").getAsString());
                propiedades.put("Telefono", pasajero.get("Telefono").getAsString());
                propiedades.put("Direccion", s.direccion);
                propiedades.put("Referencia", s.referencia);
                return coleccion(rasgo("Point", punto(s.latitud, s.longitud), propiedades));
            }
            case "Servicio/RutaPropuesta/": {
                Servicio s = servicios.get(Integer.parseInt(valores[0]));
                JsonObject taxi = usuarios.get(s.idTaxista);
                List<Object> linea = new ArrayList<Object>();
                linea.add(punto(taxi.get("Latitud").getAsDouble(), taxi.get("Longitud").getAsDouble()));
                linea.add(punto(s.latitud, s.longitud));
                return coleccion(rasgo("LineString", linea, new HashMap<String, Object>()));
            }
            case "SOS/Posicion/": {
                int id = Integer.parseInt(valores[0]);
                double[] sos = alertasSOS.get(id);
                List<Object> puntos = new ArrayList<Object>();
                puntos.add(punto(sos[0], sos[1]));
                Map<String, Object> propiedades = new HashMap<String, Object>();
                propiedades.put("_id", id);
                return coleccion(rasgo("MultiPoint", puntos, propiedades));
            }
            case "SOS/Ruta/": {
                List<Object> linea = new ArrayList<Object>();
                linea.add(punto(Double.parseDouble(valores[0]), Double.parseDouble(valores[1])));
                linea.add(punto(Double.parseDouble(valores[2]), Double.parseDouble(valores[3])));
                return coleccion(rasgo("LineString", linea, new HashMap<String, Object>()));
            }
            case "Servicio/Ruta/":
            case "Servicio/RutaTerminado/":
                return rutaServicio(servicios.get(Integer.parseInt(valores[0])));
            default:
                return null;
        }
    }

    private static String guardaServicio(Map<String, String> p_Campos) {
        JsonObject pasajero = porIMEI(p_Campos.get("IMEIPasajero"));
        JsonObject taxista = usuarios.get(Integer.parseInt(p_Campos.get("idTaxista")));
        if (pasajero == null || taxista == null || !esTaxista(taxista)) {
            return "0";
        }
        if (abiertoDe(taxista.get("_id").getAsInt()) != null) {
            return "\"El taxista tiene otro servicio\"";
        }
        Servicio s = new Servicio();
        s.id = siguienteServicio++;
        s.idPasajero = pasajero.get("_id").getAsInt();
        s.idTaxista = taxista.get("_id").getAsInt();
        s.latitud = Double.parseDouble(p_Campos.get("LatitudOrigenPasajero"));
        s.longitud = Double.parseDouble(p_Campos.get("LongitudOrigenPasajero"));
        s.referencia = p_Campos.get("Referencia");
        s.direccion = p_Campos.get("Direccion");
        s.solicitud = System.currentTimeMillis();
        if (taxista.has("Latitud")) {
            s.posiciones.add(new double[] {taxista.get("Latitud").getAsDouble(), taxista.get("Longitud").getAsDouble()});
        }
        servicios.put(s.id, s);
        return String.valueOf(s.id);
    }

    private static String taxistaPorId(int p_Id) {
        JsonObject taxista = usuarios.get(p_Id);
        if (taxista == null || !esTaxista(taxista)) {
            return "[]";
        }
        JsonObject r = new JsonObject();
        for (String campo : new String[] {"_id", "Nombre", "Apellidos", "Telefono", "Foto", "Taxis"}) {
            r.add(campo, taxista.get(campo));
        }
        // The seed rating counts as one more rating in the average.
        double suma = taxista.get("Raiting").getAsDouble();
        JsonArray calificaciones = taxista.getAsJsonArray("Calificaciones");
        for (JsonElement calificacion : calificaciones) {
            suma += calificacion.getAsDouble();
        }
        r.addProperty("Raiting", Math.round(suma / (calificaciones.size() + 1)));
        return r.toString();
    }

    private static String taxisCercanos(double p_Latitud, double p_Longitud) {
        List<Object[]> taxis = new ArrayList<Object[]>();
        for (JsonObject taxista : usuarios.values()) {
            if (esTaxista(taxista) && taxista.has("Latitud") && taxista.get("Status").getAsInt() != 0) {
                double distancia = metros(p_Latitud, p_Longitud, taxista.get("Latitud").getAsDouble(), taxista.get("Longitud").getAsDouble());
                taxis.add(new Object[] {distancia, taxista});
            }
        }
        taxis.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        List<Object> rasgos = new ArrayList<Object>();
        for (Object[] taxi : taxis) {
            JsonObject taxista = (JsonObject) taxi[1];
            int id = taxista.get("_id").getAsInt();
            Servicio abierto = abiertoDe(id);
            // StatusInfoTaxista ordinal: LIBRE, POR_ABORDAR, ABORDADO, OCUPADO.
            int status = abierto != null ? (abierto.abordo > 0 ? 2 : 1) : taxista.get("Status").getAsInt() == LIBRE ? 0 : 3;
            Map<String, Object> propiedades = new LinkedHashMap<String, Object>();
            propiedades.put("_id", id);
            propiedades.put("Distancia", taxi[0]);
            propiedades.put("Status", status);
            rasgos.add(rasgo("Point", punto(taxista.get("Latitud").getAsDouble(), taxista.get("Longitud").getAsDouble()), propiedades));
        }
        return coleccion(rasgos.toArray());
    }

    private static String rutaServicio(Servicio p_Servicio) {
        List<Object> linea = new ArrayList<Object>();
        double distancia = 0;
        double[] anterior = null;
        for (double[] posicion : p_Servicio.posiciones) {
            linea.add(punto(posicion[0], posicion[1]));
            if (anterior != null) {
                distancia += metros(anterior[0], anterior[1], posicion[0], posicion[1]);
            }
            anterior = posicion;
        }
        JsonObject taxi = usuarios.get(p_Servicio.idTaxista);
        double[] actual = anterior != null ? anterior : new double[] {taxi.get("Latitud").getAsDouble(), taxi.get("Longitud").getAsDouble()};
        if (linea.isEmpty()) {
            linea.add(punto(actual[0], actual[1]));
        }
        long fin = p_Servicio.termino > 0 ? p_Servicio.termino : System.currentTimeMillis();
        Map<String, Object> propiedades = new LinkedHashMap<String, Object>();
        propiedades.put("_id", p_Servicio.idTaxista);
        propiedades.put("Tiempo", p_Servicio.abordo > 0 ? (fin - p_Servicio.abordo) / 1000 : 0);
        propiedades.put("Distancia", p_Servicio.abordo > 0 ? distancia : 0);
        return coleccion(rasgo("LineString", linea, new HashMap<String, Object>()),
                rasgo("Point", punto(actual[0], actual[1]), propiedades));
    }

    private static Servicio abiertoDe(int p_IdUsuario) {
        for (Servicio s : servicios.values()) {
            if (s.abierto() && (s.idPasajero == p_IdUsuario || s.idTaxista == p_IdUsuario)) {
                return s;
            }
        }
        return null;
    }

    private static JsonObject porIMEI(String p_IMEI) {
        for (JsonObject usuario : usuarios.values()) {
            if (usuario.get("IMEI").getAsString().equals(p_IMEI)) {
                return usuario;
            }
        }
        return null;
    }

    private static boolean esTaxista(JsonObject p_Usuario) {
        return "Taxista".equals(p_Usuario.get("Tipo").getAsString());
    }

    private static double[] punto(double p_Latitud, double p_Longitud) {
        return new double[] {p_Longitud, p_Latitud};
    }

    private static Map<String, Object> rasgo(String p_Tipo, Object p_Coordenadas, Map<String, Object> p_Propiedades) {
        Map<String, Object> geometria = new LinkedHashMap<String, Object>();
        geometria.put("type", p_Tipo);
        geometria.put("coordinates", p_Coordenadas);
        Map<String, Object> rasgo = new LinkedHashMap<String, Object>();
        rasgo.put("type", "Feature");
        rasgo.put("geometry", geometria);
        rasgo.put("properties", p_Propiedades);
        return rasgo;
    }

    private static String coleccion(Object... p_Rasgos) {
        Map<String, Object> coleccion = new LinkedHashMap<String, Object>();
        coleccion.put("type", "FeatureCollection");
        coleccion.put("features", p_Rasgos);
        return GSON.toJson(coleccion);
    }

    /** Metres between two points on the sphere (haversine). */
    static double metros(double p_Lat1, double p_Lon1, double p_Lat2, double p_Lon2) {
        double dLat = Math.toRadians(p_Lat2 - p_Lat1);
        double dLon = Math.toRadians(p_Lon2 - p_Lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(p_Lat1)) * Math.cos(Math.toRadians(p_Lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static byte[] lee(InputStream p_Entrada) throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int leidos;
        while ((leidos = p_Entrada.read(buffer)) > 0) {
            salida.write(buffer, 0, leidos);
        }
        return salida.toByteArray();
    }
}
