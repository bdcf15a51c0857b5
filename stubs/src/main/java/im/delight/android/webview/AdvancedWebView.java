// Stands in for AdvancedWebView's im.delight.android.webview.AdvancedWebView (library not served by
// any reachable registry): a WebView, inflated from XML, whose back press walks its history first.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Goes back and returns false when there is history; true lets the caller handle the press. */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }
}
