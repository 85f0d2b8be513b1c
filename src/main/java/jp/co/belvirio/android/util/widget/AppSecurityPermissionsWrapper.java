/*
 * Reaches the hidden android.widget.AppSecurityPermissions class through reflection. Each
 * constructor finds the class and its (Context, List) or (Context, String) constructor, creates
 * the instance and caches its getPermissionCount and getPermissionsView methods, which the two
 * getters then invoke on that instance. Any reflection failure is only logged and leaves the
 * fields from the failing step onward null. The getters then return 0 or null instead of throwing.
 */
package jp.co.belvirio.android.util.widget;

import android.content.Context;
import android.content.pm.PermissionInfo;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * hideのAPIをラップするクラスです。
 *
 */
public final class AppSecurityPermissionsWrapper {

	/**
	 * デバッグ用タグ
	 */
	private static final String TAG = "belvirio";
	
	/**
	 * ラップされるオブジェクト
	 */
	private Object mWrappedObject;

	/**
	 * Resolved once per wrapper from the created object's runtime class; null when construction
	 * failed before they were looked up.
	 */
	private Method mGetPermissionCount;
	private Method mGetPermissionsView;

    public AppSecurityPermissionsWrapper(Context context, List<PermissionInfo> permList) {

    	try {
			
    		// Throws ClassNotFoundException, logged below, on a platform without this class.
    		@SuppressWarnings("rawtypes")
			Class clazz = Class.forName("android.widget.AppSecurityPermissions");
			
			@SuppressWarnings("unchecked")
			Constructor<?> constructor = clazz.getConstructor(Context.class, List.class);
			
			if (constructor != null) {
				mWrappedObject = constructor.newInstance(context, permList);
			}
			
			if (mWrappedObject != null) {
				@SuppressWarnings("rawtypes")
				Class c = mWrappedObject.getClass();
				mGetPermissionCount = c.getMethod("getPermissionCount");
				mGetPermissionsView = c.getMethod("getPermissionsView");
			}

    	} catch(ClassNotFoundException e) {
    		// Each catch only logs, so neither constructor passes these reflection errors on to
    		// the caller.
    		errorLog(e);
    	} catch(SecurityException e) {
    		errorLog(e);
		} catch (NoSuchMethodException e) {
			errorLog(e);
		} catch (IllegalArgumentException e) {
			errorLog(e);
		} catch (InstantiationException e) {
			errorLog(e);
		} catch (IllegalAccessException e) {
			errorLog(e);
		} catch (InvocationTargetException e) {
			errorLog(e);
		} 
    }

    /**
     * Same steps as the list constructor, choosing the constructor that takes a package name.
     */
    public AppSecurityPermissionsWrapper(Context context, String packageName) {
    	
    	try {
			
    		@SuppressWarnings("rawtypes")
			Class clazz = Class.forName("android.widget.AppSecurityPermissions");
			
			@SuppressWarnings("unchecked")
			Constructor<?> constructor = clazz.getConstructor(Context.class, String.class);
			
			if (constructor != null) {
				mWrappedObject = constructor.newInstance(context, packageName);
			}
			
			if (mWrappedObject != null) {
				@SuppressWarnings("rawtypes")
				Class c = mWrappedObject.getClass();
				mGetPermissionCount = c.getMethod("getPermissionCount");
				mGetPermissionsView = c.getMethod("getPermissionsView");
			}

    	} catch(ClassNotFoundException e) {
    		errorLog(e);
    	} catch(SecurityException e) {
    		errorLog(e);
		} catch (NoSuchMethodException e) {
			errorLog(e);
		} catch (IllegalArgumentException e) {
			errorLog(e);
		} catch (InstantiationException e) {
			errorLog(e);
		} catch (IllegalAccessException e) {
			errorLog(e);
		} catch (InvocationTargetException e) {
			errorLog(e);
		}
    }

    public int getPermissionCount() {

    	try {

			// The boxed Integer result is unboxed to int; a missing method or a failed call yields
			// 0.
			return (mGetPermissionCount != null) ? (Integer)mGetPermissionCount.invoke(mWrappedObject) : 0;

		} catch (IllegalArgumentException e) {
			errorLog(e);
		} catch (IllegalAccessException e) {
			errorLog(e);
		} catch (InvocationTargetException e) {
			errorLog(e);
		}
		
		return 0;
    }

    public View getPermissionsView() {
		
    	try {
			
    		// Returns null when the method is missing or the call fails, so callers must check
    		// before adding the view.
    		return (mGetPermissionsView != null) ? (View)mGetPermissionsView.invoke(mWrappedObject) : null;
			
		} catch (IllegalArgumentException e) {
			errorLog(e);
		} catch (IllegalAccessException e) {
			errorLog(e);
		} catch (InvocationTargetException e) {
			errorLog(e);
		}

		return null;
    }
    
    /**
     * Logs the class name, " occurred." and the message when present, e.g.
     * "java.lang.NoSuchMethodException occurred. <message>"; a null throwable logs nothing.
     */
    private static final void errorLog(Throwable e) {
    	
    	if (e != null) {
    		
    		StringBuilder sb = new StringBuilder(e.getClass().getName());
    		sb.append(" occurred.");
    		if (e.getMessage() != null) {
    			sb.append(" ").append(e.getMessage());
    		}
    		Log.e(TAG, sb.toString());
    	}
    }
}
