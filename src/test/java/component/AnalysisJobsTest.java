/*
 * Drives the program's main window as a user would and checks both the study fields and what the
 * tables, plots, saved files and exports show. Each test starts a fresh window with the one sample
 * plate written to a temporary folder. Most tests build a study through the Gui helpers, change a
 * setting or the design, then press Perform Analysis. The checks assert that status falls back to
 * NOT_CALCULATED after each change and reaches FC_CALCULATED after each analysis. Dialog prompts
 * are answered through Gui.answer, which also returns the message shown.
 */
package component;

import static component.Gui.answer;
import static component.Gui.button;
import static component.Gui.choose;
import static component.Gui.find;
import static component.Gui.menuItem;
import static component.Gui.newStudy;
import static component.Gui.onEdt;
import static component.Gui.press;
import static component.Gui.select;
import static component.Gui.waitDialog;
import static component.Gui.waitFor;
import static component.Gui.waitFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import client.DataAssistFrame;
import data.SampleGroup;
import data.Study;
import data.TestData;
import util.MathUtil;
import util.DACommons.ANALYSIS_STATUS;
import util.DACommons.ASSAY_TYPE;
import util.DACommons.NORM_METHOD;

/**
 * The analysis jobs: Perform Analysis, control selection, the result tables, the fold change
 * plots, Save As and Open, and Export, through the program's window.
 */
public class AnalysisJobsTest
{
	/**
	 * Each test gets its own folder for plates, saved studies and exports, so no file outlives a
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DataAssistFrame frame;
	private File plate;

	/**
	 * A new window and a fresh plate file per test, so no study or setting carries over between
	 * tests.
	 */
	@Before
	public void startProgram() throws Exception
	{
		frame = Gui.start();
		plate = TestData.write(folder.getRoot(), "plate1.csv", TestData.PLATE);
	}

	private AnalysisSettingPanel settings()
	{
		return frame.designPanel.analysisSettingPanel;
	}

	/**
	 * The setting boxes have no names, so each is found by its first item; the settings default to
	 * those first items.
	 */
	private JComboBox settingBox(Object firstItem) throws Exception
	{
		return find(settings(), JComboBox.class, box -> box.getItemCount() > 0 && firstItem.equals(box.getItemAt(0)));
	}

	private void performAnalysis() throws Exception
	{
		press(button(settings(), "Perform Analysis"));
	}

	private static Object cell(javax.swing.table.TableModel model, int row, int column)
	{
		return model.getValueAt(row, column);
	}

	/**
	 * Whether the plot panel's chart shows any data.
	 */
	private static boolean hasData(java.awt.Container content)
	{
		for (ChartPanel panel : Gui.findAll(content, ChartPanel.class, p -> true))
		{
			Plot plot = panel.getChart().getPlot();
			if (plot instanceof CategoryPlot && ((CategoryPlot)plot).getDataset().getRowCount() > 0)
				return true;
			if (plot instanceof XYPlot)
			{
				for (int series = 0; series < ((XYPlot)plot).getDataset().getSeriesCount(); series++)
				{
					if (((XYPlot)plot).getDataset().getItemCount(series) > 0)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Plot windows may open before their chart is filled, so this waits until the chart holds data
	 * before any test reads it.
	 */
	private JFrame openPlot(String button, String title) throws Exception
	{
		press(button(frame.resultsPanel, button));
		JFrame plotFrame = waitFrame(title);
		waitFor(() -> hasData(plotFrame.getContentPane()));
		return plotFrame;
	}

	@Test
	public void endogenousControlAnalysisThroughControlSelection() throws Exception
	{
		Study study = newStudy(frame, "Endogenous", plate);
		performAnalysis();
		// With endogenous control normalization and no selected control, the analysis stops and
		// control selection opens instead of giving results.
		waitFor(() -> frame.controlFrame.isShowing());
		assertEquals(Arrays.asList(study.name2assay.get("ACTB"), study.name2assay.get("GAPDH")), frame.controlFrame.candidateCtrls);
		// With exactly two candidate controls, each one's score is the standard deviation of the
		// same Ct difference across samples, rounded to four decimals, so both rows share this
		// value.
		assertEquals(0.0957, frame.controlFrame.controlTable.getValueAt(1, 2));
		assertEquals(2, frame.controlFrame.dataset.getRowCount());
		onEdt(() -> {
			// Row 1 is GAPDH; ticking it makes it the selected control for the second analysis.
			frame.controlFrame.controlTable.setValueAt(true, 1, 3);
			return null;
		});
		press(button(frame.controlFrame.getContentPane(), "OK"));
		waitFor(() -> !frame.controlFrame.isShowing());

		performAnalysis();
		assertEquals(ANALYSIS_STATUS.FC_CALCULATED, study.status);
		ResultsPanel results = frame.resultsPanel;
		// rows ACTB, GAPDH, IL6, TNF; columns Assay, Type, S1 to S4
		assertEquals(26.3, cell(results.avgCtTableModel, 2, 3));
		assertEquals(5.5, cell(results.dCtTableModel, 2, 5));
		// 0.00390625 is 2 to the power of -8, which matches a ΔCt of 8 for IL6 in S1.
		assertEquals(0.00390625, cell(results.rqTableModel, 2, 2));
		// without groups: RQ, RQ Min and RQ Max per sample; S3 starts at column 8
		assertEquals(14, results.fcPanel.fcTableModel.getColumnCount());
		// A fold change of 4.0 is 2 to the power of 2, so S3's IL6 ΔCt lies 2 below the reference
		// sample's.
		assertEquals(4.0, cell(results.fcPanel.fcTableModel, 2, 8));
		// RQ Min is 2 to the power of -(ΔΔCt + ΔCt stdev), so any spread in the replicates puts it
		// below the RQ.
		assertTrue((Double)cell(results.fcPanel.fcTableModel, 2, 9) < 4.0);
		List<String> flags = new ArrayList<>();
		for (int row = 0; row < frame.dataPanel.rawDataTableModel.getRowCount(); row++)
			flags.add((String)frame.dataPanel.rawDataTableModel.getValueAt(row, 8));
		assertTrue(flags.contains("x (outlier replicate)"));
		assertTrue(flags.contains("x (undetermined Ct)"));
	}

	@Test
	public void globalNormalizationNeedsNoControl() throws Exception
	{
		Study study = newStudy(frame, "Global", plate);
		select(settingBox(NORM_METHOD.ENDO_CONTROL), NORM_METHOD.GLOBAL_NORM);
		performAnalysis();
		assertEquals(ANALYSIS_STATUS.FC_CALCULATED, study.status);
		assertEquals(NORM_METHOD.GLOBAL_NORM, study.normMethod);
		// Global normalization needs no selected control, so a single press gives results and
		// control selection never opens.
		assertEquals(3.0, cell(frame.resultsPanel.dCtTableModel, 2, 2));
		assertFalse(frame.controlFrame.isShowing());
	}

	@Test
	public void aChangedSettingClearsTheResultsUntilTheNextAnalysis() throws Exception
	{
		Study study = newStudy(frame, "Settings", plate);
		select(settingBox(NORM_METHOD.ENDO_CONTROL), NORM_METHOD.GLOBAL_NORM);
		performAnalysis();

		// Each changed setting clears the results, so the averaged Ct cell reads null until the
		// next analysis.
		select(settingBox("No"), "Yes");
		assertEquals(ANALYSIS_STATUS.NOT_CALCULATED, study.status);
		assertNull(cell(frame.resultsPanel.avgCtTableModel, 3, 5));
		performAnalysis();
		// TNF in S4: the undetermined well counts at the maximum Ct, and is then an outlier
		assertEquals(29.1, cell(frame.resultsPanel.avgCtTableModel, 3, 5));
		assertEquals("x (outlier replicate)", study.names2entity.get("TNFS4").wells.get(1).flag.toString());

		JCheckBox outliers = find(settings(), JCheckBox.class, b -> true);
		// The outlier checkbox is the panel's first checkbox, which makes it the one found here;
		// pressing it turns outlier filtering off.
		press(outliers);
		assertEquals(ANALYSIS_STATUS.NOT_CALCULATED, study.status);
		performAnalysis();
		assertEquals(27.3, cell(frame.resultsPanel.avgCtTableModel, 2, 3));
		assertEquals(32.7333, cell(frame.resultsPanel.avgCtTableModel, 3, 5));

		JTextField maxCt = find(settings(), JTextField.class, f -> true);
		Gui.setText(maxCt, "29.2");
		// The new maximum Ct reaches the study only when the field's input verifier runs, which is
		// done here on the event thread.
		assertTrue(onEdt(() -> maxCt.getInputVerifier().verify(maxCt)));
		assertEquals(ANALYSIS_STATUS.NOT_CALCULATED, study.status);
		performAnalysis();
		assertEquals(29.1333, cell(frame.resultsPanel.avgCtTableModel, 3, 5));

		select(settingBox(NORM_METHOD.ENDO_CONTROL), NORM_METHOD.ENDO_CONTROL);
		assertEquals(ANALYSIS_STATUS.NOT_CALCULATED, study.status);

		JTable samples = onEdt(() -> Gui.findAll(frame.designPanel, JTable.class, t -> true).get(0));
		onEdt(() -> {
			// Row 1 of the sample table is S2; omitting it removes its column from the results and
			// flags its wells.
			samples.setValueAt(true, 1, 2);
			return null;
		});
		select(settingBox(NORM_METHOD.ENDO_CONTROL), NORM_METHOD.GLOBAL_NORM);
		performAnalysis();
		// Five columns are Assay, Type and the three samples left, so S3 moves to column 3.
		assertEquals(5, frame.resultsPanel.avgCtTableModel.getColumnCount());
		assertEquals("S3", frame.resultsPanel.avgCtTableModel.getColumnName(3));
		assertEquals("x (sample omitted)", study.names2entity.get("IL6S2").wells.get(0).flag.toString());
	}

	@Test
	public void theReferenceChangesTheFoldChangesEverywhere() throws Exception
	{
		Study study = Gui.analyzedStudyWithGroups(frame, plate, folder.getRoot(), "Reference");
		SampleGroup control = study.name2group.get("Control"), treated = study.name2group.get("Treated");
		FCPanel fc = frame.resultsPanel.fcPanel;
		// with groups: RQ and p-value per group, Control then Treated
		assertEquals(6, fc.fcTableModel.getColumnCount());
		assertEquals(4.8284, cell(fc.fcTableModel, 2, 4));
		double adjusted = MathUtil.trimDoubleTo4(treated.getPvalue("IL6", true));
		assertEquals(adjusted, cell(fc.fcTableModel, 2, 5));

		// With a group reference, each fold change is one group's mean 2^-ΔCt over the reference
		// group's mean, so swapping the reference inverts it: Control against Treated is 1 /
		// 4.8284 ≈ 0.2071.
		select(fc.referenceBox, treated);
		assertSame(treated, study.reference);
		assertSame(treated, settings().referenceBox.getSelectedItem());
		assertEquals(0.2071, cell(fc.fcTableModel, 2, 2));

		// Every reference box, in the settings, the fold change panel and the plots, sets the
		// study's reference and keeps the others showing it.
		select(settings().referenceBox, control);
		assertSame(control, study.reference);
		assertSame(control, fc.referenceBox.getSelectedItem());
		assertEquals(4.8284, cell(fc.fcTableModel, 2, 4));

		// the Benjamini-Hochberg box switches the table to the raw p-values
		press(onEdt(() -> Gui.findAll(settings(), JCheckBox.class, b -> true).get(1)));
		// Switching between adjusted and raw p-values keeps the fold changes, so the status stays
		// FC_CALCULATED.
		assertFalse(study.adjustPvalues);
		assertEquals(ANALYSIS_STATUS.FC_CALCULATED, study.status);
		double raw = MathUtil.trimDoubleTo4(treated.getPvalue("IL6", false));
		assertEquals(raw, cell(fc.fcTableModel, 2, 5));
		// The Benjamini-Hochberg adjustment never lowers a p-value, and here it raises it.
		assertTrue(raw < adjusted);

		JFrame rq = openPlot("RQ Plot", "RQ Plot");
		select(((RQPlot)rq.getContentPane()).referenceBox, treated);
		assertSame(treated, study.reference);
		assertSame(treated, fc.referenceBox.getSelectedItem());
		JFrame volcano = openPlot("   Volcano Plot   ", "Volcano Plot");
		select(((VolcanoPlot)volcano.getContentPane()).group2Box, control);
		assertSame(control, study.reference);
		assertSame(control, settings().referenceBox.getSelectedItem());
	}

	@Test
	public void boxScatterRqAndVolcanoPlotsOpenWithData() throws Exception
	{
		Gui.analyzedStudyWithGroups(frame, plate, folder.getRoot(), "Plots");
		openPlot("Box Plot", "Box Plot");
		openPlot("Scatter Plot", "Scatter Plot");
		openPlot("RQ Plot", "RQ Plot");
		openPlot("   Volcano Plot   ", "Volcano Plot");

		// a study without groups plots each sample against the reference sample
		Study plain = newStudy(frame, "No groups", plate);
		Gui.selectControl(frame, 1);
		performAnalysis();
		assertEquals(ANALYSIS_STATUS.FC_CALCULATED, plain.status);
		JFrame rq = openPlot("RQ Plot", "RQ Plot");
		// the four samples by the two targets
		RQPlot plot = (RQPlot)rq.getContentPane();
		// Without groups the RQ plot has one value per sample and target: four samples by two
		// targets give 8.
		assertEquals(8, plot.dataset.getColumnCount() * plot.dataset.getRowCount());
	}

	@Test
	public void plotsOfFewValues() throws Exception
	{
		// two selected samples in no group leave every group in the RQ plot
		Gui.analyzedStudyWithGroups(frame, plate, folder.getRoot(), "Ungrouped");
		Gui.upload(frame, 0, TestData.write(folder.getRoot(), "half.csv", "Sample Name,Group\nS3,Treated\nS4,Control\n"));
		JTable samples = onEdt(() -> Gui.findAll(frame.designPanel, JTable.class, t -> true).get(0));
		onEdt(() -> {
			samples.setRowSelectionInterval(0, 1);
			return null;
		});
		// Only two rows are selected here, both samples without a group, yet the dataset still has
		// two rows.
		RQPlot rq = (RQPlot)openPlot("RQ Plot", "RQ Plot").getContentPane();
		assertEquals(2, rq.dataset.getRowCount());

		// only the control has a ΔCt in both samples: one point at 0, 0
		Study one = newStudy(frame, "One point", TestData.write(folder.getRoot(), "one.csv", "Assay,S1,S2\nGAPDH,18.0,18.2\nIL6,25.0,\n"));
		Gui.selectControl(frame, 0);
		performAnalysis();
		assertEquals(ANALYSIS_STATUS.FC_CALCULATED, one.status);
		ScatterPlot scatter = (ScatterPlot)openPlot("Scatter Plot", "Scatter Plot").getContentPane();
		assertTrue(scatter.chart.getTitle().getText().startsWith("Scatter Plot (Study: One point"));
		// The axis range has to take in the single point at 0 even though it has no spread.
		assertTrue(scatter.chart.getXYPlot().getDomainAxis().getRange().contains(0));
	}

	@Test
	public void saveAsThenOpenBringsTheStudyBack() throws Exception
	{
		Study study = Gui.analyzedStudyWithGroups(frame, plate, folder.getRoot(), "Saved");
		JTable assays = onEdt(() -> Gui.findAll(frame.designPanel, JTable.class, t -> true).get(1));
		onEdt(() -> {
			// Row 3 of the assay table is TNF; it is omitted before saving so the omit flag can be
			// checked after opening.
			assays.setValueAt(true, 3, 2);
			return null;
		});
		performAnalysis();
		study.description = "Liver: day 2";
		File saved = new File(folder.getRoot(), "saved.das");
		press(menuItem(frame, "Save As..."));
		choose(saved);
		waitFor(() -> saved.length() > 0);
		// Study files are read as ISO-8859-1, and their first line is the marker line that opening
		// checks.
		List<String> lines = Files.readAllLines(saved.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(lines.get(0).contains("Software v3.01"));

		press(menuItem(frame, "Open..."));
		choose(saved);
		// Opening adds a second study beside the saved one instead of replacing it.
		waitFor(() -> frame.studyData.size() == 2);
		Study opened = frame.currentStudy;
		assertNotSame(study, opened);
		assertEquals("Saved", opened.name);
		assertEquals("Liver: day 2", opened.description);
		assertEquals(ANALYSIS_STATUS.FC_CALCULATED, opened.status);
		assertEquals(Arrays.asList("GAPDH"), Arrays.asList(opened.selectedCtrls.get(0).name));
		assertEquals(ASSAY_TYPE.CANDIDATE_CTRL, opened.name2assay.get("ACTB").type);
		assertTrue(opened.name2assay.get("TNF").omitted);
		assertEquals("Treated", opened.name2sample.get("S3").group);
		assertEquals("Control", opened.reference.toString());
		assertEquals(study.names2entity.get("IL6S4").dCT, opened.names2entity.get("IL6S4").dCT, 1e-9);
		assertEquals(study.name2group.get("Treated").foldChanges.get("IL6"), opened.name2group.get("Treated").foldChanges.get("IL6"), 1e-9);

		// Without the marker line the file is refused, and the list of studies stays at two.
		File wrong = TestData.write(folder.getRoot(), "wrong.das", "Study: x\n");
		press(menuItem(frame, "Open..."));
		choose(wrong);
		assertEquals("wrong.das has incorrect data format.", answer(JOptionPane.OK_OPTION));
		assertEquals(2, frame.studyData.size());

		// a full disk
		File full = Files.createSymbolicLink(new File(folder.getRoot(), "full.das").toPath(), new File("/dev/full").toPath()).toFile();
		press(menuItem(frame, "Save As..."));
		choose(full);
		// The link already exists, so the replace prompt comes first and is accepted.
		answer(JOptionPane.YES_OPTION);
		assertEquals("Can not save study to " + full + ".", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void exportWritesTheWorkbookAndTheTextFiles() throws Exception
	{
		Study notAnalyzed = newStudy(frame, "Raw", plate);
		press(menuItem(frame, "Save As..."));
		// Neither saving nor exporting is allowed before an analysis, and the refusals leave the
		// status as it was.
		assertEquals("Study Raw has not been analyzed, anaylze it before saving.", answer(JOptionPane.OK_OPTION));
		press(menuItem(frame, "Export..."));
		assertEquals("Study Raw has not been analyzed, anaylze it before exporting.", answer(JOptionPane.OK_OPTION));
		assertEquals(ANALYSIS_STATUS.NOT_CALCULATED, notAnalyzed.status);

		Study study = Gui.analyzedStudyWithGroups(frame, plate, folder.getRoot(), "Exported");
		// TNF left out of the assay design is a target
		Gui.upload(frame, 1, TestData.write(folder.getRoot(), "types.csv", TestData.TYPES.replace("TNF,Target\n", "")));
		performAnalysis();
		assertEquals(ASSAY_TYPE.TARGET, study.name2assay.get("TNF").type);
		ExportDialog export = frame.exportDialog;
		press(menuItem(frame, "Export..."));
		JDialog dialog = waitDialog("Export");
		File workbook = TestData.write(folder.getRoot(), "results.xls", "old");
		// The path is entered without its extension; the checks below find the workbook at
		// results.xls.
		Gui.setText(export.exportLocOrFile_Field, workbook.getPath().replace(".xls", ""));
		// closing the replace prompt keeps the file, and so does a missing worksheet name
		press(button(dialog, "Export"));
		answer(JOptionPane.CLOSED_OPTION);
		JTextField deltaCtName = export.idTOpropertypanel.get(ExportDialog.DELTA_CT).exportNameField;
		Gui.setText(deltaCtName, " ");
		press(button(dialog, "Export"));
		answer(JOptionPane.YES_OPTION);
		assertEquals("Enter name to export \u0394C\u0442 results.", answer(JOptionPane.OK_OPTION));
		// Neither the closed prompt nor the blank worksheet name writes anything, so the old
		// content is still there and the dialog stays open.
		assertEquals("old", new String(Files.readAllBytes(workbook.toPath()), StandardCharsets.ISO_8859_1));
		assertTrue(dialog.isShowing());
		Gui.setText(deltaCtName, "Delta CT");
		press(button(dialog, "Export"));
		answer(JOptionPane.YES_OPTION);
		waitFor(() -> !dialog.isShowing());
		try (FileInputStream in = new FileInputStream(workbook))
		{
			HSSFWorkbook book = new HSSFWorkbook(in);
			assertEquals(7, book.getNumberOfSheets());
			assertEquals("Fold Change", book.getSheetName(0));
			// the settings block, a blank row, the header, then ACTB, GAPDH and IL6
			assertEquals(4.8284, book.getSheet("Fold Change").getRow(14).getCell(4).getNumericCellValue(), 0);
			assertEquals("TNF", book.getSheet("Assay Design").getRow(4).getCell(0).getStringCellValue());
		}

		// a full disk fails the text export
		File fullFolder = folder.newFolder("full");
		// Only the Fold Change text file points at /dev/full, so the export fails on that file and
		// the dialog stays open for another try.
		Files.createSymbolicLink(new File(fullFolder, "Fold Change.csv").toPath(), new File("/dev/full").toPath());
		press(menuItem(frame, "Export..."));
		JDialog fullDialog = waitDialog("Export");
		select(export.exportType, export.exportType.getItemAt(1));
		Gui.setText(export.exportLocOrFile_Field, fullFolder.getPath());
		press(button(fullDialog, "Export"));
		answer(JOptionPane.YES_OPTION);
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Can not write "));
		assertTrue(fullDialog.isShowing());
		press(button(fullDialog, "Cancel"));

		// Type 1 writes comma-separated .csv files and type 2 tab-separated .txt files, seven
		// files each.
		for (int type = 1; type <= 2; type++)
		{
			File out = folder.newFolder("text" + type);
			press(menuItem(frame, "Export..."));
			JDialog textDialog = waitDialog("Export");
			select(export.exportType, export.exportType.getItemAt(type));
			Gui.setText(export.exportLocOrFile_Field, out.getPath());
			press(button(textDialog, "Export"));
			waitFor(() -> !textDialog.isShowing());
			String extension = type == 1 ? ".csv" : ".txt";
			String delimiter = type == 1 ? "," : "\t";
			assertEquals(7, out.list().length);
			List<String> lines = Files.readAllLines(new File(out, "Fold Change" + extension).toPath(), StandardCharsets.ISO_8859_1);
			assertTrue(lines.get(0).contains("Software v3.01"));
			// Control is the reference group, so its own RQ for IL6 is its mean divided by itself,
			// which is 1.0.
			assertTrue(lines.get(13).startsWith("IL6" + delimiter + "Target" + delimiter + "1.0" + delimiter));
		}
	}
}
