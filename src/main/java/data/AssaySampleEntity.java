package data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.TDistributionImpl;
import org.apache.commons.math.stat.StatUtils;

import util.DACommons;
import util.MathUtil;

/**
 * Groups the wells of one sample for one assay and holds the derived Ct statistics, with optional
 * removal of a single Grubbs outlier.
 */
public class AssaySampleEntity
{
	public String assayName, sampleName, task;
	/**
	 * 1 sample may have multiple wells loaded on the same plate with the same (task) assay
	 */
	public ArrayList<Well> wells;
	public double averageCT;
	public Double stdevCT;
	public Double stdevDCT;
	public double dCT;
	public double two2minusDCT;
	public boolean isFiltered;
	public Double foldChange;
	public Double minFC;
	public Double maxFC;
	
	public static int MAX_REPLICATE_NUM = 40;
	/**
	 * The critical value only depends on the replicate number (sample size), not the real data
	 * key: sample size; value: Grubbs's critical value
	 */
	public static HashMap<Integer, Double> sampleSize2CriticalValue = new HashMap<>();
	
	/**
	 * Precomputes Grubbs critical values for replicate counts 3 to MAX_REPLICATE_NUM; larger
	 * counts are computed on demand in removeOutlier and cached.
	 */
	static
	{
		TDistributionImpl tDist;
		try
		{
			// The starting degree of freedom is replaced in the loop before each use.
			tDist = new TDistributionImpl(1);	// PARMS: degree of freedom
			/**
			 * Grubbs's critical value from the t distribution with k-2 degrees of freedom
			 */
			double t, critical;
			for (int k=3; k<=MAX_REPLICATE_NUM; k++)
			{
				tDist.setDegreesOfFreedom(k-2);	
				// Two-sided test at alpha 0.05 split over k comparisons, so the lower tail
				// probability is 0.025/k; for k=3 that is about 0.00833 with 1 degree of freedom.
				t = tDist.inverseCumulativeProbability(0.025/k);
				// G = (k-1)/sqrt(k) * sqrt(t^2/(k-2+t^2)); t is negative but only t squared is
				// used.
				critical = (k-1) * Math.sqrt(t*t/(k-2+t*t)) / Math.sqrt(k);
				sampleSize2CriticalValue.put(k, critical);
			}
		}
		catch (MathException e)
		{
			// A failure here leaves the map partly filled, and removeOutlier then tries to compute
			// missing sizes itself.
			e.printStackTrace();
		}
		
	}
	
	public AssaySampleEntity(String assayName, String sampleName)
	{
		this.assayName = assayName;
		this.sampleName = sampleName;
		wells = new ArrayList<Well>();
	}

	/**
	 * 	  Compute the average for one sample with a specific (task) assay 
	 * @param maxCT Ct values greater or equal to this, or undetermined, are set to this value
	 * @param includeMaxCT whether such adjusted values are kept in the average
	 * @param filterOutlier whether one outlier may be removed
	 */
	public void calculateAverage(double maxCT, boolean includeMaxCT, boolean filterOutlier)
	{
		// Reset on each call because the entity may be recalculated with different settings.
		isFiltered = false;
		ArrayList<Double> ctList = new ArrayList<>();
		for (Well well : wells)
		{
			// Every well restarts from its raw Ct and INCLUDED flag, undoing any earlier outlier
			// or undetermined exclusion.
			well.adjustedCT = well.ctValue;
			well.flag = DACommons.OMIT_FLAG.INCLUDED;
			if (well.adjustedCT >= maxCT || well.adjustedCT == DACommons.UNDETERMINED_CT)
			{
				/**
				 * adjust the Ct value of all values >= maxCT to maxCT
				 */
				well.adjustedCT = maxCT;
				if (includeMaxCT)
					ctList.add(well.adjustedCT);		// used for calculating average/median
				else
					/**
					 * If not checked both undeterminedCt values >= maxCT and  Ct == maxCT will be discarded
					 */
					well.flag = DACommons.OMIT_FLAG.EXCLUDED_UNDETERMINED;
			}
			else
				ctList.add(well.adjustedCT);
		}		
		if (ctList.size() > 0)	
		{
			averageCT = StatUtils.mean(MathUtil.getDoubleArray(ctList));
			// sample standard deviation are (n-1)
			stdevCT = Math.sqrt(StatUtils.variance(MathUtil.getDoubleArray(ctList)));
			// Grubbs needs at least three values, and a zero or non-finite deviation would make
			// the test statistic undefined.
			if (ctList.size()>2 && filterOutlier)
			{
				if (stdevCT.isNaN() || stdevCT.isInfinite() || stdevCT == 0) 
				{
					return;	// can not remove outlier;
				}
				removeOutlier();
			}
		}
		else
		{
			// No usable Ct at all; SampleGroup skips filtered entities.
			isFiltered = true;
		}
	}
	
	/**
	 * Flags at most one well, the one farthest from the mean, and only if it passes both the
	 * Grubbs bound and the absolute distance rule; the mean and deviation are then recomputed
	 * without it.
	 */
	void removeOutlier()
	{
		ArrayList<Well> ctList = new ArrayList<>();
		double maxDiff=0;
		Well wellOfMaxDiff=null;
		
		
		for (Well well : wells)
		{
			if (!well.isIncluded())
				continue;
			
			ctList.add(well);
			if (Math.abs(well.adjustedCT-averageCT) > maxDiff)
			{
				maxDiff = Math.abs(well.adjustedCT-averageCT);
				wellOfMaxDiff = well;
			}
		}
		// Counts only wells still included, which may be fewer than the values used for the mean
		// when includeMaxCT kept undetermined values.
		if (ctList.size() < 3) return;
		
		Double criticalVal = sampleSize2CriticalValue.get(ctList.size());
		
		if (criticalVal == null)	// size > 40
		{
			try
			{
				TDistributionImpl tDist = new TDistributionImpl(ctList.size() - 2);	// PARMS: degree of freedom
				double t, critical;			
				t = tDist.inverseCumulativeProbability(0.025/ctList.size());
				critical = Math.sqrt(t*t/(ctList.size()-2+t*t));
				criticalVal = (ctList.size()-1) * critical / Math.sqrt(ctList.size());
				sampleSize2CriticalValue.put(ctList.size(), criticalVal);
			}
			catch (MathException e)
			{
				e.printStackTrace();
			}
		}
		
		// Both conditions must hold, so a large standardized distance alone is not enough when the
		// absolute gap is below OUTLIER_RULE_025.
		if (Math.abs(wellOfMaxDiff.adjustedCT-averageCT)/stdevCT > criticalVal
					&& Math.abs(wellOfMaxDiff.adjustedCT - averageCT) >= DACommons.OUTLIER_RULE_025)
		{
			wellOfMaxDiff.flag = DACommons.OMIT_FLAG.EXCLUDED_OUTLIER;
			ctList.remove(wellOfMaxDiff);
			double[] includedCTs = new double[ctList.size()];
			int i = 0;
			for (Well well : ctList)
			{
				includedCTs[i++] = well.adjustedCT;
			}
			averageCT = StatUtils.mean(includedCTs);
			stdevCT = Math.sqrt(StatUtils.variance(includedCTs));	// sample standard deviation are (n-1)
		}
	}
	
	public void setSampleOmittedFlag()
	{
		for (Well well : wells)
		{
			well.flag = DACommons.OMIT_FLAG.SAMPLE_OMITTED;
		}
	}
	
	public void setAssayOmittedFlag()
	{
		for (Well well : wells)
		{
			well.flag = DACommons.OMIT_FLAG.ASSAY_OMITTED;
		}
	}
}
