package net.rim.image;

/**
 * Base of the image types. Each keeps its image in a native context, allocated when the object
 * is built and released by freeNativeResources. @see ImageSniffer
 */
public abstract class Image
{
    /* Indicates that the native context of this image has been freed */
    protected boolean	m_NativeResourcesFreed;

    /* Pointer to context struct - opaque to users */
    protected long m_lContext;

    /**
     * The flag check stops a context that was already released by an explicit freeNativeResources
     * call from being freed a second time during finalization.
     */
    protected void finalize()
    {
        if(!m_NativeResourcesFreed)
            freeNativeResources();
    }

    public Image()
    {
        // The flag stays true until allocateContext returns, as in ImageSniffer.
        m_NativeResourcesFreed = true;
        allocateContext();
        m_NativeResourcesFreed = false;
    }

    /**
     * Allocate native resources. This should be called if the image is re-used after an
     * explicit call to freeNativeResources.
     */
    protected abstract void allocateContext();

    /**
     * Frees the native context of the object.
     */
    protected abstract void freeContext();

    /**
     * Frees native resources for the object. This is called on object destruction if
     * it has not been called before.
     */
    public void freeNativeResources()
    {
        freeContext();
        m_NativeResourcesFreed = true;
    }

    /**
     * Reads encoded image data.
     * @return ImageResult receives an ImageResult object.
     */
    public abstract ImageResult read(ImageFormat Format, byte[] Data, int nOffset, int nLength);

    /**
     * Saves the image into an ImageFormat. The bytes are then had from getSavedImageData.
     * @return ImageResult an ImageResult object.
     */
    public abstract ImageResult save(ImageFormat Format);

    /**
     * Returns the bytes written by the last successful save, or null if nothing was saved.
     */
    native public byte[] getSavedImageData();
}
