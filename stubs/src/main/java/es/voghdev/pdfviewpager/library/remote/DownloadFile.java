// Stands in for PdfViewPager's es.voghdev.pdfviewpager.library.remote.DownloadFile (library not
// served by any reachable registry): downloads a url to a file and reports to a Listener.
package es.voghdev.pdfviewpager.library.remote;

public interface DownloadFile {
    void download(String url, String destinationPath);

    interface Listener {
        void onSuccess(String url, String destinationPath);

        void onFailure(Exception e);

        void onProgressUpdate(int progress, int total);
    }
}
