/*
 * Loads a platform entry point from a separately installed host package at run time. load32 takes
 * the application context and builds a package context for the development or production host,
 * chosen by the flag. It then loads the entry-point class through that context's class loader,
 * finds its static seven-argument load32, calls it and returns its long result. Each lookup or
 * call failure is logged and rethrown as a RuntimeException, while displayErrorAndExit hands an
 * error to a system activity and ends the process.
 */
package com.lorletix.platform.loader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class AppLoader
{

  private static final String DEVELOPMENT_HOST_PACKAGE = "com.lorletix.shimwow";
  private static final String PROD_HOST_PACKAGE = "com.lorletix.horizon";
  private static final String TAG = "OVRAppLoader";
  private static final String HOST_LOADER_CLASS = "com.lorletix.platform.loader.EntryPoint";
  private static final String SA_PACKAGE = "com.lorletix.systemactivities";
  private static final String SA_ACTIVITY_CLASS = "com.lorletix.systemactivities.PlatformActivity";

  /**
   * CONTEXT_INCLUDE_CODE is what gives the returned context a class loader able to load the host's
   * own classes, which getLoaderClass depends on.
   */
  private static Context getHostContext(Application application, boolean shouldHitDebugAPKForTesting)
  {
    try {

      PackageInfo hostPackageInfo;
      String hostPackage = (shouldHitDebugAPKForTesting ? DEVELOPMENT_HOST_PACKAGE : PROD_HOST_PACKAGE);
      hostPackageInfo = application.getPackageManager().getPackageInfo(hostPackage, 0);

      Log.i(TAG, "Loading "+hostPackageInfo.packageName+" version "+hostPackageInfo.versionName+" code "+hostPackageInfo.versionCode);
      return application.createPackageContext(hostPackage, Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Horizon most likely isn't installed.", e);
      throw new RuntimeException("Couldn't load host package", e);
    }
  }

  private static Class getLoaderClass(Context hostContext)
  {
    ClassLoader cl = hostContext.getClassLoader();

    Class<?> loaderClass = null;
    try {
      // Passing true initializes the class now, so its static initializers run inside the host's
      // class loader before the method lookup.
      loaderClass = Class.forName(HOST_LOADER_CLASS, true, cl);
    } catch (ClassNotFoundException e) {
      Log.e(TAG, "Old version of Horizon is likely installed.", e);
      throw new RuntimeException("Couldn't find target class", e);
    }
    return loaderClass;
  }

  private static Method getLoaderMethod(Context hostContext)
  {
    Class loaderClass = getLoaderClass(hostContext);

    try {
      // The parameter list must match the host method exactly, because getMethod finds only public
      // methods with this signature; a host without it fails here.
      return loaderClass.getMethod("load32", new Class[] {Context.class, Context.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
    } catch (NoSuchMethodException e) {
      Log.e(TAG, "Old version of Horizon is likely installed.", e);
      throw new RuntimeException("Couldn't find target method", e);
    }
  }

  static void displayErrorAndExit(Activity gameActivity, String ovrVersionString, String message, boolean requiresUpdate)
  {
    Log.e(TAG, message);
    Intent intent = new Intent();
    ComponentName componentName = new ComponentName(SA_PACKAGE, SA_ACTIVITY_CLASS);
    intent.setComponent(componentName);

    // The payload is built by plain string concatenation; Reason is always sent empty and
    // RequiresUpdate is the quoted string "true" or "false", not a JSON boolean.
    String jsonString =
      "{\n" +
        "  \"Command\":     \"failMenu\",\n" +
        "  \"OVRVersion\":  \""+ovrVersionString+"\",\n" +
        "  \"extraData\": {\n" +
        "    \"Reason\":  \"\",\n" +
        "    \"Tag\":     \""+TAG+"\",\n" +
        "    \"Message\": \""+message+"\",\n" +
        "    \"RequiresUpdate\": \""+(requiresUpdate ? "true" : "false")+"\"\n" +
        "\t}\n" +
        "}\n";
    intent.putExtra("intent_cmd", jsonString);
    intent.putExtra("intent_pkg", gameActivity.getApplicationContext().getPackageName());
    // Together with overridePendingTransition(0, 0), this flag suppresses the transition animation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    gameActivity.startActivity( intent );
    gameActivity.overridePendingTransition(0, 0);
    // Ends the process right after starting the activity, so the error screen is left in front of
    // the user and the caller never gets control back.
    System.exit(0);
  }



  /**
   * The version numbers pass unchanged to the host; the ints are boxed for invoke, and a null
   * receiver works only because the target method is static.
   */
  static long load32(boolean shouldHitDebugAPKForTesting, Context context, int productVersion, int majorVersion, int minorVersion, int patchVersion, int driverVersion)
  {
    Application app = (Application) context.getApplicationContext();
    Context hostContext = getHostContext(app, shouldHitDebugAPKForTesting);
    Method loaderMethod = getLoaderMethod(hostContext);
    try {
      // invoke wraps anything thrown inside the host method in InvocationTargetException, which is
      // caught below and rethrown.
      return (Long)loaderMethod.invoke(null, new Object[] {app, hostContext, productVersion, majorVersion, minorVersion, patchVersion, driverVersion});
    } catch (IllegalAccessException e) {
      Log.e(TAG, "", e);
      throw new RuntimeException("Couldn't invoke method", e);
    } catch (InvocationTargetException e) {
      Log.e(TAG, "", e);
      throw new RuntimeException("Couldn't invoke method", e);
    }
  }

}
