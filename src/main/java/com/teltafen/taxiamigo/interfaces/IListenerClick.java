/*
 * A single callback with no arguments, raised on a click.
 */
package com.teltafen.taxiamigo.interfaces;

public interface IListenerClick {
    void OnClickResult();
}
