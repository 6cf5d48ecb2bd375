package net.rim.image;

/**
 * 8-bit grayscale image, which can be binarized to black and white.
 */
public class GrayImage extends Image {

	/**
	 * Native replacements for Image's context hooks for this image type.
	 */
	@Override
	protected native void allocateContext();

	@Override
	protected native void freeContext();

	/**
	 * Reads an encoded image as grayscale.
	 */
	@Override
	native public ImageResult read(ImageFormat Format, byte[] Data, int nOffset, int nLength);

	/**
	 * Reads a truecolor source as grayscale.
	 * 
	 * @param Image
	 *            RGBImage source.
	 * @param binarize
	 *            If true, the image is also binarized.
	 * @return ImageResult receives an ImageResult object.
	 */
	native public ImageResult read(RGBImage Image, boolean binarize);

	/**
	 * Resizes the image to the given width and height.
	 * 
	 * @param filter
	 *            One of the ResizeFilter constants such as BILINEAR.
	 * @return ImageResult an ImageResult object.
	 */
	public native ImageResult resize(int newWidth, int newHeight, ResizeFilter filter);

	/**
	 * Turns every pixel black or white.
	 * 
	 * @return ImageResult an ImageResult object.
	 */
	public native ImageResult binarize();

	/**
	 * Saves GrayImage data into an ImageFormat.
	 * 
	 * @param Format
	 *            Desired format for output image.
	 * @return ImageResult an ImageResult object.
	 */
	@Override
	native public ImageResult save(ImageFormat Format);
}
