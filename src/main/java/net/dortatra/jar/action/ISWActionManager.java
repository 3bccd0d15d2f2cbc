/*
 * The contract implemented by ASWAction: parameters stored as strings with boolean and int
 * overloads, extended parameter calls that take an encryption mode, services by binder name,
 * events, and destroy.
 */
package net.dortatra.jar.action;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

public interface ISWActionManager {

    public boolean setParameterExt(String key, String value, String encryptMode, String src);

    public String getParameterExt(String key, String defval, String encryptMode);

    public boolean isAlive(String actionKey);

    public IBinder getService(String actionKey, String binderName);

    public boolean addService(String binderName, IBinder iBinder);

    /**
     * The boolean and int getters take a default and return it when the stored value is missing.
     */
    public boolean getParameter(String key, boolean defval);

    public Cursor getParameter(String key);

    public int getParameter(String key, int defval);

    public String getParameter(String key, String defval);

    public boolean setParameter(String key, boolean value);

    public boolean setParameter(String key, int value);

    public boolean setParameter(String key, String value);

    public boolean movParameter(String key);

    public boolean sendEvent(Intent intent);

    public boolean registerEventReceiver(BroadcastReceiver receiver, IntentFilter filter);

    public boolean unregisterEventReceiver(BroadcastReceiver receiver);

    public void destroy();
}
