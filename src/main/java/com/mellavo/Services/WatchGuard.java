package com.mellavo.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellavo.Tiknet;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import callbacks.CheckCallback;

import utils.Prefs;

import reactivecall.ObservableCall;

import api.ApiClient;

public class WatchGuard extends Service {

 //<editor-fold desc="Timed Task">
    public Timer timer=new Timer();
    /**
     * Runs once per schedule; only a thrown exception schedules another attempt from here.
     */
    public class  RestartTask extends TimerTask{

        @Override
        public void run() {
            try {
                sendCheck(WatchGuard.this,ApiClient.getKey());
            }catch (Exception er){
                restartTimer();
            }

        }
    }
    /**
     * A cancelled Timer accepts no new tasks, so a fresh one replaces it; 15*200 gives a 3000 ms
     * delay.
     */
    public void  restartTimer(){
        try {
            timer.cancel();
        }catch (Exception er){}
        timer=new Timer();
        timer.schedule(new RestartTask(),15*200);
    }

//</editor-fold>


    public static void sendCheck(WatchGuard context,String devID){
        Objects.requireNonNull(context);
        String USER=Prefs.getString(Tiknet.getContext(),"USERNAME","");
        String PASSWORD=Prefs.getString(Tiknet.getContext(),"PASSWORD","");

        ((ObservableCall) ApiClient.instance().
                buildRequest(ApiClient.createCheckData(devID,USER,PASSWORD))).subscribe(new CheckCallback(context));
    }



    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        restartTimer();
        // START_STICKY asks the system to recreate a killed service, which calls this again and
        // re-arms the timer.
        return START_STICKY;
    }
}
