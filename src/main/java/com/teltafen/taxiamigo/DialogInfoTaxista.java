/*
 * Shows a driver's details from a JSON string in a frameless dialog and, depending on the ride
 * state passed in, offers a continue, call or rate action that is reported back through a
 * listener. getInstance packs the JSON text, the state name and a permission flag into the
 * fragment arguments, and onCreate reads them back. onCreateView parses the JSON, picks the status
 * label and passes the object to loadDatosTaxista, which fills the views and wires the button for
 * that state. Every click handler dismisses first and only calls the listener when
 * setIListenerServicio has set one.
 */
package com.teltafen.taxiamigo;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltafen.taxiamigo.app.AppController;
import com.teltafen.taxiamigo.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigo.interfaces.IListenerInfoTaxistaResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogInfoTaxista extends DialogFragment {

    private RelativeLayout rlyInfoTaxista;
    private LinearLayout llyInfoTaxista;
    private TextView txtTitulo;
    /**
     * Raw JSON text of the driver; it is parsed again on every onCreateView.
     */
    private String _Properties;
    /**
     * Read from "_id" and set to 0 when that key is missing or not an int; passed to onContinuar
     * and onCalificar.
     */
    private int _IdTaxista;
    private String _Estatus;
    private StatusInfoTaxista _StatusInfoTaxista;
    /**
     * When false, the LIBRE/OCUPADO button reads "Cuenta Bloqueda" and a click only dismisses.
     */
    private boolean _PuedeSolicitar;
    private TextView txtNombre;
    private TextView txtTaxi;
    private TextView txtModelo;
    private TextView txtPlacas;
    private TextView txtWifi;
    private TextView txtDistancia;
    private TextView txtEstatus;
    private RatingBar rbtRating;
    private EditText txtObservaciones;
    private Button btnContinuar;

    private NetworkImageView imgFoto;

    /**
     * Read from "Telefono" and null when missing; handed to onLLamar unchanged.
     */
    private String _Telefono;

    private IListenerInfoTaxistaResult _IListenerInfoTaxistaResult;


    /**
     * The framework recreates fragments through this empty constructor, so data must travel in the
     * arguments set by getInstance.
     */
    public DialogInfoTaxista() {

    }

    /**
     * The state is stored as its enum name and restored with valueOf in onCreate, so it survives
     * recreation; a null state throws here on toString.
     */
    public static DialogInfoTaxista getInstance(String p_Properties, StatusInfoTaxista p_StatusInfoTaxista, boolean p_PuedeSolicitar) {

        DialogInfoTaxista f = new DialogInfoTaxista();
        Bundle args = new Bundle();
        args.putString("Properties", p_Properties);
        args.putString("StatusInfoTaxista", p_StatusInfoTaxista.toString());
        args.putBoolean("PuedeSolicitar", p_PuedeSolicitar);

        f.setArguments(args);

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        _Properties = getArguments().getString("Properties");
        // valueOf throws IllegalArgumentException if the stored name matches no constant of
        // StatusInfoTaxista.
        _StatusInfoTaxista = StatusInfoTaxista.valueOf(getArguments().getString("StatusInfoTaxista"));
        _PuedeSolicitar = getArguments().getBoolean("PuedeSolicitar");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_info_taxista, container, false);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        rlyInfoTaxista = (RelativeLayout) v.findViewById(R.id.rlyInfoTaxista);
        llyInfoTaxista = (LinearLayout) v.findViewById(R.id.llyInfoTaxista);
        txtTitulo = (TextView) v.findViewById(R.id.lblTitulo);
        imgFoto = (NetworkImageView) v.findViewById(R.id.FotoDialogInfoTraxista);
        txtNombre = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaNombre);
        txtTaxi = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaTaxi);
        txtModelo = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaModelo);
        txtPlacas = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaPlacas);
        txtWifi = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaWifi);
        txtDistancia = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaDistancia);
        txtEstatus = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaEstatus);
        rbtRating = (RatingBar) v.findViewById(R.id.rtbDialogInfoTaxistaRating);
        txtObservaciones = (EditText) v.findViewById(R.id.txtObservaciones);
        btnContinuar = (Button) v.findViewById(R.id.btnDialogInfoTaxistaOK);


        //se carga información del taxista
        txtTitulo.setText("Información del Conductor");

        JSONObject properties;
        // If the text is not valid JSON, properties stays null and nothing below runs, so the
        // dialog keeps the layout defaults and the button gets no click listener.
        try {
            properties = new JSONObject(_Properties);
        } catch (JSONException e) {
            properties = null;
            e.printStackTrace();
        }

        if (properties != null){

            try {
                _IdTaxista = properties.getInt("_id");
            } catch (JSONException e) {
                _IdTaxista = 0;
            }

            // _Estatus is shown only for LIBRE, OCUPADO and POR_ABORDAR; ABORDADO removes the
            // status view instead.
            switch (_StatusInfoTaxista) {
                case LIBRE:
                    _Estatus = "Estatus: Libre";
                    break;
                case POR_ABORDAR:
                    _Estatus = "Estatus: Por Abordar";
                    break;
                case ABORDADO:
                    _Estatus = "Estatus: Abordado";
                    break;
                case OCUPADO:
                    _Estatus = "Estatus: Ocupado";
                    break;
                default:
                    _Estatus = "Estatus: Sin dato";
                    break;
            }

            loadDatosTaxista(properties);

        }

        return v;

    }

    public void setIListenerServicio(IListenerInfoTaxistaResult p_IListenerInfoTaxistaResult) {
        _IListenerInfoTaxistaResult = p_IListenerInfoTaxistaResult;
    }

    /**
     * Each field is read in its own try, so a missing key blanks or defaults only that field.
     * Every vehicle field comes from the first element of "Taxis", and an empty array throws
     * JSONException for each of them.
     */
    private void loadDatosTaxista(JSONObject p_properties) {

        String nombre;
        try {
            nombre = p_properties.getString("Nombre").trim() + " " + p_properties.getString("Apellidos").trim();

            // Caps the full name at 23 characters plus a dot; for example, a 30-character name
            // becomes its first 23 characters followed by ".".
            if (nombre.length() > 23) {
                nombre = nombre.substring(0, 23) + ".";
            }

        } catch (JSONException e) {
            nombre = "";
            e.printStackTrace();
        }

        String taxi;
        try {
            taxi = "Unidad: " + p_properties.getJSONArray("Taxis").getJSONObject(0).getString("NumeroEconomico");
        } catch (JSONException e) {
            taxi = "";
            e.printStackTrace();
        }

        String modelo;
        try {
            modelo = "Mod: " + p_properties.getJSONArray("Taxis").getJSONObject(0).getString("Modelo");
        } catch (JSONException e) {
            modelo = "Mod: Sin dato";
            e.printStackTrace();
        }

        String placas;
        try {
            placas = "Placas: " + p_properties.getJSONArray("Taxis").getJSONObject(0).getString("Placas");
        } catch (JSONException e) {
            placas = "";
            e.printStackTrace();
        }

        String wifi;
        try {
            wifi = "WiFi: " + (p_properties.getJSONArray("Taxis").getJSONObject(0).getBoolean("ConWifi") ? "Si" : "No");
        } catch (JSONException e) {
            wifi = "WiFi: No";
            e.printStackTrace();
        }

        String clima;
        try {
            clima = ", Clima: " + (p_properties.getJSONArray("Taxis").getJSONObject(0).getBoolean("ConClima") ? "Si" : "No");
        } catch (JSONException e) {
            clima = ", Clima: No";
            e.printStackTrace();
        }

        // Joins the two flags into one line, for example "WiFi: Si, Clima: No".
        wifi = wifi + clima;

        String distancia;
        try {
            int nDistancia = p_properties.getInt("Distancia");
            // Treats the distance as metres travelled at 4.166 per second, truncated to an int.
            // For example, 200 gives 48 and stays in seconds, while 1000 gives 240, which is over
            // 60 and becomes 4 min. Exactly 60 stays in seconds.
            int nTiempo = (int) (nDistancia / 4.166);
            String sTiempo = " seg.";
            if (nTiempo > 60) {
                nTiempo = nTiempo / 60;
                sTiempo = " min.";
            }

            // sTiempo already starts with a space, so the text has two spaces before the unit, for
            // example "1000 mts, 4  min.".
            distancia = nDistancia + " mts, " + nTiempo + " " +  sTiempo;
        } catch (JSONException e) {
            distancia = "0 mts, 0 seg.";
            e.printStackTrace();
        }

        double rating;
        try {
            // Reads the key spelled "Raiting" and divides it by 10 for the star bar, so 45 shows
            // as 4.5. A missing key gives 10.
            rating = p_properties.getDouble("Raiting");
            rating = rating / 10;
        } catch (JSONException e) {
            rating = 10;
        }

        try {
            _Telefono = p_properties.getString("Telefono");
        } catch (JSONException e) {
            _Telefono = null;
            e.printStackTrace();
        }

        String foto;
        try {
            foto = p_properties.getString("Foto");
        } catch (JSONException e) {
            foto = "";
            e.printStackTrace();
        }

        //Fill Foto
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();

        // The same placeholder is used while the image loads and when it fails to load.
        imgFoto.setDefaultImageResId(R.drawable.usuario_default);
        imgFoto.setErrorImageResId(R.drawable.usuario_default);
        imgFoto.setImageUrl(foto, imageLoader);


        txtNombre.setText(nombre);
        txtTaxi.setText(taxi);
        txtModelo.setText(modelo);
        txtPlacas.setText(placas);
        txtWifi.setText(wifi);
        txtDistancia.setText(distancia);

        switch (_StatusInfoTaxista) {

            case LIBRE:
            case OCUPADO:
                txtEstatus.setText(_Estatus);
                rbtRating.setRating((float) rating);
                // Only the rating state keeps the observations field; the other states remove it
                // from its parent layout.
                llyInfoTaxista.removeView(txtObservaciones);

                if (_PuedeSolicitar) {
                    btnContinuar.setText("Continuar");
                } else {
                    btnContinuar.setText("Cuenta Bloqueda");
                }

                // The listener is told only when requests are allowed; a blocked account just
                // closes the dialog.
                btnContinuar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();
                        if (_PuedeSolicitar && _IListenerInfoTaxistaResult != null) {
                            _IListenerInfoTaxistaResult.onContinuar(_IdTaxista);
                        }
                    }
                });

                break;
            case POR_ABORDAR:
                txtEstatus.setText(_Estatus);
                rbtRating.setRating((float) rating);
                llyInfoTaxista.removeView(txtObservaciones);

                btnContinuar.setText("Llamar");
                btnContinuar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();
                        if (_IListenerInfoTaxistaResult != null) {
                            _IListenerInfoTaxistaResult.onLLamar(_Telefono);
                        }
                    }
                });

                break;
            case ABORDADO:

                txtTitulo.setText("Calificar al Conductor");

                // Makes the bar editable so the passenger can choose a value, starting it from 10.
                rbtRating.setIsIndicator(false);
                rbtRating.setRating(10);
                // Removes the status text from its parent layout, so _Estatus is never shown in
                // this state.
                rlyInfoTaxista.removeView(txtEstatus);
                btnContinuar.setText("Calificar");
                btnContinuar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();
                        if (_IListenerInfoTaxistaResult != null) {
                            // Multiplies by 10, the inverse of the division used for display, so
                            // 4.5 stars is sent as 45 along with the typed observations.
                            double calificacion = rbtRating.getRating() * 10;
                            _IListenerInfoTaxistaResult.onCalificar(calificacion, _IdTaxista, txtObservaciones.getText().toString());
                        }
                    }
                });

                break;

        }

    }


}
