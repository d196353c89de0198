/*
 * Singleton that centre-crops an encoded image to an aspect ratio, scales the crop bilinearly to
 * exactly maxWidth by maxHeight, and returns it as PNG bytes. Both overloads return null when the
 * input cannot be decoded or an IOException occurs. The byte-array overload takes the ratio from
 * the target size and rounds. The stream overload takes a separate ratio and uses integer
 * division.
 */
package amadeus.biz.replication;

import amadeus.common.BusinessService;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class ImageTool implements BusinessService {
	
	private static final ImageTool INSTANCE = new ImageTool();
	
	
	private ImageTool() {}
	
	
	public static ImageTool getInstance() {
		return INSTANCE;
	}
	
	
	public byte[] resize(byte[] image, int maxWidth, int maxHeight) {
		try {
			double ratioWidth = maxWidth;
			// The ratios are taken from the target size, so the comparison below reduces to width / height
			// against maxWidth / maxHeight.
			double ratioHeight = maxHeight;
			
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(image));
			if (bi == null)
				return null;
			
			int width = bi.getWidth();
			int height = bi.getHeight();
			
			int left = 0;
			int top = 0;
			// Example: 800x600 to 100x100 gives 8.0 > 6.0, so left = round((800 - 600) / 2) = 100
			// and width = 600, a 600x600 crop from the middle.
			if (width / ratioWidth > height / ratioHeight) {
				left = (int) Math.round((width - height * ratioWidth / ratioHeight) / 2.0d);
				width = (int) Math.round(height * ratioWidth / ratioHeight);
			} else {
				top = (int) Math.round((height - width * ratioHeight / ratioWidth) / 2.0d);
				height = (int) Math.round(width * ratioHeight / ratioWidth);
			}
			
			BufferedImage subImage = bi.getSubimage(left, top, width, height);
			
			// The output is always exactly the target size, so a source smaller than the target is
			// scaled up.
			BufferedImage scaledImage = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics2D = scaledImage.createGraphics();
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics2D.drawImage(subImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
			graphics2D.dispose();
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is written so the ARGB alpha channel is kept.
			ImageIO.write(scaledImage, "PNG", out);
			
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Crop ratio and output size are independent here, so a 4:3 crop drawn into a square target is
	 * stretched; the caller owns the stream, which ImageIO.read does not close.
	 */
	public byte[] resize(InputStream image, int maxWidth, int maxHeight, int ratioWidth, int ratioHeight) {
		try {
			BufferedImage bi = ImageIO.read(image);
			if (bi == null)
				return null;
			
			int width = bi.getWidth();
			int height = bi.getHeight();
			
			int left = 0;
			int top = 0;
			// Cross-multiplied so that truncation cannot pick the wrong crop side near the boundary.
			if ((long) width * ratioHeight > (long) height * ratioWidth) {
				// Example: 1000x500 with ratio 16:9 gives 9000 > 8000, so width = 8000 / 9 = 888
				// and left = (1000 - 888) / 2 = 56.
				left = (width - height * ratioWidth / ratioHeight) / 2;
				width = height * ratioWidth / ratioHeight;
			} else {
				top = (height - width * ratioHeight / ratioWidth) / 2;
				height = width * ratioHeight / ratioWidth;
			}
			BufferedImage subImage = bi.getSubimage(left, top, width, height);
			
			BufferedImage scaledImage = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics2D = scaledImage.createGraphics();
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics2D.drawImage(subImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
			graphics2D.dispose();
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaledImage, "PNG", out);
			
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
	
	
}
