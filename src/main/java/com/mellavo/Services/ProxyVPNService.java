/*
 * Runs the device VPN. A connect command starts a local proxy chain, builds a tun interface that
 * routes all IPv4 traffic, and hands its file descriptor to tun2socks, which forwards to a local
 * SOCKS5 port. In SpeedPlus mode libssr serves that port. In stunnel mode libstunnel accepts on
 * the stunnel port, and for the HTTPS backend libsoh is added, configured with SOCKS on the SOCKS
 * port and HTTP at the stunnel port. Each daemon gets a config file in the files directory and is
 * confirmed by polling its port. Any failure tears everything down through stopDaemons. Bound
 * clients hear results through the registered IProxyVPNService callback.
 */
package com.mellavo.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.mellavo.Activities.MainActivity;
import com.mellavo.R;
import com.mellavo.Utils.PerAppTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ProxyVPNService extends VpnService {

    private static final String mTag = "ProxyVPN";

    // The sibling's keys, events and modes, with the stunnel backend choice.
    public static class ServiceKeys extends DigitalResistanceService.ServiceKeys {
        public static final String STUNNEL_BACKEND_MODE = "STUNNEL_BACKEND_MODE";
        public static final String STUNNEL_HTTPS = "STUNNEL_HTTPS";
        public static final String STUNNEL_SOCKS5 = "STUNNEL_SOCKS5";
    }

    private static final int NOTIFICATION_ID = 0x00200000;

    /**
     * Settings copied from the latest connect intent. Fields for the mode not chosen keep their
     * earlier values.
     */
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";
    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";
    private String mBackendMode = "";
    private String ChannelID = "";

    private int mLocalSocksPort = 1080;
    private int mLocalStunnelPort = 9093;
    private IProxyVPNService mCallback;
    /**
     * Handles for processes started through GuardedProcess, null when none is running. ssr and
     * stunnel have no handle and are stopped through their pid files.
     */
    private GuardedProcess mSocksNative;
    private GuardedProcess mTun2Socks;
    private ParcelFileDescriptor mInterface;

    private final IBinder mBinder = new LocalBinder();
    /**
     * True only between a fully successful connect and the next connect or killProcesses.
     */
    private boolean isConnected = false;

    String mServiceName = "";

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder. Any other
        // bind gets LocalBinder for direct calls to this instance.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return mBinder;
    }

    public class LocalBinder extends Binder {

        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    public void unregisterCallback() {
        this.mCallback = null;
    }

    public void registerCallback(IProxyVPNService callback) {
        this.mCallback = callback;
        // A newly registered client learns the state at once: the SOCKS port when connected,
        // otherwise not connected.
        if (isConnected) this.mCallback.onProxyVPNServiceMessage(String.valueOf(getSocksPort()), ServiceKeys.EVENT_SUCCESS);
        else this.mCallback.onProxyVPNServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    private void notifyCallback(String value, String message) {
        if (this.mCallback != null) {
            this.mCallback.onProxyVPNServiceMessage(value, message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.ChannelID = createNotificationChannel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without extras, such as a sticky restart's null intent, does nothing. The
        // default action is disconnect, and any action other than connect is not acted on here.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = bundle.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
            if (action.equals(ServiceKeys.EVENT_CONNECT)) {
                // Any earlier tunnel is torn down first so the ports and pid files are free for
                // the new daemons.
                stopDaemons();
                this.isConnected = false;
                // SpeedPlus is the default. A mode matching neither branch leaves started false,
                // which reports an error.
                mServiceName = bundle.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_SPEEDPLUS);
                this.mRemoteServer = bundle.getString(ServiceKeys.REMOTE_SERVER);
                this.mRemotePort = bundle.getInt(ServiceKeys.REMOTE_PORT);
                boolean started = false;
                if (mServiceName.equals(ServiceKeys.MODE_SPEEDPLUS)) {
                    this.mRemoteEncryption = bundle.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    this.mRemotePassword = bundle.getString(ServiceKeys.REMOTE_PASSWORD);
                    this.mRemoteObfs = bundle.getString(ServiceKeys.REMOTE_OBFS);
                    this.mRemoteObfsParam = bundle.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                    this.mRemoteProtocol = bundle.getString(ServiceKeys.REMOTE_PROTOCOL);
                    this.mRemoteProtocolParam = bundle.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);
                    started = startSpeedPlusDaemon();
                } else if (mServiceName.equals(ServiceKeys.MODE_STUNNEL)) {
                    this.mUsername = bundle.getString(ServiceKeys.LOCAL_USERNAME, "");
                    this.mPassword = bundle.getString(ServiceKeys.LOCAL_PASSWORD, "");
                    this.mBackendMode = bundle.getString(ServiceKeys.STUNNEL_BACKEND_MODE, ServiceKeys.STUNNEL_HTTPS);
                    started = startStunnelDaemon();
                }
                // startTunnel runs only after the daemon started. On either failure every process
                // and the interface are released before the error event.
                if (started && startTunnel()) {
                    this.isConnected = true;
                    showNotification();
                    notifyCallback(String.valueOf(getSocksPort()), ServiceKeys.EVENT_SUCCESS);
                } else {
                    stopDaemons();
                    notifyCallback("", ServiceKeys.EVENT_ERROR);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the null intent
        // of that restart is ignored above.
        return START_STICKY;
    }

    // SOCKS5 port tun2socks is pointed at: stunnel's own port when the remote is a SOCKS5 server
    private int getSocksPort() {
        // Example: stunnel mode with STUNNEL_SOCKS5 gives 9093, while stunnel with HTTPS or
        // SpeedPlus gives 1080.
        if (mServiceName.equals(ServiceKeys.MODE_STUNNEL) && ServiceKeys.STUNNEL_SOCKS5.equals(mBackendMode))
            return this.mLocalStunnelPort;
        return this.mLocalSocksPort;
    }

    private boolean startSpeedPlusDaemon() {
        // String values go through JSONObject.quote, so quotes or backslashes in a password keep
        // the JSON valid. Numbers use %d, and Locale.ENGLISH keeps the digits ASCII.
        String configurationTemplate = "{\"server\": %s, \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600, \"protocol\": %s, \"obfs\": %s, \"obfs_param\": %s, \"protocol_param\": %s}";
        String configuration = String.format(Locale.ENGLISH, configurationTemplate,
                JSONObject.quote(this.mRemoteServer),
                this.mRemotePort,
                this.mLocalSocksPort,
                JSONObject.quote(this.mRemotePassword),
                JSONObject.quote(this.mRemoteEncryption),
                JSONObject.quote(this.mRemoteProtocol),
                JSONObject.quote(this.mRemoteObfs),
                JSONObject.quote(this.mRemoteObfsParam),
                JSONObject.quote(this.mRemoteProtocolParam)
        );
        File configFile = new File(this.getFilesDir().getPath() + "/ssr-vpn.conf");
        printToFile(configFile, configuration);
        // The pid path given here is the ssr-vpn.pid that stopDaemons reads to kill this daemon.
        String[] shadowsocks_parameters = {
                this.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u", "-c", configFile.getPath(),
                "-f", this.getFilesDir().getPath() + "/ssr-vpn.pid",
        };
        Log.d(mTag, makeCommand(shadowsocks_parameters));
        // A nonzero exec result counts as failure. Success is confirmed only once the SOCKS port
        // accepts a connection.
        if (net.android.tunneling.System.exec(makeCommand(shadowsocks_parameters)) != 0)
            return false;
        Log.v(mTag, "[+] SpeedPlus Daemon has been Started.");
        return waitForPort(this.mLocalSocksPort);
    }

    private boolean startStunnelDaemon() {
        String config = "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n";
        String formatted = String.format(Locale.ENGLISH, config,
                this.getFilesDir().getPath() + "/stunnel-vpn.pid",
                this.mLocalStunnelPort,
                this.mRemoteServer,
                this.mRemotePort
        );
        printToFile(new File(this.getFilesDir().getPath() + "/stunnel-vpn.conf"), formatted);
        String process = this.getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + this.getFilesDir().getPath() + "/stunnel-vpn.conf";
        Log.v(mTag, process);
        // The port is polled only if exec returned 0.
        if (net.android.tunneling.System.exec(process) != 0 || !waitForPort(this.mLocalStunnelPort))
            return false;
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        // A SOCKS5 remote is reached by tun2socks directly through the stunnel port, so no bridge
        // is started.
        if (ServiceKeys.STUNNEL_SOCKS5.equals(this.mBackendMode))
            return true;
        // No failure is reported from startSocksDaemonNative itself. Waiting for the SOCKS port is
        // the only check that libsoh came up.
        startSocksDaemonNative();
        return waitForPort(this.mLocalSocksPort);
    }

    private void startSocksDaemonNative() {
        String template = "{\n" +
                "    \"log\": {\n" +
                "        \"dir\": \"%s\",\n" +
                "        \"level\": \"none\"\n" +
                "    },\n" +
                "    \"settings\": {\n" +
                "        \"readBufferSize\": 4096,\n" +
                "        \"writeBufferSize\": 4096\n" +
                "    },\n" +
                "    \"proxies\": [\n" +
                "        {\n" +
                "            \"socks\": {\n" +
                "                \"address\": \"127.0.0.1\",\n" +
                "                \"port\": %d\n" +
                "            },\n" +
                "            \"http\": {\n" +
                "                \"address\": \"127.0.0.1\",\n" +
                "                \"port\": %d,\n" +
                "                \"user\": %s,\n" +
                "                \"pass\": %s\n" +
                "            }\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        // The username and password are JSON-quoted, so any characters in them keep the config
        // parseable.
        String config = String.format(Locale.ENGLISH, template,
                this.getCacheDir(),
                this.mLocalSocksPort,
                this.mLocalStunnelPort,
                JSONObject.quote(this.mUsername),
                JSONObject.quote(this.mPassword));
        File configFile = new File(this.getFilesDir().getPath() + "/jsocks-vpn.conf");
        printToFile(configFile, config);
        // Unlike ssr and stunnel, libsoh is kept as a handle, and stopDaemons stops it through
        // that handle.
        mSocksNative = new GuardedProcess("SocksNative", this.getApplicationInfo().nativeLibraryDir + "/libsoh.so", "-c", configFile.getPath());
        mSocksNative.start();
    }

    // Builds the interface routing all traffic and hands it to tun2socks
    private boolean startTunnel() {
        Builder builder = new Builder();
        try {
            builder.setSession(getString(R.string.app_name))
                    .setMtu(1500)
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
        } catch (Exception ex) {
            // A bad address or route aborts before anything is started.
            return false;
        }
        List<String> disallowed = new ArrayList<>();
        // This app is always excluded, so traffic from its own daemons to the remote server is not
        // routed back into the tunnel. The user's excluded packages follow.
        disallowed.add(getPackageName());
        disallowed.addAll(PerAppTools.getDisabledPackages(this));
        for (String packageName : disallowed) {
            try {
                // addDisallowedApplication throws for a package that is not installed. It is
                // skipped so one stale name does not stop the tunnel.
                builder.addDisallowedApplication(packageName);
            } catch (Exception ex) {
            }
        }
        try {
            // establish returns null when the app is not prepared as the VPN, and exceptions are
            // treated the same way.
            this.mInterface = builder.establish();
        } catch (Exception ex) {
            this.mInterface = null;
        }
        if (this.mInterface == null)
            return false;

        File pidFile = new File(this.getFilesDir().getPath() + "/tun2socks-vpn.pid");
        // The old pid file is deleted so that its presence afterwards shows this run of tun2socks
        // has started.
        pidFile.delete();
        List<String> tun2socks_parameters = new ArrayList<>(Arrays.asList(
                this.getApplicationInfo().nativeLibraryDir + "/libtun2socks.so",
                "--netif-ipaddr", "172.19.0.2",
                "--netif-netmask", "255.255.255.252",
                "--socks-server-addr", "127.0.0.1:" + getSocksPort(),
                "--tunfd", String.valueOf(this.mInterface.getFd()),
                "--tunmtu", "1500",
                "--loglevel", "3",
                "--pid", pidFile.getPath()));
        // Credentials are passed only when tun2socks talks to the stunnel port directly, which
        // means the SOCKS5 backend.
        if (getSocksPort() == this.mLocalStunnelPort) {
            tun2socks_parameters.addAll(Arrays.asList("--username", this.mUsername, "--password", this.mPassword));
        }
        mTun2Socks = new GuardedProcess("Tun2Socks", tun2socks_parameters.toArray(new String[0]));
        mTun2Socks.start();
        // Up to 50 checks 100 ms apart, about five seconds. The result is whether the pid file
        // appeared.
        for (int i = 0; i < 50 && !pidFile.exists(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        Log.v(mTag, "[+] Tun2Socks has been Started.");
        return pidFile.exists();
    }

    /**
     * Up to 50 tries. Each connects with a 200 ms timeout and sleeps 100 ms after a failure, so a
     * dead port gives up after about 5 s if refused and about 15 s if timing out.
     */
    private boolean waitForPort(int port) {
        for (int i = 0; i < 50; i++) {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                socket.close();
                return true;
            } catch (Exception ex) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return false;
    }

    // service killer
    private void stopDaemons() {
        // tun2socks is stopped before the interface it reads is closed, then the SOCKS bridge.
        // Each step's error is ignored and its field nulled, so a later connect starts clean.
        try {
            if (mTun2Socks != null) mTun2Socks.stop();
        } catch (Exception ex) {
        } finally {
            mTun2Socks = null;
        }
        try {
            if (mInterface != null) mInterface.close();
        } catch (Exception ex) {
        } finally {
            mInterface = null;
        }
        try {
            if (mSocksNative != null) mSocksNative.stop();
        } catch (Exception ex) {
        } finally {
            mSocksNative = null;
        }
        // Processes are also killed through files/<name>-vpn.pid. Example: a file holding 1234
        // runs kill -9 1234, deletes the file, then waits up to 2 s (20 × 100 ms) for /proc/1234
        // to vanish, so the ports are free for a restart.
        String[] processNames = {"tun2socks", "ssr", "stunnel"};
        for (String processName : processNames) {
            try {
                File pid = new File(this.getFilesDir().getPath() + "/" + processName + "-vpn.pid");
                if (!pid.exists()) continue;
                BufferedReader bufferedReader = new BufferedReader(new FileReader(pid));
                // An empty or non-numeric file throws here, and the catch moves on to the next
                // name.
                Integer pidInteger = Integer.valueOf(bufferedReader.readLine().trim());
                bufferedReader.close();
                net.android.tunneling.System.exec("kill -9 " + pidInteger);
                pid.delete();
                for (int i = 0; i < 20 && new File("/proc/" + pidInteger).exists(); i++)
                    Thread.sleep(100);
            } catch (Exception err) {
            }
        }
    }

    /**
     * Full disconnect, also used on revoke. Processes and the interface are released, the flag
     * drops, the foreground notification is removed, and the client hears not connected.
     */
    public void killProcesses() {
        stopDaemons();
        this.isConnected = false;
        stopForeground(true);
        this.stopSelf();
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    @Override
    public void onRevoke() {
        // The system calls this when the VPN permission is taken away, for example when another
        // VPN starts.
        killProcesses();
    }
    // service killer

    private void printToFile(File file, String data) {
        try {
            // The file is overwritten on each connect, and println adds a trailing newline.
            PrintWriter out = new PrintWriter(file);
            out.println(data);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private String makeCommand(String[] command) {
        StringBuilder stringBuilder = new StringBuilder();
        // Each part is followed by one space, so the command ends with a trailing space.
        for (String part : command) {
            stringBuilder.append(part);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    private void showNotification() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across connects and
        // refreshes it.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // ChannelID stays empty below Android O, where NotificationCompat ignores the channel.
        Notification notification = new NotificationCompat.Builder(this, this.ChannelID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("VPN Connected Through Port " + getSocksPort() + " (Socks5)")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(mainPendingIntent)
                .build();
        // Foreground state keeps the service alive while connected; killProcesses removes it.
        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // The id is the class's toString, "class com.mellavo.Services.ProxyVPNService". Creating a
        // channel with an existing id does not duplicate it, so each onCreate may call this.
        String channelId = getClass().toString();
        String channelName = "VPN Channel";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }
}
