/*
 * Tests ASWDynamicManager, which reaches its service by binding an intent rather than through an
 * action. Binding is asynchronous: the binder arrives only when the main looper runs. When the
 * held binder stops answering pingBinder, the next getIBinder call starts a fresh bind. destroy
 * unbinds. EchoBinder lets the test decide when its binder is dead, and ShadowApplication maps the
 * intent to a chosen binder.
 */
package net.dortatra.jar.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ASWDynamicManagerTest {

    /**
     * The component that setServiceIntent targets and that ShadowApplication maps to a binder;
     * both must be the same.
     */
    static final ComponentName SERVICE = new ComponentName("net.dortatra.test", "net.dortatra.test.EchoService");

    /** A local AIDL-style binder whose death the test can decide. */
    static class EchoBinder extends Binder implements IInterface {
        boolean alive = true;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean pingBinder() {
            // Returns the flag rather than a real ping, so setting alive to false makes the
            // manager treat this binder as dead.
            return alive;
        }
    }

    public static class EchoManager extends ASWDynamicManager<EchoManager, EchoBinder> {
        protected EchoManager(Context context) {
            super(context);
        }

        static EchoManager getInstance(Context context) {
            return (EchoManager) getInstance(context, EchoManager.class);
        }

        @Override
        protected Intent setServiceIntent(Intent intent) {
            return intent.setComponent(SERVICE);
        }

        @Override
        protected EchoBinder onAsInterface(IBinder ibinder) {
            // A direct cast works only because ShadowApplication hands over the local EchoBinder
            // object itself.
            return (EchoBinder) ibinder;
        }

        EchoBinder binder() {
            return getIBinder();
        }
    }

    @Test
    public void bindsRebindsWhenDeadAndUnbindsOnDestroy() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        Intent intent = new Intent().setComponent(SERVICE);
        EchoBinder first = new EchoBinder();
        // From here, binding this intent connects to first.
        host.setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE, first);

        EchoManager manager = EchoManager.getInstance(app);
        assertSame(manager, EchoManager.getInstance(app));
        assertNull(manager.binder()); // the bind from the constructor is still pending
        // No connection has been unbound yet; the pending bind is the only one.
        assertTrue(host.getUnboundServiceConnections().isEmpty());
        // Running the main looper delivers onServiceConnected, after which getIBinder returns
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, manager.binder());

        first.alive = false;
        EchoBinder second = new EchoBinder();
        host.setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE, second);
        // This call sees pingBinder return false and starts a new bind; the new binder is not
        // available until the looper runs.
        manager.binder();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, manager.binder());
        // Exactly one connection stays bound after the rebind, so the old one is not left bound.
        assertEquals(1, host.getBoundServiceConnections().size());

        manager.destroy();
        assertTrue(host.getBoundServiceConnections().isEmpty());
    }
}
