/*
 * Encodes text with ZXing into a fixed 250 by 250 pixel QR code and writes it to a stream as a
 * PNG.
 */
package components.common.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code images.
 */
public class QRCode {
	private static final int SIZE = 250;

	/** Writes the text as a QR code PNG to the stream. */
	public static void generateQr(String text, OutputStream out) throws WriterException, IOException {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		// UTF-8 lets non-ASCII text be encoded; the margin is the width, in modules, of the empty
		// border around the code.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
		MatrixToImageWriter.writeToStream(matrix, "PNG", out);
		// Flushes but does not close the stream; closing is left to the caller.
		out.flush();
	}
}
