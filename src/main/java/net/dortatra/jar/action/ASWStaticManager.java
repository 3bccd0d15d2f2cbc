/*
 * A per-subclass singleton that holds a remote interface. The interface is found by action key and
 * binder name through SWActionManager.getService, not by binding a service. getInstance builds
 * each subclass once by reflection through its (Context) constructor, caches it by class and
 * raises a counter shared by all subclasses. destroy undoes that for the cached instance.
 * getIBinder returns the cached interface, and fetches it again when it is null or its binder no
 * longer answers pingBinder.
 */
package net.dortatra.jar.action;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 这个类是远程IBinder的管理类, 负责接口的创建、获取注册远程Service的IBinder的引用
 *
 * 注意子类的创建方法如{@link #getInstance}，可通过代理设计模式来实现
 * @param <MANAGER> 即ASWStaticManager的子类
 * @param <IBINDER> 即MANAGER中保存的aidl的接口类型
 */
public abstract class ASWStaticManager<MANAGER, IBINDER> {

    /**
     * One counter shared by every subclass. It counts cached instances in total, not per class.
     */
    private static AtomicInteger        sRefCount           = new AtomicInteger(0);
    // class -> ASWStaticManager
    private static HashMap<Class<?>, ASWStaticManager<?, ?>> sInstances          = new HashMap<Class<?>, ASWStaticManager<?, ?>>();
    /**
     * Static and shared by all subclasses. It is set from the first constructor call only.
     */
    private static Context              sContext;

    /**
     * volatile, so a value set under the lock in getIBinder or destroy is seen by threads that
     * read the field directly.
     */
    volatile protected IBINDER          mIBinder            = null;

    /**
     * 这里指定此ASWStaticManager实现的远程Service所在的SWAction之名
     */
    protected abstract String getActionKey();

    /**
     * 这里指定此ASWStaticManager实现的远程Service的IBinder的注册名称
     * 与{@link ASWAction#addService(String, android.os.IBinder)}中的参数binderName一致
     */
    protected abstract String getIBinderName();

    /**
     * 具体的远程Service的IBinder转换
     * @param ibinder 即远程Service的IBinder引用
     * @return 强转为IBINDER类型后的远程Service的IBinder引用
     */
    protected abstract IBINDER onAsInterface(IBinder ibinder);

    /**
     * 只保存context的ApplicationContext
     * @param context {@link Context}
     */
    protected ASWStaticManager(Context context) {
        // A null context is rejected before anything is stored or fetched.
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }
        // Only the first caller's application context is kept. Contexts passed later are ignored.
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        // Fetches the interface during construction, so a new instance normally starts with
        // mIBinder set.
        getIBinder();
    }

    /**
     * 具体的MANAGER类型中可以重写这个方法，但建议实现代码和这里保持一致
     * 此方法默认会实现注册引用计数功能;
     * 如果想不使用引用计数功能, 请重写此方法并使其实现直接new即可;
     * 这样{@link #destroy()}将失效;
     * @param context 实例化对象
     * @param clz MANAGER实现类，通过反射进行实例化
     * @return 实现过反射的类初始化对象
     */
    protected synchronized static ASWStaticManager<?, ?> getInstance(Context context, Class<?> clz) {
        // Static synchronized, so this locks ASWStaticManager.class, the same lock that destroy
        // takes around the map.
        ASWStaticManager<?, ?> instance = sInstances.get(clz);
        if (instance == null) {
            try {
                // If construction by reflection throws, null is returned and nothing is cached or
                // counted.
                instance = (ASWStaticManager<?, ?>) SWActionManager.newInstance(null, clz.getName(), new Class[] {
                        Context.class
                }, new Object[] {
                        context
                });
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            sInstances.put(clz, instance);
            sRefCount.incrementAndGet();
        }

        return instance;
    }

    /**
     * 可选的引用减一
     * */
    public synchronized void destroy() {
        // getInstance guards the map with the class lock. Only the cached instance is counted, so
        // a destroy too many lowers no counter.
        synchronized (ASWStaticManager.class) {
            // Only the instance cached for its class goes on. A second destroy on the same
            // instance, or one on an instance never cached, returns here without changing the
            // counter.
            if (sInstances.get(getClazz()) != this) {
                return;
            }
            // With one cached instance, the counter goes from 1 to 0 and the instance is removed.
            int result = sRefCount.decrementAndGet();
            if (result < 0) {
                return;
            }
            // Dropping the interface makes any later getIBinder on this instance fetch it again.
            mIBinder = null;
            sInstances.remove(getClazz());
        }
    }

    /**
     * Example: with mIBinder null it fetches right away. With a live binder it returns the cached
     * one. With a dead binder, where pingBinder is false, it fetches again.
     */
    protected synchronized IBINDER getIBinder() {
        if (sContext == null) {
            return null;
        }
        if (mIBinder != null) {
            // IBINDER is cast to IInterface to reach asBinder, so the type returned by
            // onAsInterface must implement IInterface.
            if (!((IInterface) mIBinder).asBinder().pingBinder()) {
                mIBinder = getRemoteIBinder();
            }
        } else {
            mIBinder = getRemoteIBinder();
        }

        return mIBinder;
    }

    private IBINDER getRemoteIBinder() {
        Context context = sContext;
        if (context == null) {
            return null;
        }
        // Looks up the binder registered under getIBinderName in the action named by getActionKey,
        // the same name used with ASWAction.addService.
        IBinder ibinder = SWActionManager.getService(context, getActionKey(), getIBinderName());
        // Whatever getService returns is passed to onAsInterface unchanged.
        return onAsInterface(ibinder);
    }

    @SuppressWarnings("unchecked")
    private Class<MANAGER> getClazz() {
        // The runtime subclass is the key used in sInstances.
        return (Class<MANAGER>) this.getClass();
    }
}
