/* Stand-in for zbar's ImageScanner: decodes the grey (Y800) plane of a frame with ZXing, reporting
 * only the symbol types enabled through setConfig. Only QR codes are known here. */
package com.yanzhenjie.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    // zbar symbol type numbers and the ZXing format each one is decoded as.
    private static final Map<Integer, BarcodeFormat> TYPES = new HashMap<>();
    static {
        TYPES.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
    }

    private final Set<BarcodeFormat> enabled = EnumSet.copyOf(TYPES.values());
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    public void setConfig(int symbol, int config, int value) {
        // Every key but ENABLE is ignored, so X_DENSITY and Y_DENSITY change nothing here, whereas
        // zbar uses them to set its scan density.
        if (config != Config.ENABLE) {
            return;
        }
        for (int type : symbol == Symbol.NONE ? TYPES.keySet() : Collections.singleton(symbol)) {
            if (!TYPES.containsKey(type)) continue;
            if (value != 0) enabled.add(TYPES.get(type)); else enabled.remove(TYPES.get(type));
        }
    }

    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        results = new SymbolSet(found);
        if (enabled.isEmpty()) return 0;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, enabled);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int w = image.width(), h = image.height();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data(), w, h, 0, 0, w, h, false);
        try {
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // At most one symbol is reported for each frame, whereas zbar can report several.
            found.add(new Symbol(r.getText()));
        } catch (NotFoundException e) {
            return 0;
        }
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
