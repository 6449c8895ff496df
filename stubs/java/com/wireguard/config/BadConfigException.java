// Stand-in for the WireGuard tunnel library's com.wireguard.config.BadConfigException: a config Config.parse refuses.
package com.wireguard.config;

public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
