package net.dortatra.jar.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 这个类是远程IBinder的管理类, 负责接口的创建和接口的注册
 *
 * 注意子类的创建方法如{@link #getInstance},可通过代理设计模式来重写实现
 */
public abstract class ASWDynamicManager<MANAGER, IBINDER> {

    /**
     * One counter is shared by every subclass. It rises only when getInstance builds a new
     * instance, not on each lookup, and destroy lowers it.
     */
    private static AtomicInteger sRefCount = new AtomicInteger(0);
    // class -> ASWDynamicManager
    private static HashMap<Class<?>, ASWDynamicManager<?, ?>> sInstances = new HashMap<Class<?>, ASWDynamicManager<?, ?>>();
    private ServiceConnection mServiceConnection;
    // True from bindService until the connection arrives, so that getIBinder waits for it.
    private volatile boolean mConnecting;
    /**
     * This is shared by all subclasses. Only the first constructor's application context is kept,
     * so no Activity is held beyond its lifetime.
     */
    private static Context sContext;

    volatile protected IBINDER mIBinder = null;

    /**
     * 设置用于绑定远程Service的Intent
     * @param intent 空的Intent
     * @return 用于bindService的Intent，为null时不进行绑定
     */
    protected abstract Intent setServiceIntent(Intent intent);

    /**
     * Bind远程Service后，将返回的IBinder转换为IBINDER接口
     * @param ibinder 远程Service的IBinder
     * @return 强转后的IBINDER接口
     */
    protected abstract IBINDER onAsInterface(IBinder ibinder);

    /**
     * 只保存context的ApplicationContext
     * @param context {@link Context}
     */
    protected ASWDynamicManager(Context context) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        // This calls the subclass hooks setServiceIntent and onAsInterface before the subclass
        // constructor body runs, so they must not rely on subclass fields. bindService connects
        // asynchronously, so mIBinder is normally still null right after construction.
        getIBinder();
    }

    /**
     * 具体的MANAGER类型中可以重写这个方法，但建议实现代码和这里保持一致
     * 此方法默认实现了单例，如果想不使用引用计数功能, 请重写此方法并使其实现直接new即可;
     *  这样{@link #destroy()}将失效，直到进程退出前其服务并不会被断开;
     * @param context 实例化对象
     * @param clz MANAGER实现类，通过反射进行实例化
     * @return 实例
     */
    protected synchronized static ASWDynamicManager<?, ?> getInstance(Context context, Class<?> clz) {
        ASWDynamicManager<?, ?> instance = sInstances.get(clz);
        if (instance == null) {
            try {
                instance = (ASWDynamicManager<?, ?>) SWActionManager.newInstance(null, clz.getName(), new Class[] {
                    Context.class
                }, new Object[] {
                    context
                });
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            sRefCount.incrementAndGet();
            sInstances.put(clz, instance);
        }
        return instance;
    }

    /**
     * 可选性释放
     * 注意，防止new时没有重写新的单例方法，导致其它实例unbind Service，实例被销毁后无法获得正确的值
     * */
    public synchronized void destroy() {
        // getInstance guards the map with the class lock. Only the cached instance is counted, so
        // a destroy too many lowers no counter.
        synchronized (ASWDynamicManager.class) {
            if (sInstances.get(getClazz()) != this) {
                return;
            }
            int result = sRefCount.decrementAndGet();
            if (result < 0) {
                return;
            }
            sInstances.remove(getClazz());
        }
        if (this.mServiceConnection != null && sContext != null) {
            sContext.unbindService(mServiceConnection);
        }
    }

    protected synchronized IBINDER getIBinder() {
        if (sContext == null) {
            return null;
        }
        if (mIBinder != null) {
            // A cached proxy whose remote process has died fails the ping and is replaced by a
            // fresh bind.
            if (!((IInterface) mIBinder).asBinder().pingBinder()) {
                mIBinder = getRemoteIBinder();
            }
        } else if (!mConnecting) {
            mIBinder = getRemoteIBinder();
        }

        return mIBinder;
    }

    private IBINDER getRemoteIBinder() {
        Context context = sContext;
        if (mServiceConnection != null && context != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, and that is ignored here. The old connection and its binder are dropped so
                // that rebinding does not stack connections or return a dead binder.
                context.unbindService(mServiceConnection);
            } catch (Exception e) {
            }
            mServiceConnection = null;
            mIBinder = null;
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName serviceName) {
                // This is cleared so that the next getIBinder call binds again.
                mIBinder = null;
            }

            @Override
            public void onServiceConnected(ComponentName serviceName, IBinder service) {
                mIBinder = onAsInterface(service);
                mConnecting = false;
            }

        };

        Intent intent = new Intent();
        intent = setServiceIntent(intent);
        if (context != null && intent != null) {
            mConnecting = true;
            if (!context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                // This is cleared so that destroy does not unbind a connection that was never
                // registered.
                mServiceConnection = null;
                mIBinder = null;
                mConnecting = false;
            }
        }

        return mIBinder;
    }

    @SuppressWarnings("unchecked")
    private Class<MANAGER> getClazz() {
        return (Class<MANAGER>) this.getClass();
    }
}
