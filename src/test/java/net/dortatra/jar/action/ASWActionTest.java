/*
 * Runs TestAction as a content provider built by Robolectric and checks what an action does on the
 * platform: start and stop, typed parameters, published services, event routing by codebase,
 * provider registrations, ContentResolver calls on parameters and debug logging. Each test uses
 * its own action key so that its parameters and alive state are kept apart.
 */
package net.dortatra.jar.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** An action created by the host as a provider, and what it forwards to the platform. */
@RunWith(RobolectricTestRunner.class)
public class ASWActionTest {

    /**
     * Keeps every delivered intent in order, so a test can count deliveries per receiver.
     */
    static class Recorder extends BroadcastReceiver {
        final List<Intent> got = new ArrayList<Intent>();

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    }

    @Test
    public void startsAfterItsServicesAndStopsOnDestroy() {
        TestAction action = TestAction.create("test.start");
        // Services are added before onCreate runs, and by then the action already counts as alive,
        // which TestAction records as "onCreate alive".
        assertEquals(Arrays.asList("onAddService", "onCreate alive"), action.calls);
        assertTrue(action.isAlive("test.start"));
        action.destroy();
        assertFalse(action.isAlive("test.start"));
    }

    @Test
    public void typedParametersFallBackToTheirDefaults() {
        TestAction action = TestAction.create("test.params");
        // makeParameter prefixes the name with the action key and a dot.
        String key = action.makeParameter("volume");
        assertEquals("test.params.volume", key);
        // With the parameter unset, each typed getter returns its own default, and the Cursor
        // getter gives an empty cursor rather than null.
        assertEquals("none", action.getParameter(key, "none"));
        assertEquals(7, action.getParameter(key, 7));
        assertTrue(action.getParameter(key, true));
        assertEquals(0, action.getParameter(key).getCount());

        assertTrue(action.setParameter(key, 3));
        assertEquals(3, action.getParameter(key, 7));
        Cursor cursor = action.getParameter(key);
        assertTrue(cursor.moveToFirst());
        // Values are stored as text, so the int 3 reads back as "3" in the value column.
        assertEquals("3", cursor.getString(cursor.getColumnIndexOrThrow("value")));
        action.setParameter(key, "loud");
        // "loud" cannot be read as an int, so the int getter falls back to 7 instead of throwing.
        assertEquals(7, action.getParameter(key, 7));
        action.setParameter(key, true);
        assertTrue(action.getParameter(key, false));

        // Removal returns true only when there was something to remove.
        assertTrue(action.movParameter(key));
        assertFalse(action.movParameter(key));
        assertEquals("none", action.getParameter(key, "none"));
    }

    @Test
    public void servicesArePublishedUntilTheActionEnds() {
        TestAction action = TestAction.create("test.service");
        IEcho echo = IEcho.Stub.asInterface(action.getService("test.service", "test.service.echo"));
        assertEquals("echo hi", echo.echo("hi"));
        // The test expects this plain Binder, added after the action has started, to be refused
        // with false.
        assertFalse(action.addService("test.service.plain", new Binder()));
        action.destroy();
        // Once the action is destroyed its service name resolves to nothing, even with a null
        // action key.
        assertNull(action.getService(null, "test.service.echo"));
    }

    @Test
    public void eventsReachLocalReceiversAndListenersOfTheSender() {
        TestAction sender = TestAction.create("test.sender");
        TestAction listener = TestAction.create("test.listener");
        TestAction other = TestAction.create("test.other");
        Recorder local = new Recorder();
        Recorder remote = new Recorder();
        Recorder elsewhere = new Recorder();
        IntentFilter filter = new IntentFilter("test.PING");
        sender.registerEventReceiver(local, filter);
        listener.registerEventReceiver(remote, filter);
        other.registerEventReceiver(elsewhere, filter);
        // listener now also receives events sent by the action with codebase "test.sender"; other
        // listens only to "test.listener", which never sends.
        assertTrue(listener.registerEventReceiver("test.sender", filter));
        other.registerEventReceiver("test.listener", filter);

        // The event reaches the sender's own receiver and, through the codebase registration, the
        // listener's receiver; other's receiver is not reached because it has no registration for
        // test.sender.
        assertTrue(sender.sendEvent(new Intent("test.PING")));
        assertEquals(1, local.got.size());
        assertEquals(1, remote.got.size());
        assertEquals(0, elsewhere.got.size());
        // No filter anywhere matches PONG, so sendEvent reports false.
        assertFalse(sender.sendEvent(new Intent("test.PONG")));

        assertTrue(listener.unregisterEventReceiver("test.sender"));
        // Unregistering the same codebase twice gives false the second time, and the same holds
        // for a receiver.
        assertFalse(listener.unregisterEventReceiver("test.sender"));
        assertTrue(sender.unregisterEventReceiver(local));
        assertFalse(sender.unregisterEventReceiver(local));
        // With both routes removed, the same PING no longer reaches anyone.
        assertFalse(sender.sendEvent(new Intent("test.PING")));
        sender.destroy();
        listener.destroy();
        other.destroy();
    }

    @Test
    public void contentProviderRegistrationsAreRemovedOnce() {
        TestAction action = TestAction.create("test.registry");
        assertTrue(action.registerContentProvider("test.other", new IntentFilter("test.QUERY")));
        assertTrue(action.unregisterContentProvider("test.other"));
        assertFalse(action.unregisterContentProvider("test.other"));
    }

    @Test
    public void providerCallsReadAndWriteParameters() {
        TestAction.create("test.provider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The last path segment is the parameter name that query and delete act on.
        Uri uri = Uri.parse(SWActionManager.SW_PROVIDER_URI_PREFIX + "test.provider/test.provider.mode");
        assertEquals("vnd.android.cursor.item/test.provider", resolver.getType(uri));
        ContentValues values = new ContentValues();
        values.put("test.provider.mode", "eco");
        // insert writes each value as a parameter and returns the uri it was given.
        assertEquals(uri, resolver.insert(uri, values));
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("eco", cursor.getString(cursor.getColumnIndexOrThrow("value")));
        values.put("test.provider.mode", "max");
        // update returns the number of values written, here 1.
        assertEquals(1, resolver.update(uri, values, null, null));
        assertEquals(1, resolver.delete(uri, null, null));
        // The second delete finds nothing and returns 0.
        assertEquals(0, resolver.delete(uri, null, null));
    }

    @Test
    public void debugLogsParameterChanges() {
        TestAction action = TestAction.create("test.debug");
        action.setParameter("test.debug.quiet", "1");
        // While debug is off, nothing is logged under the SWActionImpl tag.
        assertTrue(ShadowLog.getLogsForTag("SWActionImpl").isEmpty());
        action.setDebug(true);
        action.setParameter("test.debug.loud", "1");
        assertFalse(ShadowLog.getLogsForTag("SWActionImpl").isEmpty());
    }
}
