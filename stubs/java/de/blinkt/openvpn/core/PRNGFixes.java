// Stand-in for ics-openvpn's de.blinkt.openvpn.core.PRNGFixes: this JVM's SecureRandom needs no fix.
package de.blinkt.openvpn.core;

public final class PRNGFixes {
    public static void apply() {
    }
}
