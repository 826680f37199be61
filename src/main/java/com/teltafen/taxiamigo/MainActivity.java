package com.teltafen.taxiamigo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.teltafen.taxiamigo.enumeradores.StatusBanner;
import com.teltafen.taxiamigo.interfaces.IListenerClick;
import com.teltafen.taxiamigo.interfaces.IListenerStatusBanner;
import com.teltafen.taxiamigo.servicios.SocketIOService;
import com.teltafen.taxiamigo.utilerias.Util;

/**
 * The app's start: shows the map (TrackingFragment) with the status banner and starts the socket
 * service. Its menu turns the fixed panorama on and off.
 */
public class MainActivity extends FragmentActivity {

    private TextView lblBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lblBanner = (TextView) findViewById(R.id.lblBanner);

        // The IMEI identifies the user to the API and the socket.
        new Util(this).GetIMEIPhone();

        // A fragment restored after a re-creation needs its listeners as much as a new one.
        TrackingFragment trackingFragment = (TrackingFragment) getSupportFragmentManager().findFragmentById(R.id.contenedor);
        if (trackingFragment == null) {
            trackingFragment = new TrackingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.contenedor, trackingFragment).commit();
        }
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

        startService(new Intent(this, SocketIOService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Mapa fijo").setCheckable(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.setChecked(!item.isChecked());
        ((TrackingFragment) getSupportFragmentManager().findFragmentById(R.id.contenedor)).setMapaFijo(item.isChecked());
        return true;
    }
}
