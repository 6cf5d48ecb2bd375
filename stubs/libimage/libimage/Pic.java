/*
 * Part of the stand-in for the native image library: the pixels of an image.
 */
package libimage;

/**
 * Pixels of an image, row by row: ARGB values, or palette indices when pal is set.
 */
final class Pic {

	final int w, h;
	final int[] px;
	final int[] pal;

	Pic(int w, int h, int[] px, int[] pal) {
		if (w < 1 || h < 1 || px.length != w * h)
			throw new IllegalArgumentException("bad size " + w + "x" + h);
		this.w = w;
		this.h = h;
		this.px = px;
		this.pal = pal;
	}

	/**
	 * Returns the same image with ARGB pixels.
	 */
	Pic argb() {
		if (pal == null)
			return this;
		int[] out = new int[px.length];
		for (int i = 0; i < out.length; i++)
			out[i] = pal[px[i]];
		return new Pic(w, h, out, null);
	}

	/**
	 * Returns the image in gray (red, green and blue equal), alpha kept. With binarize, each gray
	 * becomes black or white.
	 */
	Pic gray(boolean binarize) {
		int[] src = argb().px, out = new int[src.length];
		for (int i = 0; i < out.length; i++) {
			int c = src[i];
			int y = (299 * (c >> 16 & 255) + 587 * (c >> 8 & 255) + 114 * (c & 255) + 500) / 1000;
			if (binarize)
				y = y < 128 ? 0 : 255;
			out[i] = (c & 0xff000000) | y * 0x10101;
		}
		return new Pic(w, h, out, null);
	}

	/**
	 * Returns the number of bits a palette index takes, at least 1.
	 */
	int bits() {
		return bits(pal.length);
	}

	/**
	 * Returns the number of bits an index into n entries takes, at least 1.
	 */
	static int bits(int n) {
		return Math.max(1, 32 - Integer.numberOfLeadingZeros(n - 1));
	}
}
