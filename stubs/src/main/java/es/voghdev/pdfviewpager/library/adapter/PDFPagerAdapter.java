// Stands in for PdfViewPager's es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter (library not
// served by any reachable registry): one ImageView per page of a PDF file, rendered by pdfbox-android.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PDFPagerAdapter extends PagerAdapter {
    private final Context context;
    private final PDDocument document;
    private final PDFRenderer renderer;

    /**
     * No close() here, unlike PdfViewPager's adapter, so the loaded PDDocument is never closed.
     */
    public PDFPagerAdapter(Context context, String pdfPath) {
        this.context = context;
        PDFBoxResourceLoader.init(context.getApplicationContext());
        try {
            document = PDDocument.load(new File(pdfPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        renderer = new PDFRenderer(document);
    }

    @Override
    public int getCount() {
        return document.getNumberOfPages();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            // Rendered at the screen's width (PDF units are points, 1/72 inch).
            float scale = context.getResources().getDisplayMetrics().widthPixels
                    / document.getPage(position).getCropBox().getWidth();
            page.setImageBitmap(renderer.renderImage(position, scale));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
