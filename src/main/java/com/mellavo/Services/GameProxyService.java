/*
 * Runs an in-process LittleProxy HTTP proxy on port 6000 that other devices on the network can
 * reach, with one bound listener for status. A connect intent always stops any running server
 * before starting a new one, and a disconnect intent only stops it. Whether the proxy is running
 * is defined entirely by mServer being non-null. On a successful start, a foreground notification
 * shows the device's Wi-Fi address and the port.
 */
package com.mellavo.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.mellavo.Activities.MainActivity;
import com.mellavo.R;

import java.net.InetSocketAddress;
import java.util.Locale;

import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class GameProxyService extends Service {

    /**
     * EVENT_KEY and the CONNECT and DISCONNECT values drive onStartCommand. EVENT_CONNECTED,
     * EVENT_NOTCONNECTED and EVENT_ERROR are what the listener receives.
     */
    public static class ServiceKeys {
        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String MODE_KEY = "MODE_KEY";

        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_DISCONNECT = "DISCONNECT";
        public static final String EVENT_LOG = "EVENT_LOG";

        public static final String EVENT_CONNECTED = "EVENT_CONNECTED";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";
        public static final String EVENT_ERROR = "EVENT_ERROR";


    }

    /**
     * Notification ID.
     */
    private static final int NOTIFICATION_ID = 0x00100001;

    final int PORT_NUMBER = 6000;

    /**
     * Only one listener is held, and a new registration replaces the old one.
     */
    IGameProxyService mListener;

    private final IBinder mBinder = new LocalBinder();
    private String ChannelID = "";

    public GameProxyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public GameProxyService getService() {
            return GameProxyService.this;
        }
    }
    /**
     * Sends the current state at once. The listener is dereferenced without a null check, so
     * callers must pass a non-null listener.
     */
    public void registerListener(IGameProxyService listener){
        this.mListener = listener;
        if (getStatus()){
            mListener.onGameProxyServiceEvent("Connected", ServiceKeys.EVENT_CONNECTED);
        }
        else mListener.onGameProxyServiceEvent("Not Connected", ServiceKeys.EVENT_NOTCONNECTED);

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = getClass().toString();
        String channelName = "Public Proxy Channel";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    private void showNotification() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String address = getIPAddress();
        String port = String.valueOf(PORT_NUMBER);

        if (!address.equals("0.0.0.0") && !address.isEmpty()) port = address+":"+port;

        Notification notification = new NotificationCompat.Builder(this, this.ChannelID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Proxy Server is Running on "+port)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(mainPendingIntent)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
    String getIPAddress() {
        try {
            WifiManager wifiMan = (WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();
            if (dhcpInfo != null) {
                int ipAddress = dhcpInfo.ipAddress;
                return String.format(Locale.US,
                        "%d.%d.%d.%d",
                        (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff),

                        (ipAddress >> 24 & 0xff));
            } else {
                return "";
            }
        } catch (Exception ex) {
            return "";
        }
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
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // If EVENT_KEY is missing, the default is disconnect.
            String action = bundle.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
            if (action.equals(ServiceKeys.EVENT_CONNECT)) {
                // Stopping first frees port 6000 and guarantees only one server exists, so a
                // repeated connect restarts the proxy.
                stopProxy();
                startProxy();
            }
            else if (action.equals(ServiceKeys.EVENT_DISCONNECT)) {
                stopProxy();
            }
        }
        return START_STICKY;
    }
    private void notifyCallback(String message, String event){
        if (mListener != null){
            mListener.onGameProxyServiceEvent(message, event);
        }
    }
    HttpProxyServer mServer;
    public void startProxy(){
        try{
            // The port-only constructor gives the wildcard address. Together with
            // withAllowLocalOnly(false), this lets clients from other hosts connect.
            InetSocketAddress address = new InetSocketAddress(PORT_NUMBER);
            this.mServer = DefaultHttpProxyServer
                    .bootstrap()
                    .withAddress(address)
                    .withAllowLocalOnly(false)
                    .withPort(PORT_NUMBER)
                    .withProxyAuthenticator(new ProxyAuthenticator() {
                        @Override
                        public boolean authenticate(String userName, String password) {
                            return false;
                        }

                        @Override
                        public String getRealm() {
                            return null;
                        }
                    }).start();
            // The notification and EVENT_CONNECTED come only after start() returns. Any failure
            // sends EVENT_ERROR with the exception message, or "null" if it has none.
            showNotification();
            notifyCallback("Connected", ServiceKeys.EVENT_CONNECTED);
        }catch (Exception err){
            err.printStackTrace();
            notifyCallback(String.valueOf(err.getMessage()), ServiceKeys.EVENT_ERROR);
        }
    }
    public void unregisterCallback(){
        this.mListener = null;
    }
    /**
     * stop is followed by abort, and mServer is cleared so getStatus reports false.
     * EVENT_NOTCONNECTED is sent even if nothing was running, so a connect first emits
     * NOTCONNECTED and then CONNECTED.
     */
    public void stopProxy(){
        if (this.mServer != null){
            this.mServer.stop();
            this.mServer.abort();
        }

        this.mServer = null;
        // Passing true also removes the notification that showNotification posted.
        stopForeground(true);
        notifyCallback("Not Connected", ServiceKeys.EVENT_NOTCONNECTED);
    }
    public boolean getStatus(){
        return mServer != null;
    }
}
