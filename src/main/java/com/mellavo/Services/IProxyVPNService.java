/*
 * Callback receiving proxy VPN service messages as an action plus event string.
 */
package com.mellavo.Services;

public interface IProxyVPNService {
    void onProxyVPNServiceMessage(String action, String event);
}
