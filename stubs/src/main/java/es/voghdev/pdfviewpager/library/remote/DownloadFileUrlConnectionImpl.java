// Stands in for PdfViewPager's es.voghdev.pdfviewpager.library.remote.DownloadFileUrlConnectionImpl
// (library not served by any reachable registry): downloads with java.net.URL on its own thread
// (http(s) and file: urls alike) and reports progress, success or failure through the Handler.
package es.voghdev.pdfviewpager.library.remote;

import android.content.Context;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileUrlConnectionImpl implements DownloadFile {
    private final Handler handler;
    private final Listener listener;

    public DownloadFileUrlConnectionImpl(Context context, Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void download(final String url, final String destinationPath) {
        new Thread(() -> {
            try {
                URLConnection connection = new URL(url).openConnection();
                if (connection instanceof HttpURLConnection http && http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                int total = connection.getContentLength(); // -1 when unknown
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destinationPath)) {
                    byte[] buffer = new byte[64 * 1024];
                    int done = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        final int progress = done += n;
                        handler.post(() -> listener.onProgressUpdate(progress, total));
                    }
                }
                handler.post(() -> listener.onSuccess(url, destinationPath));
            } catch (Exception e) {
                handler.post(() -> listener.onFailure(e));
            }
        }, "DownloadFile").start();
    }
}
