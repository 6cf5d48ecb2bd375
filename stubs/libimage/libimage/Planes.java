/*
 * Part of the stand-in for the native image library: streams stored by bit planes, and the RGI
 * format on them. These are the stand-in's own plain encodings, not the maker's. A stream is:
 *   signature (4 bytes), width, height, the length of the format's own fields (32-bit
 *   big-endian each), those fields, then one section a bit plane, most significant first:
 *   the plane's number (1 byte), the length of its data (32-bit), then the plane's bits, one a
 *   value in order, deflated.
 * A stream may hold any of the sections; the planes it lacks read as zero bits.
 * RGI's own fields: the bits an index takes (1 byte), the palette size (16-bit) and the palette
 * (32-bit ARGB each), sorted by brightness so that an index missing its low bits still gives a
 * colour near the right one. Its values are the pixels' palette indices.
 */
package libimage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

final class Planes {

	/**
	 * Writes a stream with the sections of planes first to first + count - 1 of values that take
	 * bits bits.
	 */
	static byte[] write(String sig, int w, int h, byte[] fields, int[] values, int bits, int first, int count)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = Codec.head(out, sig, w, h);
		o.writeInt(fields.length);
		o.write(fields);
		for (int p = first; p < first + count; p++) {
			byte[] plane = new byte[(values.length + 7) / 8];
			for (int i = 0; i < values.length; i++)
				plane[i >> 3] |= (values[i] >> bits - 1 - p & 1) << 7 - (i & 7);
			byte[] z = Codec.deflate(plane);
			o.writeByte(p);
			o.writeInt(z.length);
			o.write(z);
		}
		return out.toByteArray();
	}

	/**
	 * Returns the format's own fields of a stream after checking its signature.
	 */
	static DataInputStream fields(byte[] d, String sig) throws IOException {
		DataInputStream in = Codec.open(d, sig);
		in.skipBytes(8);
		in.readInt();
		return in;
	}

	/**
	 * Lists the sections of a stream: for each, where it starts and its length. The first starts
	 * after the fields.
	 */
	static ArrayList<int[]> sections(byte[] d) {
		ByteBuffer b = ByteBuffer.wrap(d);
		ArrayList<int[]> list = new ArrayList<>();
		for (int at = 16 + b.getInt(12); at < d.length; at += 5 + b.getInt(at + 1)) {
			if (b.getInt(at + 1) < 0 || at + 5L + b.getInt(at + 1) > d.length)
				throw new IndexOutOfBoundsException("cut section");
			list.add(new int[] { at, 5 + b.getInt(at + 1) });
		}
		return list;
	}

	/**
	 * Fills values from the sections a stream holds. Returns how many planes, from the most
	 * significant on, it holds without a gap.
	 */
	static int read(byte[] d, int[] values, int bits) throws IOException {
		boolean[] held = new boolean[bits];
		for (int[] s : sections(d)) {
			int p = d[s[0]] & 255;
			if (p >= bits)
				throw new IOException("plane " + p + " of " + bits);
			byte[] plane = Codec.inflate(d, s[0] + 5, s[1] - 5, (values.length + 7) / 8);
			for (int i = 0; i < values.length; i++)
				values[i] |= (plane[i >> 3] >> 7 - (i & 7) & 1) << bits - 1 - p;
			held[p] = true;
		}
		int prefix = 0;
		while (prefix < bits && held[prefix])
			prefix++;
		return prefix;
	}

	/**
	 * Writes RGI with planes first to first + count - 1.
	 */
	static byte[] rgi(Pic p, int first, int count) throws IOException {
		int bits = p.bits();
		if (first < 0 || count < 1 || first + count > bits)
			throw new IllegalArgumentException("planes " + first + "+" + count + " of " + bits);
		Integer[] order = new Integer[p.pal.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> Integer.compare(brightness(p.pal[a]), brightness(p.pal[b])));
		int[] remap = new int[order.length];
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(fields);
		o.writeByte(bits);
		o.writeShort(order.length);
		for (int i = 0; i < order.length; i++) {
			remap[order[i]] = i;
			o.writeInt(p.pal[order[i]]);
		}
		int[] idx = new int[p.px.length];
		for (int i = 0; i < idx.length; i++)
			idx[i] = remap[p.px[i]];
		return write(Codec.RGI, p.w, p.h, fields.toByteArray(), idx, bits, first, count);
	}

	private static int brightness(int c) {
		return c >>> 24 == 0 ? -1 : (c >> 16 & 255) * 299 + (c >> 8 & 255) * 587 + (c & 255) * 114;
	}

	/**
	 * Reads RGI. An index whose low planes are missing takes the middle of what they could hold.
	 */
	static Pic readRgi(byte[] d) throws IOException {
		DataInputStream in = Codec.open(d, Codec.RGI);
		int w = in.readInt(), h = in.readInt();
		in = fields(d, Codec.RGI);
		int bits = in.readUnsignedByte();
		int[] pal = new int[in.readUnsignedShort()];
		for (int i = 0; i < pal.length; i++)
			pal[i] = in.readInt();
		if (bits < 1 || bits > 8 || pal.length < 1)
			throw new IOException("bad RGI fields");
		int[] idx = new int[w * h];
		int prefix = read(d, idx, bits);
		for (int i = 0; i < idx.length; i++)
			idx[i] = Math.min(pal.length - 1, idx[i] | (prefix > 0 && prefix < bits ? 1 << bits - 1 - prefix : 0));
		return new Pic(w, h, idx, pal);
	}
}
