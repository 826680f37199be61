/*
 * A borderless dialog asks for one piece of text and returns it trimmed to a listener once it
 * meets a minimum length. The text can be plain, password or multi-line. The setters only store
 * values, which onCreate applies when the dialog is first created, so they must be called before
 * it is shown. Pressing OK checks the length: input that passes goes to the listener and closes
 * the dialog, and shorter input shows an error on the field and keeps it open.
 */
package com.teltafen.taxiamigo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltafen.taxiamigo.interfaces.IListenerResult;
import com.teltafen.taxiamigo.utilerias.Constantes;

@SuppressWarnings("ALL")
public class ImputDialogCustom extends Dialog implements View.OnClickListener {

    private TextView txtTitulo;
    private EditText txtString;
    private Button btnOk;

    private String _Titulo = Constantes.AppSistema.toString();
    private String _Hint = "";
    private String _Positivo = "Aceptar";
    private boolean _IsPassword = false;
    private boolean _IsMultiLine = false;
    /**
     * With the default of 1, empty or whitespace-only input is rejected; 0 would accept it.
     */
    private int _MinLength = 1;

    private IListenerResult _IListenerResult;


    public ImputDialogCustom(Activity context) {
        super(context, R.style.Dialog_No_Border);
    }

    public void setListenerResult(IListenerResult p_IListenerResult) {
        _IListenerResult = p_IListenerResult;
    }

    public void setTitulo(String p_Titulo) {
        _Titulo = p_Titulo;
    }

    public void setHint(String p_Hint) {
        _Hint = p_Hint;
    }

    public void setPositivo(String p_Positivo) {
        _Positivo = p_Positivo;
    }

    public void isPassword(boolean p_IsPasword) {
        _IsPassword = p_IsPasword;
    }

    public void isMultiLine(boolean p_IsMultiLine) {
        _IsMultiLine = p_IsMultiLine;
    }

    public void setMinLength(int p_MinLength) {
        _MinLength = p_MinLength;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        setContentView(R.layout.input_dialog_custom);

        txtTitulo = (TextView) findViewById(R.id.lblTitulo);
        txtString = (EditText) findViewById(R.id.txtString);
        btnOk = (Button) findViewById(R.id.btnOK);

        txtTitulo.setText(_Titulo);
        txtString.setHint(_Hint);
        btnOk.setText(_Positivo);

        // Password takes precedence, so the multi-line setting is ignored when both flags are set.
        if (_IsPassword) {
            txtString.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (_IsMultiLine) {
            txtString.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            txtString.setSingleLine(false);
            txtString.setHorizontalScrollBarEnabled(false);
            // The field starts at three visible lines and can grow to seven.
            txtString.setLines(3);
            txtString.setMaxLines(7);
        }

        btnOk.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {

        // Length is measured after trimming, so "  ab " counts as 2.
        if (txtString.getText().toString().trim().length() >= _MinLength) {

            if (_IListenerResult != null) {
                _IListenerResult.onProcessFinish(txtString.getText().toString().trim());
            }

            dismiss();

        } else {

            txtString.setError("La cadena debe tener por lo menos " + String.valueOf(_MinLength) + " carácter(es)");

        }

    }

}
