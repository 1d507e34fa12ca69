/*
 * Bridges a WebView page and native code. Methods marked JavascriptInterface are callable from
 * page script, and the rest are called by the host activity. Page calls to callHostFunc are routed
 * by module name to a handler. callJsFunc posts XC.callCallback with the callback ID back to the
 * page. Lifecycle and key events reach the page as javascript: URLs loaded into the web_view found
 * in the activity. While the page reports its setup screen as shown, callJs scripts and udpsocket
 * callbacks are withheld.
 */
package com.zallelix.xcahost.webview;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.INAPPPURCHASE;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.module.aws.XCAWSHandler;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.doorbird.XCDoorBirdHandler;
import com.zallelix.xcahost.module.file.XCFileHandler;
import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;
import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;
import com.zallelix.xcahost.module.localstorage.LocalStorageHandler;
import com.zallelix.xcahost.module.locationservice.XCLocationServiceHandler;
import com.zallelix.xcahost.module.mdns.XCmDNSHandler;
import com.zallelix.xcahost.module.mjpeg.XCMjpegHandler;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;
import com.zallelix.xcahost.module.system.SystemHandler;
import com.zallelix.xcahost.module.system.SystemHandlerListener;
import com.zallelix.xcahost.module.tcpsocket.XCTcpSocketHandler;
import com.zallelix.xcahost.module.udpsocket.XCUDPSocketHandler;
import com.zallelix.xcahost.module.websocket.XCWebSocketHandler;
import com.zallelix.xcahost.os.OS;
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class WebAppInterface implements ModuleCallback {

    private static final String MODULE_PATH = Module.class.getPackage().getName();

    private WebView webView;
    private Activity mContext;
    private Handler handler;
    private String language;
    /**
     * screenScale reads 100 until setScale is called; width and height read 0 until set.
     */
    private int screenWidth, screenHeight, screenScale = 100;
    /**
     * Stays -1 when setWebView got null or the API level is below ICE_CREAM_SANDWICH, where
     * getTextZoom is unavailable.
     */
    private int webViewTextZoom = -1;

    private boolean isSetupVisible = false;


    public WebAppInterface(Activity mContext, Handler handler, SystemHandlerListener listener) {
        this.mContext = mContext;
        // Initialises the shared system and local storage handlers before any page call can reach
        // them.
        SystemHandler.init(listener);
        LocalStorageHandler.init(mContext);
        this.handler = handler;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
        if(this.webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                webViewTextZoom = this.webView.getSettings().getTextZoom();
            }

        }
    }

    public Activity getContext() {
        return mContext;
    }

    public void terminated() {
        if(handler != null) {
            // The load runs on the handler's thread. Any failure, such as web_view not being
            // found, is caught and dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = mContext.findViewById(R.id.web_view);
                        webView.loadUrl("javascript:XC.applicationWillExit()");
                    } catch(Exception e) {}
                }
            });
        }
    }

    public void pause() {
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = mContext.findViewById(R.id.web_view);
                        // The guard keeps this harmless on pages that don't define XC or
                        // applicationPause; the applicationWillExit call above has no such guard.
                        webView.loadUrl("javascript:if(XC && XC.applicationPause){XC.applicationPause();}");
                    } catch(Exception e) {}
                }
            });
        }
    }
    public void resume() {
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = mContext.findViewById(R.id.web_view);
                        webView.loadUrl("javascript:if(XC && XC.applicationResume){XC.applicationResume();}");
                    } catch(Exception e) {}
                }
            });
        }
    }

    public void notifyWebviewSizeChange() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = mContext.findViewById(R.id.web_view);
                        // Sends the stored screen width and height set by the host, not the
                        // WebView's own measured size.
                        webView.loadUrl(String.format(Locale.US, "javascript:XC.webviewSizechange(%d, %s)", screenWidth, screenHeight));
                    } catch(Exception e) {}
                }
            });
        }
    }
    public void callJs(final String js) {
        // While the setup screen is shown the script is discarded, not queued for later.
        if(isSetupVisible) {
            return;
        }
        // Null or empty scripts are ignored, as is every script when no handler was given.
        if(handler != null && js != null && js.length() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WebView webView = mContext.findViewById(R.id.web_view);
                    webView.loadUrl(String.format(Locale.US, "javascript:%s", js));
                }
            });
        }
    }

    @JavascriptInterface
    public void showSetup() {
        // Called from page script; until hideSetup clears it, this blocks callJs and callbacks
        // tagged udpsocket.
        this.isSetupVisible = true;
    }
    @JavascriptInterface
    public void hideSetup() {
        this.isSetupVisible = false;
    }


    @JavascriptInterface
    public String getDevice() {
        return OS.getDevice();
    }

    @JavascriptInterface
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @JavascriptInterface
    public String getLanguage() {
        return this.language;
    }


    public void setWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }
    @JavascriptInterface
    public int getWidth() {
        return this.screenWidth;
    }

    public void setHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
    @JavascriptInterface
    public int getHeight() {
        return this.screenHeight;
    }
    public void setScale(int screenScale) {
        this.screenScale = screenScale;
    }
    @JavascriptInterface
    public int getScale() {
        return this.screenScale;
    }

    @JavascriptInterface
    public String getDocumentsFolder() {
        // Returns the app's internal files directory as an absolute path.
        return mContext.getFilesDir().getAbsolutePath();
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void setLocalStorageItem(String key, String item) {
        Log.d("XCAHost", "setLocalStorageItem: key:" + key + " - item:" + item);
        LocalStorageHandler.getInstance().setKey(key, item);
    }

    @JavascriptInterface
    public String getLocalStorageItem(String key) {
        Log.d("XCAHost", "getLocalStorageItem: key:" + key);
        return LocalStorageHandler.getInstance().readKey(key);
    }
    @JavascriptInterface
    public int getWebViewTextZoom() {
        return webViewTextZoom;
    }
    @JavascriptInterface
    public int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public void callHostFunc(String module, String name, String params)
    {
        // -1 marks "no callback": callJsFunc skips IDs that are not positive, so neither a result
        // nor an error for this call reaches the page.
        callHostFunc(module, name, params, -1);
    }


    @JavascriptInterface
    public void callHostFunc(String module, String name, String params, int callbackID) {

        Log.d("XCAHost", "callHost: " + module + "." + name + " -> " + params + " with callbackID " + callbackID);
        try {
            // Module names match case-insensitively; each branch forwards the activity, method
            // name, raw params string and callback ID to that module's handler.
            if(module.equalsIgnoreCase("aws")) {
                XCAWSHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("barcodescanner")) {
                XCBarcodeScannerHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("camview")) {
                XCWebCamViewHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("file")) {
                XCFileHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("httprequest")) {
                XCHTTPRequestHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("inapppurchase")) {
                // inapppurchase gets a new instance per call instead of a shared one.
                new INAPPPURCHASE().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("keystoreservice")) {
                XCKeyStoreServiceHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("locationservice")) {
                XCLocationServiceHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("mdns")) {
                XCmDNSHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            }  else if(module.equalsIgnoreCase("mjpeg")) {
                XCMjpegHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("pushservice")) {
                XCPushServiceHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("system")) {
                SystemHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("tcpsocket")) {
                XCTcpSocketHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("udpsocket")) {
                XCUDPSocketHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("websocket")) {
                XCWebSocketHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if(module.equalsIgnoreCase("webview")) {
                XCWebViewHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else if (module.equalsIgnoreCase("doorbird")) {
                XCDoorBirdHandler.getInstance().callHostFunc(mContext, name, params, callbackID);
            } else {
                // Unknown names land in the catch below like any module failure, so the page's
                // callback receives an error.
                throw new ClassNotFoundException("no such module:" + module);
            }
        } catch(Exception e) {
            // a module's own error arrives wrapped when the module dispatches by reflection
            Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e("XCAHost", "callHost: " + module + "." + name + " -> " + params + " with callbackID " + callbackID +" error", error);
            // Example: for callbackID 7 and module "foo", the page runs XC.callCallback(7,
            // {error:"no such module:foo"}).
            this.callJsFunc(callbackID, buildError(error.getMessage()));
        }

    }
    @Override
    public void callJsFunc(int callbackID, String result) {
        this.callJsFunc(callbackID, result, "");
    }
    @Override
    public void callJsFunc(final int callbackID, final String params, String moduleName) {
        // Only positive IDs get a callback. While setup is shown, results tagged udpsocket are
        // dropped, but the two-argument form passes an empty module name and is never filtered.
        if(callbackID > 0 && handler != null) {
            if(isSetupVisible && moduleName.equals("udpsocket")) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WebView webView = (WebView)mContext.findViewById(R.id.web_view);
                    // params is spliced in as raw script, so it must already be a valid JS
                    // expression, such as an object literal.
                    webView.loadUrl(String.format(Locale.US, "javascript:XC.callCallback(%d, %s)", callbackID, params));
                }
            });
        }
    }

    private String buildError(String msg) {
        // escape the message so it stays inside the JS string literal
        if (msg != null) {
            // Backslashes are escaped first so the backslashes added for quotes and line breaks
            // aren't doubled. Example: a"b becomes a\"b, giving {error:"a\"b"}.
            msg = msg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
        }
        // The key is unquoted, so this is a JS object literal rather than strict JSON. A null
        // message is formatted as the text null inside the quotes.
        return String.format(Locale.US, "{error:\"%s\"}", msg);
    }
    public void onReturnKeyDown() {
        if (handler != null) {
            // Unlike the other page calls, this loads on the caller's thread instead of posting;
            // handler is only tested for null.
            WebView webView = (WebView) mContext.findViewById(R.id.web_view);
            webView.loadUrl(String.format(Locale.US, "javascript:XC.onReturnKeyDown()"));
        }
    }
    @JavascriptInterface
    public String getType() {
        return "Android";
    }
    @JavascriptInterface
    public String getVersion() {
        return "1.0";
    }
}
