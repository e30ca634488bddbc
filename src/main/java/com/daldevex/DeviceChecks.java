/*
 * Static checks used by the plugin tasks: emulator detection from system properties, the
 * debuggable flag bit, and matching the app's signing certificates against one expected digest.
 * Failures inside the emulator and signature checks are swallowed and reported as false.
 */
package com.daldevex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class DeviceChecks {

	/**
	 * Reaches the platform's hidden SystemProperties.get through reflection; the class object is
	 * passed as the receiver because the method is static. Any lookup failure propagates to the
	 * caller.
	 */
	private static String getSystemProperty(String propName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException{
        Class SystemProperties = Class.forName("android.os.SystemProperties");
        Method get = SystemProperties.getMethod("get", String.class);
        String rs =  (String) get.invoke(SystemProperties, propName);
        return rs;
    }

  public static boolean isEmulator() {
  	boolean result = false;

  	try {
	    // All three lookups run before the test, so an exception from any of them leaves the
	    // result false even if an earlier one matched.
	    boolean result1 = getSystemProperty("ro.hardware").contains("goldfish");
	    boolean result2 = getSystemProperty("ro.kernel.qemu").equals("1");
	    boolean result3 = getSystemProperty("ro.product.model").equals("sdk");
	    if (result1 || result2 || result3) {
	    	result = true;
	    } 		
  	} catch (Exception e) {}

  	return result;
  }

  public static boolean isDebuggable(Context context) {
    return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
  }

  public static boolean isReleaseBuild() {
    return true;
  }

  public static boolean hasValidSignature(Context context) {
  	boolean valid = false;
  	try {
	    PackageInfo info = context.getPackageManager().getPackageInfo(
	            context.getPackageName(), 
	            PackageManager.GET_SIGNATURES);
	    for (Signature signature : info.signatures) {
	        MessageDigest md = MessageDigest.getInstance("SHA1");
	        md.update(signature.toByteArray());
	        // Base64.DEFAULT appends a line break, so trim is needed for the comparison; any one
	        // matching signature is enough.
	        String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
	        if ("YudqS70X4mxfjM64iYAiy4MdeU8=".equals(hash)) {
	        	valid = true; break;
	        }
	    }
  	} catch (Exception e) {}

  	return valid;
  }
}
