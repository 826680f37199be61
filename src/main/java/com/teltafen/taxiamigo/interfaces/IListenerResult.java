/*
 * Receives the response string once a request finishes.
 */
package com.teltafen.taxiamigo.interfaces;

public interface IListenerResult {
    void onProcessFinish(String p_Response);
}
