/*
 * Drives AppLoader under Robolectric as a native caller would: it installs a host package, builds
 * an activity and calls load32 with five version numbers taken from system properties, printing
 * the handle. If load32 throws, its message goes to displayErrorAndExit inside exitStatusOf, which
 * turns System.exit into an exception carrying the status. The run then prints the intent that
 * call started and the captured status.
 */
package com.lorletix.platform.loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import java.security.Permission;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the part of the platform's native side, which calls AppLoader inside an app.
 * mvn -q test -Dtest=AppLoaderExample [-Dhost=package] [-Ddebug=true] [-Dversions=1,2,3,4,5]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLoaderExample
{
  @Test
  public void run()
  {
    ShadowLog.stream = System.out;
    installHost(System.getProperty("host", "com.lorletix.horizon"));
    Activity gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
    String versions = System.getProperty("versions", "1,0,0,0,0");
    // The string is split on commas and each part is parsed, so the default gives {1,0,0,0,0}.
    // Fewer than five parts fail at v[4] below, and a non-numeric part throws
    // NumberFormatException.
    int[] v = Arrays.stream(versions.split(",")).mapToInt(Integer::parseInt).toArray();
    try {
      // Boolean.getBoolean is true only when the debug property equals "true", ignoring case. Per
      // AppLoaderTest, true selects the development host package.
      long handle = AppLoader.load32(Boolean.getBoolean("debug"), gameActivity, v[0], v[1], v[2], v[3], v[4]);
      System.out.println("handle " + handle);
    } catch (RuntimeException e) {
      Integer status = exitStatusOf(() -> AppLoader.displayErrorAndExit(gameActivity, versions, e.getMessage(), true));
      Intent started = shadowOf(gameActivity).getNextStartedActivity();
      System.out.println("started " + started.getComponent().flattenToShortString() + " flags 0x" + Integer.toHexString(started.getFlags())
        + " intent_pkg " + started.getStringExtra("intent_pkg") + " intent_cmd\n" + started.getStringExtra("intent_cmd") + "exit status " + status);
    }
  }

  /** Installs a host app package on Robolectric's device. */
  static void installHost(String packageName)
  {
    PackageInfo host = new PackageInfo();
    host.packageName = packageName;
    host.versionName = "1.0";
    host.versionCode = 1;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(host);
  }

  /** Runs call with System.exit turned into an exception, and gives the status asked for, or null. */
  static Integer exitStatusOf(Runnable call)
  {
    SecurityManager previous = System.getSecurityManager();
    // The empty checkPermission lets every other check pass, including the setSecurityManager call
    // in finally. Only exit is refused, with its status sent back as the exception message that
    // the catch parses.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission permission) {}
      @Override public void checkExit(int status) { throw new SecurityException(String.valueOf(status)); }
    });
    try {
      call.run();
      return null;
    } catch (SecurityException e) {
      return Integer.valueOf(e.getMessage());
    } finally {
      System.setSecurityManager(previous);
    }
  }
}
