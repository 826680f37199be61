/*
 * Builds a Volley text request to the API base URL followed by the service path, and hands the
 * answer body or the error message to the listeners set beforehand. Set the listeners and the
 * progress flag first, then call one of the two execute overloads. Both overloads build a URL and
 * a field map and pass them to enviar, which queues the request on the shared AppController queue.
 * The _Util field links enviar to terminaProgreso, so the loading indicator opened for a call is
 * closed on both the success path and the error path.
 */
package com.teltafen.taxiamigo.servicios;

import android.app.Activity;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltafen.taxiamigo.app.AppController;
import com.teltafen.taxiamigo.enumeradores.RequestMethod;
import com.teltafen.taxiamigo.enumeradores.UrlServicios;
import com.teltafen.taxiamigo.interfaces.IListenerResult;
import com.teltafen.taxiamigo.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigo.utilerias.InfoAplicacion;
import com.teltafen.taxiamigo.utilerias.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Calls an API service (InfoAplicacion.getUrlApi() + the UrlServicios path) and hands the body of
 * the answer as text to the listener; an error goes to the error listener.
 */
public class ServiciosController {

    /**
     * May be null when the two-argument constructor without an activity is used; without an
     * activity no loading indicator can be shown.
     */
    private Activity _Activity;
    private UrlServicios _UrlServicios;
    private RequestMethod _RequestMethod;
    /**
     * Has an effect only together with a non-null _Activity; enviar checks both.
     */
    private boolean _ProgressDialogVisible = false;
    private Util _Util;
    private IListenerResult _IListenerResult;
    private IListenerResultMensajeError _IListenerResultMensajeError;

    public ServiciosController(Activity p_Activity, UrlServicios p_UrlServicios, RequestMethod p_RequestMethod) {
        _Activity = p_Activity;
        _UrlServicios = p_UrlServicios;
        _RequestMethod = p_RequestMethod;
    }

    /**
     * With no activity, setProgressDialogVisible(true) never shows an indicator.
     */
    public ServiciosController(UrlServicios p_UrlServicios, RequestMethod p_RequestMethod) {
        this(null, p_UrlServicios, p_RequestMethod);
    }

    /**
     * Defaults to POST, so parameters sent through execute(List) go in the request body.
     */
    public ServiciosController(Activity p_Activity, UrlServicios p_UrlServicios) {
        this(p_Activity, p_UrlServicios, RequestMethod.POST);
    }

    public void setProgressDialogVisible(boolean p_Visible) {
        _ProgressDialogVisible = p_Visible;
    }

    public void setListenerResult(IListenerResult p_IListenerResult) {
        _IListenerResult = p_IListenerResult;
    }

    public void setListenerResultMensajeError(IListenerResultMensajeError p_IListenerResultMensajeError) {
        _IListenerResultMensajeError = p_IListenerResultMensajeError;
    }

    /**
     * Sends the parameters as form fields.
     */
    public void execute(List<NameValuePair> p_Params) {
        // HashMap.put keeps only the last value for a repeated name. An empty list sends the
        // request with no fields.
        Map<String, String> campos = new HashMap<String, String>();
        for (NameValuePair param : p_Params) {
            campos.put(param.getName(), param.getValue());
        }
        // The enum is appended by its string form directly after the base URL, with no separator
        // added here.
        enviar(InfoAplicacion.getUrlApi() + _UrlServicios, campos);
    }

    /**
     * Appends the values to the path, separated by "/".
     */
    public void execute(Object... p_Valores) {
        StringBuilder url = new StringBuilder(InfoAplicacion.getUrlApi() + _UrlServicios);
        for (int i = 0; i < p_Valores.length; i++) {
            // No slash goes before the first value. For example, values 5 and "abc" append "5/abc"
            // to the service path, and with no values the bare path is used. A null value is
            // appended as the text "null".
            url.append(i > 0 ? "/" : "").append(p_Valores[i]);
        }
        // An empty field map, so the request carries only what the URL holds.
        enviar(url.toString(), new HashMap<String, String>());
    }

    private void enviar(String p_Url, final Map<String, String> p_Campos) {
        if (_ProgressDialogVisible && _Activity != null) {
            _Util = new Util(_Activity);
            _Util.cargando("Cargando");
        }
        // Any RequestMethod other than GET is sent as POST.
        int metodo = _RequestMethod == RequestMethod.GET ? Request.Method.GET : Request.Method.POST;
        StringRequest request = new StringRequest(metodo, p_Url, new Response.Listener<String>() {
            @Override
            public void onResponse(String p_Response) {
                // The indicator is closed before the listener check, so it is dismissed even when
                // no result listener is set.
                terminaProgreso();
                if (_IListenerResult != null) {
                    _IListenerResult.onProcessFinish(p_Response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError p_Error) {
                terminaProgreso();
                // Logs the enum constant's name, so the log shows which service failed.
                Log.i("ServiciosController", "Error " + _UrlServicios.name() + ": " + p_Error);
                if (_IListenerResultMensajeError != null) {
                    // String.valueOf turns a null message into the text "null", so the listener
                    // never receives null.
                    _IListenerResultMensajeError.onError(String.valueOf(p_Error.getMessage()));
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the body of a POST. A GET carries no body, so
                // these fields only matter for POST.
                return p_Campos;
            }
        };
        // Allows 30000 ms per attempt with zero retries, so each request is sent once and fails
        // after 30 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers both callbacks on the main thread, where the indicator and the listeners
        // run.
        AppController.getInstance().addToRequestQueue(request);
    }

    private void terminaProgreso() {
        if (_Util != null) {
            _Util.cargandoFin();
        }
    }
}
