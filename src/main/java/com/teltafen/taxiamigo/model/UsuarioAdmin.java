/*
 * An admin record filled in by a single constructor call, with no setters; only the id, the full
 * name and the Clave can be read.
 */
package com.teltafen.taxiamigo.model;

/**
 * An admin user online.
 */
public class UsuarioAdmin {

    private int _Id;
    private String _Nombre;
    private String _ApellidoPaterno;
    private String _ApellidoMaterno;
    private String _Clave;
    private String _Foto;

    public UsuarioAdmin(int p_Id, String p_Nombre, String p_ApellidoPaterno, String p_ApellidoMaterno, String p_Clave, String p_Foto) {
        _Id = p_Id;
        _Nombre = p_Nombre;
        _ApellidoPaterno = p_ApellidoPaterno;
        _ApellidoMaterno = p_ApellidoMaterno;
        _Clave = p_Clave;
        _Foto = p_Foto;
    }

    public int getId() {
        return _Id;
    }

    public String getNombreCompleto() {
        // Joins the three parts with single spaces and trims only the ends. For example, ("A",
        // "B", "") gives "A B", but ("A", "", "C") gives "A  C" with two spaces inside, and a null
        // part appears as the text "null".
        return (_Nombre + " " + _ApellidoPaterno + " " + _ApellidoMaterno).trim();
    }

    public String getClave() {
        return _Clave;
    }
}
