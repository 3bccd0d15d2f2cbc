/*
 * Plays both sides of the library in one Robolectric test: first the host's part, registering
 * GreeterAction as the provider for its action key, then the app's part through the shared
 * SWActionManager and a GreeterManager. The string "example.greeter" ties everything together. It
 * is the action key, the last part of the provider authority and what GreeterManager.getActionKey
 * returns. "example.greeter.service" links addService to getIBinderName in the same way. The
 * provider is only declared, not created, so the greet call is what brings the action to life.
 * Both managers are destroyed at the end because instances are shared until released.
 */
package net.dortatra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import net.dortatra.jar.action.ASWAction;
import net.dortatra.jar.action.ASWStaticManager;
import net.dortatra.jar.action.SWActionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that uses the library, run with: mvn -B test -Dtest=Example
 * The host's part (the provider of the manifest) is done first, then the app's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The app's action: it serves a greeter and listens to every action's hellos. */
    public static class GreeterAction extends ASWAction {
        @Override
        public String onSetActionKey() {
            // Must equal GreeterManager.getActionKey and the key used for the provider authority
            // in run(), or the manager cannot reach this action.
            return "example.greeter";
        }

        @Override
        public void onAddService() {
            // The manager finds this binder by the pair of action key and this service name, so
            // the name must match GreeterManager.getIBinderName.
            addService("example.greeter.service", new IGreeter.Stub());
        }

        @Override
        public void onCreate(Context context) {
            // Matches the action of the intent that run() sends, so this receiver is a candidate
            // for that event.
            IntentFilter filter = new IntentFilter("example.HELLO");
            registerEventReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // getStringExtra gives null when "from" is absent, so such an event prints
                    // "from null".
                    System.out.println("event: greeter received " + intent.getAction()
                            + " from " + intent.getStringExtra("from"));
                }
            }, filter);
            // The cast picks the overload that takes a codebase String rather than the one that
            // takes a BroadcastReceiver; a bare null would fit both and not compile.
            registerEventReceiver((String) null, filter);
        }
    }

    /** The app's way to the greeter service. */
    public static class GreeterManager extends ASWStaticManager<GreeterManager, IGreeter> {
        /**
         * Protected, so apps obtain the one shared instance through getInstance instead of
         * constructing it.
         */
        protected GreeterManager(Context context) {
            super(context);
        }

        public static GreeterManager getInstance(Context context) {
            // The base getInstance is called with the class object and its result is cast, so the
            // class passed must be this one.
            return (GreeterManager) getInstance(context, GreeterManager.class);
        }

        @Override
        protected String getActionKey() {
            return "example.greeter";
        }

        @Override
        protected String getIBinderName() {
            return "example.greeter.service";
        }

        @Override
        protected IGreeter onAsInterface(IBinder ibinder) {
            // Gives the Stub only when the binder attached IGreeter's descriptor in this process;
            // any other binder, or null, gives null.
            return IGreeter.Stub.asInterface(ibinder);
        }

        public String greet(String name) {
            // getIBinder returns the interface built by onAsInterface, so this calls Stub.greet
            // directly in-process.
            return getIBinder().greet(name);
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        // The authority is taken from the prefix plus the action key, which is the same derivation
        // TestAction.authority uses, so a lookup by key resolves to this provider.
        info.authority = Uri.parse(SWActionManager.SW_PROVIDER_URI_PREFIX + "example.greeter").getAuthority();
        // The provider class is the action itself, so resolving the authority instantiates
        // GreeterAction.
        info.name = GreeterAction.class.getName();
        info.packageName = app.getPackageName();
        // Registers the provider with Robolectric's package manager only; nothing is created until
        // something asks for the authority.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);

        SWActionManager manager = SWActionManager.createInstance(app);
        manager.setParameter("example.volume", 7);
        // Prints 7 here; the 0 is returned only when the parameter is unset.
        System.out.println("parameter: example.volume = " + manager.getParameter("example.volume", 0));

        GreeterManager greeter = GreeterManager.getInstance(app);
        // Prints "service: hello, world".
        System.out.println("service: " + greeter.greet("world"));

        Intent hello = new Intent("example.HELLO").putExtra("from", "the manager");
        // Prints the boolean sendEvent returns, which the tests treat as whether some registered
        // receiver took the event.
        System.out.println("event sent: " + manager.sendEvent(hello));

        // Each getInstance and createInstance holder gives its instance back, so a later call
        // builds a fresh one.
        greeter.destroy();
        manager.destroy();
    }
}

/** An AIDL-style service interface. */
interface IGreeter extends IInterface {

    String greet(String name);

    class Stub extends Binder implements IGreeter {
        Stub() {
            // Attaching under the class name lets queryLocalInterface on this binder return the
            // Stub itself.
            attachInterface(this, IGreeter.class.getName());
        }

        static IGreeter asInterface(IBinder binder) {
            // A null binder gives null without any lookup.
            return binder == null ? null : (IGreeter) binder.queryLocalInterface(IGreeter.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String greet(String name) {
            // For example, greet("world") returns "hello, world".
            return "hello, " + name;
        }
    }
}
