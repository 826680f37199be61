package com.teltafen.taxiamigo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.StatusBanner;
import com.teltafen.taxiamigo.interfaces.IListenerClick;
import com.teltafen.taxiamigo.interfaces.IListenerStatusBanner;
import com.teltafen.taxiamigo.servicios.SocketIOService;
import com.teltafen.taxiamigo.utilerias.Util;

/**
 * Inicio de la app: muestra el mapa (TrackingFragment) con el banner de estado y arranca el
 * servicio del socket.
 */
public class MainActivity extends FragmentActivity {

    private TextView lblBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lblBanner = (TextView) findViewById(R.id.lblBanner);

        // El IMEI identifica al usuario ante el API y el socket.
        new Util(this).GetIMEIPhone();

        if (savedInstanceState == null) {
            TrackingFragment trackingFragment = new TrackingFragment();
            trackingFragment.setListenerStatusBanner(new IListenerStatusBanner() {
                @Override
                public void onSetTextViewBanner(String p_Texto, StatusBanner p_StatusBanner) {
                    lblBanner.setText(p_Texto);
                    lblBanner.setVisibility(p_Texto.trim().length() > 0 ? View.VISIBLE : View.GONE);
                }
            });
            trackingFragment.setListenerClick(new IListenerClick() {
                @Override
                public void OnClickResult() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
            getSupportFragmentManager().beginTransaction().add(R.id.contenedor, trackingFragment).commit();
        }

        startService(new Intent(this, SocketIOService.class));
    }
}
