/*
 * Runs ImageConverter's command line through TestImages.convert in a fresh temporary directory,
 * then checks the files it leaves behind and the log text it returns. Each test builds its source
 * pictures in memory with TestImages helpers and passes the flags the converter takes: -s for the
 * source, -d for the output prefix, -f, -q, -c, -w and -h, and, for batch runs, -b and -m. Output
 * names record size, quality and colour count, so most checks compare names, and some outputs are
 * decoded again to check width, colours or alpha. The last test calls ImageConverter.main directly
 * and captures System.out to read the usage text.
 */
package net.rim.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of ImageConverter, run through main as its users run it.
 */
class ImageConverterTest {

	/**
	 * JUnit injects a new directory for each test instance, so the name-set assertions below only
	 * see files made by that test.
	 */
	@TempDir
	Path dir;

	/**
	 * Gives the absolute path the converter's -s and -d arguments expect.
	 */
	private String path(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void sniffReportsThePaletteImage() throws Exception {
		TestImages.write(dir, "p.png", TestImages.encode(TestImages.paletted(40, 30), "png"));
		String log = TestImages.convert(dir, "-s", path("p.png"));
		// The report pads each label to a fixed column, and the expected strings include that
		// padding, so changing the label width breaks these checks.
		assertTrue(log.contains("Format:           PNG (Palette)"), log);
		// Width and height must be printed on consecutive lines, in that order.
		assertTrue(log.contains("Width:            40\nHeight:           30"), log);
		assertTrue(log.contains("Palette Size:     16\nHas Transparency: true"), log);
	}

	@Test
	void sniffRawAndMissingAndUnknownFiles() throws Exception {
		TestImages.write(dir, "p.raw", TestImages.raw(TestImages.photo(12, 8, true)));
		// The raw file is sniffed with -sniff raw, and the report must still give 12 by 8.
		String log = TestImages.convert(dir, "-s", path("p.raw"), "-sniff", "raw");
		assertTrue(log.contains("Format:           RAW (BGRA)\nWidth:            12\nHeight:           8"), log);
		TestImages.write(dir, "notes.txt", "no image here, only words".getBytes());
		// A file that exists but holds no image is reported as Unknown, while a file that does not
		// exist gets the not found line instead.
		assertTrue(TestImages.convert(dir, "-s", path("notes.txt")).contains("Format:           Unknown"));
		assertTrue(TestImages.convert(dir, "-s", path("none.jpg")).contains("none.jpg not found."));
	}

	@Test
	void convertsJpegToResizedRdi() throws Exception {
		// Fitting 160x120 into an 80x80 box keeps the 4:3 shape, which gives 80x60; the name
		// records this as _s080x060 and quality 20 as _q020.
		TestImages.write(dir, "photo.jpg", TestImages.jpeg(TestImages.photo(160, 120, false), 0.75f));
		TestImages.convert(dir, "-s", path("photo.jpg"), "-d", path("out"), "-f", "rdi", "-q", "20", "-w", "80", "-h", "80");
		ImageSniffer s = TestImages.sniff(Files.readAllBytes(dir.resolve("out_s080x060_q020.rdi")));
		assertEquals(ImageFormat.RIM_DCT_IMAGE, s.getFormat());
		assertEquals(80, s.getWidth());
		assertEquals(60, s.getHeight());
		// The none subdirectory is never created, so writing fails and the log reports a result of
		// 0.
		String log = TestImages.convert(dir, "-s", path("photo.jpg"), "-d", path("none/out"), "-f", "jpg", "-q", "20");
		assertTrue(log.contains("Result (Failure/Success - 0/1):          0"), "an output that can't be written fails: " + log);
	}

	@Test
	void qualityNotBelowTheSourceIsNamedNC() throws Exception {
		TestImages.write(dir, "q30.jpg", TestImages.jpeg(TestImages.photo(64, 48, false), 0.30f));
		// The source was encoded at 0.30. Asking for quality 70 does not go below the source, so
		// the name gets the NC suffix; quality 20 does go below, so its name is plain.
		TestImages.convert(dir, "-s", path("q30.jpg"), "-d", path("hi"), "-f", "jpg", "-q", "70");
		TestImages.convert(dir, "-s", path("q30.jpg"), "-d", path("lo"), "-f", "jpg", "-q", "20");
		assertTrue(Files.exists(dir.resolve("hi_q070NC.jpg")));
		assertTrue(Files.exists(dir.resolve("lo_q020.jpg")));
	}

	@Test
	void convertsPalettePngToRpiAndBack() throws Exception {
		TestImages.write(dir, "p.png", TestImages.encode(TestImages.paletted(40, 30), "png"));
		// PNG to RPI with 8 colours, then RPI to GIF; the _c008 suffix records the colour bound.
		TestImages.convert(dir, "-s", path("p.png"), "-d", path("a"), "-f", "rpi", "-c", "8");
		TestImages.convert(dir, "-s", path("a_c008.rpi"), "-d", path("b"), "-f", "gif", "-c", "8");
		java.awt.image.BufferedImage gif = TestImages.read(Files.readAllBytes(dir.resolve("b_c008.gif")));
		assertEquals(40, gif.getWidth());
		assertTrue(TestImages.colours(gif).size() <= 8);
		// ARGB value 0 is fully transparent black, so the transparent palette entry survives both
		// conversions.
		assertTrue(TestImages.colours(gif).contains(0), "the transparent entry is kept");
	}

	@Test
	void quantizingKeepsTheColourBoundAndTransparency() throws Exception {
		TestImages.write(dir, "rgb.png", TestImages.encode(TestImages.photo(80, 60, false), "png"));
		TestImages.write(dir, "rgba.png", TestImages.encode(TestImages.photo(80, 60, true), "png"));
		TestImages.convert(dir, "-s", path("rgb.png"), "-d", path("g"), "-f", "gif", "-c", "16");
		TestImages.convert(dir, "-s", path("rgba.png"), "-d", path("a"), "-f", "png", "-c", "32");
		assertTrue(TestImages.colours(TestImages.read(Files.readAllBytes(dir.resolve("g_c016.gif")))).size() <= 16);
		java.awt.image.BufferedImage png = TestImages.read(Files.readAllBytes(dir.resolve("a_c032.png")));
		// Quantizing keeps alpha. The shift by 24 takes the alpha byte, which must be 0 at column
		// 79 and 255 at column 5 of the RGBA photo.
		assertEquals(0, png.getRGB(79, 30) >>> 24);
		assertEquals(255, png.getRGB(5, 30) >>> 24);
	}

	@Test
	void anUnsupportedPairWritesNothing() throws Exception {
		TestImages.write(dir, "photo.jpg", TestImages.jpeg(TestImages.photo(40, 30, false), 0.75f));
		// A JPEG source can't be written as GIF here, so there is no Wrote line and the directory
		// still holds only the source.
		String log = TestImages.convert(dir, "-s", path("photo.jpg"), "-d", path("x"), "-f", "gif", "-c", "16");
		assertFalse(log.contains("Wrote"), log);
		assertEquals(Set.of("photo.jpg"), TestImages.names(dir));
		TestImages.write(dir, "rgb.png", TestImages.encode(TestImages.photo(40, 30, false), "png"));
		// RGB PNG to JPEG is also refused before any save starts, so the log has no Saving line.
		log = TestImages.convert(dir, "-s", path("rgb.png"), "-d", path("x"), "-f", "jpg", "-q", "20");
		assertFalse(log.contains("Saving"), log);
	}

	/**
	 * The names transformImageFormat gives a JPEG source fitted to 80x60 at quality 20 and 16
	 * colours.
	 */
	@Test
	void sameFormatSetOfAJpeg() throws Exception {
		TestImages.write(dir, "photo.jpg", TestImages.jpeg(TestImages.photo(160, 120, false), 0.75f));
		// A separate output directory keeps the source file out of the name set.
		Path out = Files.createDirectory(dir.resolve("out"));
		TestImages.convert(dir, "-s", path("photo.jpg"), "-d", out.resolve("p").toString(), "-w", "80", "-h", "80", "-c", "16",
				"-q", "20");
		// Without -f the whole set is written. Names are built from the prefix, _sWxH tagged dct
		// or rgb, _qNNN, _cNNN and the format suffix; 160x120 fitted to 80x80 gives 080x060.
		Set<String> expected = new TreeSet<>(Set.of("p_q020.jpg", "p_q020.rdi", "p_q020_s080x060dct.jpg", "p_q020_s080x060dct.rdi",
				"p.rwi", "p_s080x060rgb_RGB.png", "p_s080x060rgb_q020.jpg", "p_s080x060rgb_q020.rdi", "p_s080x060rgb.rwi",
				"p_s080x060rgb_c016.gif", "p_s080x060rgb_c016.rpi", "p_s080x060rgb_c016.png", "p_s080x060rgb_c016.rgi",
				"p_s080x060rgb_gray8.png", "p_s080x060rgb_gray1.png"));
		// Bit-plane files: 10 each for the full-size appmode and nonappmode outputs and 8 for the
		// resized one; the 16-colour rgi gets 4 each, matching 2^4 = 16.
		for (int i = 0; i < 10; i++) {
			expected.add("p_appmode_bp" + i + ".rwi");
			expected.add("p_nonappmode_bp" + i + ".rwi");
			if (i < 8)
				expected.add("p_s080x060rgb_bp" + i + ".rwi");
			if (i < 4) {
				expected.add("p_s080x060rgb_c016.rgi_appmode_bp" + i + ".rgi");
				expected.add("p_s080x060rgb_c016.rgi_nonappmode_bp" + i + ".rgi");
			}
		}
		// The check is exact equality, so any extra or missing output fails it.
		assertEquals(expected, TestImages.names(out));
	}

	@Test
	void batchWritesTheSameNamesAtEachThreadLevel() throws Exception {
		TestImages.write(dir, "photo.jpg", TestImages.jpeg(TestImages.photo(120, 90, false), 0.75f));
		Path serial = Files.createDirectory(dir.resolve("m0")), threaded = Files.createDirectory(dir.resolve("m2"));
		// -m 0 and -m 2 run the same batch into separate directories.
		TestImages.convert(dir, "-s", path("photo.jpg"), "-d", serial.resolve("p").toString(), "-b", "true", "-m", "0");
		TestImages.convert(dir, "-s", path("photo.jpg"), "-d", threaded.resolve("p").toString(), "-b", "true", "-m", "2");
		// The sampled names show that the batch spans quality 5 (q005) to 70 (q070) and 256
		// colours.
		assertTrue(TestImages.names(serial).containsAll(Set.of("p_q005_s120x090dct.jpg", "p_s120x090rgb_c256.rpi",
				"p_s120x090rgb_q070.rdi", "p_s120x090rgb_gray1.png", "p_nonappmode_bp9.rwi")), TestImages.names(serial).toString());
		// The name sets must match exactly, so running in threads must neither drop nor add
		// outputs.
		assertEquals(TestImages.names(serial), TestImages.names(threaded));
	}

	/**
	 * Directories in the way of the wavelet outputs make them fail while the worker threads run;
	 * the threads still finish their outputs and their log lines.
	 */
	@Test
	void aFailingBatchStepWaitsForTheThreads() throws Exception {
		TestImages.write(dir, "photo.jpg", TestImages.jpeg(TestImages.photo(120, 90, false), 0.75f));
		Path out = Files.createDirectory(dir.resolve("out"));
		// Directories that carry the names of these two outputs make writing them fail.
		Files.createDirectory(out.resolve("p.rwi"));
		Files.createDirectory(out.resolve("p_s120x090rgb.rwi"));
		String log = TestImages.convert(dir, "-s", path("photo.jpg"), "-d", out.resolve("p").toString(), "-b", "true", "-m", "2");
		assertTrue(TestImages.names(out).containsAll(Set.of("p_s120x090rgb_c256.rpi", "p_s120x090rgb_q070.rdi",
				"p_s120x090rgb_gray1.png")), TestImages.names(out).toString());
		// Each written file is logged once with Wrote. The two blocking directories are counted in
		// names(out) but never written, hence size minus 2. Splitting with limit -1 keeps trailing
		// empty strings, so the number of matches is the array length minus 1.
		assertEquals(TestImages.names(out).size() - 2, log.split("Wrote ", -1).length - 1, log);
	}

	@Test
	void parameterListRunsEachLineWithItsOwnLog() throws Exception {
		TestImages.write(dir, "in.jpg", TestImages.jpeg(TestImages.photo(40, 30, false), 0.75f));
		TestImages.write(dir, "in.png", TestImages.encode(TestImages.paletted(40, 30), "png"));
		String d = dir.toString() + "/";
		// Each list line is a whole command with its own -l log. The first log path contains a
		// space, so it is quoted, and the name check below shows the space is kept.
		Files.writeString(dir.resolve("list.txt"), "-s " + d + "in.jpg -d " + d + "one -f jpg -q 20 -l \"" + d + "log 1.txt\"\n"
				+ "-s " + d + "in.png -d " + d + "two -f gif -c 8 -l " + d + "log2.txt\n"
				+ "-s " + d + "in.jpg -d " + d + "three -f rwi -q 10 -r v2r -l " + d + "log3.txt");
		// The three lines run on two threads (-m 2) and share one log given with -sl; with -v true
		// the returned log must mention creating that shared stream.
		String log = TestImages.convert(dir, "-p", path("list.txt"), "-m", "2", "-sl", path("shared.log"), "-v", "true");
		assertTrue(log.contains("Creating print stream for shared log"), log);
		assertTrue(TestImages.names(dir).containsAll(Set.of("one_q020.jpg", "two_c008.gif", "three_q010_v2r.rwi", "log 1.txt",
				"log2.txt", "log3.txt")), TestImages.names(dir).toString());
		String shared = Files.readString(dir.resolve("shared.log"));
		// Each line writes exactly one paramString entry to the shared log.
		assertEquals(3, shared.split("paramString: -s ", -1).length - 1, shared);
	}

	@Test
	void wrongArgumentsPrintUsage() throws Exception {
		// main prints its usage text to System.out, so the stream is swapped for a buffer and put
		// back in finally, even when an assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			// Cases: -s with no value, the format bmp, -r v3, and quality 25, which has no
			// ImageQuality constant (getQuality(25) returns null).
			String[][] wrong = { { "-s" }, { "-s", "a.jpg", "-d", "b", "-f", "bmp" }, { "-s", "a.jpg", "-d", "b", "-r", "v3" },
					{ "-l", path("run.log"), "-s", path("a.jpg"), "-d", "b", "-f", "jpg", "-q", "25" } };
			for (String[] args : wrong) {
				// Clearing the buffer makes each case check only its own output.
				captured.reset();
				ImageConverter.main(args);
				assertTrue(captured.toString().contains("ImageConverter [-options]"), String.join(" ", args));
			}
		}
		finally {
			System.setOut(out);
		}
	}
}
