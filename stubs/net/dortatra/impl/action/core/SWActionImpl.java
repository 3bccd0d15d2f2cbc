/*
 * Stand-in for the platform's implementation of net.dortatra.impl.action, which is not here and
 * can't be had: a small working replacement, run under Robolectric, with only the members that
 * ASWAction.initMethod looks up by reflection.
 */
package net.dortatra.impl.action.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.dortatra.impl.action.manager.SWActionManagerImpl;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * One action: the manager's members for its actionKey, its life, its registrations by codebase
 * and the calls of its provider.
 */
public class SWActionImpl extends SWActionManagerImpl {

    /** codebase (null for any) -> filter */
    private final Map<String, IntentFilter> mCodebases = new HashMap<String, IntentFilter>();
    private final Map<String, IntentFilter> mProviders = new HashMap<String, IntentFilter>();

    public SWActionImpl(Context context, String actionKey) {
        super(context, actionKey);
    }

    public void setDebug(boolean enable) {
        mDebug = enable;
    }

    public String makeParameter(String key) {
        return mActionKey + "." + key;
    }

    public boolean onCreate() {
        if (mActionKey == null) {
            return false;
        }
        sAlive.put(mActionKey, this);
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        sAlive.remove(mActionKey);
        for (String name : mServices) {
            ShadowServiceManager.setServiceAvailability(name, false);
        }
        mServices.clear();
        mCodebases.clear();
        mProviders.clear();
    }

    public boolean registerEventReceiver(String codebase, IntentFilter filter) {
        mCodebases.put(codebase, filter);
        return true;
    }

    public boolean unregisterEventReceiver(String codebase) {
        return mCodebases.keySet().remove(codebase);
    }

    @Override
    protected boolean listensTo(String sender, Intent intent) {
        for (Map.Entry<String, IntentFilter> e : mCodebases.entrySet()) {
            if ((e.getKey() == null || e.getKey().equals(sender)) && matches(e.getValue(), intent)) {
                return true;
            }
        }
        return false;
    }

    public boolean registerContentProvider(String codebase, IntentFilter filter) {
        mProviders.put(codebase, filter);
        return true;
    }

    public boolean unregisterContentProvider(String codebase) {
        return mProviders.keySet().remove(codebase);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return getParameter(uri.getLastPathSegment());
    }

    public String getType(Uri uri) {
        return "vnd.android.cursor.item/" + mActionKey;
    }

    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (String name : values.keySet()) {
            setParameter(name, values.getAsString(name));
        }
        return values.size();
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return movParameter(uri.getLastPathSegment()) ? 1 : 0;
    }
}
