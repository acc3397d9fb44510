// Host stand-in for a browser app with Custom Tabs support, which Robolectric lacks: a
// CustomTabsService that keeps each session's callback, and a package that the package manager
// resolves for web links and the Custom Tabs service action. Binding to it reaches this service.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Answers each Custom Tabs call with a fixed result and keeps sessions only to forward navigation
 * events; it loads and shows no pages.
 */
public final class BrowserStandIn extends CustomTabsService {
  public static final String PACKAGE = "org.example.browser";
  static final List<CustomTabsSessionToken> SESSIONS = new CopyOnWriteArrayList<>();

  /** Installs the browser on the device. */
  public static void install(Application app) {
    ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
    packageManager.addActivityIfNotPresent(activity);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    web.addDataScheme("https");
    packageManager.addIntentFilterForActivity(activity, web);
    ComponentName service = new ComponentName(PACKAGE, BrowserStandIn.class.getName());
    packageManager.addServiceIfNotPresent(service);
    packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
    BrowserStandIn browser = Robolectric.setupService(BrowserStandIn.class);
    shadowOf(app).setComponentNameAndServiceForBindService(service,
        browser.onBind(new Intent(ACTION_CUSTOM_TABS_CONNECTION)));
  }

  /** The browser reports a navigation event (such as TAB_HIDDEN) to every session. */
  public static void navigation(int event) {
    for (CustomTabsSessionToken session : SESSIONS) {
      session.getCallback().onNavigationEvent(event, null);
    }
  }

  /**
   * Reports success without starting anything, unlike a browser, where warmup starts its process
   * ahead of a launch.
   */
  @Override
  protected boolean warmup(long flags) {
    return true;
  }

  @Override
  protected boolean newSession(CustomTabsSessionToken sessionToken) {
    return SESSIONS.add(sessionToken);
  }

  /**
   * Accepts every hint but fetches nothing, where a browser may start loading the URL.
   */
  @Override
  protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
    return true;
  }

  @Override
  protected Bundle extraCommand(String commandName, Bundle args) {
    return null;
  }

  @Override
  protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
    return false;
  }

  @Override
  protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
    return false;
  }

  @Override
  protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
    return RESULT_FAILURE_DISALLOWED;
  }

  @Override
  protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
    return false;
  }

  @Override
  protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
    return false;
  }
}
