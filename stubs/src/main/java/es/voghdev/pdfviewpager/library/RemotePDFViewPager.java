// Stands in for PdfViewPager's es.voghdev.pdfviewpager.library.RemotePDFViewPager (library not
// served by any reachable registry): the pager, inflated from XML, that shows a downloaded PDF.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;

public class RemotePDFViewPager extends ViewPager {
    private DownloadFile downloader;

    public RemotePDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDownloader(DownloadFile downloader) {
        this.downloader = downloader;
    }
}
