package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallelix.xcahost.module.barcodescanner.BarcodeScanner;
import com.zallelix.xcahost.module.barcodescanner.CameraPreview;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

public class BarcodeScannerTest extends BridgeTestBase {
    /**
     * The scanner's launch request, kept so handBack returns the result under the same request
     * code and intent.
     */
    private IntentForResult started;

    @Test
    public void scannerReadsQrCodeFromCameraForThePage() throws Exception {
        // Robolectric reports no camera until the feature is set, so support is false and
        // showScanner answers "no camera".
        assertFalse(callJson("BARCODESCANNER", "supportScanner", "{}").getBoolean("value"));
        assertEquals("no camera", callJson("BARCODESCANNER", "showScanner", "{}").getString("error"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(callJson("BARCODESCANNER", "supportScanner", "{}").getBoolean("value"));

        int id = send("BARCODESCANNER", "showScanner", "{}");
        BarcodeScanner scanner = openScanner();
        scan(scanner, "door 42");
        assertTrue(scanner.isFinishing());
        assertEquals("door 42", handBack(scanner, id).getString("value"));
    }

    @Test
    public void cancelAnswersAbortedToEveryWaitingCall() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        int first = send("BARCODESCANNER", "showScanner", "{}");
        BarcodeScanner scanner = openScanner();
        // A second call while the scanner is open starts no second scanner; it waits on the first
        // one.
        int second = send("BARCODESCANNER", "showScanner", "{}");
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Either nothing was started or it was not another scanner.
        assertTrue(next == null || next.requestCode != XCBarcodeScannerHandler.REQUEST_CODE);
        scanner.findViewById(R.id.barcode_btn_cancel).performClick();
        assertEquals("aborted", handBack(scanner, first).getString("error"));
        // The second call is never handed back a result of its own, yet it still receives
        // "aborted".
        assertEquals("aborted", new JSONObject(reply(second, 1000)).getString("error"));
    }

    @Test
    public void withoutAutoCloseOkReturnsTheTextShown() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        int id = send("BARCODESCANNER", "showScanner", "{\"autoClose\": false, \"text\": {\"ok\": \"Take\"}}");
        BarcodeScanner scanner = openScanner();
        scan(scanner, "door 42");
        assertFalse(scanner.isFinishing());
        TextView shown = (TextView) scanner.findViewById(R.id.barcode_result);
        assertEquals("door 42", shown.getText().toString());
        // Edited before OK, so OK is shown to return what the field holds, not the scanned text.
        shown.setText("door 43");
        Button ok = (Button) scanner.findViewById(R.id.barcode_btn_ok);
        assertEquals("Take", ok.getText().toString());
        ok.performClick();
        assertEquals("door 43", handBack(scanner, id).getString("value"));
    }

    private BarcodeScanner openScanner() {
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(XCBarcodeScannerHandler.REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(BarcodeScanner.class, started.intent).setup().get();
    }

    /** Readies the preview's surface as the system would, then has the camera deliver a frame showing text as a QR code. */
    private void scan(BarcodeScanner scanner, String text) throws Exception {
        Surface surface = new Surface();
        // The proxy answers getSurface with a real Surface and null for every other method.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        // Created, then changed, as the system does; after this the camera must be previewing.
        preview.surfaceCreated(holder);
        preview.surfaceChanged(holder, 0, 640, 480);

        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // A Y plane of width*height bytes followed by half as many chroma bytes; for 640 x 480
        // that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the Y plane is filled: 0 (black) for QR modules, 255 (white) elsewhere; the
                // chroma bytes stay 0.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Hands the scanner's result back to MainActivity as the system would and answers the page's reply. */
    private JSONObject handBack(BarcodeScanner scanner, int id) throws Exception {
        // The result code and intent the scanner set, delivered for the request that started it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return new JSONObject(reply(id, 10000));
    }
}
