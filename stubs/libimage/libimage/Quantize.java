/*
 * Part of the stand-in for the native image library: colour quantizing by median cut.
 */
package libimage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Quantize {

	/**
	 * Returns the image with a palette of at most n colours (n above 256 counts as 256). Fully
	 * transparent pixels share one transparent entry; the other colours are split into boxes
	 * along their widest channel at the weighted median, and each box gives its mean colour.
	 */
	static Pic quantize(Pic src, int n) {
		if (n < 1)
			throw new IllegalArgumentException("colours " + n);
		int[] px = src.argb().px;
		HashMap<Integer, Integer> count = new HashMap<>();
		boolean clear = false;
		for (int c : px)
			if (c >>> 24 == 0)
				clear = true;
			else
				count.merge(c, 1, Integer::sum);
		int room = Math.min(n, 256) - (clear ? 1 : 0), m = count.size();
		int[] col = new int[m], cnt = new int[m];
		int k = 0;
		for (Map.Entry<Integer, Integer> e : count.entrySet()) {
			col[k] = e.getKey();
			cnt[k++] = e.getValue();
		}
		ArrayList<int[]> boxes = new ArrayList<>();
		if (m > 0 && room > 0)
			boxes.add(box(col, 0, m));
		while (boxes.size() < room) {
			int best = -1;
			for (int i = 0; i < boxes.size(); i++)
				if (boxes.get(i)[2] > 0 && (best < 0 || boxes.get(i)[2] > boxes.get(best)[2]))
					best = i;
			if (best < 0)
				break;
			int[] b = boxes.get(best);
			sort(col, cnt, b[0], b[1], b[3]);
			long total = 0, acc = 0;
			for (int i = b[0]; i < b[1]; i++)
				total += cnt[i];
			int cut = b[0] + 1;
			while (cut < b[1] - 1 && (acc += cnt[cut - 1]) * 2 < total)
				cut++;
			boxes.set(best, box(col, b[0], cut));
			boxes.add(box(col, cut, b[1]));
		}
		int[] pal = new int[boxes.size() + (clear ? 1 : 0)];
		int first = clear ? 1 : 0;
		for (int i = 0; i < boxes.size(); i++) {
			long[] sum = new long[4];
			long total = 0;
			for (int j = boxes.get(i)[0]; j < boxes.get(i)[1]; j++) {
				for (int s = 0; s < 4; s++)
					sum[s] += (long) (col[j] >>> 8 * s & 255) * cnt[j];
				total += cnt[j];
			}
			for (int s = 0; s < 4; s++)
				pal[first + i] |= (int) ((sum[s] + total / 2) / total) << 8 * s;
		}
		HashMap<Integer, Integer> nearest = new HashMap<>();
		int[] idx = new int[px.length];
		for (int i = 0; i < px.length; i++)
			idx[i] = px[i] >>> 24 == 0 && clear ? 0 : nearest.computeIfAbsent(px[i], c -> closest(pal, first, c));
		return new Pic(src.w, src.h, idx, pal);
	}

	/**
	 * A box of colours [from, to): its widest channel's range and that channel's shift.
	 */
	private static int[] box(int[] col, int from, int to) {
		int[] box = { from, to, 0, 0 };
		for (int s = 0; s < 32; s += 8) {
			int lo = 255, hi = 0;
			for (int i = from; i < to; i++) {
				lo = Math.min(lo, col[i] >>> s & 255);
				hi = Math.max(hi, col[i] >>> s & 255);
			}
			if (hi - lo > box[2]) {
				box[2] = hi - lo;
				box[3] = s;
			}
		}
		return box;
	}

	private static void sort(int[] col, int[] cnt, int from, int to, int shift) {
		long[] keys = new long[to - from];
		for (int i = from; i < to; i++)
			keys[i - from] = (long) (col[i] >>> shift & 255) << 32 | i;
		Arrays.sort(keys);
		int[] c = col.clone(), n = cnt.clone();
		for (int i = from; i < to; i++) {
			col[i] = c[(int) keys[i - from]];
			cnt[i] = n[(int) keys[i - from]];
		}
	}

	private static int closest(int[] pal, int first, int c) {
		int best = 0;
		long dist = Long.MAX_VALUE;
		for (int i = first; i < pal.length; i++) {
			long d = 0;
			for (int s = 0; s < 32; s += 8) {
				int diff = (pal[i] >>> s & 255) - (c >>> s & 255);
				d += diff * diff;
			}
			if (d < dist) {
				dist = d;
				best = i;
			}
		}
		return best;
	}
}
