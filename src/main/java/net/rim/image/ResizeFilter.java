/*
 * Names the resampling filters that RGBImage.resize accepts, as nine shared instances of a final
 * class with a private constructor, each holding a code from 0 to 8.
 */
package net.rim.image;

public final class ResizeFilter {

	private int m_Type;

	private ResizeFilter(int nType) {
		m_Type = nType;
	}

	public int getType() {
		return m_Type;
	}

	/**
	 * Returns a string in standard English describing the resize filter.
	 * 
	 * @return a string in standard English describing the resize filter.
	 */
	@Override
	public String toString() {
		// Identity tests against the shared instances; for example CUBIC, built with code 3,
		// yields "Cubic".
		if (this == NEAREST_NEIGHBOUR)
			return "Nearest Neighbour";
		else if (this == BILINEAR)
			return "Bilinear";
		else if (this == TRIANGLE)
			return "Triangle";
		else if (this == CUBIC)
			return "Cubic";
		else if (this == BOX)
			return "Box";
		else if (this == CATROM)
			return "Catrom";
		else if (this == HERMITE)
			return "Hermite";
		else if (this == MITCHELL)
			return "Mitchell";
		else if (this == QUADRATIC)
			return "Quadratic";
		else
			return "Unrecognized Filter";
	}

	// data follows...
	public static final ResizeFilter NEAREST_NEIGHBOUR = new ResizeFilter(0);
	/**
	 * Codes follow declaration order, starting from NEAREST_NEIGHBOUR's 0; a new filter needs an
	 * unused code and its own toString branch.
	 */
	public static final ResizeFilter BILINEAR = new ResizeFilter(1);
	public static final ResizeFilter TRIANGLE = new ResizeFilter(2);
	public static final ResizeFilter CUBIC = new ResizeFilter(3);
	public static final ResizeFilter BOX = new ResizeFilter(4);
	public static final ResizeFilter CATROM = new ResizeFilter(5);
	public static final ResizeFilter HERMITE = new ResizeFilter(6);
	public static final ResizeFilter MITCHELL = new ResizeFilter(7);
	public static final ResizeFilter QUADRATIC = new ResizeFilter(8);

}
