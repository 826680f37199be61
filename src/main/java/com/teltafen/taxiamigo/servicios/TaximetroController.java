/*
 * Asks the API for a taxi service's route and current position, turns the route into a travelled
 * distance, and broadcasts that distance with the service time inside the app. The request goes
 * through the app's shared Volley queue, and all parsing happens in the response listener. The
 * reply must hold a "features" array: entry 0 carries the route coordinates, and entry 1 carries
 * the current point and its properties. The sum skips hops shorter than 20 metres. The result
 * reaches listeners only as a local broadcast, so nothing is returned to the caller.
 */
package com.teltafen.taxiamigo.servicios;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.teltafen.taxiamigo.app.AppController;
import com.teltafen.taxiamigo.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigo.enumeradores.UrlServicios;
import com.teltafen.taxiamigo.utilerias.InfoAplicacion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class TaximetroController  {

    /**
     * A GeoPoint that carries extra per-point data; in this file only the id is filled, from the
     * second feature's "_id" property.
     */
    private class PropGeoPoint extends GeoPoint{

        private static final long serialVersionUID = 1L;
        private int _Id;
        private int _Distancia;
        private StatusInfoTaxista _StatusInfoTaxista;
        private String _Properties;

        public PropGeoPoint(double aLatitude, double aLongitude) {
            super(aLatitude, aLongitude);
        }
        public void setId(int  p_Id ){
            _Id = p_Id;
        }
        public int getId( ){ return _Id; }
        public void setDistancia(int  p_Distancia) { _Distancia = p_Distancia; }
        public int getDistancia(){ return _Distancia; }
        public void setStatusInfoTaxista(StatusInfoTaxista p_StatusInfoTaxista) { _StatusInfoTaxista = p_StatusInfoTaxista; }
        public StatusInfoTaxista getStatusInfoTaxista(){ return _StatusInfoTaxista; }
        public void setProperties(String p_Properties) { _Properties = p_Properties; }
        public String getProperties(){ return _Properties; }



    }

    /**
     * Queues an asynchronous POST and returns at once; the work happens later in the listener, and
     * the caller learns of it only through the local broadcast.
     */
    private void refreshTarifaServicio(int p_IdServicio) {

        // The URL is the variant's API base, which ends in a slash, then the service route
        // segment, then the id; for example, id 15 ends the URL with "15".
        final String sUrl = InfoAplicacion.getUrlApi() + UrlServicios.RUTA_SERVICIO + String.valueOf(p_IdServicio);
        // With a null JSON body, Volley sends the POST with no payload.
        JSONObject jsonObject = null;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, sUrl,jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject oJson) {

                        try {

                            // Fewer than two features means no broadcast at all; a missing key
                            // anywhere throws JSONException and aborts the whole update.
                            JSONArray oFeatures = oJson.getJSONArray("features");
                            double distancia = 0;
                            if (oFeatures.length() > 1) {

                                // Coordinates come as [longitude, latitude] pairs, which is why
                                // index 1 is read as latitude and index 0 as longitude.
                                JSONArray oRuta = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
                                JSONArray jsonPointActual = oFeatures.getJSONObject(1).getJSONObject("geometry").getJSONArray("coordinates");
                                GeoPoint actual = new GeoPoint(jsonPointActual.getDouble(1), jsonPointActual.getDouble(0));


                                if (oRuta.length() > 0) {

                                    Location locInicial = new Location(LocationManager.GPS_PROVIDER);
                                    Location locActual = new Location(LocationManager.GPS_PROVIDER);

                                    JSONArray oPointInicial = oRuta.getJSONArray(0);
                                    locInicial.setLatitude(oPointInicial.getDouble(1));
                                    locInicial.setLongitude(oPointInicial.getDouble(0));

                                    // The anchor is the last point that was counted, and index 0
                                    // is first compared with itself (0 m, skipped). A hop counts
                                    // only when it lies at least 20 m from the anchor, and only
                                    // then does the anchor move, so short steps add up until they
                                    // pass the threshold. For points 0, 8, 16 and 25 m along a
                                    // straight line, 8 and 16 are skipped and the total is 25 m.
                                    for (int i = 0; i < oRuta.length(); i++) {

                                        JSONArray oPoint = oRuta.getJSONArray(i);
                                        locActual.setLatitude(oPoint.getDouble(1));
                                        locActual.setLongitude(oPoint.getDouble(0));
                                        double distanciaGeoPoint = locInicial.distanceTo(locActual);

                                        Log.i("taximetro", "distancia geoPointArrayList distanciaGeoPoint:" + String.valueOf(distanciaGeoPoint));

                                        if (distanciaGeoPoint >= 20) { //Colocar constante
                                            distancia += distanciaGeoPoint;
                                            locInicial.setLatitude(oPoint.getDouble(1));
                                            locInicial.setLongitude(oPoint.getDouble(0));
                                            Log.i("taximetro", "distancia geoPointArrayList:" + String.valueOf(distancia));
                                        } else {
                                            Log.i("taximetro", "distancia menor: " + String.valueOf(distanciaGeoPoint));
                                        }
                                    }
                                }


                                //<Properties>
                                JSONObject taxi = oFeatures.getJSONObject(1).getJSONObject("properties");
                                PropGeoPoint geopoint = new
                                        PropGeoPoint(actual.getLatitude(), actual.getLongitude());
                                geopoint.setId(taxi.getInt("_id"));

                                // "Tiempo" is passed through unchanged; if it is missing, the
                                // catch below swallows the error and no broadcast is sent.
                                double tiempoServicio = taxi.getDouble("Tiempo");
                                //</Properties>

                                Intent intent = new Intent("TrackingFragment-actualizaTarifaServicio");
                                // The distance is in metres, because Location.distanceTo measures
                                // in metres.
                                intent.putExtra("nDistancia",distancia);
                                intent.putExtra("nTiempo",tiempoServicio);
                                // Receivers registered for this action string in the app process
                                // get the extras "nDistancia" and "nTiempo".
                                LocalBroadcastManager.getInstance(AppController.getInstance()).sendBroadcast(intent);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Timeouts and HTTP errors are only logged, so listeners keep their last
                        // values.
                        Log.i("Taximetro", "Error Volley: " + volleyError.getMessage());
                    }
                });

        int socketTimeout = 30000; //30 seconds
        // One retry with a backoff multiplier of 1.0, so the retry keeps the same 30-second
        // timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0F);
        request.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(request);

    }


}
