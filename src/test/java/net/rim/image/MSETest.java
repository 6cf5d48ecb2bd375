/*
 * Checks MSE's command line and MSE.calcMSE on files made with ImageConverter or TestImages. The
 * mse helper runs main with System.out captured and returns the trimmed line: the label, a resized
 * field, an alpha field, and the error with two decimals, or -1 when a file can't be used. A
 * fourth argument names a log file, and each run adds its line after the earlier ones.
 */
package net.rim.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MSE.main and MSE.calcMSE on images made with ImageConverter.
 */
class MSETest {

	@TempDir
	Path dir;

	private String mse(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			MSE.main(args);
		}
		finally {
			System.setOut(out);
		}
		return captured.toString().trim();
	}

	private String path(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void comparesAJpegWithItsCompressedCopy() throws Exception {
		TestImages.write(dir, "photo.jpg", TestImages.jpeg(TestImages.photo(80, 60, false), 0.75f));
		TestImages.convert(dir, "-s", path("photo.jpg"), "-d", path("c"), "-f", "jpg", "-q", "20");
		String line = mse("c", path("photo.jpg"), path("c_q020.jpg"));
		// substring(4) skips the four characters of "c,,," to parse the number.
		assertTrue(line.matches("c,,,\\d+\\.\\d\\d") && Double.parseDouble(line.substring(4)) > 0, line);
		assertEquals("same,,,0.00", mse("same", path("photo.jpg"), path("photo.jpg")));
		mse("one", path("photo.jpg"), path("photo.jpg"), path("mse.log"));
		mse("two", path("photo.jpg"), path("c_q020.jpg"), path("mse.log"));
		String log = Files.readString(dir.resolve("mse.log"));
		// Both runs' lines must appear in order, so the second run doesn't overwrite the first.
		assertTrue(log.startsWith("one,,,0.00\ntwo,,,"), log);
	}

	@Test
	void eachPairTakesItsComparison() throws Exception {
		TestImages.write(dir, "photo.jpg", TestImages.jpeg(TestImages.photo(80, 60, false), 0.75f));
		TestImages.convert(dir, "-s", path("photo.jpg"), "-d", path("c"), "-f", "jpg", "-q", "20");
		TestImages.convert(dir, "-s", path("photo.jpg"), "-d", path("c"), "-f", "rdi", "-q", "20");
		// A JPEG and an RDI made from the same source at quality 20 must give the same line.
		assertEquals(mse("x", path("photo.jpg"), path("c_q020.jpg")), mse("x", path("photo.jpg"), path("c_q020.rdi")));
		TestImages.write(dir, "rgb.png", TestImages.encode(TestImages.photo(80, 60, false), "png"));
		TestImages.convert(dir, "-s", path("rgb.png"), "-d", path("s"), "-w", "40", "-h", "40", "-c", "16", "-q", "20");
		// The 80x60 source compared with its 40x30 output puts resized in the second field.
		assertTrue(mse("r", path("rgb.png"), path("s_s040x030rgb_RGB.png")).matches("r,resized,,\\d+\\.\\d\\d"));
		TestImages.write(dir, "rgba.png", TestImages.encode(TestImages.photo(80, 60, true), "png"));
		// The RGBA image puts alpha in the third field.
		assertEquals("a,,alpha,0.00", mse("a", path("rgba.png"), path("rgba.png")));
	}

	@Test
	void unreadableFilesGiveMinusOne() throws Exception {
		TestImages.write(dir, "notes.txt", "not an image at all".getBytes());
		// A missing file and a file with no image both give -1.
		assertEquals("m,,,-1", mse("m", path("none.jpg"), path("notes.txt")));
		assertEquals("t,,,-1", mse("t", path("notes.txt"), path("notes.txt")));
	}

	@Test
	void calcMSEComparesRawWithAPalettePng() throws Exception {
		BufferedImage picture = TestImages.paletted(30, 20);
		byte[] raw = TestImages.raw(picture), png = TestImages.encode(picture, "png");
		// The sniffer built with RAW_BGRA, 30 and 20 describes the raw bytes passed to calcMSE.
		assertEquals(0.0, MSE.calcMSE(raw, png, new ImageSniffer(ImageFormat.RAW_BGRA, 30, 20)));
		// Cropping the 31-wide picture from x = 1 shifts every pixel by one column, so the error
		// must be above zero.
		byte[] other = TestImages.encode(TestImages.paletted(31, 20).getSubimage(1, 0, 30, 20), "png");
		assertTrue(MSE.calcMSE(raw, other, new ImageSniffer(ImageFormat.RAW_BGRA, 30, 20)) > 0);
		// A second image that can't be decoded gives -1.0.
		assertEquals(-1.0, MSE.calcMSE(raw, "junk".getBytes(), new ImageSniffer(ImageFormat.RAW_BGRA, 30, 20)));
	}
}
