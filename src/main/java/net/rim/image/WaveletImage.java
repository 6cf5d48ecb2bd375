package net.rim.image;

/**
 * Wavelet image.
 */
public class WaveletImage extends Image
{
     /**
     * Wavelet version 1. This version assigns quality based on spectral decomposition. This is older version
     */
    public static final Version VERSION_1        = new Version(0);
    /**
     * Wavelet version 2 quality scalability. This is the newer version, and it assigns quality based on spatial decomposition
     */
    public static final Version VERSION_2_QUALITY= new Version(1);
    /**
     * Wavelet version 2 resolution scalability. This is the newer version, and assigns quality based on spatial decomposition
     */
    public static final Version VERSION_2_RESOLUTION =new Version(2);

    /**
     * Typesafe class whose values are the allowable wavelet versions
     */
    public static final class Version
    {
        /**
         * Holds the value passed by the three constants only: 0, 1 or 2.
         */
        private int m_version;
        /**
         * Returns the numeric form stored into m_lVersion by the constructors, e.g.
         * VERSION_2_RESOLUTION gives 2.
         */
        public int getType(){return m_version;}

        /**
         * The constructor is private, so the three public constants are the only Version instances
         * and callers cannot pass any other value.
         */
        private Version(int version){m_version = version;}
    }
    
    
    
    /**
     * Constructor.
     */
    public WaveletImage()
    {
        // The superclass is built first, and any context it may have set up is then released by
        // freeContext before a new one is allocated.
        super();

        //  free allocated context if any
        freeContext();

        //  set the version
        m_lVersion = VERSION_1.getType();

        //  allocate the context
        m_NativeResourcesFreed = true;
        // The flag is true for the whole of allocateContext and becomes false only after it
        // returns. The version is already stored in m_lVersion before this call, so the new
        // context is created after the version is known.
        allocateContext();
        // This line is reached only if allocateContext returns normally. If it throws, the flag
        // stays true.
        m_NativeResourcesFreed = false;
    }

    /**
     * Constructor.
     *
     * @param   version         (in) Wavelet algorithm to use
     */
    public WaveletImage(Version version)
    {
        // version must not be null. getType below would throw NullPointerException after
        // freeContext has already run and before allocateContext is reached.
        super();

        //  free allocated context if any
        freeContext();

        //  set the version
        m_lVersion = version.getType();

        //  allocate the context
        m_NativeResourcesFreed = true;
        // The steps match the no-argument constructor: release, then set the version, then
        // allocate while the flag is true.
        allocateContext();
        // This clears the flag only after allocation succeeds, as in the no-argument constructor.
        m_NativeResourcesFreed = false;
    }

    /**
     * Allocates the native context (must be called before any other native calls). Implemented in native code.
     */
    protected native void allocateContext();

    /**
     * Frees the native context. Implemented in native code.
     */
    protected native void freeContext();

    /**
     * Read compressed image from buffer
     *
     * @param   inputFormat         (in) Format of the compressed image
     * @param   buffer              (in) Buffer containing the compressed image
     * @param   offset              (in) Offset of the data in buffer
     * @param   length              (in) Size of the data in buffer
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult read(ImageFormat inputFormat, byte[] buffer, int offset, int length);

    /**
     * Read compressed image from buffer
     *
     * @param   inputFormat         (in) Format of the compressed image
     * @param   buffer              (in) Buffer containing the compressed image
     * @param   offset              (in) Offset of the data in buffer
     * @param   length              (in) Size of the data in buffer
     * @param   comments            (in) Image comments
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult read(ImageFormat inputFormat, byte[] buffer, int offset, int length, byte[] comments);

    /**
     * Read compressed image from an RGBImage object
     *
     * @param   rgbImage            (in) RGB image to compress
     * @param   quality             (in) Compression quality
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult read(RGBImage rgbImage, ImageQuality quality);

    /**
     * Read compressed image from an RGBImage object
     *
     * @param   rgbImage            (in) RGB image to compress
     * @param   quality             (in) Compression quality
     * @param   comments            (in) Image comments
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult read(RGBImage rgbImage, ImageQuality quality, byte[] comments);

    /**
     * Reduce quality of compressed image
     *
     * @param   quality             (in) New quality level
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult reduceQuality(ImageQuality quality);

    /**
     * Specifies the maximum number of image tiles allowed.
     *
     * @param   maxtiles            (in)    The maximum number of image tiles allowed.
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult setMaxTiles(int maxtiles);

    /**
     * Specifies that new images should be written as fixed size tiles according to the specified tile size.
     *
     * @param   tilesize            (in) The image tile size in bytes.
     *
     * @return  ImageResult.NO_ERROR or an error result
     */

    public native ImageResult setFixedTileSize(int tilesize);

    /**
     * Resize the image by the specified shift factor.
     *
     * @param   shiftFactor         (in) Shift factor specified in bits.
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult resize(int shiftFactor);

    /**
     * Resize the image by the specified shift factor.
     *
     * @param   shiftFactor         (in) Shift factor specified in bits.
     * @param   Format              (in) Image format
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult resize(int shiftFactor, int Format);

    /**
     * Save compressed image
     *
     * @param  outputFormat         (in) Output image format
     *
     * @return ImageResult.NO_ERROR or an error result
     */
    public native ImageResult save(ImageFormat outputFormat);

    /**
     * Save compressed image
     *
     * @param   outputFormat      (in) Output image format
     * @param   firstBitPlane     (in) First bit plane to save
     * @param   numBitPlanes      (in) Number of bit planes to save
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public native ImageResult save(ImageFormat outputFormat, int firstBitPlane, int numBitPlanes);

    /**
     * return a count of the number of bit planes in the image
     *
     * @return the number of bit planes in the image.
     */
    public native int getNumBitPlanes();

    /**
     * return a count of the number of bit planes in a compressed image buffer
     *
     * @param   buffer              (in) ByteArray for the image.
     * @param   offset              (in) Offset of the image in this ByteArray.
     * @param   length              (in) Size of the image in this ByteArray.
     *
     * @return the number of bit planes
     */
    public static native int getNumBitPlanes(byte buffer[], int offset, int length);

    /**
     * calculate the number of bit planes and byte per plane for a partial image
     *
     * @param   buffer              (in) ByteArray for the image.
     * @param   offset              (in) Offset of the image in this ByteArray.
     * @param   length              (in) Size of the image in this ByteArray.
     * @param   PlaneOffsets        (out) Integer Array for the offset of each plane.
     * @param   BytesPerPlane       (out) Integer Array for the number of bytes per plane.
     *
     * @return  ImageResult.NO_ERROR or an error result
     */
    public static native ImageResult getBitPlaneOffsets(byte buffer[], int offset, int length,
                                                 int PlaneOffsets[], int BytesPerPlane[]);

    //  member variables
    protected int   m_lVersion;
}
