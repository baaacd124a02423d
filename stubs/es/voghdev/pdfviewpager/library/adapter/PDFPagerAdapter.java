/*
 * Stand-in for the pdfviewpager library's PDFPagerAdapter, which is not served by Maven Central:
 * pages through a local PDF file. The page count is read from the file (its "/Type /Page" objects,
 * also inside compressed object streams); drawing pages is a renderer's work, so each page is a plain
 * view saying "第 N / M 頁".
 */
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class PDFPagerAdapter extends PagerAdapter {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    private final int PageCount;

    /** fileName is an absolute path, or a name in the context's cache folder. */
    public PDFPagerAdapter(Context context, String fileName) {
        File PdfFile = new File(fileName);
        if (!PdfFile.isAbsolute())
            PdfFile = new File(context.getCacheDir(), fileName);
        PageCount = CountPages(PdfFile);
    }

    @Override
    public int getCount() {
        // A file with no readable page still gets one page that says so.
        return PageCount > 0 ? PageCount : 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView Page = new TextView(container.getContext());
        Page.setGravity(Gravity.CENTER);
        Page.setBackgroundColor(Color.WHITE);
        Page.setTextColor(Color.DKGRAY);
        Page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        Page.setText(PageCount > 0 ? "第 " + (position + 1) + " / " + PageCount + " 頁" : "無可顯示的頁面");
        container.addView(Page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return Page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Releases the file. The file is read once, in the constructor, so nothing stays open. */
    public void close() {
    }

    /**
     * Counts "/Type /Page" objects (not "/Pages") in the file's text and in its compressed
     * (FlateDecode) object streams. Returns 0 when the file cannot be read.
     */
    private static int CountPages(File pdfFile) {
        try {
            byte[] Data = ReadAll(pdfFile);
            String Text = new String(Data, StandardCharsets.ISO_8859_1);
            int Count = CountMatches(Text);
            int Search = 0;
            while (true) {
                int StreamAt = Text.indexOf("stream", Search);
                if (StreamAt < 0)
                    break;
                Search = StreamAt + 6;
                if (StreamAt >= 3 && Text.startsWith("end", StreamAt - 3))
                    continue;
                int DictAt = Text.lastIndexOf("obj", StreamAt);
                if (DictAt < 0)
                    continue;
                String Dict = Text.substring(DictAt, StreamAt);
                if (!Dict.contains("/ObjStm") || !Dict.contains("/FlateDecode"))
                    continue;
                int DataAt = StreamAt + 6;
                if (DataAt < Text.length() && Text.charAt(DataAt) == '\r')
                    DataAt++;
                if (DataAt < Text.length() && Text.charAt(DataAt) == '\n')
                    DataAt++;
                int EndAt = Text.indexOf("endstream", DataAt);
                if (EndAt < 0)
                    break;
                Count += CountMatches(Inflate(Data, DataAt, EndAt - DataAt));
                Search = EndAt + 9;
            }
            return Count;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int CountMatches(String text) {
        Matcher M = PAGE.matcher(text);
        int Count = 0;
        while (M.find())
            Count++;
        return Count;
    }

    private static String Inflate(byte[] data, int offset, int length) {
        Inflater Inf = new Inflater();
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        try {
            Inf.setInput(data, offset, length);
            byte[] Buffer = new byte[16384];
            while (!Inf.finished()) {
                int N = Inf.inflate(Buffer);
                if (N == 0 && (Inf.needsInput() || Inf.needsDictionary()))
                    break;
                Out.write(Buffer, 0, N);
            }
        } catch (Exception e) {
            // A damaged stream adds whatever was inflated before the error.
        } finally {
            Inf.end();
        }
        return new String(Out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] ReadAll(File file) throws Exception {
        try (InputStream In = new FileInputStream(file)) {
            ByteArrayOutputStream Out = new ByteArrayOutputStream();
            byte[] Buffer = new byte[16384];
            int Read;
            while ((Read = In.read(Buffer)) != -1)
                Out.write(Buffer, 0, Read);
            return Out.toByteArray();
        }
    }
}
