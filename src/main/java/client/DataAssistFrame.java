/*
 * Builds and runs the main application window, with a menu bar and a toolbar whose items all send
 * action-command strings to one actionPerformed dispatcher, plus a combo box of open studies above
 * a split view of design, data and results panels. Open studies are held both in studyData and as
 * combo items after the placeholder at index 0. Changing the combo selection drives
 * setCurrentStudy, which hands the chosen study to each panel and to the control frame. Studies
 * are created through a config dialog or loaded from .das files and saved back to them. The
 * last-used open and save folders are kept in shared static settings.
 */
package client;

import component.AboutDataAssist;
import component.ControlSelectionFrame;
import component.DataPanel;
import component.ExperimentDesignPanel;
import component.ExportDialog;
import component.ResultsPanel;
import component.StudyConfigDialog;
import component.WindowPositioner;

import data.Study;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.ui.ExtensionFileFilter;

import util.DAButton;
import util.DACommons;
import util.DAFileUtil;

public class DataAssistFrame extends JFrame implements ActionListener {
	/**
	 * Instance created lazily by getDataAssistFrame; the save branch's error dialog also uses it
	 * as its parent.
	 */
	private static DataAssistFrame dataAssistFrame = null;

	/**
	 * Each open study is also a combo item after the placeholder; open, delete and close keep the
	 * two in step.
	 */
	public List<Study> studyData;
	/**
	 * Index 0 holds the placeholder text; later items are Study objects, shown through toString,
	 * the same text used for the default save file name.
	 */
	public JComboBox studyList;
	private StudyListListener studyListListener;
	/**
	 * Null while the placeholder is selected; within this class it is changed only through
	 * setCurrentStudy so the panels match it.
	 */
	public Study currentStudy;
	public DataPanel dataPanel;
	public ExperimentDesignPanel designPanel;
	public ResultsPanel resultsPanel;

	private StudyConfigDialog studyConfigDialog;
	/**
	 * Sorted set of sample group names, starting with a single empty entry.
	 */
	public SortedSet<String> allSampleGroups;

	private AboutDataAssist aboutDialog;
	public ControlSelectionFrame controlFrame;
	public ExportDialog exportDialog;

	public Cursor hourGlassCursor = new Cursor(Cursor.WAIT_CURSOR);
	public Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Creates the frame on the first call and returns the same one afterwards; main calls it on
	 * the event dispatch thread.
	 */
	public static DataAssistFrame getDataAssistFrame() {
		if (dataAssistFrame == null) {
			dataAssistFrame = new DataAssistFrame();
		}
		return dataAssistFrame;
	}

	public DataAssistFrame() {
		super(DACommons.SOFTWARE_TAG);

		setIconImage(DACommons.DA_ICON.getImage());
		setMinimumSize(new Dimension(1180, 800));

		int margin = 10;
		// Leaves 20 pixels across and 50 down, then caps at 1280 by 900; a 1920 by 1080 screen
		// gives 1900 by 1030, capped to 1280 by 900.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = screenSize.width - 2 * margin;
		int height = screenSize.height - 5 * margin;
		if (width > 1280) {
			width = 1280;
		}
		if (height > 900) {
			height = 900;
		}
		// Sizing comes before createAnalysisWindow because that method places the split divider
		// from getHeight().
		setSize(width, height);
		WindowPositioner.centerOnScreen(this);

		studyData = new ArrayList<Study>();
		studyConfigDialog = new StudyConfigDialog(this);
		allSampleGroups = new TreeSet<String>();
		allSampleGroups.add("");

		setJMenuBar(createMenuBar());
		createAnalysisWindow();
		// The platform's default documents folder seeds both the open and the save folder; later
		// opens and saves replace them with the folder last used.
		String path = new JFileChooser().getFileSystemView()
				.getDefaultDirectory().getPath();
		DACommons.INPUT_FILE_DIR = path;
		DACommons.EXPORT_DIR = path;

		// setCurrentStudy calls controlFrame.updateData, so no study may be selected before this
		// line runs.
		controlFrame = new ControlSelectionFrame(this);
		exportDialog = new ExportDialog(this);
	}

	/**
	 * Each item carries the command string that actionPerformed matches; toolbar buttons with the
	 * same string reach the same branch.
	 */
	protected JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu("File");
		menuBar.add(menu);

		JMenuItem menuItem = new JMenuItem("New...");
		menuItem.setMnemonic(KeyEvent.VK_N);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				ActionEvent.CTRL_MASK));
		menuItem.setActionCommand("Create new study");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menuItem = new JMenuItem("Open...");
		menuItem.setMnemonic(KeyEvent.VK_O);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				ActionEvent.CTRL_MASK));
		menuItem.setActionCommand("Open study");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menuItem = new JMenuItem("Close");
		menuItem.setActionCommand("Close study");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new JMenuItem("Edit...");
		menuItem.setMnemonic(KeyEvent.VK_E);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
				ActionEvent.CTRL_MASK));
		menuItem.setActionCommand("Edit study");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new JMenuItem("Save As...");
		menuItem.setMnemonic(KeyEvent.VK_S);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				ActionEvent.CTRL_MASK));
		menuItem.setActionCommand("Save study");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new JMenuItem("Export...");
		menuItem.setMnemonic(KeyEvent.VK_P);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				ActionEvent.CTRL_MASK));
		menuItem.setActionCommand("Export analysis results");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new JMenuItem("Exit");
		menuItem.setMnemonic(KeyEvent.VK_Q);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
				ActionEvent.CTRL_MASK));
		menuItem.setActionCommand("Exit the application");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu = new JMenu("Help");
		menuBar.add(menu);

		menuItem = new JMenuItem("DataAssist\u2122 Software User Guide");
		menuItem.setActionCommand("View user guide");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menu.addSeparator();

		menuItem = new JMenuItem("Contact Us");
		menuItem.setActionCommand("View ABI web site");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menu.addSeparator();

		menuItem = new JMenuItem("About DataAssist\u2122 Software");
		menuItem.setActionCommand("About DataAssist");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		return menuBar;
	}

	/**
	 * Builds the toolbar with the study combo, then a vertical split with the design and data tabs
	 * on top and the results panel below.
	 */
	protected void createAnalysisWindow() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		JButton newButton = new DAButton(new ImageIcon("image/New16.gif"));
		newButton.setToolTipText("Create new study");
		newButton.setActionCommand("Create new study");
		newButton.addActionListener(this);

		JButton openButton = new DAButton(new ImageIcon("image/Open.gif"));
		openButton.setToolTipText("Open");
		openButton.setActionCommand("Open study");
		openButton.addActionListener(this);

		JButton editButton = new DAButton(new ImageIcon("image/Edit16.gif"));
		editButton.setToolTipText("Edit");
		editButton.setActionCommand("Edit study");
		editButton.addActionListener(this);

		JButton saveButton = new DAButton(new ImageIcon("image/Save.gif"));
		saveButton.setToolTipText("Save As");
		saveButton.setActionCommand("Save study");
		saveButton.addActionListener(this);

		JButton deleteButton = new DAButton(new ImageIcon("image/Delete16.gif"));
		deleteButton.setToolTipText("Delete");
		deleteButton.setActionCommand("Delete study");
		deleteButton.addActionListener(this);

		JButton exportButton = new DAButton(new ImageIcon("image/Export16.gif"));
		exportButton.setToolTipText("Export");
		exportButton.setActionCommand("Export analysis results");
		exportButton.addActionListener(this);

		JButton helpButton = new DAButton(new ImageIcon("image/Help16.gif"));
		helpButton.setToolTipText("Help");
		helpButton.setActionCommand("View user guide");
		helpButton.addActionListener(this);

		toolBar.add(newButton);
		toolBar.add(openButton);
		toolBar.add(editButton);
		toolBar.add(saveButton);
		toolBar.add(deleteButton);
		toolBar.add(exportButton);
		toolBar.add(helpButton);

		studyList = new JComboBox();
		// The placeholder is added before the listener is attached, so adding it fires no
		// selection event.
		studyList.addItem("Select study");
		studyListListener = new StudyListListener();
		studyList.addActionListener(studyListListener);
		// The prototype value fixes the combo width whatever the study names are, and pinning the
		// maximum to the preferred size keeps the toolbar from stretching it.
		studyList.setPrototypeDisplayValue("WWWWWWWWWWWWWWWWWWWWWWWWWWWW");
		studyList.setMaximumSize(studyList.getPreferredSize());
		toolBar.add(studyList);

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), "Experiment Data"));
		designPanel = new ExperimentDesignPanel(this);
		tabbedPane.addTab("Experiment Design", designPanel);
		dataPanel = new DataPanel(this);
		tabbedPane.addTab("C\u0442 Data", dataPanel);
		splitPane.setTopComponent(tabbedPane);

		resultsPanel = new ResultsPanel(this);
		splitPane.setBottomComponent(resultsPanel);

		// With the 900-pixel height from the constructor example, the divider starts at 420.
		splitPane.setDividerLocation(getHeight() / 2 - 30);

		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		container.add(toolBar, BorderLayout.NORTH);
		container.add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Defaults are set before any Swing component exists; locale, look and feel and the redirect
	 * of standard error to the error log all happen first, and if any of them fails a message is
	 * shown and the program stops.
	 */
	public static void main(String[] args) {
		try {
			Locale.setDefault(Locale.US);
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
			System.setErr(new PrintStream(DACommons.ERROR_LOG));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Can't set system defaults to start the application.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The frame is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame.setDefaultLookAndFeelDecorated(true);
				final DataAssistFrame frame = getDataAssistFrame();
				// Closing the window does nothing by itself; the listener below asks first and
				// exits only on Yes, as the Exit menu item does.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						int result = JOptionPane.showConfirmDialog(frame,
								"Exit DataAssist\u2122 Software?", "Exit",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (result == JOptionPane.YES_OPTION) {
							System.exit(0);
						}
					}
				});
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Dispatches on the action-command string; a command with no matching branch is ignored.
	 */
	public void actionPerformed(ActionEvent ev) {
		if ("Create new study".equals(ev.getActionCommand())) {
			// A return of 1 accepts the dialog; the new study is then read from the end of
			// studyData, so the dialog must have appended it there. Selecting it fires
			// StudyListListener, which makes it current.
			if (studyConfigDialog.showStudyConfigDialog(null) == 1) {
				Study study = studyData.get(studyData.size() - 1);
				studyList.addItem(study);
				studyList.setSelectedItem(study);
			}
		} else if ("Open study".equals(ev.getActionCommand())) {
			JFileChooser fileChooser = new JFileChooser(DACommons.INPUT_FILE_DIR);
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogTitle("Open");
			fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
					"DataAssist Study (*.das)", ".das"));

			int returnVal = fileChooser.showOpenDialog(this);
			File studyFile = fileChooser.getSelectedFile();

			// A file must be chosen and the dialog approved; otherwise nothing is loaded and the
			// folder is not updated.
			if (studyFile != null && returnVal == JFileChooser.APPROVE_OPTION) {
				try {
					Study study = DAFileUtil.openStudy(studyFile);
					if (study != null) {
						studyData.add(study);
						studyList.addItem(study);
						studyList.setSelectedItem(study);
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, studyFile.getName()
							+ ": " + ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
				// The folder is remembered even when loading failed.
				DACommons.INPUT_FILE_DIR = studyFile.getParent();
			}

		} else if ("Edit study".equals(ev.getActionCommand())) {
			if (currentStudy == null) {
				return;
			}
			// The selection does not change here, so the listener would not fire; repaint redraws
			// the label and setCurrentStudy is called directly to refresh the panels with the
			// edited study.
			int result = studyConfigDialog.showStudyConfigDialog(currentStudy);
			if (result == 1) {
				studyList.repaint();
				setCurrentStudy(currentStudy);
			}
		} else if ("Delete study".equals(ev.getActionCommand())) {
			if (currentStudy == null) {
				return;
			}

			int result = JOptionPane
					.showConfirmDialog(
							this,
							"Save the analysis results before you delete a study.\n"
									+ "Do you really want to delete "
									+ currentStudy.name + "?", "Delete",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
			// OK_OPTION has the same value as YES_OPTION, so Yes removes the study from the list
			// and the combo; returning the combo to the placeholder then lets the listener clear
			// the current study.
			if (result == JOptionPane.OK_OPTION) {
				studyData.remove(currentStudy);
				studyList.removeItem(currentStudy);
				studyList.setSelectedIndex(0);
			}
		} else if ("Close study".equals(ev.getActionCommand())) {
			if (currentStudy == null) {
				return;
			}

			int result = JOptionPane
					.showConfirmDialog(
							this,
							"Save the analysis results before you close a study.\n"
									+ "Do you really want to close "
									+ currentStudy.name + "?", "Close",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
			// Same steps as delete: the study is dropped from memory only, and no file is touched.
			if (result == JOptionPane.OK_OPTION) {
				studyData.remove(currentStudy);
				studyList.removeItem(currentStudy);
				studyList.setSelectedIndex(0);
			}
		} else if ("About DataAssist".equals(ev.getActionCommand())) {
			// The about dialog is built on first use and reused afterwards.
			if (aboutDialog == null) {
				aboutDialog = new AboutDataAssist(this);
			}
			aboutDialog.showAboutJDialog();
		} else if ("View endogenous control".equals(ev.getActionCommand())) {
			// Refreshes the control frame's data before showing it.
			controlFrame.updateData();
			controlFrame.setVisible(true);
		} else if ("View ABI web site".equals(ev.getActionCommand())) {
			// Opens the contact address in the default browser; any failure, including a malformed
			// address, shows one message.
			try {
				Desktop.getDesktop().browse(
						new URI(DACommons.ABI_CONTACT_SITE));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,
						"Can't open " + DACommons.ABI_CONTACT_SITE + ".", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		} else if ("Export analysis results".equals(ev.getActionCommand())) {
			if (currentStudy == null) {
				return;
			}
			// Export, like save, needs status FC_CALCULATED; any other status stops with a
			// message.
			if (currentStudy.status != DACommons.ANALYSIS_STATUS.FC_CALCULATED) {
				JOptionPane.showMessageDialog(this, "Study " + currentStudy
						+ " has not been analyzed, anaylze it before exporting.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			exportDialog.showDialog();
		} else if ("Save study".equals(ev.getActionCommand())) {
			if (currentStudy == null) {
				return;
			}
			if (currentStudy.status != DACommons.ANALYSIS_STATUS.FC_CALCULATED) {
				JOptionPane.showMessageDialog(this, "Study " + currentStudy
						+ " has not been analyzed, anaylze it before saving.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			JFileChooser fileChooser = new JFileChooser(DACommons.EXPORT_DIR);
			fileChooser.setDialogTitle("Save As");
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.addChoosableFileFilter(new ExtensionFileFilter(
					"DataAssist Study (*.das)", ".das"));
			// Proposes the study's display text plus .das as the file name.
			fileChooser.setSelectedFile(new File(currentStudy + ".das"));

			int returnVal = fileChooser.showSaveDialog(this);

			File exportFile = fileChooser.getSelectedFile();

			// Cancelling the first dialog ends the action without writing.
			if (exportFile == null || returnVal == JFileChooser.CANCEL_OPTION) {
				return;
			}

			// Ask again until the name is valid and an existing file may be replaced
			while (exportFile != null && returnVal == JFileChooser.APPROVE_OPTION) {
				// The name must match ALLOWED_FILE_NAME before the extension is added; a matching
				// chosen name run1 becomes run1.das, and if run1.das exists the user is asked
				// whether to replace it.
				if (exportFile.getName().matches(DACommons.ALLOWED_FILE_NAME)) {
					if (!exportFile.getPath().toLowerCase().endsWith(".das")) {
						exportFile = new File(exportFile.getPath() + ".das");
					}
					if (exportFile.exists()) {
						int result = JOptionPane
								.showConfirmDialog(this, exportFile.getName()
										+ " already exists.\nDo you want to replace it?",
										"Export", JOptionPane.YES_NO_OPTION);
						// No reopens the chooser; an answer that is neither Yes nor No leaves
						// exportFile unchanged, so the loop asks again.
						if (result == JOptionPane.NO_OPTION) {
							returnVal = fileChooser.showSaveDialog(this);
							exportFile = fileChooser.getSelectedFile();
							if (exportFile != null
									&& returnVal != JFileChooser.CANCEL_OPTION) {
								continue;
							} else {
								return;
							}
						} else if (result == JOptionPane.YES_OPTION) {
							break;
						}
					} else {
						break;
					}
				} else {
					// A rejected name reopens the chooser; cancelling or choosing nothing ends the
					// action without writing.
					JOptionPane.showMessageDialog(this,
							"File name contains illegal character.", "Error",
							JOptionPane.ERROR_MESSAGE);
					returnVal = fileChooser.showSaveDialog(this);
					exportFile = fileChooser.getSelectedFile();
					if (exportFile != null
							&& returnVal != JFileChooser.CANCEL_OPTION) {
						continue;
					} else {
						return;
					}
				}
			}

			try {
				// Writes the data panel's table with tab separators in ISO-8859-1 encoding.
				PrintWriter writer = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(exportFile), "ISO-8859-1")));
				dataPanel.dumpCtDataTable(writer, "\t");
				writer.close();
				// PrintWriter keeps write errors to itself, so a failed write is thrown here.
				if (writer.checkError()) {
					throw new IOException("write failed");
				}
			} catch (IOException e) {
				JOptionPane.showMessageDialog(dataAssistFrame,
						"Can not save study to " + exportFile + ".", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
			DACommons.EXPORT_DIR = exportFile.getParent();
		} else if ("Exit the application".equals(ev.getActionCommand())) {
			// Same confirmation as closing the window.
			int result = JOptionPane.showConfirmDialog(this,
					"Exit DataAssist\u2122 Software?", "Exit",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				System.exit(0);
			}
		} else if ("View user guide".equals(ev.getActionCommand())) {
			try {
				// Opens the user guide file with the platform's default application; any failure
				// shows one message.
				Desktop.getDesktop().open(new File(DACommons.USER_GUIDE));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,
						"Can not open the User Guide.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Index 0 clears the current study only when one is set; any other index switches to its
	 * study, and the reference check skips a reselection of the current study so the panels are
	 * not reloaded.
	 */
	class StudyListListener implements ActionListener {

		public void actionPerformed(ActionEvent ev) {
			if (studyList.getSelectedIndex() == 0 && currentStudy != null) {
				setCurrentStudy(null);
			} else if (studyList.getSelectedIndex() > 0
					&& currentStudy != studyList.getSelectedItem()) {
				setCurrentStudy((Study) studyList.getSelectedItem());
			}
		}
	}

	/**
	 * Accepts null when the placeholder is chosen. The field is assigned first so any component
	 * that reads it back from the frame sees the new study; the panels are then updated in order,
	 * data, design and results, then the control frame.
	 */
	public void setCurrentStudy(Study study) {
		currentStudy = study;
		dataPanel.updateData(currentStudy);
		designPanel.setCurrentStudy(currentStudy);
		resultsPanel.setCurrentStudy();
		controlFrame.updateData();
	}

	/**
	 * Swaps the frame cursor to the shared wait cursor; setNormalCursor restores the default one.
	 */
	public void setHourGlassCursor() {
		this.setCursor(hourGlassCursor);
	}

	public void setNormalCursor() {
		this.setCursor(normalCursor);
	}

}
