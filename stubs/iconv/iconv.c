/* Stand-in for zbar's native iconv library: BarcodeScanner loads libiconv.so before it scans, and the
 * zbar stand-in decodes in Java, so the library needs no functions of its own. */
