package K8;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quaranix.oma.bridge.customBarcodeGenerator.BarCodeGeneratorModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers BarCodeGeneratorModule with React Native; it adds no views.
 */
public final class a_2 implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new BarCodeGeneratorModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
