/*
 * Stand-in for the native image library: the Java code behind stubs/libimage/image.c. Each JNI
 * entry point of net.rim.image calls the static method here of the same name, with the object
 * (or class) it was called on. Each object's state lives in a context, made by allocateContext
 * and dropped by freeContext; its handle is kept in the object's m_lContext.
 */
package libimage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.rim.image.DCTImage;
import net.rim.image.GrayImage;
import net.rim.image.Image;
import net.rim.image.ImageFormat;
import net.rim.image.ImageQuality;
import net.rim.image.ImageResult;
import net.rim.image.ImageSniffer;
import net.rim.image.PalettedImage;
import net.rim.image.ProgressiveImage;
import net.rim.image.RGBImage;
import net.rim.image.ResizeFilter;
import net.rim.image.WaveletImage;

public final class Native {

	/**
	 * An object's state. Threads may read an image that another thread made (as batch mode does
	 * with one RGBImage), so the pixels of a Pic are never changed once set; work makes a new one.
	 */
	static final class Ctx {
		Pic pic;
		byte[] jpeg, comments, saved;
		int quality, version, planes, maxTiles, tileBytes;
	}

	/**
	 * An answer other than NO_ERROR, thrown out of the work.
	 */
	static final class Fail extends RuntimeException {
		final ImageResult result;

		Fail(ImageResult result) {
			super(result.toString(), null, false, false);
			this.result = result;
		}
	}

	private interface Work {
		void run(Ctx c) throws Exception;
	}

	private static final Map<Long, Ctx> contexts = new ConcurrentHashMap<>();
	private static final AtomicLong handles = new AtomicLong();
	private static final Field IMAGE = field(Image.class, "m_lContext"), SNIFFER = field(ImageSniffer.class, "m_lContext"),
			VERSION = field(WaveletImage.class, "m_lVersion");
	private static final Field[] SNIFFED = { field(ImageSniffer.class, "m_ImageFormat"), field(ImageSniffer.class, "m_Width"),
			field(ImageSniffer.class, "m_Height"), field(ImageSniffer.class, "m_BitDepth"), field(ImageSniffer.class, "m_PaletteSize"),
			field(ImageSniffer.class, "m_HasTransparency"), field(ImageSniffer.class, "m_IsAnimated"),
			field(ImageSniffer.class, "m_FrameCount") };

	private static Field field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field handle(Object self) {
		return self instanceof ImageSniffer ? SNIFFER : IMAGE;
	}

	private static Ctx ctx(Object self) throws IllegalAccessException {
		return contexts.get(handle(self).getLong(self));
	}

	/**
	 * Runs work on the object's context and answers NO_ERROR, or the error it ran into: bad
	 * arguments or a missing context give INVALID_PARAMETER, data that can't be read
	 * INVALID_IMAGE_DATA.
	 */
	private static ImageResult run(Object self, Work work) {
		try {
			Ctx c = ctx(self);
			if (c == null)
				return ImageResult.INVALID_PARAMETER;
			synchronized (c) {
				work.run(c);
			}
			return ImageResult.NO_ERROR;
		}
		catch (Fail e) {
			return e.result;
		}
		catch (IllegalArgumentException | NullPointerException e) {
			return ImageResult.INVALID_PARAMETER;
		}
		catch (Exception e) {
			return ImageResult.INVALID_IMAGE_DATA;
		}
	}

	private static Fail unsupported() {
		return new Fail(ImageResult.UNSUPPORTED_OPERATION);
	}

	private static byte[] bytes(byte[] d, int o, int n) {
		if (o < 0 || n < 0 || o + n > d.length)
			throw new IllegalArgumentException("range " + o + "+" + n + " of " + d.length);
		return Arrays.copyOfRange(d, o, o + n);
	}

	/**
	 * The pixels of another image, such as the RGBImage a conversion reads.
	 */
	private static Pic pic(Object image) throws IllegalAccessException {
		Ctx c = ctx(image);
		if (c == null || c.pic == null)
			throw new IllegalArgumentException("no image");
		return c.pic;
	}

	private static boolean paletted(Object self) {
		return self instanceof PalettedImage || self instanceof ProgressiveImage;
	}

	private static void jpeg(Ctx c, byte[] jpeg, int quality) throws IOException {
		c.pic = Codec.decode(ImageFormat.JPEG, jpeg);
		c.jpeg = jpeg;
		c.quality = quality;
	}

	public static void allocateContext(Object self) throws IllegalAccessException {
		Ctx c = new Ctx();
		if (self instanceof WaveletImage)
			c.version = VERSION.getInt(self);
		long h = handles.incrementAndGet();
		contexts.put(h, c);
		handle(self).setLong(self, h);
	}

	public static void freeContext(Object self) throws IllegalAccessException {
		contexts.remove(handle(self).getLong(self));
		handle(self).setLong(self, 0);
	}

	public static byte[] getSavedImageData(Object self) throws IllegalAccessException {
		Ctx c = ctx(self);
		return c == null ? null : c.saved;
	}

	public static ImageResult sniff(Object self, byte[] d, int o, int n) {
		return run(self, c -> {
			Sniff s = new Sniff();
			try {
				s = Sniff.of(d, o, n);
			}
			finally {
				Object[] values = { s.format, s.width, s.height, s.depth, s.palette, s.alpha, s.frames > 1, s.frames };
				for (int i = 0; i < SNIFFED.length; i++)
					SNIFFED[i].set(self, values[i]);
			}
		});
	}

	public static ImageResult read(Object self, ImageFormat f, byte[] d, int o, int n) {
		return read(self, f, d, o, n, null);
	}

	/**
	 * Reads encoded data; a WaveletImage keeps the comments when they are given.
	 */
	public static ImageResult read(Object self, ImageFormat f, byte[] d, int o, int n, byte[] comments) {
		return run(self, c -> {
			byte[] data = bytes(d, o, n);
			if (self instanceof DCTImage) {
				if (f != ImageFormat.JPEG && f != ImageFormat.RIM_DCT_IMAGE)
					throw unsupported();
				byte[] j = f == ImageFormat.JPEG ? data : Codec.unwrap(data, Codec.RDI);
				jpeg(c, j, Codec.jpegQuality(j));
			}
			else if (paletted(self))
				c.pic = Codec.decodePaletted(f, data);
			else if (self instanceof WaveletImage) {
				c.planes = Wavelet.PLANES;
				c.pic = f == ImageFormat.RIM_WAVELET_IMAGE ? Wavelet.decode(data, c) : Codec.decode(f, data);
				if (comments != null)
					c.comments = comments.clone();
			}
			else
				c.pic = self instanceof GrayImage ? Codec.decode(f, data).gray(false) : Codec.decode(f, data);
		});
	}

	/**
	 * Reads bare RAW_BGRA pixels of the given size.
	 */
	public static ImageResult read(Object self, ImageFormat f, byte[] d, int o, int n, int w, int h) {
		return run(self, c -> {
			if (f != ImageFormat.RAW_BGRA)
				throw unsupported();
			c.pic = Codec.bgra(bytes(d, o, n), 0, w, h);
		});
	}

	/**
	 * Quantizes an RGBImage to at most the given number of colours.
	 */
	public static ImageResult read(Object self, Object rgb, int colours) {
		return run(self, c -> c.pic = Quantize.quantize(pic(rgb), colours));
	}

	public static ImageResult read(Object self, Object rgb, ImageQuality q) {
		return read(self, rgb, q, null);
	}

	/**
	 * Encodes an RGBImage at a quality: JPEG for a DCTImage, wavelet (with comments) otherwise.
	 */
	public static ImageResult read(Object self, Object rgb, ImageQuality q, byte[] comments) {
		return run(self, c -> {
			if (self instanceof DCTImage)
				jpeg(c, Codec.jpeg(pic(rgb), q.getType()), q.getType());
			else {
				c.pic = pic(rgb);
				c.planes = Wavelet.planes(q);
				c.comments = comments == null ? null : comments.clone();
			}
		});
	}

	public static ImageResult read(Object self, Object rgb, boolean binarize) {
		return run(self, c -> c.pic = pic(rgb).gray(binarize));
	}

	public static ImageResult save(Object self, ImageFormat f) {
		return run(self, c -> {
			if (self instanceof DCTImage && (f == ImageFormat.JPEG || f == ImageFormat.RIM_DCT_IMAGE))
				c.saved = f == ImageFormat.JPEG ? c.jpeg : Codec.rdi(c.pic, c.jpeg);
			else if (self instanceof RGBImage && (f == ImageFormat.PNG_RGB || f == ImageFormat.PNG_RGBA))
				c.saved = Codec.png(c.pic, f == ImageFormat.PNG_RGBA);
			else if (self instanceof RGBImage && f == ImageFormat.RAW_BGRA)
				c.saved = Codec.raw(c.pic);
			else if (self instanceof GrayImage && f == ImageFormat.PNG_GRAY)
				c.saved = Codec.pngGray(c.pic);
			else if (paletted(self) && (f == ImageFormat.GIF || f == ImageFormat.PNG_PALETTE))
				c.saved = f == ImageFormat.GIF ? Codec.gif(c.pic) : Codec.png(c.pic, true);
			else if (self instanceof PalettedImage && f == ImageFormat.RIM_PALETTED_IMAGE)
				c.saved = Codec.rpi(c.pic);
			else if (self instanceof ProgressiveImage && f == ImageFormat.RIM_PROGRESSIVE_IMAGE)
				c.saved = Planes.rgi(c.pic, 0, c.pic.bits());
			else if (self instanceof WaveletImage && f == ImageFormat.RIM_WAVELET_IMAGE)
				c.saved = Wavelet.write(c, 0, c.planes);
			else
				throw unsupported();
		});
	}

	/**
	 * Saves count bit planes from the first given: a stream that reads back on its own.
	 */
	public static ImageResult save(Object self, ImageFormat f, int first, int count) {
		return run(self, c -> {
			if (self instanceof ProgressiveImage && f == ImageFormat.RIM_PROGRESSIVE_IMAGE)
				c.saved = Planes.rgi(c.pic, first, count);
			else if (self instanceof WaveletImage && f == ImageFormat.RIM_WAVELET_IMAGE)
				c.saved = Wavelet.write(c, first, count);
			else
				throw unsupported();
		});
	}

	public static int getNumBitPlanes(Object self) throws IllegalAccessException {
		Ctx c = ctx(self);
		return c == null || c.pic == null ? 0 : self instanceof WaveletImage ? c.planes : c.pic.bits();
	}

	/**
	 * Counts the bit planes of a saved stream, or answers 0 when it is not one.
	 */
	public static int getNumBitPlanes(Object cls, byte[] d, int o, int n) {
		try {
			return Planes.sections(bytes(d, o, n)).size();
		}
		catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Gives each bit plane's slice of a saved stream. The first slice starts with the stream, so
	 * the slices joined in order give back the whole stream.
	 */
	public static ImageResult getBitPlaneOffsets(Object cls, byte[] d, int o, int n, int[] offsets, int[] lengths) {
		try {
			ArrayList<int[]> sections = Planes.sections(bytes(d, o, n));
			if (sections.isEmpty() || offsets.length < sections.size() || lengths.length < sections.size())
				return ImageResult.INVALID_PARAMETER;
			for (int i = 0; i < sections.size(); i++) {
				int[] s = sections.get(i);
				int start = i == 0 ? 0 : s[0];
				offsets[i] = o + start;
				lengths[i] = s[0] + s[1] - start;
			}
			return ImageResult.NO_ERROR;
		}
		catch (IllegalArgumentException | NullPointerException e) {
			return ImageResult.INVALID_PARAMETER;
		}
		catch (RuntimeException e) {
			return ImageResult.INVALID_IMAGE_DATA;
		}
	}

	/**
	 * Resizes to the width, keeping the aspect ratio.
	 */
	public static ImageResult resize(Object self, int w, ResizeFilter filter) {
		return run(self, c -> c.pic = Resize.resize(c.pic, w, Math.max(1, Math.round((float) w * c.pic.h / c.pic.w)), filter));
	}

	public static ImageResult resize(Object self, int w, int h, ResizeFilter filter) {
		return run(self, c -> c.pic = Resize.resize(c.pic, w, h, filter));
	}

	/**
	 * DCTImage: resizes to w x h at the same quality. WaveletImage: the shift resize, for an image
	 * to be saved in the format whose code is given.
	 */
	public static ImageResult resize(Object self, int a, int b) {
		if (self instanceof WaveletImage && b != ImageFormat.N_RIM_WAVELET_IMAGE)
			return ImageResult.UNSUPPORTED_OPERATION;
		return self instanceof WaveletImage ? resize(self, a) : run(self,
				c -> jpeg(c, Codec.jpeg(Resize.resize(c.pic, a, b, ResizeFilter.BILINEAR), c.quality), c.quality));
	}

	/**
	 * Halves the width and height shift times.
	 */
	public static ImageResult resize(Object self, int shift) {
		return run(self, c -> {
			if (shift < 0 || shift > 30)
				throw new IllegalArgumentException("shift " + shift);
			c.pic = Resize.resize(c.pic, Math.max(1, c.pic.w >> shift), Math.max(1, c.pic.h >> shift), ResizeFilter.BOX);
		});
	}

	public static ImageResult crop(Object self, int x, int y, int w, int h) {
		return run(self, c -> {
			Pic p = c.pic;
			if (x < 0 || y < 0 || w < 1 || h < 1 || x + w > p.w || y + h > p.h)
				throw new IllegalArgumentException("crop outside the image");
			int[] px = new int[w * h];
			for (int row = 0; row < h; row++)
				System.arraycopy(p.px, (y + row) * p.w + x, px, row * w, w);
			c.pic = new Pic(w, h, px, null);
		});
	}

	public static long GetUniqueRGBACount(Object self) throws IllegalAccessException {
		Ctx c = ctx(self);
		return c == null || c.pic == null ? 0 : Arrays.stream(c.pic.px).distinct().count();
	}

	public static ImageResult reduceColours(Object self, int colours) {
		return run(self, c -> {
			if (colours < 1)
				throw new IllegalArgumentException("colours " + colours);
			if (c.pic.pal.length > colours)
				c.pic = Quantize.quantize(c.pic, colours);
		});
	}

	public static boolean IsSingleBitAlpha(Object self) throws IllegalAccessException {
		Ctx c = ctx(self);
		return c != null && c.pic != null && Arrays.stream(c.pic.pal).allMatch(p -> p >>> 24 == 0 || p >>> 24 == 255);
	}

	/**
	 * DCTImage: re-encodes at the lower quality. WaveletImage: keeps fewer bit planes.
	 */
	public static ImageResult reduceQuality(Object self, ImageQuality q) {
		return run(self, c -> {
			if (self instanceof WaveletImage)
				c.planes = Math.min(c.planes, Wavelet.planes(q));
			else if (q.getType() >= c.quality)
				throw new Fail(ImageResult.JPEG_QUALITY_TOO_HIGH);
			else
				jpeg(c, Codec.jpeg(c.pic, q.getType()), q.getType());
		});
	}

	public static ImageResult setMaxTiles(Object self, int tiles) {
		return run(self, c -> {
			if (tiles < 1)
				throw new IllegalArgumentException("tiles " + tiles);
			c.maxTiles = tiles;
		});
	}

	public static ImageResult setFixedTileSize(Object self, int bytes) {
		return run(self, c -> {
			if (bytes < 1)
				throw new IllegalArgumentException("tile size " + bytes);
			c.tileBytes = bytes;
		});
	}

	public static ImageResult binarize(Object self) {
		return run(self, c -> c.pic = c.pic.gray(true));
	}

	public static double JpegMSE(Object cls, String original, String compressed) throws IOException {
		return mse(Codec.decode(ImageFormat.JPEG, Files.readAllBytes(Path.of(original))),
				Codec.decode(ImageFormat.JPEG, Files.readAllBytes(Path.of(compressed))));
	}

	public static double JpegMSE(Object cls, byte[] original, int on, byte[] compressed, int cn) throws IOException {
		return mse(ImageFormat.JPEG, original, on, ImageFormat.JPEG, compressed, cn);
	}

	public static double RdiJpegMSE(Object cls, byte[] original, int on, byte[] compressed, int cn) throws IOException {
		return mse(ImageFormat.JPEG, original, on, ImageFormat.RIM_DCT_IMAGE, compressed, cn);
	}

	public static double PngJpegMSE(Object cls, String original, String compressed) throws IOException {
		// javax.imageio tells PNG from JPEG by the data, so the JPEG comparison serves.
		return JpegMSE(cls, original, compressed);
	}

	public static double PngJpegMSE(Object cls, byte[] original, int on, byte[] compressed, int cn) throws IOException {
		return mse(ImageFormat.PNG_RGB, original, on, ImageFormat.JPEG, compressed, cn);
	}

	public static double RawBGRAPngMSE(Object cls, byte[] original, int on, byte[] compressed, int cn) throws IOException {
		return mse(ImageFormat.RAW_BGRA, original, on, ImageFormat.PNG_PALETTE, compressed, cn);
	}

	/**
	 * Compares two RGBImages; a compressed image of another size is first scaled to the
	 * original's.
	 */
	public static double RgbMSE(Object cls, Object original, Object compressed) throws IllegalAccessException {
		Pic a = pic(original), b = pic(compressed);
		return mse(a, a.w == b.w && a.h == b.h ? b : Resize.resize(b, a.w, a.h, ResizeFilter.BILINEAR));
	}

	private static double mse(ImageFormat of, byte[] original, int on, ImageFormat cf, byte[] compressed, int cn)
			throws IOException {
		return mse(Codec.decode(of, bytes(original, 0, on)), Codec.decode(cf, bytes(compressed, 0, cn)));
	}

	/**
	 * The mean of the squared differences of red, green and blue over every pixel.
	 */
	private static double mse(Pic a, Pic b) {
		if (a.w != b.w || a.h != b.h)
			throw new IllegalArgumentException("sizes differ");
		double sum = 0;
		for (int i = 0; i < a.px.length; i++)
			for (int s = 0; s < 24; s += 8) {
				int d = (a.px[i] >> s & 255) - (b.px[i] >> s & 255);
				sum += d * d;
			}
		return sum / (3.0 * a.px.length);
	}
}
