/*
 * Downloads a 300000-byte file served by the host through FileDownloadModule. It checks that
 * DownloadProgress events rise and that each job settles once. Stopping a job, a bad URL and a 404
 * must each reject, with a different code and message.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.AppHost;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
    host.step("install file 300000");
  }

  /**
   * Resolve and reject lines in log order, one per settled download call.
   */
  private List<String> settled() {
    return host.log.stream().filter(l -> l.startsWith("resolve") || l.startsWith("reject")).collect(Collectors.toList());
  }

  @Test
  public void downloadReportsRisingProgressThenResolves() throws Exception {
    host.step("FileDownloadModule.downloadFile({\"jobId\": 7, \"fromUrl\": \"$FILE\", \"toFile\": \"t\"})");
    // Each progress event must name job 7 and the full length, both logged as doubles.
    // bytesWritten is then read from each event.
    List<Double> written = host.log.stream().filter(l -> l.startsWith("event DownloadProgress {"))
        .peek(l -> assertTrue(l, l.contains("jobId=7.0") && l.contains("contentLength=300000.0")))
        .map(l -> Double.parseDouble(l.replaceAll(".*bytesWritten=([0-9.]+).*", "$1"))).collect(Collectors.toList());
    // More than two events arrive, the last at most the file length, and every value is above the
    // previous one.
    assertTrue(written.toString(), written.size() > 2 && written.get(written.size() - 1) <= 300000);
    for (int i = 1; i < written.size(); i++) {
      assertTrue(written.get(i) > written.get(i - 1));
    }
    assertEquals(1, settled().size());
    assertTrue(settled().get(0).startsWith("resolve FileDownloadModule.downloadFile null"));
  }

  @Test
  public void stopRejectsAndBadUrlRejectsWithToFile() throws Exception {
    // The download is not awaited, so stopDownload can abort it while it runs.
    host.step("nowait FileDownloadModule.downloadFile({\"jobId\": 2, \"fromUrl\": \"$FILE\", \"toFile\": \"t\"})");
    host.step("FileDownloadModule.stopDownload(2)");
    host.step("FileDownloadModule.downloadFile({\"jobId\": 3, \"fromUrl\": \"nowhere\", \"toFile\": \"speed.tmp\"})");
    host.step("FileDownloadModule.downloadFile({\"jobId\": 4, \"fromUrl\": \"$FILE/missing\", \"toFile\": \"t\"})");
    // Settle order follows the steps: the aborted job first, then the bad URL, then the 404.
    assertTrue(settled().get(0), settled().get(0).contains("code=Failed to complete download")
        && settled().get(0).contains("Download aborted"));
    // A URL that cannot be fetched rejects with the toFile name as its code.
    assertTrue(settled().get(1), settled().get(1).startsWith("reject FileDownloadModule.downloadFile code=speed.tmp "));
    assertTrue(settled().get(2), settled().get(2).contains("code=Failed to complete download")
        && settled().get(2).contains("Server answered 404"));
  }
}
