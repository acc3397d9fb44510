package G8;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quaranix.oma.bridge.inAppBrowser.InAppModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers InAppModule with React Native; it adds no views.
 */
public final class c_2 implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new InAppModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
