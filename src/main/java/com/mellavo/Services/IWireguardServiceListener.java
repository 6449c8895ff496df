/*
 * Callback that receives a new WireguardService state value.
 */
package com.mellavo.Services;

public interface IWireguardServiceListener {
    void OnWireguardStateChanged(WireguardService.States NewState);
}
