package com.zalnetia.iot;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves a small valid two-page PDF on loopback at /manual.pdf; any other path answers 404. */
public class LoopbackPdf {
    private final HttpServer Server;

    public LoopbackPdf() throws IOException {
        byte[] Pdf = TwoPages();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Server.createContext("/", Ex -> {
            boolean Found = Ex.getRequestURI().getPath().equals("/manual.pdf");
            Ex.getResponseHeaders().set("Content-Type", "application/pdf");
            // A length of -1 sends a 404 with no body, so nothing may be written after it; a 200
            // sends exactly Pdf.length bytes.
            Ex.sendResponseHeaders(Found ? 200 : 404, Found ? Pdf.length : -1);
            if (Found) Ex.getResponseBody().write(Pdf);
            Ex.close();
        });
        Server.start();
    }

    public String Url(String Path) {
        return "http://127.0.0.1:" + Server.getAddress().getPort() + Path;
    }

    public void Stop() {
        Server.stop(0);
    }

    private static byte[] TwoPages() {
        String[] Objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"};
        StringBuilder Pdf = new StringBuilder("%PDF-1.4\n");
        // The table has 5 entries: the free entry for object 0, then one entry for each of the
        // four objects.
        StringBuilder Xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int A = 0; A < Objects.length; A++) {
            // Each object's offset is recorded before the object is appended, padded to 10 digits;
            // the first object starts at 9, right after "%PDF-1.4\n".
            Xref.append(String.format("%010d 00000 n \n", Pdf.length()));
            Pdf.append(A + 1).append(" 0 obj\n").append(Objects[A]).append("\nendobj\n");
        }
        // startxref must point at the byte where the xref table begins, which is the length of
        // everything written so far.
        int XrefAt = Pdf.length();
        Pdf.append(Xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(XrefAt).append("\n%%EOF\n");
        // All characters are ASCII, so character offsets equal byte offsets in the output.
        return Pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
