/*
 * Records one well's plate, assay, sample, position and measured Ct. The analysis rewrites
 * adjustedCT and flag, and a well counts as included only while its flag is INCLUDED.
 */
package data;

import util.DACommons;
import util.WellPosition;

public class Well
{
	public FileCardPlate plate;
	public String assayName, sampleName;
	public WellPosition wellPos;
	public double ctValue;
	
	/**
	 * adjustedCT is the ctValue as changed by the analysis rules
	 */
	public double adjustedCT;	
	public DACommons.OMIT_FLAG flag = DACommons.OMIT_FLAG.INCLUDED;
	
	public Well(FileCardPlate plate, String assay, String sample, WellPosition wellPos, double ctValue)
	{
		this.plate = plate;
		assayName = assay;
		sampleName = sample;
		this.wellPos = wellPos;
		this.ctValue = ctValue;
	}
	
	public boolean isIncluded()
	{
		return (flag == DACommons.OMIT_FLAG.INCLUDED);
	}
}
