package net.rim.image;

/**
 * Discrete cosine transform image. It is read from JPEG or RDI data, or encoded from an RGBImage
 * at a quality, and saved as JPEG or RDI.
 */
public class DCTImage extends Image {

	/**
	 * Native replacements for Image's context hooks for this image type.
	 */
	@Override
	protected native void allocateContext();

	@Override
	protected native void freeContext();

	/**
	 * Reads JPEG or RDI data. The quality of the data is kept for reduceQuality.
	 */
	@Override
	native public ImageResult read(ImageFormat Format, byte[] Data, int nOffset, int nLength);

	/**
	 * Encodes a truecolor source at the given quality.
	 * 
	 * @param Image
	 *            RGBImage source.
	 * @param quality
	 *            Quality to encode at.
	 * @return ImageResult receives an ImageResult object.
	 */
	native public ImageResult read(RGBImage Image, ImageQuality quality);

	/**
	 * Re-encodes the image at a lower quality.
	 * 
	 * @param quality
	 *            New quality.
	 * @return ImageResult JPEG_QUALITY_TOO_HIGH, with the image unchanged, when the image is
	 *         already at or below that quality.
	 */
	native public ImageResult reduceQuality(ImageQuality quality);

	/**
	 * Resizes the image to the given width and height, keeping its quality.
	 * 
	 * @return ImageResult an ImageResult object.
	 */
	native public ImageResult resize(int newWidth, int newHeight);

	/**
	 * Saves DCTImage data into an ImageFormat.
	 * 
	 * @param Format
	 *            Desired format for output image.
	 * @return ImageResult an ImageResult object.
	 */
	@Override
	native public ImageResult save(ImageFormat Format);
}
