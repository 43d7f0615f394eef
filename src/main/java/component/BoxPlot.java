/*
 * Draws a JFreeChart box-and-whisker chart of raw Ct values for one study, with one box per
 * included sample or per included assay as chosen in the plot-type combo. getPlot stores the study
 * and calls updateChart, which empties the shared dataset and group-to-colour map and refills
 * them. The renderer and tooltip generator read that map, the combo and the study when drawing,
 * and cast column keys by the combo's mode. In sample-centric mode with groups, boxes are ordered
 * group by group, ungrouped samples come last, and each group gets its own colour and legend
 * entry.
 */
package component;

import client.DataAssistFrame;

import data.Assay;
import data.AssaySampleEntity;
import data.IndividualSample;
import data.SampleGroup;
import data.Study;
import data.Well;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.ui.RectangleEdge;

import util.DAChartPanel;
import util.DACommons;

public class BoxPlot extends JPanel implements ActionListener{
	
	private Study currentStudy;
	DataAssistFrame mother;
	/**
	 * The chart is built on this one instance, so updateChart clears and refills it rather than
	 * replacing it. Every box sits in the single row "" with the sample or assay object as its
	 * column key.
	 */
	final DefaultBoxAndWhiskerCategoryDataset dataset = new DefaultBoxAndWhiskerCategoryDataset();	
	JFreeChart chart;
	ChartPanel chartPanel;
	/**
	 * Maps a group name to its box colour. The key "" stands for ungrouped samples and is shown as
	 * "No Group" in the legend. The map is filled only in sample-centric mode when the study has
	 * groups, so the legend is otherwise empty.
	 */
	public HashMap<String, Paint> groupToPaint =new HashMap<String, Paint>();
	static Paint[] GROUP_PAINTS;
	private JComboBox plotTypeBox = new JComboBox<Object>();
	
	public BoxPlot(DataAssistFrame mama) {
		
		super(new BorderLayout());	
		mother = mama;	
			
		JPanel controlPannel = new JPanel(new FlowLayout(FlowLayout.LEFT));	
		controlPannel.add(new JLabel("Plot Type:"));
		controlPannel.setBorder(BorderFactory.createEtchedBorder());
		
		plotTypeBox.addItem(DACommons.PLOT_TYPE.SAMPLE_CENTRIC);
		plotTypeBox.addItem(DACommons.PLOT_TYPE.ASSAY_CENTRIC);
		controlPannel.add(plotTypeBox);
		plotTypeBox.setActionCommand("Update Chart");
		plotTypeBox.addActionListener(this);
		
		JScrollPane controlPane = new JScrollPane(controlPannel);
		add(controlPane, BorderLayout.NORTH);
		
		GROUP_PAINTS = ChartColor.createDefaultPaintArray();
		
		// The chart's built-in legend is turned off because a legend driven by the renderer's
		// getLegendItems is added further down.
		chart = ChartFactory.createBoxAndWhiskerChart(
			"", "", "C\u0442", dataset, false			//to remove the legend
		);
		
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		
        // customize the range axis...
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
        rangeAxis.setAutoRange(true);

        // customize the domain axis...
        final CategoryAxis domainAxis =plot.getDomainAxis();
        domainAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
        // Vertical labels let many sample or assay names fit under narrow boxes.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        domainAxis.setLowerMargin(0.002);
        domainAxis.setUpperMargin(0.002);
        domainAxis.setTickMarksVisible(false);
		
		plot.setBackgroundPaint(Color.white);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setNoDataMessageFont(DACommons.NO_DATA_MESSAGE_FONT);
	
		final BoxAndWhiskerToolTipGenerator generator = new BoxAndWhiskerToolTipGenerator() {
		public  String generateToolTip(CategoryDataset pDataset, int series, int item) {

			BoxAndWhiskerCategoryDataset ds = (BoxAndWhiskerCategoryDataset) pDataset;

			NumberFormat format = getNumberFormat();
			String tooltip = "<html>";
			// The column key type follows the combo's current mode; this matches the dataset
			// because every combo change rebuilds it through actionPerformed.
			if (plotTypeBox.getSelectedItem() == DACommons.PLOT_TYPE.SAMPLE_CENTRIC) {
				IndividualSample sample = (IndividualSample) pDataset.getColumnKey(item);
				tooltip += "Sample: " + sample + "<br>";
				// An empty group name means the sample is ungrouped, so the Type line is left out.
				tooltip += (sample.group.isEmpty()? "" : "Type: "+ sample.group + "<br>");
			} else {
				Assay assay = (Assay) pDataset.getColumnKey(item);
				tooltip += "Assay: " + assay + "<br>";
				tooltip += "Type: " + assay.type + "<br>";
			}
			tooltip += "Mean: " + format.format(ds.getMeanValue(series, item)) + "<br>";
			tooltip += "Median: " + format.format(ds.getMedianValue(series, item)) + "<br>";
			// Minimum and Maximum show the regular-value extremes JFreeChart computes for the
			// whiskers, which leave out values it treats as outliers.
			tooltip += "Minimum: " + format.format(ds.getMinRegularValue(series, item)) + "<br>";
			tooltip += "Maximum: " + format.format(ds.getMaxRegularValue(series, item)) + "<br>";
			tooltip += "Quartile 1: " + format.format(ds.getQ1Value(series, item)) + "<br>";
			tooltip += "Quartile 3: " + format.format(ds.getQ3Value(series, item)) + "</html>";
			return tooltip;
		}
		};
		
		BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer() {			
			public Paint getItemPaint(int series, int item) {// paint box with the group color
				// Boxes are coloured by group only in sample-centric mode when groups exist;
				// ungrouped samples use the "" entry. In every other case all boxes take the first
				// default paint.
				if (plotTypeBox.getSelectedItem() == DACommons.PLOT_TYPE.SAMPLE_CENTRIC && currentStudy != null && currentStudy.name2group.size() >0) {
					IndividualSample sample = (IndividualSample)dataset.getColumnKey(item);
					return groupToPaint.get(sample.group);
				} else {
					return GROUP_PAINTS[0];
				}
			}			
			public LegendItemCollection getLegendItems() {
                LegendItemCollection liCollection = new LegendItemCollection();
                Object[] keySet = groupToPaint.keySet().toArray();
                // Walks the map's keys from last to first. HashMap has no fixed order, so the
                // legend order need not follow the order of the groups.
                for (int i = keySet.length-1; i>=0; i--){
                	String groupName = (String) keySet[i];
                	if (groupName.isEmpty()) {
                		liCollection.add(new LegendItem("No Group", groupToPaint.get(groupName)));
                	} else {
                		liCollection.add(new LegendItem(groupName, groupToPaint.get(groupName)));
                	}
                }
                return liCollection;
			}
			
		};
			
		renderer.setToolTipGenerator(generator);
		
		plot.setRenderer(renderer);

		// Building the legend from the renderer makes its entries come from the getLegendItems
		// override above.
		final LegendTitle legend = new LegendTitle(renderer);
		legend.setPosition(RectangleEdge.BOTTOM);
		chart.addLegend(legend);
		chart.setBackgroundPaint(Color.white);
		
		chartPanel = new DAChartPanel(chart);
		
		JScrollPane chartPane = new JScrollPane(chartPanel);
		
		add(chartPane, BorderLayout.CENTER);
		
	}
	
	public BoxPlot getPlot(Study study) {
		currentStudy = study;
		updateChart();
		return this;
	}
	
	public void updateChart() {
		// Both are cleared so no boxes or colours from the previous study or mode survive the
		// rebuild.
		dataset.clear();
		groupToPaint.clear();
		
		if (currentStudy == null) {
			chart.setTitle(new TextTitle("Box Plot"));
			((DAChartPanel) chartPanel).setFileNameForSaving("");
			// The dataset is empty here, so the plot shows this message instead of boxes.
			chart.getPlot().setNoDataMessage("No study is selected"); 
			
		} else {
			chart.setTitle(new TextTitle("Box Plot (Study: " + currentStudy.name + ")"));
			((DAChartPanel) chartPanel).setFileNameForSaving(currentStudy.name + " Box Plot");

			if (plotTypeBox.getSelectedItem() == DACommons.PLOT_TYPE.SAMPLE_CENTRIC) {	
						
				// LOAD THE DATA SET - box colored & sorted by their group				
				if (currentStudy.name2group.size() > 0) {	// has groups 
					int colorIndex = 0;
					for (SampleGroup group: currentStudy.name2group.values()) {
						// Colours cycle through the default palette. The n-th group, counted from
						// 0, takes paint n mod length, so with 10 paints the 11th group reuses the
						// first.
						groupToPaint.put(group.name, GROUP_PAINTS[colorIndex % GROUP_PAINTS.length]);
						colorIndex++;
						
						for (IndividualSample sample: group.samples) {			
							dataset.add(getAllCTsForSample(sample), "", sample);							
						}
					}
					
					// Ungrouped included samples are appended after all groups. They get the next
					// colour index after the last group, so their colour differs from the group
					// colours unless the palette has wrapped.
					boolean needUngroupedLabel = false;
					for(IndividualSample sample : currentStudy.getIncludedSamples()) {
						if (sample.group.isEmpty()) {
							dataset.add(getAllCTsForSample(sample), "", sample);
							needUngroupedLabel = true;
						}
					}
					if (needUngroupedLabel) {
						groupToPaint.put("", GROUP_PAINTS[colorIndex % GROUP_PAINTS.length]);
					}				
					
				} else {
					for(IndividualSample sample : currentStudy.getIncludedSamples()) {
						dataset.add(getAllCTsForSample(sample), "", sample);
					}
				}
				
			}
			else { // assay centric
				for (Assay assay: currentStudy.includedAssays) {
					dataset.add(getAllCTsForAssay(assay), "", assay);
				}	
			}
		}
		// The width gives each box 15 pixels, so 40 samples in the single row ask for 600 pixels
		// and the scroll pane scrolls horizontally. An empty dataset gives a width of 0.
		chartPanel.setPreferredSize(new Dimension(dataset.getColumnCount() * dataset.getRowCount() * 15, 0));
		updateUI();
	}
	
	/**
	 * Gathers every replicate well's Ct for the sample across all included assays and skips wells
	 * marked UNDETERMINED_CT. Entities are looked up by assay name followed by sample name, so
	 * assay "GAPDH" and sample "S1" use key "GAPDHS1". Pairs with no entity add nothing, and the
	 * list may be empty.
	 */
	List<Double> getAllCTsForSample(IndividualSample sample) {
		List<Double> results	= new ArrayList<Double>();
		for(Assay assay : currentStudy.includedAssays) {
			AssaySampleEntity entity = currentStudy.names2entity.get(assay.name + sample.name);
			if (entity != null) {
				for(Well well : entity.wells) {	// store all the CT values
					if (well.ctValue != DACommons.UNDETERMINED_CT) {
						results.add(well.ctValue);	
					}
				}
			}
		}
		return results;
	}
	
	/**
	 * Mirrors getAllCTsForSample for one assay over every included sample, with the same
	 * name-concatenation key and UNDETERMINED_CT skip.
	 */
	List<Double> getAllCTsForAssay(Assay assay) {
		List<Double> results	= new ArrayList<Double>();
		for(IndividualSample sample : currentStudy.getIncludedSamples()) {
			AssaySampleEntity entity = currentStudy.names2entity.get(assay.name + sample.name);
			if (entity != null) {
				for(Well well : entity.wells) {	// store all the CT values
					if (well.ctValue != DACommons.UNDETERMINED_CT) {
						results.add(well.ctValue);	
					}
				}
			}
		}
		return results;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if("Update Chart".equals(e.getActionCommand())) {
			updateChart();
		}
	}
}
