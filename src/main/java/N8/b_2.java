package N8;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quaranix.oma.bridge.appActivity.AppActivityModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers AppActivityModule with React Native; it adds no views.
 */
public final class b_2 implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new AppActivityModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
