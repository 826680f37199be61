/*
 * A frameless dialog fragment that shows the name and phone of whoever sent an S.O.S., read from
 * the JSON string given to getInstance. Both buttons close it and report Aceptar or Cancelar to
 * the listener set with setIListenerDialogResult. A touch outside does not close it.
 */
package com.teltafen.taxiamigo;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.DialogResult;
import com.teltafen.taxiamigo.interfaces.IListenerDialogResult;

import org.json.JSONObject;

/**
 * Shows who sent the S.O.S.; Aceptar answers DialogResult.Aceptar and Cancelar
 * DialogResult.Cancelar.
 */
public class DialogInfoSOS extends DialogFragment implements View.OnClickListener {

    private String _Sender;
    private IListenerDialogResult _IListenerDialogResult;

    public static DialogInfoSOS getInstance(String p_Sender) {

        DialogInfoSOS f = new DialogInfoSOS();
        Bundle args = new Bundle();
        args.putString("Sender", p_Sender);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        // Read from the arguments, so the sender survives a re-creation; the listener does not and
        // must be set again.
        _Sender = getArguments().getString("Sender");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_info_sos, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A stray touch outside cannot dismiss the alert unanswered.
        getDialog().setCanceledOnTouchOutside(false);

        // Empty object as fallback: text that cannot be parsed leaves the name blank and the phone
        // line as "Tel: " with nothing after it.
        JSONObject sender = new JSONObject();
        try {
            sender = new JSONObject(_Sender);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) v.findViewById(R.id.txtDialogInfoSOSNombre)).setText(
                (sender.optString("Nombre", "") + " " + sender.optString("Apellidos", "")).trim());
        ((TextView) v.findViewById(R.id.txtDialogInfoSOSTelefono)).setText("Tel: " + sender.optString("Telefono", ""));

        // Both buttons share this fragment's onClick, which tells them apart by id.
        v.findViewById(R.id.btnDialogInfoSOSAceptar).setOnClickListener(this);
        v.findViewById(R.id.btnDialogInfoSOSCancelar).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        getDialog().dismiss();
        if (_IListenerDialogResult != null) {
            // Any id other than the Aceptar button counts as Cancelar; the dialog is already
            // dismissed when the listener runs.
            _IListenerDialogResult.onDialogResult(v.getId() == R.id.btnDialogInfoSOSAceptar ? DialogResult.Aceptar : DialogResult.Cancelar);
        }
    }

    public void setIListenerDialogResult(IListenerDialogResult p_IListenerDialogResult) {
        _IListenerDialogResult = p_IListenerDialogResult;
    }
}
