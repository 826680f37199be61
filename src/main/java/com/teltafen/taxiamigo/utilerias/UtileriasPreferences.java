/*
 * Keeps app state in a private SharedPreferences file per variant, named "PreferenciasSistema"
 * plus the variant name without spaces. The logged-in user and the taximeter are stored as Gson
 * JSON strings under fixed keys. Their readers return a new empty object instead of null when
 * nothing is stored. ClearPreferencias wipes the file but keeps the device identifier and the
 * welcome-sound flag.
 */
package com.teltafen.taxiamigo.utilerias;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.teltafen.taxiamigo.model.Taximetro;
import com.teltafen.taxiamigo.model.Usuario;

public class UtileriasPreferences {
	
	private Context _Context;
	
	public UtileriasPreferences(Context context) {
		_Context = context;
	}

	/**
	 * A missing or blank entry yields a new Usuario, so callers always get an object even when no
	 * one is logged in.
	 */
	public Usuario ObtieneUsuarioLogin() {

		Usuario oUsuario = null;
		
		String sUsuarioLogin = ObtienePreferenceStringByKey("UsuarioLogin", "");

		if (sUsuarioLogin != null && sUsuarioLogin.trim().length() > 0) {
			Gson gson = new Gson();
			oUsuario = gson.fromJson(sUsuarioLogin, Usuario.class);
		} else {
			oUsuario = new Usuario();

		}

		return oUsuario;
	}

	public void GuardarSessionUsuario(Usuario p_Usuario) {

		Gson gson = new Gson();

		String UsuarioJSON = gson.toJson(p_Usuario);

		GuardarPreferencia("UsuarioLogin", UsuarioJSON);

	}

	/**
	 * Same pattern as the user: a blank or missing entry gives a new Taximetro instead of null.
	 */
	public Taximetro ObtieneTaximetro() {

		Taximetro oTaximetro = null;

		String sTaximetro = ObtienePreferenceStringByKey("KeyTaximetro", "");

		if (sTaximetro != null && sTaximetro.trim().length() > 0) {
			Gson gson = new Gson();
			oTaximetro = gson.fromJson(sTaximetro, Taximetro.class);
		} else {
			oTaximetro = new Taximetro();
		}

		return oTaximetro;
	}

	public void GuardarTaximetro(Taximetro p_Taximetro) {

		Gson gson = new Gson();

		String TaximetroJSON = gson.toJson(p_Taximetro);

		GuardarPreferencia("KeyTaximetro", TaximetroJSON);

	}
	
	
	/**
	 * Mode 0 is private to the app, and commit writes synchronously before returning.
	 */
	public void GuardarPreferencia(String Key, String Value) {

		String prefetch = "PreferenciasSistema" + Constantes.AppSistema.toString().replace(" ","");

		SharedPreferences pref = _Context.getSharedPreferences(prefetch, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Key, Value);
		editor.commit();

	}
	
	
	/**
	 * The identifier and flag are read before the clear and written back after it. GetIMEIPhone
	 * may create the identifier at this point. An absent flag comes back stored as "true".
	 * Building a Util here also replaces Util's static context.
	 */
	public void ClearPreferencias() {
		
		final Util util = new Util(_Context);
		String sIMEI = util.GetIMEIPhone();
		String sSonidoBienvenida = ObtienePreferenceStringByKey("SonidoBienvenida", "true");
		String prefetch = "PreferenciasSistema" + Constantes.AppSistema.toString().replace(" ","");
		SharedPreferences pref = _Context.getSharedPreferences(prefetch, 0);		
		final SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
		GuardarPreferencia("IMEI", sIMEI);
		GuardarPreferencia("SonidoBienvenida", sSonidoBienvenida);
				
	}
	
	/**
	 * Every read and write builds the same file name, so all of them follow the current AppSistema
	 * variant.
	 */
	public String ObtienePreferenceStringByKey(String Key,
			String ValueDefault) {
		String prefetch = "PreferenciasSistema" + Constantes.AppSistema.toString().replace(" ","");
		SharedPreferences pref = _Context.getSharedPreferences(prefetch, 0);
		return pref.getString(Key, ValueDefault);
	}
	

}
