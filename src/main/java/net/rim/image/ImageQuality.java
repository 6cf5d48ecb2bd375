package net.rim.image;

/**
 * Fixed set of compression qualities. The private constructor limits instances to the constants
 * below, so == comparison is valid.
 */
public final class ImageQuality {

	private int m_Type;

	private ImageQuality(int nType) {
		m_Type = nType;
	}

	/**
	 * Returns the quality number, from 5 to 70.
	 */
	public int getType() {
		return m_Type;
	}

	/**
	 * Returns the constant whose number is nQuality, or null if there is none.
	 */
	public static ImageQuality getQuality(int nQuality) {
		if (nQuality == EXTREMELY_LOW.m_Type)
			return EXTREMELY_LOW;
		else if (nQuality == VERY_LOW.m_Type)
			return VERY_LOW;
		else if (nQuality == LOW.m_Type)
			return LOW;
		else if (nQuality == MEDIUM.m_Type)
			return MEDIUM;
		else if (nQuality == HIGH.m_Type)
			return HIGH;
		else if (nQuality == EXTREMELY_HIGH.m_Type)
			return EXTREMELY_HIGH;
		else
			return null;
	}

	/**
	 * Returns a string in standard English describing the quality.
	 * 
	 * @return a string in standard English describing the quality.
	 */
	@Override
	public String toString() {
		if (this == EXTREMELY_LOW)
			return "Extremely Low";
		else if (this == VERY_LOW)
			return "Very Low";
		else if (this == LOW)
			return "Low";
		else if (this == MEDIUM)
			return "Medium";
		else if (this == HIGH)
			return "High";
		else
			return "Extremely High";
	}

	// data follows...
	public static final ImageQuality EXTREMELY_LOW = new ImageQuality(5);
	public static final ImageQuality VERY_LOW = new ImageQuality(10);
	public static final ImageQuality LOW = new ImageQuality(20);
	public static final ImageQuality MEDIUM = new ImageQuality(30);
	public static final ImageQuality HIGH = new ImageQuality(50);
	public static final ImageQuality EXTREMELY_HIGH = new ImageQuality(70);
}
