package net.rim.image;

/** Provides Image Sniffer interface. @see Image */
public class ImageSniffer
{
   /* Indicates that the native context of this sniffer instance has been freed */
   protected boolean	m_NativeResourcesFreed;

    /* Pointer to context struct - opaque to users */
    protected long m_lContext;

    /* Information about the image */
    protected ImageFormat	m_ImageFormat;
    /**
     * A value of -1 marks a value that is not known. PaletteSize applies only to palette images
     * and FrameCount only to animations.
     */
    protected int			m_Width;
    protected int			m_Height;
    protected int			m_BitDepth;
    protected int			m_PaletteSize;
    protected boolean		m_HasTransparency;
    protected boolean		m_IsAnimated;
    protected int			m_FrameCount;
    
    /**
     * The flag check stops a context that was already released by an explicit freeNativeResources
     * call from being freed a second time during finalization.
     */
    protected void finalize()
    {
        if(!m_NativeResourcesFreed)
            freeNativeResources();
    }
    
	public ImageSniffer()
	{
	    m_ImageFormat = ImageFormat.UNKNOWN;
	    m_Width = -1;
		m_Height = -1;
	    m_BitDepth = -1;
		m_PaletteSize = -1;  /* Only for palette-based images */
	    m_HasTransparency = false;
	    m_IsAnimated = false;
		m_FrameCount = -1;  /* Only for animations */
		// The flag stays true until allocateContext returns. If allocation throws, finalize will
		// then not try to free a context that never existed.
		m_NativeResourcesFreed = true;
		allocateContext();
		m_NativeResourcesFreed = false;
	}
           
   /** 
    * Provides information about an image without loading image data.
    * @param Format Image format of incoming data.  If it is 
	*               RAW_BGRA then width and height must be set.
    * @param nWidth Width of the incoming image,	only used for RAW_BGRA images.
    * @param nHeight Height of the incoming image, only used for RAW_BGRA images.
    */
	public ImageSniffer(ImageFormat Format, int nWidth, int nHeight)
	{
	    m_ImageFormat = Format;
	    m_Width = nWidth;
		m_Height = nHeight;
		// RAW_BGRA data carries an alpha channel, so depth and transparency are filled in up
		// front. Every other format leaves them unknown. Width and height are stored for all
		// formats.
		if(Format == ImageFormat.RAW_BGRA)
		    m_BitDepth = 8;
		else
		    m_BitDepth = -1;
		m_PaletteSize = -1;

		if(Format == ImageFormat.RAW_BGRA)
	    	m_HasTransparency = true;
		else
			m_HasTransparency = false;
			
	    m_IsAnimated = false;
		m_FrameCount = -1;
		m_NativeResourcesFreed = true;
		allocateContext();
		m_NativeResourcesFreed = false;
	}
    /**
     * Allocate native resources. This should be called if the sniffer is re-used after an 
	 * explicit call to freeNativeResources.
	 */    
	native public void allocateContext();

    /**
     * Frees the native context of the object.
     */
	native public void freeContext();
    /**
     * Frees native resources for the object. This is called on object destruction if
     * it has not been called before.
     */
    public void freeNativeResources()
    {
        // The flag is set only after freeContext returns. If that call throws, finalize will still
        // attempt the release.
        freeContext();
        m_NativeResourcesFreed = true;
    }

//////////////////////////////////////////////////////////////////////////////////////////////
// Read/Save routine
//////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Identifies raw image data.
     * @return ImageResult receives an ImageResult object. 
     */	
	native public ImageResult sniff(byte[] Data, int nOffset, int nLength);

//////////////////////////////////////////////////////////////////////////////////////////////
// Information about the image
//////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the image format represented in this object.
     * 
     * @return The image format represented in this object.
     */
    final public ImageFormat getFormat()
    {
        return m_ImageFormat;
    }
    
    /**
     * Returns the image width of this image.
     * 
     * @return The image width of this image.
     */
    final public int getWidth()
    {
        return m_Width;
    }
    
    /**
     * Returns the image height of this image.
     * 
     * @return The image height of this image.
     */
    final public int getHeight()
    {
        return m_Height;
    }

    /**
     * Returns the bit depth of the pixels of this image.
     * 
     * @return The bit depth of the pixels of this image.
     */
    final public int getBitDepth()
    {
        return m_BitDepth;
    }
    
    /**
     * Returns the size of the palette of this image.
     * 
     * @return the size of the palette of this image.
     */
    final public int getPaletteSize()
    {
        return m_PaletteSize;
    }
    
    /**
     * Checks if the image has alpha-channel transparency.
     * 
     * @return <code> true </code> if the image seems to have alpha-channel transparency,
     *         <code> false </code> otherwise. 
     */
    final public boolean hasTransparency()
    {
        return m_HasTransparency;
    }
    
    /**
     * Checks if the image has multiple frames.
     * 
     * @return <code> true </code> if the image has multiple frames,
     *         <code> false </code> otherwise. 
     */
    final public boolean isAnimated()
    {
        return m_IsAnimated;
    }
    
    /**
     * Returns the approximate number of frames.
     * 
     * @return the approximate number of frames. Important for animations.
     */
    final public int getFrameCount()
    {
        return m_FrameCount;
    }
}
