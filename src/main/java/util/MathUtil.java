package util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Small numeric helpers shared by the analysis, the tables and the exports.
 */
public class MathUtil
{
	/**
	 * A null element throws NullPointerException on unboxing.
	 */
	public static double[] getDoubleArray(ArrayList<Double> list)
	{
		double[] values = new double[list.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = list.get(i);
		return values;
	}

	public static double log2(double value)
	{
		// For example, log2(8) = 3. Zero gives negative infinity and a negative value gives NaN.
		return Math.log(value) / Math.log(2);
	}

	public static double log10(double value)
	{
		return Math.log10(value);
	}

	public static double trimDoubleTo4(double value)
	{
		return trimDouble(value, 4);
	}

	public static double trimDoubleTo8(double value)
	{
		return trimDouble(value, 8);
	}

	/**
	 * Rounds half up to the given number of decimals; NaN and infinite values are returned as
	 * they are.
	 */
	static double trimDouble(double value, int decimals)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// valueOf goes through the decimal string, so 2.00005 rounds to 2.0001 as written.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
