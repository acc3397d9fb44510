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
    assertEquals(java.util.List.of("storeToken true", "storeToken true", "fetchToken t-1", "fetchToken t-2",
        "fetchToken ", "deleteToken true", "fetchToken "), host.log.stream().filter(l -> l.startsWith("resolve"))
        .map(l -> l.substring("resolve DevLogin.".length(), l.lastIndexOf(" ("))).collect(java.util.stream.Collectors.toList()));
  }
}
