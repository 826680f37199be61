/*
 * A ListView adapter that shows each UsuarioAdmin of a list as one row, in the list's order, with
 * the full name and the Clave.
 */
package com.teltafen.taxiamigo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltafen.taxiamigo.R;
import com.teltafen.taxiamigo.model.UsuarioAdmin;

import java.util.List;

/**
 * One row per admin, in the list's order.
 */
public class UsuariosAdminListAdapter extends BaseAdapter {

    private LayoutInflater _LayoutInflater;
    /**
     * The list is held rather than copied, so later changes to it appear after
     * notifyDataSetChanged.
     */
    private List<UsuarioAdmin> _UsuariosAdmin;

    public UsuariosAdminListAdapter(Context p_Context, List<UsuarioAdmin> p_UsuariosAdmin) {
        _LayoutInflater = LayoutInflater.from(p_Context);
        _UsuariosAdmin = p_UsuariosAdmin;
    }

    @Override
    public int getCount() {
        return _UsuariosAdmin.size();
    }

    @Override
    public Object getItem(int position) {
        return _UsuariosAdmin.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the admin's own id, not the position, so item click listeners receive
        // UsuarioAdmin.getId().
        return _UsuariosAdmin.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both of its texts are overwritten, so nothing from its
        // previous item remains.
        if (convertView == null) {
            convertView = _LayoutInflater.inflate(R.layout.item_usuario_admin, parent, false);
        }
        UsuarioAdmin usuarioAdmin = _UsuariosAdmin.get(position);
        ((TextView) convertView.findViewById(R.id.txtNombreUsuarioAdmin)).setText(usuarioAdmin.getNombreCompleto());
        ((TextView) convertView.findViewById(R.id.txtClaveUsuarioAdmin)).setText(usuarioAdmin.getClave());
        return convertView;
    }
}
