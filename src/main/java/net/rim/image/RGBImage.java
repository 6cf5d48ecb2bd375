package net.rim.image;

/**
 * Allows access to and data manipulation via an 8-bit Alpha, Red, Green, Blue
 * (ARGB) format.
 */
public class RGBImage extends Image {

	/**
	 * Native replacements for Image's context hooks. MSE releases each RGBImage through
	 * freeNativeResources in a finally block.
	 */
	@Override
	protected native void allocateContext();

	@Override
	protected native void freeContext();

	/**
	 * Reads an encoded image. For RAW_BGRA data, the overload with width and height is the one
	 * that supplies the dimensions.
	 */
	@Override
	native public ImageResult read(ImageFormat Format, byte[] Data, int nOffset, int nLength);

	/**
	 * Reads image data with the given dimensions.
	 * 
	 * @param Format
	 *            Image format of incoming data.
	 * @param RGBData
	 *            Image data to read from.
	 * @param nOffset
	 *            Offset of the image data in RGBData.
	 * @param nLength
	 *            Length of the image data.
	 * @param width
	 *            Width of the image to read in.
	 * @param height
	 *            Height of the image to read in.
	 * @return ImageResult.
	 * @see net.rim.image.Image
	 */
	native public ImageResult read(ImageFormat Format, byte[] RGBData, int nOffset, int nLength, int width, int height);

	/**
	 * Saves RGBImage data into an ImageFormat.
	 * 
	 * @param Format
	 *            Desired format for output image.
	 * @return ImageResult an ImageResult object.
	 */
	@Override
	native public ImageResult save(ImageFormat Format);

	/**
	 * Resizes the image to the given width, keeping the same aspect ratio.
	 * 
	 * @param newWidth
	 *            Desired width.
	 * @param filter
	 *            One of the ResizeFilter constants such as BILINEAR.
	 * @return ImageResult an ImageResult object.
	 */
	public native ImageResult resize(int newWidth, ResizeFilter filter);

	/**
	 * Resizes the image to the given width and height. The aspect ratio can change.
	 * 
	 * @param newWidth
	 *            Desired width.
	 * @param newHeight
	 *            Desired height.
	 * @param filter
	 *            One of the ResizeFilter constants such as BILINEAR.
	 * @return ImageResult an ImageResult object.
	 */
	public native ImageResult resize(int newWidth, int newHeight, ResizeFilter filter);

	/**
	 * Rectangularly crops an image to the specified size.
	 * 
	 * @param x
	 *            X coordinate of top-left corner.
	 * @param y
	 *            Y coordinate of top-left corner.
	 * @param width
	 *            The width of the cropped rectangle.
	 * @param height
	 *            The height of the cropped rectangle.
	 * @return ImageResult an ImageResult object.
	 */
	native public ImageResult crop(int x, int y, int width, int height);

	/**
	 * Returns the count of unique 32-bit RGBA colours.
	 * 
	 */
	native public long GetUniqueRGBACount();
}
