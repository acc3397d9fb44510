// Host stand-ins for what of React Native cannot run on the JVM: its JNI core and SoLoader's
// native libraries. Robolectric applies them where robolectric.properties lists them.
package host;

import android.content.Context;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ReactNativeShadows {

  /** SoLoader with no native libraries to load: init puts it in test mode, as on a JVM. */
  @Implements(value = SoLoader.class, isInAndroidSdk = false)
  public static class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {
      SoLoader.setInTestMode();
    }
  }

  /** The bridge's native library is not loaded. */
  @Implements(value = ReactBridge.class, isInAndroidSdk = false)
  public static class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {
    }
  }

  /** Maps and arrays made for JS are the Java-only ones. */
  @Implements(value = Arguments.class, isInAndroidSdk = false)
  public static class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
      return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  /** A native map's entries, kept in Java. */
  @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeMap {
    final Map<String, Object> entries = new LinkedHashMap<>();

    @Implementation
    protected String[] importKeys() {
      return entries.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
      return entries.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
      return entries.values().stream().map(value -> value == null ? ReadableType.Null
          : value instanceof Boolean ? ReadableType.Boolean
          : value instanceof Number ? ReadableType.Number : ReadableType.String).toArray();
    }
  }

  /** Writing a native map fills the Java entries; numbers are doubles, as in the native map. */
  @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected static HybridData initHybrid() {
      return null;
    }

    @Implementation
    protected void putBoolean(String key, boolean value) {
      entries.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
      entries.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
      entries.put(key, (double) value);
    }

    @Implementation
    protected void putString(String key, String value) {
      entries.put(key, value);
    }

    @Implementation
    protected void putNull(String key) {
      entries.put(key, null);
    }
  }
}
