/*
 * Stand-in for the kathline barcode SDK's MLKit wrapper (camera + ML Kit detector), which no
 * registry serves. Frames come through CameraSourcePreview.onFrame; their barcodes are found with
 * ZXing and handed on as ML Kit Barcodes.
 */
package com.kathline.barcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MLKit {

    public interface OnScanListener {
        void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay, InputImage image);

        void onFail(int errorCode, Exception e);
    }

    private final GraphicOverlay graphicOverlay;
    private OnScanListener onScanListener;
    private boolean processing = true;

    public MLKit(Activity activity, CameraSourcePreview preview, GraphicOverlay graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
        preview.mlKit = this;
        // what ML Kit's start-up provider does, with the registrars its libraries' manifests name
        MlKitContext.initializeIfNeeded(activity.getApplicationContext(),
                Arrays.asList(new CommonComponentRegistrar(), new VisionCommonRegistrar()));
    }

    /**
     * Empty in this stub, so a scan neither beeps nor vibrates, unlike the SDK's own method, which
     * turns those on.
     */
    public void setPlayBeepAndVibrate(boolean playBeep, boolean vibrate) {
    }

    /**
     * Ignored here, so ZXing looks for every format it reads, whereas the SDK limits ML Kit's
     * detector to the formats in these options.
     */
    public void setBarcodeFormats(BarcodeScannerOptions options) {
    }

    public void setOnScanListener(OnScanListener onScanListener) {
        this.onScanListener = onScanListener;
    }

    public void startProcessor() {
        processing = true;
        graphicOverlay.clear();
    }

    public void stopProcessor() {
        processing = false;
    }

    void detect(Bitmap frame) {
        if (!processing || onScanListener == null) {
            return;
        }
        List<Barcode> barcodes = new ArrayList<>();
        try {
            int w = frame.getWidth(), h = frame.getHeight();
            int[] pixels = new int[w * h];
            frame.getPixels(pixels, 0, w, 0, 0, w, h);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            for (Result result : results) {
                barcodes.add(new Barcode(new ZxingSource(result)));
            }
        } catch (NotFoundException e) {
            // a frame without a code
        } catch (RuntimeException e) {
            onScanListener.onFail(-1, e);
            return;
        }
        graphicOverlay.setImageSize(frame.getWidth(), frame.getHeight());
        onScanListener.onSuccess(barcodes, graphicOverlay, InputImage.fromBitmap(frame, 0));
    }

    private static class ZxingSource implements BarcodeSource {
        private final Result result;

        ZxingSource(Result result) {
            this.result = result;
        }

        @Override
        public int getFormat() {
            switch (result.getBarcodeFormat()) {
                case QR_CODE: return Barcode.FORMAT_QR_CODE;
                case AZTEC: return Barcode.FORMAT_AZTEC;
                case CODE_128: return Barcode.FORMAT_CODE_128;
                case CODE_39: return Barcode.FORMAT_CODE_39;
                case EAN_13: return Barcode.FORMAT_EAN_13;
                case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
                // ML Kit reports formats such as UPC-A, EAN-8 or PDF417 under their own constants,
                // but this stub gives FORMAT_UNKNOWN for any ZXing format not listed above.
                default: return Barcode.FORMAT_UNKNOWN;
            }
        }

        @Override
        public int getValueType() {
            // Always TYPE_TEXT here, whereas ML Kit classifies the value (URL, Wi-Fi, contact and
            // so on) and fills the matching getter below, all of which this stub leaves null.
            return Barcode.TYPE_TEXT;
        }

        @Override
        public Rect getBoundingBox() {
            Rect box = null;
            for (ResultPoint p : result.getResultPoints()) {
                if (p == null) continue;
                if (box == null) box = new Rect((int) p.getX(), (int) p.getY(), (int) p.getX(), (int) p.getY());
                else box.union((int) p.getX(), (int) p.getY());
            }
            return box;
        }

        @Override
        public Point[] getCornerPoints() {
            ResultPoint[] points = result.getResultPoints();
            Point[] corners = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            }
            return corners;
        }

        @Override public String getRawValue() { return result.getText(); }
        @Override public String getDisplayValue() { return result.getText(); }
        @Override public byte[] getRawBytes() { return result.getRawBytes(); }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
    }
}
