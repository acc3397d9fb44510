/*
 * Registers the app-update native module with React Native for a given application context and
 * supplies no view managers.
 */
package app.update;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quaranix.oma.bridge.appUpdate.AppUpdateModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppUpdatePackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // A new list and a new module are created on each call, giving one module per context.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new AppUpdateModule(reactContext));
        return arrayList;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
