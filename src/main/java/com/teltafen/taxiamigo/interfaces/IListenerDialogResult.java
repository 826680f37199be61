/*
 * Receives Aceptar or Cancelar from AlertCustoms and DialogInfoSOS.
 */
package com.teltafen.taxiamigo.interfaces;

import com.teltafen.taxiamigo.enumeradores.DialogResult;

public interface IListenerDialogResult {
    void onDialogResult(DialogResult p_DialogResult);
}
