package amadeus.biz.interpreter.impl.finance.voucher.impl;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Renders the code of a local voucher as a QR code image: a PNG data URL
 * ("data:image/png;base64,..."), as the voucher documents take it; null when it can't be made.
 */
public class QrCode {

	private static final int SIZE = 200;

	public String createQrCode(String data, boolean withlogo) {
		try {
			// 200 by 200 is requested, but the image below takes the matrix's own width and
			// height.
			BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, SIZE, SIZE);
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					// Set modules are drawn black, all others white. TYPE_INT_RGB has no alpha, so
					// the background is opaque.
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (WriterException | IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
