package net.rim.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

/*
 * MSE.java - class to find the MSE between an original compressed image and a
 * decompressed image.
 */
public class MSE {
	/**
	 * Native comparisons between two encodings, each returning the mean squared error. The
	 * byte-array forms take explicit lengths.
	 */
	static native double JpegMSE(String original, String compressed);
	
	static native double JpegMSE(byte[] original, int origSize, byte[] compressed, int compSize);
	static native double RdiJpegMSE(byte[] original, int origSize, byte[] compressed, int compSize);
	static native double PngJpegMSE(String original, String compressed);
	static native double PngJpegMSE(byte[] original, int origSize, byte[] compressed, int compSize);
	static native double RawBGRAPngMSE(byte[] original, int origSize, byte[] compressed, int compSize);

	static native double RgbMSE(RGBImage original, RGBImage compressed);
	
  public static void main(String[] args) {
    // Expected arguments: logname, original file, compressed file, and an optional log file as the
    // fourth argument.
    if(args.length < 3) {
      usage();
      return;
    }

    System.loadLibrary("image");
    
    // Open the logfile
    PrintStream ps = System.out;
    if(args.length >= 4) {
    	try {
		    // The log file is opened in append mode, so repeated runs accumulate result lines in
		    // one file.
		    ps = new PrintStream(new FileOutputStream(args[3],true));
    	} catch(FileNotFoundException ex) {
        System.err.println("Could not open " + args[3] + " in append mode, logging to stdout");
        ps = System.out;
    	}
    }

    // Save the file names
    String logname = args[0];
    String originalFile = args[1];
    String compressedFile = args[2];

    // Open original image file
    File origF;
    FileInputStream origS;
    try {
      origF = new File(originalFile);
      origS = new FileInputStream(origF);
    } catch(FileNotFoundException ex) {
      System.err.println("Could not open " + originalFile + ", quitting.");
      // A failure line keeps the same four columns as a success line (logname, resized, alpha,
      // MSE), with the MSE column set to -1.
      ps.println(logname + ",,,-1");
      return;
    }

    // Open our compressed image file
    File ourIF;
    FileInputStream ourIS;
    byte[] origImage = null, ourImage = null;
    try {
      ourIF = new File(compressedFile);
      ourIS = new FileInputStream(ourIF);
    } catch(FileNotFoundException ex) {
      System.err.println("Could not open " + compressedFile + ", quitting.");
      ps.println(logname + ",,,-1");
      try { origS.close(); } catch(IOException e) {}
      return;
    }

    // Get the bytes of the images
    try {
    	// Each buffer is sized from the file length, cast to int.
    	origImage = new byte[(int)origF.length()];
    	origS.read(origImage);

    	ourImage = new byte[(int)ourIF.length()];
    	ourIS.read(ourImage);
    	origS.close();
    	ourIS.close();
    } catch(IOException ex) {
    	System.err.println("Error reading image");
    	System.err.println(ex.getMessage());
      ps.println(logname + ",,,-1");
      return;
    }

  // Runs with logging on, so the result goes to ps and the return value is -1.
  calcMSE(originalFile, compressedFile, origImage, ourImage, true, ps, logname, null);
  }
  
  
  
  /**
   * Directly call calcMSE without saving results to a file.
   * 
   * @param origImage the original image data
   * @param ourImage the compressed image data
   * @param sniffer sniffer already run on the original image, or null
   * @return The calculated MSE.
   */
  public static double calcMSE(byte[] origImage, byte[] ourImage, ImageSniffer sniffer)
  {
	  // Runs with logging off, so the return value is the MSE, or -1 on any error.
	  return calcMSE(null, null, origImage, ourImage, false, null, null, sniffer);
  }
  
  
  
  /**
   * Calculate the MSE.
   * 
   * @param originalFile name of the original image, used in error messages
   * @param compressedFile name of the compressed image, used in error messages
   * @param origImage the original image data
   * @param ourImage the compressed image data
   * @param logOutput if true, results are written to ps
   * @param ps stream receiving the results
   * @param logname name written at the start of each result line
   * @param sniffer sniffer already run on the original image, or null
   * @return MSE, if log output is not used and no exceptions were thrown.
   */
  public static double calcMSE(String originalFile, String compressedFile, byte[] origImage, byte[] ourImage, boolean logOutput, PrintStream ps, String logname, ImageSniffer sniffer)
  {
	  // A mean squared error cannot be negative, so -1 unambiguously signals failure to the
	  // caller.
	  if(origImage == null || ourImage == null)
	  {
		  System.err.println("At least one of the byte arrays was null!");
		  return -1.0;
	  }  
	  
	  
	  double MSE=0;
	  boolean resized = false, alpha = false;
	  ImageSniffer sniffer1 = null;
	  ImageSniffer sniffer2 = null;

	  // Calculate MSE
	  try {
	      ImageFormat checkFormat;
	      ImageFormat checkFormat2;
	      RGBImage original = null;
		  RGBImage ourIm = null;
		  int w1, h1; 
		  int w2, h2;
		  
		  // A sniffer supplied by the caller is reused rather than sniffed again. It is still
		  // freed in the finally block below, so allocateContext must be called before it is used
		  // again.
		  if(sniffer == null)
		  {
		      sniffer1  = new ImageSniffer();
		      sniffer1.sniff(origImage, 0, origImage.length);
		  }
		  else
			  sniffer1 = sniffer;

		  checkFormat = sniffer1.getFormat();
		  
		  sniffer2 = new ImageSniffer();
		  sniffer2.sniff(ourImage, 0, ourImage.length);
		  checkFormat2=sniffer2.getFormat();
		  
		  w1 = sniffer1.getWidth();
		  h1 = sniffer1.getHeight();
		  w2 = sniffer2.getWidth();
		  h2 = sniffer2.getHeight();
		  
		  // The resized and alpha flags only affect the log columns; they do not choose a
		  // comparison.
		  if(w1 != w2 || h1 !=h2 )	  
	    	  resized = true;
		  // True when the sniffer reports transparency or the format is PNG_RGBA or
		  // PNG_GRAY_ALPHA.
		  if(!sniffer1.hasTransparency() && checkFormat != ImageFormat.PNG_RGBA &&
			  checkFormat != ImageFormat.PNG_GRAY_ALPHA)
			  alpha = false;
		  else
			  alpha = true;
		  		  
		  
				// The dedicated native comparisons run only when both dimensions match. Every
				// other pair, including mismatched sizes, goes through the truecolor decode below.
				if(checkFormat == ImageFormat.JPEG && checkFormat2 == ImageFormat.JPEG &&
						sniffer1.getWidth() == sniffer2.getWidth() &&
		    	  		sniffer1.getHeight() == sniffer2.getHeight() )
			    {
					MSE = JpegMSE(origImage, origImage.length, ourImage, ourImage.length);
				}
	
				// RIMM RDI MSE
				else if( checkFormat == ImageFormat.JPEG && checkFormat2 == ImageFormat.RIM_DCT_IMAGE &&
						sniffer1.getWidth() == sniffer2.getWidth() &&
		    	  		sniffer1.getHeight() == sniffer2.getHeight()
		    	  		)
 		   	   {
					MSE = RdiJpegMSE(origImage, origImage.length, ourImage, ourImage.length);
		   	   }

				else if( checkFormat == ImageFormat.RAW_BGRA && (
						checkFormat2 == ImageFormat.PNG_CHOOSE_BEST || checkFormat2 ==ImageFormat.PNG_PALETTE) &&
						sniffer1.getWidth() == sniffer2.getWidth() &&
		    	  		sniffer1.getHeight() == sniffer2.getHeight()
		    	  		)
		   	   {
					MSE = RawBGRAPngMSE(origImage, origImage.length, ourImage, ourImage.length);
		   	   }
				// All other MSE
			    else
			    {
					  
					  try
					  {
					      // Both converted to truecolor
						  original = new RGBImage();
				          // Each side is decoded with its own sniffed format. A result other than
				          // NO_ERROR throws, and the outer catch turns that into -1.
				          ImageResult result = original.read(checkFormat, origImage, 0, origImage.length);
				          if(result != ImageResult.NO_ERROR)
				        	  throw new Exception("Error reading " + originalFile + ": " + result);
				          
					      ourIm = new RGBImage();
				          result = ourIm.read(checkFormat2, ourImage, 0, ourImage.length);
						  if(result != ImageResult.NO_ERROR)
				        	  throw new Exception("Error reading " + compressedFile + ": " + result);
					      
					      MSE = RgbMSE(original, ourIm);
					  }
					  finally
					  {
						  // Frees both decoded images even when a read throws. The exception still
						  // reaches the outer catch.
						  if(original != null)
							  original.freeNativeResources();
						  if(ourIm != null)
							  ourIm.freeNativeResources();
					  }
			     }

 				// The MSE is written with two decimals; for example, 12.3456 is logged as 12.35.
 				if(logOutput && ps != null)
					  ps.printf(Locale.ROOT, "%s,%s,%s,%.2f\n",logname,resized ? "resized" : "",alpha ? "alpha" :"",MSE);
	
	  } catch(Exception ex) {
	    System.err.println("Exception: " + ex);
	    if(logOutput && ps != null)
	    {
	    	ps.println(logname + ",,,-1");
	    }
	    return -1;
	  } finally
	  {
		  if(sniffer1 != null)
			  sniffer1.freeNativeResources();
		  if(sniffer2 != null)
			  sniffer2.freeNativeResources();
	  }

  // With logging on, the method returns -1 even on success. A caller that wants the value must
  // pass logOutput false.
  if(logOutput && ps != null)
	  return -1;
  else
	  return MSE;
  }

  private static void usage() {
    System.err.println("Usage: MSE logname original compressed (logfile)");
    System.err.println("If logfile is omitted, stdout is used.");
  }
}
