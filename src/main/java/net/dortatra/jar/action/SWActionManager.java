/*
 * Wraps an implementation object built by reflection from the component string CLASS_IMPL and
 * forwards parameter, event and binder-registration calls to it through Method handles resolved
 * once in the constructor. The instance is a reference-counted singleton: each createInstance adds
 * one reference and each matching destroy removes one, and the implementation is destroyed when
 * the count reaches zero. Every forwarding call returns a fixed fallback value when the
 * implementation or the method is missing, or when the call throws. Static helpers cover field,
 * method and constructor lookups across class loaders; binder lookup through the hidden
 * ServiceManager, with a provider query to start the publisher; an explicit intent to the modify
 * service; calling-permission checks; and stopping or killing a process found in the
 * running-process list.
 */
package net.dortatra.jar.action;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.dortatra.jar.log.SWLogger;

/**
 * SWActionManager是一个Action管理类, 主要用于管理Action的生命周期
 *
 */
public final class SWActionManager implements ISWActionManager {
    /** SWActionManagerImpl实现类 */
	private static final String CLASS_IMPL = "net.dortatra.impl.action/.manager.SWActionManagerImpl";
	/**
	 * Flattened "package/.class" component used by commitAndPush; unflattenFromString expands the
	 * leading dot against the package, giving class
	 * net.dortatra.impl.action.service.SWModifyService.
	 */
	private static final String CLASS_MODIFY_SERVICE = "net.dortatra.impl.action/.service.SWModifyService";
    /**
     * Shared singleton and its reference count; both are changed only while holding the class
     * lock, in createInstance (static synchronized) and in destroy.
     */
    private static SWActionManager sActionManager = null;
    private static AtomicInteger sRefCount = new AtomicInteger(0);
    /**
     * Implementation instance; null when construction failed, in which case every Method field
     * below stays null and each forwarded call returns its fallback.
     */
    private Object mObject;
    /**
     * Application context, used by the instance getService; holding it rather than the caller's
     * context keeps the singleton from referencing a shorter-lived context.
     */
    private Context mContext;
    private static final SWLogger log = SWLogger.getLogger(SWActionManager.class);
    
    /**
     * Handles looked up once per manager; each is null when the implementation lacks that exact
     * signature, and methodInvoke then returns the fallback without calling anything.
     */
    private Method mDestroy = null;
    private Method mAddService = null;
    private Method mIsAlive = null;
    private Method mGetParameter = null;
    private Method mGetParameterCursor = null;
    private Method mGetParameterExt = null;
    private Method mSetParameter = null;
    private Method mSetParameterExt = null;
    private Method mMovParameter = null;
    private Method mSendEvent = null;
    private Method mRegisterEventReceiver = null;
    private Method mUnregisterEventReceiver = null;

	private SWActionManager(Context context) {
		try {
			
			mContext = context.getApplicationContext();
			// newInstance first tries this app's class loader and only then loads the code from
			// the named package, after a signature or system-image check; the constructor must
			// declare exactly (Context, String).
			mObject = newInstance(context, CLASS_IMPL, new Class[] {Context.class, String.class}, new Object[] {context, null});
		} catch (Exception e) {
			log.e("cann't find 'SWActionManager' impl");
			e.printStackTrace();
			mObject = null;
		}
		
		// Lookups are skipped when construction failed, since getMethodNoException returns null
		// for a null object anyway and the fields already default to null.
		if(mObject != null) {
			mDestroy = getMethodNoException(mObject, "destroy", null);
			mAddService = getMethodNoException(mObject, "addService", new Class[] {String.class, IBinder.class});
			mIsAlive = getMethodNoException(mObject, "isAlive", new Class[] {String.class});
			mGetParameter = getMethodNoException(mObject, "getParameter", new Class[] {String.class, String.class});
			// Same name as the two-argument getParameter; the single String parameter selects the
			// overload that returns a Cursor.
			mGetParameterCursor = getMethodNoException(mObject, "getParameter", new Class[] {String.class});
			mGetParameterExt = getMethodNoException(mObject, "getParameterExt", new Class[] {String.class, String.class, String.class});
			mSetParameter = getMethodNoException(mObject, "setParameter", new Class[] {String.class, String.class});
			mSetParameterExt = getMethodNoException(mObject, "setParameterExt", new Class[] {String.class, String.class, String.class, String.class});
			mMovParameter = getMethodNoException(mObject, "movParameter", new Class[] {String.class});
			mSendEvent = getMethodNoException(mObject, "sendEvent", new Class[] {Intent.class});
			mRegisterEventReceiver = getMethodNoException(mObject, "registerEventReceiver", new Class[] {BroadcastReceiver.class, IntentFilter.class});
			mUnregisterEventReceiver = getMethodNoException(mObject, "unregisterEventReceiver", new Class[] {BroadcastReceiver.class});
			
		}
	}
    
    /**
     * 创建SWActionManager对象
     * 
     * @param context
     *            应用程序上下文对象
     * @return SWActionManager对象
     */
	public static synchronized SWActionManager createInstance(Context context) {
		// Only the first call uses its context; later calls ignore their argument and return the
		// existing manager.
		if(sActionManager == null) {
			sActionManager = new SWActionManager(context);
		}
		// Counted on every call, including the first, so each createInstance needs one matching
		// destroy before the implementation is torn down.
		sRefCount.incrementAndGet();
		return  sActionManager;
	}
	
	/**
	 * 销毁SWActionManager对象
	 */
	@Override
	public synchronized void destroy() {
		// Only the current manager is counted, so a destroy too many changes nothing. When the
		// count reaches zero the impl is destroyed and the next createInstance builds a new manager.
		synchronized(SWActionManager.class) {
			if(sActionManager != this) {
				return;
			}
			int result = sRefCount.decrementAndGet();
			if(result <= 0) {
				// Any return value or failure of the implementation's destroy is discarded;
				// methodInvoke prints an exception and returns null.
				methodInvoke(mObject, mDestroy, null, null);
				sActionManager = null;
			}
		}
	}  
	
	 /**
     * 从Action管理对象中获取对应Action的binder
     * 
     * @param actionKey
     *            action名称
     * @param binderName
     *            binder名称
     * @return binder
     */
	@Override
	public IBinder getService(String actionKey, String binderName) {
		// Uses the stored application context so the provider query in the static variant works
		// whichever context created the manager.
		return getService(mContext, actionKey, binderName);
	}
    
	/**
	 * Looks the binder up through the reflected ServiceManager.getService; when that handle is
	 * null, no lookup happens and null is returned. With a null actionKey the first lookup result
	 * is returned as is. Otherwise a live binder (pingBinder true) is returned at once; a missing
	 * or dead one leads to a provider query and a single second lookup.
	 */
	public static IBinder getService(Context ctx, String actionKey, String binderName) {
		IBinder binder = null;

		if(sGetService != null) {
			try {
				binder = (IBinder)sGetService.invoke(null, binderName);
				if(actionKey != null) {
					if(binder == null || !binder.pingBinder()) {
						// querying the provider starts the process that publishes the binder
						String uri = SW_PROVIDER_URI_PREFIX + actionKey;
						ctx.getContentResolver().getType(Uri.parse(uri));
					} else {
						return binder;
					}
				} else {
					
					return binder;
				}
				
				// Only one retry: if the publisher has not registered yet, this can still yield
				// null or a dead binder.
				binder = (IBinder)sGetService.invoke(null, binderName);
				
			} catch (Exception e) {
				// Reached when a lookup, the ping or the provider query throws; one plain lookup
				// is tried, and if that also throws the last value held, possibly null, is
				// returned.
				try{
					binder = (IBinder)sGetService.invoke(null, binderName);
				}catch(Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		return binder;
	}
	
	 /**
     * 获取应用参数
     * 
     * @param key
     *            参数名称
     * @param defval
     *            默认值，当参数不存在时返回此值
     * @return 参数的值
     */
	@Override
    public String getParameter(String key, String defval) {
		// defval is passed to the implementation and is also the fallback when the call cannot be
		// made.
		return (String)methodInvoke(mObject, mGetParameter, defval, new Object[]{key, defval});
    }
	
	/**
     * 获取应用参数
     * 
     * @param key
     *            参数名称
     * @return 参数的值
     */
	@Override
    public Cursor getParameter(String key) {
		// Null when the implementation or this overload is unavailable, or the call throws.
		return (Cursor)methodInvoke(mObject, mGetParameterCursor, null, new Object[]{key});
    }
   
    
	/**
     * 设置应用参数
     * 
     * @param key
     *            参数名称
     * @param value
     *            参数的值
     * @return 是否成功
     */
	@Override
	public boolean setParameter(String key, String value) {
		// Returns false when the implementation or method is unavailable or the call throws;
		// sendEvent, registerEventReceiver, unregisterEventReceiver, movParameter, addService and
		// isAlive use the same fallback.
		return (Boolean)methodInvoke(mObject, mSetParameter, false, new Object[]{key, value});
	}
	
	
	/** 
	 * 移除应用参数
	 * 
     * @param key
     *            参数名称
     * @return 是否成功
     */
	@Override
	public boolean movParameter(String key) {
		return (Boolean)methodInvoke(mObject, mMovParameter, false, new Object[]{key});
	}
	
	/**
     * 发送应用事件
     * 
     * @param intent
     *            事件
     * @return 是否成功
     */
	@Override
    public boolean sendEvent(Intent intent) {
		return (Boolean)methodInvoke(mObject, mSendEvent, false, new Object[]{intent});
    }

	/**
     * 注册应用事件接收器
     * 
     * @param receiver
     *            事件接收器
     * @param intentFilter
     *            事件过滤器
     * @return 是否成功
     */
	@Override
    public boolean registerEventReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		return (Boolean)methodInvoke(mObject, mRegisterEventReceiver, false, new Object[]{receiver, intentFilter});
    }
    
	/**
     * 反注册应用事件接收器
     * 
     * @param receiver
     *            事件接收器
     * @return 是否成功
     */
	@Override
    public boolean unregisterEventReceiver(BroadcastReceiver receiver){
		return (Boolean)methodInvoke(mObject, mUnregisterEventReceiver, false, new Object[]{receiver});
    }
    
	/**
     * 获取应用参数
     * 
     * @param key
     *            参数名称
     * @param defval
     *            默认值，当参数不存在时返回此值
     * @return 参数的值
     */
	@Override
    public boolean getParameter(String key, boolean defval) {
        // The default is passed down as the text "true" or "false". Boolean.valueOf is true only
        // for "true" in any letter case, so a stored "1" yields false rather than defval.
        String val = getParameter(key, String.valueOf(defval));
        if(val == null) return defval;
        return Boolean.valueOf(val);
    }
    
    /**
     * 获取应用参数
     * 
     * @param key
     *            参数名称
     * @param defval
     *            默认值，当参数不存在时返回此值
     * @return 参数的值
     */
	@Override
    public int getParameter(String key, int defval) {
        // The default travels as text, for example "5"; a stored "12" gives 12, while non-numeric
        // or out-of-range text such as "abc" or "99999999999" gives defval.
        String val = getParameter(key, String.valueOf(defval));
        if(val == null) return defval;
        try{
        	return Integer.valueOf(val);
        }catch(Exception e) {
        	return defval;
        }
    }
    
    /**
     * 设置应用参数
     * 
     * @param key
     *            参数名称
     * @param value
     *            参数的值
     * @return 是否成功
     */
	@Override
    public boolean setParameter(String key, boolean value) {
        // Stored as the text "true" or "false", which the boolean getParameter reads back.
        return setParameter(key, String.valueOf(value));
    }
    
    /**
     * 设置应用参数
     * 
     * @param key
     *            参数名称
     * @param value
     *            参数的值
     * @return 是否成功
     */
	@Override
    public boolean setParameter(String key, int value) {
    	// Stored as decimal text, for example 42 becomes "42", which the int getParameter parses.
    	return setParameter(key, String.valueOf(value));
    }
  
    /**
	 * 获取对象中的字段内容
	 * 
	 * @param object
	 * @param fieldName
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static Object getField(Object object, String fieldName) 
			throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		
	    // Public fields, inherited ones included, are found first. Otherwise only fields declared
	    // on the runtime class itself are searched, so a private field of a superclass ends in
	    // NoSuchFieldException.
	    Class<?> clz = object.getClass();
	    Field field = null;
	    try {
	    	field = clz.getField(fieldName);
	    } catch(Exception e) {
	    	field = clz.getDeclaredField(fieldName);
	    	if(!field.isAccessible()) {
	    		field.setAccessible(true);
	    	}
	    }
	    
	    return field.get(object);
	}
	
	/**
	 * 获取类中的静态字段内容
	 * 
	 * @param className
	 * @param fieldName
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException 
	 * @throws ClassNotFoundException 
	 * @throws NameNotFoundException 
	 */
	public static Object getStaticField(String className, String fieldName)
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException, PackageManager.NameNotFoundException {
		
		// A null context makes the lookup use Class.forName with this class's own loader.
		return getStaticField(null, className, fieldName);
	}
    
    /**
     * 获取类中的静态字段内容
     * 
     * @param context
     * @param componentName
     * @param fieldName
     * @return
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws NameNotFoundException
     */
	public static Object getStaticField(Context context, String componentName, String fieldName) 
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException, PackageManager.NameNotFoundException {
		// Accepts either "package/class" or a plain class name; unflattenFromString returns null
		// when there is no '/', so "libcore.io.Libcore" is used directly as the class name.
		ComponentName cn = ComponentName.unflattenFromString(componentName);
		String className;
		if(cn != null) {
			className = cn.getClassName();
		} else {
			className = componentName;
		}
		
		Class<?> clz;
		if(context == null) {
			clz = Class.forName(className);
		} else {
			try {
				// This app's loader is tried first; the other package's code is loaded only when
				// the name gave a package, and a plain name that fails rethrows.
				clz = context.getClassLoader().loadClass(className);
			} catch(ClassNotFoundException e) {
				if(cn == null) {
					throw e;
				}
				
				// CONTEXT_INCLUDE_CODE lets the returned context's class loader load that
				// package's classes into this process.
				Context remoteContext = context.createPackageContext(cn.getPackageName(),
					  											    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
				clz = remoteContext.getClassLoader().loadClass(className);
			}
		}
	    
	    Field field = null;
	    try {
	    	field = clz.getField(fieldName);
	    } catch(Exception e) {
	    	field = clz.getDeclaredField(fieldName);
	    	if(!field.isAccessible()) {
	    		field.setAccessible(true);
	    	}
	    }
	    
	    // For a static field the object argument is ignored; clz is passed only to fill the
	    // parameter.
	    return field.get(clz);
	}
	
	/**
	 * 调用类方法
	 * 
	 * @param object
	 * @param methodName
	 * @param argsClass
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethod(Object object, String methodName, Class<?>[] argsClass, Object[] args)
			throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Same public-then-declared lookup as getField. argsClass must match exactly, so primitive
		// parameters need int.class, as kill passes. Exceptions thrown by the target arrive
		// wrapped in InvocationTargetException.
		Class<?> clz = object.getClass();
		Method method = null;
	    try {
	    	method = clz.getMethod(methodName, argsClass);
	    } catch(Exception e) {
	    	method = clz.getDeclaredMethod(methodName, argsClass);
	    	if(!method.isAccessible()) {
	    		method.setAccessible(true);
	    	}
	    }
	    return method.invoke(object, args);
	}
	
	/**
	 * 调用静态方法
	 * 
	 * @param context
	 * @param componentName
	 * @param methodName
	 * @param argsClass
	 * @param args
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NameNotFoundException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static Object invokeStaticMethod(Context context, String componentName, String methodName, 
	        Class<?>[] argsClass, Object[] args) throws ClassNotFoundException, PackageManager.NameNotFoundException, 
	        NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Class loading follows getStaticField: this app's loader first, the named package's code
		// only for a "package/class" name.
		ComponentName cn = ComponentName.unflattenFromString(componentName);
		String className;
		if(cn != null) {
			className = cn.getClassName();
		} else {
			className = componentName;
		}
		
		Class<?> clz;
		if(context == null) {
			clz = Class.forName(className);
		} else {
			try {
				clz = context.getClassLoader().loadClass(className);
			} catch(ClassNotFoundException e) {
				if(cn == null) {
					throw e;
				}
				
				Context remoteContext = context.createPackageContext(cn.getPackageName(),
					  											    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
				clz = remoteContext.getClassLoader().loadClass(className);
			}
		}
	    
	    Method method = null;
	    try {
	    	method = clz.getMethod(methodName, argsClass);
	    } catch(Exception e) {
	    	method = clz.getDeclaredMethod(methodName, argsClass);
	    	if(!method.isAccessible()) {
	    		method.setAccessible(true);
	    	}
	    }
	    // The receiver is ignored for a static method; a non-static method found here would fail,
	    // because clz is not an instance of its class.
	    return method.invoke(clz, args);
	}
	
	/**
	 * 初始化实例化对象
	 * 
	 * @param context
	 * @param componentName
	 * @param argsClass
	 * @param args
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NameNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static Object newInstance(Context context, String componentName, Class<?>[] argsClass, Object[] args) 
	        throws ClassNotFoundException, PackageManager.NameNotFoundException, NoSuchMethodException, InstantiationException, 
	        IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		ComponentName cn = ComponentName.unflattenFromString(componentName);
		String className;
		if(cn != null) {
			className = cn.getClassName();
		} else {
			className = componentName;
		}
		
		Class<?> clz;
		if(context == null) {
			clz = Class.forName(className);
		} else {
			try {
				clz = context.getClassLoader().loadClass(className);
			} catch(ClassNotFoundException e) {
				if(cn == null) {
					throw e;
				}
				
				// Another package's code is run only when that package is signed like this app or
				// belongs to the system image.
				PackageManager pm = context.getPackageManager();
				// The signatures are compared first; only when they differ does getApplicationInfo
				// run, and it throws NameNotFoundException if that package is not installed.
				if(pm.checkSignatures(context.getPackageName(), cn.getPackageName()) != PackageManager.SIGNATURE_MATCH
						&& (pm.getApplicationInfo(cn.getPackageName(), 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					throw new SecurityException("untrusted package " + cn.getPackageName());
				}
				Context remoteContext = context.createPackageContext(cn.getPackageName(),
					  											    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
				clz = remoteContext.getClassLoader().loadClass(className);
			}
		}
	    
	    Constructor<?> cons = null;
	    try {
	    	// getConstructor finds public constructors only; a non-public one is reached through
	    	// getDeclaredConstructor and made accessible.
	    	cons = clz.getConstructor(argsClass);
	    } catch(Exception e) {
	    	cons = clz.getDeclaredConstructor(argsClass);
	    	if(!cons.isAccessible()) {
	    		cons.setAccessible(true);
	    	}
	    }
	    return cons.newInstance(args);
	}
	
    public static boolean isInstance(Object object, Class<?> clazz) {
    	// False for a null object.
    	return clazz.isInstance(object);
    }
    
	/**
	 * 获取远程对象
	 * 
	 * @param context
	 * @param componentName
	 * @param argsClass
	 * @param args
	 * @return
	 * @throws NameNotFoundException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
    public static Object getRemoteObject(Context context, String componentName, Class<?>[] argsClass, Object[] args) 
            throws PackageManager.NameNotFoundException, ClassNotFoundException, NoSuchMethodException, InstantiationException, 
            IllegalAccessException, IllegalArgumentException, InvocationTargetException  {
		// Unlike newInstance, this always loads from the named package's context and never tries
		// this app's loader; it requires a context and a "package/class" name, or throws
		// IllegalArgumentException.
		ComponentName cn = ComponentName.unflattenFromString(componentName);
		if(context == null || cn == null){
			throw new IllegalArgumentException();
		}
		
		Context remoteContext = context.createPackageContext(cn.getPackageName(),
				  											Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
		Class<?> clz  = remoteContext.getClassLoader().loadClass(cn.getClassName());
	    
	    Constructor<?> cons = null;
	    try {
	    	cons = clz.getConstructor(argsClass);
	    } catch(Exception e) {
	    	cons = clz.getDeclaredConstructor(argsClass);
	    	if(!cons.isAccessible()) {
	    		cons.setAccessible(true);
	    	}
	    }
	    return cons.newInstance(args);
	}
	
	
	/**
	 * 获取Method
	 * 
	 * @param object 
	 * @param methodName
	 * @param argsClass
	 * @return
	 */
    public static Method getMethodNoException(Object object, String methodName, Class<?>[] argsClass) {
    	// The target can be a Class, a class name loaded with Class.forName, or any other object
    	// whose runtime class is searched; a name that cannot be loaded yields null.
    	if(object == null) return null;
    	Class<?> clazz = null;
    	if(object instanceof Class) {
    		clazz = (Class<?>)object;
    	} else if(object instanceof String) {
    		try {
    			clazz = Class.forName((String)object);
    		}catch(Exception e) {
    			
    		}
    	} else {
    		clazz = object.getClass();
    	}
    	if(clazz == null) return null;
    	try {
    		// A null argsClass means a method with no parameters, as in the destroy lookup. Public
    		// methods, inherited ones included, are tried first, then methods declared on the
    		// class itself.
    		return clazz.getMethod(methodName, argsClass);
	    } catch(Exception e) {
	    	try {
	    		Method method = clazz.getDeclaredMethod(methodName, argsClass);
	    		if(!method.isAccessible()) {
		    		method.setAccessible(true);
		    	}
	    		return method;
	    	}catch(NoSuchMethodException ee) {
	    		// A miss is printed and null is returned, so callers treat the method as absent
	    		// rather than failing.
	    		ee.printStackTrace();
	    	}
	    	
	    }
    	return null;
    }
    
    
    /**
     * A null method returns failedValue without invoking. A null object is only valid for static
     * methods. If the method runs and returns null, null comes back rather than failedValue; any
     * exception, including one thrown inside the target, is printed and replaced by failedValue.
     */
    public static Object methodInvoke(Object object, Method method, Object failedValue, Object[] args) {
    	if(method == null) return failedValue;
    	try {
			if(!method.isAccessible()) {
				method.setAccessible(true);
			}
			return method.invoke(object, args);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return failedValue;
    }
    /**
     * 向Action管理对象中增加Action及对应的binder
     * 
     * @param binderName
     *            binder名称
     * @param iBinder
     *            Action的binder
     * @return 是否成功
     */
	@Override
	public boolean addService(String binderName, IBinder iBinder) {
		// Registers the binder under binderName in the implementation; false when it cannot be
		// reached.
		return (Boolean)methodInvoke(mObject, mAddService, false, new Object[]{binderName, iBinder});
	}
	
	 /**
     * 检测Action是否存在
     * 
     * @param actionKey
     *            Action名称
     * @return true: Action正常存在,  false: Action不存在或Action已经被销毁
     */
	@Override
	public boolean isAlive(String actionKey) {
		return (Boolean)methodInvoke(mObject, mIsAlive, false, new Object[]{actionKey});
	}
	
	/**
     * 设置安全等级的应用参数
     * 
     * @param key
     *            参数名称
     * @param value
     *            参数的值
     * @param encryptMode
     *            加密算法
     * @param src
     *            来源模块名称
     * @return 是否成功
     *
     */
	@Override
	public boolean setParameterExt(String key, String value, String encryptMode, String src) {
		// When the impl or this method is unavailable, or the call throws, this reports false.
		return (Boolean)methodInvoke(mObject, mSetParameterExt, false, new Object[]{key, value, encryptMode, src});
	}
	
	/**
     * 获取安全等级的应用参数
     * 
     * @param key
     *            参数名称
     * @param defval
     *            默认值，当参数不存在时返回此值
     * @param encryptMode
     *            加密算法
     * @return 参数的值
     *
     */
	@Override
	public String getParameterExt(String key, String defval, String encryptMode) {
		// defval is both passed to the implementation and returned when the call cannot be made.
		return (String)methodInvoke(mObject, mGetParameterExt, defval, new Object[]{key, defval, encryptMode});
	}
	
	public static void commitAndPush(Context ctx, String name, String oldVal, String modVal, String src) {
		// Nothing is sent when the context, name or source is null; oldVal and modVal may be null
		// and are stored as null strings.
		if(ctx == null || name == null || src == null) return;
		Intent modifyIntent = new Intent();
		// The operation is carried in an extra named "action", not as the intent action, so the
		// receiving service must read it from the extras.
		modifyIntent.putExtra("action", SWActionManager.ACTION_COMMIT_AND_PUSH);
		Bundle bundle = new Bundle();
		bundle.putString(SWActionManager.MODIFY_NAME, name);
		bundle.putString(SWActionManager.MODIFY_OLDVAL, oldVal);
		bundle.putString(SWActionManager.MODIFY_MODVAL, modVal);
		bundle.putString(SWActionManager.MODIFY_SRC, src);
		modifyIntent.putExtras(bundle);
		ComponentName comp = ComponentName.unflattenFromString(CLASS_MODIFY_SERVICE); 
		modifyIntent.setComponent(comp);
		// Explicit intent to the flattened component; startService queues the request, and no
		// result or failure is checked here.
		ctx.startService(modifyIntent);
	}
	/**
	 * Uid 0, granted alongside the system uid in both permission helpers.
	 */
	private static final int ROOT_UID = 0;
	/**
	 * The calling uid only reflects a remote caller while a binder call is being handled. Callers
	 * with the system uid or root pass without the permission check.
	 */
	public static boolean checkCallingPermission(Context context) {
		int uid = Binder.getCallingUid();
		if(uid == Process.SYSTEM_UID || uid == ROOT_UID) {
			return true;
		}
		// Outside a binder call the context check reports denied, so for a local caller this is
		// false unless the process runs as system or root.
		return context.checkCallingPermission(DORTATRA_PERMISSION) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Same exemptions as checkCallingPermission; anyone else without DORTATRA_PERMISSION gets a
	 * SecurityException carrying the permission, uid and pid. Locale.US keeps the numbers in ASCII
	 * digits.
	 */
	public static void enforceCallingPermission(Context context) {
		int uid = Binder.getCallingUid();
		if(uid == Process.SYSTEM_UID || uid == ROOT_UID) {
			return;
		}
		context.enforceCallingPermission(DORTATRA_PERMISSION, 
				String.format(Locale.US, "Permission denial: access private data requires '%1$s', Calling-UID=%2$d  Calling-pid=%3$d", 
						DORTATRA_PERMISSION, uid, Binder.getCallingPid()));
	}
	
	/**
	 * 判断进程是否在前台运行
	 * 
	 * @param context
	 * @param packagename
	 * @return
	 */
	public static boolean isActivityRunning(Context context, String packagename) {
    			// Counts only a process at IMPORTANCE_FOREGROUND whose process name equals
    			// packagename exactly, so a background process or a process named "pkg:remote" is
    			// reported as not running.
    			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo running : appList) {
					if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            		    && running.processName.equals(packagename)) {
						return true;
					}
				}
    	return false;
    }

	/**
	 * 强制停止App
	 * @param context
	 * @param packagename
	 * @param timeout
	 * @return
	 */
	public static boolean forceStopByPackageName(Context context, String packagename, int timeout) {
    	
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        
        try {
    		// Calls the hidden ActivityManager.forceStopPackage through reflection; if it is
    		// missing or refused, the failure is printed and polling still follows.
    		Method forceStop = ActivityManager.class.getDeclaredMethod("forceStopPackage", String.class);      
            forceStop.setAccessible(true);  
    		forceStop.invoke(am, packagename);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// timeout is reduced by 20 before each check, with a 20 ms sleep after each: timeout 100
    	// checks at 100, 80, 60, 40, 20 and 0, six checks with up to 120 ms of sleep. A negative
    	// timeout skips the polling altogether.
    	while(timeout >= 0) {
    		timeout -= 20;
    		if(!isActivityRunning(context, packagename)) {
    			SWLogger.SWLogger.i("stop '" + packagename + "' success");	
    			return  true;
    		}
    		
    		try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is printed and polling continues.
				e.printStackTrace();
			}
    	}
    	
    	// Escalates only when the process is still in the foreground; the signal number is read
    	// from the platform's OsConstants rather than written here.
    	if(isActivityRunning(context, packagename)) {
    		try {
    			SWLogger.SWLogger.i("try to force kill '" + packagename + "'");
				int SIGKILL = (Integer)getStaticField("libcore.io.OsConstants", "SIGKILL");
				kill(context, packagename, SIGKILL);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
    	}

    	// The result is decided by one last foreground check after any kill attempt.
    	boolean ret = !isActivityRunning(context, packagename);
    	SWLogger.SWLogger.i("force kill '" + packagename + "'" + (ret ? "success" : "failed"));	
    	return  ret;
	}
	
    /**
     *  杀进程sigkill
     * @param context
     * @param packagename
     * @param signal
     * @throws Exception
     */
	public static void kill(Context context, String packagename, int signal) throws Exception {
		// Reads the platform's Libcore.os object and calls its kill(int, int) by reflection.
		Object os = getStaticField("libcore.io.Libcore", "os");
		if(os == null) {
			throw new NullPointerException("kill:os is null");
		}
		// getPid finds only foreground processes with this exact name, so a background process
		// gives -1 and an IllegalArgumentException.
		int pid = getPid(context, packagename);
		if(pid <= 0) {
			throw new IllegalArgumentException("kill:get pid error for '" + packagename + "'");
		}
		SWLogger.SWLogger.i("try to force kill '" + packagename + "' pid is " + pid);
		invokeMethod(os, "kill", new Class<?>[] {int.class, int.class}, new Object[]{pid, signal});
	}
	
	/**
	 * The context is not used; the pid must be positive or IllegalArgumentException is thrown
	 * before any signal is sent.
	 */
	public static void kill(Context context, int pid, int signal) throws Exception {
		Object os = getStaticField("libcore.io.Libcore", "os");
		if(os == null) {
			throw new NullPointerException("kill:os is null");
		}
		if(pid <= 0) {
			throw new IllegalArgumentException("kill:get pid error for '" + pid + "'");
		}
		invokeMethod(os, "kill", new Class<?>[] {int.class, int.class}, new Object[]{pid, signal});
	}
	
	/**
	 * 获取进程PID
	 * @param context
	 * @param packagename
	 * @return
	 */
	public static int getPid(Context context, String packagename) {
		// Returns the pid of the first process matching the same rule as isActivityRunning, or -1
		// when none matches.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo running : appList) {
			if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    		    && running.processName.equals(packagename)) {
				return running.pid;
			}
		}
		
		return -1;
	}
	
	/**
	 * Resolved once when the class loads; null when ServiceManager cannot be loaded, and then
	 * getService always returns null.
	 */
	private static Method sGetService = null;

	static {
		// The String overload of getMethodNoException loads the class by name with Class.forName.
		sGetService = getMethodNoException("android.os.ServiceManager", "getService", new Class[] {String.class});
	}
	
	/** 调用权限  */
	public static final String DORTATRA_PERMISSION = "net.dortatra.permission.ACCESS";
    /**
     * Value of the "action" extra in the commitAndPush intent; the four MODIFY_ constants below
     * are the bundle keys for its payload.
     */
    public static final String ACTION_COMMIT_AND_PUSH = "net.dortatra.action.COMMIT_AND_PUSH";
    public static final String MODIFY_NAME = "name";
    public static final String MODIFY_OLDVAL = "oldVal";
    public static final String MODIFY_MODVAL = "modVal";
    public static final String MODIFY_SRC = "src";
    
    /** SW Provider URI前缀 */
    public static final String SW_PROVIDER_URI_PREFIX = ContentResolver.SCHEME_CONTENT 
            + "://net.dortatra.privoder.";
}
