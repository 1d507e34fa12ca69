/*
 * Fetches camera frames in two steps. The base URL returns an HTML page, and parseImagePath
 * extracts the image path from its img tag. A second HttpClient then fetches that path on the same
 * scheme, host and port, with the base client's credentials.
 */
package com.zallelix.xcahost.webcamview.jpeg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class JpegPageThread extends JpegThread {

    private HttpClient imageClient;

    public JpegPageThread(String url, String username, String password,
            JpegThreadCallback callback) throws MalformedURLException {
        super(url, username, password, callback);
    }

    @Override
    protected byte[] getNextImage() throws IOException {
        byte[] data = httpClient.get(null);
        if (data == null) {
            throw new IOException("get jpeg image path return null");
        } else {
            String path = parseImagePath(new String(data));
            if (path == null) {
                throw new IOException("get jpeg image path return invalid");
            }
            
            URL u = httpClient.getUrl();
            String url = String.format("%s://%s%s", 
                    u.getProtocol(), u.getHost(), path);
            if (u.getPort() > 0) {
                url = String.format("%s://%s:%d%s", 
                        u.getProtocol(), u.getHost(), u.getPort(), path);
            }
            
            // The image client is created once and reused, so its digest state carries over
            // between frames.
            if(imageClient == null) {
                imageClient = new HttpClient(url);
            }
            
            imageClient.setUrl(url);
            imageClient.setUsername(httpClient.getUsername());
            imageClient.setPassword(httpClient.getPassword());
            return imageClient.get(null);
        }
    }

    private String parseImagePath(String data) {
        String path = null;
        int f = data.indexOf("<img src=\"");
        int l = data.indexOf("\"/>");
        if (f != -1 && l > f) {
            // The path starts after the 10-character marker plus two more characters and ends at
            // the first quote-slash-bracket, e.g. <img src="ab/pic.jpg"/> gives /pic.jpg; a
            // missing marker or end returns null.
            path = data.substring(f + 10 + 2, l);
        }
        return path;
    }

}
