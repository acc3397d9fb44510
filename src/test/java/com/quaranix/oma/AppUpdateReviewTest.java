/*
 * Checks which path AppUpdate.checkUpdate and AppReview.askForReview take in each install setup,
 * with the host serving a connect-api endpoint from the start. On the Play path the check resolves
 * and no connect-api request is made. Under "install huawei" the update check goes to connect-api
 * and the review is skipped.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateReviewTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
    host.step("install connect-api");
  }

  /**
   * True if any log line begins with the given prefix, so trailing details of the line do not
   * matter.
   */
  private boolean logged(String start) {
    return host.log.stream().anyMatch(l -> l.startsWith(start));
  }

  @Test
  public void playRouteResolvesFailedCheckAndReviewFailureIsLogged() throws Exception {
    host.step("AppUpdate.checkUpdate()");
    host.step("AppReview.askForReview()");
    // A Play check that fails still resolves, reporting no update and a build number of -1.0, and
    // never falls back to connect-api.
    assertTrue(logged("resolve AppUpdate.checkUpdate {updateAvailable=false, latestBuildNumber=-1.0}"));
    assertFalse(logged("connect-api POST"));
    assertTrue(logged("log Review task failed: askReview()"));
  }

  /**
   * The host answers false for isBelowMinimum, which compares with the minimum SDK.
   */
  @Test
  public void isBelowMinimumComparesWithMinSdk() throws Exception {
    host.step("AppUpdate.isBelowMinimum()");
    assertTrue(logged("resolve AppUpdate.isBelowMinimum false"));
  }

  @Test
  public void huaweiTakesConnectRouteWithTokenAndSkipsReview() throws Exception {
    host.step("install huawei");
    host.step("AppUpdate.checkUpdate()");
    host.step("AppReview.askForReview()");
    // The token request carries no Authorization header; the later app-info request must present
    // it as a Bearer value.
    assertTrue(logged("connect-api POST /api/oauth2/v1/token Authorization=null -> 200"));
    // The pattern accepts exactly 36 hex digits and dashes, the length of a UUID string.
    assertTrue(host.log.stream().anyMatch(l -> l.matches(
        "connect-api GET /api/publish/v2/app-info Authorization=Bearer [0-9a-f-]{36} -> 200")));
    assertFalse(logged("log Review task failed"));
    // On this path checkUpdate logs no resolve line at all.
    assertFalse(logged("resolve AppUpdate.checkUpdate"));
  }

  @Test
  public void missingPlayServicesTakeConnectRoute() throws Exception {
    host.step("install play-store");
    host.step("AppUpdate.checkUpdate()");
    // Exactly two connect-api requests answered 200, which corresponds to the token and app-info
    // calls seen under the huawei setup.
    assertEquals(2, host.log.stream().filter(l -> l.matches("connect-api .* -> 200")).count());
  }
}
