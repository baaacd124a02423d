/*
 * Stand-in for the pdfviewpager library's RemotePDFViewPager, which is not served by Maven Central:
 * a ViewPager that, once created, downloads the PDF at the given URL into the context's cache
 * folder and reports to the DownloadFile.Listener on the main thread; the caller then sets a
 * PDFPagerAdapter for the downloaded file.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;

public class RemotePDFViewPager extends ViewPager {
    public RemotePDFViewPager(Context context, String pdfUrl, DownloadFile.Listener listener) {
        super(context);
        String Destination = new File(context.getCacheDir(), FileNameOf(pdfUrl)).getAbsolutePath();
        new DownloadFile(listener).download(pdfUrl, Destination);
    }

    /** A hash of the URL and its last path segment, made safe as a file name ending in ".pdf". */
    private static String FileNameOf(String url) {
        String Name = null;
        try {
            Name = Uri.parse(url).getLastPathSegment();
        } catch (Exception e) {
            // Falls back to the default name below.
        }
        if (Name == null || Name.length() == 0)
            Name = "download";
        Name = Name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!Name.toLowerCase().endsWith(".pdf"))
            Name += ".pdf";
        return Integer.toHexString(String.valueOf(url).hashCode()) + "_" + Name;
    }
}
