package net.rim.image;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Formatter;

public class ImageConverter implements Runnable
{
	/**
	 * Switches read by the static transforms. doSameFormat enables same-format outputs when no
	 * destination format is given. doGif gates the GIF and batch progressive outputs. doJpeg gates
	 * the DCT outputs and the batch wavelet output.
	 */
	public static boolean doSameFormat = true;
	public static boolean doGif = true;
	public static boolean doJpeg = true;

	/**
	 * Batch target boxes in ascending order. Each box bounds the output and the aspect ratio is
	 * kept, so several boxes can fit to the same size and are then skipped.
	 */
	public static int[][] SIZES =
		{
			{ 160, 160 },
			{ 240, 240 },
			{ 320, 320 },
			{ 640, 640 },
		};

	/**
	 * Palette sizes used in batch mode, with one GIF, RPI and palette PNG set written per entry.
	 */
	public static int[] COLOURS = { 2, 4, 8, 16, 32, 64, 128, 256 };
	/**
	 * Batch qualities. Each must map through ImageQuality.getQuality, or the batch stops with an
	 * exception.
	 */
	public static int[] QUALITIES = { 5, 10, 20, 30, 50, 70 };

	/**
	 * Used whenever no -r version is given.
	 */
	public static WaveletImage.Version DEFAULT_RWI_VERSION =
		WaveletImage.VERSION_1;

	/**
	 * Passed to the wavelet reads in the same-format and batch paths. The forced-format wavelet
	 * path does not pass it.
	 */
	private static byte []waveletImageID =
		"ImageConverter".getBytes();

	/**
	 * Maximum number of colours to use when creating a ProgressiveImage.
	 */
	private static int MAX_PROGRESSIVE_PALETTE_SIZE = 128;

	/**
	 * Default number of colours for progressive palette images.
	 */
	private static int CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES = 64;

	/**
	 * The three statics below are written by every constructor call, so all instances share the
	 * last values. Once a worker has been built, m_multithreadMode stays true and runFromArgs then
	 * requires a log file.
	 */
	private ParamListParser m_paramListParser = null;
	private static boolean m_debug = false;
	private static PrintStream m_sharedLogFile = null;
	private static boolean m_multithreadMode = false;

	private ImageConverter( ParamListParser paramListParser, PrintStream sharedLogFile,
		boolean debugMode, boolean multithreadedMode)
	{
		m_paramListParser = paramListParser;
		m_sharedLogFile = sharedLogFile;
		m_debug = debugMode;
		m_multithreadMode = multithreadedMode;
	}

	/**
	 * Synchronized on the class so lines from worker threads do not interleave. Does nothing when
	 * no shared log is open.
	 */
	private static synchronized void sharedLogPrintLn( String s)
	{
		if (m_sharedLogFile != null)
			m_sharedLogFile.println(s);
	}

	static
	{
		// Loads the native library when the class is first used. The image objects hold native
		// resources, and every path releases them with freeNativeResources.
		System.loadLibrary("image");
	}

	private static void printSniffer(ImageSniffer sniffer, PrintStream stream)
	{
		stream.println("Format:           " + sniffer.getFormat());
		stream.println("Width:            " + sniffer.getWidth());
		stream.println("Height:           " + sniffer.getHeight());
		stream.println("Bit Depth:        " + sniffer.getBitDepth());
		stream.println("Palette Size:     " + sniffer.getPaletteSize());
		stream.println("Has Transparency: " + sniffer.hasTransparency());
		stream.println("Is Animated:      " + sniffer.isAnimated());
		stream.println("FrameCount:       " + sniffer.getFrameCount());		
	}
	
	/**
	 * Prints the sniffer report first, so it appears even when the method then throws for a
	 * sniffing error or an unknown format. With sniffRaw, a file starting with the three bytes
	 * "RAW" is treated as raw BGRA, and the sniffer is built from its header instead of sniffing.
	 */
	private static void sniffImage(String srcPath, PrintStream stream, boolean sniffRaw) throws Exception
	{
		ImageSniffer sniffer = null;
		ImageResult result = ImageResult.NO_ERROR;
		
		byte[] bytes = null;
		try
		{
			bytes = readBytesFromFile(srcPath, stream);
		}
		catch (Exception e)
		{
			// A file that can't be read is reported, and nothing is sniffed
			stream.println("Could not read " + srcPath + ": " + e.getMessage());
			return;
		}
			
		if (sniffRaw)
		{
			int signatureLength = 3;
			byte[] rawSignature = new byte[signatureLength];
			System.arraycopy(bytes, 0, rawSignature, 0, signatureLength);
		
			if (new String(rawSignature).equals("RAW"))
			{
				// The header is "RAW", then width and height as little-endian 32-bit values, 11
				// bytes in all.
				int idx = signatureLength; // 3 means skip first three characters

				int width = 0;
				// Little-endian example: bytes 40 01 00 00 (hex) give 0x140 = 320.
				width += (0xFF & bytes[idx++]) << 0;
				width += (0xFF & bytes[idx++]) << 8;
				width += (0xFF & bytes[idx++]) << 16;
				width += (0xFF & bytes[idx++]) << 24;
			
				int height = 0;
				height += (0xFF & bytes[idx++]) << 0;
				height += (0xFF & bytes[idx++]) << 8;
				height += (0xFF & bytes[idx++]) << 16;
				height += (0xFF & bytes[idx++]) << 24;
			
				sniffer = new ImageSniffer(ImageFormat.RAW_BGRA, width, height);
			}
		}
		
		// Taken when sniffRaw is off or the "RAW" signature is absent.
		if (sniffer == null)
		{
			sniffer = new ImageSniffer();
			result = sniffer.sniff(bytes, 0, bytes.length);
		}
		
		printSniffer(sniffer, stream);
		
		if (result != ImageResult.NO_ERROR)
		{
			throw new Exception("Error in Image Sniffer: " + result);
		}
		else if (sniffer.getFormat() == ImageFormat.UNKNOWN)
		{
			throw new Exception("Cannot handle unknown image format");
		}		
	}
	/**
	 * Read all of the bytes from the specified file. 
	 * 
	 * @param srcPath
	 * @param stream
	 * @return bytes
	 * @throws Exception
	 */
	private static byte[] readBytesFromFile(String srcPath, PrintStream stream)
			throws Exception
	{
		// Create the input file
		File file = new File(srcPath);

		// Read the bytes of the input file into the byte array and close the file.
		int inputLength = (int) file.length();
		// The array is sized from the file length taken before the file is opened, and a single
		// read call fills it.
		FileInputStream inputStream = new FileInputStream(file);

		byte[] bytes = new byte[inputLength];
		try
		{
			inputStream.read(bytes);
		}
		finally
		{
			inputStream.close();
		}
		stream.println("Read Input:       " + inputLength + " bytes");

		return bytes;
	}

	/**
	 * Persists bytes to the specified file.
	 * 
	 * @param bytes
	 * @param destPath
	 * @param stream
	 * @throws Exception
	 */
	private static void saveBytesToFile(byte[] bytes, String destPath, PrintStream stream)
			throws Exception
	{
		// Null or empty data writes no file and does not throw; the problem is only logged.
		if(bytes == null || bytes.length == 0)
		{
			stream.println("Error: no output bytes for " + destPath);
			return;
		}
		
		FileOutputStream outputStream = new FileOutputStream(new File(destPath));

		try
		{
			outputStream.write(bytes);
			outputStream.flush();
			stream.println("Wrote " + destPath + ": " + bytes.length + " bytes");
		}
		finally
		{
			outputStream.close();
		}
	}

	/**
	 * Persists bytes to the specified file.
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 * @param destPath
	 * @param stream
	 * @throws Exception
	 */
	private static void saveBytesToFile(byte[] bytes, int offset, int length,String destPath, PrintStream stream)
		throws Exception
	{
		// Rejects a slice that runs past the end, e.g. offset 90 with length 20 on a 100-byte
		// array.
		if(bytes == null || bytes.length == 0 || bytes.length < offset + length)
		{
			stream.println("Error: no output bytes for " + destPath);
			return;
		}
		
		FileOutputStream outputStream = new FileOutputStream(new File(destPath));

		try
		{
			outputStream.write(bytes,offset,length);
			outputStream.flush();
			stream.println("Wrote " + destPath + ": " + length + " bytes");
		}
		finally
		{
			outputStream.close();
		}
	}

	/**
	 * @param val int to format
	 * @return A 3-digit string version of val (eg if val = 5 then the result is 005)
	 */
	public static String formatInt(int val)
	{
	    // Pads to at least three digits: 5 gives "005", 1234 gives "1234" and -5 gives "-05".
	    StringBuilder s = new StringBuilder();
	    Formatter formatter = new Formatter(s);
	    
	    // Format 5 to "005"
	    formatter.format("%03d", val);

	    return s.toString();
	}
	
	/**
	 * Working class for calculating image dimensions.
	 * 
	 */
	public static class Dimensions
	{
		int width;
		int height;

		/**
		 * Constructor for a Dimensions object with specified width and height.
		 * @param width
		 * @param height
		 */
		public Dimensions(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		/**
		 * Constructor for a Dimensions object with calculated width and height.
		 * Calculated based on expected target image dimensions and the actual
		 * image dimensions.
		 * 
		 * @param target expected target image dimensions
		 * @param source actual image dimensions
		 */
		public Dimensions(Dimensions target, Dimensions source)
		{
			calc(target, source);
		}

		/**
		 * Check if this object has the same dimensions as another object.
		 * 
		 * @param d
		 *            Image dimensions
		 * @return true if the dimensions of this object match the input
		 *         dimensions, false otherwise.
		 */
		public boolean equals(Dimensions d)
		{
			// This takes a Dimensions parameter, so it overloads Object.equals instead of
			// overriding it. Code that holds the value as an Object still gets identity
			// comparison.
			return width == d.width && height == d.height;
		}

		/**
		 * Calculate an image's dimensions. The input target image is simply a
		 * resizing of the source image, while maintaining the same aspect ratio.
		 * As such, the final calculated image dimensions are not necessarily the
		 * same as the targetted dimensions.
		 * 
		 * @param target
		 *            expected target image dimensions
		 * @param source
		 *            actual image dimensions
		 */
		public void calc(Dimensions target, Dimensions source)
		{
			// Start from the width and derive the height from the aspect ratio.
			width = Math.min(target.width, source.width);
			// Fits the source inside the target box while keeping its aspect ratio; integer
			// division truncates. Example: target 240x240 and source 640x480 give width 240 and
			// height 480*240/640 = 180, so 240x180. A source smaller than the target keeps its own
			// width, because width starts as the smaller of the two.
			height = (source.height * width) / source.width;
			/* If you have a small image, and you are resizing to match the
			 * given resolution, you might end up scaling the picture down to 
			 * zero height.  Keep the height of the image as 1 in that case
			*/
			if (height == 0)
			{
				// Example: target width 160 on a 1000x2 source gives 2*160/1000 = 0, which is
				// raised to 1 here.
				height = 1;
			}

			// If the calculated dimensions are too big, try again.
			if (height > target.height)
			{
				// Runs when the width-first pass overflows the target height, as with a tall
				// source. Example: target 240x240 and source 480x640 first give 240x320; this pass
				// then sets height 240 and width 480*240/640 = 180, so 180x240.
				height = Math.min(target.height, source.height);
				width = (source.width * height) / source.height;
				/* If you have a small image, and you are resizing to match the
				 * given resolution, you might end up scaling the picture down to 
				 * zero width.  Keep the width of the image as 1 in that case
				*/
				if (width == 0)
				{
					// Example: target height 160 on a 2x1000 source gives 2*160/1000 = 0, which is
					// raised to 1 here.
					width = 1;
				}
			}
		}
	}

	/**
	 * Transform paletted images.
	 * 
	 * @param sniffer Sniffed image 
	 * @param bytes Byte data of image
	 * @param destPrefix 
	 * @param destFormat Desired format
	 * @param width Desired image width - only applicable if resize == true
	 * @param height Desired image height - only applicable if resize == true
	 * @param colours Image colour depth
	 * @param resize If <code>true</code>, then resize the image
	 * @param stream Output print stream
	 * @return the result of the last image operation
	 * @throws Exception
	 */
	private static ImageResult transformPalettedImages(ImageSniffer sniffer,
			byte[] bytes, String destPrefix, ImageFormat destFormat, int width, int height,
			int colours, boolean resize, PrintStream stream) 
		throws Exception
	{
		// Local Variables
		ImageFormat srcFormat = sniffer.getFormat();
		// Any exception inside the try is swallowed by the catch below. The caller sees only
		// result, which holds the status of the last image call, UNSUPPORTED_OPERATION for a
		// rejected format pair, or INVALID_PARAMETER for any other failure. Both images are freed
		// in finally whichever path ran.
		Image imageSame = null;
		RGBImage imageRGB = null;
		ImageResult result = ImageResult.NO_ERROR;

		try
		{		
			StringBuilder destStringPrefix = new StringBuilder(destPrefix);
			
			StringBuilder destResizedStringPrefix = new StringBuilder(destPrefix);
			if(destFormat == null)
			{
				result = ImageResult.UNSUPPORTED_OPERATION;
				throw new Exception("Destination format not specified.");			
			}

			/**********************************************************************
			 * Choose the reading method.
			 * 
			 *  - Transform style = Read into a reader and transform in-place. WARNING: the source
			 *  		image will not be available anymore.
			 *  - Transform into a different format = Read into a RGB image instance first and convert to the desired image.
			 *  - Same Form Transform = Read into a reader, and transform into a writer source.
			 *  		Then write into a writer and transform in-place to desired format.
			 *  
			 *  reader --> transform image ---> save image
			 *  
			 *  reader --> transform image ---> writer --> transform image ---> save image
			 *  
			 *  RGB <--> reader -- > transform image --> save image
			 *  
			 */
			// We need to read into a RGB to convert between formats or resize the source image.
			if (srcFormat == ImageFormat.PNG_RGB || srcFormat == ImageFormat.PNG_RGBA
					|| srcFormat == ImageFormat.PNG_GRAY
					|| srcFormat == ImageFormat.PNG_GRAY_ALPHA
					|| srcFormat == ImageFormat.ICO
					|| srcFormat == ImageFormat.TIFF_RGB
					|| srcFormat == ImageFormat.TIFF_RGBA
					|| srcFormat == ImageFormat.TIFF_GRAY
					|| srcFormat == ImageFormat.TIFF_GRAY_ALPHA)
			{
				// RGB and gray PNG, ICO and non-paletted TIFF sources are always read as RGB.
				// Reducing to a palette happens after any resize.
				imageRGB = new RGBImage();
			}
			// Read into a paletted image
			else
			{
				if( destFormat == ImageFormat.GIF || destFormat == ImageFormat.PNG_PALETTE )
				{
					// The output format palette images can only be converted
					// by reading directly into the destination format.
					// If the destination is a palette image type, and we cannot
					// read directly into the desired type, this is an error.
					
					if( srcFormat == ImageFormat.GIF || srcFormat == ImageFormat.PNG_PALETTE
						|| srcFormat == ImageFormat.TIFF_PALETTE
						|| srcFormat == ImageFormat.RIM_PALETTED_IMAGE
						|| srcFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
					{
						// A paletted source goes straight into the destination type only when no
						// resize is needed. Resizing goes through RGB and is reduced back to a
						// palette afterwards.
						if( resize )
						{
							imageRGB = new RGBImage();
						}
						else
						{
							imageSame = new PalettedImage();
						}
					}
					else
					{
						result = ImageResult.UNSUPPORTED_OPERATION;
						throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
					}
				}
				else if(destFormat == ImageFormat.RIM_PALETTED_IMAGE)
				{
					// The RIM paletted image is only read from paletted sources.
					if( srcFormat == ImageFormat.PNG_PALETTE 
						|| srcFormat == ImageFormat.GIF
						|| srcFormat == ImageFormat.TIFF_PALETTE)
					{
						if( resize )
						{
							imageRGB = new RGBImage();
						}
						else
						{
							imageSame = new PalettedImage();
						}
					}					
					else 
					{
						result = ImageResult.UNSUPPORTED_OPERATION;
						throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
					}
				}
				else if(destFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
				{
					// The progressive image is only read from paletted sources.
					if( srcFormat == ImageFormat.PNG_PALETTE 
						|| srcFormat == ImageFormat.GIF
						|| srcFormat == ImageFormat.TIFF_PALETTE)
					{
						if( resize )
						{
							imageRGB = new RGBImage();
						}
						else
						{
							imageSame = new ProgressiveImage();
						}
					}					
					else 
					{
						result = ImageResult.UNSUPPORTED_OPERATION;
						throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
					}
				}
				else
				{
					result = ImageResult.UNSUPPORTED_OPERATION;
					throw new Exception("Conversion from src to dest not supported for the following format: "+srcFormat);
				}
			}
			
			
			if (imageSame != null)
			{
				// Read into image A
				stream.println("Reading same-format image");
				// A read error throws, and the catch below returns it through result.
				result = imageSame.read(srcFormat, bytes, 0, bytes.length);
	
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading image: " + result);
				}
				//We read into a paletted image, which wasn't created
				//to just be a simple convert, so do type specific stuff:
				else if ( imageSame instanceof PalettedImage )
				{
					stream.println("Reducing colours of same-format image");
					result = ((PalettedImage)imageSame).reduceColours(colours);
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error reducing colours of image: " + result );
					}

					// Example: prefix "out" with 16 colours becomes "out_c016" before the format
					// suffix is added.
					destStringPrefix.append("_c").append(formatInt(colours));
				}
				else if( imageSame instanceof ProgressiveImage )
				{
					stream.println("Setting the max colours of same-format Progressive Image.");

					//Set the maximum usable colours of the images.
					result = ((ProgressiveImage)imageSame).reduceColours(colours);
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Setting the max colours of dest Progressive Image: " + result );
					}

					destStringPrefix.append(  "_c").append(formatInt(colours));
					
				}
			}
			else if (imageRGB != null)
			{
				// Read in to a RGB image
				stream.println("Reading RGB image");
				result = imageRGB.read(srcFormat, bytes, 0, bytes.length);

				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading image to resize: " + result);
				}
				
				if (resize)
				{
					Dimensions dest = new Dimensions(new Dimensions(width, height),
							new Dimensions(sniffer.getWidth(), sniffer.getHeight()));
	
					// Resize this image right now
					stream.println("Resizing RGB image");
					if (sniffer.hasTransparency() || srcFormat == ImageFormat.PNG_RGBA)
					{
						// Use fastest resize method
						result = imageRGB.resize(dest.width, dest.height,
								ResizeFilter.NEAREST_NEIGHBOUR);
					}
					else
					{
						// Use median quality resize method
						result = imageRGB.resize(dest.width, dest.height,
								ResizeFilter.TRIANGLE);
					}
	
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error resizing of RGB image: " + result);
					}
	
					// Resized names carry the fitted size, e.g. "out_s240x180rgb". The colour tag
					// follows it, giving "out_s240x180rgb_c016".
					destResizedStringPrefix.append("_s").append(formatInt(dest.width)).append("x").append(formatInt(dest.height)).append("rgb");
				}
				
				//Convert to the dest format
				if( destFormat == ImageFormat.GIF || destFormat == ImageFormat.PNG_PALETTE 
						|| destFormat == ImageFormat.RIM_PALETTED_IMAGE )
				{
					//Paletted image
					destStringPrefix = new StringBuilder(destResizedStringPrefix);
					
					// The prefix was just replaced with the resized one, so an unresized RGB read
					// still gets the plain prefix plus "_c###".
					stream.println("Converting RGB image to paletted image, reducing colours");
					imageSame = new PalettedImage();
					result = ((PalettedImage)imageSame).read(imageRGB, colours);
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error converting to Paletted Image: " + result);
					}
		
					destStringPrefix.append("_c").append(formatInt(colours));
				}
				else if( destFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE )
				{
					//Progressive image
					destStringPrefix = new StringBuilder(destResizedStringPrefix);
					
					stream.println("Converting RGB image to ProgressiveImage");
					imageSame = new ProgressiveImage();
					result = ((ProgressiveImage)imageSame).read( imageRGB, colours );
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error converting to ProgressiveImage: " + result);
					}
		
					destStringPrefix.append("_c").append(formatInt(colours));
				}
				else
				{
					result = ImageResult.UNSUPPORTED_OPERATION;
					throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
				}
			}

			//Now save in the destination format.
			stream.println("Saving source image as " + destFormat);

			// A failed save is only logged. The non-NO_ERROR result is still returned to the
			// caller.
			result = imageSame.save(destFormat);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving image: " + result);
			}
			else
			{
				StringBuilder destPath = new StringBuilder( destStringPrefix );
				destPath.append(destFormat.getFileSuffix());

				saveBytesToFile(imageSame.getSavedImageData(), destPath.toString(), stream);
			}
		}
		catch (Throwable e)
		{
			// Failures are reported through the returned result; one that left it NO_ERROR, such
			// as an output file that can't be written, is reported as INVALID_PARAMETER.
			if( result == ImageResult.NO_ERROR )
				result = ImageResult.INVALID_PARAMETER;
		}
		finally
		{
			// imageSame may be an image made from imageRGB, so each is freed separately.
			if( imageSame != null )
				imageSame.freeNativeResources();
			
			if( imageRGB != null )
				imageRGB.freeNativeResources();
		}
		
		return result;
	}

	/**
	 * Transform non-paletted images.
	 * 
	 * @param sniffer Sniffed image 
	 * @param bytes
	 * @param destPrefix 
	 * @param destFormat Desired format
	 * @param width Desired image width - only applicable if resize == true
	 * @param height Desired image height - only applicable if resize == true
	 * @param quality image quality
	 * @param RWIVersion Output wavelet version, optional property
	 * @param resize If <code>true</code>, then resize the image
	 * @param stream Output print stream
	 * @return the result of the last image operation
	 * @throws Exception
	 */
	private static ImageResult transformNonPalettedImages(ImageSniffer sniffer,
			byte[] bytes, String destPrefix, ImageFormat destFormat, int width, int height,
			ImageQuality quality, WaveletImage.Version RWIVersion, boolean resize, PrintStream stream) 
		throws Exception
	{
		// Local Variables
		ImageFormat srcFormat = sniffer.getFormat();
		// Same error contract as transformPalettedImages: exceptions are swallowed, result carries
		// the last status, and imageSame is freed in finally. imageSame may be replaced below, and
		// whichever object it holds at the end is the one freed.
		Image imageSame = null;
		ImageResult result = ImageResult.NO_ERROR;

		try
		{		
			StringBuilder destStringPrefix = new StringBuilder(destPrefix);
			
			if(destFormat == null)
			{
				result = ImageResult.UNSUPPORTED_OPERATION;
				throw new Exception("Destination format not specified.");			
			}
			else if (destFormat == ImageFormat.JPEG)
			{
				if( srcFormat == ImageFormat.JPEG || srcFormat == ImageFormat.RIM_DCT_IMAGE)
				{
					// With resize the source is read as RGB so it can be scaled. The RGBImage cast
					// before resize below depends on every resize branch creating an RGBImage.
					if(resize)
					{
						imageSame = new RGBImage();
					}
					else
					{
						imageSame = new DCTImage();
					}
				}
				else if(srcFormat == ImageFormat.RIM_WAVELET_IMAGE)
				{
					// A wavelet source is always read as RGB, resized or not, and re-encoded as
					// DCT further down.
					imageSame = new RGBImage();				
				}
				else
				{
					result = ImageResult.UNSUPPORTED_OPERATION;
					throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
				}
			}
			else if (destFormat == ImageFormat.RIM_DCT_IMAGE)
			{
				if( srcFormat == ImageFormat.JPEG)
				{
					if(resize)
					{
						imageSame = new RGBImage();
					}
					else
					{
						imageSame = new DCTImage();
					}
				}
				else
				{
					result = ImageResult.UNSUPPORTED_OPERATION;
					throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
				}
			}
			else if( destFormat == ImageFormat.RIM_WAVELET_IMAGE)
			{
				if( srcFormat == ImageFormat.JPEG)
				{
					if(resize)
					{
						imageSame = new RGBImage();
					}
					else
					{
						// read into WaveletImage
						imageSame =
							new WaveletImage((RWIVersion == null ? DEFAULT_RWI_VERSION : RWIVersion));				
					}
				}
				else
				{
					result = ImageResult.UNSUPPORTED_OPERATION;
					throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
				}
			}
			else
			{
				result = ImageResult.UNSUPPORTED_OPERATION;
				throw new Exception("Conversion from src to dest not supported for the following format: "+srcFormat);
			}
							
			if (imageSame != null)
			{
				// Read into image A
				stream.println("Reading source image");
				result = imageSame.read(srcFormat, bytes, 0, bytes.length);
	
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading image: " + result);
				}
					
				//Resize
				if (resize)
				{
					Dimensions dest = new Dimensions(new Dimensions(width, height),
							new Dimensions(sniffer.getWidth(), sniffer.getHeight()));
	
					// Resize this image right now
					stream.println("Resizing RGB image");
					result = ((RGBImage)imageSame).resize(dest.width, dest.height,
							ResizeFilter.BILINEAR);
	
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error resizing "+srcFormat+" image: " + result);
					}
	
					destStringPrefix.append("_s").append(formatInt(dest.width)).append("x").append(formatInt(dest.height));
				}
	
				//Reduce quality
				stream.println("Reducing quality of image " + srcFormat);
				// The "_q" tag is added before reduction so that any "NC" marker below lands after
				// it, e.g. "out_q###NC".
				destStringPrefix.append("_q").append(formatInt(quality.getType()));
	
				if (imageSame instanceof DCTImage)
				{
					result = ((DCTImage)imageSame).reduceQuality(quality);
				}
				else if (imageSame instanceof WaveletImage)
				{
					result = ((WaveletImage)imageSame).reduceQuality(quality);
				}
				else if (imageSame instanceof RGBImage)
				{
					if( destFormat == ImageFormat.RIM_WAVELET_IMAGE )
					{
						WaveletImage imageTemp =
							new WaveletImage((RWIVersion == null ? DEFAULT_RWI_VERSION : RWIVersion));
						result = imageTemp.read((RGBImage)imageSame, quality );
					
						if (result != ImageResult.NO_ERROR)
						{
							imageTemp.freeNativeResources();
							throw new Exception("Error converting to WaveletImage: " + result);
						}

						// This status is checked by the shared test below, together with the DCT
						// and wavelet reductions.
						result = imageTemp.reduceQuality(quality);

						// The RGB source is freed and replaced here, because the finally block
						// frees only the object imageSame holds at the end.
						imageSame.freeNativeResources();
						imageSame = imageTemp;
					}
					//Else: Convert RGB to DCT then reduce quality
					else if( destFormat == ImageFormat.RIM_DCT_IMAGE || destFormat == ImageFormat.JPEG )
					{
						// Quality is applied when encoding from RGB; no separate reduceQuality
						// call follows.
						DCTImage imageDct = new DCTImage();
						result =
							imageDct.read( (RGBImage)imageSame, quality );
						
						if (result != ImageResult.NO_ERROR)
						{
							imageDct.freeNativeResources();
							throw new Exception("Error converting to DCTImage: " + result);
						}
						
						imageSame.freeNativeResources();
						imageSame = imageDct;
					}
				}
				if (result != ImageResult.NO_ERROR)
				{
					// JPEG_QUALITY_TOO_HIGH is not fatal. The image is still saved, with "NC"
					// appended to its name.
					if( result == ImageResult.JPEG_QUALITY_TOO_HIGH )
					{
						destStringPrefix.append("NC");
						stream.println("The output JPEG quality is too high.");
					}
					else
					{
						throw new Exception("Error reducing quality of image: " + result);
					}
				}
				if( destFormat == ImageFormat.RIM_WAVELET_IMAGE )
				{					 
					// A null RWIVersion means DEFAULT_RWI_VERSION here and when the wavelet image
					// is built. The version tag comes after the size and quality tags, e.g.
					// "_q###_v2q".
					WaveletImage.Version destRWIVersion = ( RWIVersion == null ? DEFAULT_RWI_VERSION : RWIVersion );

					// Add the correct version suffix to the output files.
					if (destRWIVersion == WaveletImage.VERSION_1)
			    	{
						destStringPrefix.append("_v1");
			    	}
					else if (destRWIVersion == WaveletImage.VERSION_2_QUALITY)
					{
						destStringPrefix.append("_v2q");
					}
					else if (destRWIVersion == WaveletImage.VERSION_2_RESOLUTION)
					{
						destStringPrefix.append("_v2r");
					}				
				}
				
				//Save
				stream.println("Saving source image as " + destFormat);
	
				result = imageSame.save(destFormat);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringPrefix );
					destPath.append(destFormat.getFileSuffix());

					saveBytesToFile(imageSame.getSavedImageData(), destPath.toString(), stream);
				}
			}
		}
		catch (Throwable e)
		{
			// Failures are reported through the returned result; one that left it NO_ERROR, such
			// as an output file that can't be written, is reported as INVALID_PARAMETER.
			if( result == ImageResult.NO_ERROR )
				result = ImageResult.INVALID_PARAMETER;
		}
		finally
		{
			if( imageSame != null )
				imageSame.freeNativeResources();
		}
		
		return result;
	}

	/**
	 * Transform images from their native output formats, to the specified input format.
	 * 
	 * @param sniffer Sniffed image 
	 * @param bytes
	 * @param destPrefix 
	 * @param destFormat Desired format
	 * @param width Desired image width
	 * @param height Desired image height
	 * @param colours Image colour depth
	 * @param quality image quality
	 * @param stream Output print stream
	 * @throws Exception
	 */
	private static void transformImageFormat(ImageSniffer sniffer,
			byte[] bytes, String destPrefix, ImageFormat destFormat, int width, int height,
			int colours, ImageQuality quality, PrintStream stream) 
		throws Exception
	{
		// Local Variables
		ImageFormat srcFormat = sniffer.getFormat();
		
		//Keep track of the image instances created
		Image imageSame = null;
		// Every image created below is freed in the finally block. There is no catch, so an
		// exception reaches transformImage only after cleanup.
		RGBImage imageRGB = null;
		GrayImage imageGray = null;
		DCTImage imageDCT = null;
		DCTImage imageResizeDCT = null;
		PalettedImage imagePalRim = null;
		WaveletImage imageWavelet = null;
		WaveletImage imageWaveletRGB = null;
		ProgressiveImage imageProgressive = null;
		ProgressiveImage imageProgRGB = null;

		try
		{		
			/** Additional formats for saving the same-format image **/
			ImageFormat destFormatExtra1 = null;
			// Extra formats the same-format image is also saved in. Each gets the same-format name
			// with its own suffix.
			ImageFormat destFormatExtra2 = null;

			StringBuilder destStringSameFormat = new StringBuilder(destPrefix);
			StringBuilder destStringRGB = new StringBuilder(destPrefix);
			StringBuilder destStringGray = new StringBuilder(destPrefix);
			StringBuilder destStringGray1 = null;
			StringBuilder destStringDCT = null;
			StringBuilder destStringDCTResize = new StringBuilder(destPrefix);
			StringBuilder destStringPal = null;
			StringBuilder destStringWav = new StringBuilder(destPrefix);
			StringBuilder destStringWavRGB = null;
			StringBuilder destStringProg = new StringBuilder(destPrefix);
			StringBuilder destStringProgRGB = null;
			
			/**************************** Same format read and write ********************************/
			if( doSameFormat && destFormat == null )//Read same format
			{
				// For a JPEG source, three copies are read from the same bytes: a DCT copy saved
				// at reduced quality, a second DCT copy that is also resized, and a wavelet copy.
				if( srcFormat == ImageFormat.JPEG )
				{
					imageSame = new DCTImage();
					//Set up reading to resize the JPEG image quickly while in DCT format.
					imageResizeDCT = new DCTImage();
					//Set up reading to convert the JPEG image to wavelet 
					imageWavelet = new WaveletImage();
					destFormatExtra2 = ImageFormat.RIM_DCT_IMAGE;
				}
				else if( srcFormat == ImageFormat.RIM_DCT_IMAGE )
				{
					imageSame = new DCTImage();
					destFormatExtra2 = ImageFormat.JPEG;
				}
				else if( srcFormat == ImageFormat.GIF || srcFormat == ImageFormat.PNG_PALETTE )
				{
					// For GIF and palette PNG sources, the image is also saved in the other of
					// those two formats and as RPI, and a progressive copy is made.
					imageSame = new PalettedImage();
					//Set up reading to convert the image to progressive
					imageProgressive = new ProgressiveImage();
					if( srcFormat == ImageFormat.GIF )
					{
						destFormatExtra1 = ImageFormat.PNG_PALETTE;
					}
					else if( srcFormat == ImageFormat.PNG_PALETTE )
					{
						destFormatExtra1 = ImageFormat.GIF;
					}
					destFormatExtra2 = ImageFormat.RIM_PALETTED_IMAGE;
				}
				else if( srcFormat == ImageFormat.RIM_PALETTED_IMAGE )
				{
					// read into PalettedImage and save as GIF and PNG_PALETTE
					imageSame = new PalettedImage();
					destFormatExtra2 = ImageFormat.PNG_PALETTE;
					destFormatExtra1 = ImageFormat.GIF;
				}
				else if( srcFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE )
				{
					// read into PalettedImage and save as GIF and PNG_PALETTE
					imageSame = new PalettedImage();
					imageProgressive = new ProgressiveImage();
					destFormatExtra2 = ImageFormat.PNG_PALETTE;
					destFormatExtra1 = ImageFormat.GIF;
				}
				else if( srcFormat == ImageFormat.PNG_RGB || srcFormat == ImageFormat.PNG_RGBA 
							|| srcFormat == ImageFormat.PNG_GRAY || srcFormat == ImageFormat.PNG_GRAY_ALPHA)
				{
					//Read into RGBImage
				}
				else
				{
					throw new Exception("Unrecognised format: "+srcFormat);
				}								
			}
			else if( destFormat != null )
			{
				// Read into conversion formats
				destFormatExtra2 = destFormat;

				if( destFormat == ImageFormat.JPEG || destFormat == ImageFormat.RIM_DCT_IMAGE )
				{
					if( srcFormat == ImageFormat.RIM_DCT_IMAGE
						|| srcFormat == ImageFormat.JPEG )
					{
						imageSame = new DCTImage();
					}
					else
					{
						throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
					}
				}
				else if( destFormat == ImageFormat.GIF || destFormat == ImageFormat.PNG_PALETTE 
						|| destFormat == ImageFormat.RIM_PALETTED_IMAGE )
				{
					//Paletted image
					if( srcFormat == ImageFormat.RIM_PALETTED_IMAGE 
						|| srcFormat == ImageFormat.PNG_PALETTE 
						|| srcFormat == ImageFormat.GIF
						|| srcFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
					{
						imageSame = new PalettedImage();
					}
					else
					{
						throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
					}
				}
				else if( destFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE )
				{
					//Progressive image
					if( srcFormat == ImageFormat.RIM_PALETTED_IMAGE 
							|| srcFormat == ImageFormat.PNG_PALETTE 
							|| srcFormat == ImageFormat.GIF
							|| srcFormat == ImageFormat.RIM_PROGRESSIVE_IMAGE)
					{
						imageSame = new ProgressiveImage();
					}
					else
					{
						throw new Exception("Source and destination formats not compatible (src, dest): "+srcFormat+", "+destFormat);
					}
				}
				else if( srcFormat == ImageFormat.PNG_RGB
						|| srcFormat == ImageFormat.PNG_RGBA
						|| srcFormat == ImageFormat.PNG_GRAY
						|| srcFormat == ImageFormat.PNG_GRAY_ALPHA )
				{
					// No same-format reader for these sources
				}
				else
				{
					throw new Exception("Conversion from src to dest not supported for the following format: "+srcFormat);
				}				
				
			}
			
			// With no destination format, every source except gray PNG is also read as RGB. That
			// copy feeds the resize and all derived outputs.
			if( destFormat == null )
			{
				if( srcFormat == ImageFormat.PNG_GRAY )
				{
					imageGray = new GrayImage();
				}
				else
				{
					imageRGB = new RGBImage();
				}
			}
			
			if (imageSame != null)
			{
				// Read into image A
				stream.println("Reading same-format image");
				ImageResult result = imageSame.read(srcFormat, bytes, 0, bytes.length);
	
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading image: " + result);
				}
			}
			// The progressive copy gets its own colour reduction and "_c" tag, kept apart from the
			// same-format image's name.
			if( imageProgressive != null )
			{
				// Read into image A
				stream.println("Reading Progressive image");
				ImageResult result = imageProgressive.read(srcFormat, bytes, 0, bytes.length);
	
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading progressive image: " + result);
				}
				else 
				{
					stream.println("Reducing colours of progressive image");
					result = imageProgressive.reduceColours(colours);
	
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error reducing colours of progressive image: " + result );
					}

					destStringProg.append("_c").append(formatInt(colours));
				}
			}
			if (imageResizeDCT != null)
			{
				// Read into image A2
				stream.println("Reading DCT image");
				ImageResult result = imageResizeDCT.read(srcFormat, bytes, 0, bytes.length);

				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading DCT image to resize: " + result);
				}
			}
			if (imageWavelet != null)
			{
				// Read into image A3
				stream.println("Reading Wavelet image");
				ImageResult result = imageWavelet.read(srcFormat, bytes, 0, bytes.length, waveletImageID);

				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading Wavelet image: " + result);
				}
			}
			if (imageRGB != null)
			{
				// Read into image B
				stream.println("Reading RGB image");
				ImageResult result = imageRGB.read(srcFormat, bytes, 0, bytes.length);

				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading image to resize: " + result);
				}
			}
			if (imageGray != null)
			{
				// Read into image C
				stream.println("Reading grayscale image");
				ImageResult result = imageGray.read(srcFormat, bytes, 0, bytes.length);

				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reading image to resize: " + result);
				}
			}
			
			// All Images read in, change the quality for paletted images
			// or resize if RGB

			//Quality conversion(iff quality reduction)
			if (imageSame != null)
			{
				ImageResult result;
				if( imageSame instanceof DCTImage )
				{
					stream.println("Reducing quality of same-format image");
					// Tagged before reduction so that "NC" follows the quality number.
					destStringSameFormat.append("_q").append(formatInt(quality.getType()));
									
					result = ((DCTImage)imageSame).reduceQuality(quality);
					if( result != ImageResult.NO_ERROR )
					{
						if( result == ImageResult.JPEG_QUALITY_TOO_HIGH )
						{
							destStringSameFormat.append("NC");
						}
						else
						{
							throw new Exception("Error reducing quality of image: " + result);
						}
					}
				}
				else if( imageSame instanceof PalettedImage )
				{
					stream.println("Reducing colours of same-format image");
					result = ((PalettedImage)imageSame).reduceColours(colours);
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error reducing colours of image: " + result );
					}
	
					destStringSameFormat.append("_c").append(formatInt(colours));	
				}
				else if( imageSame instanceof ProgressiveImage )
				{
					stream.println("Setting the max colours of same-format Progressive Image.");

					//Set the maximum usable colours of the images.
					result = ( (ProgressiveImage)imageSame).reduceColours(colours);
					
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Setting the max colours of same-format Progressive Image: " + result );
					}

					destStringSameFormat.append("_c").append(formatInt(colours));
				}
			}
			
			//Resizing (iff dest too big use ImageSniffer)
			Dimensions dest = new Dimensions(new Dimensions(width, height),
					new Dimensions(sniffer.getWidth(), sniffer.getHeight()));
			// dest is computed on every run and used by the RGB, resized-DCT and gray branches.
			if (imageRGB != null)
			{
				// Resize this image right now
				stream.println("Resizing RGB image");
				ImageResult result;
				// Filter choice: a transparent source or an RGBA PNG uses nearest neighbour,
				// JPEG-family sources use bilinear, and all others use triangle.
				if (sniffer.hasTransparency() || srcFormat == ImageFormat.PNG_RGBA)
				{
					// Use fastest resize method
					result = imageRGB.resize(dest.width, dest.height,
							ResizeFilter.NEAREST_NEIGHBOUR);
				}
				else if (srcFormat == ImageFormat.JPEG
						|| srcFormat == ImageFormat.RIM_DCT_IMAGE 
						|| srcFormat == ImageFormat.RIM_WAVELET_IMAGE)
				{
					// Use medium quick resize method
					result = imageRGB.resize(dest.width, dest.height,
							ResizeFilter.BILINEAR);
				}
				else
				{
					// Use median quality resize method
					result = imageRGB.resize(dest.width, dest.height,
							ResizeFilter.TRIANGLE);
				}

				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error resizing of RGB image: " + result);
				}

				destStringRGB.append("_s").append(formatInt(dest.width)).append("x")
					.append(formatInt(dest.height)).append("rgb");
			}
			if (imageResizeDCT != null)
			{				
				// Reduce the quality, then resize this image right now
				stream.println("Reducing quality of resized DCT image");
				// Quality is reduced before the resize. The name tags follow that order: "_q###",
				// then an optional "NC", then "_s###x###dct".
				destStringDCTResize.append("_q").append(formatInt(quality.getType()));
				
				ImageResult result = imageResizeDCT.reduceQuality(quality);
				if (result != ImageResult.NO_ERROR)
				{
					if( result == ImageResult.JPEG_QUALITY_TOO_HIGH )
					{
						destStringDCTResize.append("NC");
					}
					else
					{
						throw new Exception("Error reducing quality of image: " + result);
					}
				}
				
				stream.println("Resizing DCT image");
				// This DCT resize takes no filter argument.
				ImageResult result2 = imageResizeDCT.resize(dest.width, dest.height);

				if (result2 != ImageResult.NO_ERROR)
				{
					throw new Exception("Error resizing of DCT image: " + result2);
				}
				
				//Save resized DCT
				destStringDCTResize.append("_s").append(formatInt(dest.width)).append("x")
					.append(formatInt(dest.height)).append("dct");
			}
			if (imageGray != null)
			{
				// Resize this image right now
				stream.println("Resizing grayscale image");
				ImageResult result;
				if (sniffer.hasTransparency() || srcFormat == ImageFormat.PNG_GRAY_ALPHA)
				{
					// Use fastest resize method
					result = imageGray.resize(dest.width, dest.height,
							ResizeFilter.NEAREST_NEIGHBOUR);
				}
				else if (srcFormat == ImageFormat.JPEG
						|| srcFormat == ImageFormat.RIM_DCT_IMAGE 
						|| srcFormat == ImageFormat.RIM_WAVELET_IMAGE)
				{
					// Use medium quick resize method
					result = imageGray.resize(dest.width, dest.height,
							ResizeFilter.BILINEAR);
				}
				else
				{
					// Use median quality resize method
					result = imageGray.resize(dest.width, dest.height,
							ResizeFilter.TRIANGLE);
				}

				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error resizing of GRAY image: " + result);
				}

				destStringGray.append("_s").append(formatInt(dest.width)).append("x")
					.append(formatInt(dest.height));
				// Copied before "_gray8" is appended, so the 8-bit and binarized outputs differ
				// only in the "_gray8" and "_gray1" tags.
				destStringGray1 = new StringBuilder( destStringGray );
				destStringGray1.append("_gray1");
				destStringGray.append("_gray8");
			}
			
			
			//Image Conversion
			if (imageRGB != null)
			{
				ImageResult result;

				//RGB->DCT
				if( doJpeg )
				{
					// Copies destStringRGB while it holds only the resize tag. "_RGB" is appended
					// at the end of this block, for the PNG_RGB output alone.
					destStringDCT = new StringBuilder( destStringRGB );

					//Convert RGB to DCT then reduce quality
					stream.println("Converting RGB image to DCT image, reducing quality");
					imageDCT = new DCTImage();
					result = imageDCT.read( imageRGB, quality );
					if (result != ImageResult.NO_ERROR)
					{
						throw new Exception("Error converting to DCT Image: " + result);
					}

					destStringDCT.append("_q").append(formatInt(quality.getType()));
				}

				//RGB->RIM Wavelet
				destStringWavRGB = new StringBuilder( destStringRGB );
				stream.println("Converting RGB image to WaveletImage");
				imageWaveletRGB = new WaveletImage();
				result = imageWaveletRGB.read( imageRGB, quality, waveletImageID );
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error converting to WaveletImage: " + result);
				}

				//RGB->RIM Paletted
				//Convert RGB to Paletted then reduce colours
				destStringPal = new StringBuilder( destStringRGB );
				stream.println("Converting RGB image to paletted image, reducing colours");
				imagePalRim = new PalettedImage();
				result = imagePalRim.read(imageRGB, colours);
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error converting to Paletted Image: " + result);
				}

				destStringPal.append("_c").append(formatInt(colours));
				
				//RGB->RIM Progressive
				//Converting RGB to RIM progressive
				destStringProgRGB = new StringBuilder( destStringRGB );
				stream.println("Converting RGB image to ProgressiveImage");
				imageProgRGB = new ProgressiveImage();
				result = imageProgRGB.read(imageRGB, colours);
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error converting to ProgressiveImage: " + result);
				}

				destStringProgRGB.append("_c").append(formatInt(colours));
				
				// A gray source has already produced its gray outputs, so this runs only for
				// colour sources. Transparent sources and RGBA PNG get no gray image.
				// destStringGray1 is set either way but is used only when imageGray exists.
				if( imageGray == null )
				{
					// Grayscale conversion only non-paletted output
					// RGB->Grayscale
					if( ! (sniffer.hasTransparency() || srcFormat == ImageFormat.PNG_RGBA))
					{
						destStringGray = new StringBuilder( destStringRGB );
						stream.println("Converting RGB image to Grayscale image");
						imageGray = new GrayImage();
						result = imageGray.read(imageRGB, false);
						if (result != ImageResult.NO_ERROR)
						{
							throw new Exception("Error converting to Grayscale Image: " + result);
						}

						destStringGray.append("_gray8");
					}
										
					destStringGray1 = new StringBuilder( destStringRGB );
					destStringGray1.append("_gray1");
				}
				
				// Applied last, so none of the derived names above contains it.
				destStringRGB.append("_RGB");
			} 			

			//Now save in the destination format.
			if (imageSame != null)
			{
				// The save in the source's own format happens only when no destination format was
				// given.
				if( destFormat == null )
				{
					stream.println("Saving same-format image as " + srcFormat);
	
					ImageResult result = imageSame.save(srcFormat);
					if (result != ImageResult.NO_ERROR)
					{
						stream.println("Error saving same-format image: " + result);
					}
					else
					{
						StringBuilder destPath = new StringBuilder( destStringSameFormat );
						destPath.append(srcFormat.getFileSuffix());
	
						saveBytesToFile(imageSame.getSavedImageData(), destPath.toString(), stream);
					}
				}
	
				//Additional formats
				if( destFormatExtra1 != null )
				{
					stream.println("Saving same-format image as " + destFormatExtra1);
	
					ImageResult result = imageSame.save(destFormatExtra1);
					if (result != ImageResult.NO_ERROR)
					{
						stream.println("Error saving same-format image: " + result);
					}
					else
					{
						StringBuilder destPath = new StringBuilder( destStringSameFormat );
						destPath.append(destFormatExtra1.getFileSuffix());
	
						saveBytesToFile(imageSame.getSavedImageData(), destPath.toString(), stream);
					}
				}
				if( destFormatExtra2 != null )
				{
					stream.println("Saving same-format image as " + destFormatExtra2);
	
					ImageResult result = imageSame.save(destFormatExtra2);
					if (result != ImageResult.NO_ERROR)
					{
						stream.println("Error saving same-format image: " + result);
					}
					else
					{
						StringBuilder destPath = new StringBuilder( destStringSameFormat );
						destPath.append(destFormatExtra2.getFileSuffix());
	
						saveBytesToFile(imageSame.getSavedImageData(), destPath.toString(), stream);
					}
				}
			
			}
			if( imageRGB != null )
			{
				stream.println("Saving RGB image as " + ImageFormat.PNG_RGB);

				ImageResult result = imageRGB.save(ImageFormat.PNG_RGB);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving RGB image: " + result);
				}
				else
				{
					destStringRGB.append(ImageFormat.PNG_RGB.getFileSuffix());

					saveBytesToFile(imageRGB.getSavedImageData(), destStringRGB.toString(), stream);
				}
			}	
			if( imageResizeDCT != null )
			{
				stream.println("Saving resized DCT image as " + ImageFormat.JPEG);

				ImageResult result = imageResizeDCT.save(ImageFormat.JPEG);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving resized DCT image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringDCTResize );
					destPath.append(ImageFormat.JPEG.getFileSuffix());

					saveBytesToFile(imageResizeDCT.getSavedImageData(), destPath.toString(), stream);
				}
				stream.println("Saving resized DCT image as " + ImageFormat.RIM_DCT_IMAGE);

				result = imageResizeDCT.save(ImageFormat.RIM_DCT_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving resized DCT image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringDCTResize );
					destPath.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());

					saveBytesToFile(imageResizeDCT.getSavedImageData(), destPath.toString(), stream);
				}
			}	
			if( imageWavelet != null )
			{
				stream.println("Saving WaveletImage as " + ImageFormat.RIM_WAVELET_IMAGE);

				ImageResult result = imageWavelet.save(ImageFormat.RIM_WAVELET_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving WaveletImage: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringWav );
					destPath.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());

					saveBytesToFile(imageWavelet.getSavedImageData(), 
							destPath.toString(), stream);
				}
				
				/** Exhibit output bit-plane functionality for both APP mode and NON-APP mode**/
				byte[] imageData = imageWavelet.getSavedImageData();
				// App mode slices the one full stream that was just saved, using the offsets and
				// lengths returned here. A count of zero or less means nothing could be sliced,
				// and no app-mode files are written. imageData has to be taken before the
				// per-plane saves below, because each of them is read back through
				// getSavedImageData.
				int numBitPlanes = WaveletImage.getNumBitPlanes(imageData, 0, 
						imageData.length);
				if (numBitPlanes <= 0)
				{
					stream.println("Error retrieving number of bitplanes (app mode)");
				}
				else
				{
					int[] bitPlaneOffsets = new int[numBitPlanes];
					int[] bitPlaneLengths = new int[numBitPlanes];
					result = WaveletImage.getBitPlaneOffsets(imageData, 0, imageData.length,
						bitPlaneOffsets, bitPlaneLengths);
					if (result != ImageResult.NO_ERROR)
					{
						stream.println("Error retrieving bitplane offsets and lengths (app mode)");
					}
					else
					{						
						//appMode is default for output wavelets
						for (int i = 0; i < numBitPlanes; i++)
						{
							StringBuilder destPath = new StringBuilder( destStringWav );
							//APPMode
							destPath.append("_appmode_bp").append(i);
							destPath.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
							
							// The offset overload checks offset + length against the array. An
							// entry that reaches past the end is logged and skipped, not thrown.
							saveBytesToFile(imageData, bitPlaneOffsets[i], bitPlaneLengths[i], destPath.toString(),stream);
						}
					}
				}

				// Save as bit planes
				for (int i = 0; i < imageWavelet.getNumBitPlanes(); i++)
				{
					//non-appMode output
					result = imageWavelet.save(ImageFormat.RIM_WAVELET_IMAGE,i,1);
					if (result != ImageResult.NO_ERROR)
					{
						stream.println("Error saving bit-plane " + i + " of WaveletImage (non-app mode): " + result);
					}
					else
					{
						// Non-app mode: each plane was saved on its own by save(format, i, 1). The
						// file name carries "_nonappmode_bp" and the plane index.
						StringBuilder destPath = new StringBuilder( destStringWav );
						destPath.append("_nonappmode_bp").append(i);
						destPath.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
						
						saveBytesToFile(imageWavelet.getSavedImageData(), 
								destPath.toString(), stream);						
					}
				}
			}
			if( imageWaveletRGB != null )
			{
				stream.println("Saving WaveletImage (RGB) as " + ImageFormat.RIM_WAVELET_IMAGE);

				ImageResult result = imageWaveletRGB.save(ImageFormat.RIM_WAVELET_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving WaveletImage: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringWavRGB );
					destPath.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());

					saveBytesToFile(imageWaveletRGB.getSavedImageData(), 
							destPath.toString(), stream);
				}
				
				// Save as bit planes
				for (int i = 0; i < imageWaveletRGB.getNumBitPlanes(); i++)
				{
					result = imageWaveletRGB.save(ImageFormat.RIM_WAVELET_IMAGE,i,1);
					if (result != ImageResult.NO_ERROR)
					{
						stream.println("Error saving bit-plane " + i + " of WaveletImage: " + result);
					}
					else
					{
						StringBuilder destPath = new StringBuilder( destStringWavRGB );
						destPath.append("_bp").append(i);
						destPath.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());
						
						saveBytesToFile(imageWaveletRGB.getSavedImageData(), 
								destPath.toString(), stream);						
					}
				}
			}
			if( imageProgressive != null )
			{
				stream.println("Saving ProgressiveImage as " + ImageFormat.RIM_PROGRESSIVE_IMAGE);

				ImageResult result = imageProgressive.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving ProgressiveImage: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringProg );
					destPath.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());

					saveBytesToFile(imageProgressive.getSavedImageData(), destPath.toString(), stream);

					writeProgressiveImage( imageProgressive, destPath, stream );
				}
								
			}
			if( imageProgRGB != null )
			{
				stream.println("Saving ProgressiveImage (RGB) as " + ImageFormat.RIM_PROGRESSIVE_IMAGE);

				ImageResult result = imageProgRGB.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving ProgressiveImage: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringProgRGB );
					destPath.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());

					saveBytesToFile(imageProgRGB.getSavedImageData(), destPath.toString(), stream);

					writeProgressiveImage( imageProgRGB, destPath, stream );
				}
								
			}		
			if (imageGray != null)
			{
				stream.println("Saving grayscale image as " + ImageFormat.PNG_GRAY);

				ImageResult result = imageGray.save(ImageFormat.PNG_GRAY);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving grayscale image: " + result);
				}
				else
				{
					destStringGray.append(ImageFormat.PNG_GRAY.getFileSuffix());

					saveBytesToFile(imageGray.getSavedImageData(), destStringGray.toString(), stream);
				}
		
				// Binarize this image to produce a bitmap image
				result = imageGray.binarize();
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error binarizing grayscale image: " + result);
				}
				stream.println("Saving grayscale image as " + ImageFormat.PNG_GRAY);

				// Binarize changes this same instance, so the 8-bit PNG must be saved before it.
				// This save writes the binarized pixels under the "_gray1" name.
				result = imageGray.save(ImageFormat.PNG_GRAY);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving grayscale image: " + result);
				}
				else
				{
					destStringGray1.append(ImageFormat.PNG_GRAY.getFileSuffix());

					saveBytesToFile(imageGray.getSavedImageData(), destStringGray1.toString(), stream);
				}
			}
			if (imageDCT != null)
			{				
				stream.println("Saving DCT image as " + ImageFormat.JPEG);

				ImageResult result = imageDCT.save(ImageFormat.JPEG);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving DCT image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder(destStringDCT);
					destPath.append(ImageFormat.JPEG.getFileSuffix());

					saveBytesToFile(imageDCT.getSavedImageData(), destPath.toString(), stream);
				}
				stream.println("Saving DCT image as " + ImageFormat.RIM_DCT_IMAGE);

				result = imageDCT.save(ImageFormat.RIM_DCT_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving DCT image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder(destStringDCT);
					destPath.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());

					saveBytesToFile(imageDCT.getSavedImageData(), destPath.toString(), stream);
				}
			}
			if (imagePalRim != null)
			{		
				// doGif gates only the GIF output. RPI and palette PNG are always written.
				if( doGif )
				{
					stream.println("Saving Paletted image as " + ImageFormat.GIF);
		
					ImageResult result = imagePalRim.save(ImageFormat.GIF);
					if (result != ImageResult.NO_ERROR)
					{
						stream.println("Error saving paletted image: " + result);
					}
					else
					{
						StringBuilder destPath = new StringBuilder( destStringPal );
						destPath.append(ImageFormat.GIF.getFileSuffix());
		
						saveBytesToFile(imagePalRim.getSavedImageData(), destPath.toString(), stream);
					}
				}
				stream.println("Saving Paletted image as " + ImageFormat.RIM_PALETTED_IMAGE);
	
				ImageResult result = imagePalRim.save(ImageFormat.RIM_PALETTED_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving paletted image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringPal );
					destPath.append(ImageFormat.RIM_PALETTED_IMAGE.getFileSuffix());
	
					saveBytesToFile(imagePalRim.getSavedImageData(), destPath.toString(), stream);
				}
				stream.println("Saving Paletted image as " + ImageFormat.PNG_PALETTE);
	
				result = imagePalRim.save(ImageFormat.PNG_PALETTE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving paletted image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringPal );
					destPath.append(ImageFormat.PNG_PALETTE.getFileSuffix());
	
					saveBytesToFile(imagePalRim.getSavedImageData(), destPath.toString(), stream);
				}
			}
			
		}
		finally
		{
			if( imageSame != null )
				imageSame.freeNativeResources();
			
			if( imageRGB != null )
				imageRGB.freeNativeResources();
			
			if( imageGray != null )
				imageGray.freeNativeResources();

			if( imageDCT != null )
				imageDCT.freeNativeResources();
			
			if( imageResizeDCT != null )
				imageResizeDCT.freeNativeResources();

			if( imagePalRim != null )
				imagePalRim.freeNativeResources();
			
			if( imageWavelet != null )
				imageWavelet.freeNativeResources();
			
			if( imageWaveletRGB != null )
				imageWaveletRGB.freeNativeResources();
			
			if( imageProgressive != null )
				imageProgressive.freeNativeResources();

			if( imageProgRGB != null )
				imageProgRGB.freeNativeResources();
		}
	}

	/**
	 * Writes a progressive image as app-mode slices of its full saved stream and as separately
	 * saved planes. destPath is copied for each file and is never changed. Any exception inside
	 * the try is logged and not rethrown, so the caller carries on.
	 */
	private static void writeProgressiveImage( ProgressiveImage image,
			StringBuilder destPath, PrintStream stream )
	{
		byte[] imageData = image.getSavedImageData();
		int numBitPlanes = ProgressiveImage.getNumBitPlanes(imageData, 0,
				imageData.length);

		try
		{
			
			if (numBitPlanes <= 0)
			{
				stream.println("Error retrieving number of bitplanes (app mode)");
			}
			else
			{
				int[] bitPlaneOffsets = new int[numBitPlanes];
				int[] bitPlaneLengths = new int[numBitPlanes];
				ImageResult result = ProgressiveImage
						.getBitPlaneOffsets(imageData, 0, imageData.length,
								bitPlaneOffsets, bitPlaneLengths);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error retrieving bitplane offsets and lengths (app mode)");
				}
				else
				{
					// appMode output
					for (int i = 0; i < numBitPlanes; i++)
					{
						StringBuilder destPath2 = new StringBuilder( destPath );
						// APPMode
						destPath2.append("_appmode_bp").append(i);
						destPath2.append(ImageFormat.RIM_PROGRESSIVE_IMAGE
								.getFileSuffix());

						saveBytesToFile(imageData, bitPlaneOffsets[i],
								bitPlaneLengths[i], destPath2.toString(),
								stream);
					}
				}
			}

			// Save as bit planes
			for (int i = 0; i < image.getNumBitPlanes(); i++)
			{
				// non-appMode output
				ImageResult result = image.save(ImageFormat.RIM_PROGRESSIVE_IMAGE, i, 1);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving bit-plane " + i
							+ " of ProgressiveImage (non-app mode): "
							+ result);
				}
				else
				{
					StringBuilder destPath2 = new StringBuilder( destPath );
					destPath2.append("_nonappmode_bp").append(i);
					destPath2.append(ImageFormat.RIM_PROGRESSIVE_IMAGE
							.getFileSuffix());

					saveBytesToFile(image.getSavedImageData(),
							destPath2.toString(), stream);
				}
			}
		}
		catch( Exception e )
		{
			stream.println( "An exception occured processing progressive image : " + e );
		}
	}

	
	/**
	 * Transform an image from the specified input path to the output image
	 * of the specified prefix and format, using the specified width and
	 * height (resize), image quality, colour depth, using the specified
	 * output stream.
	 *  
	 * @param srcPath Input file path
	 * @param destPrefix Output file prefix
	 * @param destFormat Output format
	 * @param width Output width
	 * @param height Output height
	 * @param colours Output image colour depth
	 * @param quality Output image quality
	 * @param RWIVersion Output wavelet version, optional property
	 * @param resize If <code>true</code>, then resize the image
	 * @param stream Output stream
	 * @throws Exception
	 */
	private static void transformImage(String srcPath, String destPrefix, 
			ImageFormat destFormat, int width, int height, int colours, 
			ImageQuality quality, WaveletImage.Version RWIVersion, boolean resize, 
			PrintStream stream) throws Exception
	{
		// Local variables
		
		// Sniffer: Initialized before we can read a file to determine the byte[] type
		ImageSniffer sniffer = null;

		long startTime = System.currentTimeMillis();
		ImageResult result = ImageResult.NO_ERROR;
		try
		{
			// Read the bytes from the input file.
			byte[] bytes = readBytesFromFile(srcPath, stream);
			
			// Sniff all bytes and print out detected characteristics
			sniffer = new ImageSniffer();
			result = sniffer.sniff(bytes, 0, bytes.length);
			
			printSniffer(sniffer, stream);
			
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error in Image Sniffer: " + result);
			}
			else if (sniffer.getFormat() == ImageFormat.UNKNOWN)
			{
				throw new Exception("Cannot handle unknown image format");
			}

			// Determine if the image needs to be resized.
			if (sniffer.getWidth() <= width && sniffer.getHeight() <= height)
			{
				// Reached only when the source already fits the box in both directions. Example: a
				// 200x150 source with -w 300 -h 200 is not resized. When -w and -h are unset (-1)
				// this test never passes, so resize keeps the caller's value.
				resize = false;
			}
			
			// Transform the image
			if (destFormat != null) 				
			{
				// JPEG, RDI and RWI sources take the non-paletted path. Every other sniffed
				// format, including RGB and gray PNG, takes the paletted path. With no destination
				// format, transformImageFormat makes the same-format and derived outputs instead.
				if (sniffer.getFormat() == ImageFormat.JPEG
						|| sniffer.getFormat() == ImageFormat.RIM_DCT_IMAGE 
						|| sniffer.getFormat() == ImageFormat.RIM_WAVELET_IMAGE)
				{
					result = transformNonPalettedImages(sniffer, bytes, destPrefix, 
						destFormat, width, height, quality, RWIVersion, resize, stream);
				}
				else
				{
					result = transformPalettedImages(sniffer, bytes, destPrefix, destFormat, 
						width, height, colours, resize, stream);					
				}
			}
			else
			{
				// Read into image A and do the transforms
				transformImageFormat(sniffer, bytes, destPrefix, destFormat, 
					width, height, colours, quality, stream);
			}
			
		}		
		finally
		{
			long stopTime = System.currentTimeMillis();
			stream.println("Time (in ms):          " + (stopTime - startTime));
			// Prints 1 for NO_ERROR and also for UNSUPPORTED_OPERATION, so an unsupported format
			// pair is reported as success. On the transformImageFormat path, result holds only the
			// sniffer's status.
			stream.println("Result (Failure/Success - 0/1):          " + ((result != ImageResult.NO_ERROR && result != ImageResult.UNSUPPORTED_OPERATION ) ? "0" : "1"));
			
			// Runs even when reading, sniffing or the transform throws.
			if(sniffer != null)
				sniffer.freeNativeResources();
		}
	}
	
	/**
	 * Resize a grayscale image and save it as an 8-bit and a binarized PNG.
	 * 
	 * @param sniffer sniffed image
	 * @param bytes
	 * @param destPrefix 
	 * @param width Output width
	 * @param height Output height
	 * @param multiThreadLevel
	 * @throws Exception
	 */
	private static void transformImageBatchGray(ImageSniffer sniffer,
			byte[] bytes, String destPrefix, int width, int height, int multiThreadLevel, 
			PrintStream stream) throws Exception
	{
		// width and height are already fitted by the caller; no further fitting is done here.
		ImageFormat srcFormat = sniffer.getFormat();

		//Keep track of the image instances created
		GrayImage imageGray = null;

		try
		{
			StringBuilder destStringGray = new StringBuilder( destPrefix );
			StringBuilder destStringGray1 = null;

			imageGray = new GrayImage();
			
			ImageResult result =
				imageGray.read(srcFormat, bytes, 0, bytes.length);

			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error reading image to resize: " + result);
			}

			// Resize this image right now
			if (sniffer.hasTransparency() || srcFormat == ImageFormat.PNG_GRAY_ALPHA)
			{
				// Use fastest resize method
				result = imageGray.resize(width, height,
						ResizeFilter.NEAREST_NEIGHBOUR);
			}
			else if (srcFormat == ImageFormat.JPEG
					|| srcFormat == ImageFormat.RIM_DCT_IMAGE 
					|| srcFormat == ImageFormat.RIM_WAVELET_IMAGE)
			{
				// Use medium quick resize method
				result = imageGray.resize(width, height,
						ResizeFilter.BILINEAR);
			}
			else
			{
				// Use median quality resize method
				result = imageGray.resize(width, height,
						ResizeFilter.TRIANGLE);
			}
			
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error resizing of GRAY image: " + result);
			}

			destStringGray.append("_s").append(formatInt(width)).append("x")
				.append(formatInt(height));
			
			destStringGray1 = new StringBuilder( destStringGray );
			destStringGray1.append("_gray1");
			destStringGray.append("_gray8");

			//Now save grayscale in the destination format.
			result = imageGray.save(ImageFormat.PNG_GRAY);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving grayscale image: " + result);
			}
			else
			{
				destStringGray.append(ImageFormat.PNG_GRAY.getFileSuffix());

				saveBytesToFile(imageGray.getSavedImageData(), destStringGray.toString(), stream);
			}
	
			// Binarize this image to produce a bitmap image
			result = imageGray.binarize();
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error binarizing grayscale image: " + result);
			}
			result = imageGray.save(ImageFormat.PNG_GRAY);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving grayscale image: " + result);
			}
			else
			{
				destStringGray1.append(ImageFormat.PNG_GRAY.getFileSuffix());

				saveBytesToFile(imageGray.getSavedImageData(), destStringGray1.toString(), stream);
			}

		}
		finally
		{
			if (imageGray != null)
				imageGray.freeNativeResources();
		}
	}

	/**
	 * Writes GIF (when doGif is set), RPI and palette PNG for one palette size, all sharing the
	 * "_c###" name.
	 */
	private static void transformImageBatchRGBtoPalettedColours(RGBImage image,
			String destPrefix, int colours, 
			int multiThreadLevel, PrintStream stream) throws Exception
	{
		PalettedImage imagePalRim = null;

		try
		{
			StringBuilder destStringPal = new StringBuilder(destPrefix);

			//RGB->RIM Paletted				
			imagePalRim = new PalettedImage();
			ImageResult result = imagePalRim.read(image,
					colours);
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error converting to Paletted Image: "
						+ result);
			}

			destStringPal.append("_c").append(formatInt(colours));

			if( doGif )
			{
				result = imagePalRim.save(ImageFormat.GIF);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving paletted image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder( destStringPal );
					destPath.append(ImageFormat.GIF.getFileSuffix());

					saveBytesToFile(imagePalRim.getSavedImageData(), destPath.toString(), stream);
				}
			}

			result = imagePalRim.save(ImageFormat.RIM_PALETTED_IMAGE);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving paletted image: " + result);
			}
			else
			{
				StringBuilder destPath = new StringBuilder( destStringPal );
				destPath.append(ImageFormat.RIM_PALETTED_IMAGE.getFileSuffix());

				saveBytesToFile(imagePalRim.getSavedImageData(), destPath.toString(), stream);
			}

			result = imagePalRim.save(ImageFormat.PNG_PALETTE);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving paletted image: " + result);
			}
			else
			{
				StringBuilder destPath = new StringBuilder( destStringPal );
				destPath.append(ImageFormat.PNG_PALETTE.getFileSuffix());

				saveBytesToFile(imagePalRim.getSavedImageData(), destPath.toString(), stream);
			}		
		}
		finally
		{
			if( imagePalRim != null )
				imagePalRim.freeNativeResources();
		}
	}
	
	private static void transformImageBatchRGBtoPaletted(RGBImage image, 
			String destPrefix, int multiThreadLevel, PrintStream stream) throws Exception
	{
		// One slot per COLOURS entry. Every started thread reads the caller's RGBImage, so all are
		// joined before this returns and the caller frees the image.
		Thread []threads = new Thread[COLOURS.length];
		
		for (int i = 0; i < COLOURS.length; i++)
		{
			int colours = COLOURS[i];
			
			stream.println("Colours:          " + colours);
		
			if( multiThreadLevel > 0 )
			{						
				threads[i] = new Thread( new RGBtoPaletteImageTransformer( image,
						destPrefix, colours, multiThreadLevel, stream ) );
				threads[i].start();
			}
			else
			{
				stream.println("Colours:          " + colours);
				transformImageBatchRGBtoPalettedColours( image, 
						destPrefix, colours, 0, stream );
			}
		}		
		
		//Join all threads
		for( int i = 0; i < threads.length; i++ )
		{
			if( threads[i] != null )
			{
				try
				{
					threads[i].join(); 
				}
				catch (InterruptedException e)
				{
					stream.println( "InterruptedException" );
					e.printStackTrace();
				}
			}
		}	
	}
	
	/**
	 * With doJpeg off this writes nothing. The JPEG and RDI outputs share one name with different
	 * suffixes.
	 */
	private static void transformImageBatchRGBtoDCTQuality(RGBImage image, 
			String destPrefix, ImageQuality quality, 
			int multiThreadLevel, PrintStream stream) throws Exception
	{
		DCTImage imageDCT = null;

		try
		{
			if( doJpeg )
			{				
				//Build partial destName
				StringBuilder destStringDCT = null;
				
				//RGB->DCT
				destStringDCT = new StringBuilder( destPrefix );
					
				//Convert RGB to DCT then reduce quality
				imageDCT = new DCTImage();
				ImageResult result = imageDCT.read( image, quality );
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error converting to DCT Image: " + result);
				}
	
				destStringDCT.append("_q").append(formatInt(quality.getType()));
				
				result = imageDCT.save(ImageFormat.JPEG);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving DCT image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder(destStringDCT);
					destPath.append(ImageFormat.JPEG.getFileSuffix());
	
					saveBytesToFile(imageDCT.getSavedImageData(), destPath.toString(), stream);
				}
							
				result = imageDCT.save(ImageFormat.RIM_DCT_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving DCT image: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder(destStringDCT);
					destPath.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());
	
					saveBytesToFile(imageDCT.getSavedImageData(), destPath.toString(), stream);
				}
			}			
		}
		finally
		{
			if( imageDCT != null )
			imageDCT.freeNativeResources();
		}
	}

	/**
	 * Gated by doJpeg, not doGif. The wavelet image is built from RGB at the fixed EXTREMELY_HIGH
	 * quality.
	 */
	private static void transformImageBatchRGBtoWavelet(RGBImage image,
			String destPrefix, int multiThreadLevel, PrintStream stream) throws Exception
	{
		WaveletImage imageWavelet = null;
		
		try
		{
			if (doJpeg)
			{
				// Build partial destName
				StringBuilder destStringWav = null;

				// RGB->RIM Wavelet
				destStringWav = new StringBuilder(destPrefix);

				imageWavelet = new WaveletImage();
				ImageResult result = imageWavelet.read(image,
						ImageQuality.EXTREMELY_HIGH, waveletImageID);
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error converting to WaveletImage: "
							+ result);
				}

				result = imageWavelet.save(ImageFormat.RIM_WAVELET_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving WaveletImage: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder(destStringWav);
					destPath.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());

					saveBytesToFile(imageWavelet.getSavedImageData(), destPath
							.toString(), stream);
				}

				/**
				 * Exhibit output bit-plane functionality for both APP mode and
				 * NON-APP mode
				 **/
				byte[] imageData = imageWavelet.getSavedImageData();
				int numBitPlanes = WaveletImage.getNumBitPlanes(imageData, 0,
						imageData.length);
				if (numBitPlanes <= 0)
				{
					stream
							.println("Error retrieving number of bitplanes (app mode)");
				}
				else
				{
					int[] bitPlaneOffsets = new int[numBitPlanes];
					int[] bitPlaneLengths = new int[numBitPlanes];
					result = WaveletImage
							.getBitPlaneOffsets(imageData, 0, imageData.length,
									bitPlaneOffsets, bitPlaneLengths);
					if (result != ImageResult.NO_ERROR)
					{
						stream
								.println("Error retrieving bitplane offsets and lengths (app mode)");
					}
					else
					{
						// appMode is default for output wavelets
						for (int i = 0; i < numBitPlanes; i++)
						{
							StringBuilder destPath = new StringBuilder(
									destStringWav);
							// APPMode
							destPath.append("_appmode_bp").append(i);
							destPath
									.append(ImageFormat.RIM_WAVELET_IMAGE
											.getFileSuffix());

							saveBytesToFile(imageData, bitPlaneOffsets[i],
									bitPlaneLengths[i], destPath.toString(),
									stream);
						}
					}
				}

				// Save as bit planes
				for (int i = 0; i < imageWavelet.getNumBitPlanes(); i++)
				{
					// non-appMode output
					result = imageWavelet.save(ImageFormat.RIM_WAVELET_IMAGE,
							i, 1);
					if (result != ImageResult.NO_ERROR)
					{
						stream
								.println("Error saving bit-plane "
										+ i
										+ " of WaveletImage (non-app mode): "
										+ result);
					}
					else
					{
						StringBuilder destPath = new StringBuilder(
								destStringWav);
						destPath.append("_nonappmode_bp").append(i);
						destPath
								.append(ImageFormat.RIM_WAVELET_IMAGE
										.getFileSuffix());

						saveBytesToFile(imageWavelet.getSavedImageData(),
								destPath.toString(), stream);
					}
				}
			}
		}
		finally
		{
			if( imageWavelet != null )
				imageWavelet.freeNativeResources();
		}
	}	
	
	/**
	 * Gated by doGif. The image is read with up to MAX_PROGRESSIVE_PALETTE_SIZE colours and then
	 * reduced to CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES.
	 */
	private static void transformImageBatchRGBtoProgressive( RGBImage image,
			String destPrefix, int multiThreadLevel, PrintStream stream ) throws Exception
	{
		ProgressiveImage imageProgRGB = null;

		try
		{
			if( doGif )
			{				
				//Build partial destName
				StringBuilder destStringProgRGB = null;

				destStringProgRGB = new StringBuilder( destPrefix );
				
				//Converting RGB to RIM progressive
				imageProgRGB = new ProgressiveImage();
				ImageResult result = imageProgRGB.read(image, MAX_PROGRESSIVE_PALETTE_SIZE );
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error converting to ProgressiveImage: " + result);
				}
	
				//Reduce the colours for the progressive image
				result = imageProgRGB.reduceColours(CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES);
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error reducing colours for ProgressiveImage: " + result);
				}

				result = imageProgRGB.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving ProgressiveImage: " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder(destStringProgRGB);
					destPath.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());
	
					saveBytesToFile(imageProgRGB.getSavedImageData(), destPath.toString(), stream);
				}

				writeProgressiveImage( imageProgRGB, destStringProgRGB, stream );
			}			
		}
		finally
		{
			if( imageProgRGB != null )
				imageProgRGB.freeNativeResources();
		}
	}
	
	private static void transformImageBatchRGBtoDCT(RGBImage image,
			String destPrefix, int multiThreadLevel, PrintStream stream) throws Exception
	{
		if( doJpeg )
		{
			// One slot per QUALITIES entry. Threads share the caller's RGBImage and are joined
			// before returning, because the caller frees it afterwards.
			Thread []threads = new Thread[QUALITIES.length];
		
			for( int i = 0; i < QUALITIES.length; i++ )
			{
				// Each QUALITIES entry must map to an ImageQuality. The first one that does not
				// stops the loop with an exception.
				ImageQuality quality = ImageQuality.getQuality( QUALITIES[i] );
				if( quality == null )
					throw new Exception("Invalid quality at QUALITIES["+i+"]: "+QUALITIES[i]);
		
				if( multiThreadLevel > 0 )
				{						
					threads[i] = new Thread( new RGBtoDCTImageTransformer( image,
							destPrefix, quality, multiThreadLevel, stream ) );
					threads[i].start();
				}
				else
				{
					stream.println("Quality:          " + quality);
					transformImageBatchRGBtoDCTQuality( image, 
							destPrefix, quality, 0, stream );
				}
			}		
			
			//Join all threads
			for( int i = 0; i < threads.length; i++ )
			{
				if( threads[i] != null )
				{
					try
					{
						threads[i].join(); 
					}
					catch (InterruptedException e)
					{
						stream.println( "InterruptedException" );
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private static void transformImageBatchRGBtoGrayscale(ImageSniffer sniffer, RGBImage image,
			String destPrefix, int multiThreadLevel, PrintStream stream) throws Exception
	{
		ImageFormat srcFormat = sniffer.getFormat();
		
		//Keep track of the image instances created
		GrayImage imageGray = null;
		StringBuilder destStringGray = null;
		StringBuilder destStringGray1 = null;

		try
		{
			ImageResult result;

			//RGB->Grayscale
			if( ! (sniffer.hasTransparency() || srcFormat == ImageFormat.PNG_RGBA))
			{
				// Transparent sources and RGBA PNG produce no gray outputs at all.
				destStringGray = new StringBuilder( destPrefix );
				imageGray = new GrayImage();
				result = imageGray.read(image, false);
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error converting to Grayscale Image: " + result);
				}
	
				destStringGray.append("_gray8");
				destStringGray1 = new StringBuilder( destPrefix );
				destStringGray1.append("_gray1");
				
				result = imageGray.save(ImageFormat.PNG_GRAY);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving grayscale image: " + result);
				}
				else
				{
					destStringGray.append(ImageFormat.PNG_GRAY.getFileSuffix());
	
					saveBytesToFile(imageGray.getSavedImageData(), destStringGray.toString(), stream);
				}
			
				// Binarize this image to produce a bitmap image
				result = imageGray.binarize();
				if (result != ImageResult.NO_ERROR)
				{
					throw new Exception("Error binarizing grayscale image: " + result);
				}
			
				result = imageGray.save(ImageFormat.PNG_GRAY);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving grayscale image: " + result);
				}
				else
				{
					destStringGray1.append(ImageFormat.PNG_GRAY.getFileSuffix());
	
					saveBytesToFile(imageGray.getSavedImageData(), destStringGray1.toString(), stream);
				}				
			}
		}
		finally
		{
			if( imageGray != null )
				imageGray.freeNativeResources();
		}
	}
	
	/**
	 * Only JPEG and RDI sources reach this, from the batch size loop. With doJpeg off nothing is
	 * written. Each quality reads its own DCT copy from the shared byte array.
	 */
	private static void transformImageBatchDCT(ImageSniffer sniffer, 
			byte[] bytes, String destPrefix, int width, int height, int multiThreadLevel,
			PrintStream stream) throws Exception
	{
		if( doJpeg )
		{
			Thread []threads = new Thread[QUALITIES.length];
		
			for( int i = 0; i < QUALITIES.length; i++ )
			{
				ImageQuality quality = ImageQuality.getQuality( QUALITIES[i] );
				if( quality == null )
					throw new Exception("Invalid quality at QUALITIES["+i+"]: "+QUALITIES[i]);
		
				if( multiThreadLevel > 0 )
				{						
					threads[i] = new Thread( new DCTImageTransformer( 
							sniffer, bytes, destPrefix, width, height, quality, multiThreadLevel, stream ) );
					threads[i].start();
				}
				else
				{
					stream.println("Quality:          " + quality);
					transformImageBatchDCTQuality( sniffer, 
							bytes, destPrefix, width, height, quality, 0, stream );
				}
			}		
			
			//Join all threads
			for( int i = 0; i < threads.length; i++ )
			{
				if( threads[i] != null )
				{
					try
					{
						threads[i].join(); 
					}
					catch (InterruptedException e)
					{
						stream.println( "InterruptedException" );
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Reads a private DCTImage from the bytes, so per-quality threads share only the input array,
	 * the sniffer and the prefix. Output names follow the step order: "_q###" then "_s###x###dct".
	 */
	private static void transformImageBatchDCTQuality( ImageSniffer sniffer, 
			byte[] bytes, String destPrefix, int width, int height, ImageQuality quality, 
			int multiThreadLevel, PrintStream stream) throws Exception
	{
		ImageFormat srcFormat = sniffer.getFormat();
		
		//Keep track of the image instances created
		DCTImage imageDCT = null;

		try
		{
			StringBuilder destStringDCTResize = new StringBuilder( destPrefix );

			//Set up reading to resize the JPEG image quickly while in DCT format.
			imageDCT = new DCTImage();
			ImageResult result =
				imageDCT.read(srcFormat, bytes, 0, bytes.length);

			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error reading image to resize: " + result);
			}

			// Reduce image quality
			result = imageDCT.reduceQuality( quality );
			// Any status other than NO_ERROR, including JPEG_QUALITY_TOO_HIGH, stops this quality
			// with an exception. No "NC" variant is written.
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error Reducing quality of of DCT image: " + result );
			}

			destStringDCTResize.append("_q").append(formatInt(quality.getType()));
			
			// Resize this image right now
			result = imageDCT.resize(width, height);
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error resizing of DCT image: " + result);
			}
			
			//Save resized DCT
			destStringDCTResize.append("_s").append(formatInt(width)).append("x")
				.append(formatInt(height)).append("dct");

			result = imageDCT.save(ImageFormat.JPEG);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving DCT image: " + result);
			}
			else
			{
				StringBuilder destPath = new StringBuilder( destStringDCTResize );
				destPath.append(ImageFormat.JPEG.getFileSuffix());

				saveBytesToFile(imageDCT.getSavedImageData(), destPath.toString(), stream);
			}

			result = imageDCT.save(ImageFormat.RIM_DCT_IMAGE);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving DCT image: " + result);
			}
			else
			{
				StringBuilder destPath = new StringBuilder( destStringDCTResize );
				destPath.append(ImageFormat.RIM_DCT_IMAGE.getFileSuffix());

				saveBytesToFile(imageDCT.getSavedImageData(), destPath.toString(), stream);
			}

		}
		finally
		{
			if( imageDCT != null )
				imageDCT.freeNativeResources();
		}
	}
	
	/**
	 * Batch mode runs this only for JPEG sources, once per source at full size.
	 */
	private static void transformImageBatchWavelet(ImageSniffer sniffer,
			byte[] bytes, String destPrefix, int multiThreadLevel, PrintStream stream)
			throws Exception
	{
		ImageFormat srcFormat = sniffer.getFormat();

		// Keeping track of the image instances created
		WaveletImage imageWavelet = null;

		try
		{
			StringBuilder destStringWav = new StringBuilder(destPrefix);

			imageWavelet = new WaveletImage();
			ImageResult result = imageWavelet.read(srcFormat, bytes, 0, bytes
					.length, waveletImageID);

			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error reading wavelet image: " + result);
			}

			result = imageWavelet.save(ImageFormat.RIM_WAVELET_IMAGE);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving WaveletImage: " + result);
			}
			else
			{
				StringBuilder destPath = new StringBuilder(destStringWav);
				destPath.append(ImageFormat.RIM_WAVELET_IMAGE.getFileSuffix());

				saveBytesToFile(imageWavelet.getSavedImageData(), destPath
						.toString(), stream);
			}

			/**
			 * Exhibit output bit-plane functionality for both APP mode and
			 * NON-APP mode
			 **/
			byte[] imageData = imageWavelet.getSavedImageData();
			int numBitPlanes = WaveletImage.getNumBitPlanes(imageData, 0,
					imageData.length);
			if (numBitPlanes <= 0)
			{
				stream.println("Error retrieving number of bitplanes (app mode)");
			}
			else
			{
				int[] bitPlaneOffsets = new int[numBitPlanes];
				int[] bitPlaneLengths = new int[numBitPlanes];
				result = WaveletImage.getBitPlaneOffsets(imageData, 0,
						imageData.length, bitPlaneOffsets, bitPlaneLengths);
				if (result != ImageResult.NO_ERROR)
				{
					stream
							.println("Error retrieving bitplane offsets and lengths (app mode)");
				}
				else
				{
					// appMode is default for output wavelets
					for (int i = 0; i < numBitPlanes; i++)
					{
						StringBuilder destPath = new StringBuilder(destStringWav);
						// APPMode
						destPath.append("_appmode_bp").append(i);
						destPath.append(ImageFormat.RIM_WAVELET_IMAGE
								.getFileSuffix());

						saveBytesToFile(imageData, bitPlaneOffsets[i],
								bitPlaneLengths[i], destPath.toString(), stream);
					}
				}
			}

			// Save as bit planes
			for (int i = 0; i < imageWavelet.getNumBitPlanes(); i++)
			{
				// non-appMode output
				result = imageWavelet.save(ImageFormat.RIM_WAVELET_IMAGE, i, 1);
				if (result != ImageResult.NO_ERROR)
				{
					stream.println("Error saving bit-plane " + i
							+ " of WaveletImage (non-app mode): " + result);
				}
				else
				{
					StringBuilder destPath = new StringBuilder(destStringWav);
					destPath.append("_nonappmode_bp").append(i);
					destPath.append(ImageFormat.RIM_WAVELET_IMAGE
							.getFileSuffix());

					saveBytesToFile(imageWavelet.getSavedImageData(), destPath
							.toString(), stream);
				}
			}
		}
		finally
		{
			if( imageWavelet != null )
				imageWavelet.freeNativeResources();
		}
	}
	
	/**
	 * Reduced to CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES whatever -c would have said. Batch mode
	 * runs this only for GIF and palette PNG sources.
	 */
	private static void transformImageBatchProgressive(ImageSniffer sniffer,
			byte[] bytes, String destPrefix, int multiThreadLevel, PrintStream stream)
			throws Exception
	{
		ImageFormat srcFormat = sniffer.getFormat();

		// Keeping track of the image instances created
		ProgressiveImage imageProgressive = null;

		try
		{
			StringBuilder destStringProg = new StringBuilder(destPrefix);

			imageProgressive = new ProgressiveImage();
			ImageResult result = imageProgressive.read(srcFormat, bytes, 0, bytes
					.length);

			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error reading prog image: " + result);
			}

			//Reduce the colours of the image
			result = imageProgressive.reduceColours(CURRENT_HIGH_SETTING_FOR_PALETTE_IMAGES);
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error reducing colours for ProgressiveImage: " + result);
			}
			
			result = imageProgressive.save(ImageFormat.RIM_PROGRESSIVE_IMAGE);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving ProgressiveImage: " + result);
			}
			else
			{
				StringBuilder destPath = new StringBuilder(destStringProg);
				destPath.append(ImageFormat.RIM_PROGRESSIVE_IMAGE.getFileSuffix());

				saveBytesToFile(imageProgressive.getSavedImageData(), destPath
						.toString(), stream);
			}

			writeProgressiveImage( imageProgressive, destStringProg, stream );
		}
		finally
		{
			if( imageProgressive != null )
				imageProgressive.freeNativeResources();
		}
	}
	
	
	/**
	 * The image is resized once here, and every RGB-derived output of this size starts from the
	 * same resized copy.
	 */
	private static void transformImageBatchRGB(ImageSniffer sniffer, 
			byte[] bytes, String destPrefix, int width, int height, 
			int multiThreadLevel, PrintStream stream) throws Exception
	{
		ImageFormat srcFormat = sniffer.getFormat();

	// Keeping track of the image instances created
		RGBImage imageRGB = null;
		//Keep track of threads
		Thread threadPalette = null, threadDCT = null, threadGray = null;			

		try
		{
			StringBuilder destStringRGB = new StringBuilder( destPrefix );

			//Set up reading to resize the image.
	        imageRGB = new RGBImage();
			ImageResult result =
				imageRGB.read(srcFormat, bytes, 0, bytes.length);

			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error reading image to resize: " + result);
			}

			// Resize this image right now
			if (sniffer.hasTransparency() || srcFormat == ImageFormat.PNG_RGBA)
			{
				// Use fastest resize method
				result = imageRGB.resize(width, height,
						ResizeFilter.NEAREST_NEIGHBOUR);
			}
			else if (srcFormat == ImageFormat.JPEG
					|| srcFormat == ImageFormat.RIM_DCT_IMAGE 
					|| srcFormat == ImageFormat.RIM_WAVELET_IMAGE)
			{
				// Use medium quick resize method
				result = imageRGB.resize(width, height,
						ResizeFilter.BILINEAR);
			}
			else
			{
				// Use median quality resize method
				result = imageRGB.resize(width, height,
						ResizeFilter.TRIANGLE);
			}

			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error resizing of RGB image: " + result);
			}

			destStringRGB.append("_s").append(formatInt(width)).append("x")
				.append(formatInt(height)).append("rgb");
			
			// The three threads share imageRGB with this thread, which meanwhile runs the wavelet
			// and progressive conversions and the PNG_RGB save. Each branch gets destStringRGB as
			// it is now, before "_RGB" is appended, so only the PNG_RGB name carries "_RGB".
			if( multiThreadLevel > 0 )
			{						
				threadPalette = new Thread( new RGBImageTransformer( ImageFormat.PNG_PALETTE, sniffer, imageRGB,
						destStringRGB.toString(), multiThreadLevel, stream ) );
				threadPalette.start();
				threadDCT = new Thread( new RGBImageTransformer( ImageFormat.JPEG, sniffer, imageRGB,
						destStringRGB.toString(), multiThreadLevel, stream ) );
				threadDCT.start();
				threadGray = new Thread( new RGBImageTransformer( ImageFormat.PNG_GRAY, sniffer, imageRGB,
						destStringRGB.toString(), multiThreadLevel, stream ) );
				threadGray.start();
			}
			else
			{
				//RGB->Paletted
				transformImageBatchRGBtoPaletted( imageRGB, destStringRGB.toString(), 0, stream );
				//RGB->DCT
				transformImageBatchRGBtoDCT( imageRGB, destStringRGB.toString(), 0, stream );
				//RGB->Grayscale
				transformImageBatchRGBtoGrayscale( sniffer, imageRGB, 
						destStringRGB.toString(), 0, stream );
			}
			
			//Wavelet
			transformImageBatchRGBtoWavelet( imageRGB, destStringRGB.toString(), 0, stream );
			//Progressive
			transformImageBatchRGBtoProgressive( imageRGB, destStringRGB.toString(), 0, stream );

			// Appended only after every branch has taken its copy of the prefix.
			destStringRGB.append("_RGB");
			
			//Now save in the destination format.
			result = imageRGB.save(ImageFormat.PNG_RGB);
			if (result != ImageResult.NO_ERROR)
			{
				stream.println("Error saving RGB image: " + result);
			}
			else
			{
				destStringRGB.append(ImageFormat.PNG_RGB.getFileSuffix());

				saveBytesToFile(imageRGB.getSavedImageData(), destStringRGB.toString(), stream);
			}
		}
		finally
		{
			// These joins must finish before imageRGB is freed, because all three threads read
			// it; they run here so that a conversion that throws still waits for them.
			if( threadGray != null )
			{
				try
				{
					threadPalette.join();
				}
				catch (InterruptedException e)
				{
					stream.println( "InterruptedException" );
					e.printStackTrace();
				}
				try
				{
					threadDCT.join();
				}
				catch (InterruptedException e)
				{
					stream.println( "InterruptedException" );
					e.printStackTrace();
				}
				try
				{
					threadGray.join();
				}
				catch (InterruptedException e)
				{
					stream.println( "InterruptedException" );
					e.printStackTrace();
				}
			}
			if( imageRGB != null )
				imageRGB.freeNativeResources();
		}
	}
	
	/**
	 * Transform an image from the specified input path to an output image using
	 * all possible output formats, image sizes, colour depths and qualities.
	 * 
	 * @param srcPath Input file path
	 * @param destPrefix Output file prefix
	 * @param multiThreadLevel
	 * @param stream
	 * @throws Exception
	 */
	private static void transformImageBatch(String srcPath, String destPrefix,
			int multiThreadLevel, PrintStream stream) throws Exception
	{
		// Local variables
		// Sniffer: Initialized before we can read a file to determine the byte[] type
		ImageSniffer sniffer = null;		
		// One slot per size. Slots for skipped sizes, and every slot in serial mode, stay null
		// and the join loop passes over them.
		Thread[] threads = new Thread[SIZES.length];
				
		try
		{
			// Read the bytes from the input file.
			int width = -1;
			int height = -1;
			byte[] bytes = readBytesFromFile(srcPath, stream);
			
			// Sniff all bytes and print out detected characteristics
			sniffer = new ImageSniffer();
			ImageResult result = sniffer.sniff(bytes, 0, bytes.length);
			
			printSniffer(sniffer, stream);
			
			if (result != ImageResult.NO_ERROR)
			{
				throw new Exception("Error in Image Sniffer: " + result);
			}
			else if (sniffer.getFormat() == ImageFormat.UNKNOWN)
			{
				throw new Exception("Cannot handle unknown image format");
			}

			// Only the size just before is compared. With the ascending square boxes in SIZES the
			// fitted size never shrinks, so equal results sit next to each other and each distinct
			// size is rendered once. Example: a 200x150 source fits to 160x120 in the first box
			// and to 200x150 in the 240, 320 and 640 boxes, so the last two are skipped.
			Dimensions previousDest = null;
			for(int i = 0; i < SIZES.length; i++)
			{
				width = SIZES[i][0];
				height = SIZES[i][1];
				
				// Create the destination image dimension based on the input parameter.
				Dimensions dest = new Dimensions(
						new Dimensions(width, height), new Dimensions(sniffer.getWidth(), sniffer.getHeight()));
	
				// If the destination image dimensions are the same as what was previously rendered, skip the rendering.
				if (previousDest == null || !previousDest.equals(dest))
				{
					// Each level of nesting passes multiThreadLevel - 1 down and starts threads
					// only while that value is above zero. Example: -m 1 gives one thread per size
					// with everything inside it serial. -m 2 also splits each size into three RGB
					// branch threads and one thread per DCT quality. -m 3 also gives each colour
					// count and each RGB-to-DCT quality its own thread.
					if( multiThreadLevel > 0 )
					{
						// The thread is given the fitted size, not the SIZES box. The serial
						// branch below logs the box instead.
						threads[i] = 
							new Thread( new ImageTransformer( sniffer, bytes, destPrefix,
								dest.width, dest.height, multiThreadLevel, stream ) );
						threads[i].start();
					}
					else
					{
						stream.println("Dimensions:       " + width + "x" + height);
		
		
						//Gray image
						if( sniffer.getFormat() == ImageFormat.PNG_GRAY )
						{
							transformImageBatchGray( sniffer, bytes, destPrefix,
									dest.width, dest.height, 0, stream );
						}
						else
						{
							//JPEG->DCT(PNG & JPG)
							if( sniffer.getFormat() == ImageFormat.JPEG
								|| sniffer.getFormat() == ImageFormat.RIM_DCT_IMAGE )
							{
								transformImageBatchDCT( sniffer, bytes, destPrefix,
									dest.width, dest.height, 0, stream );
							}
							
							//JPEG->RGB->*
							transformImageBatchRGB( sniffer, bytes, destPrefix,
									dest.width, dest.height, 0, stream );
						}
					}
				}
				else
				{
					stream.println("Skipping:         " + dest.width + "x" + dest.height);						
				}
				// Also set on skipped sizes. A skipped size equals the previous one, so this
				// changes nothing.
				previousDest = dest;
			}
			// Wavelet and progressive outputs are made once per source at its own size, on the
			// calling thread. Size threads may still be running at this point.
			if( sniffer.getFormat() == ImageFormat.JPEG )
			{
				transformImageBatchWavelet( sniffer, bytes, destPrefix, 0, stream );
			}
			if( sniffer.getFormat() == ImageFormat.GIF 
					|| sniffer.getFormat() == ImageFormat.PNG_PALETTE )
			{
				transformImageBatchProgressive( sniffer, bytes, destPrefix, 0, stream );
			}
		}
		finally
		{			
			//Join all threads before the sniffer is freed, even when the work above throws
			for( int i = 0; i < threads.length; i++ )
			{
				if( threads[i] != null )
				{
					try
					{
						threads[i].join();
					}
					catch (InterruptedException e)
					{
						stream.println( "InterruptedException" );
						e.printStackTrace();
					}
				}
			}
			if(sniffer != null)
				sniffer.freeNativeResources();
		}
	}

	/**
	 * Print a brief help message
	 * 
	 */
	private static void usage()
	{
		System.out.println("ImageConverter [-options]\n");
		System.out.println("\t-s  <Source File>");
		System.out.println("\t-d  <Destination File prefix>");
		System.out.println("\t-b  <batch> (true|false) (default is false)");
		System.out.println("\t-m  <multithread level> (batch and multithreaded mode only)");
		System.out.println("\t-l  <Log File> Full path to log file");
		System.out.println("\t-sl  <Shared log file for multithreaded mode>");
		System.out.println("\t-p  <List file containing parameter lists for multithreaded mode>");
		System.out.println("\t-v  <Set to \"true\" for debug output>");
		System.out.println("Specify source file (-s) and omit destination file prefix (-d) to get sniffer output.");
		System.out.println("\t-sniff <raw> (Enable sniffer to detect raw BGRA images)");
		System.out.println("If batch is false (default), the following options are available:");
		System.out.println("\t-w  <Desired Image Width>");
		System.out.println("\t-h  <Desired Image Height>");
		System.out.println("\t-c  <Image Colour Depth>");
		System.out.println("\t-q  <Image Quality (JPEG)> (5,10,20,30,50)");
		System.out.println("\t-f  <Destination Image file format> (png|gif|jpg|rpi|rdi|rwi|rgi)");
		System.out.println("\t-r  <RWI format [v1(default)/v2 quality/v2 resolution]> (v1|v2q|v2r)");
		System.out.println();
		System.out.println("Example: java ImageConverter -s input.jpg -d output -w 300 -h 200 -c 16 -q 20");
		System.out.println("Example: java ImageConverter -s input.jpg -d output -b true");
	}

	/**
	 * Get an image format type based on the input file extension.
	 * 
	 * @param fileExt
	 * @return the matching format, or UNKNOWN
	 */
	private static ImageFormat getFileFormatSupported(String fileExt)
	{
		// Trimmed and upper-cased, so " jpg " matches. Only "JPG" selects JPEG. Anything unmatched
		// returns UNKNOWN.
		String ext = fileExt.trim().toUpperCase();

		if( ext.equals( "JPG" ) )
		{
			return ImageFormat.JPEG;
		}
		else if( ext.equals( "PNG" ) )
		{
			//Defaults to PNG
			return ImageFormat.PNG_PALETTE;
		}
		else if( ext.equals( "GIF" ) )
		{
			return ImageFormat.GIF;
		}
		else if( ext.equals( "RPI" ) )
		{
			return ImageFormat.RIM_PALETTED_IMAGE;
		}
		else if( ext.equals( "RDI" ) )
		{
			return ImageFormat.RIM_DCT_IMAGE;
		}
		else if( ext.equals( "RGI" ) )
		{
			return ImageFormat.RIM_PROGRESSIVE_IMAGE;
		}
		else if( ext.equals( "RWI" ) )
		{
			return ImageFormat.RIM_WAVELET_IMAGE;
		}
		return ImageFormat.UNKNOWN;
	}

	/**
	 * Returns the version constant based on the rwi string name.
	 * 
	 * @param name
	 *            "V1" "V2Q" or "V2R"
	 * @return the version, or null if the name is not recognised
	 */
	private static WaveletImage.Version getRWIVersion(String name)
	{
		// Trimmed and upper-cased, so "v2q" matches. Anything unmatched returns null, which the
		// caller turns into usage.
		String ext = name.trim().toUpperCase();
		if (ext.equals("V1"))
		{
			return WaveletImage.VERSION_1;
		}
		else if (ext.equals("V2Q"))
		{
			return WaveletImage.VERSION_2_QUALITY;
		}
		else if (ext.equals("V2R"))
		{
			return WaveletImage.VERSION_2_RESOLUTION;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * 
	 * @param logFilePath
	 * @return the log stream, or null if the file cannot be opened
	 */
	private static PrintStream redirectToLogFile( String logFilePath )
	{
		PrintStream logFile = null;
		
		try
		{
			File file = new File(logFilePath);
			// Autoflush is on. FileOutputStream truncates an existing file at this path.
			logFile = new PrintStream( new BufferedOutputStream(new FileOutputStream(file)), true);
		}
		catch (FileNotFoundException fnfe)
		{
			System.out.println("Invalid log file: " + logFilePath);
		}
		
		return logFile;
	}
		
	/**
	 * Hands out one argument vector per line of the list file. Its state is static, so all workers
	 * share one reader.
	 */
	private static class ParamListParser
	{
		private static StreamTokenizer m_inputStream = null;
		private static FileReader m_fileReader = null;
		
		public ParamListParser(String filePath)
		{
			 try 
			 {
				m_fileReader = new FileReader( filePath );
			} 
			 catch (FileNotFoundException e) 
			{
				System.err.println("Could not create file reader from file "+filePath);
				return;
			}
			 // If the file cannot be opened, the reader stays null and getNext returns null at
			 // once.
			 m_inputStream = new StreamTokenizer( m_fileReader );
			 
			 //StreamTokenizer parses "//" and "/*", setting these chars to normal
			 m_inputStream.eolIsSignificant(true);
			 // Makes '/', '_', '-' and '*' word characters so paths and flags stay single word
			 // tokens. Line ends are returned as tokens and end one argument vector. '-' to '9'
			 // ('-', '.', '/' and digits) are cleared first, or they would still parse as numbers.
			 m_inputStream.ordinaryChars('-','9');
			 m_inputStream.wordChars('-','9');
			 m_inputStream.wordChars('/','/');
			 m_inputStream.wordChars('_','_');
			 m_inputStream.wordChars('-','-');
			 m_inputStream.wordChars('*','*');
			 // A quoted string becomes one token without its quotes.
			 m_inputStream.quoteChar('"');
		}
		
		/**
		 * Synchronized on the class so each line goes to exactly one worker thread.
		 */
		public static synchronized String[] getNext()
		{
			if( m_fileReader == null )
			{
				return null;
			}
			
			int token = 0;		
			
			ArrayList<String> tokens = new ArrayList<String>();			
			String[] tok = null;
			
			do
			{
				try {
					token = m_inputStream.nextToken();
				} catch (IOException e) {
					System.err.println("Error parsing parameter list");
					e.printStackTrace();
					return tok;
				}
				
				// Only words and quoted strings are collected.
				if( token == StreamTokenizer.TT_WORD
					|| token == '"' )
				{
					tokens.add( m_inputStream.sval );
				}
				else if( token == StreamTokenizer.TT_EOL )
				{
					break;
				}
				
			} while( token != StreamTokenizer.TT_EOF );

			// At end of file the reader is closed and set to null, so every later call from any
			// thread returns null and the workers stop. A last line without a line end is still
			// returned.
			if( token == StreamTokenizer.TT_EOF )
			{
				if( m_fileReader != null )
				{
					try {
						m_fileReader.close();
						m_fileReader = null;
					} catch (IOException e) {
						System.err.println("Error closing image list file");
					}
				}
			}
			if( token != StreamTokenizer.TT_EOF || !tokens.isEmpty() )
			{
				tok = tokens.toArray( new String[1] );
			}
			
			return tok;
		}
	}

	/**
	 * Worker loop. It takes lines from the shared parser until the parser returns null or an empty
	 * array, and runs each line as a full command line through runFromArgs.
	 */
	public void run()
	{
		long threadID = Thread.currentThread().getId();
		int i = 0;
		String[] argv = null;
		
		argv = m_paramListParser.getNext();
		while( argv != null && argv.length > 0 )
		{
			String paramString = "";
			for( int j = 0; j < argv.length; j++ )
			{
				paramString += argv[j] + " ";
			}
			paramString += "\n";
			
			// i counts the lines handled by this thread, not line positions in the file.
			sharedLogPrintLn( "Thread: " + threadID + " List: "+ i + " paramString: " + paramString);
			
			i++;
			
			runFromArgs( argv );
			argv = m_paramListParser.getNext();				
		}
	}
	
	/**
	 * Run the application from a Java command-line.
	 * 
	 */
	public static void main(String[] argv)
	{
		runFromArgs( argv );
	}

	/**
	 * Parses flag and value pairs, then runs exactly one mode: param-list workers, sniff only, one
	 * transform, or a batch.
	 */
	private static void runFromArgs( String[] argv )
	{
		// Default parameter settings.
		int width = -1;
		int height = -1;
		int colours = -1;
		int quality = -1;
		String srcPath = null;
		String destPrefix = null;
		ImageFormat destFormat = null;
		WaveletImage.Version RWIVersion = null;
		boolean batch = false;
		int multiThreadLevel = 0;
		ImageQuality q = null;
		boolean resize = false;
		String paramListPath = null;
		String sharedLogPath = null;
		PrintStream sharedLog = null;
		PrintStream log = System.out;
		boolean debugMode = false;
		boolean sniffRaw = false;
		
		// Declare required variables.
		int length = argv.length;
		
		// Parse the arguments and update default parameter settings.
		if (length % 2 != 0)
		{
			log.println("Odd number of arguments passed.");
			usage();
			return;
		}
		
		// Every flag takes a value, so an odd count was rejected above. Unknown flags are skipped
		// along with their value, and a repeated flag keeps its last value.
		for (int i = 0; (i + 1) < length; i += 2)
		{
			if (argv[i].equals("-w"))
			{
				try
				{
					// A value that is not an integer leaves the -1 default, and the checks below
					// treat it as missing.
					width = Integer.parseInt(argv[i + 1]);
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-h"))
			{
				try
				{
					height = Integer.parseInt(argv[i + 1]);
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-c"))
			{
				try
				{
					colours = Integer.parseInt(argv[i + 1]);
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-q"))
			{
				try
				{
					quality = Integer.parseInt(argv[i + 1]);
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-s"))
			{
				try
				{
					srcPath = argv[i + 1];
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-d"))
			{
				try
				{
					destPrefix = argv[i + 1];
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-b"))
			{
				try
				{
					batch = Boolean.parseBoolean(argv[i + 1]);
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-m"))
			{
				try
				{
					multiThreadLevel = Integer.parseInt(argv[i + 1]);
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if (argv[i].equals("-f"))
			{
				try
				{
					// Matched case-insensitively, and "png" selects PNG_PALETTE. An unknown
					// extension stops the run with usage.
					destFormat = getFileFormatSupported(argv[i + 1]);
					if(destFormat == ImageFormat.UNKNOWN)
					{
						log.println("Unsupported destination format: " + destFormat);
						usage();
						return;
					}
				}
				catch(NumberFormatException nfe)
				{
				}
			}
			else if( argv[i].equals( "-r" ) )
			{
			    RWIVersion = getRWIVersion( argv[i + 1] );
				if (RWIVersion == null)
				{
					usage();
					return;
				}
			}
			else if( argv[i].equals( "-l" ) )
			{
				if (argv[i + 1] != null)
				{
					log = redirectToLogFile( argv[i + 1]);
					if (log == null)
					{
						usage();
						return;
					}
				}
				else
				{
					log.println("Missing log file argument!");
					usage();
					return;
				}
			}
			else if( argv[i].equals("-sl"))
			{
				sharedLogPath = argv[i + 1];
			}
			else if (argv[i].equals("-v"))
			{
				if (argv[i + 1].equals("true"))
				{
					debugMode = true;
				}
			}
			else if( argv[i].equals("-p"))
			{				
				paramListPath = argv[i + 1];

				//If -p argument doesn't point to a file on disk, exit 
				if( !(new File( paramListPath )).isFile() )
				{
					log.println("Parameter list file "+paramListPath+" not found.");
					usage();
					return;
				}
			}
			else if (argv[i].equals("-sniff") 
					&& argv[i + 1].equals("raw"))
			{
				sniffRaw = true;
			}
		}

		// Param-list mode needs -p, -m above zero and batch off. Exactly -m workers each pull
		// lines from the list file until it runs out.
		if( !batch && multiThreadLevel > 0 && paramListPath != null )
		{
			if( sharedLogPath != null )
			{
				try
				{
					if (debugMode)
					{
						log.println("Creating print stream for shared log: " + sharedLogPath);
					}
					
					// Opened in append mode with autoflush, so each run adds to an existing log.
					sharedLog = 
				    	new PrintStream( new FileOutputStream( sharedLogPath, true ), true );
				}
				catch(java.io.FileNotFoundException e )
				{
					System.err.println("Could not open shared log file "+sharedLogPath+", logging will not be done");
					sharedLog = null;
				}
			}
			
			ParamListParser plp = new ParamListParser( paramListPath );
			Thread[] threadArray = new Thread[multiThreadLevel];
			
			if( plp == null )
			{
				System.err.println("Parameter list was not parsed correctly");
				return;
			}
			
			for( int i = 0; i < multiThreadLevel; i++ )
			{
				// Every worker shares the one parser and the one shared log.
				threadArray[i] = new Thread( new ImageConverter( plp, sharedLog, debugMode, true ) );
				threadArray[i].start();
			}
			
			for( int i = 0; i < threadArray.length; i++ )
			{
				if( threadArray[i] != null )
				{
					try
					{
						threadArray[i].join(); 
					}
					catch (InterruptedException e)
					{
						sharedLog.println( "InterruptedException" );
						e.printStackTrace(sharedLog);
					}
				}
			}
			
			if( sharedLog != null )
			{
				sharedLog.close();
			}
		}
		else
		{
			// Each line run by a worker must name its own log file with -l; otherwise that line
			// stops here.
			if( log == System.out && m_multithreadMode )
			{
				System.err.println("Multithreaded mode requires a log file!");
				return;
			}
			
			// Either no convert was specified (need dest prefix) or source
			// or no source file was specified
			if( srcPath != null && destPrefix == null )
			{
				// Sniffer only:
				log.println("Sniff mode enabled:");

				// Check the file location and initialize usage error if source file does not exist.
				try
				{ 					
					// Sniff mode: -s given without -d. Exceptions from sniffing are dropped after
					// the report is printed.
					File file = new File(srcPath);
					if (!file.exists())
					{
						log.println("Source file " + srcPath + " not found.");
						usage();
						return;
					}
					sniffImage(srcPath, log, sniffRaw);
				} 
				catch(Exception e)
				{		
				}
				finally
				{
					// Closed only when -l redirected it, as after a transform.
					if (log != System.out)
						log.close();
				}
				return;
			}
			else if( srcPath == null || destPrefix == null )
			{
				usage();
				return;
			}
			//Check for a forced destination format
			else if (destFormat != null)
			{
				// Convert to new format and check the parameters for validity - if not valid, set usage
				if (width != -1 && height != -1)
				{
					// A resize is requested only when both -w and -h are given.
					resize = true;
				}
				
				// DCT and wavelet targets need a valid -q. The other targets need -c.
				if (destFormat == ImageFormat.JPEG
						|| destFormat == ImageFormat.RIM_DCT_IMAGE
						|| destFormat == ImageFormat.RIM_WAVELET_IMAGE)
				{
					// Initialize quality if it is valid.
					q = ImageQuality.getQuality(quality);
					if (q == null)
					{
						usage();
						return;
					}
				}
				else if( colours == -1 )
				{
					usage();
					return;
				}
			}
			else if (!batch)
			{
				// SameFormat convert specified: all size, colour and quality arguments are required.
				if (width == -1 || height == -1 || colours == -1 || quality == -1)
				{
					// This if statement is true if at least one of the arguments is invalid.
					usage();
					return;
				}

				// Initialize quality if it is valid.
				q = ImageQuality.getQuality(quality);
				// -q must name a known ImageQuality; an unknown number stops the run with usage.
				if (q == null)
				{
					usage();
					return;
				}				
			}

			// Batch mode needs only -s and -d. Size, colour and quality come from SIZES, COLOURS
			// and QUALITIES.
			log.println("Source:           " + srcPath);
			log.println("Dest Prefix:      " + destPrefix);
			if (batch)
			{
				log.println("Batch:            " + batch);
				log.println("Multithread Level:" + multiThreadLevel);
			}
			else
			{
				log.println("Dimensions:       " + width + "x" + height);
				log.println("Colours:          " + colours);
				log.println("Quality:          " + q);
			}

			if (batch)
			{
				try
				{
					// Run a batch transformation
					transformImageBatch(srcPath, destPrefix, multiThreadLevel, log);
				}
				catch (Exception e)
				{
					log.println("Error transforming image: " + srcPath);
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					// Run a single transformation
					// if destFormat is specified, force convert to that specified format, otherwise
					// do transforms on the same type of image.
					transformImage(srcPath, destPrefix, destFormat, width, height, colours, q,
							RWIVersion, resize, log);
				}
				catch (Exception e)
				{
					log.println("Error transforming image: " + srcPath);
					e.printStackTrace();
				}
			}
			
			// Clean up Logging
			if (log != null && log != System.out)
			{
				// Closed only when -l redirected it; System.out stays open.
				log.close();
			}
		}
	}
	
	/**
	 * Runs all outputs for one fitted size in batch mode. The sniffer and byte array are shared
	 * with other threads, so the creator joins it before freeing the sniffer.
	 */
	public static class ImageTransformer implements Runnable
	{
		protected final 
			ImageSniffer imageSniffer;
		protected final byte[] 
			imageData;
		protected final String 
			destPrefix;
		protected int 
			width,height,multiThreadLevel;
		protected PrintStream
			logFile;
		
		public ImageTransformer( ImageSniffer sniffer, byte[] data, String destPrefix, 
				int width, int height, int multiThreadLevel, PrintStream logFile )
		{
			this.imageSniffer = sniffer;
			this.imageData = data;
			this.destPrefix = destPrefix;
			this.width = width;
			this.height = height;
			this.multiThreadLevel = multiThreadLevel; 
			this.logFile = logFile;
		}
		
		public void run() 
		{
			logFile.println( "Thread level: "+ multiThreadLevel + " Dimensions: " + width + "x" + height ); 
			try
			{
				//Gray image
				if( imageSniffer.getFormat() == ImageFormat.PNG_GRAY )
				{
					// Passes one level less, so nested work starts threads only while levels
					// remain.
					transformImageBatchGray( imageSniffer, imageData, destPrefix,
							width, height, multiThreadLevel - 1, logFile  );
				}
				else
				{
					if( imageSniffer.getFormat() == ImageFormat.JPEG
							|| imageSniffer.getFormat() == ImageFormat.RIM_DCT_IMAGE )
					{
						transformImageBatchDCT( imageSniffer, imageData, destPrefix, 
							width, height, multiThreadLevel - 1, logFile );
					}

					transformImageBatchRGB( imageSniffer, imageData, destPrefix,
						width, height, multiThreadLevel - 1, logFile );
				}
			}
			catch (Exception e)
			{
				logFile.println( "Error transforming image (from thread)" ); 
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs one RGB branch chosen by format: PNG_PALETTE for the colour counts, JPEG for the DCT
	 * qualities, PNG_GRAY for grayscale. Any other format is rejected. The RGBImage is shared, so
	 * the creator joins before freeing it.
	 */
	public static class RGBImageTransformer implements Runnable
	{
		protected final 
			ImageFormat format;
		protected final
			ImageSniffer imageSniffer;
		protected final RGBImage
			rgbImage;
		protected final String
			rgbDest;
		protected int
			multiThreadLevel;
		protected PrintStream
			logFile;
		
		public RGBImageTransformer( ImageFormat format,
				ImageSniffer imageSniffer, RGBImage image,
				String rgbDestPrefix, int threadLevel, PrintStream log ) 
		{
			this.format = format;
			this.imageSniffer = imageSniffer;
			this.rgbImage = image;
			this.rgbDest = rgbDestPrefix;
			this.multiThreadLevel = threadLevel;
			this.logFile = log;
		}
		
		public void run() 
		{
			logFile.println( "Thread level: "+ multiThreadLevel + " Format: " + format ); 
			try
			{
				if( format == ImageFormat.PNG_PALETTE )
				{
					transformImageBatchRGBtoPaletted( rgbImage, rgbDest, multiThreadLevel-1, logFile );
				}
				else if( format == ImageFormat.JPEG )
				{
					transformImageBatchRGBtoDCT( rgbImage, rgbDest, multiThreadLevel-1, logFile );
				}
				else if( format == ImageFormat.PNG_GRAY )
				{
					transformImageBatchRGBtoGrayscale( imageSniffer, rgbImage, rgbDest, multiThreadLevel-1, logFile );
				}
				else
				{
					throw new Exception("Invalid image format for RGBImageTransformer: "+format);
				}
			}
			catch (Exception e)
			{
				logFile.println( "Error transforming image (from thread)" ); 
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs one palette size from COLOURS against a shared RGBImage; the creator joins it before
	 * the image is freed.
	 */
	public static class RGBtoPaletteImageTransformer implements Runnable
	{
		protected final RGBImage
			rgbImage;
		protected final String
			rgbDest;
		protected int
			colours,multiThreadLevel;
		protected PrintStream
			logFile;
		
		public RGBtoPaletteImageTransformer( RGBImage image, 
				String rgbDestPrefix, int colours, int threadLevel, PrintStream log ) 
		{
			this.rgbImage = image;
			this.rgbDest = rgbDestPrefix;
			this.colours = colours;
			this.multiThreadLevel = threadLevel;
			this.logFile = log;
		}
	
		public void run() 
		{
			logFile.println( "Thread level: "+ multiThreadLevel + " Colours: " + colours ); 
			try
			{
				transformImageBatchRGBtoPalettedColours( rgbImage, rgbDest, colours, multiThreadLevel - 1, logFile );
			}
			catch (Exception e)
			{
				logFile.println( "Error transforming image (from thread)" ); 
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs one quality from QUALITIES against a shared RGBImage; the creator joins it before the
	 * image is freed.
	 */
	public static class RGBtoDCTImageTransformer implements Runnable
	{
		protected final RGBImage
			rgbImage;
		protected final String
			rgbDest;
		protected ImageQuality
			quality;
		protected int
			multiThreadLevel;
		protected PrintStream
			logFile;
		
		public RGBtoDCTImageTransformer( RGBImage image, String rgbDestPrefix, ImageQuality quality, int threadLevel, PrintStream log ) 
		{
			this.rgbImage = image;
			this.rgbDest = rgbDestPrefix;
			this.quality = quality;
			this.multiThreadLevel = threadLevel;
			this.logFile = log;
		}
		
		public void run() 
		{
			logFile.println( "Thread level: "+ multiThreadLevel + " Quality: " + quality ); 
			try
			{
				transformImageBatchRGBtoDCTQuality( rgbImage, rgbDest, quality, multiThreadLevel - 1, logFile );
			}
			catch (Exception e)
			{
				logFile.println( "Error transforming image (from thread)" ); 
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs one quality for the resized DCT output of one fitted size, reading its own copy from
	 * the shared bytes.
	 */
	public static class DCTImageTransformer implements Runnable
	{
		protected final 
			ImageSniffer imageSniffer;
		protected final byte[] 
			imageData;
		protected final String 
			destPrefix;
		protected int 
			width,height,multiThreadLevel;
		protected ImageQuality
			quality;
		protected PrintStream
			logFile;
		
		public DCTImageTransformer( ImageSniffer imageSniffer, byte[] data, String destPrefix, 
				int width, int height, ImageQuality quality, int multiThreadLevel, PrintStream logFile )
		{
			this.imageSniffer = imageSniffer;
			this.imageData = data;
			this.destPrefix = destPrefix;
			this.width = width;
			this.height = height;
			this.quality = quality;
			this.multiThreadLevel = multiThreadLevel; 
			this.logFile = logFile;
		}
		
		public void run() 
		{
			logFile.println( "Thread level: "+ multiThreadLevel + " Dimensions: " + width + "x" + height +
					" Quality: " + quality ); 
			try
			{
				transformImageBatchDCTQuality( imageSniffer, imageData, destPrefix, 
						width, height, quality, multiThreadLevel - 1, logFile );
			}
			catch (Exception e)
			{
				logFile.println( "Error transforming image (from thread)" ); 
				e.printStackTrace();
			}
		}
	}
}
