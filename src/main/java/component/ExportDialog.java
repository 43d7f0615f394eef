/*
 * Builds a modal dialog that exports the study's design, Ct and result tables, either as
 * worksheets of one .xls workbook or as one delimited .csv or .txt file per table. Each check box
 * adds or removes a PropertyPanel that holds the sheet or file name for its table. Panels sit in
 * centerPanel after three fixed rows, in ascending order ID, and the export methods walk them in
 * that order. The combo box listener sets the extension and delimiter that the text export reads
 * later, and the Export button picks the Excel or separate-file path from the selected index.
 */
package component;

import client.DataAssistFrame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.jfree.ui.ExtensionFileFilter;

import util.DAButton;
import util.DACommons;

public class ExportDialog implements ActionListener {
	DataAssistFrame mother;
	private JDialog dialog;
	JPanel centerPanel;
	/**
	 * Shared with the export methods: the combo box listener sets it to ".xls", ".csv" or ".txt",
	 * and it starts as ".xls" to match the first combo box entry.
	 */
	String extension = ".xls";
	/**
	 * Field separator passed to the table dump methods: "," for CSV, a tab for TXT and empty for
	 * Excel, where it is not used.
	 */
	String delimit = "";
	/**
	 * Holds every panel, including ones whose check box is cleared, so re-checking a box brings
	 * back the same panel with the name the user typed.
	 */
	HashMap<Integer, PropertyPanel> idTOpropertypanel = new HashMap<Integer, PropertyPanel>();
	/**
	 * The dialog height is marginHeight plus one blockHeight per visible property panel; all seven
	 * start visible, so the first size is 220 + 7 * 55 = 605.
	 */
	int winWidth = 700, blockHeight = 55, marginHeight = 220;
	static Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 11);

	JTextField exportLocOrFile_Field = new JTextField(45);
	JComboBox exportType = new JComboBox();

	public static final int EXPORT_AS_EXCEL = 0, EXPORT_AS_CSV = 1,
			EXPORT_AS_TXT = 2;

	/**
	 * Order IDs: a panel with a lower ID is shown and exported first. FOLD_CHANGE is 3, which also
	 * equals the number of fixed rows at the top of centerPanel, so loops that start at
	 * FOLD_CHANGE land on the first property panel.
	 */
	public static final int SAMPLE_DESIGN = 9, ASSAY_DESIGN = 8, CT_DATA = 7,
			AVERAGE_CT = 6, DELTA_CT = 5, TWO_TO_MINUS_DCT = 4,
			FOLD_CHANGE = 3;
	
	JLabel locationOrFileNameLabel = new JLabel("Export file name:   ");

	public ExportDialog(DataAssistFrame mother) {
		super();
		this.mother = mother;
		dialog = new JDialog(mother, "Export", true);
		dialog.setIconImage(DACommons.DA_ICON.getImage());
		dialog.setSize(new Dimension(winWidth, marginHeight + 7
				* blockHeight));
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout(10, 10));

		JPanel selectDataPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel selectLabel = new JLabel("Select data to export: ");
		selectDataPanel.add(selectLabel);
		DACheckBox sampleDesign = new DACheckBox("Sample Design", null,
				true, SAMPLE_DESIGN);
		DACheckBox assayDesign = new DACheckBox("Assay Design", null,
				true, ASSAY_DESIGN);
		DACheckBox ctData = new DACheckBox("C\u0442 Data", null, true,
				CT_DATA);
		DACheckBox averageCt = new DACheckBox("Average C\u0442", null, true,
				AVERAGE_CT);
		DACheckBox deltaCt = new DACheckBox("\u0394C\u0442", null, true,
				DELTA_CT);
		DACheckBox twoToMinus_dCt = new DACheckBox(
				"<html>2<sup>-\u0394C\u0442</sup></html>", null, true, TWO_TO_MINUS_DCT);
		DACheckBox foldChange = new DACheckBox("Fold Change", null,
				true, FOLD_CHANGE);
		// Added in ascending order ID, matching the order of the property panels below.
		selectDataPanel.add(foldChange);
		selectDataPanel.add(twoToMinus_dCt);
		selectDataPanel.add(deltaCt);
		selectDataPanel.add(averageCt);
		selectDataPanel.add(ctData);
		selectDataPanel.add(assayDesign);
		selectDataPanel.add(sampleDesign);

		JPanel exportLocationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		exportLocationPanel.add(locationOrFileNameLabel);
		exportLocationPanel.add(exportLocOrFile_Field);
		exportLocationPanel.add(new JLabel(" "));
		JButton chooseLocButton = new DAButton("Browse...");
		// In Excel mode the user picks a target file, with a name suggested from the current
		// study; in text mode the user picks a folder, because one file per table is written into
		// it. The field changes only on approval.
		chooseLocButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser(DACommons.EXPORT_DIR);
				fileChooser.setMultiSelectionEnabled(false);
				if (exportType.getSelectedIndex() == EXPORT_AS_EXCEL) {
					fileChooser.setDialogTitle("Export");
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
							"Microsoft Office Excel Workbook (*.xls)",
							".xls"));
					fileChooser.setSelectedFile(new File(
							mother.currentStudy + ".xls"));
				} else {
					fileChooser.setDialogTitle("Select Folder");
					fileChooser
							.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				int returnValue = fileChooser.showOpenDialog(dialog);
				File file = fileChooser.getSelectedFile();
				if (file != null && returnValue == JFileChooser.APPROVE_OPTION) {
					exportLocOrFile_Field.setText(file.getPath());
				}
			}
		});
		exportLocationPanel.add(chooseLocButton);
		exportType
				.addItem("One Excel file with each table in separate worksheet (.xls)");
		exportType
				.addItem("Separate text files with each table in one file (.csv)");
		exportType
				.addItem("Separate text files with each table in one file (.txt)");
		JPanel exportTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel exportFormLabel = new JLabel("Export results in:   ");
		exportTypePanel.add(exportFormLabel);
		exportTypePanel.add(exportType);
		// Sets the extension and delimiter used by the next export and resets the path field to
		// the export folder plus the study name, so a path picked in one mode is not carried into
		// the other.
		exportType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String labelText = "Export file location:   ";
				int index = exportType.getSelectedIndex();
				if (index == EXPORT_AS_EXCEL) {
					extension = ".xls";
					delimit = "";
					labelText = "Export file name:   ";
				} else if (index == EXPORT_AS_CSV) {
					extension = ".csv";
					delimit = ",";
				} else {
					extension = ".txt";
					delimit = "\t";
				}
				exportLocOrFile_Field.setText(DACommons.EXPORT_DIR + File.separator
						+ mother.currentStudy.name);
				locationOrFileNameLabel.setText(labelText);
				dialog.validate();
			}
		});

		// Rows 0 to 2 are the selection, format and location rows; every later row is a
		// PropertyPanel, and the export and insert code casts on that basis.
		centerPanel = new JPanel(new GridLayout(0, 1));
		centerPanel.add(selectDataPanel);
		centerPanel.add(exportTypePanel);
		centerPanel.add(exportLocationPanel);
		PropertyPanel sampleDesignPanel = new PropertyPanel(
				"Sample Design", SAMPLE_DESIGN);
		idTOpropertypanel.put(SAMPLE_DESIGN, sampleDesignPanel);

		PropertyPanel assayDesignPanel = new PropertyPanel(
				"Assay Design", ASSAY_DESIGN);
		idTOpropertypanel.put(ASSAY_DESIGN, assayDesignPanel);

		PropertyPanel ctDataPanel = new PropertyPanel("C\u0442 Data",
				CT_DATA);
		idTOpropertypanel.put(CT_DATA, ctDataPanel);
		PropertyPanel averageCtPanel = new PropertyPanel("Average C\u0442",
				AVERAGE_CT);
		idTOpropertypanel.put(AVERAGE_CT, averageCtPanel);
		PropertyPanel deltaCtPanel = new PropertyPanel("\u0394C\u0442",
				DELTA_CT);
		idTOpropertypanel.put(DELTA_CT, deltaCtPanel);
		PropertyPanel twoToMinus_dCtPanel = new PropertyPanel("2 ^ -"
				+ "\u0394C\u0442", TWO_TO_MINUS_DCT);
		idTOpropertypanel.put(TWO_TO_MINUS_DCT, twoToMinus_dCtPanel);
		PropertyPanel foldChangePanel = new PropertyPanel("Fold Change", FOLD_CHANGE);
		idTOpropertypanel.put(FOLD_CHANGE, foldChangePanel);
		centerPanel.add(foldChangePanel);
		centerPanel.add(twoToMinus_dCtPanel);
		centerPanel.add(deltaCtPanel);
		centerPanel.add(averageCtPanel);
		centerPanel.add(ctDataPanel);
		centerPanel.add(assayDesignPanel);
		centerPanel.add(sampleDesignPanel);

		// Each panel listens to the format combo box so its label switches between worksheet name
		// and file name.
		for (int i = FOLD_CHANGE; i <= SAMPLE_DESIGN; i++) {
			exportType.addActionListener(idTOpropertypanel.get(i));
		}
		contentPane.add(centerPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 50, 2));
		buttonPanel.add(new JPanel());
		JButton saveButton = new DAButton("Export");
		saveButton.setActionCommand("Save table results");
		saveButton.addActionListener(this);
		buttonPanel.add(saveButton);
		JButton resetButton = new DAButton("Reset");
		resetButton.setActionCommand("Reset file properties");
		resetButton.addActionListener(this);
		buttonPanel.add(resetButton);
		JButton cancelButton = new DAButton("Cancel");
		cancelButton.setActionCommand("Cancel saving");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		buttonPanel.add(new JPanel());
		buttonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder()));
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

	}

	/**
	 * setVisible blocks until an Export, Cancel or window close hides the modal dialog; the method
	 * then disposes it and always returns true.
	 */
	public boolean showDialog() {
		exportLocOrFile_Field.setText(DACommons.EXPORT_DIR + File.separator
				+ mother.currentStudy.name);
		WindowPositioner.centerOnParent(dialog);
		dialog.setVisible(true);
		dialog.dispose();
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("Save table results".equals(command)) {
			boolean exported = false;
			// The dialog stays open when an export returns false, so the user can correct a name
			// or path and try again.
			if (exportType.getSelectedIndex() == EXPORT_AS_EXCEL) {
				exported = exportTablesInExcel();
			} else {
				exported = exportTablesInSeparateFiles();
			}
			if (exported) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		} else if ("Reset file properties".equals(command)) {
			exportType.setSelectedIndex(0);
			exportLocOrFile_Field.setText(DACommons.EXPORT_DIR + File.separator
					+ mother.currentStudy.name);
			// Names are reset for all panels, including hidden ones, because the map keeps them
			// all.
			for (int i = FOLD_CHANGE; i <= SAMPLE_DESIGN; i++) {
				idTOpropertypanel.get(i).setDefaultExportName();
			}
		} else if ("Cancel saving".equals(command)) {
			if (dialog.isVisible()) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		}
	}

	/**
	 * Keeps the panels in ascending order ID by inserting before the first shown panel with a
	 * higher ID. For example, with panels 3, 4 and 6 shown, adding 5 puts it in front of 6; with
	 * no higher ID found it goes at the end. The dialog height is then recomputed from the panel
	 * count.
	 */
	void addPropertyPanel(int orderID) {
		boolean added = false;
		for (int i = FOLD_CHANGE; i < centerPanel.getComponentCount(); i++) {
			if (orderID < ((PropertyPanel) centerPanel.getComponent(i))
					.getOrderID()) {
				centerPanel.add(idTOpropertypanel.get(orderID), i);
				added = true;
				break;
			}
		}
		if (!added) {
			centerPanel.add(idTOpropertypanel.get(orderID));
		}
		dialog.setSize(new Dimension(winWidth, marginHeight
				+ (centerPanel.getComponentCount() - 3) * blockHeight));
		centerPanel.validate();
		dialog.validate();
	}

	/**
	 * Only removes the panel from view; it stays in the map with its name for a later re-add.
	 */
	void removePropertyPanel(int orderID) {
		centerPanel.remove(idTOpropertypanel.get(orderID));
		dialog.setSize(new Dimension(winWidth, marginHeight
				+ (centerPanel.getComponentCount() - 3) * blockHeight));
		centerPanel.validate();
		dialog.validate();
	}

	/**
	 * Runs in two passes: the first checks every name, asks before overwriting and tests the file
	 * name against the allowed pattern, so any refusal returns false before a single file is
	 * written. The path field is used as the folder, and each file is named after its panel, e.g.
	 * folder + "Delta CT" + ".csv".
	 */
	public boolean exportTablesInSeparateFiles() {
		for (int i = FOLD_CHANGE; i < centerPanel.getComponentCount(); i++) {
			PropertyPanel panel = (PropertyPanel) centerPanel.getComponent(i);
			String exportName = panel.getExportName();
			if (exportName == null) {
				return false;
			}
			File file = new File(exportLocOrFile_Field.getText().trim(),
					exportName + extension);
			if (file.exists()) {
				if (JOptionPane.showConfirmDialog(mother, file.getPath()
						+ " already exists.\nDo you want to replace it?",
						"Export", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			if (!file.getName().matches(DACommons.ALLOWED_FILE_NAME)) {
				JOptionPane.showMessageDialog(dialog, "File name "
						+ file.getName() + " contains illegal character.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		for (int i = FOLD_CHANGE; i < centerPanel.getComponentCount(); i++) {
			PropertyPanel panel = (PropertyPanel) centerPanel.getComponent(i);
			
			File file = new File(exportLocOrFile_Field.getText().trim(),
			panel.getExportName() + extension);
			PrintWriter out = null;
			try {
				// mkdir creates only the last missing folder level, so a path whose grandparent is
				// also missing fails at the open below.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdir();
				}
				// Files are written in ISO-8859-1 encoding.
				out = new PrintWriter(
						new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(file), "ISO-8859-1")));
			} catch (IOException e) {
				JOptionPane.showMessageDialog(dialog, "Can not open " + file
						+ " for writing.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Each order ID picks the panel of the main frame that owns its table; average Ct and
			// delta Ct share one dump method, told apart by the ID.
			switch (panel.getOrderID()) {
			case FOLD_CHANGE:
				mother.resultsPanel.fcPanel.dumpTable(out, delimit);
				break;
			case TWO_TO_MINUS_DCT:
				mother.resultsPanel.dump_2toMinusDCT_Table(out, delimit);
				break;
			case DELTA_CT:
				mother.resultsPanel.dumpCT_DCT_Table(DELTA_CT, out, delimit);
				break;
			case AVERAGE_CT:
				mother.resultsPanel.dumpCT_DCT_Table(AVERAGE_CT, out, delimit);
				break;
			case CT_DATA:
				mother.dataPanel.dumpCtDataTable(out, delimit);
				break;
			case ASSAY_DESIGN:
				mother.designPanel.dumpAssayDesign(out, delimit);
				break;
			case SAMPLE_DESIGN:
				mother.designPanel.dumpSampleDesign(out, delimit);
				break;
			}
			// PrintWriter hides I/O errors instead of throwing, so the error flag is read after
			// closing; a failure stops the export, but files written before it stay.
			out.close();
			if (out.checkError()) {
				JOptionPane.showMessageDialog(dialog, "Can not write " + file
						+ ".", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Treats the path field as the workbook file. An empty field returns false without a message.
	 * A name not ending in ".xls" (checked case-insensitively) gets the extension added, e.g.
	 * "exports/study" becomes "exports/study.xls". Overwrite is confirmed before the name pattern
	 * is checked.
	 */
	public boolean exportTablesInExcel() {
		String name = exportLocOrFile_Field.getText().trim();
		if (name.isEmpty()) {
			return false;
		}
		if (!name.toLowerCase().endsWith(".xls")) {
			name += extension;
		}
		File file = new File(name);
		if (file.exists()) {
			if (JOptionPane.showConfirmDialog(mother, file.getPath()
					+ " already exists.\nDo you want to replace it?", "Export",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		if (!file.getName().matches(DACommons.ALLOWED_FILE_NAME)) {
			JOptionPane.showMessageDialog(dialog, "File name " + file.getName()
					+ " contains illegal character.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			// The workbook is built before the file is opened, so a missing worksheet name leaves
			// an existing file as it was.
			Workbook wb = new HSSFWorkbook();
			// Worksheets are added in panel order, so the workbook's sheet order follows the order
			// IDs, from fold change to sample design.
			for (int i = FOLD_CHANGE; i < centerPanel.getComponentCount(); i++) {
				PropertyPanel panel = (PropertyPanel) centerPanel.getComponent(i);
				if (panel.getExportName() == null) {
					return false;
				}
				switch (panel.getOrderID()) {
				case FOLD_CHANGE:
					mother.resultsPanel.fcPanel.dumpTableInWorksheet(wb,
							panel.getExportName());
					break;
				case TWO_TO_MINUS_DCT:
					mother.resultsPanel.dump_2toMinusDCT_TableInWorksheet(wb,
							panel.getExportName());
					break;
				case DELTA_CT:
					mother.resultsPanel.dumpCT_DCT_TableInWorksheet(DELTA_CT, wb,
							panel.getExportName());
					break;
				case AVERAGE_CT:
					mother.resultsPanel.dumpCT_DCT_TableInWorksheet(AVERAGE_CT, wb,
							panel.getExportName());
					break;
				case CT_DATA:
					mother.dataPanel.dumpCtDataInWorksheet(wb,
							panel.getExportName());
					break;
				case ASSAY_DESIGN:
					mother.designPanel.dumpAssayDesignInWorksheet(wb,
							panel.getExportName());
					break;
				case SAMPLE_DESIGN:
					mother.designPanel.dumpSampleDesignInWorksheet(wb,
							panel.getExportName());
					break;
				}
			}
			// try-with-resources closes the stream even when writing fails; the IOException then
			// reaches the catch below.
			try (FileOutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(dialog, "Can not open " + file
					+ " for writing.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Remembers the folder so the next Browse and the default path start there.
		DACommons.EXPORT_DIR = file.getParent();
		return true;
	}

	/**
	 * One row per table: a titled border and a text field for the worksheet name or, in text mode,
	 * the file name without extension.
	 */
	class PropertyPanel extends JPanel implements ActionListener {
		int orderID;
		String title;
		JTextField exportNameField = new JTextField(40);
		JLabel exportNameLabel = new JLabel(" Export worksheet name:       ");

		PropertyPanel(String title, int id) {
			super(new FlowLayout(FlowLayout.LEFT));
			this.orderID = id;
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), title, TitledBorder.LEFT,
					TitledBorder.DEFAULT_POSITION, TITLE_FONT));
			this.title = title;
			add(exportNameLabel);
			add(exportNameField);
			setDefaultExportName();
		}

		public int getOrderID() {
			return orderID;
		}

		/**
		 * Fills the field with the fixed default name for this panel's order ID; an ID outside the
		 * cases leaves the field empty.
		 */
		public void setDefaultExportName() {
			String exportName = "";
			switch (orderID) {
			case FOLD_CHANGE:
				exportName = "Fold Change";
				break;
			case TWO_TO_MINUS_DCT:
				exportName = "2 TO (-Delta CT)";
				break;
			case DELTA_CT:
				exportName = "Delta CT";
				break;
			case AVERAGE_CT:
				exportName = "Average CT";
				break;
			case CT_DATA:
				exportName = "CT Data";
				break;
			case ASSAY_DESIGN:
				exportName = "Assay Design";
				break;
			case SAMPLE_DESIGN:
				exportName = "Sample Design";
				break;
			}
			exportNameField.setText(exportName);
		}

		/**
		 * Returns the trimmed name, or shows an error and returns null when it is blank, which
		 * makes both export methods stop. A dot fourth from the end is taken as an extension and
		 * dropped, so "Delta.txt" becomes "Delta" while "x.xlsx" stays as it is.
		 */
		public String getExportName() {
			String exportName = exportNameField.getText().trim();
			if (exportName.isEmpty()) {
				JOptionPane
						.showMessageDialog(dialog, "Enter name to export "
								+ title + " results.", "Error",
								JOptionPane.ERROR_MESSAGE);
				return null;
			}
			if (exportName.length() > 4
					&& exportName.charAt(exportName.length() - 4) == '.') {
				exportName = exportName.substring(0,
						exportName.length() - 4);
			}
			return exportName;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Called on each change of the format combo box, so the label follows the current
			// mode.
			String labelText = " Export worksheet name:       ";
			if (exportType.getSelectedIndex() != EXPORT_AS_EXCEL) {
				labelText = " Export file name:       ";
			}
			exportNameLabel.setText(labelText);
			dialog.validate();
		}
	}

	/**
	 * Check box that carries the order ID of the table it controls, so one listener can add or
	 * remove the matching panel.
	 */
	class DACheckBox extends JCheckBox {
		int orderID;

		DACheckBox(String text, Icon icon, boolean selected, int id) {
			super(text, icon, selected);
			this.orderID = id;
			this.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The state is read after the click, so a newly checked box adds its panel and
					// a cleared box removes it.
					if (isSelected()) {
						addPropertyPanel(orderID);
					} else {
						removePropertyPanel(orderID);
					}
				}
			});
		}
	}

}
