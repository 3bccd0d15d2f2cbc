/*
 * Acts as an action the way an app writes one, as a ContentProvider subclass. Its key is handed
 * over through a static field set just before the host instantiates it. create builds the provider
 * at once through Robolectric. declare only registers ProviderInfo, so the library creates the
 * action when it is first asked for. The list of callbacks records their order, so tests can check
 * it.
 */
package net.dortatra.jar.action;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** An action as an app writes one; its key is the one set before the host creates it. */
public class TestAction extends ASWAction {

    /**
     * Read in onSetActionKey, so it must hold this action's key at the moment the provider is
     * instantiated; a second create or declare before that would overwrite it.
     */
    static String sNextKey;
    String key;
    final List<String> calls = new ArrayList<String>();

    static String authority(String key) {
        // Keeps only the authority part of the prefix plus the key, the same form Example uses for
        // its provider.
        return Uri.parse(SWActionManager.SW_PROVIDER_URI_PREFIX + key).getAuthority();
    }

    /** The host creates the provider at once. */
    static TestAction create(String key) {
        sNextKey = key;
        return Robolectric.buildContentProvider(TestAction.class).create(authority(key)).get();
    }

    /** The host only knows the provider, as from a manifest, and creates it when it is asked for. */
    static void declare(String key) {
        sNextKey = key;
        ProviderInfo info = new ProviderInfo();
        info.authority = authority(key);
        info.name = TestAction.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
    }

    @Override
    public String onSetActionKey() {
        // Saved because onAddService and onCreate, which run later, need the key.
        key = sNextKey;
        return key;
    }

    @Override
    public void onAddService() {
        calls.add("onAddService");
        // The service name is the key plus ".echo", for example "test.wake.echo".
        addService(key + ".echo", new IEcho.Stub());
    }

    @Override
    public void onCreate(Context context) {
        // The recorded entry shows whether the action already counted as alive when onCreate ran.
        calls.add(isAlive(key) ? "onCreate alive" : "onCreate");
    }
}
