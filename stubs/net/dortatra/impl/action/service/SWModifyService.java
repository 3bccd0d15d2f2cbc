/*
 * Stand-in for the platform's implementation of net.dortatra.impl.action, which is not here and
 * can't be had: the service that SWActionManager.commitAndPush starts, run under Robolectric.
 */
package net.dortatra.impl.action.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.dortatra.impl.action.manager.SWActionManagerImpl;
import net.dortatra.jar.action.SWActionManager;

/**
 * Commits a change to the parameter store and pushes it on as an event of the manager.
 */
public class SWModifyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SWActionManager.ACTION_COMMIT_AND_PUSH.equals(intent.getStringExtra("action"))) {
            SWActionManagerImpl manager = new SWActionManagerImpl(this, null);
            String name = intent.getStringExtra(SWActionManager.MODIFY_NAME);
            String modVal = intent.getStringExtra(SWActionManager.MODIFY_MODVAL);
            if (modVal == null) {
                manager.movParameter(name);
            } else {
                manager.setParameter(name, modVal);
            }
            manager.sendEvent(new Intent(SWActionManager.ACTION_COMMIT_AND_PUSH).putExtras(intent));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
