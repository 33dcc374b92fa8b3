// Stand-in for pdfium (com.shockwave.pdfium; the served library is native code that cannot load on
// the JVM): reads the page sizes from the PDF's MediaBox entries; rendering only paints the page
// area white, as a plain stand-in for the native renderer.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {

    /** US Letter, in points: the size of a page whose MediaBox cannot be read here. */
    private static final int[] DEFAULT_SIZE = {612, 792};
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        String text = bytes.toString("ISO-8859-1");
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF document");
        }
        return new PdfDocument(fd, text);
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return pageSize(doc, index)[0];
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return pageSize(doc, index)[1];
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        int left = Math.max(startX, 0);
        int top = Math.max(startY, 0);
        int right = Math.min(startX + drawSizeX, bitmap.getWidth());
        int bottom = Math.min(startY + drawSizeY, bitmap.getHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int[] white = new int[right - left];
        Arrays.fill(white, Color.WHITE);
        for (int y = top; y < bottom; y++) {
            bitmap.setPixels(white, 0, white.length, left, y, white.length, 1);
        }
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Page objects are taken in file order. A page without its own MediaBox inherits it from its
     * parents. Pages kept in compressed object streams are not seen and get the default size.
     */
    private int[] pageSize(PdfDocument doc, int index) {
        Map<String, String> objects = new HashMap<>();
        List<String> pages = new ArrayList<>();
        Matcher object = OBJECT.matcher(doc.text);
        while (object.find()) {
            String body = object.group(2);
            int stream = body.indexOf("stream");
            if (stream >= 0) {
                body = body.substring(0, stream);
            }
            objects.put(object.group(1), body);
            if (PAGE.matcher(body).find()) {
                pages.add(body);
            }
        }
        String node = index < pages.size() ? pages.get(index) : null;
        for (int depth = 0; node != null && depth < 32; depth++) {
            Matcher box = MEDIA_BOX.matcher(node);
            if (box.find()) {
                float width = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
                float height = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
                return new int[]{Math.round(width), Math.round(height)};
            }
            Matcher parent = PARENT.matcher(node);
            node = parent.find() ? objects.get(parent.group(1)) : null;
        }
        return DEFAULT_SIZE;
    }
}
