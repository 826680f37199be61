/*
 * Shows a taximeter's fare, flag-fall amount, elapsed time and distance in a dialog and refreshes
 * them from local broadcasts while its view exists. getInstance stores the starting values in the
 * arguments and onCreate reads them back. onCreateView binds the views, renders once through
 * setValueTaximetro and registers the receiver. Each broadcast overwrites all four values and
 * renders again. The close button dismisses the dialog and, if a listener is set, reports Aceptar.
 */
package com.teltafen.taxiamigo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.DialogResult;
import com.teltafen.taxiamigo.interfaces.IListenerDialogResult;

import java.util.concurrent.TimeUnit;

public class DialogTaximetro extends DialogFragment implements View.OnClickListener {

    public IListenerDialogResult _IListenerDialogResult;

    private TextView lblCostoTotal;
    private TextView lblBanderazo;
    private TextView lblTiempoTranscurrido;
    private TextView lblDistancia;

    private Button btnCerrar;

    /**
     * distancia is in metres and is shown divided by 1000 as km; tiempo is in seconds and is
     * formatted by secondsToString.
     */
    private Double distancia;
    private Double tiempo;
    private Double costoTotal;
    private Double banderazo;

    private static final String TAG = DialogTaximetro.class.getSimpleName();


    /**
     * The boxed Double parameters are unboxed by putDouble, so a null one throws
     * NullPointerException.
     */
    public static DialogTaximetro getInstance (Double costoTotal, Double distancia, Double tiempo, double banderazo) {

        DialogTaximetro f = new DialogTaximetro();
        Bundle args = new Bundle();
        args.putDouble("costoTotal", costoTotal);
        args.putDouble("distancia", distancia);
        args.putDouble("tiempo", tiempo);
        args.putDouble("banderazo", banderazo);

        f.setArguments(args);

        return f;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        costoTotal = getArguments().getDouble("costoTotal");
        distancia = getArguments().getDouble("distancia");
        tiempo = getArguments().getDouble("tiempo");
        banderazo = getArguments().getDouble("banderazo");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_taximetro, container, false);


        btnCerrar = (Button) view.findViewById(R.id.btnCerrar);
        lblCostoTotal = (TextView) view.findViewById(R.id.lblCostoTotal);
        lblBanderazo = (TextView) view.findViewById(R.id.lblBanderazo);
        lblTiempoTranscurrido = (TextView) view.findViewById(R.id.lblTiempoTranscurrido);
        lblDistancia = (TextView) view.findViewById(R.id.lblDistancia);
        btnCerrar.setOnClickListener(this);

        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().setCancelable(false);

        setValueTaximetro();

        // The action string must match exactly what the sender broadcasts. The receiver is
        // unregistered when the view goes.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actualizaInfoTaximetro,
            new IntentFilter("DialogTaximetro-actualizaInfoTaximetro"));

        return view;

    }


    private void setValueTaximetro() {

        // "%-12.2f" left-aligns the value to two decimals in 12 characters and pads it with
        // trailing spaces; for example, 2500 m becomes "2.50" plus eight spaces. Formatting uses
        // the default locale, so the decimal separator may be a comma.
        String distanciaString = String.format("%-12.2f",distancia / 1000);
        String tiempoString = String.format("%-12.2f",tiempo);
        String banderazoString = String.format("%-12.2f",banderazo);
        String costoTotalString = String.format("%-12.2f",costoTotal);

        lblCostoTotal.setText("$" + costoTotalString);
        lblBanderazo.setText(banderazoString);
        // intValue drops the fraction, so 59.9 seconds shows as 59.
        lblTiempoTranscurrido.setText(secondsToString(tiempo.intValue()));
        lblDistancia.setText(distanciaString + " km.");

        Log.i("taximetro", "distanciaString: " + distanciaString);
        Log.i("taximetro", "tiempoString: " + tiempoString);
        Log.i("taximetro", "banderazoString: " + banderazoString);
        Log.i("taximetro", "costoTotal Dialog: " + costoTotalString);

    }

    /**
     * Splits the seconds into hours, minutes and seconds and shows only the largest unit needed.
     * For example, 3725 gives "01:02:05 hrs.", 125 gives "02:05 min." and 45 gives "45 seg.".
     */
    private String secondsToString(long seconds){

        int day = (int)TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (day * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60);

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minute, second) + " hrs.";
        } else if (minute > 0) {
            return String.format("%02d:%02d", minute, second) + " min.";
        }

        return String.format("%02d",second) + " seg.";
    }


    @Override
    public void onClick(View v) {

        // Dismisses on any click before the id is checked.
        this.getDialog().dismiss();

        if (v.getId() == R.id.btnCerrar) {

            if (_IListenerDialogResult != null) {
                // The receiver is unregistered and the result reported only when a listener was
                // set.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actualizaInfoTaximetro);
                _IListenerDialogResult.onDialogResult(DialogResult.Aceptar);
            }

        }

    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actualizaInfoTaximetro);
        super.onDestroyView();
    }

    public void setListenerResult(IListenerDialogResult p_ListenerDialogResult){
        _IListenerDialogResult = p_ListenerDialogResult;
    }


    /**
     * Missing extras default to 0, so a broadcast that lacks a key resets that figure to zero
     * before the refresh.
     */
    private BroadcastReceiver actualizaInfoTaximetro = new BroadcastReceiver() {
        @SuppressLint("DefaultLocale")
        @Override

        public void onReceive(Context context, Intent intent) {

            distancia = intent.getDoubleExtra("nDistancia",0);
            tiempo = intent.getDoubleExtra("nTiempo",0);
            banderazo = intent.getDoubleExtra("nBanderazo",0);
            costoTotal = intent.getDoubleExtra("nCostoTotal",0);

            setValueTaximetro();

        }
    };



}
