/*
 * Drives the Android app inside Robolectric from a script of text steps and records what the app
 * does in reply. The constructor starts the process and the launcher activity. startReact builds
 * native modules lazily from the application's React packages. step parses each command and either
 * acts on views, the looper or the environment, or reflectively invokes an @ReactMethod with JSON
 * arguments. After each waiting step, settle pumps the main looper until recorded promises settle,
 * collecting error logs, server requests, new alarms and started activities on each pass, while
 * print queues lines from any thread and writes them to standard output on the main thread.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evroto.components.AccessibleFocusView;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.textinput.ReactEditText;
import com.quaranix.oma.MainActivity;
import com.sun.net.httpserver.HttpServer;

import host.BrowserStandIn;
import host.ConnectApiServer;
import host.ExitTrap;
import host.KeyStoreProvider;
import host.ShadowFingerPrompt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the app under Robolectric: Android starts MainApplication and launches
 * MainActivity; React Native's part builds the modules from MainApplication's own package list;
 * the JavaScript caller, the user and the device act through {@link #step}. Every promise
 * settlement, event to JS, callback and activity start is printed as one line and kept in
 * {@link #log}.
 */
public final class AppHost {
  /**
   * Synchronized because print may be called on threads other than the main one.
   */
  public final List<String> log = Collections.synchronizedList(new ArrayList<>());
  public final Application app = RuntimeEnvironment.getApplication();
  public final MainActivity activity;
  /**
   * The activity that tap, key and screenshot act on: MainActivity at first, then the last
   * activity of this app that startedActivities built from a started intent.
   */
  public Activity top;
  public BridgeReactContext reactContext;
  public AccessibleFocusView focusView;
  public ConnectApiServer connectApi;
  /**
   * Module suppliers by JS name in package order, so startReact lists names in that order; a
   * module is made only when module() first asks for it.
   */
  private final Map<String, Supplier<NativeModule>> factories = new LinkedHashMap<>();
  /**
   * Modules made so far; getNativeModule searches only these.
   */
  private final Map<String, NativeModule> modules = new HashMap<>();
  /**
   * Text replacements applied to each step before it runs; "install file" sets $FILE to the served
   * URL.
   */
  private final Map<String, String> variables = new HashMap<>();
  /**
   * Recorder promises created but not yet settled; settle keeps pumping while this is above zero.
   */
  private final AtomicInteger pending = new AtomicInteger();
  private List<ReactPackage> packages;
  /**
   * Index of the next ShadowLog entry to examine, so no log item is reported twice.
   */
  private int logged;
  /**
   * Index of the next connect-api log entry to report, kept the same way as logged.
   */
  private int served;
  /**
   * Lines waiting for the main thread to write them; a concurrent queue because print may run off
   * the main thread.
   */
  private final java.util.Queue<String> outbox = new java.util.concurrent.ConcurrentLinkedQueue<>();
  /**
   * Alarms already printed, since getScheduledAlarms returns a scheduled alarm again on every
   * pass.
   */
  private final java.util.Set<Object> alarmsSeen = new java.util.HashSet<>();

  /**
   * Captured when the class loads, before any app code runs, so each AppHost can restore it.
   */
  private static final Thread.UncaughtExceptionHandler FIRST_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

  /**
   * Providers, the keystore provider and feature flags are set up first so they exist when setup()
   * takes MainActivity through create, start and resume.
   */
  public AppHost() throws Exception {
    // A new process: no crash handler that the app's JS set in an earlier run.
    Thread.setDefaultUncaughtExceptionHandler(FIRST_HANDLER);
    // Android creates the manifest's content providers when the app starts.
    for (android.content.pm.ProviderInfo provider : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
      // The cast is unchecked; Class.forName throws ClassNotFoundException if a manifest provider
      // class is not on the classpath.
      Robolectric.setupContentProvider((Class<android.content.ContentProvider>) Class.forName(provider.name), provider.authority);
    }
    KeyStoreProvider.install();
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    // The manifest's launcher intent, so MainActivity receives the intent a launcher would send.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    top = activity;
  }

  /** React Native's part, once: one context, current activity MainActivity, modules by JS name. */
  public List<String> startReact() throws Exception {
    // Later calls return the same names without rebuilding the context or the factories.
    if (reactContext != null) {
      return new ArrayList<>(factories.keySet());
    }
    // getPackages is protected on ReactNativeHost, so it is invoked reflectively on the
    // application's host to get the exact list the app registers.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    packages = (List<ReactPackage>) getPackages.invoke(((ReactApplication) app).getReactNativeHost());
    // A bridge context with no JS runtime: JS-module calls go to the log, and native-module
    // lookups go to the modules made here.
    reactContext = new BridgeReactContext(app) {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Every JS module method is answered by a proxy that prints its first two arguments as an
        // event, e.g. emit("done", map) prints "event done {…}"; only those two are read.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
              print("event " + args[0] + " " + show(args[1]));
              return null;
            });
      }

      /** Modules made so far; the UI manager is not among them, as its core is native. */
      @Override
      public <T extends NativeModule> T getNativeModule(Class<T> type) {
        // First made module that is an instance of the requested class, or null if none has been
        // made yet.
        return (T) modules.values().stream().filter(type::isInstance).findFirst().orElse(null);
      }
    };
    // Resuming with MainActivity makes it the context's current activity before any module is
    // created.
    reactContext.onHostResume(activity);
    for (ReactPackage reactPackage : packages) {
      // Lazy packages contribute one supplier per declared module info without instantiating
      // anything; other packages create all their modules now, and the supplier returns that
      // instance.
      if (reactPackage instanceof BaseReactPackage) {
        BaseReactPackage lazy = (BaseReactPackage) reactPackage;
        for (ReactModuleInfo info : lazy.getReactModuleInfoProvider().getReactModuleInfos().values()) {
          // A later package with the same module name replaces the earlier supplier but keeps its
          // position in the order.
          factories.put(info.name(), () -> lazy.getModule(info.name(), reactContext));
        }
      } else {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          factories.put(module.getName(), () -> module);
        }
      }
    }
    // Lets work posted during module creation run before the names are returned.
    settle();
    return new ArrayList<>(factories.keySet());
  }

  /**
   * Starts React on demand and prints the module list, as the modules step would.
   */
  private void ensureReact() throws Exception {
    if (reactContext == null) {
      print("modules " + startReact());
    }
  }

  public NativeModule module(String name) throws Exception {
    ensureReact();
    // Creates the module on first request and caches it; an unknown name makes factories.get
    // return null, and calling get on it throws NullPointerException.
    return modules.computeIfAbsent(name, key -> factories.get(key).get());
  }

  /**
   * Runs one step, then lets the app's work settle and prints the activities it started; a step
   * that starts with "nowait " goes on to the next at once.
   */
  public void step(String step) throws Exception {
    // Plain text substitution, done before trimming, so a variable may appear anywhere, including
    // inside a module call's arguments.
    for (Map.Entry<String, String> variable : variables.entrySet()) {
      step = step.replace(variable.getKey(), variable.getValue());
    }
    step = step.trim();
    // For "nowait X", substring(7) drops the seven characters of "nowait " and runs X.
    boolean wait = !step.startsWith("nowait ");
    // Armed only while run executes; the finally disarms it even when the step throws.
    ExitTrap.arm(true);
    try {
      run(wait ? step : step.substring(7));
    } catch (ExitTrap.Exit exit) {
      // The process ended here.
    } finally {
      ExitTrap.arm(false);
    }
    // A nowait step skips settling and the exit report; its effects show up during the next
    // waiting step's settle.
    if (!wait) {
      return;
    }
    settle();
    // The exit status is reported once and cleared, so a later step does not repeat it.
    if (ExitTrap.status != null) {
      print("exit " + ExitTrap.status);
      ExitTrap.status = null;
    }
  }

  private void run(String step) throws Exception {
    // Splits at the first run of whitespace, e.g. "wait 300" gives command wait and argument
    // "300"; a one-word step gets an empty argument.
    String[] words = step.split("\\s+", 2);
    String argument = words.length > 1 ? words[1] : "";
    // Any other first word falls to call, so Module.method(...) steps are handled by default.
    switch (words[0]) {
      case "install":
        install(argument);
        break;
      case "modules":
        print("modules " + startReact());
        break;
      case "tap":
        // Resolves the argument as an id name in the app's package; an unknown name yields id 0.
        top.findViewById(app.getResources().getIdentifier(argument, "id", app.getPackageName())).performClick();
        break;
      case "touch":
        // An ACTION_DOWN sent to the activity reaches onUserInteraction, which restarts
        // MainActivity's inactivity timer while tracking is on.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        break;
      case "key":
        // e.g. "key TAB" becomes KEYCODE_TAB; an unknown name gives KEYCODE_UNKNOWN.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + argument);
        // The window delivers a key to its focused view.
        View focused = top.getWindow().getDecorView().findFocus();
        // Only the down event is sent, never an ACTION_UP.
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        if (focused != null) {
          focused.dispatchKeyEvent(press);
        } else {
          top.dispatchKeyEvent(press);
        }
        if (focusView != null) {
          printFocus();
        }
        break;
      case "focusview":
        // The argument is the numeric focusType prop given to the wrapper.
        createFocusView(Integer.parseInt(argument));
        printFocus();
        break;
      case "focus":
        // Any argument other than "backward" moves focus forward.
        focusView.requestFocus("backward".equals(argument) ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD, null);
        printFocus();
        break;
      case "blur":
        // Clears focus from whichever descendant holds it; if nothing under the wrapper is
        // focused, findFocus returns null and this throws.
        focusView.findFocus().clearFocus();
        printFocus();
        break;
      case "biometric":
        answerPrompt(argument);
        break;
      case "wait":
        // Advances the paused main looper's clock by the given milliseconds and runs everything
        // due in that time, e.g. "wait 300000" covers MainActivity's five-minute
        // SESSION_TIMEOUT_MS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(argument)));
        break;
      case "crash":
        // Throws on a fresh thread so the exception reaches the default uncaught exception
        // handler, which the constructor reset and the app may have replaced; join waits until
        // that handler returns.
        Thread thread = new Thread(() -> {
          throw new IllegalStateException(argument, new RuntimeException("crash step"));
        });
        thread.start();
        thread.join();
        break;
      case "tab":
        // "hidden" picks one navigation code and any other argument picks the other.
        BrowserStandIn.navigation("hidden".equals(argument) ? 6 : 3);
        break;
      case "screenshot":
        screenshot(new File(argument));
        break;
      default:
        call(step);
    }
  }

  /**
   * Each option changes the simulated device or environment that later steps see; an unknown name
   * throws.
   */
  private void install(String what) throws Exception {
    switch (what) {
      case "browser":
        BrowserStandIn.install(app);
        break;
      case "play-store":
        android.content.pm.PackageInfo store = new android.content.pm.PackageInfo();
        store.packageName = "com.android.vending";
        // Registers a package under that name, so package lookups find it installed.
        shadowOf(app.getPackageManager()).installPackage(store);
        break;
      case "huawei":
        org.robolectric.shadows.ShadowBuild.setManufacturer("HUAWEI");
        break;
      case "no-biometrics":
        ShadowBiometricManager biometrics = org.robolectric.shadow.api.Shadow.extract(
            app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        // Makes the biometric manager report that authentication is unavailable.
        biometrics.setCanAuthenticate(false);
        break;
      case "new-fingerprint":
        KeyStoreProvider.enrollBiometric();
        break;
      case "connect-api":
        connectApi = new ConnectApiServer();
        // Publishes the local server's URL under a system property and prints it.
        System.setProperty("agc.connect.url", connectApi.url());
        print("connect-api " + connectApi.url());
        break;
      default:
        if (what.startsWith("file ")) {
          // e.g. "install file 65536" serves 65,536 bytes, and later steps can pass $FILE as the
          // URL; substring(5) drops "file ".
          variables.put("$FILE", serveFile(Integer.parseInt(what.substring(5))));
          print("file " + variables.get("$FILE"));
          break;
        }
        throw new IllegalArgumentException("nothing to install called " + what);
    }
  }

  /** A JS call such as Module.method("text", 64): Promise and Callback arguments come last. */
  private void call(String call) throws Exception {
    // Module name before the first dot, method name up to the first parenthesis, arguments up to
    // the last closing parenthesis parsed as a JSON array; e.g. M.f("a", 64) gives ["a", 64].
    int dot = call.indexOf('.');
    int open = call.indexOf('(');
    String moduleName = call.substring(0, dot);
    String methodName = call.substring(dot + 1, open).trim();
    JSONArray json = new JSONArray("[" + call.substring(open + 1, call.lastIndexOf(')')) + "]");
    NativeModule module = module(moduleName);
    String name = moduleName + "." + methodName;
    // The first public @ReactMethod with the name is used; overloads are not told apart by
    // argument count.
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      Object[] args = new Object[types.length];
      // JSON values are taken by parameter position, so Promise and Callback parameters must come
      // after every JSON argument, or json.get(i) reads the wrong element or runs past the end.
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          // Each Recorder counts as pending from here until it settles.
          args[i] = new Recorder(name);
        } else if (types[i] == Callback.class) {
          args[i] = (Callback) values -> print("callback " + name + " " + Arrays.toString(values));
        } else {
          args[i] = fromJson(json.get(i), types[i]);
        }
      }
      // An exception thrown by the method arrives wrapped in InvocationTargetException.
      method.invoke(module, args);
      return;
    }
    throw new IllegalArgumentException("no @ReactMethod " + name);
  }

  /**
   * JSON null becomes null, numbers are narrowed to int or double for those parameter types, and
   * objects become a flat JavaOnlyMap; strings and booleans pass through unchanged.
   */
  private static Object fromJson(Object value, Class<?> type) throws Exception {
    if (value == JSONObject.NULL) {
      return null;
    } else if (type == int.class || type == Integer.class) {
      // e.g. 64.9 becomes 64, truncated by intValue.
      return ((Number) value).intValue();
    } else if (type == double.class || type == Double.class) {
      return ((Number) value).doubleValue();
    } else if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      JavaOnlyMap map = new JavaOnlyMap();
      // Nested objects and arrays are stored as their JSON text, and numbers are always stored as
      // doubles.
      for (String key : (Iterable<String>) object::keys) {
        Object entry = object.get(key);
        if (entry instanceof Number) {
          map.putDouble(key, ((Number) entry).doubleValue());
        } else if (entry instanceof Boolean) {
          map.putBoolean(key, (Boolean) entry);
        } else {
          map.putString(key, entry == JSONObject.NULL ? null : entry.toString());
        }
      }
      return map;
    }
    return value;
  }

  /**
   * Builds the tree JS would: a wrapper from the app's own manager with the focusType prop, a text
   * input child added through that manager so the wrapper gets it, then the wrapper under
   * MainActivity's content view.
   */
  private void createFocusView(int focusType) throws Exception {
    ensureReact();
    ThemedReactContext themed = new ThemedReactContext(reactContext, activity);
    ViewManager focusManager = viewManager("AccessibleFocusView");
    // Created directly, since viewManager skips React Native's own package.
    ViewManager inputManager = new com.facebook.react.views.textinput.ReactTextInputManager();
    focusView = (AccessibleFocusView) focusManager.createView(1, themed,
        new com.facebook.react.uimanager.ReactStylesDiffMap(JavaOnlyMap.of("focusType", focusType)), null, null);
    ReactEditText editText = (ReactEditText) inputManager.createView(2, themed, null, null, null);
    // Its focus events go to JS through React Native's UI manager, whose core this host lacks.
    editText.setOnFocusChangeListener(null);
    ((com.facebook.react.uimanager.ViewGroupManager) focusManager).addView(focusView, editText, 0);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(focusView);
    // A keyboard user, out of touch mode, moves focus onto the wrapper.
    ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
        "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, false));
    // After touch mode is switched off, the looper is idled so pending attach and layout work runs
    // before requestFocus.
    focusView.setFocusable(true);
    shadowOf(Looper.getMainLooper()).idle();
    focusView.requestFocus();
  }

  /** A view manager of the packages that make theirs at once (React Native's own needs Fresco). */
  private ViewManager viewManager(String name) {
    // Packages that build their managers on demand are skipped; the first manager with the name
    // wins.
    for (ReactPackage reactPackage : packages) {
      if (!(reactPackage instanceof ViewManagerOnDemandReactPackage)) {
        for (ViewManager manager : (List<ViewManager>) reactPackage.createViewManagers(reactContext)) {
          if (manager.getName().equals(name)) {
            return manager;
          }
        }
      }
    }
    throw new IllegalArgumentException("no view manager " + name);
  }

  /**
   * Prints which view under the wrapper holds focus, by simple class name, and whether the wrapper
   * and child 0 (the text input) may take focus.
   */
  private void printFocus() {
    View focused = focusView.findFocus();
    print("focus " + (focused == null ? "none" : focused.getClass().getSimpleName())
        + ", wrapper focusable=" + focusView.isFocusable()
        + ", editText focusable=" + focusView.getChildAt(0).isFocusable());
  }

  /**
   * Answers the showing biometric prompt with success or one of two errors; any other word throws.
   */
  private void answerPrompt(String answer) {
    switch (answer) {
      case "succeed":
        ShadowFingerPrompt.succeed();
        break;
      case "cancel":
        ShadowFingerPrompt.error(10, "Cancelled by the user");
        break;
      case "lockout":
        ShadowFingerPrompt.error(7, "Too many attempts");
        break;
      default:
        throw new IllegalArgumentException("the prompt takes succeed, cancel or lockout");
    }
  }

  private void screenshot(File file) throws Exception {
    View view = top.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; a width or height of zero makes
    // createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    print("screenshot " + top.getClass().getSimpleName() + " " + file.getAbsolutePath());
  }

  /** A file of the given size on a local server, for downloads: 8 KB each 5 ms. */
  private static String serveFile(int size) throws Exception {
    // Port 0 asks for a free port on loopback; the returned URL uses the port actually bound.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/file", exchange -> {
      // The context matches by path prefix, so a path such as /file/x reaches the handler and gets
      // 404 here.
      if (!exchange.getRequestURI().getPath().equals("/file")) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      // The declared length matches the bytes written, e.g. 20000 is sent as 8192, 8192 and 3616
      // bytes with a 5 ms pause after each; a size of 0 makes the server use chunked encoding and
      // the loop writes nothing.
      exchange.sendResponseHeaders(200, size);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int sent = 0; sent < size; sent += 8192) {
          out.write(new byte[Math.min(8192, size - sent)]);
          out.flush();
          Thread.sleep(5);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
  }

  /** Lets the main looper and background work run until no promise is left waiting (at most 5 s), or the user is asked. */
  public void settle() throws Exception {
    // Because && binds tighter than ||, the first 5 passes always run; after that it continues
    // while promises are pending and no biometric prompt shows, for up to 500 passes.
    for (int i = 0; i < 500 && (i < 5 || pending.get() > 0 && !ShadowFingerPrompt.isShowing()); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // The sleep gives background threads time to finish and post results back to the main
      // looper.
      Thread.sleep(10);
      startedActivities();
      flush();
    }
  }

  /**
   * Reports what is new since the last pass: error-level logs, connect-api requests, newly
   * scheduled alarms and started activity intents; the two index fields and alarmsSeen prevent
   * repeats.
   */
  private void startedActivities() {
    List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
    for (; logged < logs.size(); logged++) {
      org.robolectric.shadows.ShadowLog.LogItem item = logs.get(logged);
      // React Native's soft exceptions tell of the UI manager that this host lacks.
      if (item.type >= android.util.Log.ERROR && !item.tag.startsWith("unknown:com.facebook.react")) {
        print("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
      }
    }
    for (; connectApi != null && served < connectApi.log.size(); served++) {
      print("connect-api " + connectApi.log.get(served));
    }
    android.app.AlarmManager alarms = app.getSystemService(android.app.AlarmManager.class);
    for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      if (alarmsSeen.add(alarm)) {
        // in= is the delay from now, e.g. an alarm set 300000 ms ahead prints about in=300000ms,
        // less the time already elapsed.
        print("alarm type=" + alarm.getType() + " in=" + (alarm.getTriggerAtMs() - System.currentTimeMillis())
            + "ms intent=" + shadowOf(alarm.operation).getSavedIntent() + " requestCode=" + shadowOf(alarm.operation).getRequestCode());
      }
    }
    Intent intent;
    // Drains every started intent recorded since the last pass.
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      Bundle extras = intent.getExtras();
      Map<String, Object> shown = new LinkedHashMap<>();
      if (extras != null) {
        for (String key : extras.keySet()) {
          shown.put(key, extras.get(key));
        }
      }
      // Explicit intents are named by class, implicit ones by action and data, e.g. a VIEW action
      // with a URL.
      String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
      print("activity " + target + " flags=0x" + Integer.toHexString(intent.getFlags()) + " extras=" + shown);
      // Only this app's activities other than MainActivity are built and become top; the rest are
      // only printed.
      if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())
          && !intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
        try {
          top = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  /**
   * Readable maps print in their HashMap form, everything else through String.valueOf, so null
   * prints as "null".
   */
  private static String show(Object value) {
    return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap().toString() : String.valueOf(value);
  }

  /** Lines from other threads are printed by the main thread, in order. */
  public void print(String line) {
    // The line joins log at once, in call order, while writing it to standard output waits for the
    // main thread.
    log.add(line);
    outbox.add(line);
    // A line printed on a background thread appears at the next flush from settle or from a
    // main-thread print.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      flush();
    }
  }

  private void flush() {
    // Drains until the queue is empty, so lines added during the loop are written too.
    for (String next; (next = outbox.poll()) != null; ) {
      System.out.println(next);
    }
  }

  /** The promise JS would get: each settlement is printed once. */
  private final class Recorder implements Promise {
    private final String call;

    private final long started = System.currentTimeMillis();

    Recorder(String call) {
      this.call = call;
      // Counted at creation, before the method runs, so the settle after the call waits for this
      // promise.
      pending.incrementAndGet();
    }

    private void settled(String line) {
      print(line + " (" + (System.currentTimeMillis() - started) + " ms)");
      pending.decrementAndGet();
    }

    @Override
    public void resolve(Object value) {
      settled("resolve " + call + " " + show(value));
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
      // e.g. reject("E_X", "bad") prints "reject Module.method code=E_X message=bad" followed by
      // the elapsed time.
      settled("reject " + call + " code=" + code + " message=" + message
          + (throwable == null ? "" : " error=" + throwable));
    }

    @Override
    public void reject(String code, String message) {
      // Every overload passes on to the four-argument reject, with null for missing parts, so all
      // rejections print in one format.
      reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
      // The throwable's message becomes the message; a null throwable throws NullPointerException
      // here.
      reject(code, throwable.getMessage(), throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
      reject(null, throwable.getMessage(), throwable, null);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
      reject(null, throwable.getMessage(), throwable, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
      reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
      reject(code, throwable.getMessage(), throwable, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
      reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String message) {
      reject(null, message, null, null);
    }
  }
}
