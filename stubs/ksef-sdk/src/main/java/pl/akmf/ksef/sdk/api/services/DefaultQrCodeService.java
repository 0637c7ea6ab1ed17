// Stands in for the KSeF client SDK (pl.akmf.ksef.sdk), which no registry serves here; written from this project's callers.
package pl.akmf.ksef.sdk.api.services;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import pl.akmf.ksef.sdk.client.interfaces.QrCodeService;
import pl.akmf.ksef.sdk.client.model.ApiException;

/** QR codes drawn by ZXing as PNG; the label goes under the code in black on white. */
public class DefaultQrCodeService implements QrCodeService {

    private static final int SIZE = 300;
    private static final int FONT_SIZE = 14;
    private static final int LABEL_MARGIN = 6;

    @Override
    public byte[] generateQrCode(String content) throws ApiException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                            EncodeHintType.CHARACTER_SET, "UTF-8",
                            EncodeHintType.MARGIN, 2));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "PNG", png);
            return png.toByteArray();
        } catch (WriterException | IOException e) {
            throw new ApiException("Nie można wygenerować kodu QR: " + e.getMessage());
        }
    }

    @Override
    public byte[] addLabelToQrCode(byte[] qrPng, String label) throws ApiException {
        try {
            BufferedImage qr = ImageIO.read(new ByteArrayInputStream(qrPng));
            if (qr == null) {
                throw new ApiException("Dane kodu QR nie są obrazem PNG");
            }
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE);
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D probeGraphics = probe.createGraphics();
            FontMetrics metrics = probeGraphics.getFontMetrics(font);
            probeGraphics.dispose();
            String text = label == null ? "" : label;
            int width = Math.max(qr.getWidth(), metrics.stringWidth(text) + 2 * LABEL_MARGIN);
            int height = qr.getHeight() + metrics.getHeight() + 2 * LABEL_MARGIN;

            BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.drawImage(qr, (width - qr.getWidth()) / 2, 0, null);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(Color.BLACK);
            g.drawString(text, (width - metrics.stringWidth(text)) / 2, qr.getHeight() + LABEL_MARGIN + metrics.getAscent());
            g.dispose();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(out, "PNG", png);
            return png.toByteArray();
        } catch (IOException e) {
            throw new ApiException("Nie można dodać etykiety do kodu QR: " + e.getMessage());
        }
    }
}
