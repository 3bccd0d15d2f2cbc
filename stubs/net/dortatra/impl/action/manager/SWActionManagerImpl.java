/*
 * Stand-in for the platform's implementation of net.dortatra.impl.action, which is not here and
 * can't be had: a small working replacement, run under Robolectric, with only the members that
 * SWActionManager looks up by reflection.
 */
package net.dortatra.impl.action.manager;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dortatra.jar.log.SWLogger;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The manager side: the parameter stores, the services and the events, shared by every action.
 */
public class SWActionManagerImpl {

    private static final String STORE = "sw_parameters";
    private static final String STORE_EXT = "sw_parameters_ext";

    /** actionKey of each action that is alive */
    protected static final Map<String, SWActionManagerImpl> sAlive = new HashMap<String, SWActionManagerImpl>();
    /** actionKey (null for the manager) -> its local receivers */
    private static final Map<String, Map<BroadcastReceiver, IntentFilter>> sReceivers = new HashMap<String, Map<BroadcastReceiver, IntentFilter>>();

    protected final Context mContext;
    protected final String mActionKey;
    protected final List<String> mServices = new ArrayList<String>();
    protected boolean mDebug = false;
    private final SWLogger log = SWLogger.getLogger(getClass());

    public SWActionManagerImpl(Context context, String actionKey) {
        mContext = context;
        mActionKey = actionKey;
    }

    /** One store for all actions and the manager, in the running application's preferences. */
    private static SharedPreferences store(String name) {
        return ActivityThread.currentApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected void debug(String msg) {
        if (mDebug) {
            log.i(msg);
        }
    }

    public void destroy() {
        sReceivers.remove(mActionKey);
    }

    public boolean addService(String binderName, IBinder iBinder) {
        try {
            String descriptor = iBinder.getInterfaceDescriptor();
            IInterface iface = iBinder.queryLocalInterface(descriptor);
            if (iface == null) {
                return false;
            }
            Class<? extends IInterface> clz = Class.forName(descriptor, false,
                    iface.getClass().getClassLoader()).asSubclass(IInterface.class);
            ShadowServiceManager.addBinderService(binderName, clz, iface);
            ShadowServiceManager.setServiceAvailability(binderName, true);
        } catch (Exception e) {
            log.e("addService '" + binderName + "' failed: " + e);
            return false;
        }
        mServices.add(binderName);
        return true;
    }

    public boolean isAlive(String actionKey) {
        return sAlive.containsKey(actionKey);
    }

    public String getParameter(String key, String defval) {
        return store(STORE).getString(key, defval);
    }

    public Cursor getParameter(String key) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"name", "value"});
        if (store(STORE).contains(key)) {
            cursor.addRow(new Object[] {key, getParameter(key, null)});
        }
        return cursor;
    }

    public boolean setParameter(String key, String value) {
        debug("setParameter " + key + "=" + value);
        store(STORE).edit().putString(key, value).apply();
        return true;
    }

    public boolean movParameter(String key) {
        debug("movParameter " + key);
        if (!store(STORE).contains(key)) {
            return false;
        }
        store(STORE).edit().remove(key).apply();
        return true;
    }

    /** The mode and source travel along and are not interpreted. */
    public String getParameterExt(String key, String defval, String encryptMode) {
        return store(STORE_EXT).getString(key, defval);
    }

    public boolean setParameterExt(String key, String value, String encryptMode, String src) {
        debug("setParameterExt " + key + " from " + src);
        store(STORE_EXT).edit().putString(key, value).apply();
        return true;
    }

    public boolean registerEventReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Map<BroadcastReceiver, IntentFilter> receivers = sReceivers.get(mActionKey);
        if (receivers == null) {
            receivers = new LinkedHashMap<BroadcastReceiver, IntentFilter>();
            sReceivers.put(mActionKey, receivers);
        }
        receivers.put(receiver, filter);
        return true;
    }

    public boolean unregisterEventReceiver(BroadcastReceiver receiver) {
        Map<BroadcastReceiver, IntentFilter> receivers = sReceivers.get(mActionKey);
        return receivers != null && receivers.keySet().remove(receiver);
    }

    /** To the sender's own receivers, then to each action that listens to the sender. */
    public boolean sendEvent(Intent intent) {
        debug("sendEvent " + intent);
        boolean received = deliver(intent);
        for (SWActionManagerImpl other : new ArrayList<SWActionManagerImpl>(sAlive.values())) {
            if (other != this && other.listensTo(mActionKey, intent)) {
                received |= other.deliver(intent);
            }
        }
        return received;
    }

    /** Whether this action receives the events of sender that match intent. */
    protected boolean listensTo(String sender, Intent intent) {
        return false;
    }

    protected static boolean matches(IntentFilter filter, Intent intent) {
        return filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                intent.getCategories(), "SWEvent") >= 0;
    }

    private boolean deliver(Intent intent) {
        Map<BroadcastReceiver, IntentFilter> receivers = sReceivers.get(mActionKey);
        if (receivers == null) {
            return false;
        }
        boolean received = false;
        for (Map.Entry<BroadcastReceiver, IntentFilter> e : new ArrayList<Map.Entry<BroadcastReceiver, IntentFilter>>(receivers.entrySet())) {
            if (matches(e.getValue(), intent)) {
                e.getKey().onReceive(mContext, intent);
                received = true;
            }
        }
        return received;
    }
}
