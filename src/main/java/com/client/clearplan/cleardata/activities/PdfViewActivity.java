/*
 * Shows a PDF downloaded from the intent's "url" extra and pages through it in a
 * RemotePDFViewPager, with a "page/total" counter. onCreate wires the close button, the title and
 * the views. Each onResume shows a blocking progress dialog and starts a download into the cache
 * directory. The PDFDownloader listener then either builds a page adapter from the saved file or
 * shows a toast. progressDialog is shared by onPause and the listener callbacks, and each one
 * checks it for null before dismissing it.
 */
package com.client.clearplan.cleardata.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.client.clearplan.cleardata.R;
import com.joanzapata.iconify.widget.IconTextView;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.remote.DownloadFileUrlConnectionImpl;
import es.voghdev.pdfviewpager.library.util.FileUtil;

import java.io.File;

public class PdfViewActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    RemotePDFViewPager remotePDFViewPager;
    TextView pageno;
    /**
     * Kept so the next successful download can detach the previous counter listener before
     * attaching its own.
     */
    private ViewPager.OnPageChangeListener pageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfview_layout);
        ((IconTextView) findViewById(R.id.pdfview_close))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        ((TextView) findViewById(R.id.pdfview_title)).setText(getIntent().getStringExtra("title"));
        remotePDFViewPager = (RemotePDFViewPager)findViewById(R.id.pdfViewPager);
        pageno = (TextView)findViewById(R.id.pdfview_pageno);
    }

    @Override
    public void onResume() {
        super.onResume();
        progressDialog = ProgressDialog.show(this,"Loading","Please wait...",true);
        // Non-cancelable, so the back button cannot hide the dialog while the download runs;
        // ProgressDialog.show has already displayed it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A new download starts on every resume, including a return from the background, so the
        // document is fetched again each time.
        DownloadFile.Listener listener = new PDFDownloader();
        DownloadFile downloadFile = new DownloadFileUrlConnectionImpl(this,new Handler(), listener);
        remotePDFViewPager.setDownloader(downloadFile);

        String url = getIntent().getStringExtra("url");
        // The target is the cache directory plus the URL's file name, so two URLs ending in the
        // same name, such as ".../a/form.pdf" and ".../b/form.pdf", share one cache path.
        downloadFile.download(url,
                new File(getCacheDir(), FileUtil.extractFileNameFromURL(url)).getAbsolutePath());
    }

    @Override
    public void onPause() {
        super.onPause();
        // onSuccess may already have dismissed the dialog and cleared the field.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog=null;
        }
    }


    private class PDFDownloader implements DownloadFile.Listener {
        @Override
        public void onSuccess(String url, String destinationPath) {
            if(progressDialog!=null){
                progressDialog.dismiss();
                progressDialog=null;
            }
            // The adapter renders pages from the file written to destinationPath, not from the
            // URL.
            final PDFPagerAdapter pdfPagerAdapter = new PDFPagerAdapter(PdfViewActivity.this, destinationPath);
            remotePDFViewPager.setAdapter(pdfPagerAdapter);

            // The listener of an earlier download, tied to its adapter, is replaced.
            if (pageListener != null) {
                remotePDFViewPager.removeOnPageChangeListener(pageListener);
            }
            pageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // position is zero-based, so the first page of a five-page file shows "1/5".
                    pageno.setText((position + 1) +
                            "/" + pdfPagerAdapter.getCount());
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            remotePDFViewPager.addOnPageChangeListener(pageListener);
        }

        @Override
        public void onFailure(Exception e) {
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            Toast.makeText(PdfViewActivity.this, "Loading of the form failed. Please try later",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProgressUpdate(int progress, int total) {

        }
    }
}
