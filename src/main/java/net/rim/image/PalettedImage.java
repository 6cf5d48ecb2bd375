package net.rim.image;

/**
 * Palette-indexed image. It can be read from encoded data or quantized from an RGBImage to a
 * requested colour count.
 */
public class PalettedImage extends Image {

	/**
	 * Native replacements for Image's context hooks for this image type.
	 */
	@Override
	protected native void allocateContext();

	@Override
	protected native void freeContext();

	/**
	 * Reads data from an ImageFormat source into a paletted format.
	 * 
	 * @param Format
	 *            Image format of incoming data.
	 * @param Data
	 *            Image data to read from.
	 * @param nOffset
	 *            Offset of the image data in Data.
	 * @param nLength
	 *            Length of the image data.
	 * @return ImageResult receives an ImageResult object.
	 * @see net.rim.image.Image
	 */
	@Override
	native public ImageResult read(ImageFormat Format, byte[] Data, int nOffset, int nLength);

	/**
	 * Reads a truecolor source, quantized to the specified number of
	 * colours, into a paletted format.
	 * 
	 * @param Image
	 *            RGBImage source.
	 * @param colors
	 *            Hint of number of colors in the PalettedImage.
	 * @return ImageResult receives an ImageResult object.
	 * @see net.rim.image.Image
	 */
	native public ImageResult read(RGBImage Image, int colors);

	/**
	 * Reduces the number of colours in the palette of a PalettedImage.
	 * 
	 * @param nColors
	 *            Maximum number of colours in the palette.
	 * @return ImageResult an ImageResult object.
	 */
	native public ImageResult reduceColours(int nColors);

	/**
	 * Saves PalettedImage data into an ImageFormat.
	 * 
	 * @param Format
	 *            Desired format for output image.
	 * @return ImageResult an ImageResult object.
	 */
	@Override
	native public ImageResult save(ImageFormat Format);

	/**
	 * Returns true if any alpha in the paletted image is either 0x00 or 0xff,
	 * false otherwise.
	 * 
	 */

	public native boolean IsSingleBitAlpha();
}
