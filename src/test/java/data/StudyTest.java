/*
 * Checks the analysis rules of Study against values worked out by hand from the TestData plate.
 * Each test gets a fresh temporary folder, reloads the plate and builds a new study, so changes
 * made by one test never reach another. The tests edit assay types or sample groups directly and
 * then call assayDesignChanged or sampleDesignChanged, because the study rebuilds its control
 * lists and groups only in those calls. Numeric checks follow the chain analyze, then
 * normalization, ΔCt, fold change, p-values, heat map levels and clustering.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.DACommons;
import util.DACommons.ASSAY_TYPE;
import util.DACommons.NORM_METHOD;
import util.DACommons.OMIT_FLAG;
import util.DAFileUtil;
import util.Node;
import util.WellPosition;

/**
 * The rules of data.Study, on the plate of TestData, checked against values worked out by hand.
 */
public class StudyTest
{
	/**
	 * Tolerance for values that are exact sums of the plate's one-decimal Cts; square roots and
	 * p-values use looser bounds.
	 */
	private static final double EPS = 1e-9;

	/**
	 * JUnit creates a new empty folder for each test and deletes it afterwards, so every test
	 * writes its own copies of the CSV files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileCardPlate plate;
	private Study study;

	@Before
	public void loadPlate() throws Exception
	{
		// The same plate is passed as both the candidate and the included list, so every well of
		// the file takes part.
		plate = DAFileUtil.loadCtDataFile(TestData.write(folder.getRoot(), "plate.csv", TestData.PLATE));
		study = new Study("study", "", Arrays.asList(plate), Arrays.asList(plate));
	}

	private AssaySampleEntity entity(String assay, String sample)
	{
		// Entities are keyed by assay name and sample name joined with no separator, so "IL6" and
		// "S2" look up "IL6S2".
		return study.names2entity.get(assay + sample);
	}

	private IndividualSample sample(String name)
	{
		return study.name2sample.get(name);
	}

	private void selectControl(String name)
	{
		// Setting the type alone does not change the study's control list; the following call
		// rebuilds selectedCtrls and the stability scores.
		study.name2assay.get(name).type = ASSAY_TYPE.SELECTED_CTRL;
		study.assayDesignChanged();
	}

	private void setGroups()
	{
		// Two samples per group lets each group have a spread, which the p-value tests need.
		sample("S1").group = "Control";
		sample("S2").group = "Control";
		sample("S3").group = "Treated";
		sample("S4").group = "Treated";
		study.sampleDesignChanged();
	}

	@Test
	public void buildsAssaysSamplesAndEntitiesFromTheIncludedPlates() throws Exception
	{
		// Assay names come back in alphabetical order.
		assertEquals(Arrays.asList("ACTB", "GAPDH", "IL6", "TNF"), new ArrayList<>(study.name2assay.keySet()));
		assertEquals(ASSAY_TYPE.CANDIDATE_CTRL, study.name2assay.get("GAPDH").type);
		assertEquals(ASSAY_TYPE.TARGET, study.name2assay.get("IL6").type);
		assertEquals(4, study.getIncludedSamples().size());
		assertEquals("", sample("S1").group);
		// Four assays times four samples gives sixteen entities.
		assertEquals(16, study.names2entity.size());
		// The count includes the outlier well, which stays in the entity with a flag instead of
		// being dropped.
		assertEquals(3, entity("IL6", "S2").wells.size());
		// averages exist before any analysis, for the control and box plots
		assertEquals(26.3, entity("IL6", "S2").averageCT, EPS);
		assertEquals(OMIT_FLAG.EXCLUDED_OUTLIER, entity("IL6", "S2").wells.get(2).flag);
		assertEquals(DACommons.ANALYSIS_STATUS.NOT_CALCULATED, study.status);

		// a rebuild keeps the objects of known assays and samples, with their settings
		Assay il6 = study.name2assay.get("IL6");
		il6.type = ASSAY_TYPE.CANDIDATE_CTRL;
		sample("S1").group = "Control";
		FileCardPlate table = DAFileUtil.loadCtDataFile(TestData.write(folder.getRoot(), "table.csv", TestData.TABLE));
		List<FileCardPlate> plates = new ArrayList<>(Arrays.asList(plate, table));
		// Clearing the caller's list afterwards must not empty the study, which shows the study
		// keeps lists of its own.
		study.setPlates(plates, plates);
		plates.clear();
		assertEquals(2, study.includedPlates.size());
		assertSame(il6, study.name2assay.get("IL6"));
		assertEquals(ASSAY_TYPE.CANDIDATE_CTRL, il6.type);
		assertEquals("Control", sample("S1").group);
		// S1 on the first plate has three IL6 wells and S5 on the table plate has one.
		assertEquals(4, entity("IL6", "S1").wells.size() + entity("IL6", "S5").wells.size());

		// With the table plate a candidate but not included, its sample S5 disappears while both
		// plates stay candidates.
		study.setPlates(Arrays.asList(plate, table), Arrays.asList(plate));
		assertNull(sample("S5"));
		assertEquals(2, study.candidatePlates.size());
		assertEquals(3, entity("IL6", "S1").wells.size());
	}

	@Test
	public void omittingMarksWellsAndRebuildsTheIncludedListsAndGroups()
	{
		setGroups();
		selectControl("GAPDH");
		// Omitting a sample also removes it from its group, so Control keeps only S1.
		study.omitSamples(new IndividualSample[] {sample("S2")});
		assertEquals(Arrays.asList(sample("S1"), sample("S3"), sample("S4")), study.getIncludedSamples());
		assertEquals(Arrays.asList(sample("S1")), study.name2group.get("Control").samples);
		for (Well well : entity("IL6", "S2").wells)
			assertEquals(OMIT_FLAG.SAMPLE_OMITTED, well.flag);

		study.unomitSamples(new IndividualSample[] {sample("S2")});
		assertEquals(4, study.getIncludedSamples().size());
		assertEquals(OMIT_FLAG.INCLUDED, entity("IL6", "S2").wells.get(0).flag);
		// Unomitting restores only the wells the sample omission marked; the outlier keeps its own
		// flag.
		assertEquals(OMIT_FLAG.EXCLUDED_OUTLIER, entity("IL6", "S2").wells.get(2).flag);

		Assay gapdh = study.name2assay.get("GAPDH");
		study.setAssayOmitStatus(gapdh, true);
		assertFalse(study.includedAssays.contains(gapdh));
		// An omitted assay cannot stay a selected control.
		assertTrue(study.selectedCtrls.isEmpty());
		assertEquals(OMIT_FLAG.ASSAY_OMITTED, entity("GAPDH", "S1").wells.get(0).flag);
		study.unomitAssays(new Assay[] {gapdh});
		// Unomitting puts GAPDH back among the selected controls, since its type was never
		// changed.
		assertEquals(Arrays.asList(gapdh), study.selectedCtrls);
		assertEquals(DACommons.ANALYSIS_STATUS.NOT_CALCULATED, study.status);
	}

	@Test
	public void theReferenceFollowsTheGroups()
	{
		// Without groups the reference defaults to the first included sample.
		assertSame(sample("S1"), study.reference);
		study.setReference(sample("S3"));
		study.sampleDesignChanged();
		assertSame(sample("S3"), study.reference);

		setGroups();
		SampleGroup control = study.name2group.get("Control");
		// Once groups exist, a sample reference is replaced by the group that holds it.
		assertSame(control, study.reference);
		study.setReference(study.name2group.get("Treated"));
		sample("S1").group = "Other";
		study.sampleDesignChanged();
		// Moving S1 out of Control does not affect a reference set to Treated.
		assertSame(study.name2group.get("Treated"), study.reference);

		study.setSampleOmitStatus(sample("S3"), true);
		study.setSampleOmitStatus(sample("S4"), true);
		// With both Treated samples omitted that group is empty, so the reference falls back to
		// Control, the same object as before.
		assertSame(study.name2group.get("Control"), study.reference);
		assertSame(control, study.reference);
	}

	@Test
	public void endogenousControlNormalizationNeedsASelectedControl()
	{
		// Analysis returns 2 and computes nothing when endogenous-control normalization has no
		// selected control.
		assertEquals(2, study.analyze(40.0, false, true, NORM_METHOD.ENDO_CONTROL));
		assertEquals(DACommons.ANALYSIS_STATUS.NOT_CALCULATED, study.status);

		selectControl("GAPDH");
		assertEquals(0, study.analyze(40.0, false, true, NORM_METHOD.ENDO_CONTROL));
		assertEquals(DACommons.ANALYSIS_STATUS.FC_CALCULATED, study.status);
		// The normalization factor is the GAPDH average of the sample: 18.4, 18.3 and 18.2 average
		// to 18.3.
		assertEquals(18.3, sample("S2").normFactor, EPS);
		// IL6 in S2 averages 26.3 once the outlier is left out, so ΔCt is 26.3 - 18.3 = 8.0.
		assertEquals(8.0, entity("IL6", "S2").dCT, EPS);
		assertEquals(5.5, entity("IL6", "S4").dCT, EPS);
		assertEquals(11.0, entity("TNF", "S4").dCT, EPS);
		// the outlier left two equal replicates: only the control's deviation remains
		assertEquals(0.1, entity("IL6", "S2").stdevDCT, 1e-6);
		// Both IL6 and GAPDH replicates in S1 have deviation 0.1, and the ΔCt deviation combines
		// them as sqrt(0.01 + 0.01).
		assertEquals(Math.sqrt(0.02), entity("IL6", "S1").stdevDCT, 1e-6);
		assertEquals(Math.pow(2, -8), entity("IL6", "S1").two2minusDCT, EPS);
		assertEquals(OMIT_FLAG.EXCLUDED_UNDETERMINED, entity("TNF", "S4").wells.get(1).flag);
	}

	@Test
	public void aSampleWithoutAUsableControlIsLeftOut() throws Exception
	{
		// The pattern matches every S4 GAPDH row, so all three control wells of S4 become
		// undetermined.
		String noControlInS4 = TestData.PLATE.replaceAll("(,S4,GAPDH,ENDOGENOUS CONTROL,)[0-9.]+", "$1Undetermined");
		FileCardPlate other = DAFileUtil.loadCtDataFile(TestData.write(folder.getRoot(), "other.csv", noControlInS4));
		study.setPlates(Arrays.asList(other), Arrays.asList(other));
		selectControl("GAPDH");
		study.analyze(40.0, false, true, NORM_METHOD.ENDO_CONTROL);
		// S4 has no control average, so its IL6 entity is filtered and gets no fold change, while
		// S3 is unaffected.
		assertTrue(entity("IL6", "S4").isFiltered);
		assertNull(entity("IL6", "S4").foldChange);
		assertFalse(entity("IL6", "S3").isFiltered);
	}

	@Test
	public void globalNormalizationUsesTheMedianOfEachSample()
	{
		assertEquals(0, study.analyze(40.0, false, true, NORM_METHOD.GLOBAL_NORM));
		// S1: median of 18, 20, 26 and 28
		assertEquals(23.0, sample("S1").normFactor, EPS);
		// The middle values 20 and 26 each have deviation 0.1, so their mean has deviation
		// sqrt(0.01 + 0.01) / 2.
		assertEquals(Math.sqrt(0.02) / 2, sample("S1").stdev_NF, 1e-6);
		assertEquals(3.0, entity("IL6", "S1").dCT, EPS);
		// S2's median is (20.2 + 26.3) / 2 = 23.25.
		assertEquals(26.3 - 23.25, entity("IL6", "S2").dCT, EPS);
		assertEquals(NORM_METHOD.GLOBAL_NORM, study.normMethod);
	}

	@Test
	public void foldChangesAgainstAReferenceSample()
	{
		selectControl("GAPDH");
		study.analyze(40.0, false, true, NORM_METHOD.ENDO_CONTROL);
		AssaySampleEntity il6 = entity("IL6", "S3");
		double stdev = Math.sqrt(0.02);
		// IL6 ΔCt is 6.0 in S3 and 8.0 in reference S1, so the fold change is 2^(8 - 6) = 4.
		assertEquals(4.0, il6.foldChange, 1e-9);
		// The range applies the ΔCt deviation sqrt(0.02) in the exponent on each side.
		assertEquals(Math.pow(2, 2 - stdev), il6.minFC, 1e-6);
		assertEquals(Math.pow(2, 2 + stdev), il6.maxFC, 1e-6);
		assertEquals(1.0, entity("IL6", "S1").foldChange, EPS);

		study.setReference(sample("S3"));
		// Changing the reference recomputes fold changes at once, with no new analyze call: S1
		// against S3 is 2^(6 - 8) = 0.25.
		assertEquals(0.25, entity("IL6", "S1").foldChange, 1e-9);
		assertEquals(DACommons.ANALYSIS_STATUS.FC_CALCULATED, study.status);
	}

	@Test
	public void foldChangesAndPvaluesBetweenGroups()
	{
		setGroups();
		selectControl("GAPDH");
		study.analyze(40.0, false, true, NORM_METHOD.ENDO_CONTROL);
		SampleGroup treated = study.name2group.get("Treated");
		// Treated IL6 ΔCt values are 6 and 5.5; both Control values are 8, so Control has no
		// spread.
		double a = Math.pow(2, -6), b = Math.pow(2, -5.5), control = Math.pow(2, -8);
		// The group fold change is the ratio of mean 2^-ΔCt values, not 2 raised to a mean ΔCt
		// difference.
		assertEquals((a + b) / 2 / control, treated.foldChanges.get("IL6"), 1e-9);
		// Welch t-test against a reference without spread: 1 degree of freedom, a Cauchy tail
		double t = ((a + b) / 2 - control) / (Math.abs(a - b) / 2);
		double pIL6 = 1 - 2 * Math.atan(t) / Math.PI;
		assertEquals(pIL6, treated.getPvalue("IL6", false), 1e-6);
		// TNF has no spread in either group, so it has a fold change and no p-value
		assertEquals(0.5, treated.foldChanges.get("TNF"), 1e-9);
		assertNull(treated.getPvalue("TNF", false));
		// Benjamini-Hochberg over the two p-values of the group
		double pACTB = treated.getPvalue("ACTB", false);
		double low = Math.min(pIL6, pACTB), high = Math.max(pIL6, pACTB);
		// Which p-value is lower depends on the data, so the ranks are found at run time.
		String lowAssay = low == pIL6 ? "IL6" : "ACTB", highAssay = low == pIL6 ? "ACTB" : "IL6";
		assertEquals(Math.min(high, low * 2), treated.getPvalue(lowAssay, true), 1e-9);
		assertEquals(high, treated.getPvalue(highAssay, true), 1e-9);
		assertEquals(1.0, study.name2group.get("Control").foldChanges.get("IL6"), 1e-9);

		study.setReference(treated);
		// With Treated as reference the Control fold change is the inverse ratio.
		assertEquals(control / ((a + b) / 2), study.name2group.get("Control").foldChanges.get("IL6"), 1e-9);
	}

	@Test
	public void benjaminiHochbergLeavesOutANullPvalue()
	{
		SampleGroup group = new SampleGroup("G");
		group.setRawPvalue("A", 0.01);
		group.setRawPvalue("B", null);
		group.setRawPvalue("C", 0.04);
		group.adjustPvaluesBH();
		// The null p-value is not counted, so m is 2: A becomes 0.01 * 2 / 1 and C stays 0.04 * 2
		// / 2.
		assertEquals(0.02, group.getPvalue("A", true), EPS);
		assertEquals(0.04, group.getPvalue("C", true), EPS);
		assertNull(group.getPvalue("B", true));
	}

	@Test
	public void controlStabilityScores()
	{
		// two controls: the deviation of GAPDH - ACTB (-2.0, -1.9, -2.1, -1.9) for both
		assertEquals(0.0957, study.name2assay.get("GAPDH").stability, EPS);
		assertEquals(0.0957, study.name2assay.get("ACTB").stability, EPS);
		assertNull(study.name2assay.get("IL6").stability);

		// Making IL6 a candidate adds a third control, so each score changes and IL6 gets one.
		study.name2assay.get("IL6").type = ASSAY_TYPE.CANDIDATE_CTRL;
		study.assayDesignChanged();
		assertEquals(0.7054, study.name2assay.get("GAPDH").stability, EPS);
		assertEquals(0.715, study.name2assay.get("ACTB").stability, EPS);
		assertEquals(1.3246, study.name2assay.get("IL6").stability, EPS);
		assertNull(study.name2assay.get("TNF").stability);

		study.setAssayOmitStatus(study.name2assay.get("IL6"), true);
		assertNull(study.name2assay.get("IL6").stability);
		study.setAssayOmitStatus(study.name2assay.get("ACTB"), true);
		// With ACTB also omitted only GAPDH is left, and one control alone gets no score.
		assertNull(study.name2assay.get("GAPDH").stability);
	}

	@Test
	public void heatMapLevels()
	{
		selectControl("GAPDH");
		study.analyze(40.0, false, true, NORM_METHOD.ENDO_CONTROL);
		// GAPDH normalized against itself gives ΔCt 0 in every sample.
		assertEquals(0.0, study.minDCT, EPS);
		assertEquals(11.0, study.maxDCT, EPS);
		// The sixteen ΔCt values sum to 0 + 7.9 + 27.5 + 42.0 = 77.4, so the no-change level is
		// their mean.
		assertEquals(77.4 / 16, study.noChangeGEXLevel, EPS);
		assertEquals(77.4 / 16, study.maxUpReg, EPS);
		assertEquals(11.0 - 77.4 / 16, study.maxDownReg, EPS);
		// The median of the GAPDH averages 17.8, 18.0, 18.1, 18.3 is (18.0 + 18.1) / 2.
		assertEquals(18.05, study.globalCtPlus, EPS);
		Assay il6 = study.name2assay.get("IL6");
		// IL6 ΔCt values 8, 8, 6, 5.5 have median 7, giving 7 - 5.5 up and 8 - 7 down.
		assertEquals(7.0, il6.medianSampleDCT, EPS);
		assertEquals(1.5, il6.maxUpReg, EPS);
		assertEquals(1.0, il6.maxDownReg, EPS);
		// S1 ΔCt values 0, 2, 8, 10 have median 5 and a largest distance of 10 - 5 down.
		assertEquals(5.0, sample("S1").medianAssayDCT, EPS);
		assertEquals(5.0, sample("S1").maxDownReg, EPS);

		// A fixed centre replaces the computed level: 5 - 0 up and 11 - 5 down.
		study.setHeatMapGlobalCenter(5.0);
		assertEquals(5.0, study.maxUpReg, EPS);
		assertEquals(6.0, study.maxDownReg, EPS);

		study.analyze(40.0, false, true, NORM_METHOD.GLOBAL_NORM);
		// medians of the normalization factors 23, 23.25, 21.85, 21.8 and of all sixteen ΔCt,
		// whose middle two are -1.8 (S4 ACTB) and 1.8 (S4 IL6)
		assertEquals(22.425, study.globalCtPlus, EPS);
		assertEquals(0.0, study.noChangeGEXLevel, 1e-9);
	}

	/**
	 * Control C has Ct 0, so each ΔCt below is its Ct:
	 *
	 * <pre>
	 *     s1 s2 s3
	 * A   1  2  3
	 * B   2  4  6.5
	 * D   3  2  0.5
	 * </pre>
	 *
	 * Euclidean: A-D 3.2016, A-C 3.7417, C-D 3.6401, A-B 4.1533, B-D 6.4031, B-C 7.8899.
	 */
	@Test
	public void clusteringWithEachDistanceAndLinkage()
	{
		// A hand-built plate with three samples whose distances can be checked by hand.
		FileCardPlate small = new FileCardPlate(new File("small.csv"));
		double[][] cts = {{1, 2, 3}, {2, 4, 6.5}, {0, 0, 0}, {3, 2, 0.5}};
		String[] assays = {"A", "B", "C", "D"};
		for (int i = 0; i < assays.length; i++)
		{
			for (int j = 0; j < 3; j++)
				small.addWell(new Well(small, assays[i], "s" + (j + 1), new WellPosition("" + i + j), cts[i][j]));
		}
		// C is passed to addControl before the study is built from the plate.
		small.addControl("C");
		study.setPlates(Arrays.asList(small), Arrays.asList(small));
		selectControl("C");
		study.analyze(40.0, false, true, NORM_METHOD.ENDO_CONTROL);

		study.setDistanceMeasure(DACommons.CLUSTER_DIST.EUCLIDEAN);
		study.linkage = DACommons.LINKAGE.MINIMUM;
		study.clustering();
		assertTrue(study.isClustered);
		Node root = study.assayTree;
		// Minimum linkage joins A-D at sqrt(10.25), then C through C-D at sqrt(13.25), then B
		// through A-B at sqrt(17.25).
		assertEquals(Arrays.asList(0, 3, 2, 1), root.leaves);
		assertEquals(Math.sqrt(17.25), root.distance, 1e-9);
		assertEquals(Math.sqrt(13.25), root.left.distance, 1e-9);
		assertEquals(Math.sqrt(10.25), root.left.left.distance, 1e-9);
		assertEquals(3, study.sampleTree.leaves.size());

		study.linkage = DACommons.LINKAGE.MAXIMUM;
		study.clustering();
		// Maximum linkage joins C next at A-C sqrt(14), below B's B-D sqrt(41), so B joins last at
		// B-C sqrt(62.25).
		assertEquals(Math.sqrt(62.25), study.assayTree.distance, 1e-9);
		assertEquals(Math.sqrt(14), study.assayTree.left.distance, 1e-9);

		study.linkage = DACommons.LINKAGE.AVERAGE;
		study.clustering();
		// Average linkage puts C at about 3.69 against about 5.28 for B, so C still joins second.
		assertEquals((Math.sqrt(14) + Math.sqrt(13.25)) / 2, study.assayTree.left.distance, 1e-9);
		assertEquals((Math.sqrt(17.25) + Math.sqrt(41) + Math.sqrt(62.25)) / 3, study.assayTree.distance, 1e-9);

		// by correlation A and B (r = 0.998) merge first; A and D are anti-correlated
		study.setDistanceMeasure(DACommons.CLUSTER_DIST.CORRELATION);
		study.clustering();
		Node first = study.assayTree;
		// Descending left children reaches the first merged pair.
		while (first.left.left != null)
			first = first.left;
		assertEquals(Arrays.asList(0, 1), first.leaves);
		// centred A (-1, 0, 1), centred B (-13/6, -1/6, 14/6)
		double r = 4.5 / Math.sqrt(2 * (169 + 1 + 196) / 36.0);
		assertEquals((1 - r) * Study.CORRELATION_DISTANCE_SCALE, first.distance, 1e-6);
		// The distance must stay positive even though r is close to 1.
		assertTrue(first.distance > 0);
	}

	@Test
	public void settingsBlockForStudyFilesAndExports()
	{
		setGroups();
		selectControl("GAPDH");
		// A second selected control, so the settings list both.
		study.name2assay.get("ACTB").type = ASSAY_TYPE.SELECTED_CTRL;
		study.assayDesignChanged();
		study.description = "";
		// The arguments map to maximum Ct 38.5, max Ct values included, and outliers not excluded,
		// as the expected lines show.
		study.analyze(38.5, true, false, NORM_METHOD.ENDO_CONTROL);
		String[] lines = study.dumpAnalysisSettings().split(System.lineSeparator());
		assertTrue(lines[0].contains("Software v3.01"));
		// The header line must be writable in the ISO-8859-1 charset used for the files.
		assertTrue(StandardCharsets.ISO_8859_1.newEncoder().canEncode(lines[0]));
		// ACTB comes before GAPDH though GAPDH was selected first.
		assertEquals(Arrays.asList("Study: study", "Description: ", "Maximum allowable CT value: 38.5",
				"Include max CT values in calculations: Yes", "Exclude outliers among replicates: No",
				"Adjust p-values using Benjamini-Hochberg False Discovery Rate: Yes",
				"Normalization method: Endogenous Control", "Selected controls: ACTB;GAPDH",
				"Reference group: Control"), Arrays.asList(lines).subList(1, lines.length));

		Sheet sheet = new HSSFWorkbook().createSheet("s");
		// The returned count equals the number of setting lines after the header, and the last one
		// lands in row lines.length - 1.
		assertEquals(lines.length - 1, study.dumpAnalysisSettingsInWorksheet(sheet));
		assertEquals("Reference group: Control", sheet.getRow(lines.length - 1).getCell(0).getStringCellValue());
	}
}
