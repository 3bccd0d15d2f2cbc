/*
 * An abstract ContentProvider that hands its parameter, service, event and content-provider calls
 * to an implementation object through reflection. The ContentProvider onCreate runs initMethod
 * first, which builds that object from CLASS_IMPL and caches one Method handle per forwarded call.
 * It then calls the subclass hooks. Every forwarding method reads the shared mRunObject and its
 * cached handle, so these methods depend on onCreate having run. The typed getParameter and
 * setParameter overloads turn their values to and from strings and reuse the String versions.
 * getService goes straight through SWActionManager instead.
 */
package net.dortatra.jar.action;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import java.lang.reflect.Method;

import net.dortatra.jar.log.SWLogger;

/**
 * SWAction常用的功能说明
 * 基本功能
 * 1、SWAction创建;
 * 2、SWAction销毁;
 * 3、SWAction服务接口注册
 * 4、SWActionService服务接口获取（私有包含当前SWAction的）
 * 5、SWAction属性设置值获取
 * <p>
 * SWEvent之间通讯功能
 * 6、事件注册回调接口
 * 7、发送事件
 */
public abstract class ASWAction extends ContentProvider implements ISWActionManager {

    /**
     * Used in initMethod to report that the implementation object could not be created.
     */
    private final SWLogger log = SWLogger.getLogger(ASWAction.class);

    /**
     * Class name given to SWActionManager.newInstance, together with this provider's context, when
     * the implementation object is built.
     */
    private static final String CLASS_IMPL = "net.dortatra.impl.action/.core.SWActionImpl";
    /**
     * The implementation object that receives every forwarded call. It is null until initMethod
     * runs, and stays null if creation throws. In that case none of the Method fields below are
     * looked up, so they stay null as well.
     */
    private Object mRunObject;

    /**
     * Each Method field is set once by initMethod and holds the implementation method whose name
     * and parameter types match the forwarding method that uses it.
     */
    private Method mMakeParameter;

    private Method mSetDebug;

    /**
     * mGetParameter and mGetParameterCursor both resolve "getParameter", but by different
     * parameter lists: (String, String) for the string value and (String) for the Cursor form.
     */
    private Method mGetParameter;
    private Method mGetParameterExt;
    private Method mGetParameterCursor;
    private Method mSetParameter;
    private Method mSetParameterExt;
    private Method mMovParameter;
    private Method mDestroy;

    private Method mAddService;

    private Method mRegisterEventReceiver;
    private Method mUnregisterEventReceiver;
    private Method mRegisterEventReceiverByName;
    private Method mUnregisterEventReceiverByName;
    private Method mSendEvent;

    private Method mRegisterContentProvider;
    private Method mUnregisterContentProvider;

    private Method mOnCreate;

    private Method mQuery;
    private Method mGetType;
    private Method mInsert;
    private Method mDelete;
    private Method mUpdate;

    /**
     * Left null like the others until initMethod resolves "isAlive" with a single String
     * parameter.
     */
    private Method mIsAlive = null;

    /**
     * 通过setActionKey获取SWAction的key值
     * @return the actionKey.
     */
    public abstract String onSetActionKey();

    /**
     * 初始化自己要注册的服务
     */
    public abstract void onAddService();

    /**
     * app已经启动后，调用这个函数来使SWAction的相关动作初始化
     * @param context app的上下文
     */
    public abstract void onCreate(Context context);

    /**
     * 设置SWAction内部打印内容
     *
     * @param enable true允许输出，false不允许输出
     */
    public void setDebug(boolean enable) {
        // Forwards the flag as the only argument of the implementation's setDebug(boolean).
        SWActionManager.methodInvoke(mRunObject, mSetDebug, null, new Object[] {
            enable
        });
    }

    /**
     * 组合SWAction自身属性
     *
     * @param key The key that the value is stored under.
     * @return 组合成这个样子的字符串
     */
    public String makeParameter(String key) {
        // The key is passed unchanged, and the implementation's result is cast to String.
        return (String) SWActionManager.methodInvoke(mRunObject, mMakeParameter, true, new Object[] {
            key
        });
    }

    /**
     * 根据Name假定已注册的服务是否已经正常启动;
     *
     * @param actionKey actionKey名称;
     * @return true注册已注册的服务启动后的状态，false注册的服务也没有注册
     */
    public boolean isAlive(String actionKey) {
        // The result of the implementation's isAlive(String) is cast to Boolean and unboxed to the
        // returned boolean.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mIsAlive, null, new Object[] {
            actionKey
        });
    }

    /**
     * 根据Key取SWAction的属性设置来获取它的值
     *
     * @param key The key that the value is stored under.
     * @param defval The default value to return if this preference does not
     *        exist.
     * @return 属性值
     */
    public String getParameter(String key, String defval) {
        // The string getter that the boolean and int overloads below build on. The default is
        // passed through to the implementation together with the key.
        return (String) SWActionManager
                .methodInvoke(mRunObject, mGetParameter, true, new Object[] {
                    key, defval
                });
    }

    public Cursor getParameter(String key) {
        // Uses the single-String getParameter handle, so the implementation chooses the method by
        // argument count, not by return type.
        return (Cursor) SWActionManager.methodInvoke(mRunObject, mGetParameterCursor, true, new Object[] {
            key
        });
    }

    /**
     * 根据Key设置SWAction的属性
     *
     * 注意: 此功能应该只有有获取权限的SWAction才能进行设置, 一般SWSystem为全权限;
     *
     * @param key The key that the value is stored under.
     * @param value The value to be setParameter under the key
     * @return true已经成功设置，false未成功设置
     */
    public boolean setParameter(String key, String value) {
        // The string setter that the boolean and int setParameter overloads reduce to.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mSetParameter, true, new Object[] {
            key, value
        });
    }

    /**
     * 根据Key移除SWAction的属性
     *
     * 注意: 此功能应该只有有获取权限的SWAction才能进行设置, 一般SWSystem为全权限;
     *
     * @param key The key that the value is stored under.
     * @return true已经成功设置，false未成功设置
     */
    public boolean movParameter(String key) {
        // Removes the key through the implementation's movParameter(String), and unboxes its
        // Boolean result.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mMovParameter, true, new Object[] {
            key
        });
    }

    /**
     * SWAction将不再可以使用，当前次SWAction下获取的实例也将不可以使用
     * 此SWAction下的注册事件及内部服务也将从系统中移除
     */
    public void destroy() {
        // Null arguments match mDestroy, which was resolved with no parameter types.
        SWActionManager.methodInvoke(mRunObject, mDestroy, true, null);
    }

    /**
     * 获取其它启动完成的SWAction中提供的外部服务接口
     *
     * @param actionKey 启动完成的SWAction的名称
     * @param binderName actionKey下周被注册的服务的binder名称
     * @return 注册的接口
     */
    public IBinder getService(String actionKey, String binderName) {
        // This does not touch mRunObject. It asks SWActionManager with this provider's context, so
        // it does not rely on initMethod.
        return SWActionManager.getService(getContext(), actionKey, binderName);
    }

    /**
     * 注册自身SWAction内的外部服务，一般需要在onAddService回调中注册不然获取它的SWAction不会成功获取到
     *
     * @param binderName 自身SWAction下唯一标识
     * @param iBinder 这个名称相关的服务接口
     */
    public boolean addService(String binderName, IBinder iBinder) {
        // onCreate calls onAddService right after initMethod, so mAddService is already resolved
        // when subclasses register their services there.
        return (Boolean) SWActionManager
                .methodInvoke(mRunObject, mAddService, false, new Object[] {
                    binderName, iBinder
                });
    }

    /**
     * 此SWAction内部模块注册事件，事件分为本地接收和跨SWAction接收
     * 这里是动态注册，不论在onCreate之前还是之后都可以正常使用
     * @param receiver 接收者的监听动作回调
     * @param intentFilter 请使用codebase中定义的intent-filter常量
     * @return true或false;
     */
    public boolean registerEventReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Forwards to the (BroadcastReceiver, IntentFilter) overload held in
        // mRegisterEventReceiver.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mRegisterEventReceiver, true,
                new Object[] {
                    receiver, intentFilter
                });
    }

    /**
     * 此SWAction内部模块反注册事件，事件分为本地接收和跨SWAction接收
     * @param receiver 接收者的监听动作回调
     * @return true或false;
     */
    public boolean unregisterEventReceiver(BroadcastReceiver receiver) {
        // Removes a receiver passed to the BroadcastReceiver form of registerEventReceiver.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mUnregisterEventReceiver, true,
                new Object[] {
                    receiver
                });
    }

    /**
     * 此SWAction其中一个模块监听事件,在指定的SWAction条件下
     * 或者，可以在SWAction中注册来自模块同一个SWAction下的监听
     * 注意：本地接收事件时：
     * 1、filter请至少包含id和codebase的其中一个，否则时事件注册会 拖截其它SWAction的监听；
     * 2、id相同的情况下，系统只取其中一个id为期匹配项目；
     * 3、codebase也相同的情况下，系统只取其中一个codebase为期匹配项目；
     * 4、codebase或id为空时 ，系统不会取个中的一个，都为空时时事件注册不成功；
     *
     * @param codebase if null, then any codebase can receive this event, that's mean that any SWAction Can be the receiver of this event;
     * @param intentFilter also equal to (id + type); id if null, then the event id is equal to the BroadcastReceiver instance, and type can't be null;
     * @return true或false;
     */
    public boolean registerEventReceiver(String codebase, IntentFilter intentFilter) {
        // Uses a separate handle resolved with (String, IntentFilter), so a codebase-keyed
        // registration never reaches the receiver-keyed implementation method.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mRegisterEventReceiverByName,
                true, new Object[] {
                    codebase, intentFilter
                });
    }

    /**
     * 此SWAction其中一个模块反监听事件,在指定的SWAction条件下
     * @param codebase if null, then any codebase can receive this event, that's mean that any SWAction Can be the receiver of this event;
     * @return true或false;
     */
    public boolean unregisterEventReceiver(String codebase) {
        // Counterpart of the codebase form of registerEventReceiver. It uses the handle resolved
        // with a single String.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mUnregisterEventReceiverByName,
                true, new Object[] {
                    codebase
                });
    }

    /**
     * 事件可以通过SWEvent.make()来获取
     * 调用 SWEvent.setSofar() 来确定是否跨SWAction的事件;
     * 如果不需要接收返回值， SWEvent.setNoReturn() 不需要等待接收者的返回值;
     * 一般情况下请不要设置 SWEvent.setNoReturn() 当然是因为无法获取最终发送结果;
     * 注意：
     * 1、只有跨SWAction之间的事件才可以调用 SWEvent.setNoReturn()
     * 2、必须要存在本地接收或远程接收者时，才能通信;
     *
     * @param intent which constructed of SWEvent.make();
     * @return true或false;
     */
    public boolean sendEvent(Intent intent) {
        // The intent is passed unchanged to the implementation's sendEvent(Intent). The result is
        // unboxed to boolean.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mSendEvent, true, new Object[] {
            intent
        });
    }

    /**
     * 类似注册通信事件;
     * @param codebase Binder所在SWAction的名称, 如果为空, 则可以跨任意的SWAction;
     * @param intentFilter Binder的唯一标识, 通过binder接口的name;
     * @return true或false;
     */
    public boolean registerContentProvider(String codebase, IntentFilter intentFilter) {
        // Same argument shape as the codebase form of registerEventReceiver, but it is sent to the
        // implementation's registerContentProvider.
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mRegisterContentProvider, true,
                new Object[] {
                    codebase, intentFilter
                });
    }

    /**
     * 注销标识指定的content provider;
     * @param codebase;
     * @return true或false;
     */
    public boolean unregisterContentProvider(String codebase) {
        // Forwards the codebase to the implementation's unregisterContentProvider(String).
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mUnregisterContentProvider,
                true, new Object[] {
                    codebase
                });
    }

    /**
     * The default travels as its string form. If the string getter returns null, defval is used.
     * Otherwise Boolean.valueOf gives true only for "true" in any letter case, so a stored "1" or
     * "yes" reads as false, not as defval.
     */
    @Override
    public boolean getParameter(String key, boolean defval) {
        String v = getParameter(key, String.valueOf(defval));
        if (v == null) {
            return defval;
        }
        return Boolean.valueOf(v);
    }

    /**
     * The default travels as its string form. A null result gives defval. Integer.valueOf turns
     * "42" into 42. Text such as "abc", or a number outside the int range, throws, and the catch
     * returns defval.
     */
    @Override
    public int getParameter(String key, int defval) {
        String v = getParameter(key, String.valueOf(defval));
        if (v == null) {
            return defval;
        }
        try {
            return Integer.valueOf(v);
        } catch (Exception e) {
            return defval;
        }
    }

    /**
     * Stores the value as "true" or "false", which the boolean getParameter overload reads back
     * with Boolean.valueOf.
     */
    @Override
    public boolean setParameter(String key, boolean value) {
        return setParameter(key, String.valueOf(value));
    }

    /**
     * Stores the value in decimal form, for example 7 as "7", which the int getParameter overload
     * parses back.
     */
    @Override
    public boolean setParameter(String key, int value) {
        return setParameter(key, String.valueOf(value));
    }

    /**
     * All four strings go unchanged to the implementation's four-String setParameterExt.
     */
    @Override
    public boolean setParameterExt(String key, String value, String encryptMode, String src) {
        return (Boolean) SWActionManager.methodInvoke(mRunObject, mSetParameterExt, false, new Object[] {
            key, value, encryptMode, src
        });
    }

    /**
     * Forwards key, default and encryptMode to the three-String getParameterExt.
     */
    @Override
    public String getParameterExt(String key, String defval, String encryptMode) {
        return (String) SWActionManager.methodInvoke(mRunObject, mGetParameterExt, true, new Object[] {
            key, defval, encryptMode
        });
    }

    /**
     * The order of these steps matters. initMethod has to run first, because everything after it
     * uses mRunObject and the cached handles. onAddService runs before the implementation's own
     * onCreate, so the services it registers are in place when the implementation starts. The
     * subclass onCreate(Context) runs last. The return value is the implementation's result.
     */
    @Override
    public boolean onCreate() {
        initMethod();
        onAddService();
        boolean b = (Boolean) SWActionManager.methodInvoke(mRunObject, mOnCreate, true, null);
        onCreate(getContext());
        return b;
    }

    /**
     * query, getType, insert, delete and update pass their ContentProvider arguments unchanged to
     * implementation methods that were resolved with the same parameter types.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return (Cursor) SWActionManager.methodInvoke(mRunObject, mQuery, null, new Object[] {
            uri, projection, selection, selectionArgs, sortOrder
        });
    }

    @Override
    public String getType(Uri uri) {
        return (String) SWActionManager.methodInvoke(mRunObject, mGetType, null, new Object[] {
            uri
        });
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return (Uri) SWActionManager.methodInvoke(mRunObject, mInsert, null, new Object[] {
            uri, values
        });
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The Integer from the implementation is unboxed to the row count that
        // ContentProvider.delete returns.
        return (Integer) SWActionManager.methodInvoke(mRunObject, mDelete, null, new Object[] {
            uri, selection, selectionArgs
        });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As with delete, the implementation's Integer result is unboxed to the int update count.
        return (Integer) SWActionManager.methodInvoke(mRunObject, mUpdate, null, new Object[] {
            uri, values, selection, selectionArgs
        });
    }

    /**
     * Builds the implementation object and resolves every Method field. Only onCreate calls it,
     * and it runs before the subclass hooks.
     */
    private void initMethod() {
        try {
            // The implementation is built through a (Context, String) constructor. The String is
            // the key from onSetActionKey, so subclasses must be able to return their key this
            // early.
            mRunObject = SWActionManager.newInstance(getContext(), CLASS_IMPL, new Class[] {
                Context.class, String.class
            }, new Object[] {
                getContext(), onSetActionKey()
            });
        } catch (Exception e) {
            log.e("cann't find 'SWAction' impl");
            e.printStackTrace();
            mRunObject = null;
        }
        // Method lookup is skipped when there is no implementation object, which leaves every
        // handle null.
        if (mRunObject != null) {
            // Each lookup uses the exact parameter types that the matching forwarding method
            // passes. The primitive boolean.class matches setDebug(boolean) rather than a Boolean
            // parameter.
            mSetDebug = SWActionManager.getMethodNoException(mRunObject, "setDebug", new Class[] {
                boolean.class,
            });
            mMakeParameter = SWActionManager.getMethodNoException(mRunObject, "makeParameter",
                    new Class[] {
                        String.class,
                    });
            mGetParameter = SWActionManager.getMethodNoException(mRunObject, "getParameter",
                    new Class[] {
                            String.class, String.class,
                    });
            mGetParameterExt = SWActionManager.getMethodNoException(mRunObject, "getParameterExt",
                    new Class[] {
                            String.class, String.class, String.class,
                    });
            // Same name as mGetParameter, told apart only by its single String parameter.
            mGetParameterCursor = SWActionManager.getMethodNoException(mRunObject, "getParameter",
                    new Class[] {
                            String.class,
                    });
            mSetParameter = SWActionManager.getMethodNoException(mRunObject, "setParameter",
                    new Class[] {
                            String.class, String.class,
                    });
            mSetParameterExt = SWActionManager.getMethodNoException(mRunObject, "setParameterExt",
                    new Class[] {
                            String.class, String.class, String.class, String.class,
                    });
            mMovParameter = SWActionManager.getMethodNoException(mRunObject, "movParameter",
                    new Class[] {
                            String.class,
                    });
            // Null parameter types select the no-argument destroy().
            mDestroy = SWActionManager.getMethodNoException(mRunObject, "destroy", null);

            mAddService = SWActionManager.getMethodNoException(mRunObject, "addService",
                    new Class[] {
                            String.class, IBinder.class
                    });

            mRegisterEventReceiver = SWActionManager.getMethodNoException(mRunObject,
                    "registerEventReceiver", new Class[] {
                            BroadcastReceiver.class, IntentFilter.class,
                    });
            mUnregisterEventReceiver = SWActionManager.getMethodNoException(mRunObject,
                    "unregisterEventReceiver", new Class[] {
                        BroadcastReceiver.class,
                    });

            // The same method names as mRegisterEventReceiver and mUnregisterEventReceiver,
            // resolved here with a String first parameter for the codebase forms.
            mRegisterEventReceiverByName = SWActionManager.getMethodNoException(mRunObject,
                    "registerEventReceiver", new Class[] {
                            String.class, IntentFilter.class,
                    });

            mUnregisterEventReceiverByName = SWActionManager.getMethodNoException(mRunObject,
                    "unregisterEventReceiver", new Class[] {
                        String.class,
                    });

            mSendEvent = SWActionManager.getMethodNoException(mRunObject, "sendEvent",
                    new Class[] {
                        Intent.class,
                    });

            mRegisterContentProvider = SWActionManager.getMethodNoException(mRunObject,
                    "registerContentProvider", new Class[] {
                            String.class, IntentFilter.class,
                    });
            mUnregisterContentProvider = SWActionManager.getMethodNoException(mRunObject,
                    "unregisterContentProvider", new Class[] {
                        String.class,
                    });
            // The implementation's no-argument onCreate, which ASWAction.onCreate() calls between
            // onAddService and onCreate(Context).
            mOnCreate = SWActionManager.getMethodNoException(mRunObject, "onCreate", null);

            // String[].class is needed for projection and selectionArgs so the lookup matches the
            // array parameters.
            mQuery = SWActionManager.getMethodNoException(mRunObject, "query", new Class[] {
                    Uri.class, String[].class, String.class, String[].class, String.class,
            });

            mGetType = SWActionManager.getMethodNoException(mRunObject, "getType", new Class[] {
                Uri.class,
            });

            mInsert = SWActionManager.getMethodNoException(mRunObject, "insert", new Class[] {
                    Uri.class, ContentValues.class,
            });

            mDelete = SWActionManager.getMethodNoException(mRunObject, "delete", new Class[] {
                    Uri.class, String.class, String[].class,
            });

            mUpdate = SWActionManager.getMethodNoException(mRunObject, "update", new Class[] {
                    Uri.class, ContentValues.class, String.class, String[].class,
            });

            // Resolved last. isAlive(String) stays null until this line runs.
            mIsAlive = SWActionManager.getMethodNoException(mRunObject, "isAlive", new Class[] {
                String.class,
            });

        }
    }
}
