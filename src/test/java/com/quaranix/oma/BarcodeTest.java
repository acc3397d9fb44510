/*
 * Renders QR codes and barcodes through BarcodeQRCodeGenerator, then reads them back with ZXing
 * from the PNG data URI in the resolve line. The read-back checks both the bitmap size and the
 * decoded text. Content that cannot be encoded must reject with the ZXing exception named in the
 * log line.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Writer;

import example.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
  }

  /** Decodes the PNG of the data URI that the call resolved, checks its size and reads the code. */
  private String decode(String call, int width, int height) throws Exception {
    host.step("BarcodeQRCodeGenerator." + call);
    // The call's resolve line is the newest log entry.
    String line = host.log.get(host.log.size() - 1);
    String prefix = "data:image/png;base64,";
    // The payload runs from just after the data URI prefix to the last " (", which starts the
    // trailing suffix of the line; flag 0 is Base64.DEFAULT.
    byte[] png = Base64.decode(line.substring(line.indexOf(prefix) + prefix.length(), line.lastIndexOf(" (")), 0);
    Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(width, bitmap.getWidth());
    assertEquals(height, bitmap.getHeight());
    // getPixels fills ARGB ints row by row with a stride of the width. RGBLuminanceSource turns
    // them into grey levels and HybridBinarizer thresholds them before the reader tries every
    // format.
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(width, height, pixels)))).getText();
  }

  @Test
  public void qrCodeAndBarcodeReadBack() throws Exception {
    // A QR request of 120 yields a square 120 by 120 image; the barcode keeps the 300 by 80 that
    // was asked for.
    assertEquals("hello oma", decode("generateQRcode(\"hello oma\", 120)", 120, 120));
    assertEquals("ABC-12345", decode("generateBarcode(\"ABC-12345\", 300, 80)", 300, 80));
    // Too narrow a request gets the bitmap at the width that the code needs.
    int needed = new Code128Writer().encode("ABCDEFGHIJKLMNOP", BarcodeFormat.CODE_128, 50, 20).getWidth();
    // Code128Writer widens its matrix to fit the code, so its width is the size the module must
    // return when asked for 50.
    assertEquals("ABCDEFGHIJKLMNOP", decode("generateBarcode(\"ABCDEFGHIJKLMNOP\", 50, 20)", needed, 20));
  }

  @Test
  public void unencodableContentRejects() throws Exception {
    // Five thousand characters exceed what one QR code can hold, so ZXing throws WriterException
    // and the call rejects.
    host.step("BarcodeQRCodeGenerator.generateQRcode(\"" + "x".repeat(5000) + "\", 100)");
    String line = host.log.get(host.log.size() - 1);
    assertTrue(line, line.startsWith("reject BarcodeQRCodeGenerator.generateQRcode ") && line.contains("WriterException"));
    // Empty barcode content rejects with IllegalArgumentException instead of producing an image.
    host.step("BarcodeQRCodeGenerator.generateBarcode(\"\", 100, 20)");
    line = host.log.get(host.log.size() - 1);
    assertTrue(line, line.startsWith("reject BarcodeQRCodeGenerator.generateBarcode ") && line.contains("IllegalArgumentException"));
  }
}
