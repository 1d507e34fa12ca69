/*
 * Runs a full-screen camera scan for QR codes with the ZBar image scanner and returns the decoded
 * text as an activity result under the handler's result key. onCreate reads the auto-close flag
 * and optional button-label JSON from the intent, locks orientation by the computed screen
 * diagonal, configures the scanner and trims the buttons. onResume and onPause open and release
 * the camera and attach and detach a CameraPreview view. Each preview frame goes to previewCb,
 * which on a hit stops the preview, shows the text and, with auto-close on, finishes. The shared
 * previewing flag gates the scan button and the one-second autofocus loop.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.R;
import com.yanzhenjie.zbar.Config;
import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;
import com.yanzhenjie.zbar.Symbol;
import com.yanzhenjie.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner 
    extends Activity {
	
	private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;
 
    private Button cancelBtn;
    
    private EditText resultText;

    ImageScanner scanner;
    
    private boolean autoClose = true;
    
    private JSONObject text = null;

    /**
     * True while frames are being fed to previewCb; cleared on a hit and on release, and checked
     * by the scan button and doAutoFocus.
     */
    private boolean previewing = true;

    static {
        // Loaded once when the class is initialised, before onCreate builds the ImageScanner.
        System.loadLibrary("iconv");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("BarcodeScanner", "onCreate");
        
        setContentView(R.layout.activity_barcode_scanner);
        
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
        	// Bundle.getBoolean yields false for a missing key, so extras without the flag turn
        	// auto-close off; the field's default of true holds only when there are no extras at
        	// all.
        	autoClose = extra.getBoolean(XCBarcodeScannerHandler.PARAM_AUTOCLOSE);
        	String textJsonStr = extra.getString(XCBarcodeScannerHandler.PARAM_TEXT);
        	if (textJsonStr != null) {
        		try {
					// Malformed JSON is swallowed and text stays null, so the buttons keep their
					// layout labels.
					text = new JSONObject(textJsonStr);
				} catch (JSONException e) {
				}
        	}
        }

       
        DisplayMetrics dimension = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dimension);
        int width = dimension.widthPixels;
        int height = dimension.heightPixels;
        // Average of the physical x and y dpi, raised to densityDpi if lower. Example: 1080×1920
        // at 440 dpi gives sqrt(4852800) ≈ 2203 / 440 ≈ 5.0 inches, so the phone branch is taken.
        int density = (int) ((dimension.xdpi + dimension.ydpi) / 2);
        if (density < dimension.densityDpi)
        	density = dimension.densityDpi;
        // calculate the screen inches
        double diagonalInches = Math.sqrt(width*width + height*height) / density;
        Log.d("XCAHost", "screen: " + width + "*" + height + " (" 
        				+ dimension.densityDpi + "|" + (int) ((dimension.xdpi + dimension.ydpi) / 2)
        				+ " - " + diagonalInches + ")");
        
        RelativeLayout barcodeContainer = (RelativeLayout)findViewById(R.id.barcode_container);
        RelativeLayout barcodeInnerContainer = (RelativeLayout)findViewById(R.id.barcode_inner_view);
        LinearLayout barcodeMenuView = (LinearLayout)findViewById(R.id.barcode_menu);
        FrameLayout previewView = (FrameLayout)findViewById(R.id.cameraPreview);

        if (diagonalInches > 6) {
        	// tablet
        	if (Build.VERSION.SDK_INT > 8 )
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	else
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        	int widthLarge = width>height?width:height;
        	int heightSmall = width<height?width:height;
        	// Larger and smaller sides are picked so the result does not depend on current
        	// rotation. Example: 2560×1600 gives 853 px left and right and 200 px top and bottom.
        	int margin = widthLarge/3;
        	int margin2 = heightSmall/8;
        	barcodeContainer.setPadding(margin, margin2, margin, margin2);
        }
        else {
        	// phone, lock to portrait
        	if (Build.VERSION.SDK_INT > 8 )
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        	else
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        autoFocusHandler = new Handler();
         
        /* Instance barcode scanner */
        mCamera = getCameraInstance();
        scanner = new ImageScanner();
        // Symbol 0 addresses every symbology: scan every third row and column, disable all types,
        // then re-enable only QR codes so no other barcode kind is reported.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        scanner.setConfig(0, Config.ENABLE, 0);
        scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
        
        // With auto-close on, the result field, OK and Scan buttons are removed and only Cancel
        // remains; with it off, the user sees the text and confirms or rescans.
        boolean showResult = !autoClose;
        resultText = (EditText) findViewById(R.id.barcode_result);
        if (!showResult) {
        	barcodeInnerContainer.removeView(resultText);
        }

        // Setup cancel button
        cancelBtn = (Button)findViewById(R.id.barcode_btn_cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent inMessage = new Intent();
				/* Set Result */
		        setResult(RESULT_CANCELED, inMessage);
		        /* Terminate activity */
		        finish();        
			}
		});
        
        if (!showResult)
        	// no other buttons, show full width
        	barcodeMenuView.setWeightSum(1.0f);
        
        // Setup OK button
        Button btn = (Button)findViewById(R.id.barcode_btn_ok);
	    btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent inMessage = new Intent();
				// Returns whatever the editable field holds, which may be empty or edited by the
				// user.
				inMessage.putExtra(XCBarcodeScannerHandler.PARAM_RESULT, resultText.getText().toString());
				/* Set Result */
		        setResult(RESULT_OK, inMessage);
		        /* Terminate activity */
		        finish();        
			}
		});
        
        if (!showResult)
        	// no other buttons, show full width
        	barcodeMenuView.removeView(btn);
        
        // Setup scan button
        Button scanBtn = (Button)findViewById(R.id.barcode_btn_scan);
	    scanBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				/* start scanner */
                if (!previewing) {
                	resultText.setText("");
                    mCamera.setPreviewCallback(previewCb);
                    mCamera.startPreview();
                    previewing = true;
                    mCamera.autoFocus(autoFocusCB);
                }
			}
		});
        
        if (!showResult)
        	// no other buttons, show full width
        	barcodeMenuView.removeView(scanBtn);

        
        // set i18n
        if (text != null) {
        	// Each label is looked up on its own, so a missing key leaves just that button with
        	// its layout text.
        	try {
				String cancelStr = text.getString("cancel");
				cancelBtn.setText(cancelStr);
			} catch (JSONException e) {
			}
        	try {
				btn.setText(text.getString("ok"));
			} catch (JSONException e) {
			}
	    	try {
				scanBtn.setText(text.getString("scan"));
			} catch (JSONException e) {
			}
        }
        
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
		Log.d("BarcodeScanner", "onResume");
    	// After a pause mCamera is null, so restartCamera opens a new camera and starts preview
    	// and focus.
    	restartCamera();

        // A fresh preview view is built on every resume; onPause removes it again.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

    }
    
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("BarcodeScanner", "onPause");
        
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        // The view is detached, then releaseCamera clears previewing so any pending doAutoFocus
        // does nothing.
        preview.removeView(mPreview);
        
        releaseCamera();
    }
    
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
    	// Back on key-up cancels like the Cancel button; returning true for every key consumes all
    	// key-up events.
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			/* Set negative Result */
    			setResult(RESULT_CANCELED, new Intent());
    	        /* Terminate activity */
    			finish();        
				break;
    	}
    	return true;
    }

    /** A safe way to get an instance of the Camera object. */
    private static Camera getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open() opens the first back-facing camera; a camera in use throws, which is
            // logged and turned into a null return.
            c = Camera.open();
        }
        catch (Exception e){
            Log.d("BarcodeScanner", "ERROR: " + e.getMessage());
        }
        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Callback is cleared before release so no frame reaches previewCb with a released
            // camera.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
    
    private void restartCamera() {
    	if (mCamera == null) {
	    	mCamera = getCameraInstance();
	    	if (mCamera == null) {
	    		return;
	    	}
	        mPreview.setCamera(mCamera);
	    	mCamera.setPreviewCallback(previewCb);
            mCamera.startPreview();
            previewing = true;
            mCamera.autoFocus(autoFocusCB);
    	}
    }
    
    private Runnable doAutoFocus = new Runnable() {
            public void run() {
            // Runs one second after each focus completes; once previewing is false no new focus is
            // started, so the loop ends until the scan button or restartCamera starts it again.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    PreviewCallback previewCb = new PreviewCallback() {
        @SuppressLint("NewApi")
		public void onPreviewFrame(byte[] data, Camera camera) {
        	
            // The frame's first width×height bytes are read as 8-bit luminance ("Y800"), using the
            // current preview size.
            Camera.Parameters parameters = camera.getParameters();
            Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // Returns the number of symbols found; 0 means nothing decoded and preview continues.
            int result = scanner.scanImage(barcode);
            
            if (result != 0) {
                // Preview is stopped before results are read so later frames cannot overwrite the
                // text.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Only the first decoded symbol is used.
                for (Symbol sym : syms) {
                    Log.w("XCHost", "scanned: " + sym.getData());
                    resultText.setText(sym.getData());
                    break;
                }
                
                // With auto-close off, the text stays in the field for the user to return with OK
                // or replace with Scan.
                if (autoClose) {
                	Intent inMessage = new Intent();
                	inMessage.putExtra(XCBarcodeScannerHandler.PARAM_RESULT, resultText.getText().toString());
                	/* Set Result */
                	setResult(RESULT_OK, inMessage);
                	/* Terminate activity */
                	finish();
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Schedules the next focus attempt 1000 ms after each one finishes, whether or not it
            // succeeded.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
}
