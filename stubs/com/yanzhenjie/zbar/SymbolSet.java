/* Stand-in for zbar's SymbolSet: the symbols found by the last scan, in the order found. */
package com.yanzhenjie.zbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = Collections.unmodifiableList(symbols);
    }

    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
