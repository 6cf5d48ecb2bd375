/*
 * Part of the stand-in for the native image library: the RWI format, the stand-in's own plain
 * wavelet encoding, not the maker's. It is a bit-plane stream (see Planes) whose own fields are:
 * the wavelet version (1 byte), the number of planes kept (1 byte), the rows a tile takes
 * (32-bit), the length of the comments (16-bit) and the comments.
 * The image is cut into tiles of whole rows. Each tile's red, green and blue are transformed on
 * their own by a reversible integer Haar wavelet, up to five levels. Each coefficient is stored
 * as a sign bit and a 9-bit magnitude: plane 0 holds the signs, planes 1 to 9 the magnitude bits
 * from the top. A lower quality keeps fewer planes, so the magnitudes lose their low bits.
 */
package libimage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.rim.image.ImageQuality;

final class Wavelet {

	static final int PLANES = 10;

	/**
	 * Planes kept at a quality: 6 at 5, 7 at 10, 8 at 20 and 30, 9 at 50, all 10 from 64 up.
	 */
	static int planes(ImageQuality q) {
		return Math.min(PLANES, 35 - Integer.numberOfLeadingZeros(q.getType()));
	}

	/**
	 * Rows a tile takes: 64, or as many as hold tileBytes of RGB, then raised until there are at
	 * most maxTiles tiles.
	 */
	static int tileRows(Native.Ctx c) {
		int rows = c.tileBytes > 0 ? Math.max(1, c.tileBytes / (3 * c.pic.w)) : 64;
		return c.maxTiles > 0 ? Math.max(rows, (c.pic.h + c.maxTiles - 1) / c.maxTiles) : rows;
	}

	/**
	 * Writes the image with planes first to first + count - 1 of those it keeps.
	 */
	static byte[] write(Native.Ctx c, int first, int count) throws IOException {
		if (first < 0 || count < 1 || first + count > c.planes)
			throw new IllegalArgumentException("planes " + first + "+" + count + " of " + c.planes);
		Pic p = c.pic;
		int rows = tileRows(c);
		int[] values = new int[3 * p.px.length];
		for (int top = 0, at = 0; top < p.h; top += rows) {
			int th = Math.min(rows, p.h - top);
			for (int s = 16; s >= 0; s -= 8, at += p.w * th) {
				int[] a = new int[p.w * th];
				for (int i = 0; i < a.length; i++)
					a[i] = p.px[top * p.w + i] >> s & 255;
				transform(a, p.w, th, true);
				for (int i = 0; i < a.length; i++)
					values[at + i] = a[i] < 0 ? 512 | -a[i] : a[i];
			}
		}
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(fields);
		o.writeByte(c.version);
		o.writeByte(c.planes);
		o.writeInt(rows);
		byte[] comments = c.comments == null ? new byte[0] : c.comments;
		o.writeShort(comments.length);
		o.write(comments);
		return Planes.write(Codec.RWI, p.w, p.h, fields.toByteArray(), values, PLANES, first, count);
	}

	/**
	 * Reads RWI. With a context, its version, planes kept and comments are set from the stream.
	 * A magnitude whose low planes are missing takes the middle of what they could hold.
	 */
	static Pic decode(byte[] d, Native.Ctx c) throws IOException {
		DataInputStream in = Codec.open(d, Codec.RWI);
		int w = in.readInt(), h = in.readInt();
		in = Planes.fields(d, Codec.RWI);
		int version = in.readUnsignedByte(), planes = in.readUnsignedByte(), rows = in.readInt();
		byte[] comments = new byte[in.readUnsignedShort()];
		in.readFully(comments);
		if (rows < 1 || planes < 1 || planes > PLANES || w < 1 || h < 1)
			throw new IOException("bad RWI fields");
		int[] values = new int[3 * w * h], px = new int[w * h];
		int prefix = Planes.read(d, values, PLANES);
		for (int top = 0, at = 0; top < h; top += rows) {
			int th = Math.min(rows, h - top);
			for (int s = 16; s >= 0; s -= 8, at += w * th) {
				int[] a = new int[w * th];
				for (int i = 0; i < a.length; i++) {
					int m = values[at + i] & 511;
					if (m != 0 && prefix > 0 && prefix < PLANES)
						m += 1 << PLANES - 1 - prefix;
					a[i] = (values[at + i] & 512) != 0 ? -m : m;
				}
				transform(a, w, th, false);
				for (int i = 0; i < a.length; i++)
					px[top * w + i] |= 0xff000000 | Math.max(0, Math.min(255, a[i])) << s;
			}
		}
		if (c != null) {
			c.version = version;
			c.planes = planes;
			c.comments = comments;
		}
		return new Pic(w, h, px, null);
	}

	/**
	 * Haar wavelet of a w x h block, in place: rows then columns, on the low band of each level
	 * while it is at least 2 x 2, up to five levels.
	 */
	private static void transform(int[] a, int w, int h, boolean forward) {
		int levels = 0;
		int[] cw = new int[6], ch = new int[6];
		cw[0] = w;
		ch[0] = h;
		while (levels < 5 && cw[levels] > 1 && ch[levels] > 1) {
			cw[levels + 1] = (cw[levels] + 1) / 2;
			ch[levels + 1] = (ch[levels] + 1) / 2;
			levels++;
		}
		for (int k = 0; k < levels; k++) {
			int l = forward ? k : levels - 1 - k;
			if (forward)
				for (int y = 0; y < ch[l]; y++)
					lift(a, y * w, 1, cw[l], true);
			for (int x = 0; x < cw[l]; x++)
				lift(a, x, w, ch[l], forward);
			if (!forward)
				for (int y = 0; y < ch[l]; y++)
					lift(a, y * w, 1, cw[l], false);
		}
	}

	/**
	 * One level of the S-transform over n values: each pair gives its floored mean (low band,
	 * first) and its difference (high band, after). An odd last value joins the low band.
	 */
	private static void lift(int[] a, int start, int step, int n, boolean forward) {
		int half = (n + 1) / 2;
		int[] t = new int[n];
		for (int i = 0; i < n; i++)
			t[i] = a[start + i * step];
		for (int i = 0; i + 1 < n; i += 2) {
			if (forward) {
				a[start + i / 2 * step] = t[i + 1] + (t[i] - t[i + 1] >> 1);
				a[start + (half + i / 2) * step] = t[i] - t[i + 1];
			}
			else {
				int low = t[i / 2], high = t[half + i / 2];
				a[start + (i + 1) * step] = low - (high >> 1);
				a[start + i * step] = high + low - (high >> 1);
			}
		}
		if (n % 2 != 0)
			a[start + (forward ? half - 1 : n - 1) * step] = t[forward ? n - 1 : half - 1];
	}
}
