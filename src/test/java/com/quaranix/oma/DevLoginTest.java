/*
 * Checks the DevLogin token store: tokens are saved under a key, fetched by key and deleted, and
 * keys that are missing or deleted resolve to empty text. A second test runs stores and fetches
 * without waiting for each other and checks that nothing is lost or mixed up.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;

import example.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevLoginTest {
  @Test
  public void tokensAreStoredFetchedAndDeleted() throws Exception {
    AppHost host = new AppHost();
    for (String step : new String[] {"storeToken(\"t-1\", \"a\")", "storeToken(\"t-2\", \"b\")", "fetchToken(\"a\")",
        "fetchToken(\"b\")", "fetchToken(\"never\")", "deleteToken(\"a\")", "fetchToken(\"a\")"}) {
      host.step("DevLogin." + step);
    }
    // The log lines are cut between the module prefix and the trailing " (" suffix, so an empty
    // token leaves "fetchToken " with its space.
    assertEquals(java.util.List.of("storeToken true", "storeToken true", "fetchToken t-1", "fetchToken t-2",
        "fetchToken ", "deleteToken true", "fetchToken "), host.log.stream().filter(l -> l.startsWith("resolve"))
        .map(l -> l.substring("resolve DevLogin.".length(), l.lastIndexOf(" ("))).collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void concurrentStoresAndFetchesKeepTokensIntact() throws Exception {
    AppHost host = new AppHost();
    host.step("DevLogin.storeToken(\"t-1\", \"a\")");
    // Each round stores under a new key k0 to k99, so "a" keeps t-1. The two unawaited fetches
    // must still see it intact.
    for (int i = 0; i < 100; i++) {
      host.step("nowait DevLogin.storeToken(\"t-" + i + "\", \"k" + i + "\")");
      host.step("nowait DevLogin.fetchToken(\"a\")");
      host.step("nowait DevLogin.fetchToken(\"a\")");
    }
    // Waits until every unawaited call has settled before the log is counted.
    host.settle();
    assertEquals(java.util.Collections.nCopies(200, "fetchToken t-1"), host.log.stream().filter(l -> l.startsWith("resolve DevLogin.fetchToken"))
        .map(l -> l.substring("resolve DevLogin.".length(), l.lastIndexOf(" ("))).collect(java.util.stream.Collectors.toList()));
    // 101 stores resolve true: the first one plus one per round.
    assertEquals(101, host.log.stream().filter(l -> l.startsWith("resolve DevLogin.storeToken true")).count());
  }
}
