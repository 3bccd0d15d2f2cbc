/*
 * Tests SWActionManager's static helpers that depend on the platform: the caller's uid and
 * permission, the list of running processes, force-stopping and signalling. Robolectric shadows
 * set the calling uid, grant or deny the permission and supply the process list.
 */
package net.dortatra.jar.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** Permissions and processes. */
@RunWith(RobolectricTestRunner.class)
public class SWActionManagerPlatformTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionIsGrantedDeniedOrSkippedForSystemUid() {
        // This uid holds no DORTATRA_PERMISSION yet, so check gives false and enforce throws.
        ShadowBinder.setCallingUid(10123);
        assertFalse(SWActionManager.checkCallingPermission(app));
        try {
            SWActionManager.enforceCallingPermission(app);
            fail("denied caller passed");
        } catch (SecurityException e) {
            // The SecurityException message names the calling uid, for example
            // "Calling-UID=10123".
            assertTrue(e.getMessage(), e.getMessage().contains("Calling-UID=10123"));
        }

        shadowOf(app).grantPermissions(SWActionManager.DORTATRA_PERMISSION);
        assertTrue(SWActionManager.checkCallingPermission(app));
        SWActionManager.enforceCallingPermission(app);

        shadowOf(app).denyPermissions(SWActionManager.DORTATRA_PERMISSION);
        // With the permission denied again, a caller with SYSTEM_UID still passes both check and
        // enforce.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertTrue(SWActionManager.checkCallingPermission(app));
        SWActionManager.enforceCallingPermission(app);
    }

    private static RunningAppProcessInfo process(String name, int pid, int importance) {
        // The process lists only its own name as a package.
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, new String[] {name});
        info.importance = importance;
        return info;
    }

    @Test
    public void onlyForegroundProcessesRunAndHaveAPid() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(
                process("net.dortatra.front", 4321, RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process("net.dortatra.back", 4322, RunningAppProcessInfo.IMPORTANCE_CACHED)));
        // Only IMPORTANCE_FOREGROUND counts as running; the cached process is not running, and its
        // pid is reported as -1.
        assertTrue(SWActionManager.isActivityRunning(app, "net.dortatra.front"));
        assertEquals(4321, SWActionManager.getPid(app, "net.dortatra.front"));
        assertFalse(SWActionManager.isActivityRunning(app, "net.dortatra.back"));
        assertEquals(-1, SWActionManager.getPid(app, "net.dortatra.back"));
        // A name not in the list is not running, even one that begins with a listed process name.
        assertFalse(SWActionManager.isActivityRunning(app, "net.dortatra.front:remote"));

        // forceStopByPackageName returns true, and the shadow records the package as
        // force-stopped.
        assertTrue(SWActionManager.forceStopByPackageName(app, "net.dortatra.back", 100));
        assertTrue(shadowOf(am).isPackageForceStopped("net.dortatra.back"));
    }

    @Test
    public void killRefusesWhatHasNoPositivePid() throws Exception {
        try {
            // A pid that is not positive is refused with IllegalArgumentException before any
            // signal is sent.
            SWActionManager.kill(app, 0, 9);
            fail("pid 0 was signalled");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A package with no listed process has no positive pid and is refused the same way.
            SWActionManager.kill(app, "net.dortatra.absent", 9);
            fail("a package without a process was signalled");
        } catch (IllegalArgumentException expected) {
        }
    }
}
