/* Stand-in for zbar's Image: one grey (Y800) camera frame, its size and its bytes. */
package com.yanzhenjie.zbar;

public class Image {
    private final int width;
    private final int height;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    byte[] data() {
        return data;
    }
}
