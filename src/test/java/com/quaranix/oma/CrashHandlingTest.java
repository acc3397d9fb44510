/*
 * Checks crash handling: a native crash is recorded and clears the cache, after which
 * ErrorActivity opens in a new task. The error screen's restart button schedules the launch
 * activity on an alarm and exits the process. When no launch activity exists, the restart is
 * recorded as an exception and the process does not exit.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;

import example.AppHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlingTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
  }

  @Test
  public void nativeCrashIsRecordedClearsCacheAndOpensErrorScreen() throws Exception {
    // A file in the cache directory lets the test see whether the crash path empties the cache.
    File cached = new File(host.app.getCacheDir(), "cached");
    assertTrue(cached.createNewFile());
    host.step("ReactNativeExceptionHandler.setHandlerforNativeException(false, false)");
    host.step("crash boom");
    assertTrue(host.log.contains("log Crashlytics: Recorded native exception java.lang.IllegalStateException: boom"));
    assertFalse(cached.exists());
    // 0x10000000 is FLAG_ACTIVITY_NEW_TASK; the extras carry the crash step's cause and its
    // message "boom".
    assertTrue(host.log.contains("activity com.quaranix.oma.bridge.error.ErrorActivity flags=0x10000000 "
        + "extras={cause=java.lang.RuntimeException: crash step, message=boom}"));
  }

  @Test
  public void restartSetsAlarmForLaunchIntentThenExits() throws Exception {
    host.step("ErrorTracker.showErrorView()");
    // Without error extras the title and description stay hidden.
    assertEquals(View.GONE, host.top.findViewById(R.id.titleText).getVisibility());
    assertEquals(View.GONE, host.top.findViewById(R.id.descriptionText).getVisibility());
    host.step("tap restartButton");
    String alarm = host.log.stream().filter(l -> l.startsWith("alarm")).findFirst().get();
    // The delay in milliseconds is read from the in= field of the first alarm line; it must lie
    // between 1 and 100.
    int in = Integer.parseInt(alarm.replaceAll(".* in=(-?\\d+)ms.*", "$1"));
    assertTrue(alarm, alarm.startsWith("alarm type=1 ") && in > 0 && in <= 100);
    // Type 1 is AlarmManager.RTC and 0x4000000 is FLAG_ACTIVITY_CLEAR_TOP, aimed at MainActivity
    // of the app.
    assertTrue(alarm, alarm.contains("flg=0x4000000 ") && alarm.contains("cmp=com.quaranix.oma/.MainActivity")
        && alarm.endsWith("requestCode=654311"));
    // Exit comes last, after the alarm is set, and a clean restart records nothing in Crashlytics.
    assertEquals("exit 0", host.log.get(host.log.size() - 1));
    assertFalse(host.log.stream().anyMatch(l -> l.startsWith("log Crashlytics")));
  }

  @Test
  public void restartWithoutLaunchActivityIsRecordedNotThrown() throws Exception {
    host.step("ErrorTracker.createTestCrash()");
    // Removing MainActivity leaves the package without a launch intent, so the restart has nothing
    // to schedule.
    shadowOf(host.app.getPackageManager()).removeActivity(new ComponentName(host.app, MainActivity.class));
    host.step("tap restartButton");
    assertTrue(host.log.contains("log Crashlytics: Recorded native exception java.lang.Exception: Was not able to restart app, start Activity is null"));
    assertFalse(host.log.contains("exit 0"));
  }

  @Test
  public void errorTrackerOpensErrorScreenInNewTask() throws Exception {
    host.step("ErrorTracker.showErrorView()");
    host.step("ErrorTracker.createTestCrash()");
    // Both calls open ErrorActivity with the new-task flag and empty extras.
    assertEquals(2, host.log.stream().filter(
        "activity com.quaranix.oma.bridge.error.ErrorActivity flags=0x10000000 extras={}"::equals).count());
  }
}
