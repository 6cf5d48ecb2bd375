/*
 * Part of the stand-in for the native image library: reading and writing image data. The JDK's
 * javax.imageio does JPEG, PNG, GIF, BMP and TIFF; ICO and RAW are read here. RDI and RPI are
 * the stand-in's own plain encodings, not the maker's:
 *   RDI: "sRDI", width, height (32-bit big-endian), then a JPEG stream.
 *   RPI: "sRPI", width, height, the palette size (16-bit), the palette (32-bit ARGB each), then
 *        the indices, one byte a pixel, deflated.
 * RAW_BGRA data is "RAW", width and height (32-bit little-endian), then B, G, R, A a pixel.
 */
package libimage;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageOutputStream;

import net.rim.image.ImageFormat;

final class Codec {

	static final String RDI = "sRDI", RPI = "sRPI", RGI = "sRGI", RWI = "sRWI";

	static {
		// Workers decode at once; no temporary files are needed for in-memory streams.
		ImageIO.setUseCache(false);
	}

	/**
	 * Decodes data of the given format to ARGB pixels.
	 */
	static Pic decode(ImageFormat f, byte[] d) throws IOException {
		if (f == ImageFormat.RIM_DCT_IMAGE)
			return decode(ImageFormat.JPEG, unwrap(d, RDI));
		if (f == ImageFormat.RIM_PALETTED_IMAGE || f == ImageFormat.RIM_PROGRESSIVE_IMAGE)
			return decodePaletted(f, d).argb();
		if (f == ImageFormat.RIM_WAVELET_IMAGE)
			return Wavelet.decode(d, null);
		if (f == ImageFormat.ICO)
			return ico(d);
		if (f == ImageFormat.RAW_BGRA) {
			ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
			if (!new String(d, 0, 3, StandardCharsets.ISO_8859_1).equals("RAW"))
				throw new IOException("no RAW header");
			return bgra(d, 11, b.getInt(3), b.getInt(7));
		}
		// What javax.imageio reads: JPEG and each kind of PNG, GIF, BMP and TIFF.
		String name = f.getFileSuffix();
		if (!(name.equals(".jpg") || name.equals(".png") || name.equals(".gif") || name.equals(".bmp")
				|| name.equals(".tif")))
			throw new Native.Fail(net.rim.image.ImageResult.UNSUPPORTED_OPERATION);
		return pic(imageIO(d), false);
	}

	/**
	 * Decodes paletted data (GIF, PNG_PALETTE, TIFF_PALETTE, RPI or RGI) to palette and indices.
	 */
	static Pic decodePaletted(ImageFormat f, byte[] d) throws IOException {
		if (f == ImageFormat.GIF || f == ImageFormat.PNG_PALETTE || f == ImageFormat.TIFF_PALETTE)
			return pic(imageIO(d), true);
		if (f == ImageFormat.RIM_PROGRESSIVE_IMAGE)
			return Planes.readRgi(d);
		if (f != ImageFormat.RIM_PALETTED_IMAGE)
			throw new Native.Fail(net.rim.image.ImageResult.UNSUPPORTED_OPERATION);
		DataInputStream in = open(d, RPI);
		int w = in.readInt(), h = in.readInt();
		int[] pal = new int[in.readUnsignedShort()];
		for (int i = 0; i < pal.length; i++)
			pal[i] = in.readInt();
		int at = 14 + 4 * pal.length;
		byte[] idx = inflate(d, at, d.length - at, w * h);
		int[] px = new int[idx.length];
		for (int i = 0; i < px.length; i++)
			if ((px[i] = idx[i] & 255) >= pal.length)
				throw new IOException("index outside the palette");
		return new Pic(w, h, px, pal);
	}

	private static BufferedImage imageIO(byte[] d) throws IOException {
		BufferedImage b = ImageIO.read(new ByteArrayInputStream(d));
		if (b == null)
			throw new IOException("unreadable image data");
		return b;
	}

	/**
	 * Takes the pixels of a decoded image. Gray images are read from their samples, since
	 * getRGB would pass them through a gamma conversion. With palette, the result keeps the
	 * image's own palette, or is quantized to 256 colours when it has none.
	 */
	static Pic pic(BufferedImage b, boolean palette) {
		int w = b.getWidth(), h = b.getHeight();
		ColorModel cm = b.getColorModel();
		Raster r = b.getRaster();
		if (cm instanceof IndexColorModel && palette) {
			// Readers may pad a palette to a full 2^depth entries; only the entries in use are kept.
			int[] pal = new int[((IndexColorModel) cm).getMapSize()], idx = r.getSamples(0, 0, w, h, 0, (int[]) null);
			((IndexColorModel) cm).getRGBs(pal);
			return new Pic(w, h, idx, Arrays.copyOf(pal, Arrays.stream(idx).max().getAsInt() + 1));
		}
		int[] px;
		if (!(cm instanceof IndexColorModel) && cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
			px = new int[w * h];
			int max = (1 << cm.getComponentSize(0)) - 1;
			for (int y = 0, i = 0; y < h; y++)
				for (int x = 0; x < w; x++, i++) {
					int a = r.getNumBands() > 1 ? r.getSample(x, y, 1) * 255 / max : 255;
					px[i] = a << 24 | (r.getSample(x, y, 0) * 255 / max) * 0x10101;
				}
		}
		else
			px = b.getRGB(0, 0, w, h, null, 0, w);
		Pic p = new Pic(w, h, px, null);
		return palette ? Quantize.quantize(p, 256) : p;
	}

	/**
	 * Reads bare BGRA pixels at an offset.
	 */
	static Pic bgra(byte[] d, int at, int w, int h) throws IOException {
		if (w < 1 || h < 1 || at + 4L * w * h > d.length)
			throw new IOException("BGRA data does not hold " + w + "x" + h);
		int[] px = new int[w * h];
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < px.length; i++)
			px[i] = b.getInt(at + 4 * i);
		return new Pic(w, h, px, null);
	}

	static byte[] raw(Pic p) {
		ByteBuffer b = ByteBuffer.allocate(11 + 4 * p.px.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RAW".getBytes(StandardCharsets.ISO_8859_1)).putInt(p.w).putInt(p.h);
		for (int c : p.argb().px)
			b.putInt(c);
		return b.array();
	}

	/**
	 * Reads the largest image of an ICO file: PNG, or a bitmap with its AND mask.
	 */
	static Pic ico(byte[] d) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		int best = -1;
		long area = -1;
		for (int i = 0, n = b.getShort(4) & 0xffff; i < n; i++) {
			int e = 6 + 16 * i;
			long a = ((b.get(e) - 1 & 255) + 1) * ((b.get(e + 1) - 1 & 255) + 1) * 64L + b.getShort(e + 6);
			if (a > area) {
				area = a;
				best = e;
			}
		}
		if (best < 0 || b.getInt(best + 12) + (long) b.getInt(best + 8) > d.length)
			throw new IOException("no icon image");
		byte[] img = Arrays.copyOfRange(d, b.getInt(best + 12), b.getInt(best + 12) + b.getInt(best + 8));
		if ((img[0] & 255) == 0x89 && img[1] == 'P')
			return pic(imageIO(img), false);
		ByteBuffer dib = ByteBuffer.wrap(img).order(ByteOrder.LITTLE_ENDIAN);
		int w = dib.getInt(4), h = dib.getInt(8) / 2, bpp = dib.getShort(14);
		if (bpp != 1 && bpp != 4 && bpp != 8 && bpp != 24 && bpp != 32)
			throw new IOException("unsupported icon depth " + bpp);
		int pal = dib.getInt(0), colours = bpp > 8 ? 0 : dib.getInt(32) != 0 ? dib.getInt(32) : 1 << bpp;
		int data = pal + 4 * colours, stride = (w * bpp + 31) / 32 * 4;
		int mask = data + stride * h, maskStride = (w + 31) / 32 * 4;
		int[] px = new int[w * h];
		boolean alpha = false;
		for (int y = 0; y < h; y++) {
			int row = data + (h - 1 - y) * stride;
			for (int x = 0; x < w; x++) {
				int c;
				if (bpp == 32)
					alpha |= (c = dib.getInt(row + 4 * x)) >>> 24 != 0;
				else if (bpp == 24)
					c = dib.getInt(row + 3 * x) & 0xffffff;
				else
					c = dib.getInt(pal + 4 * ((img[row + x * bpp / 8] >> 8 - bpp - x * bpp % 8) & (1 << bpp) - 1));
				px[y * w + x] = c;
			}
		}
		if (!alpha)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					boolean clear = (img[mask + (h - 1 - y) * maskStride + x / 8] >> 7 - x % 8 & 1) != 0;
					px[y * w + x] = clear ? 0 : px[y * w + x] | 0xff000000;
				}
		return new Pic(w, h, px, null);
	}

	/**
	 * Writes PNG: truecolour (with or without alpha), gray, or with a palette when the image has one.
	 */
	static byte[] png(Pic p, boolean alpha) throws IOException {
		if (p.pal != null)
			return write(indexed(p), "png");
		BufferedImage b = new BufferedImage(p.w, p.h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, p.w, p.h, p.px, 0, p.w);
		return write(b, "png");
	}

	static byte[] pngGray(Pic p) throws IOException {
		BufferedImage b = new BufferedImage(p.w, p.h, BufferedImage.TYPE_BYTE_GRAY);
		int[] g = new int[p.px.length];
		for (int i = 0; i < g.length; i++)
			g[i] = p.px[i] & 255;
		b.getRaster().setSamples(0, 0, p.w, p.h, 0, g);
		return write(b, "png");
	}

	static byte[] gif(Pic p) throws IOException {
		return write(indexed(p), "gif");
	}

	private static BufferedImage indexed(Pic p) {
		int n = p.pal.length;
		byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
		for (int i = 0; i < n; i++) {
			a[i] = (byte) (p.pal[i] >>> 24);
			r[i] = (byte) (p.pal[i] >> 16);
			g[i] = (byte) (p.pal[i] >> 8);
			b[i] = (byte) p.pal[i];
		}
		BufferedImage img = new BufferedImage(p.w, p.h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, g, b, a));
		img.getRaster().setSamples(0, 0, p.w, p.h, 0, p.px);
		return img;
	}

	private static byte[] write(BufferedImage b, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(b, format, out))
			throw new IOException("no " + format + " writer");
		return out.toByteArray();
	}

	/**
	 * Encodes JPEG at a quality from 1 to 100.
	 */
	static byte[] jpeg(Pic p, int quality) throws IOException {
		BufferedImage b = new BufferedImage(p.w, p.h, BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, p.w, p.h, p.argb().px, 0, p.w);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(b, null, null), param);
		}
		finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	/**
	 * Estimates the quality a JPEG stream was encoded at, from how its first quantization table
	 * is scaled against the standard luminance table. A stream with no table gives 100.
	 */
	static int jpegQuality(byte[] j) {
		ByteBuffer b = ByteBuffer.wrap(j);
		long standard = 0;
		for (int v : JPEGQTable.K1Luminance.getTable())
			standard += v;
		for (int pos = 2; pos + 4 <= j.length && (j[pos] & 255) == 0xff && (j[pos + 1] & 255) != 0xda; pos += 2 + (b.getShort(pos + 2) & 0xffff)) {
			if ((j[pos + 1] & 255) != 0xdb)
				continue;
			for (int at = pos + 4; at < pos + 2 + (b.getShort(pos + 2) & 0xffff);) {
				boolean wide = (j[at] & 0xf0) != 0, first = (j[at++] & 15) == 0;
				long sum = 0;
				for (int k = 0; k < 64; k++, at += wide ? 2 : 1)
					sum += wide ? b.getShort(at) & 0xffff : j[at] & 255;
				if (first) {
					double scale = sum * 100.0 / standard;
					return (int) Math.round(scale <= 100 ? (200 - scale) / 2 : 5000 / scale);
				}
			}
		}
		return 100;
	}

	/**
	 * Starts a stand-in stream: signature, width and height.
	 */
	static DataOutputStream head(ByteArrayOutputStream out, String sig, int w, int h) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		o.writeBytes(sig);
		o.writeInt(w);
		o.writeInt(h);
		return o;
	}

	/**
	 * Checks the signature of a stand-in stream and returns it positioned after the signature.
	 */
	static DataInputStream open(byte[] d, String sig) throws IOException {
		if (d.length < 12 || !new String(d, 0, 4, StandardCharsets.ISO_8859_1).equals(sig))
			throw new IOException("not " + sig + " data");
		return new DataInputStream(new ByteArrayInputStream(d, 4, d.length - 4));
	}

	static byte[] unwrap(byte[] d, String sig) throws IOException {
		open(d, sig);
		return Arrays.copyOfRange(d, 12, d.length);
	}

	static byte[] rdi(Pic size, byte[] jpeg) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		head(out, RDI, size.w, size.h).write(jpeg);
		return out.toByteArray();
	}

	static byte[] rpi(Pic p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = head(out, RPI, p.w, p.h);
		o.writeShort(p.pal.length);
		for (int c : p.pal)
			o.writeInt(c);
		byte[] idx = new byte[p.px.length];
		for (int i = 0; i < idx.length; i++)
			idx[i] = (byte) p.px[i];
		o.write(deflate(idx));
		return out.toByteArray();
	}

	static byte[] deflate(byte[] d) {
		Deflater z = new Deflater(Deflater.BEST_COMPRESSION);
		z.setInput(d);
		z.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!z.finished())
			out.write(buf, 0, z.deflate(buf));
		z.end();
		return out.toByteArray();
	}

	/**
	 * Inflates exactly size bytes, or fails.
	 */
	static byte[] inflate(byte[] d, int at, int length, int size) throws IOException {
		Inflater z = new Inflater();
		z.setInput(d, at, length);
		byte[] out = new byte[size];
		try {
			int n = 0;
			while (n < size && !z.finished() && !z.needsInput())
				n += z.inflate(out, n, size - n);
			if (n != size)
				throw new IOException("cut data");
		}
		catch (DataFormatException e) {
			throw new IOException(e);
		}
		finally {
			z.end();
		}
		return out;
	}
}
