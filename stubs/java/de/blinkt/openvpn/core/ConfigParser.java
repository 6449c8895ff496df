// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConfigParser: reads remote, proto, port and auth-user-pass.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigParser {
    private final HashMap<String, List<String[]>> mOptions = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String inlineTag = null;
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            line = line.trim();
            if (inlineTag != null) {
                if (line.equals("</" + inlineTag + ">"))
                    inlineTag = null;
                // Inline blocks such as <ca> are skipped, while the real parser keeps their
                // content in the profile.
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                if (line.startsWith("</"))
                    throw new ConfigParseError("Unexpected " + line);
                inlineTag = line.substring(1, line.length() - 1);
                continue;
            }
            // Splits on whitespace only; the real parser also honors quotes and backslash escapes.
            String[] args = line.split("\\s+");
            List<String[]> values = mOptions.get(args[0]);
            if (values == null) {
                values = new ArrayList<>();
                mOptions.put(args[0], values);
            }
            values.add(args);
        }
        if (inlineTag != null)
            throw new ConfigParseError("Missing </" + inlineTag + ">");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String[]> remotes = mOptions.get("remote");
        if (remotes == null || remotes.get(0).length < 2)
            throw new ConfigParseError("No remote in the config");
        String[] remote = remotes.get(0);
        String port = remote.length > 2 ? remote[2] : lastArgument("port", "1194");
        String proto = remote.length > 3 ? remote[3] : lastArgument("proto", "udp");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        try {
            profile.mServerPort = Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            throw new ConfigParseError("Bad port " + port);
        }
        if (profile.mServerPort < 1 || profile.mServerPort > 65535)
            throw new ConfigParseError("Bad port " + port);
        if (!proto.startsWith("udp") && !proto.startsWith("tcp"))
            throw new ConfigParseError("Bad proto " + proto);
        profile.mUseUdp = proto.startsWith("udp");
        profile.mUserPassAuth = mOptions.containsKey("auth-user-pass");
        return profile;
    }

    private String lastArgument(String option, String defaultValue) throws ConfigParseError {
        List<String[]> values = mOptions.get(option);
        if (values == null)
            return defaultValue;
        String[] args = values.get(values.size() - 1);
        if (args.length < 2)
            throw new ConfigParseError("No value for " + option);
        return args[1];
    }
}
