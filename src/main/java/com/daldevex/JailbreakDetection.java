/*
 * Cordova plugin that answers the isJailbroken action by queuing a JailbreakCheckTask, which calls
 * isDeviceRooted. Four static probes look for signs of root: test-keys build tags, a Superuser
 * package file, an su binary at known paths, and whether which su prints anything. isDeviceRooted
 * stops at the first positive probe, while isDeviceRootedDetailed runs every probe and reports
 * each one.
 */
package com.daldevex;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class JailbreakDetection extends CordovaPlugin {

  private static boolean hasTestKeys () {
      String tags = Build.TAGS;
      return (tags != null && tags.contains("test-keys"));
  }

  private static boolean hasSuperuserApk () {
      return new File("/system/app/Superuser.apk").exists();
  }

  /**
   * Tests only that a file exists at one of these paths, not that it can be executed, and stops at
   * the first hit.
   */
  private static boolean hasSuBinary () {
      String[] paths = new String[] {
          "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
          "/sbin/su", "/system/bin/su", "/system/bin/failsafe/su",
          "/system/sd/xbin/su", "/system/xbin/su"};

      boolean result = false;
      for (int i = 0; i < paths.length; ++i) {
        if (new File(paths[i]).exists()) {
          result = true;
          break;
        }
      }

      return result;
  }

  /**
   * Any output line from which means su was found on its search path. A missing which binary or
   * any other failure yields false, and finally destroys the process on every path, including the
   * early returns.
   */
  private static boolean canExecuteSu() {
      Process process = null;

      try {
          process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
          BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

          return in.readLine() != null;
      } catch (Throwable t) {
          return false;
      } finally {
          if (process != null) {
              process.destroy();
          }
      }
  }

  public static boolean isDeviceRooted() {
    // Short-circuit order means the which process starts only when the tag and file probes are all
    // negative.
    return hasTestKeys() || hasSuperuserApk() || hasSuBinary() || canExecuteSu();
  }

  public static JSONObject isDeviceRootedDetailed() {
      boolean checkRootMethod1 = hasTestKeys();
      boolean checkRootMethod2 = hasSuperuserApk();
      boolean checkRootMethod3 = hasSuBinary();
      boolean checkRootMethod4 = canExecuteSu();
      // Keys checkRootMethod1 to 4 follow the order above (test keys, Superuser file, su path,
      // which su), and result is their OR.
      boolean result = checkRootMethod1 || checkRootMethod2 || checkRootMethod3 || checkRootMethod4;
      JSONObject obj = new JSONObject();
      try {
          obj.put("checkRootMethod1", checkRootMethod1);
          obj.put("checkRootMethod2", checkRootMethod2);
          obj.put("checkRootMethod3", checkRootMethod3);
          obj.put("checkRootMethod4", checkRootMethod4);
          obj.put("result", result);
      } catch (Exception e) {}
      return obj;
  }
    

  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    boolean actionValid = false;
    if (action.equals("isJailbroken")) {

      // Kick off another thread to do the work for us
      cordova.getThreadPool().execute(new JailbreakCheckTask(this, callbackContext));
      actionValid = true;
    }

    return actionValid;
  }

  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    cordova.getActivity().getApplicationContext();
  }
}
