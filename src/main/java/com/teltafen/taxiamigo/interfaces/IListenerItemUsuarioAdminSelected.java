/*
 * Receives the UsuarioAdmin chosen from a list.
 */
package com.teltafen.taxiamigo.interfaces;

import com.teltafen.taxiamigo.model.UsuarioAdmin;

public interface IListenerItemUsuarioAdminSelected {
    void onSelectedUsuarioAdmin(UsuarioAdmin p_UsuarioAdmin);
}
