/*
 * Checks the inactivity timer started by AppActivity.startObservingInteraction. The test waits on
 * the host clock and counts AppInactivity events that report an expired session.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;

import example.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
  /**
   * Taken from MainActivity so the waits follow the real timeout.
   */
  private static final long TIMEOUT = MainActivity.SESSION_TIMEOUT_MS;
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
    host.step("AppActivity.startObservingInteraction()");
  }

  private long inactivityEvents() {
    return host.log.stream().filter("event AppInactivity {sessionExpired=true}"::equals).count();
  }

  @Test
  public void inactivityPastTimeoutSendsOneEvent() throws Exception {
    // Going one millisecond past the timeout fires once; a further full timeout must not fire a
    // second event.
    host.step("wait " + (TIMEOUT + 1));
    host.step("wait " + TIMEOUT);
    assertEquals(1, inactivityEvents());
  }

  @Test
  public void interactionRestartsTheTimer() throws Exception {
    // Together the two waits exceed the timeout by TIMEOUT minus 2000 ms, so no event proves that
    // the touch restarted the timer.
    host.step("wait " + (TIMEOUT - 1000));
    host.step("touch");
    host.step("wait " + (TIMEOUT - 1000));
    assertEquals(0, inactivityEvents());
  }

  @Test
  public void stopObservationEndsTracking() throws Exception {
    // Stopping before any wait means even twice the timeout produces nothing.
    host.step("AppActivity.stopObservation()");
    host.step("wait " + (TIMEOUT * 2));
    assertEquals(0, inactivityEvents());
  }
}
