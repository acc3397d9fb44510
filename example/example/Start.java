package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: Robolectric starts MainApplication from the manifest and launches MainActivity,
 * then each step of the "steps" property (separated by ";") runs in order, e.g.
 * mvn -q test -Dtest=Start -Dsteps='modules; BarcodeQRCodeGenerator.generateQRcode("hello", 64)'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    AppHost host = new AppHost();
    host.print("started " + host.app.getClass().getName() + ", top " + host.top.getClass().getName());
    for (String step : System.getProperty("steps", "modules").split(";")) {
      if (!step.isBlank()) {
        host.print("> " + step.trim());
        host.step(step);
      }
    }
  }
}
