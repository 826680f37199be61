/*
 * Lists admin users parsed from a JSONArray in a borderless dialog and hands the tapped one to a
 * listener before closing. The constructor stores the array, onCreate inflates the layout and
 * builds the list through loadUsuariosAdmin, and onItemClick maps the tapped position back into
 * that same list.
 */
package com.teltafen.taxiamigo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltafen.taxiamigo.adapter.UsuariosAdminListAdapter;
import com.teltafen.taxiamigo.interfaces.IListenerItemUsuarioAdminSelected;
import com.teltafen.taxiamigo.model.UsuarioAdmin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUsuariosAdminOnLine extends Dialog implements AdapterView.OnItemClickListener {

    private ListView listViewItems;
    private JSONArray _JSONUsuariosAdmin;
    private List<UsuarioAdmin> _UsuariosAdmin;
    private UsuariosAdminListAdapter _UsuariosAdminAdapter;
    private IListenerItemUsuarioAdminSelected _IListenerItemUsuarioAdminSelected;

    public DialogUsuariosAdminOnLine(Activity context, JSONArray p_JSONUsuariosAdmin) {

        super(context, R.style.Dialog_No_Border);
        // Taps outside the dialog do not close it, so it closes only through a selection or the
        // back key.
        super.setCanceledOnTouchOutside(false);
        _JSONUsuariosAdmin = p_JSONUsuariosAdmin;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_usuariosadmin_online);

        listViewItems = (ListView) findViewById(R.id.listViewUsuariosAdmin);
        listViewItems.setOnItemClickListener(this);

        loadUsuariosAdmin();

    }

    /**
     * A JSONException on a required key (_id, Nombre, ApellidoPaterno, ApellidoMaterno, Clave) or
     * on a non-object element stops the whole loop. The adapter is then never set and the list
     * shows nothing.
     */
    private void loadUsuariosAdmin() {

        try {

            _UsuariosAdmin = new ArrayList<UsuarioAdmin>();

            for (int i = 0, length = _JSONUsuariosAdmin.length(); i < length; i++) {

                JSONObject jsonUsuarioAdmin = _JSONUsuariosAdmin.getJSONObject(i);

                String foto = "";

                try {
                    // Foto is optional: isNull is true for both a missing key and a JSON null, and
                    // either leaves an empty string.
                    if (!jsonUsuarioAdmin.isNull("Foto")) {
                        foto = jsonUsuarioAdmin.getString("Foto");
                    }
                } catch (JSONException e) {
                }

                UsuarioAdmin usuarioAdmin = new UsuarioAdmin(jsonUsuarioAdmin.getInt("_id"),
                        jsonUsuarioAdmin.getString("Nombre"),
                        jsonUsuarioAdmin.getString("ApellidoPaterno"),
                        jsonUsuarioAdmin.getString("ApellidoMaterno"),
                        jsonUsuarioAdmin.getString("Clave"), foto);

                _UsuariosAdmin.add(usuarioAdmin);

            }

            _UsuariosAdminAdapter = new UsuariosAdminListAdapter(getContext(), _UsuariosAdmin);
            listViewItems.setAdapter(_UsuariosAdminAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setIListenerItemUsuarioAdminSelected(IListenerItemUsuarioAdminSelected p_IListenerItemUsuarioAdminSelected) {
        _IListenerItemUsuarioAdminSelected = p_IListenerItemUsuarioAdminSelected;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {

            // Positions index _UsuariosAdmin directly because the adapter was built from this same
            // list.
            if (_UsuariosAdmin != null && _UsuariosAdmin.size() > 0) {

                UsuarioAdmin usuarioAdmin = _UsuariosAdmin.get(position);

                if (_IListenerItemUsuarioAdminSelected != null) {
                    _IListenerItemUsuarioAdminSelected.onSelectedUsuarioAdmin(usuarioAdmin);
                }

                // Closes only after a user was found and passed to the listener, if one is set.
                dismiss();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
