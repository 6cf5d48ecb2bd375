package net.rim.image;

/**
 * Supports progressive or high-colour-depth data, saved by bit planes.
 */
public class ProgressiveImage extends Image {

	/**
	 * Returns the total number of bit planes in the prefixed form.
	 */
	static public native int getNumBitPlanes(byte[] Data, int nOffset, int nLength);

	/**
	 * Returns the offset of each bitplane in the prefixed form.
	 */
	static public native ImageResult getBitPlaneOffsets(byte[] Data, int nOffset, int nLength,
			int[] pOffsets, int[] pLengths);

	/**
	 * Native replacements for Image's context hooks for this image type. The static bit-plane
	 * helpers above work on raw data and need no instance.
	 */
	@Override
	protected native void allocateContext();

	@Override
	protected native void freeContext();

	/**
	 * Reads encoded data. The decoded image can then be saved in whole or by bit planes through
	 * save(Format, nBitDepth, nStartFrom).
	 */
	@Override
	native public ImageResult read(ImageFormat Format, byte[] Data, int nOffset, int nLength);

	/**
	 * Reads a truecolor source, quantized to the specified number of
	 * colours, into a progressive format.
	 * 
	 * @param Image
	 *            RGBImage source.
	 * @param colors
	 *            Number of colors in the Progressive Image.
	 * @return ImageResult receives an ImageResult object.
	 * @see net.rim.image.Image
	 */
	public native ImageResult read(RGBImage Image, int colors);

	/**
	 * Reduces the number of colours of a ProgressiveImage.
	 * 
	 * @param colors
	 *            Number of colours in the new progressive image.
	 * @return ImageResult an ImageResult object.
	 */
	native public ImageResult reduceColours(int colors);

	/**
	 * Saves ProgressiveImage data into an ImageFormat.
	 * 
	 * @param Format
	 *            Desired format for output image.
	 * @return ImageResult an ImageResult object.
	 */
	@Override
	native public ImageResult save(ImageFormat Format);

	/**
	 * Saves ProgressiveImage data, selecting the depth. This can be one or more
	 * bit planes.
	 * 
	 * @param Format
	 *            Desired format for output image.
	 * @param nBitDepth
	 *            Desired bit depth for output image.
	 * @param nStartFrom
	 *            Bits to begin with.
	 * @return ImageResult an ImageResult object.
	 */
	native public ImageResult save(ImageFormat Format, int nBitDepth, int nStartFrom);

	/**
	 * Returns the number of bit planes in the image.
	 */
	public native int getNumBitPlanes();
};
