package net.rim.image;

/**
 * Result of an image call. The private constructor limits instances to the constants below, so
 * == comparison is valid.
 */
public final class ImageResult {

	private String m_Name;

	private ImageResult(String name) {
		m_Name = name;
	}

	/**
	 * Returns a string in standard English describing the result.
	 * 
	 * @return a string in standard English describing the result.
	 */
	@Override
	public String toString() {
		return m_Name;
	}

	// data follows...
	public static final ImageResult NO_ERROR = new ImageResult("No Error");
	public static final ImageResult UNSUPPORTED_OPERATION = new ImageResult("Unsupported Operation");
	/**
	 * The requested JPEG quality is not below the quality the image already has.
	 */
	public static final ImageResult JPEG_QUALITY_TOO_HIGH = new ImageResult("JPEG Quality Too High");
	public static final ImageResult INVALID_PARAMETER = new ImageResult("Invalid Parameter");
	public static final ImageResult INVALID_IMAGE_DATA = new ImageResult("Invalid Image Data");
}
