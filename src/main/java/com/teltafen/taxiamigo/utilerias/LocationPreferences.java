/*
 * Holds a location manager, a provider name and an enabled flag as plain settable fields, with no
 * logic of its own.
 */
package com.teltafen.taxiamigo.utilerias;

import android.location.LocationManager;

public class LocationPreferences {

    private LocationManager _LocationManager;
    private String _Provider;
    /**
     * Starts as true, and the only setter takes a primitive, so isEnabled never unboxes a null.
     */
    private Boolean _IsEnabled = true;


    public void setLocationManager(LocationManager p_LocationManager) {
        this._LocationManager = p_LocationManager;
    }

    public LocationManager getLocationManager(){
        return _LocationManager;
    }

    public void setProvider(String p_Provider) {
        this._Provider = p_Provider;
    }

    public String getProvider(){
        return _Provider;
    }

    public void setEnabled(boolean p_Enabled) {
        this._IsEnabled = p_Enabled;
    }

    public boolean isEnabled(){
        return _IsEnabled;
    }


}
