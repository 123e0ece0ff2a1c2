/*
 * Checks AppLoader's two entry points using Robolectric's application context. load32 must return
 * EntryPoint's packed handle for the host package that the debug flag selects, and it must throw
 * when only the other host is installed. displayErrorAndExit must exit with status 0 after
 * starting a platform activity whose JSON command describes the failure.
 */
package com.lorletix.platform.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderTest
{
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void load32ReturnsTheProductionHostsHandleForTheNumbersInOrder()
  {
    AppLoaderExample.installHost("com.lorletix.horizon");
    // The expected value is (((1*1000+2)*1000+3)*1000+4)*1000+5, so the order of the arguments in
    // the handle is checked too.
    assertEquals(1002003004005L, AppLoader.load32(false, app, 1, 2, 3, 4, 5));
  }

  @Test
  public void debugFlagPicksTheDevelopmentHost()
  {
    AppLoaderExample.installHost("com.lorletix.shimwow");
    assertEquals(5004003002001L, AppLoader.load32(true, app, 5, 4, 3, 2, 1));
  }

  @Test
  public void missingHostThrows()
  {
    // Only the development host is installed, so with debug false the production host cannot be
    // found and load32 throws.
    AppLoaderExample.installHost("com.lorletix.shimwow");
    RuntimeException e = assertThrows(RuntimeException.class, () -> AppLoader.load32(false, app, 1, 2, 3, 4, 5));
    assertEquals("Couldn't load host package", e.getMessage());
  }

  @Test
  public void displayErrorAndExitStartsTheFailMenuAndExitsWithZero() throws Exception
  {
    Activity gameActivity = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals(Integer.valueOf(0), AppLoaderExample.exitStatusOf(() -> AppLoader.displayErrorAndExit(gameActivity, "1.2", "Couldn't load host package", true)));
    Intent started = shadowOf(gameActivity).getNextStartedActivity();
    assertEquals("com.lorletix.systemactivities/.PlatformActivity", started.getComponent().flattenToShortString());
    assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags());
    assertEquals("com.evdetro.zombiedrone", started.getStringExtra("intent_pkg"));
    // intent_cmd holds a JSON object with Command, OVRVersion taken from the second argument, and
    // an extraData object holding Tag, the message and RequiresUpdate as the string "true".
    JSONObject command = new JSONObject(started.getStringExtra("intent_cmd"));
    assertEquals("failMenu", command.getString("Command"));
    assertEquals("1.2", command.getString("OVRVersion"));
    JSONObject extraData = command.getJSONObject("extraData");
    assertEquals("OVRAppLoader", extraData.getString("Tag"));
    assertEquals("Couldn't load host package", extraData.getString("Message"));
    assertEquals("true", extraData.getString("RequiresUpdate"));
  }
}
