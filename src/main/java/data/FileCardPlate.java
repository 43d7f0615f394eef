/*
 * Holds one data file with the wells read from it and a sorted, duplicate-free set of control
 * names; wells and controls are only appended, and the plate counts as empty while it has no
 * wells.
 */
package data;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class FileCardPlate
{
	public File dataFile;
	private SortedSet<String> controls;

	public ArrayList<Well> wells;
	
	public FileCardPlate(File dataFile)
	{
		this.dataFile = dataFile;
		wells = new ArrayList<Well>();
		controls = new TreeSet<>();
	}
	
	public File getDataFile()
	{
		return dataFile;
	}
	
	/**
	 * Returns the live set, so changes made by callers reach the plate.
	 */
	public Set<String> getControls()
	{
		return controls;
	}
	public void addControl(String controlName)
	{
		controls.add(controlName);
	}
	
	public ArrayList<Well> getWells()
	{
		return wells;
	}	
	public void addWell(Well well)
	{
		wells.add(well);
	}
	public boolean isEmpty()
	{
		return wells.isEmpty();
	}
	
}
