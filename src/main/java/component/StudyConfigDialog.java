/*
 * Shows a modal dialog in which the user names a study, describes it and picks which loaded data
 * files belong to it, then either adds a new Study to the parent frame's list or updates the study
 * being edited. showStudyConfigDialog fills two working lists, candidate plates and included
 * plates, and blocks while the dialog is open. While it is open, actionPerformed handles Add
 * Files, OK and Cancel, and the table model and the check-all box read and change those same two
 * lists. A row's check box is simply whether its plate is in includedPlates. The caller gets
 * NO_CHANGE or STUDY_CHANGED once the dialog is hidden.
 */
package component;

import client.DataAssistFrame;

import data.FileCardPlate;
import data.Study;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import util.DAButton;
import util.DACommons;
import util.DAFileUtil;
import util.JCheckBoxRenderer;
import util.TextFileFilter;

/**
 * A JDialog to edit an existing study or create a new study.
 *
 * Interface with user to get a name
 * and a description for the study.
 * Among files that are added to a candidates list, only those whose
 * check box is selected are included in the study with the
 * condition that they are not empty {@link data.FileCardPlate#isEmpty()}.
 */
public class StudyConfigDialog implements ActionListener{
	/**
	 * Return codes of showStudyConfigDialog; only the OK path yields STUDY_CHANGED, every other
	 * way of closing yields NO_CHANGE.
	 */
	public static final int NO_CHANGE = 0;
	public static final int STUDY_CHANGED = 1;

	/**
	 * Owner of the modal dialog and parent of the file chooser; its studyData list receives each
	 * newly created study.
	 */
	private DataAssistFrame mother;
	private Study originalStudy;//existing study being edited, or null for a new study
	//copy of candidatePlates and includedPlates in case of cancel changes
	private ArrayList<FileCardPlate> candidatePlates, includedPlates;
	private JDialog dialog;
	/**
	 * Package-private so it can be reached; the inner model reads candidatePlates and
	 * includedPlates of this same dialog object.
	 */
	FileTableModel fileTableModel;
	private JTextField nameField, descField;
	private JCheckBox checkUncheckAll;
	/**
	 * Written by the button handlers and the window listener while the modal dialog is showing,
	 * and read by showStudyConfigDialog after setVisible returns.
	 */
	private int returnValue;

        /**
         * Creates a new instance of the dialog.
         * @param mother the parent frame for this dialog.
         */
	public StudyConfigDialog(DataAssistFrame mother){
            this.mother = mother;
            // Both lists are created once and then cleared and refilled on each showing, so the
            // table model always refers to the same two list objects.
            candidatePlates = new ArrayList<>();
            includedPlates = new ArrayList<>();

            //create the dialog
            dialog = new JDialog(mother, "Study", true);
            dialog.setIconImage(DACommons.DA_ICON.getImage());
            dialog.setMinimumSize(new Dimension(350, 300));
            dialog.setSize(new Dimension(400, 410));

            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout(10, 10));

            JPanel topPanel = new JPanel(new GridLayout(0, 1));

            //add name text field to topPanel
            JPanel lineOne = new JPanel(new FlowLayout(FlowLayout.LEFT));
            lineOne.add(new JLabel("Study Name: "));

            nameField = new JTextField(10);
            lineOne.add(nameField);
            topPanel.add(lineOne);

            JPanel lineTwo = new JPanel(new FlowLayout(FlowLayout.LEFT));

            JLabel descLabel = new JLabel("Description: ");
            // Only the label is given these constraints; the description field is added afterwards
            // with the layout's default constraints.
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            JPanel descPanel = new JPanel(gbl);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1.0;
            gbl.setConstraints(descLabel, gbc);

            descPanel.add(descLabel);
            descField = new JTextField(30);
            descPanel.add(descField);

            lineTwo.add(descPanel);
            topPanel.add(lineTwo);
            contentPane.add(topPanel, BorderLayout.NORTH);

            //table with files
            JPanel tablePanel = new JPanel(new BorderLayout());
            tablePanel.setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(), "Files included in study"));

            fileTableModel = new FileTableModel();
            JTable fileTable = new JTable(fileTableModel);
            // Column 0 reports Boolean.class in the model, so this renderer draws it as a check
            // box that can be clicked to edit.
            fileTable.getColumnModel().getColumn(0).setCellRenderer(new JCheckBoxRenderer());
            // Stripes the file name column: odd rows get the shaded colour and even rows white, so
            // row 3 is shaded and row 4 is white; selected rows keep the selection background.
            fileTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer()
            {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object obj,
                    boolean isSelected, boolean hasFocus, int row, int column)
                {
                    Component comp = super.getTableCellRendererComponent(table, obj,
                            isSelected, hasFocus, row, column);

                    if(isSelected)
                    {
                        comp.setBackground(super.getTableCellRendererComponent(table, obj,
                                isSelected, hasFocus, row, column).getBackground());
                    }
                    else
                    {
                        if(row%2 == 1)  comp.setBackground(DACommons.SHADED_CELL_COLOR);

                        else  comp.setBackground(Color.white);
                    }

                    return comp;
                }
            });

            fileTable.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(20);
            fileTable.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(340);

            tablePanel.add(new JScrollPane(fileTable), BorderLayout.CENTER);

            checkUncheckAll = new JCheckBox("Check/Uncheck All");
            // Selecting the box copies every candidate into includedPlates and clearing it empties
            // the list; the box does not follow individual row clicks, it only overwrites the
            // whole set when toggled.
            checkUncheckAll.addActionListener(new ActionListener(){
               @Override
               public void actionPerformed(ActionEvent e){
                    if(checkUncheckAll.isSelected()){
                        includedPlates.clear();
                        includedPlates.addAll(candidatePlates);
                    }
                    else{
                        includedPlates.clear();
                    }
                    fileTableModel.fireTableDataChanged();
                }
            });

            tablePanel.add(checkUncheckAll, BorderLayout.SOUTH);
            contentPane.add(tablePanel, BorderLayout.CENTER);

            //bottom panel
            JPanel bottomPanel = new JPanel(new GridLayout(1, 0, 30, 2));
            JButton addButton = new DAButton("Add Files");
            // The action command strings must match the ones compared in actionPerformed exactly,
            // or the button does nothing.
            addButton.setActionCommand("Add files");
            addButton.addActionListener(this);
            bottomPanel.add(addButton);

            JButton okButton = new DAButton("OK");
            okButton.setActionCommand("Save study");
            okButton.addActionListener(this);
            bottomPanel.add(okButton);

            JButton cancelButton = new DAButton("Cancel");
            cancelButton.setActionCommand("Cancel changes");
            cancelButton.addActionListener(this);
            bottomPanel.add(cancelButton);

            bottomPanel.setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder()));

            contentPane.add(bottomPanel, BorderLayout.SOUTH);
	}

        /**
         * Shows the JDialog.
         * @param study null to create a new study or existing study to edit it.
         * @return STUDY_CHANGED or NO_CHANGE depending on how the user has dismissed the dialog.
         */
	public int showStudyConfigDialog(Study study){
            originalStudy = study;
            // Clearing first drops whatever a previous showing left behind, including edits that
            // were cancelled.
            includedPlates.clear();
            candidatePlates.clear();            

            if(originalStudy != null)
            {
                dialog.setTitle("Edit Study");
                nameField.setText(originalStudy.name);
                descField.setText(originalStudy.description);
                // Edits happen on these working lists; the study's own lists are only replaced
                // when OK calls setPlates, so Cancel leaves the study untouched.
                candidatePlates.addAll(originalStudy.candidatePlates);
                includedPlates.addAll(originalStudy.includedPlates);
            }
            else
            {
                dialog.setTitle("New Study");
                nameField.setText("");
		descField.setText("");
            }
            // Starts as NO_CHANGE so that closing the window, or pressing Cancel, reports no
            // change.
            returnValue = NO_CHANGE;
            // The listener is added at the first showing only. It sets NO_CHANGE when the window
            // is closed.
            if (dialog.getWindowListeners().length == 0)
                dialog.addWindowListener(
                        new WindowAdapter()
                        {
                            @Override
                            public void windowClosing(WindowEvent e)
                            {
                                returnValue = NO_CHANGE;
                            }
                        }
                );
            WindowPositioner.centerOnParent(dialog);
            // Because the dialog is modal this call blocks until OK or Cancel hides it or the
            // window is closed; dispose releases its native resources, and the same JDialog is
            // shown again on the next call.
            dialog.setVisible(true);
            dialog.dispose();
            return returnValue;
	}

        /**
         * ActionListener.
         * @param e ActionEvent.
         */
        @Override
	public void actionPerformed(ActionEvent e)
        {
            if("Add files".equals(e.getActionCommand())){
                // Starts in the directory the last added files came from, which is updated below.
                JFileChooser fc = new JFileChooser(DACommons.INPUT_FILE_DIR);
                fc.setMultiSelectionEnabled(true);
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setDialogTitle("Add Files");

                TextFileFilter filter = new TextFileFilter("Real-time PCR results file (*.txt, *.csv)");
                fc.addChoosableFileFilter(filter);

                int status = fc.showOpenDialog(mother);
                File[] files = fc.getSelectedFiles();

                // A cancelled chooser fails the status check, so nothing is loaded even if some
                // selection remains.
                if(files != null && files.length > 0 &&
                        status == JFileChooser.APPROVE_OPTION)
                {
                    dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    boolean isNew;

                    // Each chosen file is matched by path against the candidates. A match that is
                    // unchecked is checked again without reloading the file. A match that is
                    // already included only raises a warning. Either way the first match ends the
                    // search and the file is not loaded again.
                    for(File f: files){
                        isNew = true;
                        for(FileCardPlate fcp: candidatePlates)
                        {
                            if(!fcp.dataFile.getPath().equals(f.getPath())) continue;
                            isNew = false;
                            if(!includedPlates.contains(fcp))
                            {
                                includedPlates.add(fcp);
                                break;
                            }
                            else //file was previously added and is already included
                            {
                                JOptionPane.showMessageDialog(dialog, f.getName()
                                    + " has already been added to the study.",
                                    "Warning", JOptionPane.WARNING_MESSAGE);
                            }
                            break;
                        }

                        if(isNew)
                        {
                            try
                            {
                                // A null result is skipped without a message, while a plate that
                                // loads but is empty is rejected as incompatible; any other plate
                                // is added to both lists, so new files start checked.
                                FileCardPlate fcp = DAFileUtil.loadCtDataFile(f);
                                if(fcp == null)
                                {
                                    continue;
                                }
                                if(fcp.isEmpty())
                                {
                                    //is not a compatible file and cannot be added to the analysis
                                    JOptionPane.showMessageDialog(dialog, f.getName()
                                        + " is not a compatible file and cannot be"
                                            + " added to the analysis.\n"
                                            + "Verify that the file format is compatible "
                                            + "with the software.",
                                        "Error", JOptionPane.ERROR_MESSAGE);
                                }
                                else
                                {
                                    candidatePlates.add(fcp);
                                    includedPlates.add(fcp);
                                }                                
                            }
                            catch (Exception ex)
                            {
                                // Shows the exception's message and carries on with the rest of
                                // the selected files.
                                JOptionPane.showMessageDialog(dialog, ex.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                    dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    // Stored in a shared static field, so the next Add Files chooser opens in the
                    // directory of the first selected file.
                    DACommons.INPUT_FILE_DIR = files[0].getParent();

                    // One refresh after the whole batch redraws the rows that were added and the
                    // check boxes that changed.
                    fileTableModel.fireTableDataChanged();
                }
            }
            else if("Save study".equals(e.getActionCommand()))
            {
                // The name is trimmed and must not be empty; on an empty name the dialog stays
                // open and returnValue keeps its earlier value.
                String studyName = nameField.getText().trim();
                if(studyName.isEmpty())
                {
                    JOptionPane.showMessageDialog(dialog, "Enter a study name.", "Error",
				JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if(originalStudy == null)
                {
                    // A new study gets the dialog's working plate lists and is appended to the
                    // parent frame's study list.
                    Study study = new Study(studyName, descField.getText().trim(),
                            candidatePlates, includedPlates);
                    mother.studyData.add(study);
                }
                else
                {
                    // An existing study is updated in place, so every holder of that Study object
                    // sees the new name, description and plates.
                    originalStudy.name = studyName;
                    originalStudy.description = descField.getText().trim();
                    originalStudy.setPlates(candidatePlates, includedPlates);
                }

                // Resets the fields and the check-all box so nothing from this edit shows up on
                // the next opening.
                nameField.setText("");
                descField.setText("");
                checkUncheckAll.setSelected(false);

                // Hiding the modal dialog lets showStudyConfigDialog return; returnValue assigned
                // just after still reaches it, because that call returns only once this event
                // handler has finished.
                if(dialog.isVisible())
                {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
                returnValue = STUDY_CHANGED;
            }
            else if("Cancel changes".equals(e.getActionCommand()))
            {
                // Cancel only hides the dialog; the working lists are thrown away on the next
                // showing and the study's own data was never written.
                if(dialog.isVisible())
                {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
                checkUncheckAll.setSelected(false);
                originalStudy = null;
                returnValue = NO_CHANGE;	//no change for the study
            }
        }

        /**
         * Table model for the file table in this dialog.
         */
	class FileTableModel extends AbstractTableModel{
            @Override 
            public int getColumnCount(){
                return 2;
            }

            @Override
            public int getRowCount(){
                // One row per candidate plate, in the order the plates were added to the list.
                return candidatePlates.size();
            }

            @Override
            public String getColumnName(int col){
                if(col == 0) return " ";
                return "File Name";
            }

            @Override
            public Class getColumnClass(int col){
                if(col == 0){
                    return Boolean.class;
                }
                return String.class;
            }

            @Override
            public Object getValueAt(int row, int col){
                // Row indices map straight onto candidatePlates, so the table and the list must
                // change together, followed by a fire call.
                FileCardPlate fcp = candidatePlates.get(row);
                switch(col){
                    case 0:
                        // The check state is not stored anywhere; it is computed from whether the
                        // plate is in includedPlates.
                        if(includedPlates.contains(fcp)){
                            return true;
                        }
                        return false;

                    case 1:
                        return fcp.dataFile.getName();
                }
                return null;
            }

            @Override
            public boolean isCellEditable(int row, int col){
                // Only the check box column can be edited; file names are read-only.
                if(col == 0) return true;
                return false;
            }

            @Override
            public void setValueAt(Object value, int row, int col){
                FileCardPlate fcp = candidatePlates.get(row);
                if(col == 0){
                    Boolean b = (Boolean)value;
                    // The contains checks keep includedPlates free of duplicates and make a
                    // repeated toggle do nothing; after the change only this row is repainted.
                    if(b && !includedPlates.contains(fcp)){
                        includedPlates.add(fcp);
                    }
                    else if(!b && includedPlates.contains(fcp)){
                        includedPlates.remove(fcp);
                    }
                }
                fireTableRowsUpdated(row, row);
            }

        }
}
