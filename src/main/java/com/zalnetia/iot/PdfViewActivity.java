/*
 * Displays a PDF fetched from the URL in the intent's "url" extra, under a header titled from the
 * "title" extra whose left icon closes the screen. RemotePDFViewPager downloads the file. On
 * success, a PDFPagerAdapter is built over the local copy and the pager is added to the layout; on
 * failure, the exception message is shown as a toast. onDestroy closes the adapter, which exists
 * only after a successful download.
 */
package com.zalnetia.iot;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;

public class PdfViewActivity extends AppCompatActivity {

    private ViewGroup layout;
    private RemotePDFViewPager viewPager;
    private PDFPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        layout = findViewById(R.id.layout);

        setHeader();
        setPdf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adapter != null)
            adapter.close();
    }

    private void setHeader() {
        String title = getIntent().getStringExtra("title");
        TextView TV_AH_Topic = findViewById(R.id.TV_AH_Topic);
        TV_AH_Topic.setText(title);

        View v = findViewById(R.id.IMV_AH_Left);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * setPDF
     */
    private void setPdf() {
        String url = getIntent().getStringExtra("url");
        viewPager = new RemotePDFViewPager(this, url, new DownloadFile.Listener() {
            @Override
            public void onSuccess(String url, String destinationPath) {
                // The download can finish after the activity is gone; without this check, an
                // adapter would be created after onDestroy ran and would never be closed.
                if(isDestroyed()) return;
                adapter = new PDFPagerAdapter(PdfViewActivity.this, destinationPath);
                viewPager.setAdapter(adapter);
                layout.addView(viewPager);
            }

            @Override
            public void onFailure(Exception excep) {
                Toast.makeText(PdfViewActivity.this, excep.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProgressUpdate(int progress, int total) {

            }
        });
    }
}
