/*
 * A frameless dialog fragment that shows a passenger's name, address, reference and destination
 * from a JSON string; its Llamar button closes it and hands the passenger's phone to the listener.
 * getInstance puts the JSON and the destination's enum name into the arguments. onCreate restores
 * both, and onCreateView parses the JSON and fills the views.
 */
package com.teltafen.taxiamigo;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.TipoDestino;
import com.teltafen.taxiamigo.interfaces.IListenerInfoPasajeroResult;

import org.json.JSONObject;

/**
 * Shows the passenger's data that POSICION_PASAJERO returned; Llamar hands on the phone.
 */
public class DialogInfoPasajero extends DialogFragment {

    private String _Properties;
    private TipoDestino _TipoDestino;
    private String _Telefono = "";

    private IListenerInfoPasajeroResult _IListenerInfoPasajeroResult;

    public static DialogInfoPasajero getInstance(String p_Properties, TipoDestino p_TipoDestino) {

        DialogInfoPasajero f = new DialogInfoPasajero();
        Bundle args = new Bundle();
        args.putString("Properties", p_Properties);
        // TipoDestino does not override toString, so this stores the constant's name, which
        // valueOf in onCreate turns back into the enum; a null p_TipoDestino fails here.
        args.putString("TipoDestino", p_TipoDestino.toString());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        // Read back in onCreate, so the values survive a re-creation of the fragment.
        _Properties = getArguments().getString("Properties");
        _TipoDestino = TipoDestino.valueOf(getArguments().getString("TipoDestino"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_info_pasajero, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside cancels the dialog without calling the listener.
        getDialog().setCanceledOnTouchOutside(true);

        // Starts from an empty object, so text that cannot be parsed still opens the dialog, and
        // every optString below yields its empty default. The name is trimmed, so a missing
        // Apellidos leaves no trailing space.
        JSONObject properties = new JSONObject();
        try {
            properties = new JSONObject(_Properties);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept in a field because the click handler reads it later; an absent Telefono gives "".
        _Telefono = properties.optString("Telefono", "");

        ((TextView) v.findViewById(R.id.lblTitulo)).setText("Información del Pasajero");
        ((TextView) v.findViewById(R.id.txtDialogInfoPasajeroNombre)).setText(
                (properties.optString("Nombre", "") + " " + properties.optString("Apellidos", "")).trim());
        ((TextView) v.findViewById(R.id.txtDialogInfoPasajeroDireccion)).setText("Dirección: " + properties.optString("Direccion", ""));
        ((TextView) v.findViewById(R.id.txtDialogInfoPasajeroReferencia)).setText("Referencia: " + properties.optString("Referencia", ""));
        ((TextView) v.findViewById(R.id.txtDialogInfoPasajeroDestino)).setText("Destino: " + _TipoDestino.toString());

        Button btnLlamar = (Button) v.findViewById(R.id.btnDialogInfoPasajeroLlamar);
        btnLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (_IListenerInfoPasajeroResult != null) {
                    // The number passed on may be empty when the JSON had no Telefono.
                    _IListenerInfoPasajeroResult.onLLamar(_Telefono);
                }
            }
        });

        return v;
    }

    public void setIListenerServicio(IListenerInfoPasajeroResult p_IListenerInfoPasajeroResult) {
        _IListenerInfoPasajeroResult = p_IListenerInfoPasajeroResult;
    }
}
