/*
 * Plots the ΔCt of every included assay in one sample against another sample of the current study,
 * with a red y = x line across a shared axis range and the correlation coefficient r in the title.
 * setCurrentStudy fills the group box and the two sample boxes, and updateChart rebuilds the
 * single data series and the regression from the assay-sample entities. Choosing a group refills
 * the sample boxes through actionPerformed, while choosing a sample redraws directly. Listeners
 * are detached while boxes are filled, so programmatic changes don't trigger redraws midway.
 */
package component;

import data.Assay;
import data.AssaySampleEntity;
import data.IndividualSample;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.jfree.chart.ChartFactory;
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

public class ScatterPlot extends JPanel implements ActionListener {

    private Study currentStudy;

    /**
     * This one series feeds both the chart dataset and the tooltip generator; updateChart clears
     * and refills it together with the regression, so both describe the same points.
     */
    final XYSeries dataSeries = new XYSeries("");
    JComboBox groupBox,sampleYBox,sampleXBox;
    JFreeChart chart;
    ChartPanel chartPanel;
    /**
     * Collects the same x,y pairs as the series; only its r is used.
     */
    SimpleRegression simpleRegression = new SimpleRegression();

    public ScatterPlot(){
            super(new BorderLayout());
            chart = ChartFactory.createScatterPlot(
                    "",
                    "",
                    "",
                    new XYSeriesCollection(dataSeries),
                    PlotOrientation.VERTICAL,
                    false,
                    false,
                    false
            );
            XYPlot plot = (XYPlot)chart.getPlot();
            plot.setBackgroundPaint(Color.white);
            plot.setRangeGridlinePaint(Color.lightGray);

            plot.setNoDataMessageFont(DACommons.NO_DATA_MESSAGE_FONT);

            XYItemRenderer renderer = plot.getRenderer();
            renderer.setSeriesPaint(0, Color.blue);

            renderer.setSeriesShape(0, new Ellipse2D.Double(-3.0, -3.0, 6.0, 6.0));
            // The tooltip is the item's own toString, so each point reports its assay and both ΔCt
            // values.
            renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator(){

                @Override
                public String generateToolTip(XYDataset dataset, int series, int item) {
                    return dataSeries.getDataItem(item).toString();
                }
            });
            chartPanel = new DAChartPanel(chart);
            add(new JScrollPane(chartPanel), BorderLayout.CENTER);

            JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            filterPanel.setBorder(BorderFactory.createEtchedBorder());
            groupBox = new JComboBox();
            // The group box has its own command, so actionPerformed refills the sample boxes
            // instead of just redrawing.
            groupBox.setActionCommand("Select Sample Group");

            sampleYBox = new JComboBox();
            sampleYBox.setActionCommand("Update Chart");

            sampleXBox = new JComboBox();
            sampleXBox.setActionCommand("Update Chart");


            filterPanel.add(new JLabel("Sample Group:"));
            filterPanel.add(groupBox);
            filterPanel.add(new JLabel("  Sample I:"));
            filterPanel.add(sampleYBox);
            filterPanel.add(new JLabel("  Sample II:"));
            filterPanel.add(sampleXBox);

            add(new JScrollPane(filterPanel), BorderLayout.NORTH);
    }

    public ScatterPlot getPlot(Study currentStudy){

        setCurrentStudy(currentStudy);

        updateChart();

        return this;
    }

    public void setCurrentStudy(Study currentStudy){
        this.currentStudy = currentStudy;

        groupBox.removeAllItems();
        sampleYBox.removeAllItems();
        sampleXBox.removeAllItems();

        // The boxes stay empty until analysis has produced values; updateChart then shows the
        // matching message.
        if(this.currentStudy == null || this.currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED){
            return;
        }

        groupBox.removeActionListener(this);
        sampleYBox.removeActionListener(this);
        sampleXBox.removeActionListener(this);

        // The empty first item stands for all included samples; with groups present, index 1
        // preselects the first group, so the sample lists start from that group.
        groupBox.addItem("");
        if(this.currentStudy.name2group.size()>0){
            for(SampleGroup group : this.currentStudy.name2group.values()){
                groupBox.addItem(group);
            }
            groupBox.setSelectedIndex(1);
        }

        if(groupBox.getSelectedIndex()>0){
            for(IndividualSample sample : ((SampleGroup)groupBox.getSelectedItem()).samples){
                sampleYBox.addItem(sample);
                sampleXBox.addItem(sample);
            }
        }else{
            for(IndividualSample sample : this.currentStudy.getIncludedSamples()){
                sampleYBox.addItem(sample);
                sampleXBox.addItem(sample);
            }
        }
        // The default pair is the first sample against the second, so the first plot compares two
        // different samples whenever there are at least two.
        if(sampleYBox.getItemCount()>0){
            sampleYBox.setSelectedIndex(0);
        }
        if(sampleXBox.getItemCount()>1){
            sampleXBox.setSelectedIndex(1);
        }

        groupBox.addActionListener(this);
        sampleYBox.addActionListener(this);
        sampleXBox.addActionListener(this);


    }

    public void updateChart(){

        dataSeries.clear();
        simpleRegression.clear();

        XYPlot xyPlot = chart.getXYPlot();
        xyPlot.clearAnnotations();

        if(currentStudy==null || currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED){

            chart.setTitle(new TextTitle("Scatter Plot"));
            ((DAChartPanel)chartPanel).setFileNameForSaving("");

            if(currentStudy==null){
                xyPlot.setNoDataMessage("No study is selected");
            }
            else if(currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED){
                xyPlot.setNoDataMessage("Perform analysis to view the Scatter Plot");
            }

            return;
        }

        // Null when a box is empty, e.g. a chosen group with no samples; the points are already
        // cleared above, and the title and axes keep their previous text.
        IndividualSample ySample = (IndividualSample)sampleYBox.getSelectedItem();
        IndividualSample xSample = (IndividualSample)sampleXBox.getSelectedItem();

        if(ySample==null || xSample == null){
            return;
        }

        ((DAChartPanel)chartPanel).setFileNameForSaving(currentStudy.name+" Scatter Plot "+ySample + " vs "+xSample);

        xyPlot.getDomainAxis().setLabel("\u0394C\u0442 ("+xSample.name+")");
        xyPlot.getRangeAxis().setLabel("\u0394C\u0442 ("+ySample.name+")");

        // An assay adds a point only when both samples have an unfiltered entity, each keyed by
        // assay name plus sample name.
        for(Assay assay : currentStudy.includedAssays){
            String yKey = assay.name+ySample.name;
            String xKey = assay.name+xSample.name;
            AssaySampleEntity yEnt = currentStudy.names2entity.get(yKey);
            AssaySampleEntity xEnt = currentStudy.names2entity.get(xKey);
            if(yEnt!=null && !yEnt.isFiltered && xEnt!=null && !xEnt.isFiltered){
                dataSeries.add(new MyXYDataItem(xEnt.dCT,yEnt.dCT,assay.name));
                simpleRegression.addData(xEnt.dCT,yEnt.dCT);
            }
        }

        // Both axes take the smaller minimum and the larger maximum over x and y, so the red line
        // from (minXY,minXY) to (maxXY,maxXY) is the y = x diagonal; e.g. x from 1 to 5 and y from
        // 2 to 7 give both axes 1 to 7.
        double minXY = dataSeries.getMinX() > dataSeries.getMinY()? dataSeries.getMinY():dataSeries.getMinX();
        double maxXY =  dataSeries.getMaxX() > dataSeries.getMaxY()?dataSeries.getMaxX():dataSeries.getMaxY();
        if(maxXY > minXY){
            xyPlot.getDomainAxis().setRange(minXY,maxXY);
            xyPlot.getRangeAxis().setRange(minXY, maxXY);
            xyPlot.addAnnotation(new XYLineAnnotation(minXY,minXY,maxXY,maxXY,xyPlot.getOutlineStroke(),Color.red));
        }else{
            // One point or none gives no range to share, so each axis ranges itself.
            xyPlot.getDomainAxis().setAutoRange(true);
            xyPlot.getRangeAxis().setAutoRange(true);
        }

        // r is NaN when it can't be computed, for example with fewer than two points, and is then
        // left out of the title.
        Double r = simpleRegression.getR();

        chart.setTitle(new TextTitle("Scatter Plot (Study: " +currentStudy.name +
                                        (groupBox.getSelectedIndex()>0?", Sample Type: "+((SampleGroup)groupBox.getSelectedItem()).name:"")+
                                        ", "+ySample.name +" vs "+xSample.name+
                                        (r.isNaN()?"":", r = "+String.format("%.4f",r))+ ")"));
        chartPanel.updateUI();
        updateUI();
    }


    /**
     * A data point that keeps its assay name so its tooltip can show it.
     */
    private class MyXYDataItem extends XYDataItem{

        String assayName;
        MyXYDataItem(double x, double y, String assayName){
            super(x,y);
            this.assayName = assayName;
        }

        @Override
        public String toString() {
            // Sample names come from the boxes at hover time; every box change redraws, so they
            // name the plotted samples.
            return "<html>" +
                    "Assay: " +assayName +"<br>"+
                    sampleYBox.getSelectedItem()+": \u0394C\u0442 = " +MathUtil.trimDoubleTo4(getYValue())+"<br>"+
                    sampleXBox.getSelectedItem()+": \u0394C\u0442 = " +MathUtil.trimDoubleTo4(getXValue())+
                    "</html>";
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if("Update Chart".equals(e.getActionCommand())){
            updateChart();
        }else if("Select Sample Group".equals(e.getActionCommand())){

            if(currentStudy==null){
                return;
            }

            // The sample boxes are rebuilt from the chosen group, or from all included samples for
            // the empty first entry. Listeners are reattached before the selections below, so
            // those selections drive the redraw.
            sampleYBox.removeAllItems();
            sampleXBox.removeAllItems();
            sampleYBox.removeActionListener(this);
            sampleXBox.removeActionListener(this);
            if(groupBox.getSelectedIndex()>0){
                for(IndividualSample sample : ((SampleGroup)groupBox.getSelectedItem()).samples){
                    sampleYBox.addItem(sample);
                    sampleXBox.addItem(sample);
                }
            }else{
                for(IndividualSample sample : currentStudy.getIncludedSamples()){
                    sampleYBox.addItem(sample);
                    sampleXBox.addItem(sample);
                }
            }
            sampleYBox.addActionListener(this);
            sampleXBox.addActionListener(this);
            // A group without samples leaves both boxes empty, and the redraw clears the chart.
            if(sampleYBox.getItemCount()>0){
                sampleYBox.setSelectedIndex(0);
            }else{
                updateChart();
            }
            if(sampleXBox.getItemCount()>1){
                sampleXBox.setSelectedIndex(1);
            }
        }
    }
}
