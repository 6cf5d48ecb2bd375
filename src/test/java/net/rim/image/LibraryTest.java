/*
 * Loads the native image library and drives ImageSniffer and the Image subclasses directly, with
 * no converter in between. Each test encodes a source in memory with TestImages, reads it into an
 * image, changes it, saves it, and then decodes or sniffs the bytes from getSavedImageData to
 * check width, colours, alpha or format. The helpers rgb and saved assert NO_ERROR, so a failing
 * read or save stops a test at that step. Results and qualities are compared with assertSame,
 * which works because their classes only ever have their fixed constants.
 */
package net.rim.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The library's classes called directly, as the README's example does.
 */
class LibraryTest {

	static {
		// Every native method, including the allocateContext that each Image constructor calls,
		// needs this library. The static block runs before any test builds an image.
		System.loadLibrary("image");
	}

	/**
	 * Reads encoded bytes into a new RGBImage and fails the test unless the result is NO_ERROR.
	 */
	private static RGBImage rgb(byte[] data, ImageFormat format) {
		RGBImage image = new RGBImage();
		assertSame(ImageResult.NO_ERROR, image.read(format, data, 0, data.length));
		return image;
	}

	/**
	 * Saves in the given format, then decodes the bytes that this save left in getSavedImageData.
	 */
	private static BufferedImage saved(Image image, ImageFormat format) throws Exception {
		assertSame(ImageResult.NO_ERROR, image.save(format));
		return TestImages.read(image.getSavedImageData());
	}

	@Test
	void snifferTellsEachKindOfPng() throws Exception {
		BufferedImage rgb = TestImages.photo(20, 10, false), rgba = TestImages.photo(20, 10, true);
		// Each row holds a source picture, the expected format and the expected hasTransparency:
		// the palette and RGBA PNGs report transparency, the RGB and gray ones do not.
		Object[][] kinds = { { TestImages.paletted(20, 10), ImageFormat.PNG_PALETTE, true }, { rgb, ImageFormat.PNG_RGB, false },
				{ rgba, ImageFormat.PNG_RGBA, true }, { TestImages.gray(20, 10), ImageFormat.PNG_GRAY, false } };
		for (Object[] kind : kinds) {
			ImageSniffer s = TestImages.sniff(TestImages.encode((BufferedImage) kind[0], "png"));
			assertSame(kind[1], s.getFormat());
			assertEquals(kind[2], s.hasTransparency(), kind[1].toString());
			assertEquals(20, s.getWidth());
		}
	}

	@Test
	void snifferCountsGifFrames() throws Exception {
		// The three-frame GIF must report animation and the one-frame GIF must not; both use a
		// 16-entry palette.
		ImageSniffer one = TestImages.sniff(TestImages.gif(1)), three = TestImages.sniff(TestImages.gif(3));
		assertSame(ImageFormat.GIF, three.getFormat());
		assertEquals(3, three.getFrameCount());
		assertTrue(three.isAnimated());
		assertEquals(16, three.getPaletteSize());
		assertEquals(1, one.getFrameCount());
		assertFalse(one.isAnimated());
	}

	@Test
	void snifferRejectsCutDataAndPassesUnknownData() throws Exception {
		ImageSniffer s = new ImageSniffer();
		byte[] text = "plain words, no picture".getBytes();
		// Bytes that are no image are not an error: sniff returns NO_ERROR and the format UNKNOWN.
		assertSame(ImageResult.NO_ERROR, s.sniff(text, 0, text.length));
		assertSame(ImageFormat.UNKNOWN, s.getFormat());
		byte[] png = TestImages.encode(TestImages.photo(20, 10, false), "png"), gif = TestImages.gif(2);
		// Cases: the first 20 bytes of a PNG, a GIF missing its last 20 bytes, and two bytes
		// alone. Each must return an error result and leave the format UNKNOWN.
		for (byte[] cut : new byte[][] { Arrays.copyOf(png, 20), Arrays.copyOf(gif, gif.length - 20), { 1, 2 } }) {
			assertNotEquals(ImageResult.NO_ERROR, s.sniff(cut, 0, cut.length));
			assertSame(ImageFormat.UNKNOWN, s.getFormat());
		}
		// Null data, and an offset of 10 paired with the full length (which runs past the array's
		// end), must both return an error result instead of throwing.
		assertNotEquals(ImageResult.NO_ERROR, s.sniff(null, 0, 0));
		assertNotEquals(ImageResult.NO_ERROR, s.sniff(png, 10, png.length));
		// Freeing a second time must not throw.
		s.freeNativeResources();
		s.freeNativeResources();
	}

	@Test
	void snifferTellsTiffBmpAndIcoKinds() throws Exception {
		assertSame(ImageFormat.TIFF_GRAY, TestImages.sniff(TestImages.encode(TestImages.gray(8, 8), "tiff")).getFormat());
		assertSame(ImageFormat.TIFF_PALETTE, TestImages.sniff(TestImages.encode(TestImages.paletted(8, 8), "tiff")).getFormat());
		assertSame(ImageFormat.BMP_RGB, TestImages.sniff(TestImages.encode(TestImages.photo(8, 8, false), "bmp")).getFormat());
		byte[] png = TestImages.encode(TestImages.photo(16, 16, true), "png");
		// ICO fields are little-endian.
		ByteBuffer ico = ByteBuffer.allocate(22 + png.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The ICO is built by hand: a 6-byte header (reserved 0, type 1, one image), then one
		// 16-byte entry (16x16, colour count and reserved byte both 0, 1 plane, 32 bits, the data
		// size, and the offset 22 = 6 + 16), then the PNG itself.
		ico.putShort((short) 0).putShort((short) 1).putShort((short) 1).put((byte) 16).put((byte) 16).putShort((short) 0)
				.putShort((short) 1).putShort((short) 32).putInt(png.length).putInt(22).put(png);
		ImageSniffer s = TestImages.sniff(ico.array());
		assertSame(ImageFormat.ICO, s.getFormat());
		RGBImage image = rgb(ico.array(), ImageFormat.ICO);
		// The pixel read from the ICO must equal the source pixel exactly.
		assertEquals(TestImages.photo(16, 16, true).getRGB(3, 3), saved(image, ImageFormat.PNG_RGBA).getRGB(3, 3));
	}

	@Test
	void rgbImageResizesCropsAndCounts() throws Exception {
		RGBImage image = rgb(TestImages.encode(TestImages.photo(40, 30, false), "png"), ImageFormat.PNG_RGB);
		// Each filter resizes a fresh 40x30 copy, because resize changes the image it is called
		// on.
		for (ResizeFilter filter : new ResizeFilter[] { ResizeFilter.NEAREST_NEIGHBOUR, ResizeFilter.BILINEAR, ResizeFilter.TRIANGLE,
				ResizeFilter.CUBIC, ResizeFilter.BOX, ResizeFilter.CATROM, ResizeFilter.HERMITE, ResizeFilter.MITCHELL,
				ResizeFilter.QUADRATIC }) {
			RGBImage copy = rgb(TestImages.encode(TestImages.photo(40, 30, false), "png"), ImageFormat.PNG_RGB);
			assertSame(ImageResult.NO_ERROR, copy.resize(20, 10, filter));
			assertEquals(10, saved(copy, ImageFormat.PNG_RGB).getHeight(), filter.toString());
		}
		// With only a width given, the shape is kept: 40x30 resized to width 20 gives height 15.
		assertSame(ImageResult.NO_ERROR, image.resize(20, ResizeFilter.BILINEAR));
		assertEquals(15, saved(image, ImageFormat.PNG_RGB).getHeight());
		// A crop that starts at row 10 and reaches row 20 or beyond falls outside the 15-row
		// image, so it fails.
		assertNotEquals(ImageResult.NO_ERROR, image.crop(10, 10, 20, 20));
		assertSame(ImageResult.NO_ERROR, image.crop(0, 0, 4, 1));
		// A 4x1 crop holds at most 4 pixels, so it has between 1 and 4 unique colours.
		assertTrue(image.GetUniqueRGBACount() <= 4 && image.GetUniqueRGBACount() >= 1);
		// An RGBImage can't be saved as GIF.
		assertSame(ImageResult.UNSUPPORTED_OPERATION, image.save(ImageFormat.GIF));
	}

	@Test
	void rgbImageReadsRawBgra() throws Exception {
		BufferedImage picture = TestImages.photo(6, 4, true);
		byte[] raw = TestImages.raw(picture);
		RGBImage bare = new RGBImage();
		// The six-argument read takes the size as parameters and starts at offset 11. Saving
		// RAW_BGRA must give back the whole raw array byte for byte.
		assertSame(ImageResult.NO_ERROR, bare.read(ImageFormat.RAW_BGRA, raw, 11, raw.length - 11, 6, 4));
		assertSame(ImageResult.NO_ERROR, bare.save(ImageFormat.RAW_BGRA));
		assertArrayEquals(raw, bare.getSavedImageData());
		assertEquals(picture.getRGB(5, 3), saved(rgb(raw, ImageFormat.RAW_BGRA), ImageFormat.PNG_RGBA).getRGB(5, 3));
		// The same bytes read as 7 wide no longer fit the given size, so the read fails.
		assertNotEquals(ImageResult.NO_ERROR, bare.read(ImageFormat.RAW_BGRA, raw, 11, raw.length - 11, 7, 4));
	}

	@Test
	void palettedImageQuantizesAndSaves() throws Exception {
		PalettedImage image = new PalettedImage();
		// Quantizes the RGBA photo down to at most 8 colours.
		assertSame(ImageResult.NO_ERROR, image.read(rgb(TestImages.encode(TestImages.photo(40, 30, true), "png"), ImageFormat.PNG_RGBA), 8));
		assertTrue(image.IsSingleBitAlpha());
		BufferedImage gif = saved(image, ImageFormat.GIF);
		assertTrue(TestImages.colours(gif).size() <= 8);
		// The top-right pixel stays fully transparent in the GIF.
		assertEquals(0, gif.getRGB(39, 0) >>> 24);
		// reduceColours(3) cuts the palette again, so the later PNG holds at most 3 colours.
		assertSame(ImageResult.NO_ERROR, image.reduceColours(3));
		BufferedImage png = saved(image, ImageFormat.PNG_PALETTE);
		assertTrue(TestImages.colours(png).size() <= 3);
		assertSame(ImageResult.NO_ERROR, image.save(ImageFormat.RIM_PALETTED_IMAGE));
		byte[] rpi = image.getSavedImageData();
		assertSame(ImageFormat.RIM_PALETTED_IMAGE, TestImages.sniff(rpi).getFormat());
		// The RPI bytes must decode to the same pixel as the palette PNG saved before them.
		assertEquals(png.getRGB(9, 9), saved(rgb(rpi, ImageFormat.RIM_PALETTED_IMAGE), ImageFormat.PNG_RGBA).getRGB(9, 9));
	}

	@Test
	void progressivePlanesCoverTheStreamAndDecodeAlone() throws Exception {
		ProgressiveImage image = new ProgressiveImage();
		byte[] png = TestImages.encode(TestImages.paletted(40, 30), "png");
		assertSame(ImageResult.NO_ERROR, image.read(ImageFormat.PNG_PALETTE, png, 0, png.length));
		// The 16-colour palette source gives 4 planes, since 2^4 = 16.
		assertEquals(4, image.getNumBitPlanes());
		assertSame(ImageResult.NO_ERROR, image.save(ImageFormat.RIM_PROGRESSIVE_IMAGE));
		byte[] whole = image.getSavedImageData();
		assertEquals(4, ProgressiveImage.getNumBitPlanes(whole, 0, whole.length));
		assertJoinedSlicesAreWhole(whole, true);
		// Saving with (2, 1) gives a stream that reports one plane. That stream is then decoded on
		// its own.
		assertSame(ImageResult.NO_ERROR, image.save(ImageFormat.RIM_PROGRESSIVE_IMAGE, 2, 1));
		byte[] plane = image.getSavedImageData();
		assertEquals(1, ProgressiveImage.getNumBitPlanes(plane, 0, plane.length));
		PalettedImage alone = new PalettedImage();
		assertSame(ImageResult.NO_ERROR, alone.read(ImageFormat.RIM_PROGRESSIVE_IMAGE, plane, 0, plane.length));
		BufferedImage original = TestImages.paletted(40, 30), coarse = saved(alone, ImageFormat.PNG_PALETTE);
		assertEquals(40, coarse.getWidth());
		// One plane decodes to the full width, but its colours differ from the original; the whole
		// stream must give pixel (13,7) back exactly.
		assertFalse(TestImages.colours(coarse).equals(TestImages.colours(original)));
		RGBImage back = rgb(whole, ImageFormat.RIM_PROGRESSIVE_IMAGE);
		assertEquals(original.getRGB(13, 7), saved(back, ImageFormat.PNG_RGBA).getRGB(13, 7));
	}

	/**
	 * Looks up the plane count and each plane's offset and length, then joins the slices in order.
	 * The result must equal the whole stream, which holds when the slices run back to back from
	 * its first byte to its last.
	 */
	private static void assertJoinedSlicesAreWhole(byte[] whole, boolean progressive) {
		int n = progressive ? ProgressiveImage.getNumBitPlanes(whole, 0, whole.length)
				: WaveletImage.getNumBitPlanes(whole, 0, whole.length);
		int[] offsets = new int[n], lengths = new int[n];
		ImageResult result = progressive ? ProgressiveImage.getBitPlaneOffsets(whole, 0, whole.length, offsets, lengths)
				: WaveletImage.getBitPlaneOffsets(whole, 0, whole.length, offsets, lengths);
		assertSame(ImageResult.NO_ERROR, result);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < n; i++)
			joined.write(whole, offsets[i], lengths[i]);
		assertArrayEquals(whole, joined.toByteArray());
	}

	@Test
	void waveletQualityPlanesVersionsAndTiles() throws Exception {
		byte[] jpeg = TestImages.jpeg(TestImages.photo(64, 48, false), 0.9f);
		// Each reduceQuality call must keep fewer planes than before: full > HIGH > EXTREMELY_LOW.
		WaveletImage image = new WaveletImage(WaveletImage.VERSION_2_RESOLUTION);
		assertSame(ImageResult.NO_ERROR, image.read(ImageFormat.JPEG, jpeg, 0, jpeg.length, "note".getBytes()));
		int full = image.getNumBitPlanes();
		assertSame(ImageResult.NO_ERROR, image.reduceQuality(ImageQuality.HIGH));
		int high = image.getNumBitPlanes();
		assertSame(ImageResult.NO_ERROR, image.reduceQuality(ImageQuality.EXTREMELY_LOW));
		assertTrue(full > high && high > image.getNumBitPlanes(), full + " " + high + " " + image.getNumBitPlanes());
		assertSame(ImageResult.NO_ERROR, image.setMaxTiles(2));
		assertSame(ImageResult.NO_ERROR, image.save(ImageFormat.RIM_WAVELET_IMAGE));
		byte[] rwi = image.getSavedImageData();
		assertJoinedSlicesAreWhole(rwi, false);
		// The tile rows stand after the version and planes kept (stubs/libimage/libimage/Wavelet.java).
		assertTrue(48 <= 2 * ByteBuffer.wrap(rwi).getInt(18));
		WaveletImage back = new WaveletImage();
		assertSame(ImageResult.NO_ERROR, back.read(ImageFormat.RIM_WAVELET_IMAGE, rwi, 0, rwi.length));
		assertEquals(image.getNumBitPlanes(), back.getNumBitPlanes());
		// After resize(1) the stream sniffs 32 wide, half of 64.
		assertSame(ImageResult.NO_ERROR, back.resize(1));
		assertSame(ImageResult.NO_ERROR, back.save(ImageFormat.RIM_WAVELET_IMAGE));
		byte[] half = back.getSavedImageData();
		assertEquals(2, half[16] & 255, "the version is read back");
		assertEquals(32, TestImages.sniff(half).getWidth());
		// The stream saved with (1, 1) still decodes 32 wide.
		assertSame(ImageResult.NO_ERROR, back.save(ImageFormat.RIM_WAVELET_IMAGE, 1, 1));
		assertEquals(32, saved(rgb(back.getSavedImageData(), ImageFormat.RIM_WAVELET_IMAGE), ImageFormat.PNG_RGB).getWidth());
	}

	@Test
	void dctImageReducesOnlyBelowItsQuality() throws Exception {
		// The source is encoded at 0.30, and MEDIUM is refused for it, so the image is left
		// unchanged and its JPEG save returns exactly the original bytes.
		byte[] jpeg = TestImages.jpeg(TestImages.photo(64, 48, false), 0.30f);
		DCTImage image = new DCTImage();
		assertSame(ImageResult.NO_ERROR, image.read(ImageFormat.JPEG, jpeg, 0, jpeg.length));
		assertSame(ImageResult.JPEG_QUALITY_TOO_HIGH, image.reduceQuality(ImageQuality.MEDIUM));
		assertSame(ImageResult.NO_ERROR, image.save(ImageFormat.JPEG));
		assertArrayEquals(jpeg, image.getSavedImageData());
		// LOW is below the source quality, so this reduction succeeds.
		assertSame(ImageResult.NO_ERROR, image.reduceQuality(ImageQuality.LOW));
		assertSame(ImageResult.NO_ERROR, image.resize(32, 24));
		assertSame(ImageResult.NO_ERROR, image.save(ImageFormat.RIM_DCT_IMAGE));
		DCTImage rdi = new DCTImage();
		byte[] data = image.getSavedImageData();
		assertSame(ImageResult.NO_ERROR, rdi.read(ImageFormat.RIM_DCT_IMAGE, data, 0, data.length));
		// The RDI copy was saved at LOW, so asking for LOW again is refused after reading it back.
		assertSame(ImageResult.JPEG_QUALITY_TOO_HIGH, rdi.reduceQuality(ImageQuality.LOW));
		assertEquals(32, saved(rdi, ImageFormat.JPEG).getWidth());
		DCTImage encoded = new DCTImage();
		assertSame(ImageResult.NO_ERROR, encoded.read(rgb(jpeg, ImageFormat.JPEG), ImageQuality.VERY_LOW));
		// An image encoded at VERY_LOW refuses a reduction to that same quality.
		assertSame(ImageResult.JPEG_QUALITY_TOO_HIGH, encoded.reduceQuality(ImageQuality.VERY_LOW));
	}

	@Test
	void grayImageBinarizes() throws Exception {
		GrayImage image = new GrayImage();
		// Read without binarize, a grayscale sample must survive unchanged.
		assertSame(ImageResult.NO_ERROR, image.read(rgb(TestImages.encode(TestImages.gray(30, 20), "png"), ImageFormat.PNG_GRAY), false));
		assertEquals(TestImages.gray(30, 20).getRaster().getSample(17, 5, 0), saved(image, ImageFormat.PNG_GRAY).getRaster().getSample(17, 5, 0));
		assertSame(ImageResult.NO_ERROR, image.resize(15, 10, ResizeFilter.TRIANGLE));
		assertSame(ImageResult.NO_ERROR, image.binarize());
		BufferedImage bits = saved(image, ImageFormat.PNG_GRAY);
		assertEquals(15, bits.getWidth());
		// After the TRIANGLE resize and binarize, only pure black and pure white remain.
		assertEquals(Set.of(0xff000000, 0xffffffff), TestImages.colours(bits));
	}

	@Test
	void constantsGiveTheirNamesAndNumbers() {
		// Every quality number the converter offers maps back to a constant with the same number.
		for (int q : ImageConverter.QUALITIES)
			assertEquals(q, ImageQuality.getQuality(q).getType());
		assertNull(ImageQuality.getQuality(25));
		assertSame(ImageQuality.EXTREMELY_HIGH, ImageQuality.getQuality(70));
		assertEquals(".rwi", ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
		assertEquals("image/png", ImageFormat.PNG_GRAY.getMimeType());
		assertEquals("Catrom", ResizeFilter.CATROM.toString());
		assertEquals("JPEG Quality Too High", ImageResult.JPEG_QUALITY_TOO_HIGH.toString());
	}
}
