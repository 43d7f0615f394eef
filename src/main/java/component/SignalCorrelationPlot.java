package component;

import data.Assay;
import data.AssaySampleEntity;
import data.IndividualSample;
import data.SampleGroup;
import data.Study;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ColorBar;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.StandardContourToolTipGenerator;
import org.jfree.chart.plot.ContourPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.contour.ContourDataset;
import org.jfree.data.contour.DefaultContourDataset;
import org.jfree.ui.RectangleEdge;

import util.DAChartPanel;
import util.DAColorBar;
import util.DACommons;

/**
 * The Signal Correlation Plot creates a 2D color contour plot of the correlations
 * between the samples (individual samples) of a {@link data.SampleGroup SampleGroup}.
 *
 * This plot helps examine the correlations between averaged CT values
 * for individual samples across a set of gene assays.
 *
 * The correlations of sets of signal values for any two samples are calculated using the
 * Apache Commons Math library
 * (org.apache.commons.math.stat.regression.SimpleRegression).
 *
 * A bivariate regression is done for each pair of samples of a group.
 * The R value (correlation coefficient) is plotted to a 2D color contour plot.
 * For each pair of samples, only assays whose data points for both samples
 * exist and are not filtered are used to obtain the R value.
 *
 * Pairs for which the R value is NaN are not color-coded.
 *
 * Because of this filtering, the data set used for the correlation of
 * two samples may differ between pairs, and diagonal values (self-correlations)
 * are not necessarily equal to 1.0.
 */
public class SignalCorrelationPlot extends JPanel implements ActionListener {
	/**
	 * Single shared panel handed out by getPlot; each call rebinds it to the given study rather
	 * than building a new panel.
	 */
	private static SignalCorrelationPlot instance;
	Study currentStudy;
	ArrayList<IndividualSample> samples;
	int sampleCount;
	JComboBox groupBox;
	JComboBox colorBox;
	ContourPlot plot;
	ColorBar zColorBar;
	DACommons.COLOR_SCHEME colorScheme;
	JFreeChart chart;
	DAChartPanel chartPanel;
	/**
	 * Marker stored in z for padding cells and pairs whose R is NaN. It lies outside the real R
	 * range of -1 to 1, so getPaint and the tooltip can test for it with == and show it as white
	 * or as an empty value.
	 */
	private static double UNDETERMINED_R = -10.0;

	/**
	 * Creates a new instance of the Signal Correlation Plot panel.
	 */
	public SignalCorrelationPlot(){
            super(new BorderLayout());

            samples = new ArrayList<>();
            plot = new ContourPlot();

            NumberAxis xAxis = new NumberAxis("");
            xAxis.setAutoRangeIncludesZero(false);
            xAxis.setLowerMargin(0.0);
            xAxis.setUpperMargin(0.0);
            // Axis values are padded grid positions, not sample indices: position 0 and position
            // sampleCount-1 are the blank border, and position i shows sample i-1. With 3 samples,
            // sampleCount is 5, and positions 1 to 3 show samples 0 to 2.
            xAxis.setTickUnit(new NumberTickUnit(1.0){
                @Override
                public String valueToString(double value){
                    int index = (int)value;
                    // The padding positions have no sample, so they get an empty label instead of
                    // an out-of-range lookup.
                    if(index == 0 || index == sampleCount -1) return "";
                    return samples.get(index - 1).name;
                }
            });
            xAxis.setVerticalTickLabels(true);

            NumberAxis yAxis = new NumberAxis("");
            yAxis.setAutoRangeIncludesZero(false);
            yAxis.setLowerMargin(0.0);
            yAxis.setUpperMargin(0.0);
            // Same mapping from position to sample as the x axis, so row and column labels line
            // up.
            yAxis.setTickUnit(new NumberTickUnit(1.0){
                @Override
                public String valueToString(double value){
                    int index = (int)value;
                    if(index == 0 || index == sampleCount -1) return "";
                    return samples.get(index - 1).name;
                }
            });

            // Colour map for R values. The bar range is set to 0 to 1 in updateChart, with 0.5 as
            // the neutral point: values above it shade toward red, values below it toward blue or
            // green, and R at or below 0 gets the strongest low-end colour.
            zColorBar = new DAColorBar(""){
                @Override
                public Paint getPaint(double d){
                    Color color;
                    // With no study or no groups, the dataset holds only padding cells, so
                    // everything is painted white.
                    if(currentStudy == null ||
                        currentStudy.name2group.size() == 0)  return Color.white;

                    // Padding cells and NaN pairs stay white in both schemes.
                    if(d == UNDETERMINED_R){
                        color = Color.white;
                    }
                    else {
                        double mid = 0.5; //midpoint of the color scale
                        // R of 0 or below is clamped to the last BLUE_SCALE entry or pure green.
                        // This keeps the index arithmetic below from going out of range.
                        if (d <= 0.0) {
                            if(colorScheme == DACommons.COLOR_SCHEME.RED_BLUE)
                                color = DACommons.BLUE_SCALE[DACommons.BLUE_SCALE.length - 1];
                            else
                                color = Color.green;
                        } else if (d > mid){
                            // Index is ceil((d-0.5)*len/0.5)-1, which spreads (0.5, 1] over the
                            // scale. For example, with len 10 and d 0.75 the index is ceil(5)-1 =
                            // 4, and d 1.0 gives 9. R can't exceed 1, so the index stays in range.
                            if(colorScheme == DACommons.COLOR_SCHEME.RED_BLUE)
                                color = DACommons.RED_SCALE[(int) Math.ceil((d - mid)
                                        * DACommons.RED_SCALE.length / mid) - 1];
                            else
                                color = new Color((int)((d - mid) * 255 / mid), 0, 0);
                        } else if (d < mid) {
                            // Mirror of the red case over (0, 0.5). For example, with len 10 and d
                            // 0.25 the index is 4.
                            if(colorScheme == DACommons.COLOR_SCHEME.RED_BLUE)
                            color = DACommons.BLUE_SCALE[(int) Math.ceil((mid - d)
                                        * DACommons.BLUE_SCALE.length / mid) - 1];
                            else 
                                color = new Color(0, (int)((mid - d) * 255 / mid), 0);
                        } else {
                            // R equal to exactly 0.5 is the neutral point: white in the red/blue
                            // scheme, black in the red/green scheme.
                            if(colorScheme == DACommons.COLOR_SCHEME.RED_BLUE)
                                color = Color.white;
                            else
                                color = Color.black;
                        }
                    }
                    return color;
                }

                @Override
                public double calculateBarThickness(Rectangle2D dataArea,
                        RectangleEdge edge) {
                    // Fixed colour bar width of 10, whatever the plot size.
                    return 10.0;
                }
            };

            plot.setDomainAxis(xAxis);
            plot.setRangeAxis(yAxis);
            plot.setColorBarAxis(zColorBar);
            plot.setColorBarLocation(RectangleEdge.RIGHT);
            plot.setNoDataMessageFont(DACommons.NO_DATA_MESSAGE_FONT);
            plot.setToolTipGenerator(new StandardContourToolTipGenerator(){
                @Override
                public String generateToolTip(ContourDataset dataset,
			int item){
                    int xIndex = (int)dataset.getXValue(0, item);
                    int yIndex = (int)dataset.getYValue(0, item);
                    // Padding cells get no tooltip. Returning null here also avoids looking up a
                    // sample that doesn't exist.
                    if(xIndex == 0 || yIndex == 0 || xIndex == sampleCount -1
                            || yIndex == sampleCount -1) return null;

                    // The row sample comes first in the label because y is the row axis.
                    return "r("+ samples.get(yIndex - 1) + ", "
                            + samples.get(xIndex - 1) + "): "
                            +(dataset.getZValue(0, item) == UNDETERMINED_R?
                                    "" : String.format("%.4f", dataset.getZValue(0, item)));
                }
            });

            // Chart is built without a legend; the colour bar plays that role.
            chart = new JFreeChart("", null, plot, false);
            chart.setBackgroundPaint(Color.white);

            chartPanel = new DAChartPanel(chart);

            add(new JScrollPane(chartPanel), BorderLayout.CENTER);

            //top panel with comboboxes to select the sample group and color scheme
            JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            topPanel.setBorder(BorderFactory.createEtchedBorder());

            groupBox = new JComboBox();
            // Both combo boxes share this action command, so any change to either one redraws the
            // chart through actionPerformed.
            groupBox.setActionCommand("Update Chart");

            JLabel groupLabel = new JLabel("Sample Group:");
            topPanel.add(groupLabel);
            topPanel.add(groupBox);

            colorBox = new JComboBox();
            colorBox.addItem(DACommons.COLOR_SCHEME.RED_GREEN);
            colorBox.addItem(DACommons.COLOR_SCHEME.RED_BLUE);
            colorBox.setActionCommand("Update Chart");
            colorBox.addActionListener(this);
            
            JLabel colorLabel = new JLabel("  Color Scheme:");
            topPanel.add(colorLabel);
            topPanel.add(colorBox);

            JScrollPane topScrollPane = new JScrollPane(topPanel);
            add(topScrollPane, BorderLayout.NORTH);
	}

        /**
         * Get the instance of this panel and tie it to the current study.
         * The instance of this panel is unique for the application.
         * @param current current study.
         * @return the instance of this object for this application.
         */
	public static JPanel getPlot(Study current){
            // Lazy creation of the panel; later calls reuse the same panel with its current combo
            // box settings.
            if(instance == null)
                instance = new SignalCorrelationPlot();

            instance.setCurrentStudy(current);

            return instance;
	}

        /**
         * Sets the current study, refills the sample group list and updates the chart.
         */
	void setCurrentStudy(Study current){
            currentStudy = current;
            // The listener is detached while the group list is refilled. Otherwise each
            // removeAllItems or addItem would fire an update against a half-built list. It is
            // attached again before the single explicit updateChart below.
            groupBox.removeActionListener(this);
            groupBox.removeAllItems();

            if(currentStudy != null &&  currentStudy.name2group.size() > 0){
                for(SampleGroup g: currentStudy.name2group.values())
                    groupBox.addItem(g);                
                // The first group is selected so that updateChart always finds a group when the
                // study has any.
                groupBox.setSelectedIndex(0);
            }
            groupBox.addActionListener(this);

            updateChart();
        }

        /**
         * Creates the chart.
         * Called when the study, the sample group or the color scheme is modified.
         */
	void updateChart(){
            samples.clear();
            sampleCount = 0;
            // The scheme is read here, at redraw time; getPaint uses this field, not the combo
            // box.
            colorScheme = (DACommons.COLOR_SCHEME)colorBox.getSelectedItem();

            if(currentStudy == null){
                plot.setNoDataMessage("No study is selected");
            }
            else{
                if(currentStudy.name2group.size() == 0){
                    plot.setNoDataMessage("No sample group is specified to create"
                            + " the Signal Correlation Plot");
                }
                else{
                    // This is safe to cast without a null check only because setCurrentStudy
                    // selects index 0 whenever name2group is non-empty.
                    SampleGroup currentGroup = (SampleGroup)groupBox.getSelectedItem();
                    samples.addAll(currentGroup.samples);
                }
            }
            // One empty row and column are added on each side. With no study, sampleCount is 2,
            // and the grid holds only padding cells, so the loop never reaches currentStudy.
            sampleCount = samples.size() + 2; //add white space

            //Create data points for the ContourDataset. This implementation
            //is for separate X, Y and Z arrays instead of 2D arrays. Then,
            //the x and y values are sample indices (see axis label) and z values
            //are correlation coefficients
            double[] zValues = new double[sampleCount * sampleCount];
            double[] xValues = new double[sampleCount * sampleCount];
            double[] yValues = new double[sampleCount * sampleCount];

            SimpleRegression sr = new SimpleRegression();
            int index = 0;
            Double r;

            // Cells are stored in a flat array ordered by column (j outer, k inner). x is the
            // column position and y the row position.
            for(int j=0; j<sampleCount; j++){ //j sample
                for(int k=0; k<sampleCount; k++){  //k sample
                    xValues[index] = j;
                    yValues[index] = k;
                    // Padding cells take the marker and skip the regression.
                    if(j==0 || k==0 || j == sampleCount -1 || k == sampleCount -1){
                        zValues[index] = UNDETERMINED_R;
                        index++;
                        continue;
                    }

                    // One SimpleRegression is reused, so it must be cleared before each pair;
                    // otherwise points from earlier pairs would carry over.
                    sr.clear();
                    // Entities are looked up by assay name joined with sample name. An assay
                    // counts only when both samples have an entity that isn't filtered, so each
                    // pair may use a different set of assays.
                    for(Assay a: currentStudy.includedAssays){
                        String name1 = a.name + samples.get(j - 1).name;
                        String name2 = a.name + samples.get(k - 1).name;
                        AssaySampleEntity aE1 = currentStudy.names2entity.get(name1);
                        AssaySampleEntity aE2 = currentStudy.names2entity.get(name2);
                        if(aE2 == null || aE2.isFiltered
                                || aE1 == null || aE1.isFiltered) continue;
                        sr.addData(aE1.averageCT, aE2.averageCT);
                    }
                    // With fewer than two usable points, or zero variance, getR gives NaN, which
                    // is stored as the marker. A diagonal cell can therefore differ from 1.0.
                    r = sr.getR();
                    if(r.isNaN())
                        zValues[index] = UNDETERMINED_R;
                    else
                        zValues[index] = r;
                    index++;
                }
            }

            Double xArray[] = (Double[])DefaultContourDataset.formObjectArray(xValues);
            Double yArray[] = (Double[])DefaultContourDataset.formObjectArray(yValues);
            Double zArray[] = (Double[])DefaultContourDataset.formObjectArray(zValues);

            DefaultContourDataset dataset = new DefaultContourDataset("", xArray, yArray, zArray);
            plot.setDataset(dataset);
            // The bar range is fixed at 0 to 1 instead of following the data, so the colour
            // mapping in getPaint stays the same from one group to the next.
            zColorBar.setMinimumValue(0.0);
            zColorBar.setMaximumValue(1.0);

            chart.setTitle(new TextTitle("C\u0442 Signal Correlation Plot "
                    + ((currentStudy != null)? "(Study: "
                        + currentStudy.name + ")":"")));
            chartPanel.setFileNameForSaving(((currentStudy != null)? currentStudy.name + " ":"") + "Signal Correlation Plot");
            // The panel grows by 20 pixels for each grid position, so large groups scroll instead
            // of being squeezed.
            chartPanel.setPreferredSize(new Dimension(20 * sampleCount, 20 * sampleCount));
            chartPanel.updateUI();
            updateUI();
            System.gc();
            System.runFinalization();
	}

        /**
         * Handles the ActionEvents for this panel.
         * @param e ActionEvent.
         */
        @Override
	public void actionPerformed(ActionEvent e){
            // Both combo boxes send this command; any other command is ignored.
            if("Update Chart".equals(e.getActionCommand())){
                updateChart();
            }
	}
}
