/*
 * Builds a one-page PDF by hand around an image. The image is decoded, flattened onto white and
 * re-encoded as JPEG. A page is then sized as the image plus a fixed margin and a header band. Six
 * PDF objects are written, with each one's byte offset recorded, and the file closes with the
 * cross-reference table and trailer. escape keeps header text valid inside PDF string syntax, and
 * write emits ISO-8859-1 so that every char is exactly one byte.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Exports of views to files.
 */
public class ExportUtil {

    private static Logger logger = Logger.getLogger(ExportUtil.class.getName());

    /**
     * A one-page PDF of an image (PNG, JPEG or GIF bytes) scaled to the given width and height in
     * points, under a header of the data's "title", "entity" and "entityid".
     */
    public static byte[] convertToPdf(byte[] imageBytes, Float width, Float height, JSONObject headerData) throws Exception {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(imageBytes));
        // ImageIO.read returns null when no installed reader handles the bytes.
        if (source == null) {
            throw new IllegalArgumentException("Unsupported image data");
        }
        // JPEG has no alpha channel, so the image is drawn over a white fill and transparent
        // pixels come out white.
        BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
        g.drawImage(source, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", jpeg);
        byte[] jpegBytes = jpeg.toByteArray();

        // Null or non-positive sizes fall back to the pixel size. Example: a 200x100 image with no
        // sizes gives a 272x212 page, that is 200 + 2*36 wide and 100 + 2*36 + 40 high.
        float imageWidth = width != null && width > 0 ? width : rgb.getWidth();
        float imageHeight = height != null && height > 0 ? height : rgb.getHeight();
        float margin = 36f;
        float headerHeight = 40f;
        float pageWidth = imageWidth + 2 * margin;
        float pageHeight = imageHeight + 2 * margin + headerHeight;

        String title = headerData == null ? "" : headerData.optString("title", "");
        String subTitle = headerData == null ? "" : (headerData.optString("entity", "") + " " + headerData.optString("entityid", "")).trim();
        // PDF coordinates start at the bottom left. On the 212-high page, the title baseline is at
        // 162 and the subtitle's at 146, inside the 40-point band above the image. The cm matrix
        // scales the unit image to imageWidth by imageHeight and places it at 36,36.
        String content = "BT /F1 14 Tf " + margin + " " + (pageHeight - margin - 14) + " Td (" + escape(title) + ") Tj ET\n"
                + "BT /F1 10 Tf " + margin + " " + (pageHeight - margin - 30) + " Td (" + escape(subTitle) + ") Tj ET\n"
                + "q " + imageWidth + " 0 0 " + imageHeight + " " + margin + " " + margin + " cm /Im1 Do Q\n";

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        // Each offset is taken just before its object is written, so the list holds the byte
        // positions of objects 1 to 6 in order.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight + "] /Resources << /Font << /F1 4 0 R >> /XObject << /Im1 5 0 R >> >> /Contents 6 0 R >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "4 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "5 0 obj << /Type /XObject /Subtype /Image /Width " + rgb.getWidth() + " /Height " + rgb.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpegBytes.length + " >>\nstream\n");
        pdf.write(jpegBytes);
        write(pdf, "\nendstream endobj\n");
        offsets.add(pdf.size());
        byte[] contentBytes = content.getBytes(StandardCharsets.ISO_8859_1);
        write(pdf, "6 0 obj << /Length " + contentBytes.length + " >>\nstream\n");
        pdf.write(contentBytes);
        write(pdf, "\nendstream endobj\n");
        int xref = pdf.size();
        // Seven entries: the free object 0 plus the six written objects. Each entry line is
        // exactly 20 bytes, matching the fixed cross-reference format.
        write(pdf, "xref\n0 7\n0000000000 65535 f \n");
        for (Integer offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer << /Size 7 /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static String escape(String text) {
        // Backslashes are doubled first, so the backslashes added before parentheses are not
        // doubled again. Characters outside printable ASCII become ?, which keeps the ISO-8859-1
        // byte count equal to the text length used for /Length.
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replaceAll("[^\\x20-\\x7E]", "?");
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
