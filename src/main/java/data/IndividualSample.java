/*
 * Keeps one sample's name, group and control assay entities, and derives from those controls'
 * average Ct and stdev a normalization factor with its standard deviation. Callers add or clear
 * the controls, and the controls' averages must be computed before calculateNF runs. Median
 * normalization reorders the control list in place.
 */
package data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math.stat.StatUtils;

import util.DACommons;

/**
 * A sample is a unit of subject now
 *
 */
public class IndividualSample implements Comparable
{
	/**
	 * name of the sample
	 */
	public String name;
	/**
	 * used to let user choose which sample is included in the calculation
	 */
	public boolean omitted;
	
	public String group;
	
	public double normFactor;
	public double stdev_NF;
	
	public double medianAssayDCT;
	
	
	/**
	 * All controls for this sample, they are used for normalization: if ENDO_CONTROL, used as NF;
	 * if GLOBAL_NORM, select the median to be NF
	 */
	public List<AssaySampleEntity> controls;
	public double maxUpReg;
	public double maxDownReg;
	
	public IndividualSample(String sampleName)
	{
		this.name = sampleName;
		group = "";
		controls = new ArrayList<AssaySampleEntity>();
	}

	public void addControl(AssaySampleEntity target)
	{
		controls.add(target);
	}
	
	public void clearControls()
	{
		controls.clear();
	}
	
	public boolean isNormalized(DACommons.NORM_METHOD normBy)
	{
		if (normBy == DACommons.NORM_METHOD.ENDO_CONTROL)
			return !controls.isEmpty();
		else
			return controls.size()>1;
				
	}
	
	public void calculateNF(DACommons.NORM_METHOD normBy)
	{
		normFactor = 0;
		stdev_NF = 0;
		// Leaves both values at zero when there are too few controls, the same rule isNormalized
		// applies.
		if (normBy == DACommons.NORM_METHOD.ENDO_CONTROL && controls.isEmpty()
				|| normBy == DACommons.NORM_METHOD.GLOBAL_NORM && controls.size()<2)
			return;
		
		if (normBy == DACommons.NORM_METHOD.ENDO_CONTROL)
		{
			double[] CTs = new double[controls.size()];
			for (int i=0; i<controls.size(); i++)
			{
				CTs[i] = controls.get(i).averageCT;
				stdev_NF += Math.pow(controls.get(i).stdevCT, 2);
			}
			normFactor = StatUtils.mean(CTs);
			// Standard error of a mean of independent values is the root of the summed variances
			// over the count; e.g. stdevs 0.3 and 0.4 give sqrt(0.09+0.16)/2 = 0.25.
			stdev_NF = Math.sqrt(stdev_NF)/CTs.length;
		}
		else
		{
			Collections.sort(controls, new Comparator<AssaySampleEntity>()
			{
				@Override
				public int compare(AssaySampleEntity o1, AssaySampleEntity o2)
				{
					if (o1.averageCT < o2.averageCT)
						return -1;
					else if (o1.averageCT > o2.averageCT)
							return 1;
						else return 0;
				}
			});
				
			int size = controls.size();
			
			// Median of the sorted averages; e.g. averages 20, 22, 24, 30 give (24+22)/2 = 23, and
			// the two middle stdevs combine the same way as above.
			if (size%2 == 0)
			{
				normFactor = (controls.get(size/2).averageCT + controls.get(size/2-1).averageCT)/2;
				stdev_NF = Math.sqrt(Math.pow(controls.get(size/2).stdevCT, 2) + Math.pow(controls.get(size/2-1).stdevCT, 2))/2;
			}
			else
			{
				normFactor = controls.get(size/2).averageCT;
				stdev_NF = controls.get(size/2).stdevCT;
			}
		}
	}
	
	public String toString()
	{
		return name;
	}
	
	@Override
	public int compareTo(Object anotherSample)
	{
		IndividualSample sample = (IndividualSample)anotherSample;
		// Orders samples by name, ignoring case.
		return name.compareToIgnoreCase(sample.name);
	}
}
