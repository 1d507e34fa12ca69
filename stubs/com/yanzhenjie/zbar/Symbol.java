/* Stand-in for zbar's Symbol: one decoded barcode and its text. */
package com.yanzhenjie.zbar;

public class Symbol {
    public static final int NONE = 0;
    public static final int QRCODE = 64;

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
