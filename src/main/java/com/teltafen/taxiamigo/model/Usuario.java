/*
 * The logged-in user's id, user name and kind; until they are set, these hold 0, "" and
 * TipoUsuario.None.
 */
package com.teltafen.taxiamigo.model;

import com.teltafen.taxiamigo.enumeradores.TipoUsuario;

/**
 * The user's session kept in the preferences.
 */
public class Usuario {

    private int _Id;
    private String _Usuario = "";
    /**
     * PositionService counts only Taxista as a driver, so both None and Pasajero leave positions
     * unsent unless a broadcast asks for one.
     */
    private TipoUsuario _TipoUsuario = TipoUsuario.None;

    public int getId() {
        return _Id;
    }

    public void setId(int p_Id) {
        _Id = p_Id;
    }

    public String getUsuario() {
        return _Usuario;
    }

    public void setUsuario(String p_Usuario) {
        _Usuario = p_Usuario;
    }

    public TipoUsuario getTipoUsuario() {
        return _TipoUsuario;
    }

    public void setTipoUsuario(TipoUsuario p_TipoUsuario) {
        _TipoUsuario = p_TipoUsuario;
    }
}
