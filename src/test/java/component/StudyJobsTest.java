/*
 * Tests how studies are made, switched, edited, designed, closed and deleted through the menus,
 * toolbar, dialogs and design tables of the program's window. Before each test, Gui.start resets
 * the shared window, and a plate-layout file and a table-layout file are written to a fresh
 * temporary folder. Each test presses controls through Gui, answers the dialogs the program opens
 * with Gui.answer, and then checks both the Study fields and what the panels show. The design
 * tables are found by their order in the design panel: index 0 is the sample table and index 1 is
 * the assay table.
 */
package component;

import static component.Gui.answer;
import static component.Gui.button;
import static component.Gui.choose;
import static component.Gui.find;
import static component.Gui.menuItem;
import static component.Gui.newStudy;
import static component.Gui.onEdt;
import static component.Gui.popup;
import static component.Gui.press;
import static component.Gui.waitDialog;
import static component.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import client.DataAssistFrame;
import data.IndividualSample;
import data.Study;
import data.TestData;
import util.DACommons.ASSAY_TYPE;

/**
 * The jobs of making and designing a study, through the program's window.
 */
public class StudyJobsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DataAssistFrame frame;
	/**
	 * The plate file has four samples and 48 wells. The table file has the single sample S5 and
	 * two wells.
	 */
	private File plate, table;

	@Before
	public void startProgram() throws Exception
	{
		frame = Gui.start();
		plate = TestData.write(folder.getRoot(), "plate1.csv", TestData.PLATE);
		table = TestData.write(folder.getRoot(), "table.csv", TestData.TABLE);
	}

	private JTable designTable(int index) throws Exception
	{
		// findAll searches the design panel depth first, which gives the sample table before the
		// assay table.
		return onEdt(() -> Gui.findAll(frame.designPanel, JTable.class, t -> true).get(index));
	}

	private int rowOf(JTable designTable, String name) throws Exception
	{
		// Returns -1 when no row has the name in column 0, and any cell call with that row then
		// fails.
		return onEdt(() -> {
			for (int row = 0; row < designTable.getRowCount(); row++)
			{
				if (name.equals(designTable.getValueAt(row, 0)))
					return row;
			}
			return -1;
		});
	}

	/**
	 * Starts editing the Group cell of a row and returns the editor's text field.
	 */
	private JTextField groupEditor(JTable samples, int row) throws Exception
	{
		return onEdt(() -> {
			// JTable returns an editor component only while a cell is being edited, so editing has
			// to start first. Column 1 is edited through an editable combo box, and its text field
			// is what the test types into.
			samples.editCellAt(row, 1);
			return (JTextField)((JComboBox)samples.getEditorComponent()).getEditor().getEditorComponent();
		});
	}

	@Test
	public void startShowsMenusToolbarAndEmptyPanels() throws Exception
	{
		assertTrue(frame.isShowing());
		// menuItem and button fail the test through find's assertion when no item has the text or
		// tooltip, so these loops only check that each one exists.
		for (String item : Arrays.asList("New...", "Open...", "Close", "Edit...", "Save As...", "Export...", "Exit",
				"About DataAssist\u2122 Software"))
			menuItem(frame, item);
		for (String tip : Arrays.asList("Create new study", "Open", "Edit", "Save As", "Delete", "Export", "Help"))
			button(frame.getContentPane(), tip);
		assertEquals("Select study", frame.studyList.getItemAt(0));
		assertEquals(0, designTable(0).getRowCount());
		assertEquals(0, frame.dataPanel.rawDataTableModel.getRowCount());
		// With no study selected, the result buttons such as Box Plot are disabled.
		assertFalse(button(frame.resultsPanel, "Box Plot").isEnabled());
	}

	@Test
	public void newStudyFromResultFilesOfEitherLayout() throws Exception
	{
		Study study = newStudy(frame, "Study A", plate);
		assertSame(study, frame.studyList.getSelectedItem());
		assertEquals("Study A", study.name);
		JTable samples = designTable(0), assays = designTable(1);
		assertEquals(4, samples.getRowCount());
		assertEquals("S1", samples.getValueAt(0, 0));
		assertEquals(ASSAY_TYPE.CANDIDATE_CTRL, assays.getValueAt(rowOf(assays, "GAPDH"), 1));
		assertEquals(ASSAY_TYPE.TARGET, assays.getValueAt(rowOf(assays, "IL6"), 1));
		// One raw-data row is shown for each of the plate's 48 wells.
		assertEquals(48, frame.dataPanel.rawDataTableModel.getRowCount());
		assertTrue(button(frame.resultsPanel, "Box Plot").isEnabled());

		Study tableStudy = newStudy(frame, "Table", table);
		// The table layout yields the single sample S5 and its two rows. The list then holds the
		// placeholder and both studies, which makes three items.
		assertEquals(Arrays.asList("S5"), Arrays.asList(tableStudy.name2sample.keySet().toArray()));
		assertEquals(2, frame.dataPanel.rawDataTableModel.getRowCount());
		assertEquals(3, frame.studyList.getItemCount());
	}

	@Test
	public void newStudyAnswersAnEmptyNameAndAnUnreadableFile() throws Exception
	{
		File bad = TestData.write(folder.getRoot(), "bad.csv", "A,B\nx,1,2,3\n");
		press(menuItem(frame, "New..."));
		JDialog dialog = waitDialog("New Study");
		press(button(dialog, "Add Files"));
		choose(bad);
		// The rejected file is reported and is not added to the dialog's file table.
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("bad.csv is not a compatible file"));
		assertEquals(0, find(dialog, JTable.class, t -> true).getRowCount());

		// OK with an empty name shows the message and leaves the dialog open. Cancel then closes
		// it without adding a study.
		press(button(dialog, "OK"));
		assertEquals("Enter a study name.", answer(JOptionPane.OK_OPTION));
		assertTrue(dialog.isShowing());
		press(button(dialog, "Cancel"));
		waitFor(() -> !dialog.isShowing());
		assertTrue(frame.studyData.isEmpty());
	}

	@Test
	public void pickingAStudySwitchesEveryPanel() throws Exception
	{
		Study first = newStudy(frame, "First", plate);
		newStudy(frame, "Second", table);
		// Selecting the first study again makes it current and reloads its samples, wells,
		// averaged Ct columns and candidate controls into the panels.
		Gui.select(frame.studyList, first);
		assertSame(first, frame.currentStudy);
		assertEquals(4, designTable(0).getRowCount());
		assertEquals(48, frame.dataPanel.rawDataTableModel.getRowCount());
		assertEquals(6, frame.resultsPanel.avgCtTable.getColumnCount());
		assertEquals(2, frame.controlFrame.candidateCtrls.size());

		// Selecting the placeholder clears the current study and empties the panels.
		Gui.select(frame.studyList, "Select study");
		assertNull(frame.currentStudy);
		assertEquals(0, designTable(0).getRowCount());
		assertEquals(0, frame.dataPanel.rawDataTableModel.getRowCount());
	}

	/**
	 * Opens File > Edit..., unchecks a file and closes the dialog with the button.
	 */
	private JDialog uncheckInEdit(int fileRow, String closeButton) throws Exception
	{
		press(menuItem(frame, "Edit..."));
		JDialog dialog = waitDialog("Edit Study");
		JTable files = find(dialog, JTable.class, t -> true);
		onEdt(() -> {
			files.setValueAt(false, fileRow, 0);
			return null;
		});
		press(button(dialog, closeButton));
		return dialog;
	}

	@Test
	public void editUnchecksAFileOnOkAndKeepsItOnCancel() throws Exception
	{
		Study study = newStudy(frame, "Two plates", plate, table);
		// The two files together give 48 + 2 = 50 rows.
		assertEquals(50, frame.dataPanel.rawDataTableModel.getRowCount());

		// Unchecking the table file (row 1) and pressing OK drops its sample S5 and its two rows,
		// leaving 48. The file stays among the candidate plates.
		JDialog dialog = uncheckInEdit(1, "OK");
		waitFor(() -> !dialog.isShowing() && frame.dataPanel.rawDataTableModel.getRowCount() == 48);
		assertNull(study.name2sample.get("S5"));
		assertEquals(2, study.candidatePlates.size());

		// Unchecking the plate and then pressing Cancel leaves one included plate and the 48 rows
		// unchanged.
		JDialog again = uncheckInEdit(0, "Cancel");
		waitFor(() -> !again.isShowing());
		assertEquals(1, study.includedPlates.size());
		assertEquals(48, frame.dataPanel.rawDataTableModel.getRowCount());
	}

	@Test
	public void groupsTypedCopiedClearedAndUploaded() throws Exception
	{
		Study study = newStudy(frame, "Groups", plate);
		JTable samples = designTable(0);
		JTextField editor = groupEditor(samples, 0);
		Gui.setText(editor, "Treated");
		// stopCellEditing commits the typed text, and the first group created becomes the
		// reference.
		onEdt(() -> samples.getCellEditor().stopCellEditing());
		assertEquals("Treated", study.name2sample.get("S1").group);
		assertEquals(1, study.name2group.size());
		assertSame(study.name2group.get("Treated"), study.reference);

		JTextField editor2 = groupEditor(samples, 1);
		Gui.setText(editor2, "Control");
		// Copy to all gives every sample the group in the editor, and Clear all removes every
		// group. The reference then falls back to sample S1.
		popup(editor2, "Copy to all");
		for (IndividualSample sample : study.name2sample.values())
			assertEquals("Control", sample.group);
		JTextField editor3 = groupEditor(samples, 2);
		popup(editor3, "Clear all");
		assertTrue(study.name2group.isEmpty());
		assertSame(study.name2sample.get("S1"), study.reference);

		// Uploading the groups file sets Control and Treated in that key order, shows Treated for
		// S3 and makes Control the reference.
		Gui.upload(frame, 0, TestData.write(folder.getRoot(), "groups.csv", TestData.GROUPS));
		assertEquals(Arrays.asList("Control", "Treated"), Arrays.asList(study.name2group.keySet().toArray()));
		assertEquals("Treated", samples.getValueAt(2, 1).toString());
		assertSame(study.name2group.get("Control"), frame.designPanel.analysisSettingPanel.referenceBox.getSelectedItem());

		// A groups file with the wrong header is rejected, and S1 keeps its Control group.
		Gui.upload(frame, 0, TestData.write(folder.getRoot(), "badgroups.csv", "Name,Group\nS1,Other\n"));
		assertEquals("badgroups.csv has incorrect sample design file format.", answer(JOptionPane.OK_OPTION));
		assertEquals("Control", study.name2sample.get("S1").group);
	}

	@Test
	public void assayTypesFromTheTableAndFromAFile() throws Exception
	{
		Study study = newStudy(frame, "Types", plate);
		JTable assays = designTable(1);
		int gapdh = rowOf(assays, "GAPDH");
		onEdt(() -> {
			// Column 1 of the assay table holds the assay type. Setting GAPDH to Selected Control
			// makes it the only selected control.
			assays.setValueAt(ASSAY_TYPE.SELECTED_CTRL, gapdh, 1);
			return null;
		});
		assertEquals(Arrays.asList(study.name2assay.get("GAPDH")), study.selectedCtrls);
		// wells are listed by assay: the twelve ACTB wells, then GAPDH
		assertEquals("Selected Control", frame.dataPanel.rawDataTableModel.getValueAt(12, 3));

		// ACTB is set to Target by hand so the upload must change it. The uploaded file then makes
		// both ACTB and GAPDH selected controls, in that order, and leaves IL6 a target.
		study.name2assay.get("ACTB").type = ASSAY_TYPE.TARGET;
		Gui.upload(frame, 1, TestData.write(folder.getRoot(), "types.csv", TestData.TYPES.replace("ACTB,Candidate Control", "ACTB,Selected Control")));
		assertEquals(Arrays.asList(study.name2assay.get("ACTB"), study.name2assay.get("GAPDH")), study.selectedCtrls);
		assertEquals(ASSAY_TYPE.TARGET, study.name2assay.get("IL6").type);

		// An assay file whose header does not match is rejected with a message.
		Gui.upload(frame, 1, TestData.write(folder.getRoot(), "badtypes.csv", "Assay Name,Kind\nIL6,Target\n"));
		assertEquals("badtypes.csv has incorrect assay design file format.", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void omitAndIncludeWithTheCheckboxAndTheMenu() throws Exception
	{
		Study study = newStudy(frame, "Omits", plate);
		JTable samples = designTable(0), assays = designTable(1);
		onEdt(() -> {
			// Column 2 of the sample table is the omit checkbox. Omitting S2 leaves three included
			// samples and removes one averaged Ct column, from six to five, and its wells are
			// flagged.
			samples.setValueAt(true, 1, 2);
			return null;
		});
		IndividualSample s2 = study.name2sample.get("S2");
		assertTrue(s2.omitted);
		assertEquals(3, study.getIncludedSamples().size());
		assertEquals(5, frame.resultsPanel.avgCtTable.getColumnCount());
		assertEquals("x (sample omitted)", study.names2entity.get("IL6S2").wells.get(0).flag.toString());

		onEdt(() -> {
			samples.setRowSelectionInterval(1, 1);
			return null;
		});
		// The popup acts on the selected row, so row 1 (S2) is selected first.
		popup(samples, "Include sample in study");
		assertFalse(s2.omitted);
		assertEquals(4, study.getIncludedSamples().size());

		int il6 = rowOf(assays, "IL6");
		onEdt(() -> {
			assays.setRowSelectionInterval(il6, il6);
			return null;
		});
		// Omitting IL6 from the popup leaves three included assays, and clearing its checkbox in
		// column 2 brings the count back to four.
		popup(assays, "Omit assay from study");
		assertTrue(study.name2assay.get("IL6").omitted);
		assertEquals(3, study.includedAssays.size());
		onEdt(() -> {
			assays.setValueAt(false, il6, 2);
			return null;
		});
		assertEquals(4, study.includedAssays.size());
	}

	@Test
	public void closeAndDeleteRemoveTheStudyAfterYes() throws Exception
	{
		Study first = newStudy(frame, "First", plate);
		Study second = newStudy(frame, "Second", table);

		press(menuItem(frame, "Close"));
		// No leaves both studies open. Yes closes the current study, Second, leaving First and the
		// placeholder in the list.
		assertTrue(answer(JOptionPane.NO_OPTION).contains("Do you really want to close Second?"));
		assertEquals(2, frame.studyData.size());
		press(menuItem(frame, "Close"));
		answer(JOptionPane.YES_OPTION);
		waitFor(() -> frame.currentStudy == null);
		assertEquals(Arrays.asList(first), frame.studyData);
		assertEquals(2, frame.studyList.getItemCount());

		Gui.select(frame.studyList, first);
		// The toolbar Delete acts on the selected study, so First is selected first. Yes then
		// empties both the studies and the list apart from its placeholder.
		press(button(frame.getContentPane(), "Delete"));
		assertTrue(answer(JOptionPane.YES_OPTION).contains("Do you really want to delete First?"));
		waitFor(() -> frame.studyData.isEmpty() && frame.studyList.getItemCount() == 1);
		assertFalse(frame.studyData.contains(second));
	}

	@Test
	public void aboutOpensAndExitAsksBeforeExiting() throws Exception
	{
		press(menuItem(frame, "About DataAssist\u2122 Software"));
		JDialog about = waitDialog("About DataAssist\u2122 Software");
		onEdt(() -> {
			about.setVisible(false);
			return null;
		});

		// -1 marks that no exit has been attempted.
		AtomicInteger exitStatus = new AtomicInteger(-1);
		// The manager allows every permission but records any exit status and throws, so the exit
		// request does not end the test run.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				exitStatus.set(status);
				throw new SecurityException("exit caught by the test");
			}
		});
		try
		{
			press(menuItem(frame, "Exit"));
			assertEquals("Exit DataAssist\u2122 Software?", answer(JOptionPane.NO_OPTION));
			// Answering No must not lead to any exit attempt, and answering Yes must request exit
			// status 0.
			assertEquals(-1, exitStatus.get());
			press(menuItem(frame, "Exit"));
			answer(JOptionPane.YES_OPTION);
			waitFor(() -> exitStatus.get() == 0);
		}
		finally
		{
			// Removing the manager in finally keeps it from affecting later code in the same JVM,
			// even when an assertion fails.
			System.setSecurityManager(null);
		}
	}
}
