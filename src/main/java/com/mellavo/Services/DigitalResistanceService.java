package com.mellavo.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.mellavo.Activities.MainActivity;
import com.mellavo.R;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONObject;
import org.littleshoot.proxy.ChainedProxy;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class DigitalResistanceService extends Service {

    private static final String mTag = "DigitalResistance";


    /**
     * Extras keys for start intents and event names for callbacks. EVENT_KEY picks connect or
     * disconnect and MODE_KEY picks the chain. The REMOTE_* and LOCAL_* values are read only by
     * the modes that use them.
     */
    public static class ServiceKeys {
        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String MODE_KEY = "MODE_KEY";

        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";
        public static final String EVENT_ERROR = "EVENT_ERROR";
        public static final String EVENT_DISCONNECT = "DISCONNECT";
        public static final String EVENT_LOG = "EVENT_LOG";
        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";

        public static final String MODE_SHADOWSOCKS = "CONNECT_SHADOWSOCKS";
        public static final String MODE_SHADOWSOCKSR = "CONNECT_SHADOWSOCKSR";
        public static final String MODE_SPEEDPLUS = "CONNECT_SPEEDPLUS";
        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";
        public static final String MODE_STUNNEL_SUPER = "CONNECT_SUPERSOCKS";


        public static final String REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION";
        public static final String REMOTE_PASSWORD = "REMOTE_PASSWORD";
        public static final String REMOTE_SERVER = "REMOTE_SERVER";
        public static final String REMOTE_PORT = "REMOTE_PORT";
        public static final String REMOTE_PROTOCOL = "REMOTE_PROTOCOL";
        public static final String REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM";
        public static final String REMOTE_OBFS = "REMOTE_OBFS";
        public static final String REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM";


        public static final String LOCAL_USERNAME = "LOCAL_USERNAME";
        public static final String LOCAL_PASSWORD= "LOCAL_PASSWORD";
    }

    /**
     * This differs from GameProxyService's id, so the two services' foreground notifications do
     * not replace each other.
     */
    private static final int NOTIFICATION_ID = 0x00100000;

    /**
     * These fields are overwritten from the start intent on each connect. Bundle.getString with no
     * default can leave them null when an extra is absent.
     */
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";
    private String mRemoteProtocol  = "";
    private String mRemoteProtocolParam  = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";
    /**
     * This stays empty below Android O, where no channel is created.
     */
    private String ChannelID = "";


    /**
     * The port plan is 8001 for the local socks listener, 8002 for the HTTP proxy bound on all
     * interfaces, and 9092 for the internal hop that stunnel accepts on in the combined mode.
     */
    private int mLocalSocksPort = 8001;
    private IDigitalResistanceService mCallback;
    private int mPublicHttpsPort = 8002;
    private int mLocalHttpsPort = 9092;


    private final IBinder mBinder = new LocalBinder();
    /**
     * This is set true by every start path and false by killProcesses. It records what was
     * launched, not whether the processes are still alive.
     */
    private boolean isConnected = false;

    /**
     * showNotification reads this to decide whether to list the HTTPS port.
     */
    String mServiceName = "";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Bound clients in the same process call getService to reach the public methods directly.
     */
    public class LocalBinder extends Binder {

        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }

    public void unregisterCallback(){
        this.mCallback = null;
    }
    /**
     * The callback hears the current state at once: the socks port if connected, otherwise
     * EVENT_NOTCONNECTED. It is dereferenced without a null check, so callers must pass a non-null
     * callback.
     */
    public void registerCallback(IDigitalResistanceService callback){
        this.mCallback = callback;
        if (isConnected)this.mCallback.onResistanceServiceMessage(String.valueOf(mLocalSocksPort), ServiceKeys.EVENT_SUCCESS);
        else this.mCallback.onResistanceServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
    }
    /**
     * Events raised while no callback is registered are dropped, not queued.
     */
    private void notifyCallback(String value, String message){
        if (this.mCallback != null){
            this.mCallback.onResistanceServiceMessage(value, message);
        }
    }
    public boolean isConnected(){
        return this.isConnected;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.ChannelID = createNotificationChannel();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and an intent may carry no extras; in both
        // cases nothing is started or stopped.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // If EVENT_KEY is absent, the default is disconnect, so a bare start intent tears
            // everything down.
            String action = bundle.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
            if (action.equals(ServiceKeys.EVENT_CONNECT)) {
                // If no mode is given, the default is MODE_SHADOWSOCKS. Only SHADOWSOCKSR, STUNNEL
                // and STUNNEL_SUPER have branches below, so other modes store the server and port
                // but start nothing.
                mServiceName = bundle.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_SHADOWSOCKS);
                this.mRemoteServer = bundle.getString(ServiceKeys.REMOTE_SERVER);
                // If REMOTE_PORT is missing, Bundle.getInt returns 0.
                this.mRemotePort = bundle.getInt(ServiceKeys.REMOTE_PORT);
                if (mServiceName.equals(ServiceKeys.MODE_SHADOWSOCKSR)){
                    this.mRemoteEncryption = bundle.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    this.mRemotePassword = bundle.getString(ServiceKeys.REMOTE_PASSWORD);
                    this.mRemoteObfs = bundle.getString(ServiceKeys.REMOTE_OBFS);
                    this.mRemoteObfsParam = bundle.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                    this.mRemoteProtocol = bundle.getString(ServiceKeys.REMOTE_PROTOCOL);
                    this.mRemoteProtocolParam = bundle.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);
                    startSpeedPlusDaemon();
                }
                else if (mServiceName.equals(ServiceKeys.MODE_STUNNEL)){
                    this.mUsername = bundle.getString(ServiceKeys.LOCAL_USERNAME);
                    this.mPassword = bundle.getString(ServiceKeys.LOCAL_PASSWORD);
                    startStunnelDaemon();
                }
                else if (mServiceName.equals(ServiceKeys.MODE_STUNNEL_SUPER)){
                    this.mUsername = bundle.getString(ServiceKeys.LOCAL_USERNAME);
                    this.mPassword = bundle.getString(ServiceKeys.LOCAL_PASSWORD);
                    // The HTTP proxy must be started before startStunnelDaemonSuper, because that
                    // method shows the notification, and the notification adds the HTTPS line only
                    // when localServer is non-null.
                    startSocksDaemonNative();
                    startHttpProxyHandler();
                    startStunnelDaemonSuper();
                }
            }
            else if (action.equals(ServiceKeys.EVENT_DISCONNECT)) {
                killProcesses();
            }
        }
        return START_STICKY;
    }

    /**
     * This holds the one native socks process. Each start replaces it, and killProcesses stops it.
     */
    GuardedProcess mJsocksNative;
    private void startJSocksNative(String configFile){
        // The old process is stopped before a new one is created, so two instances never compete
        // for port 8001.
        if (this.mJsocksNative != null){
            this.mJsocksNative.stop();
        }
        mJsocksNative = new GuardedProcess("JSocksNative", this.getApplicationInfo().nativeLibraryDir+"/libsoh.so", "-c", configFile);
        mJsocksNative.start();
    }
    private void startSocksDaemonNative(){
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
                "                \"address\": \"0.0.0.0\",\n" +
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
        // Locale.ENGLISH keeps the %d port numbers in ASCII digits whatever the device locale is.
        String config = String.format(Locale.ENGLISH, template,
                                            this.getCacheDir(),
                                            this.mLocalSocksPort,
                                            this.mLocalHttpsPort,
                                            JSONObject.quote(this.mUsername),
                                            JSONObject.quote(this.mPassword));

        // The config is rewritten on every connect, and its path is passed to the binary with -c.
        File configFile = new File(this.getFilesDir().getPath()+"/jsocks-vpn.conf");
        printToFile(configFile, config);
        startJSocksNative(configFile.getPath());
    }

    private void startSpeedPlusDaemon(){
        // String values go through JSONObject.quote and numbers go in raw. For example, server
        // example.org, port 443 and password p produce {"server": "example.org", "server_port":
        // 443, "local_port": 8001, "password": "p", ...}.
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
        File configFile = new File(this.getFilesDir().getPath()+"/ssr-telegram.conf");
        printToFile(configFile, configuration);
        // The -f argument names ssr-telegram.pid, which is the file killProcesses reads for the
        // name "ssr".
        String[] shadowsocks_parameters = {
                this.getApplicationInfo().nativeLibraryDir+"/libssr.so",
                "-u", "-c", this.getFilesDir().getPath()+"/ssr-telegram.conf",
                "-f ", this.getFilesDir().getPath()+"/ssr-telegram.pid",
        };

        // makeCommand joins these arguments with spaces into one command string.
        Log.d(mTag, makeCommand(shadowsocks_parameters));

        net.android.tunneling.System.exec(makeCommand(shadowsocks_parameters));
        Log.v(mTag, "[+] SpeedPlus For Telegram Has been Started.");
        // Connected state, the notification and EVENT_SUCCESS follow as soon as exec returns;
        // nothing here checks the daemon's outcome.
        this.isConnected = true;
        showNotification();
        notifyCallback(String.valueOf(this.mLocalSocksPort), ServiceKeys.EVENT_SUCCESS);
    }
    // https proxy

    HttpProxyServer localServer;
    public HttpProxyServer getLocalTunnelProxy() {

        HttpProxyServer server = DefaultHttpProxyServer
                .bootstrap().withPort(this.mPublicHttpsPort)
                .withAddress(new InetSocketAddress("0.0.0.0", this.mPublicHttpsPort))
                .withChainProxyManager(chainedProxyManager("127.0.0.1", this.mLocalHttpsPort, this.mUsername, this.mPassword))
                .start();

        return server;
    }

    /**
     * If startup fails, localServer stays null. The notification then omits the HTTPS line, and
     * killProcesses skips stopping it.
     */
    private void startHttpProxyHandler(){

        try {
            this.localServer = getLocalTunnelProxy();
        }
        catch (Exception e){
            localServer = null;
        }


    }

    protected ChainedProxy newChainedProxy(String host, Integer port, String username, String password) {
        return new BaseChainedProxy(host, port, username, password);
    }

    /**
     * Every request, whatever its target, gets the same single upstream. A fresh BaseChainedProxy
     * is built on each lookup.
     */
    protected ChainedProxyManager chainedProxyManager(String host, Integer port, String username, String password) {
        return new ChainedProxyManager() {

            @Override
            public void lookupChainedProxies(HttpRequest httpRequest, Queue<ChainedProxy> chainedProxies) {
                chainedProxies.add(newChainedProxy(host,port, username, password));
            }
        };
    }

    /**
     * Describes one upstream HTTP proxy for LittleProxy: its address, plus an optional Basic
     * credential added to each request.
     */
    protected static class BaseChainedProxy extends ChainedProxyAdapter {
        String host;
        Integer port;
        String username;
        String password;

        public BaseChainedProxy(String host, Integer port, String username, String password){
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        @Override
        public InetSocketAddress getChainedProxyAddress() {
            try {
                return new InetSocketAddress(InetAddress.getByName(host), port);
            } catch (UnknownHostException e) {
                throw new RuntimeException("Unable to resolve " + host);
            }
        }
        @Override
        public void filterRequest(HttpObject httpObject) {
            if (httpObject instanceof HttpRequest && this.username != null) {
                HttpRequest httpRequest = (HttpRequest) httpObject;
                httpRequest.headers().add(HttpHeaders.Names.PROXY_AUTHORIZATION, "Basic " + generateUserAndPasswordBase64(this.username, this.password));
            }
        }
        private String generateUserAndPasswordBase64(String user, String pass) {
            String userAndPassString = user + ":" + pass;
            // NO_WRAP keeps the encoded value on one line, because a line break would split the
            // header.
            return Base64.encodeToString(userAndPassString.getBytes(), Base64.NO_WRAP);
        }

    }

    // https proxy

    // stunnel process

    private void startStunnelDaemon(){
        String config = "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n";
        String formatted = String.format(Locale.ENGLISH, config,
                this.getFilesDir().getPath()+"/stunnel-telegram.pid",
                this.mLocalSocksPort,
                this.mRemoteServer,
                this.mRemotePort
        );
        printToFile(new File(this.getFilesDir().getPath()+"/stunnel-telegram.conf"), formatted);
        // This is a single string with the binary and the config path separated by a space.
        String process = this.getApplicationInfo().nativeLibraryDir+"/libstunnel.so "+this.getFilesDir().getPath()+"/stunnel-telegram.conf";
        net.android.tunneling.System.exec(process);
        Log.v(mTag, "[+] Stunnel Telegram Daemon has been Started.");
        Log.v(mTag, process);
        showNotification();
        this.isConnected = true;
        notifyCallback(String.valueOf(this.mLocalSocksPort), ServiceKeys.EVENT_SUCCESS);
    }
    /**
     * Same as startStunnelDaemon, but stunnel accepts on 9092, the upstream that both proxies
     * point at, and the callback receives 9092 instead of the socks port. It writes the same conf
     * and pid file names, so only one stunnel run is tracked at a time.
     */
    private void startStunnelDaemonSuper(){
        String config = "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n";
        String formatted = String.format(Locale.ENGLISH, config,
                this.getFilesDir().getPath()+"/stunnel-telegram.pid",
                this.mLocalHttpsPort,
                this.mRemoteServer,
                this.mRemotePort
        );
        printToFile(new File(this.getFilesDir().getPath()+"/stunnel-telegram.conf"), formatted);
        String process = this.getApplicationInfo().nativeLibraryDir+"/libstunnel.so "+this.getFilesDir().getPath()+"/stunnel-telegram.conf";
        net.android.tunneling.System.exec(process);
        Log.v(mTag, "[+] Stunnel Telegram Daemon has been Started.");
        Log.v(mTag, process);
        showNotification();
        this.isConnected = true;
        notifyCallback(String.valueOf(this.mLocalHttpsPort), ServiceKeys.EVENT_SUCCESS);
    }
    // stunnel process



    // service killer
    public void killProcesses(){

        // Each name maps to "<name>-telegram.pid"; for example, "ssr" maps to ssr-telegram.pid,
        // matching the files the start paths name.
        String[] processNames = {"stunnel", "ssr"};
        for (String processName : processNames) {
            // If the pid file is missing or empty, reading or parsing it throws, and the catch
            // skips the remaining steps for that name, including pkill and delete.
            try{
                File pid = new File(this.getFilesDir().getPath()+"/"+processName+"-telegram.pid");
                BufferedReader bufferedReader = new BufferedReader(
                        new FileReader(pid));
                Integer pidInteger = Integer.valueOf(bufferedReader.readLine());
                bufferedReader.close();
                if (pidInteger != null){
                    // The pid is killed both through the Android API and with a kill -9 command.
                    Process.killProcess(pidInteger);
                    net.android.tunneling.System.exec("kill -9 "+pidInteger);
                }
                net.android.tunneling.System.exec("pkill -9 "+processName);
                pid.delete();
            }catch (Exception err){

            }
        }

        try{
            if (this.localServer != null){
                this.localServer.stop();
            }
        }catch (Exception ignored){}


        try{
            if (mJsocksNative != null){
                mJsocksNative.stop();
            }
        }catch (Exception err){

        }finally {
            // The finally block runs pkill on soh whether or not stop succeeded.
            net.android.tunneling.System.exec("pkill -9 soh");
        }

        // State is cleared and the service stopped before the callback runs, so a client that
        // checks isConnected while handling the event sees false.
        this.isConnected = false;
        // stopSelf() also removes the foreground notification.
        this.stopSelf();
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    // service killer





    private void printToFile(File file, String data){
        // The file is overwritten in full. A FileNotFoundException is only printed, so the caller
        // continues and launches with whatever config is on disk.
        try {
            PrintWriter out = new PrintWriter(file);
            out.println(data);
            out.close();

        }catch(FileNotFoundException e){
            e.printStackTrace();
        }

    }


    /**
     * Every element is followed by one space, so {"a","b"} becomes "a b ". Elements are not
     * quoted, so embedded spaces pass through unchanged.
     */
    private String makeCommand(String[] shadowsocks_command){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < shadowsocks_command.length; i++) {
            stringBuilder.append(shadowsocks_command[i]);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showNotification() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String server = "127.0.0.1";
        String port = String.valueOf(this.mLocalSocksPort);

        String socksURL = "https://t.me/socks?server=" + server + "&port=" + port;


        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(socksURL));

        // This uses request code 0, like mainPendingIntent, but the two intents differ in
        // component and data, so they do not overwrite each other.
        PendingIntent httpPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentText = "Listening On Port "+this.mLocalSocksPort+" (Socks5)\n";
        // The HTTPS line appears only in the combined mode, and only when the in-process HTTP
        // proxy started.
        if (mServiceName.equals(ServiceKeys.MODE_STUNNEL_SUPER) && this.localServer != null){
            contentText += "Listening On Port "+this.mPublicHttpsPort+" (Https) "+"\n";
        }
        Notification notification = new NotificationCompat.Builder(this, this.ChannelID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(mainPendingIntent)
                .addAction(R.drawable.security, "Configure Proxy", httpPendingIntent)
                .build();
        // Calling this again on a later connect reuses the same id and replaces the existing
        // notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // The id is the class's toString, which is the same on every run, so onCreate re-registers
        // the same channel instead of adding another.
        String channelId = getClass().toString();
        String channelName = "Proxy Channel";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }




}
