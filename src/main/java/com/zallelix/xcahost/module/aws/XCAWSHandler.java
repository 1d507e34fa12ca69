/*
 * Builds S3 clients from session credentials and downloads objects into cache files, reporting
 * results through the ModuleCallback. Calls arrive by method name through callHostFunc:
 * buildS3Client returns a client ID, getS3Object2File uses it, and releaseS3Client drops it. Each
 * client owns a thread pool, so downloads answer later from a worker thread under the caller's
 * callback ID.
 */
package com.zallelix.xcahost.module.aws;

import android.app.Activity;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCAWSHandler implements Module {
	/**
	 * Set only by init; each init call replaces it, so earlier S3 clients and the ID counter go
	 * with the old instance.
	 */
	private static XCAWSHandler instance;
	/**
	 * Held weakly, so the handler does not keep the callback alive; every reply, including those
	 * from download threads, goes through get().
	 */
	private WeakReference<ModuleCallback> callback;
	/**
	 * Keys are the decimal IDs handed out by buildS3Client, such as "0" and "1".
	 */
	private Map<String, XCS3Client> s3Clients;
	/**
	 * Next ID to hand out; it only grows, so an ID is not reused after its client is released.
	 */
	private int clientID = 0;

	private XCAWSHandler(ModuleCallback callback) {
		this.callback = new WeakReference<ModuleCallback>(callback);
		s3Clients = new HashMap<String, XCS3Client>(0);
	}

	/**
	 * Throws NullPointerException until init has run.
	 */
	public static XCAWSHandler getInstance() {
		if (instance == null) {
			throw new NullPointerException(
					"XCPushServiceHandler did not initialized yet");
		}
		return instance;
	}

	public static XCAWSHandler init(ModuleCallback callback) {
		instance = new XCAWSHandler(callback);
		return instance;
	}

	@Override
	public void callHostFunc(Activity activity, String funcname, String params,
			int callbackID) throws Exception {
		// Reflection finds a method declared on this class taking (Activity, String, int), e.g.
		// "buildS3Client" runs buildS3Client(activity, params, callbackID); an unknown name throws
		// NoSuchMethodException, and target exceptions arrive wrapped in
		// InvocationTargetException.
		getClass().getDeclaredMethod(funcname, Activity.class, String.class,
				int.class).invoke(this, activity, params, callbackID);
	}

	/**
	 * Expects JSON with non-empty accessKey, secretKey and sessionKey; a missing one throws
	 * IllegalArgumentException before an ID is used. Replies {"clientID":"<id>"} on the calling
	 * thread.
	 */
	public void buildS3Client(Activity activity, String params, int callbackID)
			throws Exception {
		Log.d("XCAHost", "buildS3Client");
		JSONTokener jsonTokenizer = new JSONTokener(params);
		JSONObject param = new JSONObject(jsonTokenizer);

		String accessKey = param.has("accessKey") ? param
				.getString("accessKey") : null;
		String secretKey = param.has("secretKey") ? param
				.getString("secretKey") : null;
		String sessionKey = param.has("sessionKey") ? param
				.getString("sessionKey") : null;

		if (accessKey == null || accessKey.length() == 0) {
			throw new IllegalArgumentException("accessKey is empty");
		}
		if (secretKey == null || secretKey.length() == 0) {
			throw new IllegalArgumentException("secretKey is empty");
		}
		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException("sessionKey is empty");
		}

		// Post-increment: with the counter at 0 this yields "0" and leaves 1 for the next client.
		String newID = String.valueOf(this.clientID++);
		XCS3Client s3Client = new XCS3Client(activity, newID, accessKey,
				secretKey, sessionKey);
		s3Clients.put(newID, s3Client);
		JSONObject ret = new JSONObject();
		ret.put("clientID", newID);
		callback.get().callJsFunc(callbackID, ret.toString());
	}

	/**
	 * An unknown clientID is not an error and still replies {"result":"success"}; downloads
	 * already queued keep running on the removed client's pool.
	 */
	public void releaseS3Client(Activity activity, String params, int callbackID)
			throws Exception {
		Log.d("XCAHost", "releaseS3Client");
		JSONTokener jsonTokenizer = new JSONTokener(params);
		JSONObject param = new JSONObject(jsonTokenizer);

		String clientID = param.has("clientID") ? param.getString("clientID")
				: null;

		if (clientID == null || clientID.length() == 0) {
			throw new IllegalArgumentException("clientID is empty");
		}

		this.s3Clients.remove(clientID);

		JSONObject ret = new JSONObject();
		ret.put("result", "success");
		callback.get().callJsFunc(callbackID, ret.toString());
	}

	/**
	 * Needs non-empty clientID, bucket and key. Returns once the download is queued; the reply
	 * comes later, {"file":"<path>"} on success or {"error":"<message>"} on failure.
	 */
	public void getS3Object2File(Activity activity, String params,
			int callbackID) throws Exception {
		Log.d("XCAHost", "getS3Object2File");
		JSONTokener jsonTokenizer = new JSONTokener(params);
		JSONObject param = new JSONObject(jsonTokenizer);

		String clientID = param.has("clientID") ? param.getString("clientID")
				: null;

		String bucket = param.has("bucket") ? param.getString("bucket") : null;
		String key = param.has("key") ? param.getString("key") : null;

		if (clientID == null || clientID.length() == 0) {
			throw new IllegalArgumentException("clientID is empty");
		}
		if (bucket == null || bucket.length() == 0) {
			throw new IllegalArgumentException("bucket is empty");
		}
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("key is empty");
		}

		// A new cache file is made on every call; it is deleted again when the client lookup below
		// or the download fails.
		File file = File.createTempFile("XCAHost_" + System.currentTimeMillis(),
				null, activity.getCacheDir());
		// Validation runs before the file is made, so bad params throw without touching the cache
		// directory.
		XCS3Client s3Client = this.s3Clients.get(clientID);
		if (s3Client == null) {
			file.delete();
			throw new IllegalStateException("no such s3 client");
		}

		s3Client.download(bucket, key, file, callbackID);
	}

	/**
	 * One S3 client per set of session credentials, fixed to the EU_CENTRAL_1 region unless the
	 * endpoint property is set.
	 */
	private class XCS3Client {
		private String clientID;
		private AmazonS3 s3;
		private ExecutorService executorService;

		/**
		 * Timeouts are 10 s to connect and 60 s on the socket; setRegion runs before the optional
		 * setEndpoint, so a set endpoint overrides the region's.
		 */
		private XCS3Client(Activity activity, String clientID,
				String accessKey, String secretKey, String sessionKey) {
			this.clientID = clientID;
			BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(
					accessKey, secretKey, sessionKey);
			ClientConfiguration clientConfiguration = new ClientConfiguration();
			clientConfiguration.setConnectionTimeout(10000);
			clientConfiguration.setSocketTimeout(60000);
			AmazonS3Client s3Client = new AmazonS3Client(
					basicSessionCredentials, clientConfiguration);
			s3Client.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));
			// The xcahost.s3.endpoint system property (e.g. the S3 stand-in server) replaces the
			// region's endpoint, with path-style access.
			String endpoint = System.getProperty("xcahost.s3.endpoint");
			if (endpoint != null) {
				s3Client.setEndpoint(endpoint);
				s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			}

			s3 = s3Client;
			// A cached pool per client: each queued download gets an idle or new thread, so
			// several downloads of one client run in parallel.
			executorService = Executors.newCachedThreadPool();
		}

		/**
		 * Queues the request and returns at once; the result goes out through the callback from
		 * the worker thread.
		 */
		private void download(String bucket, String name, File file,
				int callbackID) {
			DownloadRunnable downloadRunnable = new DownloadRunnable(s3,
					bucket, name, file, callbackID);
			executorService.execute(downloadRunnable);
		}

		private class DownloadRunnable implements Runnable {
			private AmazonS3 s3;
			private File file;
			private GetObjectRequest getObjectReq;
			private int callbackID;

			private DownloadRunnable(AmazonS3 s3, String bucket, String name,
					File file, int callbackID) {
				Log.d("XCAWS", "start download:" + file.getAbsolutePath());
				this.s3 = s3;
				this.file = file;
				this.callbackID = callbackID;
				this.getObjectReq = new GetObjectRequest(bucket, name);
			}

			@Override
			public void run() {
				try {
					this.s3.getObject(getObjectReq, file);
					Log.d("XCAWS", "finish download:" + file.getAbsolutePath());
					JSONObject ret = new JSONObject();
					ret.put("file", file.getAbsolutePath());
					callback.get().callJsFunc(callbackID, ret.toString());
				} catch (Exception e) {
					file.delete();
					try {
						JSONObject ret = new JSONObject();
						ret.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
						callback.get().callJsFunc(callbackID, ret.toString());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
}
