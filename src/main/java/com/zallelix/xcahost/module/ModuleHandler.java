/*
 * Calls init on the module handlers, passing one shared ModuleCallback to each, in a fixed order;
 * for XCAWSHandler that init is what getInstance depends on. Two choices rest on static state:
 * OS.market picks the Kindle or the regular purchase handler, and APP decides whether the push
 * service handler is initialised.
 */
package com.zallelix.xcahost.module;

import com.zallelix.xcahost.module.aws.XCAWSHandler;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.doorbird.XCDoorBirdHandler;
import com.zallelix.xcahost.module.file.XCFileHandler;
import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.inapppurchase.kindle.XCKindleInAppPurchaseHandler;
import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;
import com.zallelix.xcahost.module.locationservice.XCLocationServiceHandler;
import com.zallelix.xcahost.module.mdns.XCmDNSHandler;
import com.zallelix.xcahost.module.mjpeg.XCMjpegHandler;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;
import com.zallelix.xcahost.module.tcpsocket.XCTcpSocketHandler;
import com.zallelix.xcahost.module.udpsocket.XCUDPSocketHandler;
import com.zallelix.xcahost.module.websocket.XCWebSocketHandler;
import com.zallelix.xcahost.os.OS;
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;
import com.zallelix.xcahost.webview.XCWebViewHandler;

public class ModuleHandler {
	/**
	 * Read only by init, so it must be set before init runs; a value other than "general" or
	 * "aio_remote_neo" skips the push service handler.
	 */
	public static String APP = "general";
	/**
	 * Calling this again calls every init again; XCAWSHandler's init then replaces its instance,
	 * dropping its existing S3 clients.
	 */
	public static void init(ModuleCallback callback) {
		XCUDPSocketHandler.init(callback);
		XCHTTPRequestHandler.init(callback);
		XCFileHandler.init(callback);
		if (OS.market == OS.AppMarket.Amazon) {
			XCKindleInAppPurchaseHandler.init(callback);
		} else {
			XCInAppPurchaseHandler.init(callback);
		}
		XCBarcodeScannerHandler.init(callback);
		XCWebSocketHandler.init(callback);
		XCTcpSocketHandler.init(callback);
		// APP must not be null here, since equals is called on it.
		if(APP.equals("general")||APP.equals("aio_remote_neo")){
		    XCPushServiceHandler.init(callback);
        }
		XCWebViewHandler.init(callback);
		XCAWSHandler.init(callback);
		XCMjpegHandler.init(callback);
		XCWebCamViewHandler.init(callback);
		XCmDNSHandler.init(callback);
		XCLocationServiceHandler.init(callback);
		XCKeyStoreServiceHandler.init(callback);
        XCDoorBirdHandler.init(callback);
	}

}
