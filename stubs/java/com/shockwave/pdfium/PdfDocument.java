// Stand-in for pdfium (com.shockwave.pdfium; the served library is native code that cannot load on
// the JVM): an open PDF, as PdfiumCore reads it.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

public class PdfDocument {

    final ParcelFileDescriptor fd;
    /** The file's bytes, one char per byte. */
    final String text;

    PdfDocument(ParcelFileDescriptor fd, String text) {
        this.fd = fd;
        this.text = text;
    }
}
