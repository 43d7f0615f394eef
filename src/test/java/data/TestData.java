package data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Result files shared by the tests. The plate holds samples S1 to S4, controls GAPDH and ACTB
 * (task ENDOGENOUS CONTROL) and targets IL6 and TNF, three replicate wells each. IL6 in S2 has an
 * outlier replicate (29.3) and TNF in S4 an undetermined Ct, so every average below is a round
 * number:
 *
 * <pre>
 *        S1    S2    S3    S4
 * GAPDH  18.0  18.3  17.8  18.1
 * ACTB   20.0  20.2  19.9  20.0
 * IL6    26.0  26.3  23.8  23.6
 * TNF    28.0  28.3  28.8  29.1
 * </pre>
 */
public class TestData
{
	/**
	 * Each assay takes 12 wells (4 samples of 3 replicates), so starting at 1, 13, 25 and 37
	 * numbers the wells 1 to 48 without overlap.
	 */
	public static final String PLATE = "Well,Sample Name,Target Name,Task,Ct\n"
			+ wells(1, "GAPDH", "ENDOGENOUS CONTROL", "18.0,18.1,17.9", "18.3,18.4,18.2", "17.8,17.9,17.7", "18.1,18.2,18.0")
			+ wells(13, "ACTB", "ENDOGENOUS CONTROL", "20.0,20.1,19.9", "20.2,20.3,20.1", "19.9,20.0,19.8", "20.0,20.1,19.9")
			+ wells(25, "IL6", "UNKNOWN", "26.0,26.1,25.9", "26.3,26.3,29.3", "23.8,23.9,23.7", "23.6,23.7,23.5")
			+ wells(37, "TNF", "UNKNOWN", "28.0,28.1,27.9", "28.3,28.4,28.2", "28.8,28.9,28.7", "29.1,Undetermined,29.1");

	/** A second plate in the assay-by-sample table layout, with a fifth sample. */
	public static final String TABLE = "Assay,S5\nGAPDH,18.2\nIL6,25.0\n";

	/**
	 * The same groups that setGroups assigns in StudyTest.
	 */
	public static final String GROUPS = "Sample Name,Group\nS1,Control\nS2,Control\nS3,Treated\nS4,Treated\n";

	public static final String TYPES = "Assay Name,Type\nGAPDH,Selected Control\nACTB,Candidate Control\nIL6,Target\nTNF,Target\n";

	/**
	 * Each argument lists one sample's replicate Cts; its position gives the name S1, S2, and so
	 * on, and the well number runs on across all rows.
	 */
	private static String wells(int firstWell, String assay, String task, String... replicatesBySample)
	{
		StringBuilder rows = new StringBuilder();
		int well = firstWell;
		for (int s = 0; s < replicatesBySample.length; s++)
		{
			for (String ct : replicatesBySample[s].split(","))
				rows.append(well++).append(",S").append(s + 1).append(',').append(assay).append(',')
						.append(task).append(',').append(ct).append('\n');
		}
		return rows.toString();
	}

	public static File write(File folder, String name, String content) throws IOException
	{
		File file = new File(folder, name);
		// All content here is ASCII, so its ISO-8859-1 bytes match ASCII.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}
}
