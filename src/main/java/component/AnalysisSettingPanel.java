/*
 * Shows the analysis settings of the frame's current study and keeps the study in step with them.
 * Changing the maximum Ct, the include-max choice, outlier exclusion or the normalization method
 * marks the study NOT_CALCULATED and refreshes the results panel. The p-value checkbox is instead
 * written straight into the study. The Perform Analysis button passes the widget values to
 * Study.analyze and acts on its return code. setCurrentStudy loads a study's stored settings, or
 * defaults when there is none, and rebuilds the reference list; the reference box's listener is
 * detached whenever its contents or selection are set from code.
 */
package component;

import client.DataAssistFrame;

import data.IndividualSample;
import data.SampleGroup;
import data.Study;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.DAButton;
import util.DACommons;

@SuppressWarnings("serial")
public class AnalysisSettingPanel extends JPanel implements ActionListener {
	private DataAssistFrame mother;
	private JTextField maxctTxt;
	private JComboBox includeMaximumCT;
	private JCheckBox excludeOutlier;
	private JCheckBox adjustPvalue_chkbox;
	private JComboBox normOptionList;
	
	/**
	 * Public so other panels can reach it. Its action listener is this panel, attached only by
	 * updateReferenceList and setReferenceSilently and not in the constructor.
	 */
	public JComboBox referenceBox;
	
	
	public AnalysisSettingPanel(DataAssistFrame mother) {
		super(new BorderLayout());
		this.mother = mother;			
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Analysis Settings"));
		JPanel settingPanel = new JPanel(new GridLayout(0, 1, 2, 2));	    
				
		JPanel maxCtPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		maxCtPanel.add(new JLabel("Maximum allowable C\u0442 value: "));
		maxctTxt = new JTextField(String.valueOf(DACommons.DEFAULT_MAX_CT), 6);
		
		maxctTxt.setInputVerifier(new InputVerifier() {
		    public boolean verify(JComponent input) {
		        String text = ((JTextField) input).getText().trim();
		        // Accepts only unsigned decimals such as "35", "35." or "35.5". Signs, exponents,
		        // a leading dot or an empty field give the Invalid number message, and returning
		        // false keeps focus in the field.
		        if(text.matches("\\d+(\\.\\d*)?")) {
			        if (Double.valueOf(text) > DACommons.MAX_CT_LIMIT) {
			        	JOptionPane.showMessageDialog(mother, "Maximum allowable C\u0442 value cannot exceed " + DACommons.MAX_CT_LIMIT + "." , "Error", JOptionPane.ERROR_MESSAGE);
			        	return false;
			        }
			        // Compares the typed value with the threshold stored in the study, so only a
			        // real change resets the status. For example, with 35.0 stored, typing "35."
			        // parses to 35.0 and nothing is reset.
			        if (mother.currentStudy != null && mother.currentStudy.ctDetectionThreshold != Double.valueOf(text)) {
			        	mother.currentStudy.status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
			        	mother.resultsPanel.updateResults();
			        }
					return true;        	
		        } else {
		        	JOptionPane.showMessageDialog(mother, "Invalid number." , "Error", JOptionPane.ERROR_MESSAGE);
		            return false;
		        }
		    }		    
		});
		maxCtPanel.add(maxctTxt);
		settingPanel.add(maxCtPanel);
			
		JPanel includeMaxCtPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		includeMaxCtPanel.add(new JLabel("Include max C\u0442 values in calculations: "));
		includeMaximumCT = new JComboBox<Object>();
		includeMaximumCT.addItem("No");
		includeMaximumCT.addItem("Yes");
		includeMaximumCT.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
		        // Index 1 is "Yes"; the study is reset only when the choice differs from its
		        // includeMaxCT flag.
		        if (mother.currentStudy != null && mother.currentStudy.includeMaxCT != (includeMaximumCT.getSelectedIndex() == 1)) {
		        	mother.currentStudy.status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
		        	mother.resultsPanel.updateResults();
		        }				
			}		
		});
		includeMaxCtPanel.add(includeMaximumCT);
		settingPanel.add(includeMaxCtPanel);
		
		JPanel excludeOutlierPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		excludeOutlierPanel.add(new JLabel("Exclude outliers among replicates: "));
		excludeOutlier = new JCheckBox(null, null, true);
		excludeOutlier.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				// filterOutlier is compared with equals, so it is a boxed Boolean. When it matches
				// the checkbox nothing has changed and the results are left as they are.
				if (mother.currentStudy != null && !(mother.currentStudy.filterOutlier.equals(excludeOutlier.isSelected()))) {
		        	mother.currentStudy.status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
		        	mother.resultsPanel.updateResults();
				}				
			}
		});
		excludeOutlierPanel.add(excludeOutlier);
		settingPanel.add(excludeOutlierPanel);
		
		JPanel adjustP = new JPanel(new FlowLayout(FlowLayout.LEFT));
		adjustP.add(new JLabel("Adjust p-values using Benjamini-Hochberg False Discovery Rate : "));
		adjustPvalue_chkbox = new JCheckBox(null, null, true);
		adjustPvalue_chkbox.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (mother.currentStudy != null) {
					mother.currentStudy.adjustPvalues = adjustPvalue_chkbox.isSelected();
		        	mother.resultsPanel.updateResults(); //no recalculation is needed for adjusting p-values
				}				
			}
		});
		adjustP.add(adjustPvalue_chkbox);
		settingPanel.add(adjustP);
				
		JPanel expTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		expTypePanel.add(new JLabel("Choose normalization method: "));
		normOptionList = new JComboBox<Object>();
		normOptionList.addItem(DACommons.NORM_METHOD.ENDO_CONTROL);
		normOptionList.addItem(DACommons.NORM_METHOD.GLOBAL_NORM);
		normOptionList.addActionListener(new ActionListener() {		
			@Override
			public void actionPerformed(ActionEvent e) {
				// Compares the selection with the study's stored method, so picking the method
				// already in use does not reset the analysis.
				if (mother.currentStudy != null && mother.currentStudy.normMethod != normOptionList.getSelectedItem()) {
					mother.currentStudy.status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
					mother.resultsPanel.updateResults();
				}				
			}
		});
		expTypePanel.add(normOptionList);
		settingPanel.add(expTypePanel);
		
		JPanel ctrlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ctrlPanel.add(new JLabel("Select endogenous controls for analysis: "));
		JButton ctrlSelButton = new DAButton(new ImageIcon("image/Find16.gif"));
		ctrlSelButton.setToolTipText("Click to view control C\u0442 values across all samples.");
		ctrlSelButton.setActionCommand("View endogenous control");
		// The frame itself handles the "View endogenous control" command set just above.
		ctrlSelButton.addActionListener(mother);
		ctrlPanel.add(ctrlSelButton);
		settingPanel.add(ctrlPanel);
		
		JPanel referencePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		GridBagLayout gridBagLayout = new GridBagLayout();	
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel includePanel = new JPanel(gridBagLayout);
		
		JLabel includeLabel = new JLabel("Reference sample/group (calibrator): ");
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		// The label and the combo share one GridBagConstraints with fill BOTH and weightx 1, so
		// both stretch and split any spare width equally.
		gridBagLayout.setConstraints(includeLabel, gbc);		
		includePanel.add(includeLabel);
				
		referenceBox = new JComboBox<Object>();
		referenceBox.setActionCommand("Select Reference");
		includePanel.add(referenceBox, gbc);
		
		referencePanel.add(includePanel);		
		settingPanel.add(referencePanel);
		// GridLayout gives every row the same height, so this empty panel adds a blank row beneath
		// the reference selector.
		settingPanel.add(new JPanel());

		add(settingPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton goButton = new DAButton("Perform Analysis");
		goButton.setActionCommand("Perform Analysis");
		goButton.addActionListener( this);
		buttonPanel.add(goButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if("Perform Analysis".equals(e.getActionCommand())) {
			// Analysis needs a study with at least one included sample and one included assay;
			// otherwise the click is ignored without a message.
			if(mother.currentStudy == null || mother.currentStudy.getIncludedSamples().size() == 0 || mother.currentStudy.includedAssays.size() == 0)
				return;
			
			mother.designPanel.stopDesignEditing();
			
			// Passes the current widget values rather than the study's stored ones, so settings
			// edited since the last run take effect here.
			int cond = mother.currentStudy.analyze(Double.valueOf(maxctTxt.getText().trim()), includeMaximumCT.getSelectedIndex() == 1, excludeOutlier.isSelected(), 
					(DACommons.NORM_METHOD)normOptionList.getSelectedItem());
			// Return code 0 refreshes the data table and the results. Code 2 opens the control
			// frame only when it holds candidate controls, and any other code changes nothing on
			// screen here.
			if (cond == 0) {
				mother.dataPanel.fireTableDataChanged();
				mother.resultsPanel.updateResults();
			} else if (cond == 2){
				if(!mother.controlFrame.candidateCtrls.isEmpty()) {
					mother.controlFrame.setVisible(true);
				}
			}
		}
		else if ("Select Reference".equals(e.getActionCommand())) {
			if(mother.currentStudy != null ) {
				// The choice is stored in the study and mirrored through
				// fcPanel.setReferenceSilently, then the plot buttons and displayed plot are
				// refreshed.
				mother.currentStudy.setReference(referenceBox.getSelectedItem());
				mother.resultsPanel.fcPanel.setReferenceSilently(referenceBox.getSelectedItem());
				mother.resultsPanel.updatePlotButtonsAndDisplayedPlot();
			}
		}
	}

	/**
	 * Selects s without running the Select Reference branch, for callers that already hold the new
	 * reference. The listener is attached again afterwards.
	 */
	public void setReferenceSilently(Object s) {
		referenceBox.removeActionListener(this);
		referenceBox.setSelectedItem(s);
		referenceBox.addActionListener(this);
	}
	
	public void setCurrentStudy() {
		// With no study the widgets return to their defaults. Otherwise they take the study's
		// stored values, and any change listener these setters fire finds the widget equal to the
		// study and so leaves its status alone.
		if (mother.currentStudy == null) {
			maxctTxt.setText(String.valueOf(DACommons.DEFAULT_MAX_CT));
			includeMaximumCT.setSelectedIndex(0);
			excludeOutlier.setSelected(true);
			adjustPvalue_chkbox.setSelected(true);
			normOptionList.setSelectedIndex(0);
		} else {
			Study study = mother.currentStudy;
			maxctTxt.setText(String.valueOf(study.ctDetectionThreshold));
			includeMaximumCT.setSelectedIndex(study.includeMaxCT? 1:0);
			excludeOutlier.setSelected(study.filterOutlier);
			adjustPvalue_chkbox.setSelected(study.adjustPvalues);
			normOptionList.setSelectedItem(study.normMethod);
		}
		updateReferenceList();
	}
	
	public void updateReferenceList() {
		// Detached first so that clearing, refilling and selecting the stored reference do not
		// fire Select Reference and overwrite the study's reference.
		referenceBox.removeActionListener(this);
		referenceBox.removeAllItems();
		Study study = mother.currentStudy;
		if (study != null) {
			// When groups exist only groups are offered as reference; otherwise each included
			// sample is. With no study the box stays empty.
			if (study.name2group.size() > 0) { // study has groups
				for (SampleGroup group: study.name2group.values()) {
					referenceBox.addItem(group);
				}
			} else {
				for (IndividualSample sample: study.getIncludedSamples()) {
					referenceBox.addItem(sample);
				}
			}
			referenceBox.setSelectedItem(study.reference);
		}
		referenceBox.addActionListener(this);
	}

}
