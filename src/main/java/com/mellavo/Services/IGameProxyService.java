/*
 * Callback receiving game proxy service events as an action plus event string.
 */
package com.mellavo.Services;

public interface IGameProxyService {
    void onGameProxyServiceEvent(String action, String event);
}
