/*
 * Builds a three-cell Swing panel for editing a study's experiment design. The cells hold a sample
 * table whose group cells use an auto-completing combo box, an assay table whose type cells use a
 * fixed list of assay types, and an analysis settings panel. Both table models read and write the
 * shared current study directly, using the iteration order of its name-to-sample and name-to-assay
 * maps as model row order, so every view-to-model row conversion ends in a lookup into those maps'
 * values. Cell edits, popup omit/include actions and uploaded design files change the study and
 * then pass it back to the owning frame through setCurrentStudy. Row selections are mirrored into
 * the study's selected samples and assays, and the result plots are redrawn only when the old or
 * new selection spans more than one row. The group editor chain runs from WordSetCellEditor
 * through AutoFillingComboBoxEditor to AutoFillingPlainDocument, all sharing one WordSet backed by
 * the frame's set of known sample groups.
 */
package component;

import client.DataAssistFrame;

import data.Assay;
import data.IndividualSample;
import data.Study;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import util.DAButton;
import util.DACommons;
import util.DACommons.ANALYSIS_STATUS;
import util.DACommons.ASSAY_TYPE;
import util.JCheckBoxRenderer;
import util.TextFileFilter;

public class ExperimentDesignPanel extends JPanel implements ActionListener {

	/**
	 * Owning frame: it supplies the current study, the shared set of known sample groups and the
	 * results panel, and it receives every changed study through setCurrentStudy.
	 */
	private DataAssistFrame mother;
	/**
	 * Study shown in both tables. It may be null, in which case both models report zero rows and
	 * both uploads are refused with a message.
	 */
	private Study currentStudy;
	private SampleDesignTableModel sampleDesignTableModel;
	private JTable sampleDesignTable;
	private AssayDesignTableModel assayDesignTableModel;
	private JTable assayDesignTable;
	/**
	 * Holds two items normally and a third, the assay-information item, while the selection
	 * includes an assay name matching gexAssayIDPattern. highlightSampleOrAssay relies on the
	 * counts 2 and 3 to decide whether to add or remove that item.
	 */
	final JPopupMenu assayPopup = new JPopupMenu();
	Pattern gexAssayIDPattern;
	JMenuItem searchAssayOnABPortal;
	AnalysisSettingPanel analysisSettingPanel;
	
	/**
	 * Constructor
	 * @param mother
	 */
	public ExperimentDesignPanel(DataAssistFrame mother) {
		// One row of three equal cells with 10-pixel gaps, filled below in order: sample design,
		// assay design, analysis settings.
		super(new GridLayout(1, 3, 10, 10));
		this.mother = mother;
		// May be null here; the table models return zero rows until setCurrentStudy supplies a
		// study.
		currentStudy = mother.currentStudy;
		
		/***
		 * Sample design panel
		 */
		JPanel samplePanel = new JPanel(new BorderLayout());
		samplePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Sample Design"));		
		sampleDesignTableModel = new SampleDesignTableModel();
		sampleDesignTable = new JTable(sampleDesignTableModel) {	
			
			// The Group column gets a fresh auto-completing editor each time editing starts.
			// Because reordering is disabled, view and model index 1 coincide. Other columns use
			// the class-based defaults, such as the checkbox editor for the Boolean Omit column.
			public TableCellEditor getCellEditor(int row, int col) {
				
                if (col == 1) {    
                    return new WordSetCellEditor();
                } else {
                    return super.getCellEditor(row, col);
                }
            }
		
			protected JTableHeader createDefaultTableHeader() {
			    return new JTableHeader(columnModel) {
					
					// Maps the mouse x position to a view column and then to its model index, so
					// the tooltip appears only over the Group header.
					public String getToolTipText(MouseEvent e) {
						
			            java.awt.Point p = e.getPoint();
			            int index = columnModel.getColumnIndexAtX(p.x);
			            int realIndex = columnModel.getColumn(index).getModelIndex();
			            
			            if (realIndex == 1) { 
			                return "<html>Sample Group is the biological grouping.<br>Leave blank if you are not using biological groups.</html>";
			            } else {
			                return null;                        
			            }
					}
			    };
			}
		};		
		sampleDesignTable.getTableHeader().setReorderingAllowed(false);
		// Replaces the usual two-state toggle with a three-state cycle. A click on the column
		// already sorted descending clears the sort keys, restoring model order; any other click
		// goes to the normal toggle. Example: three clicks on Sample Name give ascending,
		// descending, then unsorted.
		sampleDesignTable.setRowSorter(new TableRowSorter<TableModel>(sampleDesignTableModel) {
			public void toggleSortOrder(int column) {
				boolean sorted = false;
				if (column >= 0 && column < getModelWrapper().getColumnCount() && isSortable(column)) {
					List keys = new ArrayList(getSortKeys());
					if (!keys.isEmpty()) {
						SortKey sortKey = (SortKey) keys.get(0);
						if (sortKey.getColumn() == column && sortKey.getSortOrder() == SortOrder.DESCENDING) {
							setSortKeys(null);
							sorted = true;
						}
					}
				}
				if (!sorted) {
					super.toggleSortOrder(column);
				}					
			}
		});
		// Shared by the text columns of both tables. Selected rows keep the selection background;
		// unselected rows alternate white and a shaded colour by view row, so the striping stays
		// regular after sorting.
		DefaultTableCellRenderer tableCellRenderer = new DefaultTableCellRenderer() {   
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    						int row, int column) {
				Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (isSelected) {
				   cell.setBackground(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).getBackground());
				} else if(row % 2 == 1){
				   cell.setBackground(DACommons.SHADED_CELL_COLOR);
				}else{
				   cell.setBackground(Color.white);
				}
				return cell;
			}
			
			// Forces left alignment on every cell this renderer draws, whatever the value's type.
			public int getHorizontalAlignment() {
				return SwingConstants.LEFT;
			}
		};
		sampleDesignTable.getColumnModel().getColumn(0).setCellRenderer(tableCellRenderer);
		sampleDesignTable.getColumnModel().getColumn(1).setCellRenderer(tableCellRenderer);
		sampleDesignTable.getColumnModel().getColumn(2).setCellRenderer(new JCheckBoxRenderer());
		sampleDesignTable.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(150);
		sampleDesignTable.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(150);	
		sampleDesignTable.getTableHeader().getColumnModel().getColumn(2).setPreferredWidth(35);
		sampleDesignTable.setRowHeight(20);
		JTableHeader header = sampleDesignTable.getTableHeader();
		Dimension headerSize = header.getPreferredSize();
		// Compound assignment on an int truncates the result: a 20-pixel header becomes 30, a
		// 21-pixel one becomes 31.
		headerSize.height *=1.5;
		header.setPreferredSize(headerSize);
		
		// Handles both sample popup items. Each selected view row is converted to a model row,
		// which doubles as a position in name2sample.values(). The table order must therefore
		// match that map's iteration order.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				int selectedRowCount = sampleDesignTable.getSelectedRowCount();
				IndividualSample[] sel = new IndividualSample[selectedRowCount];
				int count = 0;
				for (int row: sampleDesignTable.getSelectedRows()) {
					// The values array is rebuilt for every selected row; its order is what ties a
					// model row to a sample.
					sel[count] =(IndividualSample) currentStudy.name2sample.values().toArray()[sampleDesignTable.convertRowIndexToModel(row)];
					count++;
				}
				if (e.getActionCommand().equals("Omit sample from study")) {
					currentStudy.omitSamples(sel);
				}
				else if (e.getActionCommand().equals("Include sample in study")) {
					currentStudy.unomitSamples(sel);
				}
				mother.setCurrentStudy(currentStudy);
			}
		};
		final JPopupMenu samplePopup = new JPopupMenu();
		JMenuItem item = new JMenuItem("Omit sample from study");
		item.setActionCommand("Omit sample from study");
		item.addActionListener(listener);
		samplePopup.add(item);
		item = new JMenuItem("Include sample in study");
		item.setActionCommand("Include sample in study");
		item.addActionListener(listener);
		samplePopup.add(item);
		sampleDesignTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
				
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
				
			// Checked on both press and release because platforms differ in which of the two is
			// the popup trigger. The menu appears only when a row is selected, so the handler
			// always acts on an existing selection.
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger() && sampleDesignTable.getSelectedRow() >= 0) {
					samplePopup.show(e.getComponent(),e.getX(), e.getY());
				}
			}
		});
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while a selection is still being dragged, so the study
				// is updated once per finished selection.
				if (((ListSelectionModel) e.getSource()).getValueIsAdjusting()) {
					return;
				}
				// The same listener serves both tables, and each call rereads both selections.
				highlightSampleOrAssay();
			}
		};
		ListSelectionModel sampleRowSM = sampleDesignTable.getSelectionModel();
		sampleRowSM.addListSelectionListener(listSelectionListener);
		samplePanel.add(new JScrollPane(sampleDesignTable), BorderLayout.CENTER);
		// Both Browse buttons route to this panel's actionPerformed through their action commands.
		JButton browseButton = new DAButton("Browse...");
		browseButton.setActionCommand("Upload Sample Design");
		browseButton.addActionListener(this);
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(new JLabel("Upload a sample design file: "));	
		buttonsPanel.add(browseButton);		
		samplePanel.add(buttonsPanel, BorderLayout.SOUTH);
		add(samplePanel);
		
		/***
		 * Assay design panel
		 */
		JPanel assayPanel = new JPanel(new BorderLayout());
		assayPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Assay Design"));
		assayDesignTableModel = new AssayDesignTableModel();
		// Matches a capital letter, a lower-case letter, digits, an underscore, one of m, s, g or
		// u, and then a digit or H, anywhere in the name. For example "x-Ab12_m1" yields
		// "Ab12_m1". Names that contain such a match enable the assay-information menu item.
		gexAssayIDPattern = Pattern.compile("([A-Z][a-z][0-9]+_[msgu][0-9H])");
		assayDesignTable = new JTable(assayDesignTableModel) {
			// The Type column gets a fresh combo-box editor limited to the three assay types;
			// other columns keep the class-based defaults.
			public TableCellEditor getCellEditor(int row, int col) {
				
                if (col == 1) {    
                    return new JComboxEditor();
                } else {
                    return super.getCellEditor(row, col);
                }
            }
			
			protected JTableHeader createDefaultTableHeader() {
			    return new JTableHeader(columnModel) {
					
					public String getToolTipText(MouseEvent e) {
						
			            java.awt.Point p = e.getPoint();
			            int index = columnModel.getColumnIndexAtX(p.x);
			            int realIndex = columnModel.getColumn(index).getModelIndex();
			            
			            if (realIndex == 1) { 
			                return "<html>Assay Type is either the Target for the gene of interest;<br>the Candidate Control for candidate endogenous control gene;<br>or the Selected Control for the chosen control.<br>Selected Control may be chosen from the control selection plot.</html>";
			            } else {
			                return null;                        
			            }
					}
			    };
			}
		};
		assayDesignTable.getTableHeader().setReorderingAllowed(false);		
		// Uses the same three-state sort cycle as the sample table: ascending, descending, then
		// unsorted.
		assayDesignTable.setRowSorter(new TableRowSorter<TableModel>(assayDesignTableModel) {
			public void toggleSortOrder(int column) {
				boolean sorted = false;
				if (column >= 0 && column < getModelWrapper().getColumnCount() && isSortable(column)) {
					List keys = new ArrayList(getSortKeys());
					if (!keys.isEmpty()) {
						SortKey sortKey = (SortKey) keys.get(0);
						if (sortKey.getColumn() == column && sortKey.getSortOrder() == SortOrder.DESCENDING) {
							setSortKeys(null);
							sorted = true;
						}
					}
				}
				if (!sorted) {
					super.toggleSortOrder(column);
				}					
			}
		});
		
		assayDesignTable.getColumnModel().getColumn(0).setCellRenderer(tableCellRenderer);
		assayDesignTable.getColumnModel().getColumn(1).setCellRenderer(tableCellRenderer);
		assayDesignTable.getColumnModel().getColumn(2).setCellRenderer(new JCheckBoxRenderer());			
		assayDesignTable.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(150);
		assayDesignTable.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(150);
		assayDesignTable.getTableHeader().getColumnModel().getColumn(2).setPreferredWidth(35);
		assayDesignTable.setRowHeight(20);
		JTableHeader assayTableHeader = assayDesignTable.getTableHeader();
		Dimension assayHeaderSize = assayTableHeader.getPreferredSize();
		assayHeaderSize.height *=1.5;
		assayTableHeader.setPreferredSize(assayHeaderSize);
		
		// Handles all three assay popup items. As with samples, selected view rows map to
		// positions in name2assay.values().
		ActionListener assayListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				int selectedRowCount = assayDesignTable.getSelectedRowCount();
				Assay[] sel = new Assay[selectedRowCount];
				int count = 0;
				for (int row: assayDesignTable.getSelectedRows()) {
					sel[count] =(Assay) currentStudy.name2assay.values().toArray()[assayDesignTable.convertRowIndexToModel(row)];
					count++;
				}
				if (e.getActionCommand().equals("Omit assay from study")) {
					currentStudy.omitAssays(sel);
				}
				else if (e.getActionCommand().equals("Include assay in study")) {
					currentStudy.unomitAssays(sel);
				}
				else if (e.getActionCommand().equals("View assay details")) {

					// Collects the matched identifier from each selected assay. Assays whose names
					// do not match are left out of the lookup.
					ArrayList<String> gexAssayIds = new ArrayList<String>();
					for (Assay assay: sel) {
						Matcher matcher = gexAssayIDPattern.matcher(assay.name);
						if (matcher.find()) {
							gexAssayIds.add(matcher.group(1));
						}
					}
					if (!gexAssayIds.isEmpty()) {
						String url = "";
						String gexAssayIDParams = "";
						// A single identifier opens its detail page. Several identifiers are
						// joined with %0A, an encoded line feed, into one batch search. Example:
						// identifiers A and B give the list parameter "A%0AB".
						if (gexAssayIds.size() == 1) {
							gexAssayIDParams = gexAssayIds.get(0);
							url = "https://products.appliedbiosystems.com/ab/en/US/adirect/ab?cmd=ABAssayDetailDisplay&assayID=" + gexAssayIDParams;
						}
						else if (gexAssayIds.size() > 1) {
							gexAssayIDParams = StringUtils.join(gexAssayIds.toArray(), "%0A");							
							url = "https://products.appliedbiosystems.com/ab/en/US/adirect/ab?cmd=ABGEBatchResults&IdList=" + gexAssayIDParams + "&searchType=batch&batchSearchDecider=textarea&uploadType=IDList";
						}
						
						try {		
							// Any failure, such as a desktop without browse support or a malformed
							// URI, ends in an error dialog instead of propagating.
							Desktop.getDesktop().browse(new URI(url));
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(mother, "Can't open " + url + ".", "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
					// Viewing details leaves the study unchanged, so this returns before the study
					// is handed back to the frame.
					return;
				}
				mother.setCurrentStudy(currentStudy);
			}
		};
		JMenuItem assayItem = new JMenuItem("Omit assay from study");
		assayItem.setActionCommand("Omit assay from study");
		assayItem.addActionListener(assayListener);
		assayPopup.add(assayItem);
		assayItem = new JMenuItem("Include assay in study");
		assayItem.setActionCommand("Include assay in study");
		assayItem.addActionListener(assayListener);
		assayPopup.add(assayItem);
		// Created here, but added to assayPopup only by highlightSampleOrAssay, when the selection
		// holds a matching assay name.
		searchAssayOnABPortal = new JMenuItem("View assay information");
		searchAssayOnABPortal.setActionCommand("View assay details");
		searchAssayOnABPortal.addActionListener(assayListener);
		assayDesignTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
				
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
				
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger() && assayDesignTable.getSelectedRow() >= 0) {
					assayPopup.show(e.getComponent(),e.getX(), e.getY());	
				}
			}
		});		
		ListSelectionModel assayRowSM = assayDesignTable.getSelectionModel();
		assayRowSM.addListSelectionListener(listSelectionListener);
		assayPanel.add(new JScrollPane(assayDesignTable), BorderLayout.CENTER);
		JButton assayBrowseButton = new DAButton("Browse...");
		assayBrowseButton.setActionCommand("Upload Assay Design");
		assayBrowseButton.addActionListener(this);
		JPanel assayButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		assayButtonsPanel.add(new JLabel("Upload an assay design file: "));	
		assayButtonsPanel.add(assayBrowseButton);		
		assayPanel.add(assayButtonsPanel, BorderLayout.SOUTH);
		add(assayPanel);
		
		/***
		 * Analysis setting panel
		 */		
		analysisSettingPanel = new AnalysisSettingPanel(mother);
		add(analysisSettingPanel);

	}
	
	/**
	 * Highlight the selected sample/assay rows.
	 */
	public void highlightSampleOrAssay() {
		// There is nothing to mirror while no study is loaded.
		if (currentStudy == null) {
			return;
		}

		// Selection sizes from before the rebuild; together with the new sizes they decide below
		// whether the plots are redrawn.
		int oSampleCount = currentStudy.selectedSamples.size();
		int oAssayCount = currentStudy.selectedAssays.size();
		// Rebuilds the selected samples from the current view rows, each converted to a model
		// position in name2sample.values().
		currentStudy.selectedSamples.clear();
		for (int row: sampleDesignTable.getSelectedRows()) {
			currentStudy.selectedSamples.add((IndividualSample) currentStudy.name2sample.values().toArray()[sampleDesignTable.convertRowIndexToModel(row)]);
		}	
		// Derives the selected groups from the samples just stored, so it must follow the rebuild.
		currentStudy.setSelectedGroups();
		boolean containGexAssay = false;
		currentStudy.selectedAssays.clear();
		for (int row: assayDesignTable.getSelectedRows()) {
			Assay assay = (Assay) currentStudy.name2assay.values().toArray()[assayDesignTable.convertRowIndexToModel(row)];
			currentStudy.selectedAssays.add(assay);
			Matcher matcher = gexAssayIDPattern.matcher(assay.name);
			if (matcher.find()) {
				containGexAssay = true;
			}
		}
		// Keeps the assay-information item in the menu only while a matching assay is selected.
		// The counts 2 and 3 stand for the menu without and with that item.
		if (containGexAssay && assayPopup.getComponentCount() == 2) {
			assayPopup.add(searchAssayOnABPortal);
		}
		else if (!containGexAssay && assayPopup.getComponentCount() == 3) {
			assayPopup.remove(searchAssayOnABPortal);
		}
		// When neither the old nor the new selection has more than one sample or assay, the plots
		// are left alone. Example: moving from one assay to another returns here, while extending
		// the selection to two assays goes on to redraw.
		if (oSampleCount <= 1 && currentStudy.selectedSamples.size() <= 1 && oAssayCount <= 1 && currentStudy.selectedAssays.size() <= 1) {
			return;
		}
		
		// A multi-row selection change clears the clustered flag before the results panel redraws.
		currentStudy.isClustered = false;
		mother.resultsPanel.updateResultPlotDisplaying();
	}
	
	/***
	 * Set the current study and refresh the tables.
	 * @param currentStudy
	 */
	public void setCurrentStudy(Study currentStudy) {		
		// Swaps in the study that both table models read, then refreshes the settings panel and
		// both models from it.
		this.currentStudy = currentStudy;
		analysisSettingPanel.setCurrentStudy();
		sampleDesignTableModel.fireTableDataChanged();
		assayDesignTableModel.fireTableDataChanged();
	}
	
	/***
	 * Synchronize assay table data with study.
	 */
	public void syncAssayDesignTableData() {
		
		assayDesignTableModel.fireTableDataChanged();
	}
	
	/**
	 * Commits any open cell edit in either table so the study holds the typed value. Stopping the
	 * group editor also adds a newly typed word to the shared group set.
	 */
	public void stopDesignEditing() {
		if (sampleDesignTable.isEditing()) {
			TableCellEditor cellEditor = sampleDesignTable.getCellEditor();
			cellEditor.stopCellEditing();
		}
		if (assayDesignTable.isEditing()) {
			TableCellEditor cellEditor = assayDesignTable.getCellEditor();
			cellEditor.stopCellEditing();
		}
		return;
	}	
	
	public void setAssaySelections(Assay[] assays) {
		
		// Clearing first makes the given assays the whole selection. Each added interval fires the
		// selection listener, so highlightSampleOrAssay runs once per match.
		assayDesignTable.clearSelection();
		ListSelectionModel selectionModel = assayDesignTable.getSelectionModel();
		Object[] studyAssays = currentStudy.name2assay.values().toArray();
		for (int i = 0; i < currentStudy.name2assay.size(); i++) {
			for (Assay assay: assays) {
				// Compares by identity, not by name, and converts each model position to its
				// current sorted view row. Assays that are not in the study are ignored.
				if (assay == studyAssays[i]) {
					int row = assayDesignTable.convertRowIndexToView(i);
					selectionModel.addSelectionInterval(row, row);
				}
			}
		}
	}
	
	/***
	 * Action event handler
	 */
	public void actionPerformed(ActionEvent e) {
		if ("Upload Sample Design".equals(e.getActionCommand())) {
			
			// An upload needs a loaded study, because only that study's existing samples receive
			// groups.
			if (currentStudy == null) {
				JOptionPane.showMessageDialog(mother, "Select a study to analyze.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Finishes any open group edit before the file replaces the groups.
			if (sampleDesignTable.isEditing()) {
				TableCellEditor cellEditor = sampleDesignTable.getCellEditor();
				cellEditor.stopCellEditing();
			}
			JFileChooser fileChooser = new JFileChooser(DACommons.INPUT_FILE_DIR);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogTitle("Upload Sample Desgin");
			fileChooser.addChoosableFileFilter(new TextFileFilter("Text Files (*.txt, *.csv)"));		
			int state = fileChooser.showOpenDialog(this);
			File file = fileChooser.getSelectedFile();
			// Cancelling the dialog returns without touching the study.
			if (file == null || state != JFileChooser.APPROVE_OPTION) {
				return;
			}	
			String[] items;
			// The file is read as ISO-8859-1, which maps every byte to a character, so decoding
			// never fails.
			try (BufferedReader in = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(file),
										"ISO-8859-1"))) {	
				String line = in.readLine();
				// Leading blank lines are skipped; a file holding only blank lines is a format
				// error.
				while (line != null && line.trim().isEmpty()) {
					
					line = in.readLine();
				}
				if (line == null) {
					JOptionPane.showMessageDialog(mother, file.getName() + " has incorrect sample design file format.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				String header = line.trim().toUpperCase();
				String separator;
				// The header's first field chooses the separator. If the upper-cased, trimmed line
				// starts with the sample-name field followed by a tab, the separator is a tab; if
				// followed by a comma, it is a comma. Example: "Sample Name,Group" selects a
				// comma.
				if (header.startsWith("SAMPLE NAME\t") || header.startsWith("SAMPLENAME\t")) {					
					separator = "\t";
				}
				else if (header.startsWith("SAMPLE NAME,") || header.startsWith("SAMPLENAME,")) {
					separator = ",";
				}
				else {
					JOptionPane.showMessageDialog(mother, file.getName() + " has incorrect sample design file format.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				String[] headerItems = line.split(separator);
				// The header's second column must be "Type" or "Group". The prefix check above
				// guarantees that headerItems[0] exists. A header with nothing after the separator gives
				// a one-element array, which is a format error.
				if (!(headerItems[0].equalsIgnoreCase("Sample Name") || headerItems[0].equalsIgnoreCase("sampleName")) || headerItems.length < 2 ||
						!(headerItems[1].equalsIgnoreCase("Type") || headerItems[1].equalsIgnoreCase("Group"))) {					
					JOptionPane.showMessageDialog(mother, file.getName() + " has incorrect sample design file format.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Every group is cleared before the rows are read, so samples not listed in the
				// file end up with no group.
				for (IndividualSample sample: currentStudy.name2sample.values()){
					sample.group = "";
				}
				
				while ((line=in.readLine()) != null) {
					if (line.trim().length() == 0) {
						continue;
					}					
					items = line.split(separator);
					// split drops trailing empty fields. A line such as "S1," therefore has one
					// item and is skipped, which leaves that sample's group empty.
					if (items.length < 2) {
						continue;
					}
					// Names are trimmed before the lookup. A line for an unknown sample still adds
					// its group to the frame's shared set, so that group appears in the group
					// editor.
					IndividualSample sample = currentStudy.name2sample.get(items[0].trim());
					String group = items[1].trim();
					if (sample != null) {
						sample.group = group;
					}					
					mother.allSampleGroups.add(group);
				}
				// The chooser's starting folder is remembered only after the whole file has been
				// read.
				DACommons.INPUT_FILE_DIR = file.getParent();
				// The study is notified once, after all rows are applied, and is then handed back
				// to the frame.
				currentStudy.sampleDesignChanged();		 				
				mother.setCurrentStudy(currentStudy);	
			}
			catch (IOException ex) {
				JOptionPane.showMessageDialog(mother, "Error occurred reading file " + file, "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if ("Upload Assay Design".equals(e.getActionCommand())) {

			if(currentStudy == null){
				JOptionPane.showMessageDialog(mother, "Select a study to analyze.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (assayDesignTable.isEditing()) {
				TableCellEditor cellEditor = assayDesignTable.getCellEditor();
				cellEditor.stopCellEditing();
			}
			JFileChooser fileChooser = new JFileChooser(DACommons.INPUT_FILE_DIR);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogTitle("Upload Assay Desgin");
			fileChooser.addChoosableFileFilter(new TextFileFilter("Text Files (*.txt, *.csv)"));		
			int state = fileChooser.showOpenDialog(this);
			File file = fileChooser.getSelectedFile();
			if (file == null || state != JFileChooser.APPROVE_OPTION) {
				return;
			}	
			String[] items;
			try (BufferedReader in = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(file),
										"ISO-8859-1"))) {	
				String line = in.readLine();
				while (line != null && line.trim().isEmpty()) {
					
					line = in.readLine();
				}
				if (line == null) {
					JOptionPane.showMessageDialog(mother, file.getName() + " has incorrect assay design file format.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				String header = line.trim().toUpperCase();
				String separator;
				if (header.startsWith("ASSAY NAME\t") || header.startsWith("ASSAYNAME\t")) {					
					separator = "\t";
				}
				else if (header.startsWith("ASSAY NAME,") || header.startsWith("ASSAYNAME,")) {
					separator = ",";
				}
				else {
					JOptionPane.showMessageDialog(mother, file.getName() + " has incorrect assay design file format.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				String[] headerItems = line.split(separator);
				// Unlike the sample header, the assay header's second column must be named Type.
				if (!(headerItems[0].equalsIgnoreCase("Assay Name") || headerItems[0].equalsIgnoreCase("assayName")) || headerItems.length < 2 ||
						!headerItems[1].equalsIgnoreCase("Type")) {					
					JOptionPane.showMessageDialog(mother, file.getName() + " has incorrect assay design file format.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// The selected controls and every assay type are reset first. Assays absent from
				// the file, or listed with an unrecognised type, are left as targets.
				currentStudy.selectedCtrls.clear();
				for (Assay assay: currentStudy.name2assay.values()){
					assay.type = ASSAY_TYPE.TARGET;
				}
				
				while ((line=in.readLine()) != null) {
					if (line.trim().length() == 0) {
						continue;
					}					
					items = line.split(separator);
					if (items.length < 2) {
						continue;
					}
					// Lines naming an unknown assay are skipped entirely.
					Assay assay = currentStudy.name2assay.get(items[0].trim());
					if (assay == null) {
						continue;
					}
					String type = items[1].trim();
					// Type words are compared without regard to case. Selected Control assays are
					// also added to selectedCtrls, which was emptied above, so that list ends up
					// matching the file. Example: "x,selected control" marks assay x as a selected
					// control.
					if(type.equalsIgnoreCase("GEX")||type.equalsIgnoreCase("Target")){
						assay.type = ASSAY_TYPE.TARGET;
					}else if(type.equalsIgnoreCase("Endogenous control")||type.equalsIgnoreCase("Candidate Control")){
						assay.type = ASSAY_TYPE.CANDIDATE_CTRL;
					}else if(type.equalsIgnoreCase("Selected Control")){
						assay.type = ASSAY_TYPE.SELECTED_CTRL;
						currentStudy.selectedCtrls.add(assay);
					}						
					
				}
				DACommons.INPUT_FILE_DIR = file.getParent();
				currentStudy.assayDesignChanged();			
				mother.setCurrentStudy(currentStudy);		
			}
			catch (IOException ex) {
				JOptionPane.showMessageDialog(mother, "Error occurred reading file " + file, "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/***
	 * Write sample design to a PrintWriter
	 * @param pw
	 * @param delimiter
	 */
	public void dumpSampleDesign(PrintWriter pw, String delimiter) {
 		 		 
		// Writes a header line and then one line per sample in map order. The header words are
		// ones the upload accepts, so a tab- or comma-delimited dump can be loaded again.
		String[] headers = {"Sample Name", "Group"};
		pw.println(StringUtils.join(headers, delimiter));	
		for (IndividualSample sample: currentStudy.name2sample.values()) {
			pw.println(sample.name + delimiter + sample.group);
		}	
	}
	
	/***
	 * Write sample design to an Excel worksheet
	 */
	public void dumpSampleDesignInWorksheet(Workbook wb, String worksheetName) {
		
		Sheet worksheet = wb.createSheet(worksheetName);		
		Row row = null;
		// The header goes on row 0. Rows are indexed with a short, so more than 32767 entries
		// would wrap.
		short i = 0;
		row = worksheet.createRow(i++);
		short k = 0;		
		// k walks across the row: cell 0 holds the name and cell 1 the group.
		row.createCell(k++).setCellValue("Sample Name");
		row.createCell(k++).setCellValue("Group");
		for (IndividualSample sample : currentStudy.name2sample.values()) {

			row = worksheet.createRow(i++);
			k = 0;
			row.createCell(k++).setCellValue(sample.name);
			row.createCell(k++).setCellValue(sample.group);
		}
	}
	
	/***
	 * Write assay design to a PrintWriter
	 * @param pw
	 * @param delimiter
	 */	
	public void dumpAssayDesign(PrintWriter pw, String delimiter) {

		// Writes one line per assay in map order, with the type written in its string form.
		String[] headers = {"Assay Name", "Type"};
		pw.println(StringUtils.join(headers, delimiter));	
		for (Assay assay: currentStudy.name2assay.values()) {
			pw.println(assay.name + delimiter + assay.type);
		}	
	}
	
	/***
	 * Write assay design to an Excel worksheet
	 */
	public void dumpAssayDesignInWorksheet(Workbook wb, String worksheetName) {
		
		// Uses the same layout as the sample sheet: a header on row 0, then one row per assay in
		// map order.
		Sheet worksheet = wb.createSheet(worksheetName);		
		Row row = null;
		short i = 0;
		row = worksheet.createRow(i++);
		short k = 0;		
		row.createCell(k++).setCellValue("Assay Name");
		row.createCell(k++).setCellValue("Type");
		for (Assay assay : currentStudy.name2assay.values()) {

			row = worksheet.createRow(i++);
			k = 0;
			row.createCell(k++).setCellValue(assay.name);
			// Every assay has a type: one not listed in an uploaded assay design is a target.
			row.createCell(k++).setCellValue(assay.type.toString());
		}
	}
	
	/**
	 * Cell editor for the assay Type column: a combo box of the three assay types that commits as
	 * soon as an item is chosen, plus a popup that applies the chosen type to every assay.
	 */
	class JComboxEditor extends AbstractCellEditor implements TableCellEditor{
	
		JComboBox combox;
		ASSAY_TYPE[] combox_items = {ASSAY_TYPE.TARGET, ASSAY_TYPE.CANDIDATE_CTRL, ASSAY_TYPE.SELECTED_CTRL};
		
		public JComboxEditor(){
			combox = new JComboBox(combox_items);
			final JPopupMenu popup = new JPopupMenu();
			JMenuItem copyItem = new JMenuItem("Copy to all");
			copyItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The value is read before stopCellEditing, which commits it to the edited row
					// through the table model.
					final ASSAY_TYPE value = (ASSAY_TYPE) combox.getSelectedItem();
					stopCellEditing();
					// Every assay, omitted ones included, then gets the same type, and the study
					// is notified once.
					for (Assay assay: currentStudy.name2assay.values()) {
						assay.type = value;	
					}
					currentStudy.assayDesignChanged();			
					mother.setCurrentStudy(currentStudy);		
				}
			});
			popup.add(copyItem);				
			combox.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					maybeShowPopup(e);
				}
					
				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}
					
				private void maybeShowPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
						popup.show(e.getComponent(),e.getX(), e.getY());
					}
				}
			});				
			// Choosing an item ends editing at once, so the table calls setValueAt with the new
			// type.
			combox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopCellEditing();
				}
            }); 
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	        // Shows the cell's current type as the initial selection.
	        combox.setSelectedItem(value);
	        return combox;
		}
		
		public Object getCellEditorValue() {
			return combox.getSelectedItem();
	    }
		
		/**
		 * Delegates unchanged: the edit always stops and listeners are notified.
		 */
		public boolean stopCellEditing() {
	        return super.stopCellEditing();
	    }
		
	}
	
	/***
	 * Cell editor for the WordSet model. It supports autocomplete as a user types.
	 */
	class WordSetCellEditor extends AbstractCellEditor implements TableCellEditor {
		
		/**
		 * Created by getEditorComp on the first edit made with this editor instance and reused
		 * after that.
		 */
		private JComboBox editorComp;
		private WordSet textSet;

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
			// The cell value is a WordSet built by SampleDesignTableModel.getValueAt. It is kept
			// so that stopCellEditing can store the typed word in it.
			textSet = (WordSet) value;	
			JComboBox editorComp = getEditorComp(textSet);
			editorComp.setSelectedItem(textSet.getSelectedWord());
			// Any item change while the study's status is FC_CALCULATED sets it back to
			// DCT_CALCULATED and asks the results panel to refresh.
			editorComp.addItemListener(new ItemListener() {
				
				public void itemStateChanged(ItemEvent e) {
					if(currentStudy.status == ANALYSIS_STATUS.FC_CALCULATED){
						currentStudy.status = ANALYSIS_STATUS.DCT_CALCULATED;
						mother.resultsPanel.setCurrentStudy();
					}					
				}
			});
			return editorComp;
		}

		public Object getCellEditorValue() {
			return textSet;
		}

		/**
		 * The combo's model is copied from the word set when the combo is created. Words added
		 * later reach this combo only as typed editor text.
		 */
		private JComboBox getEditorComp(WordSet words) {
			if (editorComp == null) {
				editorComp = new JComboBox();				
				editorComp.setUI(new AutoScrollingComboBoxUI());
				editorComp.setEditor(new AutoFillingComboBoxEditor(this, editorComp, words));
				editorComp.setModel(new DefaultComboBoxModel(words.getWordSet().toArray()));
				editorComp.setEditable(true);				
			}
			return editorComp;
		}

		/**
		 * Overridden to store a new item into the set if it is not already
		 * there.
		 */
		public boolean stopCellEditing() {
			// Reads the editor text rather than the combo selection, so a newly typed group
			// counts. The word set is the frame's shared group set, so a new word becomes
			// available to every sample row.
			String item = (String) editorComp.getEditor().getItem();
			if (!textSet.getWordSet().contains(item)) {
				textSet.getWordSet().add(item);
			}	
			// The selected word is stored before super.stopCellEditing, which makes the table read
			// getCellEditorValue and pass this WordSet to setValueAt.
			textSet.setSelectedWord(item);
			return super.stopCellEditing();			
		}
	}

	/**
	 * A UI class to supply the popup list reference from the BasicComboBoxUI.
	 * This is used by the AutoFillingComboBoxEditor to control scrolling.
	 */
	class AutoScrollingComboBoxUI extends BasicComboBoxUI {
		/**
		 * Exposes the protected popup's list so that ScrollHandler can scroll it.
		 */
		JList getPopupList() {
			return super.popup.getList();
		}
	}

	/**
	 * A simple implementation of PlainDocument that auto-fills the text field
	 * from the combo box model.
	 */
	class AutoFillingPlainDocument extends PlainDocument {
		
		private WordSet textSet;
		/**
		 * Length of the text the user had typed at the last insertion. ScrollHandler selects from
		 * this offset to the end, so only the auto-filled characters stay highlighted.
		 */
		private int currentMatchCount;
		
		public AutoFillingPlainDocument(WordSet textSet) {
			this.textSet = textSet;
		}
		
		public int getCurrentMatchCount() {
			return currentMatchCount;
		}

		/**
		 * The document always replaces its whole content with the first word that starts with the
		 * old text with the inserted text put in at its offset. When no word matches, it keeps the
		 * typed text. For example, typing "c" after "Tr" with the words {"Treated", "Control"} looks
		 * for "Trc", finds no match and keeps "Trc". currentMatchCount records the typed length
		 * (3), so later only the auto-filled tail gets selected.
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				
			// Length of the typed text; the auto-filled rest gets selected
			currentMatchCount = getLength() + str.length();
			String fullText = getText(0, getLength());
			String match = getFirstMatch(fullText.substring(0, offs) + str + fullText.substring(offs));
				
			// Replace the whole text with the first matching word.
			remove(0, getLength());
			super.insertString(0, match, a);
		};

		/**
		 * Scans in the word set's iteration order, so when several words match, the first one
		 * yielded wins. The prefix test is case-sensitive.
		 */
		private String getFirstMatch(String pat) {
			for (String word: textSet.getWordSet()) {
				if (word.startsWith(pat)) {
					return word;
				}
			}
			return pat;
		}
		
		public void setTextSet(WordSet textSet) {
			this.textSet = textSet;
		}
		
		public WordSet getTextSet() {
			return textSet;
		}

	}

	/**
	 * Text-field editor for the group combo box. Typing goes through AutoFillingPlainDocument, and
	 * each insertion schedules a ScrollHandler that selects the matching word in the combo and
	 * highlights the auto-filled tail.
	 */
	class AutoFillingComboBoxEditor implements ComboBoxEditor {
		
			private WordSetCellEditor rootEditor;
			private JTextField editorComp;
			private AutoFillingPlainDocument autoFillingDocument;
			private WordSet textSet;
			private JComboBox target;
			/**
			 * Set while ScrollHandler changes the combo selection. That change rewrites the editor
			 * text, and the flag stops the resulting insert events from scheduling another scroll.
			 */
			private volatile boolean updatingSelection = false;
			
			AutoFillingComboBoxEditor(WordSetCellEditor rootEditor, JComboBox target, WordSet textSet) {
				this.rootEditor = rootEditor;
				this.target = target;
				// The combo and its text field both use the table font, so the editor matches the
				// cell it covers.
				target.setFont(UIManager.getFont("Table.font"));
				this.textSet = textSet;
				getEditorComponent().addFocusListener(new FocusHandler());
			}

			@Override
			public JTextField getEditorComponent() {
				if (editorComp == null) {
					editorComp = new JTextField();
					editorComp.setOpaque(false);
					editorComp.setDocument(getAutoFillingDocument());
					editorComp.setFont(UIManager.getFont("Table.font"));
					editorComp.addKeyListener(new KeyAdapter() {
						
						public void keyReleased(KeyEvent e) { 
							// Any key release while the study's status is FC_CALCULATED sets it
							// back to DCT_CALCULATED and asks the results panel to refresh.
							if(currentStudy.status == ANALYSIS_STATUS.FC_CALCULATED){
								currentStudy.status = ANALYSIS_STATUS.DCT_CALCULATED;
								mother.resultsPanel.setCurrentStudy();
							}
							// On Enter, all text is selected so that getSelectedText returns the
							// whole field; that text is stored as the selected word and the edit
							// is committed.
							if(e.getKeyCode() == KeyEvent.VK_ENTER){
								editorComp.selectAll();
								textSet.setSelectedWord(editorComp.getSelectedText());
								rootEditor.stopCellEditing();
							}
						}
					});
					final JPopupMenu popup = new JPopupMenu();
					JMenuItem copyItem = new JMenuItem("Copy to all");
					copyItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							editorComp.selectAll();
							textSet.setSelectedWord(editorComp.getSelectedText());
							// The current row is committed first, and then every sample gets the
							// same group. An empty field has no selected text, so null becomes the
							// empty group.
							rootEditor.stopCellEditing();
							String group = editorComp.getSelectedText();
							if(group==null){group="";}
							for (IndividualSample sample: currentStudy.name2sample.values()) {
								sample.group = group;	
							}
							currentStudy.sampleDesignChanged();		 				
							mother.setCurrentStudy(currentStudy);		
						}
					});
					popup.add(copyItem);
					JMenuItem clearItem = new JMenuItem("Clear all");
					clearItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {	
							// The open edit is committed first; then every sample's group is
							// emptied and the study is notified once.
							rootEditor.stopCellEditing();							
							for (IndividualSample sample: currentStudy.name2sample.values()) {
								sample.group = "";	
							}
							currentStudy.sampleDesignChanged();		 				
							mother.setCurrentStudy(currentStudy);		
						}
					});
					popup.add(clearItem);					
					editorComp.addMouseListener(new MouseAdapter() {
						public void mousePressed(MouseEvent e) {
							maybeShowPopup(e);
						}
							
						public void mouseReleased(MouseEvent e) {
							maybeShowPopup(e);
						}
							
						private void maybeShowPopup(MouseEvent e) {
							if (e.isPopupTrigger()) {
								popup.show(e.getComponent(),e.getX(), e.getY());
							}
						}
					});					
				}
				return editorComp;
			}

			/**
			 * The combo calls this when its selection changes. The text passes through the
			 * auto-filling document, whose insert events are what ScrollHandler and
			 * updatingSelection deal with.
			 */
			public void setItem(Object anObject) {
				getEditorComponent().setText(String.valueOf(anObject));
			}

			public Object getItem() {
				return getEditorComponent().getText();
			}

			public void selectAll() {
				getEditorComponent().selectAll();
			}

			private AutoFillingPlainDocument getAutoFillingDocument() {
				if (autoFillingDocument == null) {
					autoFillingDocument = new AutoFillingPlainDocument(textSet);
					autoFillingDocument.addDocumentListener(new DocumentHandler());
				}
				return autoFillingDocument;
			}

			// Ignore updates from the combo box.
			public void addActionListener(ActionListener listener) {
			}

			public void removeActionListener(ActionListener listener) {
			}

			private class DocumentHandler implements DocumentListener {

				/**
				 * Insertions not caused by ScrollHandler itself trigger a scroll. The handler is
				 * built now, reading the document's already auto-filled text, and it runs later on
				 * the event thread.
				 */
				public void insertUpdate(DocumentEvent e) {
					if (updatingSelection) {
						return;
					}
					ScrollHandler scroller = new ScrollHandler();
					SwingUtilities.invokeLater(scroller);
				}

				/**
				 * Deletions do not scroll; this also covers the remove call inside insertString.
				 */
				public void removeUpdate(DocumentEvent e) {
				}

				public void changedUpdate(DocumentEvent e) {
					
					// Attribute changes only refresh the combo's look.
					target.updateUI();
					
				}

			}

			private class ScrollHandler implements Runnable {

				private String scrollToString;
				private int scrollToRow;

				/**
				 * Finds the first word that starts with the current text. scrollToRow ends one
				 * below that word's position: a match at position 0 gives -1, and a match at
				 * position 5 gives 4. With no match it ends at the set size minus one, and the
				 * combo's current selection is kept.
				 */
				private ScrollHandler() {
					try {
						int length = getAutoFillingDocument().getLength();
						String pat = getAutoFillingDocument().getText(0, length);
						
						scrollToRow = -1;
						scrollToString = (String) target.getSelectedItem();
						for (String word: textSet.getWordSet()) {
							if (word.startsWith(pat)) {
								scrollToString = word;
								break;
							}
							scrollToRow++;
						}
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}

				public void run() {
					int matchCount = getAutoFillingDocument().getCurrentMatchCount();
					updatingSelection = true;
					target.setSelectedItem(scrollToString);
					updatingSelection = false;
					// When nothing matched, scrollToRow equals itemCount - 1 as long as the combo
					// holds every word of the set, and no scrolling happens. Otherwise the list
					// scrolls down by up to one page past the row before the match. Example: with
					// 20 items, 8 visible rows and a match at position 5, offset is min(8, 15) = 8
					// and cell 12 is made visible.
					if (scrollToRow != target.getItemCount() - 1) {
						AutoScrollingComboBoxUI ui = (AutoScrollingComboBoxUI) target.getUI();
						JList popupList = ui.getPopupList();					
						int nrows = target.getMaximumRowCount();
						int offset = Math.min(nrows, target.getItemCount() - scrollToRow - 1);
						java.awt.Rectangle r = popupList.getCellBounds(scrollToRow + offset, scrollToRow + offset);
						popupList.scrollRectToVisible(r);
					}
					// Selects the characters after the typed prefix, so the next keystroke
					// replaces the suggested tail. Example: typing "Tr", which fills in "Treated",
					// selects "eated".
					if (matchCount > 0) {
						getEditorComponent().setSelectionStart(matchCount);
						getEditorComponent().setSelectionEnd(getAutoFillingDocument().getLength());
					}
				}
			}
			
			private class FocusHandler extends FocusAdapter {
				/**
				 * The select-all is deferred until the focus change has been processed, leaving
				 * the whole text selected so typing replaces it.
				 */
				public void focusGained(FocusEvent e){	
					SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                        	editorComp.selectAll();
                        }
                    });
				}
			}
		}
	
	/***
	 * This class holds the set of words used as the model in the combobox, and stores
	 * the selected word.
	 */
	class WordSet {

		// The words offered in the combo box.
		private Set<String> wordSet;

		// The selected item in the combo box.
		private String selectedWord;

		public WordSet(Set<String> wordSet) {
			this.wordSet = wordSet;
			// The set must hold at least one word, since iterator().next() throws on an empty set.
			// The initial selection is whichever word the set yields first.
			selectedWord = wordSet.iterator().next();
		}
		
		public String getSelectedWord(){
			return selectedWord;
		}
		
		public void setSelectedWord(String word){
			selectedWord = word;
		}

		public Set<String> getWordSet() {
			return wordSet;
		}

		public void addWord(String word) {
			this.wordSet.add(word);
		}

		/**
		 * The table's default renderer shows a value's toString, so the Group column displays the
		 * selected word.
		 */
		public String toString() {
			return selectedWord;
		}
	}
	
	/***
	 * This class defines an assay design table model
	 */
	class AssayDesignTableModel extends AbstractTableModel {
		
		private String[] columnNames = {"Assay Name","Type","Omit"};
	
		public int getRowCount() {
			
			if (currentStudy == null) {
				return 0;
			}
			// Rows follow name2assay's iteration order; getValueAt and setValueAt both index into
			// values() with the model row.
			return currentStudy.name2assay.size();
		}
	
		public int getColumnCount() {
			
			return columnNames.length;
		}
		
		public String getColumnName(int col) {
			
			return columnNames[col];
		}

		/**
		 * Making Omit a Boolean column lets the table use its default checkbox editor. Type is
		 * edited by JComboxEditor rather than by any class default.
		 */
		public Class getColumnClass(int col) {		
			if (col == 0) {
				return String.class;
			}
			else if (col == 1) {
				return ASSAY_TYPE.class;
			}
			else {
				return Boolean.class;
			}
		}

		public boolean isCellEditable(int row, int col) {
			
			if (col == 1 || col == 2) {
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * This is the method that normally takes the parameter, value,
		 * returned via getValueAt, and stores that value into row row and 
		 * column column.
		 */
		public void setValueAt(Object value, int row, int col) {
			
			// A null value changes nothing.
			if (value == null) {
				return;
			}
			Assay assay = (Assay) currentStudy.name2assay.values().toArray()[row];
			if (col == 1) {
				// Identity comparison is enough for enum constants; an unchanged value returns
				// without a refresh.
				if (assay.type == value) {
					return;
				}
				assay.type = (ASSAY_TYPE) value;
				// Only a type change on an assay still in the study marks the design changed. Any
				// real change is handed back to the frame either way.
				if (!assay.omitted) {
					currentStudy.assayDesignChanged();
				}
			}					
			else if (col == 2) {
				if (assay.omitted == ((Boolean) value).booleanValue()) {
					return;
				}
				// Omit changes go through the study rather than setting the flag directly.
				currentStudy.setAssayOmitStatus(assay, (Boolean) value);
			}
			mother.setCurrentStudy(currentStudy);		
		}
		
		/**
		 * This must return a value for the cell at column and row.
		 */
		public Object getValueAt(int row, int col) {
			
			// Column 0 is the name, column 1 the type enum, and column 2 the omit flag boxed as a
			// Boolean for the checkbox renderer.
			Assay assay = (Assay) currentStudy.name2assay.values().toArray()[row];
			switch(col) {
			case 0:
				return assay.name;
			case 1:
				return assay.type;
			case 2:
				return Boolean.valueOf(assay.omitted);
			}
			return null;
		}	
	}
	
	/***
	 * This class defines a sample design table model
	 */
	class SampleDesignTableModel extends AbstractTableModel {
		
		private String[] columnNames = {"Sample Name","Group","Omit"};
	
		public int getRowCount() {
			
			if (currentStudy == null) {
				return 0;
			}
			// Rows follow name2sample's iteration order, as in the assay model.
			return currentStudy.name2sample.size();
		}
	
		public int getColumnCount() {
			
			return columnNames.length;
		}
		
		public String getColumnName(int col) {
			
			return columnNames[col];
		}

		public Class getColumnClass(int col) {		
			if (col == 0) {
				return String.class;
			}
			else if (col == 1) {
				// The column class is WordSet; the table's own getCellEditor override supplies
				// WordSetCellEditor for this column.
				return WordSet.class;
			}
			else {
				return Boolean.class;
			}
		}

		public boolean isCellEditable(int row, int col) {
			
			if (col == 1 || col == 2) {
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * This is the method that normally takes the parameter, value,
		 * returned via getValueAt, and stores that value into row row and 
		 * column column.
		 */
		public void setValueAt(Object value, int row, int col) {
			
			if (value == null) {
				return;
			}
			IndividualSample sample = (IndividualSample) currentStudy.name2sample.values().toArray()[row];
			if (col == 1) {
				// Reads the group chosen in the editor. An unchanged group returns before the
				// study is notified or refreshed.
				String group = ((WordSet) value).selectedWord;
				if (sample.group.equals(group)) {
					return;
				}
				sample.group = group;
				// Unlike assay type changes, a group change marks the design changed whether or
				// not the sample is omitted.
				currentStudy.sampleDesignChanged();
			}					
			else if (col == 2) {
				if (sample.omitted == ((Boolean) value).booleanValue()) {
					return;
				}
				// Omit changes go through the study rather than setting the flag directly.
				currentStudy.setSampleOmitStatus(sample, (Boolean) value);
			}
			mother.setCurrentStudy(currentStudy);		
		}
		
		/**
		 * This must return a value for the cell at column and row.
		 */
		public Object getValueAt(int row, int col) {
			
			IndividualSample sample = (IndividualSample) currentStudy.name2sample.values().toArray()[row];
			// A new WordSet is built for every cell read, each backed by the frame's single set of
			// known groups, so a word added in one row's editor appears in every row. Only a
			// non-empty group replaces the set's first word as the selection.
			WordSet samplegroup = new WordSet(mother.allSampleGroups);
			if(sample.group != null && !sample.group.isEmpty()){				
				samplegroup.setSelectedWord(sample.group);
			}
			switch(col) {
			case 0:
				return sample.name;
			case 1:
				// The Group column returns the whole WordSet: its toString supplies the displayed
				// group, and the editor reads its words.
				return samplegroup;
			case 2:
				return Boolean.valueOf(sample.omitted);
			}
			return null;
		}	
	}
}
