package data;

import util.DACommons;

/**
 * One assay (target or control gene) of a study, with its design settings and the values the
 * control selection and the heat map read.
 */
public class Assay implements Comparable
{
	public String name;
	public DACommons.ASSAY_TYPE type = DACommons.ASSAY_TYPE.TARGET;
	/**
	 * used to let user choose which assay is included in the calculation
	 */
	public boolean omitted;
	/**
	 * Control stability score, lowest is most stable; null for targets or too few controls.
	 */
	public Double stability;

	/**
	 * Set by the study's heat-map levels; an assay with no usable ΔCt keeps its earlier values.
	 */
	public double medianSampleDCT;
	public double maxUpReg;
	public double maxDownReg;

	public Assay(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}

	/**
	 * Orders by name, ignoring case; the cast throws ClassCastException when the argument is not
	 * an Assay.
	 */
	@Override
	public int compareTo(Object anotherAssay)
	{
		Assay assay = (Assay)anotherAssay;
		return name.compareToIgnoreCase(assay.name);
	}
}
