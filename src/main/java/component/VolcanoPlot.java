/*
 * Draws a volcano scatter plot of target assays for one sample group against the study's reference
 * group. Log2 fold change is on the x axis and -log10 p-value on the y axis, and the points are
 * split into down, no-change and up series by a fold-change boundary. The constructor builds the
 * chart and a control bar with two group boxes and two boundary fields. setCurrentStudy fills the
 * boxes and then attaches the listeners, and updateChart rebuilds the series and boundary lines
 * from the study and the controls. Each control fires "Update Chart", which actionPerformed
 * validates, applies any reference change to the study and two other panels, and redraws.
 */
package component;

import client.DataAssistFrame;

import data.Assay;
import data.SampleGroup;
import data.Study;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import util.DAChartPanel;
import util.DACommons;
import util.MathUtil;

public class VolcanoPlot extends JPanel implements ChartMouseListener, ActionListener {
	
	DataAssistFrame mother;
	
	private Study currentStudy;
	/**
	 * Holds the three series in the order down, flat, up; the series index 0, 1, 2 is what the
	 * renderer colours and shapes and what the tooltip generator maps back to a series.
	 */
	XYSeriesCollection dataSet = new XYSeriesCollection();
	final XYSeries downSeries = new XYSeries("Down");
	final XYSeries upSeries = new XYSeries("Up");
	final XYSeries flatSeries = new XYSeries("No Change");
	JFreeChart chart;
	public ChartPanel chartPanel;
	JComboBox group1Box, group2Box;
	/**
	 * A plain fold change, not its logarithm: 2.0 puts the vertical boundary lines at x = 1 and x
	 * = -1.
	 */
	static final double DEFAULT_BOUNDARY = 2.0;
	/**
	 * Gives the horizontal boundary line at -log10(0.05), about 1.30.
	 */
	static final double DEFAULT_PVALUE = 0.05;
	JTextField boundaryField = new JTextField(String.valueOf(DEFAULT_BOUNDARY),3);
	JTextField pvalueField = new JTextField(String.valueOf(DEFAULT_PVALUE),4);
	
	public VolcanoPlot(DataAssistFrame mother){
		super(new BorderLayout());
		
		this.mother = mother;
		
		// The add order fixes the series indices that the paint, shape and tooltip code below rely
		// on, so these three lines must stay in step with them.
		dataSet.addSeries(downSeries);
		dataSet.addSeries(flatSeries);
		dataSet.addSeries(upSeries);
		
		this.chart = ChartFactory.createScatterPlot("", "log2(Fold Change)", "-log10(P-Value)", dataSet, PlotOrientation.VERTICAL, false, false, false);
		
		XYPlot plot = (XYPlot)chart.getPlot();
		
		plot.setBackgroundPaint(Color.white);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setNoDataMessageFont(DACommons.NO_DATA_MESSAGE_FONT);
		
		XYItemRenderer renderer = plot.getRenderer();

		renderer.setSeriesPaint(0, Color.green);
		renderer.setSeriesPaint(1, Color.black);
		renderer.setSeriesPaint(2, Color.red);
		// A 6-pixel circle centred on the data point, shared by all three series.
		Ellipse2D.Double shape = new Ellipse2D.Double(-3.0, -3.0, 6.0, 6.0); 
		renderer.setSeriesShape(0, shape);
		renderer.setSeriesShape(1, shape);
		renderer.setSeriesShape(2, shape);
		
		//set tool tips
        renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(){

			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				// Reads the item straight from the matching series object, so its MyXYDataItem
				// toString supplies the HTML tooltip with the assay name.
				if(series == 0)
					return downSeries.getDataItem(item).toString();
				else if(series == 1)
					return flatSeries.getDataItem(item).toString();
				else
					return upSeries.getDataItem(item).toString();
			}
        });
		
		// Kept as a DAChartPanel underneath; updateChart casts back to it to set the file name
		// used for saving.
		chartPanel = new DAChartPanel(this.chart);
    	chartPanel.addChartMouseListener(this);
		this.add(new JScrollPane(chartPanel), BorderLayout.CENTER);
		
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.setBorder(BorderFactory.createEtchedBorder());
		
		group1Box = new JComboBox();
		// All four controls share one action command so that actionPerformed handles a change in
		// any of them the same way; listeners are attached only in setCurrentStudy.
		group1Box.setActionCommand("Update Chart");
		group2Box = new JComboBox();
		group2Box.setActionCommand("Update Chart");
		boundaryField.setActionCommand("Update Chart");
		pvalueField.setActionCommand("Update Chart");

		panel.add(new JLabel("Group:"));
		panel.add(group1Box);
		panel.add(new JLabel("  Reference:"));
		panel.add(group2Box);
		panel.add(new JLabel("  Fold Change Boundary:"));
		panel.add(boundaryField);
		panel.add(new JLabel("  P-Value Boundary:"));
		panel.add(pvalueField);
		
		add(new JScrollPane(panel), BorderLayout.NORTH);
	}
	
	public VolcanoPlot getPlot(Study input){
		setCurrentStudy(input);
		updateChart();
		return this;
	}

	
	public void setCurrentStudy(Study study){
		this.currentStudy = study;
		
		// Listeners come off while the boxes are refilled and the fields reset, because JComboBox
		// selection changes fire action events that would otherwise redraw or change the reference
		// partway through the rebuild.
		group1Box.removeActionListener(this);
		group2Box.removeActionListener(this);
		boundaryField.removeActionListener(this);
		pvalueField.removeActionListener(this);
		
		group1Box.removeAllItems();
		group2Box.removeAllItems();
		
		// With fewer than two groups both boxes stay empty; updateChart then stops at its no-data
		// message before reading a selection.
		if(currentStudy != null && currentStudy.name2group.size() > 1){
			for(SampleGroup group : currentStudy.name2group.values()){
				group1Box.addItem(group);
				group2Box.addItem(group);
			}
			
			group2Box.setSelectedItem(currentStudy.reference);
			
			// addItem selects the first group in group1Box, so when the reference is also that
			// first group the plotted group moves to the second, which exists because there are at
			// least two groups.
			if(group2Box.getSelectedIndex() == 0)//reference is set to the first sample Group
				group1Box.setSelectedIndex(1);
		}
		
		// Each study switch resets both boundaries to their defaults.
		boundaryField.setText(String.valueOf(DEFAULT_BOUNDARY));
		pvalueField.setText(String.valueOf(DEFAULT_PVALUE));
		
		group1Box.addActionListener(this);
		group2Box.addActionListener(this);
		boundaryField.addActionListener(this);
		pvalueField.addActionListener(this);
	}
	
	public void updateChart(){
		downSeries.clear();
		upSeries.clear();
		flatSeries.clear();
		((XYPlot)this.chart.getPlot()).clearAnnotations();
		
		// The checks run in this order, so a missing study wins over too few groups, which wins
		// over unfinished analysis; the message shows because the series are already empty.
		if(currentStudy == null || currentStudy.name2group.size() < 2 || currentStudy.status != DACommons.ANALYSIS_STATUS.FC_CALCULATED){
			chart.setTitle(new TextTitle("Volcano Plot"));
			((DAChartPanel)this.chartPanel).setFileNameForSaving("");
			if(currentStudy == null)
				this.chart.getPlot().setNoDataMessage("No study is selected");
			else if(currentStudy.name2group.size() < 2)
				this.chart.getPlot().setNoDataMessage("Doesn't have enough sample groups to create the Volcano Plot");
			else if(currentStudy.status != DACommons.ANALYSIS_STATUS.FC_CALCULATED)
				this.chart.getPlot().setNoDataMessage("Perform analysis to view the Volcano Plot");
			
			return; 
		}
		
		// setCurrentStudy fills the boxes only with SampleGroup objects, so the cast matches their
		// contents.
		SampleGroup group = (SampleGroup)group1Box.getSelectedItem();
		// The series were already cleared above, so an empty group leaves an empty chart with the
		// plain title and no boundary lines.
		if(group.assayTO2toMinusDCT.isEmpty()){// selected group has no values to plot
			chart.setTitle(new TextTitle("Volcano Plot"));
			((DAChartPanel)this.chartPanel).setFileNameForSaving("");
			return;
		}
	
		((DAChartPanel)this.chartPanel).setFileNameForSaving(currentStudy.name + " Volcano Plot");
		
		// Example with boundary 2: logFCBoundary is 1 and negLogFCBoundary is -1, so fold change 4
		// (x = 2) goes up, 0.5 (x = -1) goes down since both bounds are inclusive, and 1.5 (x ≈
		// 0.585) is flat.
		double logFCBoundary = MathUtil.log2(Double.valueOf(boundaryField.getText().trim()));
		double negLogFCBoundary = MathUtil.log2(1/Double.valueOf(boundaryField.getText().trim()));
		
		for(Assay assay : currentStudy.includedAssays){
			// Only target assays with both a fold change and a p-value are plotted; when at most
			// one assay is selected every included assay counts, otherwise only the selected ones.
			if(assay.type == DACommons.ASSAY_TYPE.TARGET &&
					(currentStudy.selectedAssays.size() <= 1 || currentStudy.selectedAssays.contains(assay)) &&
					group.foldChanges.get(assay.name) != null && group.getPvalue(assay.name, currentStudy.adjustPvalues) != null){
				Double fc = MathUtil.log2(group.foldChanges.get(assay.name));
				// Example: p = 0.01 gives y = 2.
				Double pvalue = -MathUtil.log10(group.getPvalue(assay.name,currentStudy.adjustPvalues));
				// Up is tested first, so with boundary 1 both bounds are 0, a fold change of
				// exactly 1 lands in up, and no point is flat.
				if(fc >= logFCBoundary){
					upSeries.add(new MyXYDataItem(fc, pvalue, assay.name));
				} else if(fc <= negLogFCBoundary){
					downSeries.add(new MyXYDataItem(fc, pvalue, assay.name));
				} else {
					flatSeries.add(new MyXYDataItem(fc, pvalue, assay.name));
				}
			}
		}
		
		// Called after the series are filled, since drawBoundaryLines spans its lines across the
		// axes' current bounds.
		drawBoundaryLines(Double.valueOf(boundaryField.getText().trim()),Double.valueOf(pvalueField.getText().trim()));
	
		chart.setTitle(new TextTitle("Volcano Plot (Study: "+ currentStudy + ", " +
				group.name+" vs "+ currentStudy.reference +
				", Fold Change Boundary: " + boundaryField.getText().trim() + 
				", P-Value Boundary: " + pvalueField.getText().trim() + ")"));
		chartPanel.updateUI();
		updateUI();
	}
	
	/**
	 * Adds two vertical lines at plus and minus log2 of the boundary across the range axis, and
	 * one blue horizontal line at -log10 of the p-value boundary across the domain axis in the
	 * plot's outline stroke.
	 */
	private void drawBoundaryLines(double foldChangeBoundary, double pvalueBoundary){
		XYPlot plot = (XYPlot)this.chart.getPlot();
		plot.addAnnotation(new XYLineAnnotation(MathUtil.log2(foldChangeBoundary), plot.getRangeAxis().getLowerBound(), MathUtil.log2(foldChangeBoundary), plot.getRangeAxis().getUpperBound()));
		plot.addAnnotation(new XYLineAnnotation(MathUtil.log2(1 / foldChangeBoundary), plot.getRangeAxis().getLowerBound(), MathUtil.log2(1 / foldChangeBoundary), plot.getRangeAxis().getUpperBound()));
		//p value
		plot.addAnnotation(new XYLineAnnotation(plot.getDomainAxis().getLowerBound(), -MathUtil.log10(pvalueBoundary),plot.getDomainAxis().getUpperBound(), -MathUtil.log10(pvalueBoundary), plot.getOutlineStroke(), Color.BLUE));
	}
		
	public void chartMouseClicked(ChartMouseEvent event) {
	}
	public void chartMouseMoved(ChartMouseEvent event) {
	}
	
	@Override
	public void actionPerformed(ActionEvent event){
		if("Update Chart".equals(event.getActionCommand())){
			// A boundary below 1 would invert the thresholds: for 0.5 the up bound is -1 and the
			// down bound is 1, so x = 0 would count as up. The check runs before any change, so on
			// error the chart and the reference stay as they were.
			if(Double.valueOf(boundaryField.getText().trim())<1){	//if boundary Field value is less than 1, then error show up		
				JOptionPane.showMessageDialog(this, "Fold Change Boundary must be greater than or equal to 1.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
	
			// The reference is compared by identity; on a change the study is updated and the same
			// selection goes to the fcPanel and analysisSettingPanel through setReferenceSilently.
			if(currentStudy != null && currentStudy.reference != group2Box.getSelectedItem()){
				currentStudy.setReference(group2Box.getSelectedItem());
	
				mother.resultsPanel.fcPanel.setReferenceSilently(group2Box.getSelectedItem());
				mother.designPanel.analysisSettingPanel.setReferenceSilently(group2Box.getSelectedItem());
			}
			
			updateChart();
		}
	}	

	/**
	 * Carries the assay name for the tooltip; toString undoes both log transforms, so x = 1 and y
	 * = 2 print as fold change 2.000000 and p-value 0.010000.
	 */
	private class MyXYDataItem extends XYDataItem{
		String assayName;
		MyXYDataItem(double x, double y, String assayName){
			super(x, y);
			this.assayName = assayName;
		}
		
		public String toString(){
			return "<html>" +
					"Assay: " + assayName + "<br>" +
					"Fold Change: " + String.format("%.6f", Math.pow(2, this.getXValue())) + "<br>" +
					"P-value : " + String.format("%.6f", Math.pow(10, -getYValue())) + 				
				   "</html>";
		}
	}
}
