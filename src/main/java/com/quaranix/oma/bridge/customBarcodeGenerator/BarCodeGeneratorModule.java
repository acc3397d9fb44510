/*
 * Renders text as a Code 128 barcode or a QR code and hands JS a PNG data URI. Both methods share
 * one pipeline. The ZXing writer builds a BitMatrix, and each cell becomes one black or white
 * pixel of an RGB_565 bitmap. The bitmap is then compressed to PNG and Base64-encoded, and the
 * string is prefixed with the data URI header before the promise resolves.
 */
package com.quaranix.oma.bridge.customBarcodeGenerator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.google.zxing.oned.Code128Writer;

import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;

public final class BarCodeGeneratorModule extends ReactContextBaseJavaModule {
  public BarCodeGeneratorModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "BarcodeQRCodeGenerator";
  }

  @ReactMethod
  @SuppressLint({"NewApi"})
  public final void generateBarcode(String number, int width, int height, Promise promise) {

    try {
      // Code 128 carries its data only across the width, so height just sets how tall the bars are
      // drawn.
      Writer code128Writer = new Code128Writer();
      // The bitmap takes the matrix's own size, which exceeds the request when the content needs
      // more modules, so every matrix cell maps to exactly one pixel.
      BitMatrix bitMatrix = code128Writer.encode(number, BarcodeFormat.CODE_128, width, height);
      Bitmap bmp = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.RGB_565);

      // x runs over columns and y over rows, matching both BitMatrix.get(x, y) and setPixel(x, y),
      // so the image is not transposed.
      for(int x = 0; x < bitMatrix.getWidth(); ++x) {
        for(int y = 0; y < bitMatrix.getHeight(); ++y) {
          // RGB_565 keeps no alpha, which opaque black and white do not need.
          bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
      }

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // PNG is lossless and ignores the quality value 100, so the hard bar edges survive exactly.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
      byte[] pngBytes = byteArrayOutputStream.toByteArray();
      // Base64.DEFAULT wraps lines every 76 characters.
      String base64String = Base64.encodeToString(pngBytes, Base64.DEFAULT);
      // Example: a 300 by 100 request yields a string that starts data:image/png;base64, followed
      // by the encoded bytes, and JS can use it directly as an image source.
      promise.resolve("data:image/png;base64," + base64String);
    } catch (WriterException | IllegalArgumentException e) {
      // Content that can't be encoded, such as empty content, is turned into a rejection.
      promise.reject(e);
    }

  }

  @ReactMethod
  @SuppressLint({"NewApi"})
  public final void generateQRcode(String number, int size, Promise promise) {

    try {
      QRCodeWriter qrCodeWriter = new QRCodeWriter();
      // size is used for both sides, so the requested area is square, and the QR writer places a
      // white margin inside it.
      BitMatrix bitMatrix = qrCodeWriter.encode(number,  BarcodeFormat.QR_CODE, size, size);
      Bitmap bmp = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.RGB_565);

      for(int x = 0; x < bitMatrix.getWidth(); ++x) {
        for(int y = 0; y < bitMatrix.getHeight(); ++y) {
          bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
      }

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
      byte[] pngBytes = byteArrayOutputStream.toByteArray();
      String base64String = Base64.encodeToString(pngBytes, Base64.DEFAULT);
      promise.resolve("data:image/png;base64," + base64String);
    } catch (WriterException | IllegalArgumentException e) {
      // Any exception other than these two escapes the method instead of rejecting the promise.
      promise.reject(e);
    }

  }
}
