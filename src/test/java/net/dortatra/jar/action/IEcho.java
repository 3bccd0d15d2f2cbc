/*
 * Describes an in-process binder interface. Stub attaches itself under IEcho's class name, so
 * asInterface on that same binder gives the Stub back, and echo("hi") returns "echo hi".
 */
package net.dortatra.jar.action;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** An AIDL-style service interface that the test actions publish. */
public interface IEcho extends IInterface {

    String echo(String text);

    class Stub extends Binder implements IEcho {
        public Stub() {
            attachInterface(this, IEcho.class.getName());
        }

        public static IEcho asInterface(IBinder binder) {
            return binder == null ? null : (IEcho) binder.queryLocalInterface(IEcho.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String echo(String text) {
            return "echo " + text;
        }
    }
}
