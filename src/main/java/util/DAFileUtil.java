/*
 * Turns qPCR result files of several text layouts into FileCardPlate objects holding Well records
 * (assay or target, sample, position, Ct), and rebuilds a Study from a saved study table.
 * loadDataFile scans the leading lines to pick a format and a delimiter, then reopens the file
 * through the matching format loader. loadCtDataFile checks only the first non-blank line, then
 * tries header detection before falling back to the assay-by-sample matrix loader. The
 * header-driven loaders map column indices from a header row, turn qualifying data rows into
 * wells, skip NTC rows and record endogenous controls on the plate, often also through
 * retrieveEndoControls.
 */
package util;

import client.DataAssistFrame;

import data.Assay;
import data.AssaySampleEntity;
import data.FileCardPlate;
import data.IndividualSample;
import data.SampleGroup;
import data.Study;
import data.Well;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Holds only static members, so its loaders share nothing but DEFAULT_CHARSET, and each one opens
 * and closes its own reader on the file it is given.
 */
public class DAFileUtil {
	/**
	 * ISO-8859-1 maps every byte to exactly one char, so the raw bytes survive decoding and can
	 * later be re-read as UTF-8 to compare Ct headers that were written in UTF-8.
	 */
	static String DEFAULT_CHARSET = "ISO-8859-1";
	 /* read a provided SDS, RQ-study, GEO series or OpenArray data file   */
	
	 
	public static FileCardPlate loadDataFile (File dataFile) throws IOException
	{
		// Detection needs both a format and a delimiter; the loop keeps reading until both are
		// set, a header row forces a break, or the file ends.
		DACommons.FILE_FORMAT format = DACommons.FILE_FORMAT.UNKNOWN;
		String delim = null, line = null;
		BufferedReader	reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		// Version banner lines set only the format, while header rows set the delimiter and break.
		// The GEO and OpenArray markers set both, so the loop condition stops right after them.
		while ((line = reader.readLine()) != null && (format == DACommons.FILE_FORMAT.UNKNOWN || delim==null)) {
			// Header rows are tested before the version banners, so a header reached while the
			// format is still UNKNOWN ends the scan with only a delimiter; dispatch then sends the
			// file to load_Assay_Sample_CT.
			if (line.matches("^Well *,.+") || line.matches("^# *,.+") || line.matches("^Plate,.+Well,.+")
					|| line.matches("^Experiment Name *,Well *,.+")|| line.matches("^Position,Flag,.+")) { 		// detect .csv file
				// For example "Well,Sample Name,Detector,Task,Ct" matches "^Well *,.+" and selects
				// comma splitting.
				delim = ",";
				// An earlier v1.x banner is refined by the shape of this header. "Plate,Plate
				// ID,Well,..." means an RQ study and any other header means AQ, so the unrefined
				// v1.x value never reaches dispatch together with a delimiter.
				if (format == DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4) {
					if (line.matches("^Plate,.+Well,.+"))
						format = DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4_RQ;
					else
						format = DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4_AQ;
				}
				else if (format == DACommons.FILE_FORMAT.SDS_2_0_1 && line.matches("^Experiment Name *,Well *,.+")) 
					format = DACommons.FILE_FORMAT.SDS_2_0_1_RQSTUDY;
				// Stops at the first header row. An SDS 2.0 banner followed by a plain "Well,..."
				// header keeps SDS_2_0_1 and goes to load_SDS_2_0_1.
				break;
			}
			else if (line.matches("^Well *\t.+")||line.matches("^# *\t.+") || line.matches("^Plate\t.+Well\t.+")
					|| line.matches("^Experiment Name *\tWell *\t.+")|| line.matches("^Position\tFlag\t.+")) {		// detect .txt file
				// Same rules as the comma branch above, applied to tab-separated headers such as
				// "Well\tSample Name\tDetector\tCt".
				delim = "\t";
				if (format == DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4) {
					if (line.matches("^Plate\t.+Well\t.+"))
						format = DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4_RQ;
					else
						format = DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4_AQ;
				}
				else if (format == DACommons.FILE_FORMAT.SDS_2_0_1 && line.matches("^Experiment Name *\tWell *\t.+"))
					format = DACommons.FILE_FORMAT.SDS_2_0_1_RQSTUDY;
				// Ends the scan at the first tab-separated header row.
				break;
			}
			else if (line.matches(".*SDS\\s+2\\.2\\.2\\s+AQ\\s+Results.*")
					|| line.matches(".*SDS\\s+2\\.[34]\\s+AQ\\s+Results.*")
					|| line.matches(".*SDS\\s+2\\.3\\s+Absolute\\s+Quantification\\s*Results.*"))  // SDS file
				format = DACommons.FILE_FORMAT.SDS_2_2OR3OR4_AQ;
			else if (line.matches(".*7000\\s*SDS\\s*v1\\.1.*") || line.matches(".*SDS\\s*v1\\.[234].*")
					|| line.matches(".*7000\\s*RQ\\s*Study.*"))  // SDS v1.x file
				format = DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4;
			else if (line.matches(".*SDS\\s*2\\.2\\.2\\s*RQ\\s*Results.*"))  // SDS file
				format = DACommons.FILE_FORMAT.SDS_2_2_2_RQ;
			else if (line.matches(".*SDS\\s+2\\.3\\s+RQ\\s+Results.*") || line.matches(".*SDS\\s+2\\.4\\s+RQ\\s+Results.*")) // SDS file
				format = DACommons.FILE_FORMAT.SDS_2_3OR4_RQ;
			else if (line.trim().matches("\\[Results\\]"))    ///    SDS 2.0 .txt files
				format= DACommons.FILE_FORMAT.SDS_2_0_1;
			else if (line.matches("^!Series_title\t.*"))			// GEO_Series .txt file
			{
				// GEO series matrices are tab separated, so the delimiter is fixed here instead of
				// coming from a header row.
				format = DACommons.FILE_FORMAT.GEO_SERIES_FILE;
				delim = "\t";
			}
			else if (line.matches(".*VersionInfo\\.ProductName.*")) {
				// OpenArray files are parsed by CSVFileReader, so this delimiter only satisfies
				// the loop condition and dispatch.
				format = DACommons.FILE_FORMAT.OPEN_ARRAY_FILE;
				delim = ",";
			}
		}
		// The reader is closed before dispatch; every loader reopens the file and parses it again
		// from the first line.
		reader.close();
		// A file with no recognised banner and no header, or with a banner but no header row, is
		// treated as an assay-by-sample Ct matrix.
		if (format == DACommons.FILE_FORMAT.UNKNOWN || delim == null)
			return load_Assay_Sample_CT(dataFile);
		if (format == DACommons.FILE_FORMAT.SDS_2_2OR3OR4_AQ)         //   SDS 2.2, 2.3 or 2.4 AQ file
			return load_SDS_2_2OR3OR4_AQ(dataFile,delim);
		else if (format == DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4_AQ) //   SDS v1.1 - v1.4 AQ file
			return load_SDS_1_1OR2OR3OR4_AQ(dataFile,delim);
		else if (format == DACommons.FILE_FORMAT.SDS_2_3OR4_RQ)	    //   RQ file v2.3/2.4
			return load_SDS_2_3OR4_RQ(dataFile,delim);
		else if (format == DACommons.FILE_FORMAT.SDS_2_2_2_RQ)			   //   RQ file v2.2.2
			return load_SDS_2_2_2_RQ(dataFile,delim);
		else if (format == DACommons.FILE_FORMAT.SDS_2_0_1)		   //   SDS 2.0 .txt format
			return load_SDS_2_0_1(dataFile,delim);
		else if (format == DACommons.FILE_FORMAT.SDS_2_0_1_RQSTUDY)   //   RQ study file SDS 2.0 .txt format
			return load_SDS_2_0_1_RQSTUDY(dataFile,delim);
		else if (format == DACommons.FILE_FORMAT.SDS_1_1OR2OR3OR4_RQ)  //   RQ study file SDS 1.1-1.4
			return load_SDS_1_1OR2OR3OR4_RQ( dataFile, delim);
		else if (format == DACommons.FILE_FORMAT.GEO_SERIES_FILE)
			return load_GEO_Series( dataFile, delim);
		else if (format == DACommons.FILE_FORMAT.OPEN_ARRAY_FILE)
			return load_OpenArray_File(dataFile);
		// Reached only when the detected format has no branch in this chain.
		return null;
	}
	
	/* read a Ct data file, detecting OpenArray and GEO series files by their first non-empty line */
	public static FileCardPlate loadCtDataFile (File dataFile) throws IOException
	{
		// Read only as far as the first non-blank line, which decides between the OpenArray, GEO
		// and generic paths.
		BufferedReader	reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		// An empty or all-blank file leaves line null, so neither marker test applies and it goes
		// straight to the generic loader.
		String line = reader.readLine();
		while (line != null && line.trim().isEmpty())          // skip leading blank lines
			line = reader.readLine();
		// Closed before any loader runs, because each loader opens the file again.
		reader.close();
		if (line != null && line.matches(".*VersionInfo\\.ProductName.*"))
			return load_OpenArray_File(dataFile);
		if (line != null && line.matches("^!Series_title\t.*"))
			return load_GEO_Series(dataFile, "\t");
		// Header-driven parsing comes first. If no line holds a recognised sample header, that
		// loader adds no wells, and the isEmpty test below then hands the file to the matrix
		// loader.
		FileCardPlate ccPlate = loadABRealTimeqPCRFile(dataFile);
		if (ccPlate.isEmpty())                                 // fall back to assay/sample Ct table
			ccPlate = load_Assay_Sample_CT(dataFile);
		return ccPlate;
	}
	
	// SDS v1.1 - v1.4 AQ file
	public static FileCardPlate load_SDS_1_1OR2OR3OR4_AQ (File dataFile, String delim) throws IOException
	{
		// Reads a v1.x AQ export: the well position always sits in column 0, a "Well" header maps
		// the other columns, and later rows become wells.
		String line = null;
		FileCardPlate ccPlate = new FileCardPlate(dataFile);
		BufferedReader	reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		// iFlag stays 1 until the header row is seen, so preamble lines that happen to start with
		// a number are not read as data.
		int iPositionIdx=0,iSampleLabelIdx=-1, iDetectorIdx=-1, iCtIdx=-1,iTaskIdx=-1,iFlag=1;
		while ((line =  reader.readLine()) != null) {
			if(line.trim().isEmpty()) continue;
			// String.split drops trailing empty fields, so a row that ends in blank cells is
			// shorter than the header, which is why every index is checked against items.length.
			String[] items = line.split(delim);
			// The header is found case-insensitively, so "Well" and "WELL" both start the column
			// mapping.
			if (line.toUpperCase().startsWith("WELL")) {
				iFlag = 0;
				for (int i = 0; i < items.length; i++) {
					String item = items[i].trim().toUpperCase();
					// Prefix tests accept variants such as "Sample Name" or "Detector Name", while
					// Ct must be exactly "CT" after upper-casing, so a column like "Ct Mean" is
					// not taken.
					if (item.startsWith("SAMPLE"))  // sample name
						iSampleLabelIdx = i;
					else if (item.startsWith("DETECTOR"))
						iDetectorIdx = i;
					else if (item.startsWith("TASK"))
						iTaskIdx = i;
					else if (item.equals("CT"))     // Ct column
						iCtIdx = i;
				}
				// Task is optional; sample, detector and Ct are required, and missing any of them
				// aborts the whole file with an IOException whose message is meant for the user.
				if (iSampleLabelIdx == -1 || iDetectorIdx == -1 ||  iCtIdx == -1)      // invalid data
					throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
							"Verify that the file contains all required columns.");
			}
			else if (iFlag == 0 && items[0].trim().matches("^[a-zA-Z]?[0-9]+")) {
				// Reached only for rows whose first cell is an optional letter followed by digits,
				// such as "A1" or "12". Rows that lack a sample, detector or Ct cell are dropped
				// silently.
				if (iSampleLabelIdx < items.length && ! items[iSampleLabelIdx].trim().isEmpty() &&  iDetectorIdx < items.length && !items[iDetectorIdx].trim().isEmpty()
						&& iCtIdx < items.length && ! items[iCtIdx].trim().isEmpty()) {
					Well well = null;
					// The task column is used only when it was found at an index above 0 and the
					// row actually has a value there.
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty())  
					{
						String task =  items[iTaskIdx].trim();
						// NTC rows produce no well at all, while endogenous-control rows still
						// become ordinary wells after their detector is registered as a control.
						if (task.equalsIgnoreCase("NTC"))          // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control") || task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iDetectorIdx].trim());
						}
					}
					double ct = 0;
					// The test is case-insensitive but not trimmed. Any other text goes to
					// Double.valueOf, which throws NumberFormatException instead of IOException.
					if (items[iCtIdx].equalsIgnoreCase("UNDETERMINED")) 
						ct = DACommons.UNDETERMINED_CT;
					else
						ct=Double.valueOf(items[iCtIdx]); 
					// The detector column becomes the assay name of the well.
					well = new Well( ccPlate,  items[iDetectorIdx].trim(), items[iSampleLabelIdx].trim(), new WellPosition(items[iPositionIdx].trim()), ct);
					ccPlate.addWell(well);
				}
			}
		}
		reader.close();
		return ccPlate;
	}
	
	// AQ SDS 2.2, 2.3 or 2.4 file
	public static FileCardPlate load_SDS_2_2OR3OR4_AQ (File dataFile, String delim) throws IOException
	{
		// Reads SDS 2.2 to 2.4 AQ exports: a "Sample Information", "Well" or "Position" line arms
		// data reading, and only the "Well" or "Position" lines map columns.
		String line = null;
		FileCardPlate ccPlate = new FileCardPlate(dataFile);
		BufferedReader	reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		int iPositionIdx=0, iSampleLabelIdx=-1, iDetectorIdx=-1, iCtIdx=-1, iTaskIdx=-1, iFlag=1;
		while ((line =  reader.readLine()) != null) {
			if (line.trim().isEmpty()) continue;
			String[] items = line.split(delim);
			// A "Sample Information" banner arms data reading without mapping any columns, so data
			// rows are expected only after a column header.
			if (line.toUpperCase().startsWith("SAMPLE INFORMATION")||line.toUpperCase().startsWith("WELL")||line.toUpperCase().startsWith("POSITION"))
				iFlag = 0; // start of sample info
			// Either name is accepted for the first header cell; the position column itself stays
			// fixed at index 0.
			if (line.toUpperCase().startsWith("WELL")||line.toUpperCase().startsWith("POSITION")) {
				for (int i = 0; i < items.length; i++) {
					String item = items[i].trim().toUpperCase();
					if (item.startsWith("SAMPLE"))  // sample name
						iSampleLabelIdx = i;
					else if (item.startsWith("DETECTOR"))
						iDetectorIdx = i;	
					else if (item.startsWith("TASK"))       // task column
						iTaskIdx = i;
					else if (item.equals("CT"))     // Ct column 
						iCtIdx = i;
				}
				if (iSampleLabelIdx == -1 || iDetectorIdx == -1 || iCtIdx == -1)      // invalid data
					throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
							"Verify that the file contains all required columns.");
			}
			else if (iFlag == 0 && items[0].trim().matches("^[a-zA-Z]?[0-9]+")) {
				// Same row filter as the v1.x loader: required cells must exist and be non-blank,
				// and the position is taken from column 0.
				if (iSampleLabelIdx < items.length && ! items[iSampleLabelIdx].trim().isEmpty() &&  iDetectorIdx < items.length && !items[iDetectorIdx].trim().isEmpty()
						&& iCtIdx < items.length && ! items[iCtIdx].trim().isEmpty()) {
					Well well = null;
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty()) {
						String task =  items[iTaskIdx].trim();
						if (task.equalsIgnoreCase("NTC"))        // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control") || task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iDetectorIdx].trim());
						}
					}
					double ct = 0;
					
					// "UNDETERMINED" in any case maps to the sentinel; anything else must parse as
					// a number.
					if (items[iCtIdx].equalsIgnoreCase("UNDETERMINED"))  ct = DACommons.UNDETERMINED_CT;
						else ct = Double.valueOf(items[iCtIdx]);
					well = new Well( ccPlate, items[iDetectorIdx].trim(), items[iSampleLabelIdx].trim(), new WellPosition(items[iPositionIdx].trim()), ct);
					ccPlate.addWell(well);
				}
			}
		}
		reader.close();
		return ccPlate;
	}
	
	// this function reads columns labeled "Pos", "Sample", "Detector", "Task", "Ct" and "Omit"
	public static FileCardPlate load_SDS_2_3OR4_RQ(File dataFile, String delim) throws IOException  //   RQ file SDS 2.3/2.4 only
	{
		// Reads SDS 2.3/2.4 RQ exports whose header row starts with "#" and names a "Pos" column;
		// rows marked Omit=TRUE are excluded.
		String line = null;
		FileCardPlate ccPlate = new FileCardPlate(dataFile);
		BufferedReader	reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		// The position defaults to column 0 and moves only if the header has a cell equal to
		// "POS".
		int iPositionIdx=0,iSampleLabelIdx=-1, iDetectorIdx=-1, iCtIdx=-1, iTaskIdx=-1, iOmitIdx=-1, iFlag=1;
		while ((line =  reader.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			String[] items = line.split(delim);
			// A "#" line both arms data reading and holds the column headers.
			if (line.startsWith("#"))
				iFlag = 0;
			if (line.startsWith("#")) {
				for (int i = 0; i < items.length; i++) {
					String item = items[i].trim().toUpperCase();

					// This is a separate if, not part of the else-if chain, but "POS" cannot match
					// any later prefix, so one cell never sets two indices.
					if (item.equals("POS"))
						iPositionIdx = i;
					if (item.startsWith("SAMPLE"))  // sample name
						iSampleLabelIdx = i;
					else if (item.startsWith("DETECTOR"))
						iDetectorIdx = i;
					else if (item.startsWith("TASK"))
						iTaskIdx = i;
					else if (item.equals("CT"))     // Ct column
						iCtIdx = i;
					else if (item.startsWith("OMIT"))  // omitted flag
						iOmitIdx = i;
				}
				if (iSampleLabelIdx == -1 || iDetectorIdx == -1 || iCtIdx == -1)      // invalid data
					throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
									"Verify that the file contains all required columns.");
			}
			else if (iFlag == 0 && items[0].trim().matches("^[a-zA-Z]?[0-9]+")) {
				// Besides the required cells, a row is dropped when its Omit cell reads TRUE in
				// any case; any other Omit value, or a missing cell, keeps the row.
				if (iSampleLabelIdx < items.length && ! items[iSampleLabelIdx].trim().isEmpty() &&  iDetectorIdx < items.length && !items[iDetectorIdx].trim().isEmpty()
						&& iCtIdx < items.length && ! items[iCtIdx].trim().isEmpty()
						&& ! (iOmitIdx > 0 && iOmitIdx < items.length && items[iOmitIdx].trim().equalsIgnoreCase("TRUE"))) {
					Well well = null;
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty()) {
						String task =  items[iTaskIdx].trim();
						if (task.equalsIgnoreCase("NTC"))          // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control") || task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iDetectorIdx].trim());
						}
					}
					double ct = 0;
					if (items[iCtIdx].equalsIgnoreCase("UNDETERMINED")) ct = DACommons.UNDETERMINED_CT;
						else  ct=Double.valueOf(items[iCtIdx]); 
					// The detector column is stored as the assay name, and the position comes from
					// the "Pos" column or from column 0.
					well = new Well( ccPlate,  items[iDetectorIdx].trim(), items[iSampleLabelIdx].trim(), new WellPosition(items[iPositionIdx].trim()), ct);
					ccPlate.addWell(well);
				}
			}
		}
		reader.close();
		return ccPlate;
	}
	
	
	/**
	 * Reads SDS 2.2.2 RQ exports whose header row starts with "Well"; the match is case-sensitive,
	 * unlike the AQ loaders.
	 */
	public static FileCardPlate load_SDS_2_2_2_RQ(File dataFile, String delim) throws IOException //   RQ file SDS 2.2.2 only
	{
		String line = null;
		FileCardPlate ccPlate = new FileCardPlate(dataFile);
		BufferedReader	reader= new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ),DEFAULT_CHARSET));
		// Position is fixed at column 0, and iFlag turns on data reading once the header row is
		// seen.
		int iPositionIdx=0, iSampleLabelIdx=-1, iDetectorIdx=-1, iCtIdx=-1,  iFlag=1;
		int iTaskIdx = -1;
		while ((line =  reader.readLine()) != null) {
			if (line.trim().isEmpty())
				continue;
			String[] items = line.split(delim);
			if (line.startsWith("Well")) {
				iFlag = 0;
				for (int i = 0; i < items.length; i++) {
					String item = items[i].trim().toUpperCase();
					if (item.startsWith("SAMPLE"))  // sample name
						iSampleLabelIdx = i;
					else if (item.startsWith("DETECTOR"))
						iDetectorIdx = i;
					else if (item.startsWith("TASK"))
						iTaskIdx = i;
					else if (item.equals("CT"))     // Ct column
						iCtIdx = i;
				}
				if (iSampleLabelIdx == -1 || iDetectorIdx == -1 || iCtIdx == -1)      // invalid data
					throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
							"Verify that the file contains all required columns.");
			}
			else if (iFlag == 0 && items[0].trim().matches("^[a-zA-Z]?[0-9]+")) {
				// The row filter matches the other SDS loaders: required cells present and
				// non-blank, first cell shaped like a well position.
				if (iSampleLabelIdx < items.length && ! items[iSampleLabelIdx].trim().isEmpty() &&  iDetectorIdx < items.length && !items[iDetectorIdx].trim().isEmpty()
						&& iCtIdx < items.length && ! items[iCtIdx].trim().isEmpty()) {
					Well well = null;
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty())  
					{
						String task =  items[iTaskIdx].trim();
						if (task.equalsIgnoreCase("NTC"))          // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control") || task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iDetectorIdx].trim());
						}
					}
					double ct = 0;
					if (items[iCtIdx].equalsIgnoreCase("UNDETERMINED")) ct = DACommons.UNDETERMINED_CT;
						else  ct=Double.valueOf(items[iCtIdx]); 
					// The detector becomes the assay name, and NTC rows have already left the loop
					// by this point.
					well = new Well( ccPlate, items[iDetectorIdx].trim(), items[iSampleLabelIdx].trim(), new WellPosition(items[iPositionIdx].trim()), ct);
					ccPlate.addWell(well);
				}
			}
		}
		reader.close();
		return ccPlate;
	}
	
	// SDS 2.0 txt format
	public static FileCardPlate load_SDS_2_0_1( File dataFile, String delim ) throws IOException {
		// Reads SDS 2.0 exports: "[Results]" arms data reading, a "Well" row maps Sample Name,
		// Target Name, Task and Ct, and every line is also scanned for control declarations.
		String line = null;
		FileCardPlate ccPlate = new FileCardPlate( dataFile );
		BufferedReader reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		int iSampleLabelIdx=-1, iCtIdx=-1, iFlag=1, iDetecIdx=-1;      // iFlag is to indicate if this line is amplification data line
		int iTaskIdx = -1;
		// Round-tripping the literal through UTF-8 yields the same text; it is compared with each
		// header cell after that cell is re-decoded below.
		String header_prefix = new String("C\u0442".getBytes("UTF-8"),"UTF-8");
		while ((line =  reader.readLine()) != null) {
			if(line.trim().isEmpty()) continue;
			String[] items = line.split(delim);
			// Only the "[Results]" section counts as data, though the "Well" header may appear
			// before or after this marker.
			if(line.trim().matches("\\[Results\\]"))
				iFlag = 0;
			else if (line.toUpperCase().startsWith("WELL")) {
				String header = null;			
				for ( int i =0; i< items.length; i++ ) {
					// The chars read as ISO-8859-1 are turned back into their original bytes and
					// decoded as UTF-8, so a header written as multi-byte UTF-8 becomes comparable
					// with header_prefix.
					header = new String (items[i].trim().getBytes(DEFAULT_CHARSET), "UTF-8");
					// The plain upper-cased copy serves the name tests and the ASCII "CT"
					// spelling.
					String header_upper = items[i].trim().toUpperCase();
					if ( header_upper.startsWith("SAMPLE NAME"))
						iSampleLabelIdx = i;
					else if( header_upper.startsWith("TARGET NAME"))
						iDetecIdx = i;
					else if( header_upper.startsWith("TASK"))
						iTaskIdx = i;
					else if ( header.equals(header_prefix) || header_upper.equals("CT")) // Ct column
						{
							iCtIdx = i;
						}
					
				}
				// Task is optional; sample name, target name and Ct are required, or the file is
				// rejected.
				if (iSampleLabelIdx == -1 || iDetecIdx==-1 || iCtIdx==-1)      // invalid data
					throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
							"Verify that the file contains all required columns.");
			}
			else if (iFlag == 0 && items[0].matches("^[A-Z]?\\d+")) {
				// The position cell is tested untrimmed and only upper-case letters are allowed,
				// for example "B12" but not "b12"; the position comes from column 0.
				if (iSampleLabelIdx < items.length && ! items[iSampleLabelIdx].trim().isEmpty()   
						&&  iDetecIdx < items.length && !items[iDetecIdx].trim().isEmpty()
						&& iCtIdx < items.length && !items[iCtIdx].trim().isEmpty()) {
					Well well = null;
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty()) {
						String task =  items[iTaskIdx].trim();
						if (task.equalsIgnoreCase("NTC"))        // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control") || task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iDetecIdx].trim());
						}
					}
					double ct = 0;
					if (items[iCtIdx].equalsIgnoreCase("UNDETERMINED")) ct = DACommons.UNDETERMINED_CT;
						else ct=Double.valueOf(items[iCtIdx]); 
					// The target name becomes the assay name of the well.
					well = new Well( ccPlate, items[iDetecIdx].trim(), items[iSampleLabelIdx].trim() ,  new WellPosition(items[0].trim()), ct );
					ccPlate.addWell(well);
				}
			}
				// Runs for every non-blank line that did not leave the loop through an NTC
				// continue, so a control declaration anywhere in the file adds controls.
				retrieveEndoControls( ccPlate, line );
		}
		reader.close();
		return ccPlate;
	}
	
	/**
	 * Reads SDS 2.0 RQ study exports: "[Results]" arms data reading, an "Experiment Name" header
	 * maps the well, sample, target, task, omit and Ct columns, and every line is also scanned for
	 * control declarations.
	 */
	public static FileCardPlate load_SDS_2_0_1_RQSTUDY( File dataFile, String delim ) throws IOException {	// RQ study file SDS 2.0 txt format
		String line = null;
		FileCardPlate ccPlate = new FileCardPlate( dataFile );
		BufferedReader reader = new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		// Unlike the plate loaders, the position column is found by header name and is required.
		int iPositionIdx=-1, iSampleLabelIdx=-1, iAssayIdIdx=-1, iCtIdx=-1, iFlag = 1,iTaskIdx = -1,iOmitIdx=-1;  // iFlag is to indicate if this line is amplification data line
		String header_prefix = new String("C\u0442".getBytes("UTF-8"),"UTF-8");
		while ((line =  reader.readLine()) != null) {
			if(line.trim().isEmpty()) continue;
			String[] items = line.split(delim);
		 // Data rows are accepted only after this marker, wherever the "Experiment Name" header
		 // appears.
		 if(line.trim().matches("\\[Results\\]"))
				iFlag = 0;
			else if (line.startsWith("Experiment Name")) {
				String header = null;
				for (int i = 0; i < items.length; i++) {
					// Same byte re-decoding as in load_SDS_2_0_1. Here the Ct column is recognised
					// only through header_prefix, never through a plain "CT".
					header = new String (items[i].trim().getBytes(DEFAULT_CHARSET), "UTF-8");
					String header_upper = items[i].trim().toUpperCase();
					if (header_upper.startsWith("WELL")) // well position
						iPositionIdx = i;
					else if( header_upper.startsWith("SAMPLE"))
						iSampleLabelIdx = i;
					else if (header_upper.startsWith("TARGET"))
						iAssayIdIdx = i;
					else if( header_upper.startsWith("TASK"))
						iTaskIdx = i;
					else if( header_upper.equals("OMITTED"))
						iOmitIdx = i;
					else if (header.equals(header_prefix))
						iCtIdx = i;	    // Ct column
				}
				// All four of position, sample, target and Ct must be present, or the file is
				// rejected.
				if (iSampleLabelIdx == -1 || iAssayIdIdx == -1 || iCtIdx == -1 || iPositionIdx == -1)      // invalid data
					throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
							"Verify that the file contains all required columns.");
			} 
			else if (iFlag == 0 && iPositionIdx < items.length && items[iPositionIdx].matches("^[A-Z]\\d+")) {
				if (iSampleLabelIdx < items.length && ! items[iSampleLabelIdx].trim().isEmpty() 
						&& iAssayIdIdx < items.length && !items[iAssayIdIdx].trim().isEmpty()
						&& iCtIdx < items.length && !items[iCtIdx].trim().isEmpty()) {
					// A row whose Omitted cell reads TRUE is skipped before its task is examined,
					// so an omitted control row does not register its target as a control.
					if ( iOmitIdx > 0 && iOmitIdx < items.length && items[iOmitIdx].trim().equalsIgnoreCase("TRUE") )     // skip omitted wells
					  continue;
					Well well = null;
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty()) {
						String task =  items[iTaskIdx].trim();
						if (task.equalsIgnoreCase("NTC"))        // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control") || task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iAssayIdIdx].trim());
						}
					}
					
					double ct = 0;
					if (items[iCtIdx].equalsIgnoreCase("UNDETERMINED")) ct = DACommons.UNDETERMINED_CT;
						else ct=Double.valueOf(items[iCtIdx]); 
					// The target column supplies the assay name, and the well position comes from
					// the header-mapped column.
					well = new Well( ccPlate, items[iAssayIdIdx].trim(), items[iSampleLabelIdx].trim(), new WellPosition(items[iPositionIdx].trim()), ct ); 
					ccPlate.addWell(well);
				}
			}
				// Every non-blank line that gets past the continue statements above is scanned for
				// control declarations, including the header row.
				retrieveEndoControls( ccPlate, line );
			}
		reader.close();
		return ccPlate;
	}
	
	
	
	
	/**
	 * Reads v1.x RQ study exports with a "Plate, ..., Well, ..." header; rows with any Omit value
	 * are skipped, and control declarations are collected from the lines.
	 */
	public static FileCardPlate load_SDS_1_1OR2OR3OR4_RQ( File dataFile, String delim) throws IOException
	{
		FileCardPlate ccPlate = new FileCardPlate( dataFile );
		BufferedReader reader = new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		int iCtIdx = -1, iSampleLabelIdx=-1,  iPositionIdx=-1, iAssayIdIdx=-1, iOmitIdx = -1, iTaskIdx = -1;
		// Here iFlag is a boolean, true until the header is seen; the other loaders use the
		// integer 1 for the same role.
		boolean iFlag = true;
		String[] items;
		String line = null;
		while ((line =  reader.readLine()) != null) {
			if(line.trim().isEmpty()) continue;
			items = line.split(delim);
			// The header is recognised only when the first cell is exactly "Plate" and the third
			// is exactly "Well", untrimmed.
			if (items[0].matches("Plate") && items.length > 2 && items[2].matches("Well")) {
				iFlag = false;
				for (int i = 0; i < items.length; i++) {
					String item = items[i].trim().toUpperCase();
					if (item.equals("WELL"))                // well position
						iPositionIdx = i;
					else if (item.startsWith("SAMPLE"))      //     sample name
						iSampleLabelIdx = i;
					else if (item.startsWith("DETECTOR"))   //  assay id
						iAssayIdIdx = i;
					else if (item.startsWith("TASK"))       // task column
						iTaskIdx = i;	   
					else if (item.equals("CT"))
						iCtIdx = i;
					else if (item.equals("OMIT"))
						iOmitIdx = i;
				}
				// The position, sample, detector and Ct columns are all required.
				if (iSampleLabelIdx == -1 || iPositionIdx == -1 || iAssayIdIdx == -1 || iCtIdx == -1)      // invalid data
					throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
							  "Verify that the file contains all required columns.");

			} else if (!iFlag && iPositionIdx < items.length && items[iPositionIdx].matches("^[A-Z]\\d+")) {
				if (iSampleLabelIdx < items.length && ! items[iSampleLabelIdx].trim().isEmpty() 
						&& iAssayIdIdx < items.length && !items[iAssayIdIdx].trim().isEmpty()
						&& iCtIdx < items.length && !items[iCtIdx].trim().isEmpty()) {
					// Any non-blank Omit cell skips the row, not only TRUE as in the SDS 2.x
					// loaders.
					if ( iOmitIdx > 0 && iOmitIdx < items.length && !items[iOmitIdx].trim().isEmpty() ) {
						
						continue;
					}
					Well well = null;
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty()) {
					
						String task =  items[iTaskIdx].trim();
						if (task.equalsIgnoreCase("NTC"))        // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control") || task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iAssayIdIdx].trim());
							}
					}
					double ct = 0;
					// Both the full word and any "UNDET" prefix, in any case, map to
					// UNDETERMINED_CT.
					if ( items[iCtIdx].equalsIgnoreCase("UNDETERMINED") || items[iCtIdx].toUpperCase().startsWith("UNDET") ) ct = DACommons.UNDETERMINED_CT;
					else ct = Double.valueOf( items[iCtIdx] );
					well = new Well(ccPlate, items[iAssayIdIdx].trim(), items[iSampleLabelIdx].trim() ,  new WellPosition(items[iPositionIdx].trim()), ct); 
					ccPlate.addWell(well);
				}
			} 
		// Called for each non-blank line that gets past the continue statements, so declaration
		// lines before or after the table add controls.
		retrieveEndoControls( ccPlate, line );	
		}
	reader.close();
	return ccPlate;
   }
	
	/**
	 * Three declaration layouts are recognised, for example "* Endogenous Control(s) = GAPDH,
	 * ACTB". The list is split on single spaces or commas, so ", " produces an empty item, which
	 * is skipped. Lines in any other form are ignored.
	 */
	static void retrieveEndoControls( FileCardPlate ccPlate, String line ) {
		String[] items = null;
		// The patterns are tested with matches, which must cover the whole string, so trimming
		// lets indented lines qualify.
		line = line.trim();
		// For example "Endogenous Control = 18S" takes the second branch, and the prefix removal
		// leaves "18S" as the only item.
		if( line.matches( "\\*\\s+Endogenous Control\\(s\\)\\s+=\\s+.*" ) ) // endo control info of RQ plate
			items = line.replaceAll( "\\*\\s+Endogenous Control\\(s\\)\\s+=\\s+", "" ).split( "[ ,]" );
		else if( line.matches( "Endogenous Control\\s+=\\s+.*" ) )
			items = line.replaceAll( "Endogenous Control\\s+=\\s+", "" ).split( "[ ,]" );
		else if( line.matches( "Endogenous Control,\\s+.*" ) )
			items = line.replaceAll( "Endogenous Control,\\s+", "" ).split( "[ ,]" );
		// items stays null when no pattern matched, which is the usual case for data rows.
		if( items != null && items.length > 0 )
		{
			// Each name goes to addControl as it is; repeats across several declaration lines are
			// passed on as well.
			for( String item: items ) 
				if( !item.trim().isEmpty() ) ccPlate.addControl( item.trim() );
		}
	}

	/* open a study file   */
	public static Study openStudy( File sFile ) throws IOException
	{
		// A study file is a tab-separated export: a banner line, "Key: value" settings, a "File
		// Name" header, then one row per well.
		BufferedReader reader = new BufferedReader (new InputStreamReader(new FileInputStream( sFile ), DEFAULT_CHARSET));
		String line = reader.readLine();
		// A missing or wrong banner shows an error dialog and returns null instead of throwing, so
		// callers must check for null.
		if( line == null || line.indexOf( "DataAssist Software v" ) < 0 )
		{
			reader.close();
			JOptionPane.showMessageDialog( DataAssistFrame.getDataAssistFrame(), sFile.getName() + " has incorrect data format.", "Error", JOptionPane.ERROR_MESSAGE );
			return null;
		}
		// Groups wells by the file name in column 0, so rows from the same source file share one
		// FileCardPlate.
		HashMap<String,FileCardPlate> name2plate = new HashMap<String,FileCardPlate>();
		Study study = new Study();
		String items[] = null;
		boolean iFlag = true;
		while ((line =  reader.readLine()) != null) {
			if(line.trim().isEmpty()) continue;
			// The "File Name" header row itself is skipped; it only switches the parser from
			// settings to well rows.
			if ( line.startsWith( "File Name" ) ) {
				iFlag = false;
				continue;
			}
			// Before the "File Name" line, each line is a "Key: value" setting. All the text after
			// the first colon is kept, and a line with no colon throws
			// ArrayIndexOutOfBoundsException.
			if( iFlag )
			{
				String value = line.split( ":", 2 )[1].trim();
				// Yes/No settings are true only for the exact text "Yes".
				if ( line.startsWith( "Study:" ) ) study.name = value;
				else if ( line.startsWith( "Description:" ) ) study.description = value;
				else if ( line.startsWith( "Maximum allowable CT value:" ) ) study.ctDetectionThreshold = Double.valueOf(value);
				else if ( line.startsWith( "Include max CT values in calculations:" ) ) study.includeMaxCT = value.equals( "Yes" );
				else if ( line.startsWith( "Exclude outliers among replicates:" ) ) study.filterOutlier = value.equals( "Yes" );
				else if ( line.startsWith( "Adjust p-values using Benjamini-Hochberg False Discovery Rate:" ) ) study.adjustPvalues = value.equals( "Yes" );
				else if ( line.startsWith( "Normalization method:" ) ) study.normMethod = value.equals( "Endogenous Control" ) ? DACommons.NORM_METHOD.ENDO_CONTROL : DACommons.NORM_METHOD.GLOBAL_NORM;
				else if ( line.startsWith( "Selected controls:" ) )
				{
					// Controls are separated by ";" and not trimmed, so "A;B;" yields A and B,
					// while "A; B" yields A and " B".
					String[] controls = value.split( ";" );
					for( String control: controls )
					{
						if( control.isEmpty() ) continue;
						Assay assay = new Assay( control );
						study.name2assay.put( control, assay );
						assay.type = DACommons.ASSAY_TYPE.SELECTED_CTRL;
						study.selectedCtrls.add( assay );
					}
				}
				else if ( line.startsWith( "Reference group:" ) )
				{
					// The reference is either a group or a sample; when both lines are present,
					// the later one wins.
					SampleGroup group = new SampleGroup( value );
					study.reference = group;
					study.name2group.put( value, group );
				}
				else if ( line.startsWith( "Reference sample:" ) )
				{
					IndividualSample sample = new IndividualSample( value );
					study.reference = sample;
					study.name2sample.put( value, sample );
				}
			}
			else
			{
				// Columns by index: 0 file, 1 well, 2 assay, 3 assay type, 4 sample, 5 group, 6
				// Ct, 7 adjusted Ct, 8 optional flag text.
				items = line.split( "\t" );
				FileCardPlate plate = name2plate.get( items[0] );
				if( plate == null )
				{
					plate = new FileCardPlate( new File( items[0] ) );
					name2plate.put( items[0], plate );
				}
				double ct = 0;
				// Only the lower-case word "undetermined" maps to the sentinel; any other text
				// must parse as a number.
				if( items[6].equals( "undetermined" ) ) ct = DACommons.UNDETERMINED_CT;
					else ct = Double.valueOf( items[6] ); 
				String probeSetName = items[2];
				String sampleName = items[4];
				// The key is the assay name followed directly by the sample name, for example
				// "Assay1" and "S2" give "Assay1S2".
				String key = probeSetName + sampleName;
				AssaySampleEntity entity = study.names2entity.get( key );
				if( entity == null )
				{
					entity = new AssaySampleEntity( probeSetName, sampleName );
					study.names2entity.put( key, entity );
				}
				
				IndividualSample sample = study.name2sample.get( sampleName );
				if( sample == null )
				{
					sample = new IndividualSample( sampleName );
					study.name2sample.put( sampleName, sample );
				}
				
				String groupName = items[5];
				// An empty group cell leaves the sample ungrouped; otherwise the group is created
				// on first use.
				if( !groupName.isEmpty() )
				{
					SampleGroup group = study.name2group.get( groupName );
					if( group == null )
					{
						group = new SampleGroup( groupName );
						study.name2group.put( groupName, group );
					}
					sample.group = groupName;
					// The contains check stops a sample with several wells from being added to its
					// group more than once.
					if( !group.samples.contains( sample ) ) group.addSample( sample );
				}
				
				Assay assay = study.name2assay.get( probeSetName );
				if( assay == null )
				{
					assay = new Assay( probeSetName );
					study.name2assay.put( probeSetName, assay );
				}
				
				String assayType = items[3];
				// Other type texts leave the type unchanged, so a control listed under "Selected
				// controls" keeps SELECTED_CTRL.
				if( assayType.equals( "Candidate Control" ) ) assay.type = DACommons.ASSAY_TYPE.CANDIDATE_CTRL;
				else if ( assayType.equals( "Selected Control" ) ) assay.type = DACommons.ASSAY_TYPE.SELECTED_CTRL;
					
				Well well = new Well( plate, probeSetName, sampleName, new WellPosition( items[1] ), ct );
				// The adjusted Ct in column 7 is required and must be numeric, because it is
				// parsed without any fallback.
				well.adjustedCT = Double.valueOf( items[7] );
				plate.addWell( well );
				entity.wells.add( well );
				// The phrases are checked in order and the first one found wins. indexOf > 0 means
				// a phrase counts only when at least one character comes before it.
				if ( items.length > 8 && !items[8].isEmpty() ) //  well flag
				  { if( items[8].indexOf( "outlier replicate" ) > 0 ) well.flag = DACommons.OMIT_FLAG.EXCLUDED_OUTLIER;
				    else if( items[8].indexOf( "undetermined Ct" ) > 0 ) well.flag = DACommons.OMIT_FLAG.EXCLUDED_UNDETERMINED;
				    else if( items[8].indexOf( "sample omitted" ) > 0 ) 
					     { well.flag = DACommons.OMIT_FLAG.SAMPLE_OMITTED;    // sample level flag
					       // A sample-level flag on a single well marks the whole sample as
					       // omitted.
					       sample.omitted = true; }
					else if( items[8].indexOf( "assay omitted" ) > 0 )
						 { well.flag = DACommons.OMIT_FLAG.ASSAY_OMITTED;     // assay level flag
						   // Likewise, one assay-level flag marks the whole assay as omitted.
						   assay.omitted = true;  }
				  }
			}
		}
		reader.close();
		// The same plates are placed in both lists, so everything loaded starts as included.
		study.includedPlates.addAll( name2plate.values() );
		study.candidatePlates.addAll( name2plate.values() );
		// Only samples and assays never flagged as omitted are included, and this must happen
		// before analyze runs.
		for( IndividualSample sample: study.name2sample.values() )
		  { if( !sample.omitted )     study.getIncludedSamples().add( sample ); }
		for( Assay assay: study.name2assay.values() )
		  { if( !assay.omitted ) study.includedAssays.add( assay ); }
	    // Analysis runs with the settings read from the file header, then control stability is
	    // measured on the result.
	    study.analyze( study.ctDetectionThreshold, study.includeMaxCT, study.filterOutlier, study.normMethod );
	    study.measureControlStability();
		return study;
	}
	
	
	/**
	 * Reads a Ct matrix: the first line holds sample names, each later line holds an assay name
	 * followed by one Ct per sample.
	 */
	public static FileCardPlate load_Assay_Sample_CT (File dataFile) throws IOException
	{
		FileCardPlate ccPlate = new FileCardPlate(dataFile);
		// Every structural or numeric problem is reported with this single message.
		String corrupt_msg = dataFile.getName() + " is not a compatible file and cannot be added to the analysis.\n" +
				"Verify that the file format is compatible with the software.";

		BufferedReader	reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		// Tab is the default delimiter, and a comma in the first line switches the parser to CSV.
		String line = null, item, delim = "\t";
		   int lines=0;
		// A matrix carries no well positions, so every well shares this one blank position.
		WellPosition position = new WellPosition(" ");
		String[] items;
		String[] sampleNames=null;
		// offset records whether the sample-name line starts with a label cell above the assay
		// column.
		int offset=0;
		
		while ((line = reader.readLine()) != null)
		{
			if(line.trim().isEmpty()) continue;
			lines++;
			// Only non-blank lines are counted, so the first non-blank line is the header and the
			// second sets the column alignment.
			if (lines ==1)                    //  read sample names on 1st line
			  {    
				// A comma anywhere after the first character selects comma splitting for the whole
				// file.
				if (line.indexOf(",")>0)                         // accept CSV
					delim = ",";
				sampleNames = line.split(delim);  
			    continue;
			  }
			items = line.split(delim);
			if (lines ==2)
				{  
				  if (sampleNames==null)
					  { reader.close(); throw new IOException(corrupt_msg); }
				  // The header "Assay\tS1\tS2" with the row "X\t20\t21" has equal lengths, so
				  // offset is 1 and column i uses sampleNames[i]. The header "S1\tS2" with the
				  // same row has one fewer cell, so offset is 0 and sampleNames[i-1] is used.
				  if (items.length == sampleNames.length)            // find the exact match between the number of sample names and items
				       offset = 1;
				  else if (items.length == sampleNames.length+1)
				    offset =0;
				  else
				     { reader.close(); throw new IOException(corrupt_msg); }
				}
			double ct = 0;
			try         // first check records for Ct values
			{
				// Column 0 is the assay name. An empty interior cell becomes UNDETERMINED_CT,
				// while trailing empty cells are dropped by split and produce no well.
				for (int i = 1; i < items.length; i++) {
					item = items[i];
					// Non-numeric text throws NumberFormatException, which the catch below turns
					// into an IOException after closing the reader.
					if ( item.isEmpty()) ct = DACommons.UNDETERMINED_CT;      // undetermined value
						else ct = Double.valueOf(item);               // ct values
						String sampleName = null;
						                                        /// use headers as sampleNames
					                                           
						if (offset != 0)
					      sampleName = sampleNames[i];          // use check offset to set the right index
						else 
						  sampleName = sampleNames[i-1]; 
						// Each Ct cell becomes one well, with the assay from column 0 and the
						// sample from the header.
						Well well = new Well(ccPlate, items[0].trim(), sampleName, position, ct);
						ccPlate.addWell(well);
					 }
			 }
			catch(NumberFormatException er)
			 { reader.close(); throw new IOException(corrupt_msg); }
		} 
		reader.close();
		return ccPlate;
	}
	
	// GEO series matrix .txt file
	public static FileCardPlate load_GEO_Series(File dataFile, String delim) throws IOException 
	{
		
		// Parses a GEO series matrix: "!Sample_title" and "!Sample_geo_accession" pair each
		// accession with a title, and the ID_REF table rows become wells.
		BufferedReader reader = new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		String line = null;
		String[] geoSampleNames = null;
		String[] assayIDs = null;
		// Maps each sample accession to its title, so table columns keyed by accession can be
		// given readable sample names.
		HashMap<String, String> geoAccessionSampleNames = new HashMap<String, String>();
		FileCardPlate ccPlate = new FileCardPlate(dataFile);
		
		WellPosition position = new WellPosition(" ");
		while ((line = reader.readLine()) != null) {
			if(line.trim().isEmpty()) continue;
			// Quotes are stripped from the whole line before splitting, so quoted cells compare as
			// plain text.
			String processedLine = line.trim().replaceAll("\"", ""); // clear out
																		// all
																		// double
																		// quotes
			String[] items = processedLine.split(delim);
			// Every "!" line is metadata; the ones not matched below are ignored.
			if (processedLine.startsWith("!")) {
				if (items[0].equalsIgnoreCase("!Series_geo_accession")) {
					continue;
				} else if (items[0].equalsIgnoreCase("!Sample_title")) {
					// The clone keeps the "!Sample_title" label at index 0, so indices line up
					// with the accession row.
					geoSampleNames = items.clone();
				} 
				else if (items[0].equalsIgnoreCase("!Sample_geo_accession")) {
					// Titles must come before accessions and have the same number of cells, or the
					// file is rejected.
					if (geoSampleNames == null || items.length != geoSampleNames.length)
						throw new IOException( "Can't convert sample accession to sample name while parsing " + dataFile.getName() + ".");
					for (int i = 1; i < items.length; i++)
						geoAccessionSampleNames.put(items[i],geoSampleNames[i]);
				}
			}
			else if (items[0].equalsIgnoreCase("ID_REF")) {
				// The ID_REF header holds a sample accession in each column after the first.
				assayIDs = items.clone();
			}
			else if (assayIDs != null && items.length == assayIDs.length) {
				// Only rows with the same cell count as ID_REF are read. Column 0 is the assay id,
				// an empty cell becomes UNDETERMINED_CT, and other text must be numeric.
				double ct = 0;
				for (int i = 1; i < items.length; i++) {
					if ( items[i].isEmpty()) ct = DACommons.UNDETERMINED_CT;      // undetermined value
					else ct = Double.valueOf(items[i]);               // ct values
					// Columns whose accession has no title produce no well.
					String sampleName = geoAccessionSampleNames.get(assayIDs[i]);
					if (sampleName != null) {
						ccPlate.addWell(new Well(ccPlate, items[0], sampleName, position, ct));
					}
				}
			}
		}
		reader.close();
		return ccPlate;
	}
	
	public static FileCardPlate load_OpenArray_File(File dataFile) throws IOException 
	{
		// Reads an OpenArray CSV export with CSVFileReader: the first non-empty record is the
		// header, and every later complete, non-outlier record becomes a well.
		FileCardPlate ccPlate = new FileCardPlate(dataFile);
		CSVFileReader csvReader = new CSVFileReader(new InputStreamReader(new FileInputStream(dataFile), DEFAULT_CHARSET));
		String[] items = null;
		int assayIDIdx = -1, sampleNameIdx = -1, ctIdx = -1, outlierIdx = -1, wellIdx = -1;
		// Records are skipped until one has at least one field; that record is taken as the
		// header.
		while ((items = csvReader.readNext()) != null) {
			if (items != null && items.length > 0)
				break;
		}
		// Headers are matched by their full dotted name, ignoring case.
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.equalsIgnoreCase("Assay.Assay ID"))
				assayIDIdx = i;
			else if (item.equalsIgnoreCase("SampleInfo.SampleID"))
				sampleNameIdx = i;
			else if (item.equalsIgnoreCase("ThroughHole.Outlier"))
				outlierIdx = i;
			else if (item.equalsIgnoreCase("ThroughHole.Ct"))
				ctIdx = i;
			else if (item.equalsIgnoreCase("ThroughHole.Address"))
				wellIdx = i;
		} 
		// The assay, sample, Ct and address columns are required; the outlier column is optional.
		if (sampleNameIdx == -1 || assayIDIdx == -1 || ctIdx == -1 || wellIdx == -1)  {
			throw new IOException(dataFile.getName() + " is missing column data and cannot be added to the analysis.\n" +
					"Verify that the file contains all required columns.");
		}
		while ((items = csvReader.readNext()) != null) {
			// Records that are short or blank in any required field are skipped silently.
			if (items == null || items.length == 0 || sampleNameIdx >= items.length || items[sampleNameIdx].trim().isEmpty() ||
					assayIDIdx >= items.length || items[assayIDIdx].trim().isEmpty() || ctIdx >= items.length || wellIdx >= items.length ||
					items[wellIdx].trim().isEmpty() || items[ctIdx].trim().isEmpty())
				continue;
			// Outlier TRUE in any case excludes the record.
			if (outlierIdx >= 0 && outlierIdx < items.length && items[outlierIdx].trim().equalsIgnoreCase("TRUE"))
				continue;
			// No undetermined mapping happens here: the Ct text is parsed as is, and non-numeric
			// text throws NumberFormatException.
			double ct = Double.valueOf(items[ctIdx].trim());
			Well well = new Well(ccPlate, items[assayIDIdx].trim(), items[sampleNameIdx].trim(), 
					new WellPosition(items[wellIdx].trim()), ct);
			ccPlate.addWell(well);
		}
		csvReader.close();
		return ccPlate;
	}
	

	public static FileCardPlate loadABRealTimeqPCRFile(File dataFile) throws IOException {
		
		// Scans any layout for a header row that names a sample column, maps its columns, and
		// turns later well rows into wells; a new header row later in the file re-maps the
		// columns.
		FileCardPlate ccPlate = new FileCardPlate( dataFile );
		BufferedReader reader=	new BufferedReader (new InputStreamReader(new FileInputStream( dataFile ), DEFAULT_CHARSET));
		String delim = null;
		String line = null, items[] = null;
		// Reset for each line, because any line may turn out to be a header.
		boolean isHeader = false;
		int iAssayIdx=-1, iSampleLabelIdx=-1,  iPosIdx=-1, iCtIdx=-1, 
				iTaskIdx = -1, iOmitIdx = -1;
		// Compared with each header cell after UTF-8 re-decoding, in the same way as the SDS 2.0
		// loaders.
		String header_prefix = new String("C\u0442".getBytes("UTF-8"),"UTF-8");
		while ((line =  reader.readLine()) != null) {
			if(line.trim().isEmpty()) 
				continue;
			// Lower-casing lets "Sample", "SAMPLE" or "Sample Name" all identify a header row.
			String lowerLine = line.toLowerCase();                                   // make header detection case insensitive
			isHeader = false;
			// The sample cell must have cells on both sides, for example "Well,Sample Name,Target
			// Name,Task,Ct"; a row that starts or ends with the sample column does not match.
			if (lowerLine.matches(".+, *sample *,.+") || lowerLine.matches(".+, *sample name *,.+")) {
				delim = ",";
				isHeader = true;
			}
			else if (lowerLine.matches(".+\t *sample *\t.+") || lowerLine.matches(".+\t *sample name *\t.+")) {
				delim = "\t";
				isHeader = true;
			}
			if (isHeader) {
				// The original line is split so that the UTF-8 re-decoding below works on the
				// unaltered text.
				items = line.split(delim); // header
				// detect column headers
				for (int i = 0; i < items.length; i++) {
					// Re-reads the ISO-8859-1 chars as UTF-8 bytes, so a multi-byte header can
					// equal header_prefix.
					String header = new String(items[i].trim()
							.getBytes(DEFAULT_CHARSET), "UTF-8");
					String item = items[i].trim();
					// Exact names, ignoring case, are required here, unlike the prefix tests in
					// the SDS loaders.
					if (item.equalsIgnoreCase("Sample") || item.equalsIgnoreCase("Sample Name"))  // sample name
						iSampleLabelIdx = i;
					else if (item.equalsIgnoreCase("Detector") || item.equalsIgnoreCase("Detector Name") || item.equalsIgnoreCase("Target") || item.equalsIgnoreCase("Target Name"))       // target id
						iAssayIdx = i;
					else if (item.equalsIgnoreCase("Ct") || header.equals(header_prefix))     // Ct col
						iCtIdx = i;
					else if (item.equalsIgnoreCase("Well") || item.equalsIgnoreCase("Pos"))  // well column
						iPosIdx = i;
					else if (item.equalsIgnoreCase("Task"))       // task:
						iTaskIdx = i;
					else if (item.equalsIgnoreCase("Omit") || item.equalsIgnoreCase("Omitted"))       // omit column
						iOmitIdx = i;
				}
				// check column headers contain all required values
				if (iSampleLabelIdx == -1 || iAssayIdx == -1 || iCtIdx == -1 || iPosIdx == -1)
					delim = null;
				// Header lines are never scanned for control declarations because of this
				// continue.
				continue;
			} else if (delim != null) {
				// Data rows are split with the delimiter found on the header row; when required
				// columns were missing, delim is null and rows are ignored until another header
				// appears.
				items = line.split(delim); // data
				// A row needs non-blank sample, assay, Ct and position cells, a position such as
				// "A1" or "12", and no Omit value of True.
				if (iSampleLabelIdx < items.length && !items[iSampleLabelIdx].trim().isEmpty() && iAssayIdx < items.length && !items[iAssayIdx].trim().isEmpty() 
						&& iCtIdx < items.length && !items[iCtIdx].trim().isEmpty() && iPosIdx < items.length && !items[iPosIdx].trim().isEmpty() 
						&& items[iPosIdx].trim().matches("^[a-zA-Z]?[0-9]+") 
						&& ! (iOmitIdx > 0 && iOmitIdx < items.length && items[iOmitIdx].trim().equalsIgnoreCase("True"))) {
					Well well = null;
					if (iTaskIdx >0 && iTaskIdx < items.length && ! items[iTaskIdx].trim().isEmpty()) {
						String task =  items[iTaskIdx].trim();
						if (task.equalsIgnoreCase("NTC"))        // skip NTC
							continue;
						if (task.equalsIgnoreCase("Endogenous Control")|| task.equalsIgnoreCase("ENDO")) {
							ccPlate.addControl(items[iAssayIdx].trim());
						}
					}
					double ct = 0;
					// Any Ct text starting with "UNDET", in any case, maps to the sentinel.
					if (items[iCtIdx].toUpperCase().startsWith("UNDET") ) ct = DACommons.UNDETERMINED_CT;
						else ct=Double.valueOf(items[iCtIdx]); 

					// The target or detector column supplies the assay name, and the position
					// comes from the Well or Pos column.
					well = new Well( ccPlate, items[iAssayIdx].trim(), items[iSampleLabelIdx].trim() , new WellPosition(items[iPosIdx].trim()), ct ); 
					ccPlate.addWell(well);
				}
				else
					continue;
			}
				// Reached for accepted data rows and for lines read while no usable header is
				// active. A rejected row under an active header leaves through the continue above,
				// so declaration lines are collected only while delim is null.
				retrieveEndoControls( ccPlate, line );
			}
		reader.close();
		return ccPlate;
	}

}
