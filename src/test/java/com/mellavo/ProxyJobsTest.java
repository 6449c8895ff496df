/*
 * Runs the app's proxy and tunnel services end to end against real local processes. A local
 * Backend serves the catalog, and an ss-server or the in-test TLS proxy acts as the remote end. A
 * plain HTTP server returns a fixed body that each fetch must get back through the SOCKS or HTTP
 * port the service opens. Services are built once per test and pre-bound, and run() executes the
 * start the app requested in that same instance. tearDown stops the services, kills any process
 * started with the app's files directory and closes every server.
 */
package com.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mellavo.Activities.ConnectedActivity;
import com.mellavo.Activities.MainActivity;
import com.mellavo.Activities.SplashScreen;
import com.mellavo.Services.DigitalResistanceService;
import com.mellavo.Services.GameProxyService;
import com.mellavo.Services.ProxyVPNService;
import com.mellavo.Services.WireguardService;
import com.mellavo.Utils.SharedPreferenceHelper;
import com.mellavo.backend.Backend;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProxyJobsTest.Tunnel.class)
public class ProxyJobsTest {
    /** The device's tunnel interface: /dev/null stands in for it while sUp, none otherwise. */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        /**
         * Set per test before connecting; false makes establish return null, which the error test
         * relies on.
         */
        static boolean sUp;

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return sUp ? ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE) : null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so both the test and the app's bindings reach the same
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * TLS server sockets; tearDown closes them, which ends their accept loops.
     */
    private final List<AutoCloseable> closers = new ArrayList<>();
    private final List<Process> processes = new ArrayList<>();
    /**
     * Every user:password the TLS proxy received, in arrival order; synchronized because each
     * connection is served on its own thread.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * The only user:password pair the TLS proxy lets through; volatile because serving threads
     * read it while the test sets it.
     */
    private volatile String credentials;
    private Backend backend;
    private HttpServer web;

    @Before
    public void setUp() throws Exception {
        TestSupport.loopbackOnly();
        Tunnel.sUp = true;
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted, so no consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        backend = new Backend();
        backend.start();
        HttpService.API_URL = backend.apiUrl();
        HttpService.API_URL_BACKUP = backend.backupApiUrl();
        // Port 0 takes a free loopback port; fetch reads it back from getAddress.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = "through the tunnel".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        for (Class<? extends Service> cls : Arrays.asList(ProxyVPNService.class, DigitalResistanceService.class,
                GameProxyService.class, WireguardService.class, OpenVPNService.class, VpnStateService.class)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
            // Points each service's native library directory at stubs/bin for the binaries the
            // services launch.
            controller.get().getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
            services.put(cls, controller);
            // OpenVPNService is bound with its START_SERVICE action and the others with none; the
            // intent must match the app's bind intent for this binder to be returned.
            Intent bind = new Intent(app, cls).setAction(cls == OpenVPNService.class ? OpenVPNService.START_SERVICE : null);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), controller.get().onBind(bind));
        }
    }

    @After
    public void tearDown() throws Exception {
        ((ProxyVPNService) services.get(ProxyVPNService.class).get()).killProcesses();
        DigitalResistanceService resistance = (DigitalResistanceService) services.get(DigitalResistanceService.class).get();
        if (resistance.isConnected()) resistance.killProcesses();
        ((GameProxyService) services.get(GameProxyService.class).get()).stopProxy();
        for (Process process : processes) process.destroyForcibly().waitFor();
        String dir = app.getFilesDir().getPath();
        // Any process whose command line mentions the files directory counts as started in this
        // test.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(dir))
                .forEach(ProcessHandle::destroyForcibly);
        // Closing the TLS server sockets makes their accept loops throw and end.
        for (AutoCloseable closer : closers) closer.close();
        web.stop(0);
        backend.stop();
    }

    /**
     * Checks that TikPlus serves SOCKS on 1080 through tun2socks, hides the proxy item and posts
     * its notification, and that disconnecting clears all of it.
     */
    @Test
    public void tikPlusRunsSsLocalAndTheTunnelUntilDisconnect() throws Exception {
        // ss-server must be up first, because it rewrites the TikPlus entries to point at its
        // port.
        ssServer();
        ConnectedActivity connected = connect(main("TikPlus"), ProxyVPNService.class);
        // The fixed body arriving through SOCKS port 1080 proves the whole chain to the local web
        // server works.
        assertEquals("through the tunnel", fetch(Proxy.Type.SOCKS, 1080));
        // The assertion message lists the command lines found, to show what did run if tun2socks
        // did not.
        assertTrue(leftovers().toString(), leftovers().stream().anyMatch(c -> c.contains("libtun2socks.so")));
        assertFalse(proxyItem(connected).isVisible());
        // The notification with this id must be posted while connected and gone after disconnect.
        assertTrue(shown(0x00200000));
        disconnect(connected);
        // Processes and port 1080 stop asynchronously, so both are polled through waitFor.
        assertTrue(TestSupport.waitFor(() -> leftovers().isEmpty() && !listening(1080)));
        assertFalse("the service's notification stays after disconnect", shown(0x00200000));
    }

    @Test
    public void stunnelTakesTheAccountOrTheSharedCredentials() throws Exception {
        int server = tlsProxy();
        // Keeps the first tr entry, now aimed at the TLS proxy, so the second half can switch it
        // to Mode 1.
        JSONObject stunnel = backend.services.getJSONObject("Stunnel").getJSONArray("tr").getJSONObject(0).put("Port", server);
        // In the default mode the account pair must pass the proxy, and libsoh.so must be running.
        credentials = "reza:reza-pass";
        ConnectedActivity connected = connect(main("Stunnel"), ProxyVPNService.class);
        assertEquals("through the tunnel", fetch(Proxy.Type.SOCKS, 1080));
        assertTrue(leftovers().stream().anyMatch(c -> c.contains("libsoh.so")));
        disconnect(connected);

        // Mode 1 with ShouldAuth false must log in with the shared pair exactly once and must not
        // run libsoh.so.
        stunnel.put("Mode", 1);
        backend.settings.put("ShouldAuth", "false");
        credentials = "shared:shared-pass";
        // Cleared so only logins from the second connection are counted.
        seen.clear();
        connected = connect(main("Stunnel"), ProxyVPNService.class);
        assertEquals(Collections.singletonList("shared:shared-pass"), seen);
        assertFalse(leftovers().stream().anyMatch(c -> c.contains("libsoh.so")));
        disconnect(connected);
        assertTrue(TestSupport.waitFor(() -> leftovers().isEmpty()));
    }

    @Test
    public void noVpnInterfaceOrAFailingDaemonShowsTheErrorAndLeavesNothingRunning() throws Exception {
        // With no interface, connecting must show the error dialog and leave no process and no
        // SOCKS port behind.
        Tunnel.sUp = false;
        MainActivity main = main("TikPlus");
        main.findViewById(R.id.btnLayout).performClick();
        run(ProxyVPNService.class);
        AlertDialog dialog = TestSupport.newDialog(null);
        assertEquals("عدم امکان ایجاد اتصال", TestSupport.message(dialog));
        assertTrue(leftovers().isEmpty());
        assertFalse(listening(1080));

        // The SOCKS5 server behind stunnel refuses the account, so tun2socks fails.
        Tunnel.sUp = true;
        backend.services.getJSONObject("Stunnel").getJSONArray("tr").getJSONObject(0).put("Port", tlsProxy()).put("Mode", 1);
        credentials = "someone:else";
        main = main("Stunnel");
        main.findViewById(R.id.btnLayout).performClick();
        run(ProxyVPNService.class);
        assertEquals("عدم امکان ایجاد اتصال", TestSupport.message(TestSupport.newDialog(dialog)));
        // After the failure, port 9093 must be released along with the processes.
        assertTrue(TestSupport.waitFor(() -> leftovers().isEmpty() && !listening(9093)));
    }

    @Test
    public void socks5ListensOn8001ForTelegramUntilDisconnect() throws Exception {
        ssServer();
        ConnectedActivity connected = connect(main("Socks5"), DigitalResistanceService.class);
        Notification notification = foreground(DigitalResistanceService.class);
        assertEquals("Listening On Port 8001 (Socks5)", text(notification).trim());
        assertEquals("Configure Proxy", notification.actions[0].title.toString());
        assertEquals("https://t.me/socks?server=127.0.0.1&port=8001",
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());
        assertFalse(proxyItem(connected).isVisible());
        // A dialog offers the same link; clicking its button at index 0 must start ACTION_VIEW on
        // it.
        AlertDialog telegram = TestSupport.newDialog(null);
        TestSupport.click(telegram, 0);
        Intent view = TestSupport.nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/socks?server=127.0.0.1&port=8001", view.getDataString());
        // Port 8001 can open after the service starts, so it is polled before fetching.
        assertTrue(TestSupport.waitFor(() -> listening(8001)));
        assertEquals("through the tunnel", fetch(Proxy.Type.SOCKS, 8001));
        disconnect(connected);
        assertTrue(TestSupport.waitFor(() -> !listening(8001)));
    }

    @Test
    public void superSocksServesSocksAndHttpThroughStunnelWithTheSharedCredentials() throws Exception {
        backend.services.getJSONObject("SuperSocks").getJSONArray("de").getJSONObject(0).put("Port", tlsProxy());
        credentials = "shared:shared-pass";
        ConnectedActivity connected = connect(main("SuperSocks"), DigitalResistanceService.class);
        String text = text(foreground(DigitalResistanceService.class));
        // The notification text must name both listeners, SOCKS on 8001 and HTTP on 8002, and port
        // 9092 must be listening too.
        assertTrue(text, text.contains("Listening On Port 8001 (Socks5)") && text.contains("Listening On Port 8002 (Https)"));
        assertTrue(TestSupport.waitFor(() -> listening(8001) && listening(9092)));
        assertEquals("through the tunnel", fetch(Proxy.Type.SOCKS, 8001));
        assertEquals("through the tunnel", fetch(Proxy.Type.HTTP, 8002));
        // The two fetches give at least two logins at the TLS proxy, and every one must use the
        // shared pair.
        assertTrue(seen.size() >= 2 && seen.stream().allMatch("shared:shared-pass"::equals));
        disconnect(connected);
        assertTrue(TestSupport.waitFor(() -> !listening(8001) && !listening(8002) && !listening(9092)));
    }

    @Test
    public void gameProxyItemStartsAndStopsTheProxyOnPort6000() throws Exception {
        backend.services.getJSONObject("Stunnel").getJSONArray("tr").getJSONObject(0).put("Port", tlsProxy());
        credentials = "reza:reza-pass";
        ConnectedActivity connected = connect(main("Stunnel"), ProxyVPNService.class);
        MenuItem item = proxyItem(connected);
        assertTrue(item.isVisible());
        // The loop toggles the item twice. After the first tap, port 6000 must be listening; after
        // the second, it must be closed. Each time the item must show the expected title.
        for (String title : new String[]{"غیر فعال کردن پروکسی", "فعال سازی پروکسی"}) {
            ((DrawerLayout) connected.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            ((NavigationView) connected.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_proxy, 0);
            // The menu tap requests a GameProxyService start, which run executes before the title
            // is checked.
            run(GameProxyService.class);
            assertEquals(title, item.getTitle().toString());
            assertEquals(title.startsWith("غیر"), listening(6000));
            if (listening(6000))
                assertTrue(text(foreground(GameProxyService.class)).startsWith("Proxy Server is Running on "));
        }
    }

    /** Signs in with the saved account through the splash screen and picks the service on its list screen. */
    private MainActivity main(String service) {
        // Discards earlier recorded activities, so the ones this sign-in starts come next.
        drain();
        SharedPreferenceHelper.setLoggedIn(app, "reza", "reza-pass", false);
        Robolectric.buildActivity(SplashScreen.class).setup();
        MainActivity main = TestSupport.follow(MainActivity.class);
        drain();
        main.findViewById(R.id.service_holder).performClick();
        ListActivity list = TestSupport.follow(ListActivity.class);
        int index = 0;
        // Counts the keys before the wanted one; for keys Cisco, OpenVPN, TikPlus, TikPlus gives
        // 2. An absent service makes keys.next() throw NoSuchElementException.
        for (Iterator<String> keys = StaticContext.Services.keys(); !keys.next().equals(service); ) index++;
        ((RecyclerView) list.findViewById(R.id.rcList)).scrollToPosition(index);
        // A one-element array lets the lambda hand back the view it found.
        View[] found = new View[1];
        assertTrue(TestSupport.waitFor(() -> (found[0] = TestSupport.findText(list.getWindow().getDecorView(), service)) != null));
        View row = found[0];
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Waits until the choice is saved and the saved country is one the backend lists for that
        // service.
        assertTrue(TestSupport.waitFor(() -> service.equals(SharedPreferenceHelper.getSelectedService(app))
                && backend.services.optJSONObject(service).has(SharedPreferenceHelper.getSelectedCountry(app))));
        return main;
    }

    /**
     * Presses connect and runs the start the app requested. It then follows into ConnectedActivity
     * and idles the main looper so its UI settles.
     */
    private ConnectedActivity connect(MainActivity main, Class<? extends Service> cls) {
        main.findViewById(R.id.btnLayout).performClick();
        run(cls);
        ConnectedActivity connected = TestSupport.follow(ConnectedActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return connected;
    }

    private void disconnect(ConnectedActivity connected) {
        // The same button on ConnectedActivity disconnects and must lead back to MainActivity.
        connected.findViewById(R.id.btnLayout).performClick();
        TestSupport.follow(MainActivity.class);
    }

    /** Runs the next start of the service the app asked for, in the instance it is bound to. */
    private void run(Class<? extends Service> cls) {
        Intent[] started = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> {
            // Drains recorded service starts. Starts of other classes or without EVENT_KEY are
            // consumed and will not be seen again.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (i.getComponent().getClassName().equals(cls.getName()) && i.hasExtra("EVENT_KEY")) return (started[0] = i) != null;
            return false;
        }));
        // Flags 0 and start id 1, delivered to the pre-bound instance.
        services.get(cls).withIntent(started[0]).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Empties Robolectric's record of started activities.
     */
    private void drain() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    private MenuItem proxyItem(ConnectedActivity connected) {
        return ((NavigationView) connected.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_proxy);
    }

    private Notification foreground(Class<? extends Service> cls) {
        return shadowOf(services.get(cls).get()).getLastForegroundNotification();
    }

    /**
     * True if any active notification has this id, whatever its tag.
     */
    private boolean shown(int id) {
        return Arrays.stream(app.getSystemService(NotificationManager.class).getActiveNotifications()).anyMatch(n -> n.getId() == id);
    }

    /**
     * String.valueOf turns a missing text into the string null instead of throwing.
     */
    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Processes started with this test's files (the daemons' configs and pid files). */
    private List<String> leftovers() {
        String dir = app.getFilesDir().getPath();
        // A process whose command line is unavailable counts as empty and never matches.
        return ProcessHandle.allProcesses().map(p -> p.info().commandLine().orElse(""))
                .filter(c -> c.contains(dir)).collect(Collectors.toList());
    }

    /**
     * A connect within 500 ms counts as listening; refusal or timeout does not.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Always requests the local web server's root through the given proxy type and port, so the
     * fixed body must come back unchanged.
     */
    private String fetch(Proxy.Type type, int port) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/")
                .openConnection(new Proxy(type, new InetSocketAddress("127.0.0.1", port)));
        // Stops a stalled proxy from hanging the test by limiting each read to 10 seconds.
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A loopback ss-server with a password and method of its own, written into the catalog's shadowsocks servers. */
    private void ssServer() throws Exception {
        int port = freePort();
        // The password follows from the port; port 40123 gives pw-40123.
        String password = "pw-" + port;
        ProcessBuilder builder = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + port, "-k", password,
                "-m", "chacha20-ietf-poly1305").redirectErrorStream(true).redirectOutput(new File("/dev/null"));
        processes.add(builder.start());
        // Rewrites the first entry of every country under TikPlus and Socks5 to use this server,
        // password and method.
        for (String kind : new String[]{"TikPlus", "Socks5"})
            for (Iterator<String> c = backend.services.getJSONObject(kind).keys(); c.hasNext(); )
                backend.services.getJSONObject(kind).getJSONArray(c.next()).getJSONObject(0)
                        .put("Port", port).put("Password", password).put("Encryption", "chacha20-ietf-poly1305");
        // Waits until ss-server accepts connections, before any test connects.
        assertTrue(TestSupport.waitFor(() -> listening(port)));
    }

    private static int freePort() throws Exception {
        // Port 0 on loopback with backlog 1 lets the system choose; the socket closes on return,
        // so the port can be bound again.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** A loopback TLS server speaking HTTP proxy (Basic) and SOCKS5 (username/password); only `credentials` pass. */
    private int tlsProxy() throws Exception {
        // keytool writes a fresh self-signed RSA key, valid for two days, into the cache directory
        // on every call.
        File store = new File(app.getCacheDir(), "proxy.p12");
        new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "proxy", "-dname", "CN=127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-validity", "2")
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers and no random source are given: the server only presents its own key
        // and asks for no client certificate.
        context.init(factory.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closers.add(server);
        // Accepts forever on a background thread with one thread per client; closing the socket in
        // tearDown ends the loop.
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String target;
            byte[] head = new byte[0];
            // The first byte decides the protocol: 5 opens a SOCKS5 greeting, and any other byte
            // is taken as the start of an HTTP request line.
            int first = in.read();
            if (first == 5) {
                // Reads and ignores the offered method list, then always selects method 2,
                // username and password.
                read(in, in.read());
                out.write(new byte[]{5, 2});
                // Skips the sub-negotiation version byte; user and password each follow a one-byte
                // length.
                in.read();
                String user = new String(read(in, in.read())) + ":" + new String(read(in, in.read()));
                seen.add(user);
                boolean ok = user.equals(credentials);
                // Replies with version 1 and status 0 on success or 1 on refusal, and closes the
                // connection on refusal.
                out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
                if (!ok) return;
                // The request header is version, command, reserved byte and address type; type 1
                // means four IPv4 bytes, and any other type is read as a length-prefixed name.
                byte[] request = read(in, 4);
                byte[] address = read(in, request[3] == 1 ? 4 : in.read());
                String host = request[3] == 1 ? InetAddress.getByAddress(address).getHostAddress() : new String(address);
                byte[] port = read(in, 2);
                // The port comes in network byte order: bytes 0x1F 0x90 give 31 << 8 | 144 = 8080.
                target = host + ":" + (((port[0] & 0xff) << 8) | (port[1] & 0xff));
                // Success reply with an all-zero bound address and port.
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            } else {
                StringBuilder text = new StringBuilder().append((char) first);
                while (text.indexOf("\r\n\r\n") < 0) text.append((char) read(in, 1)[0]);
                String[] line = text.toString().split("\r\n")[0].split(" ");
                String user = "";
                for (String header : text.toString().split("\r\n"))
                    if (header.toLowerCase().startsWith("proxy-authorization: basic "))
                        user = new String(Base64.getDecoder().decode(header.substring(27).trim()));
                // A request without the header records an empty string and gets 407.
                seen.add(user);
                if (!user.equals(credentials)) {
                    out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n".getBytes());
                    return;
                }
                // CONNECT opens a raw tunnel. Any other method carries an absolute URL, and its
                // request headers are replayed to the target.
                if (line[0].equals("CONNECT")) {
                    target = line[1];
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                } else {
                    target = new URL(line[1]).getAuthority();
                    head = text.toString().getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            // Only loopback targets are relayed; any other target ends with the connection closed.
            if (!target.startsWith("127.0.0.1:") && !target.startsWith("localhost:")) return;
            try (Socket upstream = new Socket("127.0.0.1", Integer.parseInt(target.substring(target.indexOf(':') + 1)))) {
                // head is empty for SOCKS and CONNECT, and holds the original request for plain
                // HTTP.
                upstream.getOutputStream().write(head);
                // Copies both ways, upstream to client on a new thread; join waits for it so
                // neither direction outlives the method.
                Thread back = new Thread(() -> copy(upstream, c));
                back.start();
                copy(c, upstream);
                back.join();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads exactly length bytes, looping over short reads; an end of stream before that throws
     * EOFException.
     */
    private static byte[] read(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        for (int n = 0, r; n < length; n += r)
            if ((r = in.read(data, n, length - n)) < 0) throw new java.io.EOFException();
        return data;
    }

    /**
     * Pumps bytes until end of stream or an error, then closes both sockets, which also ends the
     * copy running the opposite way.
     */
    private static void copy(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) to.getOutputStream().write(buffer, 0, n);
        } catch (Exception ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (Exception ignored) {
        }
    }
}
