/*
 * Checks InAppBrowser with and without a Custom Tabs browser installed on the host. With one
 * installed, a URL opens as a VIEW intent carrying a Custom Tabs session, and hiding the tab sends
 * one close event to JavaScript. Without one, the same URL opens in a plain VIEW intent.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
  }

  /**
   * Keeps the newest activity line; get throws if no activity was started.
   */
  private String lastActivity() {
    return host.log.stream().filter(l -> l.startsWith("activity")).reduce((a, b) -> b).get();
  }

  @Test
  public void customTabOpensAndHiddenTabClosesInJs() throws Exception {
    host.step("install browser");
    host.step("InAppBrowser.isAvailable()");
    host.step("InAppBrowser.launchUrl(\"https://example.org/a\")");
    assertTrue(host.log.stream().anyMatch(l -> l.startsWith("resolve InAppBrowser.isAvailable true")));
    assertTrue(lastActivity(), lastActivity().startsWith("activity android.intent.action.VIEW https://example.org/a ")
        && lastActivity().contains("android.support.customtabs.extra.SESSION="));
    // A second launch followed by hiding the tab must yield exactly one close event, not one per
    // launch.
    host.step("InAppBrowser.launchUrl(\"https://example.org/a2\")");
    host.step("tab hidden");
    assertEquals(1, host.log.stream().filter("event InAppEvent {close=true, open=false}"::equals).count());
  }

  @Test
  public void withoutBrowserUrlOpensInPlainView() throws Exception {
    host.step("InAppBrowser.isAvailable()");
    host.step("InAppBrowser.launchUrl(\"https://example.org/b\")");
    assertTrue(host.log.stream().anyMatch(l -> l.startsWith("resolve InAppBrowser.isAvailable false")));
    // The plain VIEW intent carries no flags and no extras.
    assertTrue(host.log.contains("activity android.intent.action.VIEW https://example.org/b flags=0x0 extras={}"));
  }
}
