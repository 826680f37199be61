/*
 * The two answers a dialog reports to IListenerDialogResult.
 */
package com.teltafen.taxiamigo.enumeradores;

public enum DialogResult {
    Aceptar, Cancelar
}
