/*
 * Hands every intent the activity receives, at creation and through onNewIntent, to the
 * UnityBridgeIncent singleton together with the gameWall field and the activity itself. On each
 * resume it starts the app's own launch activity in a new task and then finishes itself.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.bee7.gamewall.GameWall;

public class Bee7GameWallActivity extends Activity{
    GameWall gameWall;
    public boolean LOGS_ENABLED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UnityBridgeIncent.getInstance().newIntent(getIntent(),gameWall,this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If getLaunchIntentForPackage returns null, addFlags throws and the catch swallows it, so
        // finish() is skipped and this activity stays open.
        try {
            Log.i("unity", "onResume of Bee7GameWallActivity");

            PackageManager pm = this.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        }catch (Exception exception){

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UnityBridgeIncent.getInstance().newIntent(intent, gameWall, this);
    }
}
