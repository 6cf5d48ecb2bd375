/*
 * Makes small images for the tests in memory: a photo-like picture, a 16-colour paletted one and a
 * gray ramp. It encodes them with javax.imageio or into the RAW layout, and reads results back
 * into pixels, distinct colours or sorted file names. It also runs ImageConverter with a log file
 * that is read and then removed, and sniffs byte arrays. The static block loads the native library
 * once, when the class is first used.
 */
package net.rim.image;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Images made by hand for the tests, and runs of the programs.
 */
final class TestImages {

	static {
		// If the library cannot be found, the class fails to initialise and no helper can run.
		System.loadLibrary("image");
	}

	/**
	 * A photo-like picture: a gradient under coloured ovals. With alpha, the right half is left
	 * transparent.
	 */
	static BufferedImage photo(int w, int h, boolean alpha) {
		BufferedImage b = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(30, 90, 200), w, h, new Color(250, 200, 40)));
		// With alpha, only the left half gets the gradient. The right half keeps the zero pixels a
		// new TYPE_INT_ARGB image starts with, which are fully transparent, except where ovals
		// reach into it.
		g.fillRect(0, 0, alpha ? w / 2 : w, h);
		// The fixed seed draws the same ovals on every call, so encoded output repeats between
		// runs. w and h must be at least 3, or w / 3 or h / 3 is 0 and nextInt throws.
		Random r = new Random(7);
		for (int i = 0; i < 30; i++) {
			g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
			g.fillOval(r.nextInt(w / 2), r.nextInt(h), 5 + r.nextInt(w / 3), 5 + r.nextInt(h / 3));
		}
		g.dispose();
		return b;
	}

	/**
	 * A 16-colour image whose entry 0 is transparent.
	 */
	static BufferedImage paletted(int w, int h) {
		byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
		for (int i = 0; i < 16; i++) {
			r[i] = (byte) (i * 16);
			g[i] = (byte) (255 - i * 16);
			b[i] = (byte) (i * 8);
			a[i] = (byte) (i == 0 ? 0 : 255);
		}
		// An 8-bit index model with 16 entries. Entry i is (i*16, 255-i*16, i*8); for example,
		// entry 15 is (240, 15, 120).
		BufferedImage p = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 16, r, g, b, a));
		// The index (x / 7 + y / 5) % 16 gives diagonal bands. For example, x=14, y=10 gives 4,
		// and index 0, the transparent entry, appears wherever the sum is a multiple of 16,
		// including the origin.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				p.getRaster().setSample(x, y, 0, (x / 7 + y / 5) % 16);
		return p;
	}

	static BufferedImage gray(int w, int h) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		// The sample is (x*8 + y) % 256; for example, x=40, y=3 gives 323 % 256 = 67.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.getRaster().setSample(x, y, 0, (x * 8 + y) % 256);
		return b;
	}

	static byte[] encode(BufferedImage b, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(b, format, out);
		return out.toByteArray();
	}

	static byte[] jpeg(BufferedImage b, float quality) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// ImageWriteParam takes quality as a float from 0 to 1, not as a percentage.
		param.setCompressionQuality(quality);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(b, null, null), param);
		}
		return out.toByteArray();
	}

	/**
	 * A GIF of frames frames.
	 */
	static byte[] gif(int frames) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			// Frame i is 20+i by 10, so each frame is one pixel wider than the last. A count of 0
			// writes a sequence with no frames.
			for (int i = 0; i < frames; i++)
				writer.writeToSequence(new IIOImage(paletted(20 + i, 10), null, null), null);
			writer.endWriteSequence();
		}
		return out.toByteArray();
	}

	/**
	 * The RAW file that ImageConverter's -sniff raw reads: "RAW", width and height
	 * (little-endian), then BGRA pixels.
	 */
	static byte[] raw(BufferedImage b) {
		// The 11 header bytes are 3 for "RAW" and two 4-byte ints. A 2x3 image takes 11 + 24 = 35
		// bytes.
		ByteBuffer out = ByteBuffer.allocate(11 + 4 * b.getWidth() * b.getHeight()).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RAW".getBytes()).putInt(b.getWidth()).putInt(b.getHeight());
		// getRGB gives ARGB ints, and writing them little-endian stores each pixel as B, G, R, A.
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				out.putInt(b.getRGB(x, y));
		return out.array();
	}

	static Path write(Path dir, String name, byte[] data) throws IOException {
		return Files.write(dir.resolve(name), data);
	}

	static BufferedImage read(byte[] data) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	static Set<Integer> colours(BufferedImage b) {
		Set<Integer> set = new HashSet<>();
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				set.add(b.getRGB(x, y));
		return set;
	}

	static Set<String> names(Path dir) {
		// A TreeSet keeps the names sorted, so listings compare without regard to directory order.
		Set<String> set = new TreeSet<>();
		for (File f : dir.toFile().listFiles())
			set.add(f.getName());
		return set;
	}

	/**
	 * Runs ImageConverter with a log file of its own, and returns the log.
	 */
	static String convert(Path dir, String... args) throws IOException {
		Path log = dir.resolve("run.log");
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-l";
		all[args.length + 1] = log.toString();
		ImageConverter.main(all);
		String text = Files.readString(log);
		// Deleting the log leaves the directory holding only what the run wrote, as names(dir)
		// will show.
		Files.delete(log);
		return text;
	}

	static ImageSniffer sniff(byte[] data) {
		ImageSniffer s = new ImageSniffer();
		// The whole array is sniffed from offset 0. The returned sniffer carries the results in
		// its fields; the result code is not kept.
		s.sniff(data, 0, data.length);
		return s;
	}
}
