// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNManagement: what OpenVPNService.getManagement() returns.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
