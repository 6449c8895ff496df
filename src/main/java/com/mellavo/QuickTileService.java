package com.mellavo;

import android.content.Intent;
import android.service.quicksettings.TileService;

import com.mellavo.Activities.SplashScreen;

public class QuickTileService extends TileService {

    @Override
    public void onClick() {
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        Intent dialog=new Intent(this, SplashScreen.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialog);
    }

}
