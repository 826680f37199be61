/*
 * A borderless Android dialog with a title, a message and one or two buttons. Callers set the
 * texts, the type and the listener with the setters before show(), because onCreate copies these
 * fields into the views once, when the dialog is first shown. A click on either button first
 * dismisses the dialog and then, if a listener is set, reports Aceptar or Cancelar to it.
 */
package com.teltafen.taxiamigo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.DialogResult;
import com.teltafen.taxiamigo.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigo.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigo.utilerias.Constantes;

/**
 * Notice with a title and a message. Enterado has one button that answers Aceptar;
 * AceptarCancelar has two, Aceptar and Cancelar. An empty negative text hides its button.
 */
public class AlertCustoms extends Dialog implements View.OnClickListener {

    /**
     * Title used when setTitulo is never called: the string form of Constantes.AppSistema.
     */
    private String _Titulo = Constantes.AppSistema.toString();
    private String _Mensaje = "";
    private String _TextPositivo = "Aceptar";
    private String _TextNegativo = "Cancelar";
    private TipoAlertCustoms _TipoAlertCustoms = TipoAlertCustoms.Enterado;
    private int _IdNotificacion = 0;

    private IListenerDialogResult _IListenerDialogResult;

    public AlertCustoms(Activity context) {
        // The window shows no system title; onCreate turns it off and the layout's lblTitulo shows
        // _Titulo instead.
        super(context, R.style.Dialog_No_Border);
    }

    public void setTitulo(String p_Titulo) {
        _Titulo = p_Titulo;
    }

    public void setMensaje(String p_Mensaje) {
        _Mensaje = p_Mensaje;
    }

    public void setTipoAlertCustoms(TipoAlertCustoms p_TipoAlertCustoms) {
        _TipoAlertCustoms = p_TipoAlertCustoms;
    }

    public void setTextPositivo(String p_TextPositivo) {
        _TextPositivo = p_TextPositivo;
    }

    public void setTextNegativo(String p_TextNegativo) {
        _TextNegativo = p_TextNegativo;
    }

    public void setListenerResult(IListenerDialogResult p_IListenerDialogResult) {
        _IListenerDialogResult = p_IListenerDialogResult;
    }

    public void setIdNotificacion(int p_IdNotificacion) {
        _IdNotificacion = p_IdNotificacion;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; calling it after content is added
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_customs);

        ((TextView) findViewById(R.id.lblTitulo)).setText(_Titulo);
        ((TextView) findViewById(R.id.lblMensaje)).setText(_Mensaje);

        Button btnPositivo = (Button) findViewById(R.id.btnPositivo);
        Button btnNegativo = (Button) findViewById(R.id.btnNegativo);
        btnPositivo.setText(_TextPositivo);
        btnNegativo.setText(_TextNegativo);
        btnPositivo.setOnClickListener(this);
        btnNegativo.setOnClickListener(this);

        // The negative button stays visible only for AceptarCancelar with a non-empty negative
        // text. For example, AceptarCancelar with setTextNegativo("") still shows a single button.
        if (_TipoAlertCustoms == TipoAlertCustoms.Enterado || _TextNegativo.length() == 0) {
            btnNegativo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Closing before the callback means the listener sees the dialog already gone and can open
        // another one.
        dismiss();

        if (_IListenerDialogResult != null) {
            // Only the two buttons use this listener, so any id other than btnPositivo is answered
            // as Cancelar.
            _IListenerDialogResult.onDialogResult(v.getId() == R.id.btnPositivo ? DialogResult.Aceptar : DialogResult.Cancelar);
        }
    }
}
