// Stands in for PdfViewPager's es.voghdev.pdfviewpager.library.util.FileUtil (library not served by
// any reachable registry).
package es.voghdev.pdfviewpager.library.util;

import android.net.Uri;

public class FileUtil {
    /** The url's last path segment, e.g. "a.pdf" for "https://host/docs/a.pdf?x=1". */
    public static String extractFileNameFromURL(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}
