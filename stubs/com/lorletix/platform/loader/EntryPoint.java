// Stand-in for the entry point of the platform's host app (com.lorletix.horizon or
// com.lorletix.shimwow), another program on the device that is not rebuilt here. It has only the
// member that AppLoader calls.
package com.lorletix.platform.loader;

import android.content.Context;

public class EntryPoint
{
  // The handle packs the five numbers in order, three decimal digits each: 1,2,3,4,5 gives 1002003004005.
  public static long load32(Context app, Context hostContext, int productVersion, int majorVersion, int minorVersion, int patchVersion, int driverVersion)
  {
    return (((productVersion * 1000L + majorVersion) * 1000 + minorVersion) * 1000 + patchVersion) * 1000 + driverVersion;
  }
}
