/*
 * Downloads a URL into one fixed cache file and reports progress to JS. downloadFile sets a
 * completion callback that settles the promise and a progress callback that emits DownloadProgress
 * events. It then starts a Downloader and records it by jobId so stopDownload can cancel it. The
 * constructor creates the file up front, and every job writes to that same destFile.
 */
package com.quaranix.oma.bridge.fileDownload;

import com.quaranix.oma.FileUtils;

import download.DownloadParams;
import download.Downloader;

import android.util.Log;
import android.util.SparseArray;

import kotlin.Unit;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.net.URL;

public final class FileDownloadModule extends ReactContextBaseJavaModule {
  /**
   * Keyed by the JS jobId. A repeated id replaces the earlier entry, and entries stay after
   * completion.
   */
  private final SparseArray<Downloader> downloaders;
  private final String tempFileName;
  private final File destFile;

  public FileDownloadModule(ReactApplicationContext context) {
    super(context);
    this.downloaders = new SparseArray<>();
    this.tempFileName = this.getReactApplicationContext().getCacheDir().getAbsolutePath() + "/omaelisa_speedtest_tmp";
    this.destFile = new File(this.tempFileName);

    try {
      this.destFile.createNewFile();
    } catch (Exception e) {
      // Passes the checked exception on unchanged, so a failure to create the file fails module
      // construction.
      throw sneakyThrow(e);
    }
  }

  @Override
  public String getName() {
    return "FileDownloadModule";
  }

  /**
   * Empty by design: NativeEventEmitter on the JS side calls addListener and removeListeners, and
   * events are emitted without them.
   */
  @ReactMethod
  public final void addListener(String eventName) {
  }

  @ReactMethod
  public final void removeListeners(Integer count) {
  }

  private final void cleanUp() {
    FileUtils.deleteFileRecursive(this.destFile);
  }

  @ReactMethod
  public final void deleteTempFiles() {
    this.cleanUp();
  }

  @ReactMethod
  public final void stopDownload(int jobId) {
    Downloader downloader = this.downloaders.get(jobId);
    // Unknown ids are ignored without any error reaching JS.
    if (downloader != null) {
      downloader.cancel();
    }

  }

  @ReactMethod
  public final void downloadFile(final ReadableMap options, final Promise promise) {

    try {
      int jobId = options.getInt("jobId");
      URL url = new URL(options.getString("fromUrl"));
      DownloadParams params = new DownloadParams(url, this.destFile,
        error -> {
          if (error != null) {
            Log.e(FileDownloadModule.class.getSimpleName(), "onTaskCompleted failed", error);
            promise.reject("Failed to complete download", "File download failed with error", error);
          } else {
            promise.resolve(null);
          }
          return Unit.INSTANCE;
        }, (contentLength, bytesWritten) -> {
          WritableMap progress = Arguments.createMap();
          // jobId lets JS listeners match each event to its download.
          progress.putInt("jobId", jobId);
          progress.putDouble("contentLength", contentLength);
          progress.putDouble("bytesWritten", bytesWritten);
          sendEvent(progress);
          return Unit.INSTANCE;
        });
      Downloader downloader = new Downloader(params);
      downloader.start();
      this.downloaders.put(jobId, downloader);
    }

    catch (Exception e) {
      // Covers setup failures such as a missing jobId or a malformed fromUrl.
      Log.e(FileDownloadModule.class.getSimpleName(), "Speed testing failed", e);
      String toFile = options.getString("toFile");
      if (toFile == null) {
        toFile = "";
      }

      // The reject code is the toFile option, with a null option turned into an empty string.
      promise.reject(toFile, e);
    } finally {
      this.cleanUp();
    }

  }

  private final void sendEvent(WritableMap data) {
    this.getReactApplicationContext().getJSModule(ReactContext.RCTDeviceEventEmitter.class).emit("DownloadProgress", data);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is erased, so the checked
    // exception is thrown as is. The return type only lets callers write throw.
    throw (T) thrown;
  }
}
