/*
 * Exposes file operations to the JavaScript side. callHostFunc dispatches by method name through
 * reflection to a handler that takes the activity, a JSON parameter string and a callback id. Each
 * handler parses its parameters and resolves paths through getFile, which confines them to the
 * app's files or cache directory. write, read, stat and copyAppFileToTmp reply through the weakly
 * held callback with a JSON object holding either data or error. unlinkSync, mkdirSync, rmdirSync,
 * copySync and renameSync send no reply, and init must create the static instance before
 * getInstance is called.
 */
package com.zallelix.xcahost.module.file;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.json.JSONTokener;

public class XCFileHandler implements Module {
    private static XCFileHandler instance;
    /**
     * Held weakly; each reply calls get() at the moment it is sent.
     */
    private WeakReference<ModuleCallback> callback;

    private XCFileHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCFileHandler getInstance() throws IllegalAccessException {
        if (instance != null) {
            return instance;
        }
        throw new IllegalAccessException("XCFileHandler did not initialized yet");
    }

    public static XCFileHandler init(ModuleCallback callback) {
        instance = new XCFileHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity webView, String func, String params, int callbackId) throws Exception {
        // Handlers must be declared on this class with parameters (Activity, String, int). A
        // missing name throws NoSuchMethodException, and exceptions from a handler, including
        // getFile's SecurityException, surface wrapped in InvocationTargetException.
        Method method = getClass().getDeclaredMethod(func, Activity.class, String.class, int.class);
        method.invoke(this, webView, params, callbackId);
    }

    public void unlinkSync(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "unlinkSync");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String file = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        // A missing "file" key makes this a no-op, and in either case nothing is sent back to
        // JavaScript.
        if (file != null) {
            File f = getFile(activity, file);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public void mkdirSync(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "mkdirSync");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String file = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (file != null) {
            File f = getFile(activity, file);
            if (!f.exists()) {
                // mkdirs also creates any missing parent directories.
                f.mkdirs();
            }
        }
    }

    public void rmdirSync(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "rmdirSync");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String file = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (file != null) {
            File f = getFile(activity, file);
            if (f.exists()) {
                // Deletion is delegated to Util.delete with the absolute path.
                Util.delete(f.getAbsolutePath(), true);
            }
        }
    }

    public void copySync(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "copySync");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String file = null;
        String newFile = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (jsonParams.has("newFile")) {
            newFile = jsonParams.getString("newFile");
        }

        // Both keys are required; a source that does not exist is skipped without a reply.
        if (file != null && newFile != null) {
            File f = getFile(activity, file);
            File n = getFile(activity, newFile);

            if (f.exists()) {
                // The target's parent directories are created first so that a copy into a new
                // subfolder can succeed.
                File pn = n.getParentFile();
                if (pn != null) {
                    pn.mkdirs();
                }
                Util.copyFileUsingFileChannels(f, n);
            }
        }
    }

    public void renameSync(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "renameSync");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String file = null;
        String newFile = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (jsonParams.has("newFile")) {
            newFile = jsonParams.getString("newFile");
        }

        if (file != null && newFile != null) {
            File f = getFile(activity, file);
            File n = getFile(activity, newFile);

            // Each guard returns silently. A missing source, an existing target that cannot be
            // deleted, or a parent that cannot be created all end the call without renaming.
            if (!f.exists()) {
                return;
            }
            if (n.exists() && !n.delete()) {
                return;
            }
            if (!n.getParentFile().exists() && !n.getParentFile().mkdirs()) {
                return;
            }

            f.renameTo(n);
        }
    }

    public void write(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "write");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String file = null;
        String data = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (jsonParams.has("data")) {
            data = jsonParams.getString("data");
        }

        // FileOutputStream truncates an existing file, so data replaces the whole content, and the
        // parent directory is not created here. Success is reported as an empty JSON object.
        if (file != null && data != null) {
            File f = getFile(activity, file);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                fos.write(data.getBytes("UTF-8"));
                fos.flush();
                JSONObject jsonSuccess = new JSONObject();
                callback.get().callJsFunc(callbackId, jsonSuccess.toString());
            } catch (Exception e) {
                Log.w("XCAHost", "write file error", e);
                JSONObject jsonError = new JSONObject();
                jsonError.put("error", "failed to save file");
                callback.get().callJsFunc(callbackId, jsonError.toString());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Offers three modes, checked in order: encoding "binary" returns a hex slice, a request
     * without "line" returns the whole file as UTF-8 text, and otherwise a single line is
     * returned. Numeric parameters arrive as strings and fall back to defaults when they do not
     * parse.
     */
    public void read(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "read");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);

        String file = null;
        String encoding = null;
        String offset = null;
        String bytes = null;
        String line = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (jsonParams.has("encoding")) {
            encoding = jsonParams.getString("encoding");
        }
        if (jsonParams.has("offset")) {
            offset = jsonParams.getString("offset");
        }
        if (jsonParams.has("bytes")) {
            bytes = jsonParams.getString("bytes");
        }
        if (jsonParams.has("line")) {
            line = jsonParams.getString("line");
        }

        if (file != null) {
            File f = getFile(activity, file);
            // A missing file is reported together with its absolute path.
            if (!f.exists()) {
                JSONObject jsonError = new JSONObject();
                jsonError.put("error", "file not found:" + f.getAbsolutePath());
                callback.get().callJsFunc(callbackId, jsonError.toString());
                return;
            }

            FileInputStream fis = null;
            RandomAccessFile raf = null;
            try {
                // Both streams open the same file: raf serves the binary mode and fis the text
                // modes, and finally closes both.
                fis = new FileInputStream(f);
                raf = new RandomAccessFile(f, "r");
                if (encoding != null && encoding.equalsIgnoreCase("binary")) {
                    int offsetValue = 0;
                    if (offset != null) {
                        try {
                            offsetValue = Integer.parseInt(offset);
                        } catch (NumberFormatException e) {
                        }
                    }
                    int bytesValue = 1024;
                    if (bytes != null) {
                        try {
                            bytesValue = Integer.parseInt(bytes);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Clamps the window to the file. With a 100-byte file, offset 150 becomes 99
                    // and the 1024-byte default shrinks to 1; offset 10 without "bytes" gives 90
                    // bytes.
                    if (offsetValue > f.length()) {
                        offsetValue = (int)(f.length() - 1);
                    }
                    if (offsetValue + bytesValue > f.length()) {
                        bytesValue = (int)(f.length() - offsetValue);
                    }
                    // At most 1024 bytes come back per call whatever is requested, so larger
                    // ranges need several calls with increasing offsets.
                    if (bytesValue > 1024) {
                        bytesValue = 1024;
                    }

                    byte[] buf = new byte[bytesValue];
                    raf.seek(offsetValue);
                    // cnt bounds the hex conversion to the bytes actually read.
                    int cnt = raf.read(buf, 0, bytesValue);
                    String data = Util.toHex(buf, 0, cnt);

                    JSONObject jsonSuccess = new JSONObject();
                    jsonSuccess.put("data", data);
                    callback.get().callJsFunc(callbackId, jsonSuccess.toString());
                } else if (line == null) {
                    // The buffer is sized to the file length taken before reading. If the file
                    // grows meanwhile, put throws BufferOverflowException, which the catch below
                    // reports as a read error.
                    ByteBuffer byteBuffer = ByteBuffer.allocate((int)f.length());
                    byte buf[] = new byte[1024];
                    int cnt;
                    while ((cnt = fis.read(buf)) != -1) {
                        byteBuffer.put(buf, 0, cnt);
                    }

                    byteBuffer.flip();
                    // array() returns the whole backing array, which matches the content when the
                    // file length did not change.
                    byte [] bytes1 = byteBuffer.array();
                    String data = new String(bytes1,"UTF-8");

                    JSONObject jsonSuccess = new JSONObject();
                    jsonSuccess.put("data", data);
                    callback.get().callJsFunc(callbackId, jsonSuccess.toString());
                } else {
                    // Lines count from 1: line "3" calls readLine three times and keeps the third,
                    // and an unparsable value reads the first line.
                    int lineValue = 1;
                    try {
                        lineValue = Integer.parseInt(line);
                    } catch (NumberFormatException e) {
                    }

                    String data = null;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                    for (int i = 0; i < lineValue; i++) {
                        data = reader.readLine();
                    }
                    reader.close();

                    JSONObject jsonSuccess = new JSONObject();
                    jsonSuccess.put("data", data + "\n");
                    callback.get().callJsFunc(callbackId, jsonSuccess.toString());
                }
            } catch (Exception e) {
                Log.w("XCAHost", "read file error", e);
                JSONObject jsonError = new JSONObject();
                jsonError.put("error", "failed to read file");
                callback.get().callJsFunc(callbackId, jsonError.toString());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replies with {"data":{"size":n}}, where n is File.length() in bytes.
     */
    public void stat(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "stat");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);
        String file = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (file != null) {
            File f = getFile(activity, file);
            if (f.exists()) {
                long fileSize = f.length();
                JSONObject jsonSuccess = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("size", fileSize);
                jsonSuccess.put("data", jsonData);
                callback.get().callJsFunc(callbackId, jsonSuccess.toString());
            } else {
                Log.w("XCAHost", "get file info: file not exist");
                JSONObject jsonError = new JSONObject();
                jsonError.put("error", "failed to get file infos: file not exist");
                callback.get().callJsFunc(callbackId, jsonError.toString());
                return;
            }
        }
    }

    /**
     * Copies a bundled asset from the www folder of the app's assets into the cache directory,
     * named by the file's last path component, and replies with the temp file's path.
     */
    public void copyAppFileToTmp(Activity activity, String params, int callbackId) throws Exception {
        Log.d("XCAHost", "copyAppFileToTmp");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonParams = new JSONObject(jsonTokener);
        String file = null;
        if (jsonParams.has("file")) {
            file = jsonParams.getString("file");
        }
        if (file != null && file.length() > 0) {
            File basicF = new File(file);
            String tmpfilename = basicF.getName();

            // getCanonicalPath yields an absolute path with . and .. segments resolved. The
            // leading separator is dropped because AssetManager.open expects a path relative to
            // the assets root.
            String relatedPath = new File("www", file).getCanonicalPath();
            if (relatedPath.charAt(0) == '/') {
                relatedPath = relatedPath.substring(1);
            }

            // Only the last path component is used, so assets with the same name in different
            // folders map to one cache file; an existing one is deleted first.
            String tmpfile = activity.getCacheDir() + "/" + tmpfilename;
            File f = new File(tmpfile);
            if (f.exists() && !f.delete()) {
                JSONObject jsonError = new JSONObject();
                jsonError.put("error", "failed to delete temp file");
                callback.get().callJsFunc(callbackId, jsonError.toString());
                return;
            }

            AssetManager assetManager = activity.getAssets();
            // Both streams are opened before the try, so a missing asset or an unwritable cache
            // file throws out of this method instead of producing a callback reply.
            InputStream in = assetManager.open(relatedPath);
            OutputStream out = new FileOutputStream(tmpfile);
            try
            {
                byte[] bytes = new byte[1024];
                int cnt;
                // read returns -1 at end of stream, which the > 0 test also treats as the end.
                while ( (cnt = in.read(bytes)) > 0) {
                    out.write(bytes, 0, cnt);
                }
                JSONObject jsonSuccess = new JSONObject();
                jsonSuccess.put("data", tmpfile);
                callback.get().callJsFunc(callbackId, jsonSuccess.toString());
            } catch (Exception e) {
                Log.w("XCAHost", "write file error", e);
                JSONObject jsonError = new JSONObject();
                jsonError.put("error", "failed to save file");
                callback.get().callJsFunc(callbackId, jsonError.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * An absolute path that already starts with filesDir or cacheDir is kept as given. Any other
     * leading separator is stripped and the rest resolved under filesDir, so "/notes/a.txt"
     * becomes filesDir/notes/a.txt. The result must canonicalise to a location within one of the
     * two directories, or SecurityException is thrown. An empty name fails at charAt(0) with
     * StringIndexOutOfBoundsException.
     */
    private File getFile(Activity activity, String fileName) {
        boolean isAbsolutePath = false;
        if( fileName.charAt(0) == File.separatorChar){
            File filesDir = activity.getFilesDir();
            File cacheDir = activity.getCacheDir();
            if (fileName.startsWith(filesDir.getAbsolutePath()) || fileName.startsWith(cacheDir.getAbsolutePath())){
                isAbsolutePath = true;
            } else {
                fileName = fileName.substring(1);
            }
        }

        File f;
        if(isAbsolutePath){
            f = new File(fileName);
        } else {
            f = new File(activity.getFilesDir(), fileName);
        }
        try {
            if (!isInside(activity.getFilesDir(), f) && !isInside(activity.getCacheDir(), f)) {
                throw new SecurityException("path outside of app directories: " + fileName);
            }
        } catch (IOException e) {
            throw new SecurityException("cannot resolve path: " + fileName);
        }
        return f;
    }

    /**
     * Compares canonical paths, so . and .. segments and symbolic links are resolved first. The
     * appended separator stops a sibling such as .../files2 from matching base .../files, while
     * the base itself still matches through equals.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }
}
