/*
 * Builds a multipart/form-data body as a header block (one part per form field, then the file
 * part's headers), the raw file bytes, and a closing tail. It streams the file between them over a
 * fixed-length POST, then reads the JSON reply and checks its code against TD.SRC_SUCCESS. The
 * result starts as "Fail" and only a matching code turns it into "Success"; other failures are
 * reported through DebugToast.
 */
package com.zalnetia.iot.SFunc;

import com.zalnetia.iot.TD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Uploads one file as an HTTP POST multipart/form-data request. SUpload blocks, so it is called
 * from worker threads.
 */
public class SUploader {
    private SMethods SM = new SMethods();
    private final static int TimeoutMillis = 30000;
    private final static String LineEnd = "\r\n";

    public SUploader() {}

    /**
     * Sends FilePath as the part named "file" (filename = the file's name, Content-Type
     * image/jpeg), after one text part for each key of FormJOB when it is not null. The result's
     * SResult is "Success" when the server answers HTTP 200 with a JSON object whose "errorcode"
     * (else "code") is "0", and "Fail" otherwise.
     */
    public JSONObject SUpload(String UploadUrl, JSONObject FormJOB, String FilePath) {
        JSONObject ResultJOB = new JSONObject();
        // Set first so every early return and any caught exception leave "Fail" in the result.
        SM.JOBValueAdder(ResultJOB, "SResult", "Fail");
        HttpURLConnection Con = null;
        InputStream FIS = null;
        try {
            File UploadFile = new File(FilePath);
            // A missing path or a directory returns before any connection is opened; a null
            // FilePath throws in the File constructor and ends in the catch.
            if (!UploadFile.isFile())
                return ResultJOB;

            String Boundary = "----SUploader" + System.currentTimeMillis();
            StringBuilder Head = new StringBuilder();
            if (FormJOB != null) {
                Iterator<String> Keys = FormJOB.keys();
                while (Keys.hasNext()) {
                    String Key = Keys.next();
                    Head.append("--").append(Boundary).append(LineEnd);
                    Head.append("Content-Disposition: form-data; name=\"").append(Key).append("\"").append(LineEnd);
                    Head.append(LineEnd);
                    // Each field part is a boundary line, a disposition line, a blank line, then
                    // the value, which optString gives as text.
                    Head.append(FormJOB.optString(Key)).append(LineEnd);
                }
            }
            Head.append("--").append(Boundary).append(LineEnd);
            // Quotes in the file name become "_" so they cannot close the filename value early.
            Head.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(UploadFile.getName().replace("\"", "_")).append("\"").append(LineEnd);
            Head.append("Content-Type: image/jpeg").append(LineEnd);
            Head.append(LineEnd);
            byte[] HeadBytes = Head.toString().getBytes(StandardCharsets.UTF_8);
            // The leading CRLF ends the file's bytes, and the trailing "--" marks the closing
            // boundary.
            byte[] TailBytes = (LineEnd + "--" + Boundary + "--" + LineEnd).getBytes(StandardCharsets.UTF_8);

            Con = (HttpURLConnection) new URL(UploadUrl).openConnection();
            Con.setRequestMethod("POST");
            Con.setConnectTimeout(TimeoutMillis);
            Con.setReadTimeout(TimeoutMillis);
            Con.setDoOutput(true);
            Con.setDoInput(true);
            Con.setUseCaches(false);
            Con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
            Con.setRequestProperty("Accept", "application/json");
            // The declared length must match the bytes written exactly. For example, a 150-byte
            // head, a 4000-byte file and a 40-byte tail give 4190. If the file's size changes
            // during the upload, the write fails.
            Con.setFixedLengthStreamingMode(HeadBytes.length + UploadFile.length() + TailBytes.length);

            OutputStream OS = Con.getOutputStream();
            OS.write(HeadBytes);
            FIS = new FileInputStream(UploadFile);
            // CopyStream leaves FIS open, so the finally block closes it.
            SFileUtils.CopyStream(FIS, OS);
            OS.write(TailBytes);
            OS.flush();
            OS.close();

            if (Con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream IS = Con.getInputStream();
                ByteArrayOutputStream BAOS = new ByteArrayOutputStream();
                SFileUtils.CopyStream(IS, BAOS);
                IS.close();
                // A body that is not a JSON object throws here and ends in the catch with "Fail".
                JSONObject ResJOB = new JSONObject(BAOS.toString("UTF-8"));
                if (SM.GetResCode(ResJOB).equals(TD.SRC_SUCCESS))
                    SM.JOBValueAdder(ResultJOB, "SResult", "Success");
            } else {
                // Any status other than 200 leaves "Fail" and toasts only the code.
                SM.DebugToast("SUpload", "Code: " + Con.getResponseCode());
            }
        } catch (Exception E) {
            SM.DebugToast("SUpload", E.getMessage());
        } finally {
            try {
                if (FIS != null)
                    FIS.close();
                if (Con != null)
                    Con.disconnect();
            } catch (Exception Ex) {
            }
        }
        return ResultJOB;
    }
}
