/*
 * Draws a relative-quantity (fold change) chart for the current study, with one value per target
 * assay and per sample or sample group, on a linear, log10 or log2 scale. getPlot loads the study,
 * fills the reference box and calls updateChart, which rebuilds the statistical dataset from the
 * study's fold changes and picks a renderer. Every combo box reports to actionPerformed, which
 * pushes a changed reference into the study and two sibling panels of the owning frame, then
 * redraws. The tooltip generator reads the same boxes and study, so its row and column layout must
 * match the one updateChart writes.
 */
package component;

import client.DataAssistFrame;

import data.Assay;
import data.AssaySampleEntity;
import data.IndividualSample;
import data.SampleGroup;
import data.Study;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;

import util.DAChartPanel;
import util.DACommons;
import util.MathUtil;

public class RQPlot extends JPanel implements ActionListener {

    /**
     * Scale applied to fold changes; toString gives the text shown in the graph type box and
     * copied into the chart title.
     */
    enum GRAPH_TYPE{
        LINEAR {
            @Override
            public String toString() {
                return "Linear";
            }
        },LOG10{
            @Override
            public String toString() {
                return "Log10";
            }
        },LOG2{
            @Override
            public String toString() {
                return "Log2";
            }
        }
    }

    /**
     * Code tests this box by index, so RQ_VS_TARGET must stay at index 0 and RQ_VS_SAMPLETYPE at
     * index 1.
     */
    enum PLOT_TYPE{
        RQ_VS_TARGET {
            @Override
            public String toString() {
                return "RQ vs Target";
            }
        },RQ_VS_SAMPLETYPE {
            @Override
            public String toString() {
                return "RQ vs Sample";
            }
        }
    }

    private Study currentStudy;
    DataAssistFrame mother;

    /**
     * The reference box holds SampleGroup objects when the study has groups, otherwise
     * IndividualSample objects; getPlot refills it for each study.
     */
    JComboBox plotTypeBox = new JComboBox(), graphTypeBox = new JComboBox(), referenceBox = new JComboBox();
    /**
     * The single dataset is cleared and refilled by updateChart rather than replaced, so the chart
     * built in the constructor keeps showing it.
     */
    final DefaultStatisticalCategoryDataset dataset;
    /**
     * updateChart swaps these two renderers in; the statistical one draws error bars and is used
     * only for log2 plots of individual samples.
     */
    BarRenderer barRenderer = new BarRenderer();
    StatisticalBarRenderer statRenderer = new StatisticalBarRenderer();
    JFreeChart chart;
    ChartPanel chartPanel;

    public RQPlot(DataAssistFrame mother){

        super(new BorderLayout());

        this.mother = mother;

        // All three boxes share one action command, so actionPerformed treats a change in any of
        // them alike.
        plotTypeBox.setActionCommand("Update Chart");
        plotTypeBox.addItem(PLOT_TYPE.RQ_VS_TARGET);
        plotTypeBox.addItem(PLOT_TYPE.RQ_VS_SAMPLETYPE);
        plotTypeBox.addActionListener(this);

        graphTypeBox.setActionCommand("Update Chart");
        // LOG2 is added first, so it becomes the initial selection of the empty box.
        graphTypeBox.addItem(GRAPH_TYPE.LOG2);
        graphTypeBox.addItem(GRAPH_TYPE.LOG10);
        graphTypeBox.addItem(GRAPH_TYPE.LINEAR);
        graphTypeBox.addActionListener(this);

        referenceBox.setActionCommand("Update Chart");
        referenceBox.addActionListener(this);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("Reference:"));
        panel.add(referenceBox);
        panel.add(new JLabel("  Plot Type:"));
        panel.add(plotTypeBox);
        panel.add(new JLabel("  Graph Type:"));
        panel.add(graphTypeBox);
        panel.setBorder(BorderFactory.createEtchedBorder());

        add(new JScrollPane(panel),BorderLayout.NORTH);

        dataset = new DefaultStatisticalCategoryDataset();

        // The line chart only supplies the plot and axes; updateChart replaces its renderer with
        // one of the two bar renderers before data is drawn.
        chart = ChartFactory.createLineChart(
                "",
                "","",dataset,PlotOrientation.VERTICAL,true,true,false);

        chart.setBackgroundPaint(Color.white);

        CategoryPlot plot = (CategoryPlot)chart.getPlot();

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setTickLabelFont(new Font ("SansSerif", Font.PLAIN, 10));
        rangeAxis.setAutoRange(true);

        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickLabelFont(new Font ("SansSerif", Font.PLAIN, 10));
        // Vertical labels and very small margins let many categories sit side by side; updateChart
        // widens the panel as their count grows.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        domainAxis.setLowerMargin(0.002);
        domainAxis.setUpperMargin(0.002);

        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);

        plot.setNoDataMessageFont(DACommons.NO_DATA_MESSAGE_FONT);

        StandardCategoryToolTipGenerator tooltipGenerator = new StandardCategoryToolTipGenerator(){

            @Override
            public String generateToolTip(CategoryDataset dataset, int row, int column) {
                Assay assay = null;
                IndividualSample sample = null;
                SampleGroup group = null;
                // Key layout mirrors updateChart: at index 0 the sample or group is the row key
                // and the assay the column key, at index 1 they swap. The keys are the model
                // objects themselves, hence the casts.
                if(plotTypeBox.getSelectedIndex() == 0){
                    assay = (Assay)dataset.getColumnKey(column);
                    if(currentStudy.name2group.size()==0){
                        sample = (IndividualSample)dataset.getRowKey(row);
                    }else{
                        group = (SampleGroup)dataset.getRowKey(row);
                    }
                }else{
                    assay = (Assay)dataset.getRowKey(row);
                    if(currentStudy.name2group.size()==0){
                        sample = (IndividualSample)dataset.getColumnKey(column);
                    }else{
                        group = (SampleGroup)dataset.getColumnKey(column);
                    }
                }

                // Without groups the values come from the assay-sample entity keyed by the
                // concatenated names, e.g. assay "A1" and sample "S2" give "A1S2"; with groups
                // they come from the group's fold change map keyed by assay name.
                if(currentStudy.name2group.size()==0){
                    AssaySampleEntity entity = currentStudy.names2entity.get(assay.name+sample.name);

                    if(entity!=null && !entity.isFiltered && entity.foldChange!=null){
                        return "<html>" +
                            "Sample: "+sample +"<br>"+
                            "Assay: " +assay +"<br>"+
                            "Fold Change (RQ): " +MathUtil.trimDoubleTo4(entity.foldChange)+"<br>"+
                            "\u03c3(\u0394C\u0442): "+MathUtil.trimDoubleTo4(entity.stdevDCT)+
                            "</html>";
                    }

                }else{
                    if(group != null && group.foldChanges.get(assay.name)!=null){
                        Double pvalue = group.getPvalue(assay.name, currentStudy.adjustPvalues);
                        return "<html>" +
                                "Sample Type: "+group.name +"<br>"+
                                "Assay: " +assay +"<br>"+
                                "Fold Change (RQ): " + MathUtil.trimDoubleTo4(group.foldChanges.get(assay.name))+"<br>"+
                                "P-Value: "+ (pvalue != null?MathUtil.trimDoubleTo4(pvalue):"")+
                                "</html>";
                    }
                }

                // Null means no tooltip, for filtered entries or those without a fold change.
                return null;
            }
        };
        barRenderer.setShadowVisible(false);
        // Both renderers share one generator, so tooltips survive the renderer swap in
        // updateChart.
        barRenderer.setBaseToolTipGenerator(tooltipGenerator);
        statRenderer.setBaseToolTipGenerator(tooltipGenerator);

        chartPanel = new DAChartPanel(chart);

        add(new JScrollPane(chartPanel), BorderLayout.CENTER);

    }

    public RQPlot getPlot(Study currentStudy){
        this.currentStudy = currentStudy;

        // The listener is detached while the box is refilled and preset, otherwise each addItem
        // and setSelectedItem would run actionPerformed and write the reference back into the
        // study; it is reattached only after the redraw.
        referenceBox.removeActionListener(this);
        referenceBox.removeAllItems();
        if(this.currentStudy != null){

            if(currentStudy.name2group.size()>0){
                for(SampleGroup group : currentStudy.name2group.values()){
                    referenceBox.addItem(group);
                }
            }else{
                for(IndividualSample sample : currentStudy.getIncludedSamples()){
                    referenceBox.addItem(sample);
                }
            }
            // Preselects the study's stored reference among the items just added.
            referenceBox.setSelectedItem(currentStudy.reference);
        }

        updateChart();
        referenceBox.addActionListener(this);


        return this;
    }

    public void updateChart(){
        dataset.clear();

        // A ratio needs a reference plus at least one other entry, so fewer than two items means
        // nothing to plot. The messages are checked in a set order, so a study with too few
        // entries reports that even when analysis has not run.
        if(currentStudy==null || currentStudy.status != DACommons.ANALYSIS_STATUS.FC_CALCULATED || referenceBox.getItemCount() <=1){
            chart.setTitle(new TextTitle("RQ Plot"));
            ((DAChartPanel)chartPanel).setFileNameForSaving("");

            if(currentStudy==null){
                chart.getPlot().setNoDataMessage("No study is selected");
            }
            else if(referenceBox.getItemCount() <=1){
                chart.getPlot().setNoDataMessage("Doesn't have enough samples or groups to create the RQ Plot");
            }
            else if(currentStudy.status != DACommons.ANALYSIS_STATUS.FC_CALCULATED){
                chart.getPlot().setNoDataMessage("Perform analysis to view the RQ Plot");
            }

            // Clears the width a previous plot may have set.
            chartPanel.setPreferredSize(new Dimension(0, 0));
            chartPanel.updateUI();
            updateUI();
            return;
        }

        boolean hasUpperBound = false;
        boolean hasLowerBound = false;

        String columnLabel = "RQ";
        GRAPH_TYPE graphType = (GRAPH_TYPE)graphTypeBox.getSelectedItem();

        if(graphType == GRAPH_TYPE.LOG2){
            columnLabel = "log2(RQ)";
        }else if(graphType == GRAPH_TYPE.LOG10){
            columnLabel = "log10(RQ)";
        }

        CategoryPlot plot = (CategoryPlot)chart.getPlot();
        plot.getRangeAxis().setLabel(columnLabel);
        // Auto range is restored on every redraw because the bound settings further down pin the
        // axis ends only for a plot that needed them.
        plot.getRangeAxis().setAutoRange(true);

        ((DAChartPanel)chartPanel).setFileNameForSaving(currentStudy.name+" RQ Plot");

        for(Assay assay: currentStudy.includedAssays){

            // Only target assays are plotted. The selection filters only when more than one assay
            // is selected; with zero or one selected, every target assay is shown.
            if(assay.type != DACommons.ASSAY_TYPE.TARGET || (currentStudy.selectedAssays.size()>1 && !currentStudy.selectedAssays.contains(assay))){
                continue;
            }

            if(currentStudy.name2group.size()>0){
                for(SampleGroup group : currentStudy.name2group.values()){
                    // Same selection rule for groups; a group without a fold change for this assay
                    // is skipped.
                    if((currentStudy.selectedGroups.size()>1 && !currentStudy.selectedGroups.contains(group)) || group.foldChanges.get(assay.name)==null){
                        continue;
                    }

                    double ave = group.foldChanges.get(assay.name);

                    // Out-of-range flags come from the raw fold change, before the log transform;
                    // the limits get the same transform before they reach the axis.
                    if(ave> DACommons.MAX_FOLD_CHANGE){
                        hasUpperBound = true;
                    }else if(ave < DACommons.MIN_FOLD_CHANGE){
                        hasLowerBound = true;
                    }
                    if(graphType == GRAPH_TYPE.LOG2){
                        ave = MathUtil.log2(ave);
                    }
                    else if(graphType == GRAPH_TYPE.LOG10){
                        ave = Math.log10(ave);
                    }

                    if(plotTypeBox.getSelectedIndex() == 0){
                        // Groups carry no spread here, so the deviation is 0.0; key order follows
                        // the plot type box, as in the tooltip generator.
                        dataset.add(ave,0.0,group,assay);
                    }else if(plotTypeBox.getSelectedIndex() == 1){
                        dataset.add(ave,0.0,assay,group);
                    }

                }

            }else{
                for(IndividualSample sample: currentStudy.getIncludedSamples()){
                    if(currentStudy.selectedSamples.size()>1 && !currentStudy.selectedSamples.contains(sample)){
                        continue;
                    }

                    AssaySampleEntity entity = currentStudy.names2entity.get(assay.name+sample.name);

                    if(entity!=null && !entity.isFiltered && entity.foldChange != null){

                        if(entity.foldChange>DACommons.MAX_FOLD_CHANGE){
                            hasUpperBound = true;
                        }else if(entity.foldChange <DACommons.MIN_FOLD_CHANGE){
                            hasLowerBound = true;
                        }

                        double value = entity.foldChange;
                        // Error is attached only on the log2 scale, the one case drawn with the
                        // statistical renderer; otherwise it stays 0.
                        double error = 0;
                        if(graphType == GRAPH_TYPE.LOG10){
                            value = Math.log10(value);
                        }
                        else if(graphType == GRAPH_TYPE.LOG2){
                            value = MathUtil.log2(value);
                            error = entity.stdevDCT;
                        }

                        if(plotTypeBox.getSelectedIndex() == 0){
                            dataset.add(value,error,sample,assay);
                        }else if(plotTypeBox.getSelectedIndex()==1){
                            dataset.add(value,error,assay,sample);
                        }

                    }
                }
            }
        }

        // When any value lies above MAX_FOLD_CHANGE, the axis top is pinned at that limit on the
        // chosen scale, e.g. a limit of 1000 would become 3 on LOG10.
        if(hasUpperBound){

            double upper = DACommons.MAX_FOLD_CHANGE;
            if(graphType==GRAPH_TYPE.LOG10){
                upper = Math.log10(upper);
            }else if (graphType == GRAPH_TYPE.LOG2){
                upper = MathUtil.log2(upper);
            }

            plot.getRangeAxis().setUpperBound(upper);


        }
        // Same for the bottom, e.g. a limit of 0.001 would become -3 on LOG10.
        if(hasLowerBound){
            double lower = DACommons.MIN_FOLD_CHANGE;
            if(graphType==GRAPH_TYPE.LOG10){
                lower = Math.log10(lower);
            }else if (graphType == GRAPH_TYPE.LOG2){
                lower = MathUtil.log2(lower);
            }

            plot.getRangeAxis().setLowerBound(lower);

        }
        // Error bars come only from the statistical renderer; groups and non-log2 scales get plain
        // bars.
        if(currentStudy.name2group.size()==0 && graphType == GRAPH_TYPE.LOG2){
            plot.setRenderer(statRenderer);
        }else{
            plot.setRenderer(barRenderer);
        }
        chart.setTitle(new TextTitle("RQ Plot (Study: " +currentStudy.name+
                                    ", Reference: "+currentStudy.reference+
                                    ", Plot Type: "+plotTypeBox.getSelectedItem()+
                                    ", Graph Type: "+graphTypeBox.getSelectedItem()+
                                    ")"));

        // Width grows by 10 pixels per bar, e.g. 6 assays by 4 samples give 240 pixels, so the
        // scroll pane scrolls sideways instead of squeezing the bars.
        chartPanel.setPreferredSize(new Dimension(dataset.getColumnCount()*dataset.getRowCount()*10,0));
        chartPanel.updateUI();

        updateUI();

        System.gc();
        System.runFinalization();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The hourglass cursor covers the redraw and is reset afterwards.
        mother.setHourGlassCursor();
        if("Update Chart".equals(e.getActionCommand())){
            // The reference is compared by identity; only a real change is written to the study
            // and mirrored in the frame's fold-change and analysis-setting panels, while every
            // action redraws.
            if(currentStudy != null && currentStudy.reference != referenceBox.getSelectedItem()){
                currentStudy.setReference(referenceBox.getSelectedItem());
                mother.resultsPanel.fcPanel.setReferenceSilently(referenceBox.getSelectedItem());
                mother.designPanel.analysisSettingPanel.setReferenceSilently(referenceBox.getSelectedItem());
            }

            updateChart();
        }

        mother.setNormalCursor();
    }
}
