// Stand-in for the WireGuard tunnel library's com.wireguard.config.Config: parses wg-quick text
// ([Interface] PrivateKey, Address; [Peer] PublicKey, Endpoint) and refuses a config missing any of them.
package com.wireguard.config;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Config {
    private final Map<String, String> mInterface;
    private final List<Map<String, String>> mPeers;

    private Config(Map<String, String> interfaceSection, List<Map<String, String>> peers) {
        mInterface = interfaceSection;
        mPeers = peers;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Map<String, String> interfaceSection = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            if (comment >= 0)
                line = line.substring(0, comment);
            line = line.trim();
            if (line.isEmpty())
                continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (interfaceSection != null)
                    throw new BadConfigException("More than one [Interface]");
                interfaceSection = section = new HashMap<>();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new HashMap<>();
                peers.add(section);
            } else {
                int equals = line.indexOf('=');
                if (section == null || equals <= 0)
                    throw new BadConfigException("Unexpected line: " + line);
                // Any key is kept unchecked here, while the real parser refuses unknown attributes
                // and validates each value.
                section.put(line.substring(0, equals).trim().toLowerCase(), line.substring(equals + 1).trim());
            }
        }
        if (interfaceSection == null)
            throw new BadConfigException("Missing [Interface]");
        checkKey(required(interfaceSection, "PrivateKey"));
        // Address is required here; the real Config accepts an [Interface] without one.
        for (String address : required(interfaceSection, "Address").split(","))
            checkAddress(address.trim());
        // The real parser also accepts a config with no [Peer].
        if (peers.isEmpty())
            throw new BadConfigException("Missing [Peer]");
        for (Map<String, String> peer : peers) {
            checkKey(required(peer, "PublicKey"));
            // Endpoint is required here but optional for a peer in the real Config.
            checkEndpoint(required(peer, "Endpoint"));
        }
        return new Config(interfaceSection, peers);
    }

    private static String required(Map<String, String> section, String key) throws BadConfigException {
        String value = section.get(key.toLowerCase());
        if (value == null || value.isEmpty())
            throw new BadConfigException("Missing " + key);
        return value;
    }

    private static void checkKey(String key) throws BadConfigException {
        byte[] bytes;
        try {
            bytes = Base64.decode(key, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            throw new BadConfigException("Bad key: " + key);
        }
        if (bytes.length != 32 || key.length() != 44)
            throw new BadConfigException("Bad key: " + key);
    }

    private static void checkAddress(String address) throws BadConfigException {
        String[] parts = address.split("/", -1);
        try {
            if (parts.length > 2 || parts[0].isEmpty() || (parts.length == 2 && Integer.parseInt(parts[1]) < 0))
                throw new BadConfigException("Bad address: " + address);
        } catch (NumberFormatException ex) {
            throw new BadConfigException("Bad address: " + address);
        }
    }

    private static void checkEndpoint(String endpoint) throws BadConfigException {
        int colon = endpoint.lastIndexOf(':');
        try {
            int port = Integer.parseInt(endpoint.substring(colon + 1));
            if (colon <= 0 || port < 1 || port > 65535)
                throw new BadConfigException("Bad endpoint: " + endpoint);
        } catch (NumberFormatException ex) {
            throw new BadConfigException("Bad endpoint: " + endpoint);
        }
    }
}
