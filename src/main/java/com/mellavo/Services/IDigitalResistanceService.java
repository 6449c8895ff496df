/*
 * Callback receiving resistance service messages as an action plus message text.
 */
package com.mellavo.Services;

public interface IDigitalResistanceService {
    void onResistanceServiceMessage(String Action, String Message);
}
