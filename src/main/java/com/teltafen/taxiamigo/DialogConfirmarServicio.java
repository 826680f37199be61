/*
 * A frameless dialog fragment that collects a pickup address and reference and passes them,
 * trimmed, to the listener together with the driver id it was created for. getInstance stores the
 * id in the arguments, and onCreate reads it back. The listener is a plain field set with
 * setIListenerSolicitudServicio, so a fragment re-created by the system has none until it is set
 * again.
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

import com.teltafen.taxiamigo.interfaces.IListenerSolicitudServicio;

/**
 * Asks the address and the reference of the place where the passenger is picked up before the
 * service is requested from the driver.
 */
public class DialogConfirmarServicio extends DialogFragment {

    private int _IdTaxista;
    private IListenerSolicitudServicio _IListenerSolicitudServicio;

    public static DialogConfirmarServicio getInstance(int p_IdTaxista) {

        DialogConfirmarServicio f = new DialogConfirmarServicio();
        Bundle args = new Bundle();
        // The id is kept in the arguments rather than a field so that the fragment manager
        // restores it when it re-creates the fragment.
        args.putInt("IdTaxista", p_IdTaxista);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with theme 0 leaves all framing to the layout; onCreateView also drops
        // the title bar.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        _IdTaxista = getArguments().getInt("IdTaxista");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_confirmar_servicio, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final EditText txtDireccion = (EditText) v.findViewById(R.id.txtDireccion);
        final EditText txtReferencia = (EditText) v.findViewById(R.id.txtReferencia);
        Button btnConfirmar = (Button) v.findViewById(R.id.btnConfirmar);

        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first. With no listener, the entered text is discarded.
                getDialog().dismiss();
                if (_IListenerSolicitudServicio != null) {
                    // Both texts are trimmed, so blank input arrives as an empty string; nothing
                    // here rejects it.
                    _IListenerSolicitudServicio.onConfirmar(txtDireccion.getText().toString().trim(),
                            txtReferencia.getText().toString().trim(), _IdTaxista);
                }
            }
        });

        return v;
    }

    public void setIListenerSolicitudServicio(IListenerSolicitudServicio p_IListenerSolicitudServicio) {
        _IListenerSolicitudServicio = p_IListenerSolicitudServicio;
    }
}
