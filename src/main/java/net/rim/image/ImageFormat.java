/*
 * Defines a closed set of image formats as shared instances of a final class with a private
 * constructor, each pairing one integer code with an English name, a typical file suffix and a
 * MIME type. Callers compare formats by reference, as MSE does with sniffer results, and the three
 * describing methods likewise pick their answer with a chain of == tests against those shared
 * instances. Because no outside code can construct another instance, the 32 created at class load
 * are the only ones. Each of them carries a different code, so an instance and its code identify
 * each other one-to-one.
 */
package net.rim.image;

/**
* The Image library supports several formats, enumerated here.
* @see net.rim.image.Image
*/
public final class ImageFormat 
{
   /**
    * Set once by the constructor and never changed afterwards, so an instance's code is fixed for
    * its whole lifetime.
    */
   private int m_Type;
   /**
    * Codes run from 0 through 31 with no gaps, and each is passed to the constructor of exactly
    * one shared instance below, so getType() on that instance returns it; for example
    * PNG_GRAY.getType() yields 6.
    */
   public static final int	N_UNKNOWN =0;
   public static final int	N_JPEG=1;
   public static final int	N_GIF=2;
   public static final int	N_PNG_PALETTE=3;
   public static final int	N_PNG_RGB=4;
   public static final int	N_PNG_RGBA=5;
   public static final int	N_PNG_GRAY=6;
   public static final int	N_PNG_GRAY_ALPHA=7;
   public static final int	N_TIFF_PALETTE=8;
   public static final int	N_TIFF_RGB=9;
   public static final int	N_TIFF_RGBA=10;
   public static final int	N_TIFF_GRAY=11;
   public static final int	N_TIFF_GRAY_ALPHA=12;
   public static final int	N_BMP_PALETTE=13;
   public static final int	N_BMP_RGB=14;
   public static final int	N_BMP_RGBA=15;
   public static final int	N_WPG_PALETTE=16;
   public static final int	N_WPG_RGB=17;
   public static final int	N_WPG_RGBA=18;
   public static final int	N_WPG_GRAY=19;
   public static final int	N_RIM_DCT_IMAGE=20;
   public static final int	N_RIM_PALETTED_IMAGE=21;
   public static final int	N_RIM_PROGRESSIVE_IMAGE=22;
   public static final int	N_RIM_WAVELET_IMAGE=23;
   public static final int	N_PAM_RGB=24;
   public static final int	N_PAM_RGBA=25;
   public static final int	N_PAM_GRAY=26;
   public static final int	N_PAM_GRAY_ALPHA=27;
   public static final int	N_WMF=28;
   /**
    * ImageSniffer treats this format specially: its three-argument constructor sets bit depth 8
    * and transparency to true for it, and for this format the width and height must be supplied
    * there.
    */
   public static final int	N_RAW_BGRA=29;
   /**
    * Shares its suffix and MIME type with the five other PNG codes; only this code and its
    * toString text tell it apart from them.
    */
   public static final int	N_PNG_CHOOSE_BEST=30;
   public static final int	N_ICO=31;

   /**
    * Private, so no code outside this class can make a new instance; a separately built instance,
    * even with an existing code, would still fail every == test in the methods below.
    */
   private ImageFormat( int nType) 
   {
      m_Type = nType;
   }
         
   /**
    * Gives the integer code, which callers can use in a switch on the N_ constants instead of
    * comparing instances; for example RAW_BGRA.getType() returns 29.
    */
   public int getType()
   {
      return m_Type;
  }
	   

   /**
    * Returns a string in standard English describing the format.
    * 
    * @return a string in standard English describing the format
    */
   public String toString() 
   {
		// The tests run top to bottom and the first match wins; since each shared instance appears
		// exactly once, the order affects only how many comparisons are made, not the result.
		// Example: PNG_RGBA fails the first four tests and matches the fifth, giving "PNG
		// (RGB+Alpha)". UNKNOWN is tested last.
		if(this==JPEG)                   return "JPEG";
		else if(this==GIF)               return "GIF";
		else if(this==PNG_PALETTE)       return "PNG (Palette)";
		else if(this==PNG_RGB)           return "PNG (RGB)";
		else if(this==PNG_RGBA)          return "PNG (RGB+Alpha)";
		else if(this==PNG_GRAY)          return "PNG (Grayscale)";
		else if(this==PNG_GRAY_ALPHA)    return "PNG (Grayscale+Alpha)";
		else if(this==TIFF_PALETTE)      return "TIFF (Palette)";
		else if(this==TIFF_RGB)          return "TIFF (RGB)";
		else if(this==TIFF_RGBA)         return "TIFF (RGB+Alpha)";
		else if(this==TIFF_GRAY)         return "TIFF (Grayscale)";
		else if(this==TIFF_GRAY_ALPHA)   return "TIFF (Grayscale+Alpha)";
		else if(this==BMP_PALETTE)       return "BMP (Palette)";
		else if(this==BMP_RGB)           return "BMP (RGB)";
		else if(this==BMP_RGBA)          return "BMP (RGB+Alpha)";
		else if(this==WPG_PALETTE)       return "WPG (Palette)";
		else if(this==WPG_RGB)           return "WPG (RGB)";
		else if(this==WPG_RGBA)          return "WPG (RGB+Alpha)";
		else if(this==WPG_GRAY)          return "WPG (Grayscale)";
		else if(this==RIM_DCT_IMAGE)     return "RIM DCT Image";
		else if(this==RIM_PALETTED_IMAGE)return "RIM Paletted Image";
		else if(this==RIM_PROGRESSIVE_IMAGE) return "RIM Progressive Image";
		else if(this==RIM_WAVELET_IMAGE)     return "RIM Wavelet Image";
		else if(this==PAM_RGB)           return "PAM (RGB)";
		else if(this==PAM_RGBA)          return "PAM (RGB+Alpha)";
		else if(this==PAM_GRAY)          return "PAM (Grayscale)";
		else if(this==PAM_GRAY_ALPHA)    return "PAM (Grayscale+Alpha)";
		else if(this==WMF)               return "WMF";
		else if(this==RAW_BGRA)          return "RAW (BGRA)";
		else if(this==PNG_CHOOSE_BEST)          return "PNG (Choose Best)";
		else if(this==ICO)          return "ICO";
		else if(this==UNKNOWN)           return "Unknown";
        else return "Unrecognized Format";
    }
    
    /**
     * Returns the typical file suffix (i.e. extension, including the ".") for this image format.
     * 
     * @return the typical file suffix (i.e. extension, including the ".") for this image format
     */
    public String getFileSuffix()
    {
		// The mapping is many-to-one: all five PNG colour variants and PNG_CHOOSE_BEST give ".png"
		// and all five TIFF variants give ".tif", so the suffix cannot recover the colour layout.
		// UNKNOWN still gets a real suffix, ".img", rather than the empty string.
		if(this==JPEG)                   return ".jpg";
		else if(this==GIF)               return ".gif";
		else if(this==PNG_PALETTE)       return ".png";
		else if(this==PNG_RGB)           return ".png";
		else if(this==PNG_RGBA)          return ".png";
		else if(this==PNG_GRAY)          return ".png";
		else if(this==PNG_GRAY_ALPHA)    return ".png";
		else if(this==TIFF_PALETTE)      return ".tif";
		else if(this==TIFF_RGB)          return ".tif";
		else if(this==TIFF_RGBA)         return ".tif";
		else if(this==TIFF_GRAY)         return ".tif";
		else if(this==TIFF_GRAY_ALPHA)   return ".tif";
		else if(this==BMP_PALETTE)       return ".bmp";
		else if(this==BMP_RGB)           return ".bmp";
		else if(this==BMP_RGBA)          return ".bmp";
		else if(this==WPG_PALETTE)       return ".wpg";
		else if(this==WPG_RGB)           return ".wpg";
		else if(this==WPG_RGBA)          return ".wpg";
		else if(this==WPG_GRAY)          return ".wpg";
		else if(this==RIM_DCT_IMAGE)     return ".rdi";
		else if(this==RIM_PALETTED_IMAGE)return ".rpi";
		else if(this==RIM_PROGRESSIVE_IMAGE) return ".rgi";
		else if(this==RIM_WAVELET_IMAGE)     return ".rwi";
		else if(this==PAM_RGB)           return ".pam";
		else if(this==PAM_RGBA)          return ".pam";
		else if(this==PAM_GRAY)          return ".pam";
		else if(this==PAM_GRAY_ALPHA)    return ".pam";
		else if(this==WMF)               return ".wmf";
		else if(this==RAW_BGRA)          return ".raw";
		else if(this==PNG_CHOOSE_BEST)          return ".png";
		else if(this==ICO)          return ".ico";
		else if(this==UNKNOWN)           return ".img";
        else return "";
    }
    
    /**
     * Returns the typical MIME type associated with this image format.
     * 
     * @return the typical MIME type associated with this image format
     */
     public String getMimeType()
     {
		// Grouped the same way as the suffixes, for example BMP_PALETTE and BMP_RGBA both give
		// "image/bmp". The four codes 20 to 23 each map to their own "image/x-" type, and UNKNOWN
		// gets "image/x-unknown" rather than the empty string.
		if(this==JPEG)                  return "image/jpeg";
		else if(this==GIF)              return "image/gif";
		else if(this==PNG_PALETTE)      return "image/png";
		else if(this==PNG_RGB)          return "image/png";
		else if(this==PNG_RGBA)         return "image/png";
		else if(this==PNG_GRAY)         return "image/png";
		else if(this==PNG_GRAY_ALPHA)   return "image/png";
		else if(this==TIFF_PALETTE)     return "image/tiff";
		else if(this==TIFF_RGB)         return "image/tiff";
		else if(this==TIFF_RGBA)        return "image/tiff";
		else if(this==TIFF_GRAY)        return "image/tiff";
		else if(this==TIFF_GRAY_ALPHA)  return "image/tiff";
		else if(this==BMP_PALETTE)      return "image/bmp";
		else if(this==BMP_RGB)          return "image/bmp";
		else if(this==BMP_RGBA)         return "image/bmp";
		else if(this==WPG_PALETTE)      return "image/wpg";
		else if(this==WPG_RGB)          return "image/wpg";
		else if(this==WPG_RGBA)         return "image/wpg";
		else if(this==WPG_GRAY)         return "image/wpg";
		else if(this==RIM_DCT_IMAGE)    return "image/x-rdi";
		else if(this==RIM_PALETTED_IMAGE)return "image/x-rpi";
		else if(this==RIM_PROGRESSIVE_IMAGE) return "image/x-rgi";
		else if(this==RIM_WAVELET_IMAGE)     return "image/x-rwi";
		else if(this==PAM_RGB)          return "image/pam";
		else if(this==PAM_RGBA)         return "image/pam";
		else if(this==PAM_GRAY)         return "image/pam";
		else if(this==PAM_GRAY_ALPHA)   return "image/pam";
		else if(this==WMF)              return "image/wmf";
		else if(this==RAW_BGRA)         return "image/raw";
		else if(this==PNG_CHOOSE_BEST)         return "image/png";
		else if(this==ICO)         return "image/vnd.microsoft.icon";
		else if(this==UNKNOWN)          return "image/x-unknown";
        else return "";
    }
    
    // data follows...
    public static final ImageFormat  UNKNOWN = new ImageFormat(N_UNKNOWN);
    /**
     * Each instance takes the N_ code of the same name. Adding a format means adding a code, an
     * instance here and a branch in toString, getFileSuffix and getMimeType. Otherwise the new
     * instance falls through to "Unrecognized Format" and two empty strings.
     */
    public static final ImageFormat  JPEG = new ImageFormat(N_JPEG);
    public static final ImageFormat  GIF = new ImageFormat(N_GIF);
    public static final ImageFormat  PNG_PALETTE = new ImageFormat(N_PNG_PALETTE);
    public static final ImageFormat  PNG_RGB = new ImageFormat(N_PNG_RGB);
    public static final ImageFormat  PNG_RGBA = new ImageFormat(N_PNG_RGBA);
    public static final ImageFormat  PNG_GRAY = new ImageFormat(N_PNG_GRAY);
    public static final ImageFormat  PNG_GRAY_ALPHA = new ImageFormat(N_PNG_GRAY_ALPHA);
    public static final ImageFormat  TIFF_PALETTE = new ImageFormat(N_TIFF_PALETTE);
    public static final ImageFormat  TIFF_RGB = new ImageFormat(N_TIFF_RGB);
    public static final ImageFormat  TIFF_RGBA = new ImageFormat(N_TIFF_RGBA);
    public static final ImageFormat  TIFF_GRAY = new ImageFormat(N_TIFF_GRAY);
    public static final ImageFormat  TIFF_GRAY_ALPHA = new ImageFormat(N_TIFF_GRAY_ALPHA);
    public static final ImageFormat  BMP_PALETTE = new ImageFormat(N_BMP_PALETTE);
    public static final ImageFormat  BMP_RGB = new ImageFormat(N_BMP_RGB);
    public static final ImageFormat  BMP_RGBA = new ImageFormat(N_BMP_RGBA);
    public static final ImageFormat  WPG_PALETTE = new ImageFormat(N_WPG_PALETTE);
    public static final ImageFormat  WPG_RGB = new ImageFormat(N_WPG_RGB);
    public static final ImageFormat  WPG_RGBA = new ImageFormat(N_WPG_RGBA);
    public static final ImageFormat  WPG_GRAY = new ImageFormat(N_WPG_GRAY);
    public static final ImageFormat  RIM_DCT_IMAGE = new ImageFormat(N_RIM_DCT_IMAGE);
    public static final ImageFormat  RIM_PALETTED_IMAGE = new ImageFormat(N_RIM_PALETTED_IMAGE);
    public static final ImageFormat  RIM_PROGRESSIVE_IMAGE = new ImageFormat(N_RIM_PROGRESSIVE_IMAGE);
    public static final ImageFormat  RIM_WAVELET_IMAGE = new ImageFormat(N_RIM_WAVELET_IMAGE);
    public static final ImageFormat  PAM_RGB = new ImageFormat(N_PAM_RGB);
    public static final ImageFormat  PAM_RGBA = new ImageFormat(N_PAM_RGBA);
    public static final ImageFormat  PAM_GRAY = new ImageFormat(N_PAM_GRAY);
    public static final ImageFormat  PAM_GRAY_ALPHA = new ImageFormat(N_PAM_GRAY_ALPHA);
    public static final ImageFormat  WMF = new ImageFormat(N_WMF);
    public static final ImageFormat  RAW_BGRA = new ImageFormat(N_RAW_BGRA);
    public static final ImageFormat  PNG_CHOOSE_BEST = new ImageFormat(N_PNG_CHOOSE_BEST);
    /**
     * Codes 0 to 31 are all taken by now, so a new format needs a code not yet in use, or two
     * instances would report the same getType() value.
     */
    public static final ImageFormat  ICO = new ImageFormat(N_ICO);
}
