/*
 * Part of the stand-in for the native image library: what an image's header tells, read without
 * decoding the image.
 */
package libimage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.rim.image.ImageFormat;

final class Sniff {

	ImageFormat format = ImageFormat.UNKNOWN;
	int width = -1, height = -1, depth = -1, palette = -1, frames = -1;
	boolean alpha;

	/**
	 * Identifies data. Bytes of no known format give UNKNOWN; fewer than 4 bytes, or a known
	 * header that the data cuts short, throw.
	 */
	static Sniff of(byte[] d, int o, int n) throws IOException {
		if (d == null || o < 0 || n < 0 || o + n > d.length)
			throw new IllegalArgumentException("bad range");
		if (n < 4)
			throw new IOException("too short");
		ByteBuffer b = ByteBuffer.wrap(d, o, n).slice();
		Sniff s = new Sniff();
		String sig = ascii(b, 0, 4);
		int lead = b.getInt(0);
		if ((lead & 0xffffff00) == 0xffd8ff00)
			s.jpeg(b);
		else if (lead == 0x89504e47)
			s.png(b);
		else if (sig.startsWith("GIF8"))
			s.gif(b);
		else if (sig.equals("II*\0") || sig.equals("MM\0*"))
			s.tiff(b);
		else if (sig.startsWith("BM"))
			s.bmp(b);
		else if (lead == 0x00000100)
			s.ico(b);
		else if (sig.startsWith("P7\n"))
			s.pam(b);
		else if (lead == 0xd7cdc69a || lead == 0x01000900 || lead == 0x02000900)
			s.format = ImageFormat.WMF;
		else if (lead == 0xff575043)
			s.format = ImageFormat.WPG_PALETTE;
		else if (sig.equals(Codec.RDI) || sig.equals(Codec.RPI) || sig.equals(Codec.RGI) || sig.equals(Codec.RWI))
			s.own(b, sig);
		return s;
	}

	private static String ascii(ByteBuffer b, int at, int n) {
		byte[] s = new byte[n];
		b.get(at, s);
		return new String(s, StandardCharsets.ISO_8859_1);
	}

	private void jpeg(ByteBuffer b) throws IOException {
		format = ImageFormat.JPEG;
		for (int at = 2;;) {
			int m = b.get(at + 1) & 255;
			if ((b.get(at) & 255) != 0xff)
				throw new IOException("no JPEG marker");
			else if (m == 0xff)
				at++;
			else if (m == 0xd8 || m == 0x01 || m >= 0xd0 && m <= 0xd7)
				at += 2;
			else if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
				depth = b.get(at + 4) & 255;
				height = b.getShort(at + 5) & 0xffff;
				width = b.getShort(at + 7) & 0xffff;
				return;
			}
			else if (m == 0xda || m == 0xd9)
				throw new IOException("no JPEG frame header");
			else
				at += 2 + (b.getShort(at + 2) & 0xffff);
		}
	}

	private void png(ByteBuffer b) throws IOException {
		if (!ascii(b, 12, 4).equals("IHDR"))
			throw new IOException("no IHDR");
		width = b.getInt(16);
		height = b.getInt(20);
		depth = b.get(24);
		int type = b.get(25);
		ImageFormat[] kinds = { ImageFormat.PNG_GRAY, null, ImageFormat.PNG_RGB, ImageFormat.PNG_PALETTE,
				ImageFormat.PNG_GRAY_ALPHA, null, ImageFormat.PNG_RGBA };
		if (type < 0 || type > 6 || kinds[type] == null)
			throw new IOException("bad PNG colour type " + type);
		format = kinds[type];
		alpha = type == 4 || type == 6;
		for (int at = 8;; at += 12 + b.getInt(at)) {
			String chunk = ascii(b, at + 4, 4);
			if (chunk.equals("IDAT") || chunk.equals("IEND"))
				return;
			if (chunk.equals("PLTE"))
				palette = b.getInt(at) / 3;
			alpha |= chunk.equals("tRNS");
		}
	}

	private void gif(ByteBuffer b) throws IOException {
		b.order(ByteOrder.LITTLE_ENDIAN);
		format = ImageFormat.GIF;
		width = b.getShort(6) & 0xffff;
		height = b.getShort(8) & 0xffff;
		int flags = b.get(10), at = 13;
		frames = 0;
		if ((flags & 0x80) != 0) {
			palette = 2 << (flags & 7);
			depth = (flags & 7) + 1;
			at += 3 * palette;
		}
		for (int block; (block = b.get(at++) & 255) != 0x3b;) {
			if (block == 0x21) {
				alpha |= (b.get(at) & 255) == 0xf9 && (b.get(at + 2) & 1) != 0;
				at = skip(b, at + 1);
			}
			else if (block == 0x2c) {
				frames++;
				flags = b.get(at + 8);
				at += 9;
				if ((flags & 0x80) != 0) {
					if (palette < 0) {
						palette = 2 << (flags & 7);
						depth = (flags & 7) + 1;
					}
					at += 3 * (2 << (flags & 7));
				}
				at = skip(b, at + 1);
			}
			else
				throw new IOException("bad GIF block " + block);
		}
	}

	/**
	 * Skips GIF data sub-blocks up to the empty one.
	 */
	private static int skip(ByteBuffer b, int at) {
		for (int n; (n = b.get(at++) & 255) != 0;)
			at += n;
		return at;
	}

	private void tiff(ByteBuffer b) {
		b.order(b.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		int ifd = b.getInt(4), photometric = -1, samples = 1;
		for (int i = 0, n = b.getShort(ifd) & 0xffff; i < n; i++) {
			int e = ifd + 2 + 12 * i, tag = b.getShort(e) & 0xffff, count = b.getInt(e + 4);
			int value = b.getShort(e + 2) == 3 ? b.getShort(count <= 2 ? e + 8 : b.getInt(e + 8)) & 0xffff
					: b.getInt(count == 1 ? e + 8 : b.getInt(e + 8));
			if (tag == 256)
				width = value;
			else if (tag == 257)
				height = value;
			else if (tag == 258)
				depth = value;
			else if (tag == 262)
				photometric = value;
			else if (tag == 277)
				samples = value;
			else if (tag == 320)
				palette = count / 3;
		}
		if (photometric == 3)
			format = ImageFormat.TIFF_PALETTE;
		else if (photometric <= 1)
			format = samples > 1 ? ImageFormat.TIFF_GRAY_ALPHA : ImageFormat.TIFF_GRAY;
		else
			format = samples > 3 ? ImageFormat.TIFF_RGBA : ImageFormat.TIFF_RGB;
		alpha = format == ImageFormat.TIFF_GRAY_ALPHA || format == ImageFormat.TIFF_RGBA;
	}

	private void bmp(ByteBuffer b) {
		b.order(ByteOrder.LITTLE_ENDIAN);
		int header = b.getInt(14), bits;
		if (header == 12) {
			width = b.getShort(18) & 0xffff;
			height = b.getShort(20) & 0xffff;
			bits = b.getShort(24);
		}
		else if (header == 40 || header == 52 || header == 56 || header == 64 || header == 108 || header == 124) {
			width = b.getInt(18);
			height = Math.abs(b.getInt(22));
			bits = b.getShort(28);
			palette = bits <= 8 ? b.getInt(46) : -1;
		}
		else
			return;
		if (bits <= 8 && palette <= 0)
			palette = 1 << bits;
		format = bits <= 8 ? ImageFormat.BMP_PALETTE : bits == 32 ? ImageFormat.BMP_RGBA : ImageFormat.BMP_RGB;
		depth = Math.min(bits, 8);
		alpha = bits == 32;
	}

	private void ico(ByteBuffer b) throws IOException {
		b.order(ByteOrder.LITTLE_ENDIAN);
		int n = b.getShort(4) & 0xffff;
		if (n == 0)
			throw new IOException("no icon images");
		format = ImageFormat.ICO;
		alpha = true;
		for (int i = 0; i < n; i++) {
			int e = 6 + 16 * i, w = (b.get(e) - 1 & 255) + 1, h = (b.get(e + 1) - 1 & 255) + 1, bits = b.getShort(e + 6);
			if (b.getInt(e + 12) + (long) b.getInt(e + 8) > b.limit())
				throw new IOException("icon image cut");
			if (i == 0 || w * h > width * height) {
				width = w;
				height = h;
				depth = Math.min(bits, 8);
				palette = bits <= 8 ? 1 << bits : -1;
			}
		}
	}

	private void pam(ByteBuffer b) throws IOException {
		String head = ascii(b, 0, Math.min(b.limit(), 1024));
		if (!head.contains("ENDHDR"))
			throw new IOException("PAM header cut");
		String[] words = head.substring(3, head.indexOf("ENDHDR")).trim().split("\\s+");
		String tuple = "";
		for (int i = 0; i + 1 < words.length; i += 2)
			if (words[i].equals("WIDTH"))
				width = Integer.parseInt(words[i + 1]);
			else if (words[i].equals("HEIGHT"))
				height = Integer.parseInt(words[i + 1]);
			else if (words[i].equals("MAXVAL"))
				depth = 32 - Integer.numberOfLeadingZeros(Integer.parseInt(words[i + 1]));
			else if (words[i].equals("TUPLTYPE"))
				tuple = words[i + 1];
		alpha = tuple.endsWith("_ALPHA");
		if (tuple.startsWith("RGB"))
			format = alpha ? ImageFormat.PAM_RGBA : ImageFormat.PAM_RGB;
		else
			format = alpha ? ImageFormat.PAM_GRAY_ALPHA : ImageFormat.PAM_GRAY;
	}

	/**
	 * The stand-in's own formats: signature, width, height, then RPI's palette, or the fields
	 * of RGI (bits, palette) and RWI.
	 */
	private void own(ByteBuffer b, String sig) {
		width = b.getInt(4);
		height = b.getInt(8);
		depth = 8;
		if (sig.equals(Codec.RDI))
			format = ImageFormat.RIM_DCT_IMAGE;
		else if (sig.equals(Codec.RWI))
			format = ImageFormat.RIM_WAVELET_IMAGE;
		else {
			boolean rpi = sig.equals(Codec.RPI);
			format = rpi ? ImageFormat.RIM_PALETTED_IMAGE : ImageFormat.RIM_PROGRESSIVE_IMAGE;
			int at = rpi ? 12 : 17;
			palette = b.getShort(at) & 0xffff;
			depth = Pic.bits(palette);
			for (int i = 0; i < palette; i++)
				alpha |= b.get(at + 2 + 4 * i) != -1;
		}
	}
}
