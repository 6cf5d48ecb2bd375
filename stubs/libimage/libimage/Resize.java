/*
 * Part of the stand-in for the native image library: resampling with the kernel of each
 * ResizeFilter.
 */
package libimage;

import net.rim.image.ResizeFilter;

final class Resize {

	/**
	 * Returns the image resampled to w x h. Nearest neighbour picks pixels; every other filter
	 * weighs the source pixels under its kernel, widened when shrinking, one direction at a time.
	 */
	static Pic resize(Pic src, int w, int h, ResizeFilter filter) {
		if (w < 1 || h < 1 || filter == null)
			throw new IllegalArgumentException("resize to " + w + "x" + h);
		Pic p = src.argb();
		if (filter == ResizeFilter.NEAREST_NEIGHBOUR) {
			int[] out = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					out[y * w + x] = p.px[(int) ((y + 0.5) * p.h / h) * p.w + (int) ((x + 0.5) * p.w / w)];
			return new Pic(w, h, out, null);
		}
		int type = filter.getType();
		int[] across = pass(p.px, p.w, p.h, w, true, type);
		return new Pic(w, h, pass(across, w, p.h, h, false, type), null);
	}

	private static int[] pass(int[] src, int w, int h, int n, boolean across, int type) {
		int len = across ? w : h, lines = across ? h : w;
		double scale = (double) len / n, widen = Math.max(1, scale), support = support(type) * widen;
		int[] out = new int[across ? n * h : w * n];
		for (int i = 0; i < n; i++) {
			double centre = (i + 0.5) * scale - 0.5;
			int lo = (int) Math.floor(centre - support), hi = (int) Math.ceil(centre + support);
			double[] weight = new double[hi - lo + 1];
			double sum = 0;
			for (int j = lo; j <= hi; j++)
				sum += weight[j - lo] = kernel(type, (j - centre) / widen);
			for (int l = 0; l < lines; l++) {
				double[] acc = new double[4];
				for (int j = lo; j <= hi; j++) {
					int k = Math.max(0, Math.min(len - 1, j));
					int c = src[across ? l * w + k : k * w + l];
					for (int s = 0; s < 4; s++)
						acc[s] += weight[j - lo] * (c >>> 8 * s & 255);
				}
				int c = 0;
				for (int s = 0; s < 4; s++)
					c |= (int) Math.max(0, Math.min(255, Math.round(acc[s] / sum))) << 8 * s;
				out[across ? l * n + i : i * w + l] = c;
			}
		}
		return out;
	}

	private static double support(int type) {
		return type == 4 ? 0.5 : type == 8 ? 1.5 : type == 3 || type == 5 || type == 7 ? 2 : 1;
	}

	/**
	 * The kernels by ResizeFilter code: 1 bilinear and 2 triangle (the same tent), 3 cubic
	 * B-spline, 4 box, 5 Catmull-Rom, 6 Hermite, 7 Mitchell, 8 quadratic.
	 */
	private static double kernel(int type, double x) {
		x = Math.abs(x);
		switch (type) {
		case 3:
			return cubic(1, 0, x);
		case 4:
			return x <= 0.5 ? 1 : 0;
		case 5:
			return cubic(0, 0.5, x);
		case 6:
			return x < 1 ? (2 * x - 3) * x * x + 1 : 0;
		case 7:
			return cubic(1 / 3.0, 1 / 3.0, x);
		case 8:
			return x < 0.5 ? 0.75 - x * x : x < 1.5 ? 0.5 * (x - 1.5) * (x - 1.5) : 0;
		default:
			return x < 1 ? 1 - x : 0;
		}
	}

	private static double cubic(double b, double c, double x) {
		if (x < 1)
			return ((12 - 9 * b - 6 * c) * x * x * x + (-18 + 12 * b + 6 * c) * x * x + 6 - 2 * b) / 6;
		if (x < 2)
			return ((-b - 6 * c) * x * x * x + (6 * b + 30 * c) * x * x + (-12 * b - 48 * c) * x + 8 * b + 24 * c) / 6;
		return 0;
	}
}
