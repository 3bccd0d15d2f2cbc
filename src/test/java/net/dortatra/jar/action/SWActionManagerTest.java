/*
 * Tests SWActionManager and ASWStaticManager together with actions created by TestAction.
 * Parameters are shared between the manager and actions, and secure parameters are kept apart from
 * them. SWActionManager instances are counted per createInstance, while a static manager ends with
 * a single destroy. A merely declared action is woken when one of its services is asked for.
 * commitAndPush stores a value through SWModifyService and announces the change. Each test takes
 * the manager in setUp and gives it back in tearDown, so the shared count starts and ends
 * balanced.
 */
package net.dortatra.jar.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dortatra.impl.action.service.SWModifyService;

/** SWActionManager and ASWStaticManager; each test gives back the instance it takes. */
@RunWith(RobolectricTestRunner.class)
public class SWActionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SWActionManager manager;

    @Before
    public void createManager() {
        manager = SWActionManager.createInstance(app);
    }

    @After
    public void destroyManager() {
        // In theManagerIsSharedAndCounted this instance has already ended, so this extra destroy
        // is ignored.
        manager.destroy();
    }

    @Test
    public void parametersAreSharedWithTheActions() {
        // Unset parameters give the default, here 4.
        assertEquals(4, manager.getParameter("test.shared.level", 4));
        assertTrue(manager.setParameter("test.shared.level", 5));
        TestAction action = TestAction.create("test.shared");
        // The action reads 5, which the manager wrote, so both use the same parameter store.
        assertEquals(5, action.getParameter("test.shared.level", 0));
        // The cursor holds one row for the key that is set.
        assertEquals(1, manager.getParameter("test.shared.level").getCount());
        assertTrue(manager.movParameter("test.shared.level"));
        assertFalse(manager.movParameter("test.shared.level"));
        assertEquals("none", manager.getParameter("test.shared.level", "none"));
    }

    @Test
    public void secureParametersStandApart() {
        assertEquals("none", manager.getParameterExt("test.secret", "none", "AES"));
        // The test expects this call to succeed and the value to be readable again with the same
        // "AES" argument.
        assertTrue(manager.setParameterExt("test.secret", "s3", "AES", "test"));
        assertEquals("s3", manager.getParameterExt("test.secret", "none", "AES"));
        // A value set through the Ext methods is not visible to the plain getParameter.
        assertEquals("none", manager.getParameter("test.secret", "none"));
    }

    @Test
    public void theManagerIsSharedAndCounted() {
        ASWActionTest.Recorder recorder = new ASWActionTest.Recorder();
        // createInstance returns the same object and adds a reference, so the count is now 2.
        assertSame(manager, SWActionManager.createInstance(app));
        manager.registerEventReceiver(recorder, new IntentFilter("test.COUNTED"));
        manager.destroy();
        // One destroy only drops the count to 1, so the receiver still gets the event.
        assertTrue(manager.sendEvent(new Intent("test.COUNTED")));
        manager.destroy();
        // The second destroy ends the instance; after that sendEvent and unregister both return
        // false.
        assertFalse(manager.sendEvent(new Intent("test.COUNTED")));
        assertFalse(manager.unregisterEventReceiver(recorder));
        manager.destroy(); // one too many: ignored

        // Once the old instance has ended, createInstance builds a new one.
        SWActionManager next = SWActionManager.createInstance(app);
        assertNotSame(manager, next);
        assertSame(next, SWActionManager.createInstance(app));
        next.destroy();
        // The count goes 1, 2, 1 and back to 2 here, so two more destroys are needed to end it.
        assertSame(next, SWActionManager.createInstance(app));
        next.destroy();
        next.destroy();
    }

    @Test
    public void aMissingServiceWakesItsAction() {
        // The action is only declared, so it is not alive until something asks for it.
        TestAction.declare("test.wake");
        assertFalse(manager.isAlive("test.wake"));
        // Asking for the missing service creates the action, which publishes test.wake.echo.
        IBinder binder = manager.getService("test.wake", "test.wake.echo");
        assertEquals("echo x", IEcho.Stub.asInterface(binder).echo("x"));
        assertTrue(manager.isAlive("test.wake"));
    }

    @Test
    public void commitAndPushStoresAndAnnouncesTheChange() {
        ASWActionTest.Recorder recorder = new ASWActionTest.Recorder();
        manager.registerEventReceiver(recorder, new IntentFilter(SWActionManager.ACTION_COMMIT_AND_PUSH));
        // Robolectric records the started SWModifyService but does not run it, so the test builds
        // the service and starts it itself.
        SWActionManager.commitAndPush(app, "test.volume", "3", "7", "settings");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SWModifyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SWModifyService.class, started).create().startCommand(0, 1);
        // After the command runs, the new value 7 is stored and one commit event arrives, carrying
        // its source under MODIFY_SRC.
        assertEquals(7, manager.getParameter("test.volume", 0));
        assertEquals(1, recorder.got.size());
        assertEquals("settings", recorder.got.get(0).getStringExtra(SWActionManager.MODIFY_SRC));

        SWActionManager.commitAndPush(app, "test.volume", "7", "8", null);
        // The test expects no service start for this call, which has a null source.
        assertNull(shadowOf(app).getNextStartedService());
        manager.unregisterEventReceiver(recorder);
    }

    public static class EchoStaticManager extends ASWStaticManager<EchoStaticManager, IEcho> {
        protected EchoStaticManager(Context context) {
            super(context);
        }

        static EchoStaticManager getInstance(Context context) {
            return (EchoStaticManager) getInstance(context, EchoStaticManager.class);
        }

        @Override
        protected String getActionKey() {
            return "test.static";
        }

        @Override
        protected String getIBinderName() {
            return "test.static.echo";
        }

        @Override
        protected IEcho onAsInterface(IBinder ibinder) {
            return IEcho.Stub.asInterface(ibinder);
        }
    }

    @Test
    public void staticManagerIsOnePerClassUntilDestroyed() {
        // Declared only, so the first getIBinder call wakes the action.
        TestAction.declare("test.static");
        EchoStaticManager first = EchoStaticManager.getInstance(app);
        assertSame(first, EchoStaticManager.getInstance(app));
        assertEquals("echo y", first.getIBinder().echo("y"));
        // Unlike SWActionManager, the static manager is not counted: one destroy ends it, even
        // after two getInstance calls.
        first.destroy();
        first.destroy(); // one too many: ignored
        EchoStaticManager second = EchoStaticManager.getInstance(app);
        assertNotSame(first, second);
        second.destroy();
        // Each getInstance after a destroy builds a new object.
        EchoStaticManager third = EchoStaticManager.getInstance(app);
        assertNotSame(second, third);
        third.destroy();
    }
}
