/*
 * Tests the reflection helpers of SWActionManager: building objects, reading fields and calling
 * methods regardless of access, resolving class names given as "package/class", refusing code from
 * packages signed differently unless they are system packages, and the no-exception variants that
 * return null or a fallback.
 */
package net.dortatra.jar.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reflection helpers. */
@RunWith(RobolectricTestRunner.class)
public class SWActionManagerReflectionTest {

    /**
     * Private constructor, field and methods let the tests show that access checks are bypassed.
     */
    static class Target {
        static String sName = "static";
        public int open = 1;
        private final String mText;

        private Target(String text) {
            mText = text;
        }

        private String twice(String s) {
            return mText + s + s;
        }

        private static int add(int a, int b) {
            return a + b;
        }

        void fail() {
            throw new IllegalStateException();
        }
    }

    /**
     * In this flattened form the leading dot stands for the package before the slash, so the name
     * resolves to net.dortatra.jar.action.SWActionManagerReflectionTest$Target.
     */
    private static final String FLAT = "net.dortatra.jar.action/.SWActionManagerReflectionTest$Target";

    @Test
    public void fieldsMethodsAndConstructorsAreReachedPastAccess() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Calls the private String constructor with "x".
        Object target = SWActionManager.newInstance(ctx, FLAT, new Class[] {String.class}, new Object[] {"x"});
        assertEquals("x", SWActionManager.getField(target, "mText"));
        assertEquals(1, SWActionManager.getField(target, "open"));
        // A static field can be read by plain class name, or by flattened name together with a
        // context.
        assertEquals("static", SWActionManager.getStaticField(Target.class.getName(), "sName"));
        assertEquals("static", SWActionManager.getStaticField(ctx, FLAT, "sName"));
        // twice("a") on an object holding "x" returns "x" + "a" + "a", which is "xaa".
        assertEquals("xaa", SWActionManager.invokeMethod(target, "twice",
                new Class<?>[] {String.class}, new Object[] {"a"}));
        // Primitive parameters are declared with int.class and passed boxed; add(2, 3) gives 5.
        assertEquals(5, SWActionManager.invokeStaticMethod(ctx, FLAT, "add",
                new Class<?>[] {int.class, int.class}, new Object[] {2, 3}));
        assertTrue(SWActionManager.isInstance(target, Target.class));
        assertFalse(SWActionManager.isInstance(target, String.class));
    }

    @Test
    public void remoteObjectNeedsAFlattenedName() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try {
            // getRemoteObject accepts only the flattened "package/class" form; a plain class name
            // is rejected.
            SWActionManager.getRemoteObject(ctx, Target.class.getName(), new Class[] {String.class}, new Object[] {"x"});
            fail("a plain class name was accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Uses this app's own package, so the signature check has nothing to refuse.
        String flat = ctx.getPackageName() + "/" + Target.class.getName();
        Object target = SWActionManager.getRemoteObject(ctx, flat, new Class[] {String.class}, new Object[] {"y"});
        assertEquals("y", SWActionManager.getField(target, "mText"));
    }

    private static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // Every installed test package gets this same signature, and the test expects it to differ
        // from the app's.
        info.signatures = new Signature[] {new Signature("0badc0de")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void anotherPackagesCodeRunsOnlyWhenSignedAlikeOrFromTheSystem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        install("test.squatter", 0);
        try {
            // A non-system package with another signature is refused with SecurityException before
            // any class is looked up.
            SWActionManager.newInstance(ctx, "test.squatter/.Impl", null, null);
            fail("code of a package with another signature was loaded");
        } catch (SecurityException expected) {
        }
        install("test.system", ApplicationInfo.FLAG_SYSTEM);
        try {
            // FLAG_SYSTEM lets the call pass the signature check and reach class loading, which
            // then fails because the package has no such class.
            SWActionManager.newInstance(ctx, "test.system/.Impl", null, null);
            fail("a class that is nowhere was found");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void missingMethodsAndThrowingCallsGiveTheFallback() throws Exception {
        // An absent method, or a null target, gives null instead of an exception.
        assertNull(SWActionManager.getMethodNoException(Target.class, "absent", null));
        assertNull(SWActionManager.getMethodNoException(null, "fail", null));
        // A null method gives the fallback value unchanged.
        assertEquals("none", SWActionManager.methodInvoke(null, null, "none", null));

        // With a plain class name the context may be null.
        Object target = SWActionManager.newInstance(null, Target.class.getName(), new Class[] {String.class}, new Object[] {"x"});
        Method fail = SWActionManager.getMethodNoException(Target.class.getName(), "fail", null);
        // fail throws inside the call, so methodInvoke returns the fallback "failed".
        assertEquals("failed", SWActionManager.methodInvoke(target, fail, "failed", null));
        Method twice = SWActionManager.getMethodNoException(target, "twice", new Class[] {String.class});
        // twice("b") on "x" returns "xbb", not the fallback.
        assertEquals("xbb", SWActionManager.methodInvoke(target, twice, "failed", new Object[] {"b"}));
    }
}
