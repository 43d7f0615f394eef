/*
 * Gathers a group's samples and, per assay name, the 2^-dCt values and mean Ct values of the
 * group's entities, plus fold changes and p-values keyed by assay name. collectEntitiesInGroup
 * clears all the per-assay maps before refilling them, so p-values must be set after it runs.
 * adjustPvaluesBH then rewrites the adjusted values in place, and getPvalue returns null for an
 * assay with no entry.
 */
package data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A subject groups the properties of a group in an experiment which can take multiple samples
 *
 */
public class SampleGroup implements Comparable
{	
	public String name;
	public List<IndividualSample> samples;
	/**
	 * All samples in the group, 1 assay with n wells
	 */
	public HashMap<String, List<Double>> assayTO2toMinusDCT;
	public HashMap<String, List<Double>> assayTOmeanCT;
	public HashMap<String, Double> foldChanges;
	private HashMap<String, PvalueObj> pvalues;
	
	class PvalueObj implements Comparable
	{
		String assayName;
		Double rawPvalue, adjPvalue;
		
		public PvalueObj(String assayName, Double rawPvalue)
		{
			this.assayName = assayName;
			this.rawPvalue = rawPvalue;
			// The adjusted value starts equal to the raw one, so a lone p-value reads back
			// unchanged after adjustment.
			adjPvalue = rawPvalue;
		}
		@Override
		public int compareTo(Object another)
		{
			PvalueObj pvalueObj = (PvalueObj)another;
			// Null raw values sort before any number.
			if (rawPvalue == null && pvalueObj.rawPvalue == null)
				return 0;
			else if (rawPvalue == null && pvalueObj.rawPvalue != null)
				return -1;
			else if (rawPvalue != null && pvalueObj.rawPvalue == null)
				return 1;

			return rawPvalue.compareTo(pvalueObj.rawPvalue);
		}
	}
	
	public SampleGroup(String group)
	{
		this.name = group;
		samples = new ArrayList<IndividualSample>();
		assayTO2toMinusDCT = new HashMap<>();
		assayTOmeanCT = new HashMap<>();
		foldChanges = new HashMap<>();
		pvalues = new HashMap<>();
	}
	
	public void delete()
	{
		samples.clear();
		assayTO2toMinusDCT.clear();
		assayTOmeanCT.clear();
		foldChanges.clear();
		pvalues.clear();
	}
	
	public void addSample(IndividualSample sample)
	{
		samples.add(sample);
	}
	
	public void removeSample(IndividualSample sample)
	{
		samples.remove(sample);
	}
	
	public boolean isEmpty()
	{
		return samples.isEmpty();
	}

	public void removePvalues(String assayFullName)
	{
		pvalues.remove(assayFullName);
	}
	
	public void setRawPvalue(String assayFullName, Double pvalue)
	{
		pvalues.put(assayFullName, new PvalueObj(assayFullName, pvalue));
	}
	
	public Double getPvalue(String assayFullName, boolean corrected)
	{
		PvalueObj obj = pvalues.get(assayFullName);
		if (obj == null)
			return null;
		if (corrected)
			return obj.adjPvalue;
		else
			return obj.rawPvalue;
	}
	
	public void adjustPvaluesBH()
	{
		List<PvalueObj> sortedRaws= new ArrayList<>(pvalues.values());
		// A null raw p-value is no test, so it is neither counted in n nor adjusted.
		sortedRaws.removeIf(p -> p.rawPvalue == null);
		
		Collections.sort(sortedRaws);
		int n = sortedRaws.size();	// n is the number of the pvalues
		// The largest p-value keeps its raw value.
		for (int i=n-2; i>=0; i--)
		{
			// Benjamini-Hochberg step-up: each value becomes min(p*n/rank, 1), capped by the next
			// larger adjusted value so the order is kept; e.g. sorted 0.01, 0.03, 0.04 with n=3
			// keep 0.04, then 0.03 becomes min(0.04, 0.045) = 0.04, then 0.01 becomes min(0.04,
			// 0.03) = 0.03.
			sortedRaws.get(i).adjPvalue = 
					Math.min(sortedRaws.get(i+1).adjPvalue, Math.min(sortedRaws.get(i).adjPvalue*n/(i+1), 1));
		}
	}
	
	/**
	 * @param entityList
	 */
	public void collectEntitiesInGroup(List<AssaySampleEntity> entityList)
	{
		assayTO2toMinusDCT.clear();
		assayTOmeanCT.clear();
		foldChanges.clear();
		pvalues.clear();
		for (AssaySampleEntity entity : entityList)
		{
			
			//get the 2^-dCt of entity:
			if (entity.isFiltered)
				continue;	// all values of the entity are omitted or undetermined	
			// Each kept entity appends one value to both lists of its assay in the same pass, so
			// the two lists stay index-aligned and their length is the number of unfiltered
			// entities.
			List<Double> twoToMinusDCTlist = assayTO2toMinusDCT.get(entity.assayName);
			if (twoToMinusDCTlist == null)
			{
				twoToMinusDCTlist = new ArrayList<Double>();
				assayTO2toMinusDCT.put(entity.assayName, twoToMinusDCTlist);
			}
			// E.g. a dCT of 3 gives 2^-3 = 0.125.
			twoToMinusDCTlist.add(Math.pow(2, -entity.dCT));

			List<Double> ctList = assayTOmeanCT.get(entity.assayName);
			if (ctList == null)
			{
				ctList = new ArrayList<Double>();
				assayTOmeanCT.put(entity.assayName, ctList);
			}
			ctList.add(entity.averageCT);
		}
	}
	
	public String toString()
	{
		return name;	
	}
	
	public boolean equalByName(SampleGroup obj)
	{
		// Exact, case-sensitive match, unlike compareTo, which ignores case.
		return name.equals(obj.name);
	}
	
	@Override
	public int compareTo(Object anotherGroup)
	{
		SampleGroup group = (SampleGroup)anotherGroup;
		return name.compareToIgnoreCase(group.name);
	}
}
