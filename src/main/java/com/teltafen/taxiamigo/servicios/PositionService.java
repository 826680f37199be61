/*
 * A started service that listens to GPS fixes and reports them through local broadcasts whose
 * actions begin with TrackingFragment-, keeping the last position in the Latitud and Longitud
 * preferences. Each onStartCommand checks whether the GPS provider is on, subscribes once, and
 * broadcasts validaProviderPosition with the best position it has: the last GPS fix, or else the
 * stored one. Each later fix is broadcast as setPosicion, with the distance to the destination set
 * by the SetDestino broadcast. For a Taxista user each position is also posted to
 * GUARDAR_POSICION; a GuardarPosition broadcast posts the current position for any user.
 */
package com.teltafen.taxiamigo.servicios;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.teltafen.taxiamigo.enumeradores.RequestMethod;
import com.teltafen.taxiamigo.enumeradores.TipoUsuario;
import com.teltafen.taxiamigo.enumeradores.UrlServicios;
import com.teltafen.taxiamigo.interfaces.IListenerResult;
import com.teltafen.taxiamigo.utilerias.LocationPreferences;
import com.teltafen.taxiamigo.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reads the GPS and tells TrackingFragment: on start (validaProviderPosition) and on each new
 * position (setPosicion, with the distance to the destination). Keeps the last position in the
 * preferences and sends the driver's positions to the server.
 */
public class PositionService extends Service implements LocationListener {

    /**
     * Holds the LocationManager, the provider name and the enabled flag, which onCreate sets and
     * onStartCommand reads.
     */
    private LocationPreferences _LocationPreferences;
    private UtileriasPreferences _UtileriasPreferences;
    /**
     * Target for the distance sent with each fix; while it is null, the distance sent is 0.
     */
    private Location _Destino;
    /**
     * Best known position: the latest fix, or the one restored from preferences at start.
     * guardarPosicion sends nothing while it is null.
     */
    private Location _Posicion;
    /**
     * Keeps repeated startService calls from subscribing twice; once true, it stays true for the
     * life of this instance.
     */
    private boolean _Escuchando = false;

    private BroadcastReceiver setDestinoBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, so an intent without coordinates also clears the
            // destination.
            double latitude = intent.getDoubleExtra("getLatitude", 0);
            double longitude = intent.getDoubleExtra("getLongitude", 0);
            // 0,0 clears the destination.
            if (latitude == 0 && longitude == 0) {
                _Destino = null;
            } else {
                // The provider name only labels this Location; distanceTo uses just its
                // coordinates.
                _Destino = new Location(LocationManager.GPS_PROVIDER);
                _Destino.setLatitude(latitude);
                _Destino.setLongitude(longitude);
            }
        }
    };

    /**
     * Lets another component ask for an immediate upload of _Posicion, whatever the user type.
     */
    private BroadcastReceiver guardarPositionBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            guardarPosicion();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        _UtileriasPreferences = new UtileriasPreferences(this);
        _LocationPreferences = new LocationPreferences();
        // The provider is fixed to GPS; the network provider is never consulted.
        _LocationPreferences.setLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        _LocationPreferences.setProvider(LocationManager.GPS_PROVIDER);

        // Registered once per service instance and unregistered in onDestroy;
        // LocalBroadcastManager delivers only within this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(setDestinoBroadcast, new IntentFilter("PositionService-SetDestino"));
        LocalBroadcastManager.getInstance(this).registerReceiver(guardarPositionBroadcast, new IntentFilter("PositionService-GuardarPosition"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager locationManager = _LocationPreferences.getLocationManager();
        // Checked again on every start, so a GPS turned on since the last start is picked up.
        _LocationPreferences.setEnabled(locationManager.isProviderEnabled(_LocationPreferences.getProvider()));

        // Sent on every start. With the GPS off, only bEnabledGPS=false is put, and the position
        // extras are absent.
        Intent validaProvider = new Intent("TrackingFragment-validaProviderPosition");
        validaProvider.putExtra("bEnabledGPS", _LocationPreferences.isEnabled());

        if (_LocationPreferences.isEnabled()) {
            if (!_Escuchando) {
                // A minimum time of 0 and a minimum distance of 0 ask for every fix the provider
                // delivers, each arriving in onLocationChanged.
                locationManager.requestLocationUpdates(_LocationPreferences.getProvider(), 0, 0, this);
                _Escuchando = true;
            }

            // Can be null, for example when no fix has been obtained since the GPS was turned on.
            Location gps = locationManager.getLastKnownLocation(_LocationPreferences.getProvider());
            String latitudGuardada = _UtileriasPreferences.ObtienePreferenceStringByKey("Latitud", "");
            String longitudGuardada = _UtileriasPreferences.ObtienePreferenceStringByKey("Longitud", "");
            // The stored position counts only when both keys are non-empty.
            boolean positionPreferences = latitudGuardada.length() > 0 && longitudGuardada.length() > 0;

            if (gps != null) {
                // A GPS fix wins over the stored position and overwrites it in the preferences.
                _Posicion = gps;
                guardaPreferencias(gps);
                if (esTaxista()) {
                    guardarPosicion();
                }
            } else if (positionPreferences) {
                // Parses the strings that guardaPreferencias wrote with String.valueOf. This
                // fallback is not uploaded, even for a driver.
                _Posicion = new Location(LocationManager.GPS_PROVIDER);
                _Posicion.setLatitude(Double.parseDouble(latitudGuardada));
                _Posicion.setLongitude(Double.parseDouble(longitudGuardada));
            }

            // Tells the receiver where the coordinates came from. For example, with no fix and
            // stored "19.4" and "-99.1", bPositionGPS is false, bPositionPreferences is true, and
            // the coordinates are 19.4, -99.1; when _Posicion is null, they are 0.
            validaProvider.putExtra("bPositionGPS", gps != null);
            validaProvider.putExtra("bPositionPreferences", gps == null && positionPreferences);
            validaProvider.putExtra("getLatitude", _Posicion != null ? _Posicion.getLatitude() : 0);
            validaProvider.putExtra("getLongitude", _Posicion != null ? _Posicion.getLongitude() : 0);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(validaProvider);
        // START_STICKY asks the system to restart the service after it is killed; the restart may
        // pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces _Posicion and the stored Latitud and Longitud, for passengers as well
        // as drivers.
        _Posicion = location;
        guardaPreferencias(location);

        boolean esTaxista = esTaxista();

        // The driver only moves the marker; the passenger redraws the view.
        Intent setPosicion = new Intent("TrackingFragment-setPosicion");
        // Read from the preferences on each fix, so a change of user takes effect with the next
        // fix.
        setPosicion.putExtra("bOnlyPosition", esTaxista);
        setPosicion.putExtra("getLatitude", location.getLatitude());
        setPosicion.putExtra("getLongitude", location.getLongitude());
        // Straight-line distance in metres, widened from float; a destination 1 km away gives
        // about 1000.0, and no destination gives 0.
        setPosicion.putExtra("nDistance", _Destino != null ? (double) location.distanceTo(_Destino) : 0d);
        LocalBroadcastManager.getInstance(this).sendBroadcast(setPosicion);

        // With updates requested at 0 ms and 0 m, a driver posts one request for every fix.
        if (esTaxista) {
            guardarPosicion();
        }
    }

    private boolean esTaxista() {
        // Reads the login stored in the preferences on every call; nothing is cached here.
        return _UtileriasPreferences.ObtieneUsuarioLogin().getTipoUsuario() == TipoUsuario.Taxista;
    }

    private void guardaPreferencias(Location p_Location) {
        // Stored as strings; onStartCommand reads them back with Double.parseDouble.
        _UtileriasPreferences.GuardarPreferencia("Latitud", String.valueOf(p_Location.getLatitude()));
        _UtileriasPreferences.GuardarPreferencia("Longitud", String.valueOf(p_Location.getLongitude()));
    }

    private void guardarPosicion() {
        // There is nothing to send before a position is known, for example on a GuardarPosition
        // broadcast that arrives before any fix when no position is stored.
        if (_Posicion == null) {
            return;
        }
        ServiciosController guardaPosicion = new ServiciosController(UrlServicios.GUARDAR_POSICION, RequestMethod.POST);
        // The response is not used; the listener's body is empty.
        guardaPosicion.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
            }
        });

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The device is identified by the IMEI stored in the preferences, sent as "" if none was
        // saved.
        params.add(new BasicNameValuePair("IMEI", _UtileriasPreferences.ObtienePreferenceStringByKey("IMEI", "")));
        params.add(new BasicNameValuePair("Latitud", String.valueOf(_Posicion.getLatitude())));
        params.add(new BasicNameValuePair("Longitud", String.valueOf(_Posicion.getLongitude())));
        guardaPosicion.execute(params);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the fixes so that the LocationManager no longer calls back into this destroyed
        // service.
        _LocationPreferences.getLocationManager().removeUpdates(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(setDestinoBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guardarPositionBroadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: returning null means no client can bind to it.
        return null;
    }
}
