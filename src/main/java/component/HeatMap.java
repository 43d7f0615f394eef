/*
 * Displays a clustered heat map of a study's expression levels through a Dendrogram, with combo
 * boxes for distance, linkage, map type and color scheme on top, a zoom slider on the left and a
 * color-center slider with a custom-painted track on the right. getPlot binds a study, clusters it
 * if needed and rescales the color slider. It returns a label-only HeatMap instead when there is
 * no study or no analysis yet. Combo box events go to actionPerformed, which changes the study or
 * the dendrogram and then refreshes the panel. The slider listeners and the track painter read
 * currentStudy, so getPlot must run before any user interaction.
 */
package component;

import client.DataAssistFrame;

import data.Study;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import util.DACommons;

/**
 * An interactive chart showing the Heat Map of expression levels derived from a study
 * clustered along both sample and probe dimentions. Heat Map can currently be viewed in three
 * globalView, assayCentric and sampleCentric map types.
 *
 */
@SuppressWarnings({
    "serial", "SameParameterValue", "WeakerAccess"
})
public class HeatMap extends JPanel implements ActionListener {

    // Set by getPlot and read by the slider listener, the track painter and actionPerformed; until
    // getPlot runs it is null.
    private Study currentStudy;
    DataAssistFrame mother;
    JFreeChart chart;

    ChartPanel chartPanel;
    Dendrogram dendrogram;
    private JSlider zoomSlider;
    // Held as a field so a map-type change can remove it from the EAST slot and add it back later.
    JPanel colorPanel = new JPanel(new BorderLayout());
    JSlider colorSlider;
    MySliderUI mySliderUI;
    // Slider positions are integers in tenths of a level, so slider value 53 means level 5.3.
    public static double PRECISION = 10;
    // Held as a field so getPlot can detach it while the slider range is reset and attach it again
    // afterwards.
    ChangeListener colorSliderListener;

    JComboBox distanceBox = new JComboBox<>();
    JComboBox linkageBox = new JComboBox<>();
    JComboBox colorBox = new JComboBox<>();
    JComboBox mapTypeBox = new JComboBox<>();
    JComboBox scaleBox = new JComboBox();


    /**
     * Constructs an HeatMap plot with no data available to display.
     *
     * @param message The proper message telling user what is missed.
     */
    public HeatMap(String message) {

        // Only a centered label is added here; the controls, dendrogram and sliders stay null, so
        // this panel only serves as the placeholder that getPlot returns.
        super(new BorderLayout());
        setBackground(Color.white);

        JLabel label = new JLabel(message, SwingConstants.CENTER);
        label.setFont(DACommons.NO_DATA_MESSAGE_FONT);
        add(label);
    }


    /**
     * Constructs an HeatMap showing an interactive chart of the given study
     *
     * @param mother : The parent {@link DataAssistFrame} object.
     */
    public HeatMap(DataAssistFrame mother) {

        super(new BorderLayout());
        this.mother = mother;

        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controlPanel.setBorder(BorderFactory.createEtchedBorder());

        // Each box gets its listener only after its items are added, so filling the boxes does not
        // call actionPerformed.
        distanceBox.addItem( DACommons.CLUSTER_DIST.CORRELATION);
        distanceBox.addItem( DACommons. CLUSTER_DIST.EUCLIDEAN);
        distanceBox.setActionCommand("Change distance measure");
        distanceBox.addActionListener(this);
        controlPanel.add(new JLabel("Distance Measure:"));
        controlPanel.add(distanceBox);

        linkageBox.addItem( DACommons.LINKAGE.AVERAGE);
        linkageBox.addItem( DACommons.LINKAGE.MAXIMUM);
        linkageBox.addItem( DACommons.LINKAGE.MINIMUM);
        linkageBox.setActionCommand("Change clustering method");
        linkageBox.addActionListener(this);
        controlPanel.add(new JLabel("  Clustering Method:"));
        controlPanel.add(linkageBox);

        mapTypeBox.addItem( DACommons.PLOT_TYPE.GLOBAL_VIEW);
        mapTypeBox.addItem( DACommons.PLOT_TYPE.ASSAY_CENTRIC);
        mapTypeBox.addItem( DACommons.PLOT_TYPE.SAMPLE_CENTRIC);
        mapTypeBox.setActionCommand("Change map type");
        mapTypeBox.addActionListener(this);
        controlPanel.add(new JLabel("  Map Type:"));
        controlPanel.add(mapTypeBox);

        colorBox.addItem( DACommons.COLOR_SCHEME.RED_GREEN);
        colorBox.addItem( DACommons.COLOR_SCHEME.RED_BLUE);
        colorBox.setActionCommand("Change color scheme");
        colorBox.addActionListener(this);
        controlPanel.add(new JLabel("  Color Scheme:"));
        controlPanel.add(colorBox);

        // The panel ends up with four children: controls NORTH, dendrogram CENTER, zoom WEST and
        // colorPanel EAST; actionPerformed uses that count to tell whether colorPanel is present.
        add(new JScrollPane(controlPanel), BorderLayout.NORTH);

        dendrogram = new Dendrogram(this);
        add(new JScrollPane(dendrogram));

        // Visualization controls
        zoomSlider = new JSlider(SwingConstants.VERTICAL, -10, 10, 0);
        zoomSlider.setMajorTickSpacing(2);
        zoomSlider.setPaintTicks(true);
        zoomSlider.setPaintLabels(true);
        zoomSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                double zoom = ((JSlider) e.getSource()).getValue();
                // Maps slider steps -10..10 to a zoom factor: -4 gives 1/4 = 0.25, 3 gives 3, and
                // -1, 0 and 1 all give 1.
                if (zoom < 0) {
                    zoom = Math.abs(1 / zoom);
                } else if ((zoom > -1) && (zoom < 1)) {
                    zoom = 1;
                }
                dendrogram.setZoomFactor(zoom);
                updateUI();
            }
        });
        JPanel zoomPanel = new JPanel(new BorderLayout());
        zoomPanel.add(zoomSlider, BorderLayout.CENTER);
        zoomPanel.add(new JLabel("Zoom"), BorderLayout.NORTH);
        add(zoomPanel, BorderLayout.WEST);

        colorSlider = new JSlider(SwingConstants.VERTICAL);
        colorSlider.setPaintTicks(true);
        colorSlider.setPaintLabels(true);
        colorSlider.setMinorTickSpacing(2);
        mySliderUI = new MySliderUI(colorSlider);
        colorSlider.setUI(mySliderUI);
        colorSlider.setToolTipText("Move the thumb to set the middle point");
        colorSliderListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                // The new center is written to the study only when the thumb is released, but the
                // panel repaints on every move so the track colors follow the thumb.
                if (!((JSlider) e.getSource()).getValueIsAdjusting()) {
                    currentStudy.setHeatMapGlobalCenter(((JSlider) e.getSource()).getValue() / PRECISION);
                }
                updateUI();
            }
        };

        colorSlider.addChangeListener(colorSliderListener);

        scaleBox.addItem(DACommons.COLOR_SCALE.CT_SCALE);
        scaleBox.addItem(DACommons.COLOR_SCALE.DCT_SCALE);
        scaleBox.setActionCommand("Change color scale");
        scaleBox.addActionListener(this);
        colorPanel.add(colorSlider, BorderLayout.CENTER);
        colorPanel.add(scaleBox, BorderLayout.NORTH);

        add(colorPanel, BorderLayout.EAST);
    }


    /**
     * Gets the current plot (a customized, interactive HeatMap panel).
     *
     * @param aStudy : The study to show the Heat Map.
     * @return The HeatMap plot object.
     */
    public HeatMap getPlot(Study aStudy) {

        // The field is assigned before the checks, so a null or unanalysed study still replaces
        // the previous one.
        currentStudy = aStudy;
        if (currentStudy == null) {

            return new HeatMap("No study is selected");

        } else if (currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {

            return new HeatMap("Perform analysis to view the Heat Map");
        }

        // Data clustering
        if (!currentStudy.isClustered) {
            // Clustering runs only once per study; later reclustering happens only through the
            // distance or linkage boxes.
            currentStudy.clustering();
        }
        dendrogram.setCurrentStudy(currentStudy);

        // Visualization controls; the listener is detached while the range is reset
        colorSlider.removeChangeListener(colorSliderListener);
        // The range becomes the study's ΔCt bounds in tenths; for example, minDCT -3.46 and maxDCT
        // 8.2 give -35 to 82.
        colorSlider.setMaximum((int) Math.round(currentStudy.maxDCT * PRECISION));
        colorSlider.setMinimum((int) Math.round(currentStudy.minDCT * PRECISION));
        // For example, a noChangeGEXLevel of 5.27 puts the thumb at 53.
        colorSlider.setValue((int) Math.round(currentStudy.noChangeGEXLevel * PRECISION));    // current global mean or median

        // The listener is attached again only now, so the range and value changes above never
        // overwrite the study's global center.
        colorSlider.addChangeListener(colorSliderListener);
        scaleBox.setToolTipText("ΔCт Plus = ΔCт + " + ((currentStudy.normMethod == DACommons.NORM_METHOD.ENDO_CONTROL) ? "global control mean" : "global median"));
        // Re-selecting the current index still makes JComboBox fire an action event, so
        // actionPerformed rebuilds the tick labels with the new study's offset.
        scaleBox.setSelectedIndex(scaleBox.getSelectedIndex());

        updateUI();
        return this;
    }


    //
    // Inner class
    //
    class MySliderUI extends BasicSliderUI {

        MySliderUI(JSlider s) {

            super(s);
        }

        /**
         * Colors the track outward from the thumb center. One band lies above the center and is
         * sized to maxDownReg. The other lies below and is sized to maxUpReg. Both are converted
         * from levels to pixels by the slider's range. Any track left past a band is filled with
         * that band's last color.
         */
        public void paintTrack(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            Color shadowColor = g.getColor();

            DACommons.COLOR_SCHEME colorScheme = dendrogram.colorScheme;
            // The slider range in tenths, used to turn a level span into pixels.
            double chartHighOffset = colorSlider.getMaximum() - colorSlider.getMinimum();

            // For example, a 400 px track, a range of 200 and maxUpReg 5 give 400 * 50 / 200 = 100
            // px of red below the thumb.
            double sliderRangeDownScaleHeightToGlobalMax =
                    trackRect.height * currentStudy.maxUpReg * PRECISION / chartHighOffset;
            double sliderRangeUpScaleHeightToGlobalMin =
                    trackRect.height * currentStudy.maxDownReg * PRECISION / chartHighOffset;

            if (colorScheme == DACommons.COLOR_SCHEME.RED_BLUE) {

                // Each BLUE_SCALE entry gets an equal slice of the upper band; slices are stacked
                // upward from the thumb center.
                double rectHeight = sliderRangeUpScaleHeightToGlobalMin / DACommons.BLUE_SCALE.length;
                double yRect = thumbRect.getCenterY() - rectHeight;
                for (int i = 0; i < DACommons.BLUE_SCALE.length; i++) {
                    g2.setColor(DACommons.BLUE_SCALE[i]);
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, yRect, trackRect.width, rectHeight);
                    g2.fill(r2d);
                    yRect -= rectHeight;
                }
                // After the loop yRect has moved one slice too far, so yRect + rectHeight is the
                // top of the last slice; any gap up to the track's top is filled with the last
                // blue.
                if (trackRect.y < yRect + rectHeight) {
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, trackRect.y, trackRect.width, yRect + rectHeight - trackRect.y);
                    g2.fill(r2d);
                }

                rectHeight = sliderRangeDownScaleHeightToGlobalMax / DACommons.RED_SCALE.length;
                yRect = thumbRect.getCenterY();
                // Red slices are stacked downward from the thumb center; any gap down to the
                // track's bottom is then filled with the last red.
                for (int i = 0; i < DACommons.RED_SCALE.length; i++) {
                    g2.setColor(DACommons.RED_SCALE[i]);
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, yRect, trackRect.width, rectHeight);
                    g2.fill(r2d);
                    yRect += rectHeight;
                }
                if (trackRect.getMaxY() > yRect) {
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, yRect, trackRect.width, trackRect.getMaxY() - yRect);
                    g2.fill(r2d);
                }

            } else {
                // green-ish and red-ish 24bit auto-scale
                double rectHeight = sliderRangeUpScaleHeightToGlobalMin / 255.0;
                // Here 255 shades are used: green brightens from (0,1,0) going up and red from
                // (1,0,0) going down, so a 100 px band gives about 0.39 px per shade.
                double yRect = thumbRect.getCenterY() - rectHeight;
                for (int i = 1; i <= 255; i++) {
                    g2.setColor(new Color(0, i, 0));
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, yRect, trackRect.width, rectHeight);
                    g2.fill(r2d);
                    yRect -= rectHeight;
                }
                if (trackRect.y < yRect + rectHeight) {
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, trackRect.y, trackRect.width, yRect + rectHeight - trackRect.y);
                    g2.fill(r2d);
                }

                rectHeight = sliderRangeDownScaleHeightToGlobalMax / 255.0;
                yRect = thumbRect.getCenterY();
                for (int i = 1; i <= 255; i++) {
                    g2.setColor(new Color(i, 0, 0));
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, yRect, trackRect.width, rectHeight);
                    g2.fill(r2d);
                    yRect += rectHeight;
                }
                if (trackRect.getMaxY() > yRect) {
                    Rectangle2D r2d = new Rectangle2D.Double(trackRect.x, yRect, trackRect.width, trackRect.getMaxY() - yRect);
                    g2.fill(r2d);
                }
            }
            // Restores the color the Graphics had on entry, so painting after the track is not
            // tinted.
            g.setColor(shadowColor);
        }
    } // MySliderUI class


    /**
     * Handles user's GUI interactions.
     */
    public void actionPerformed(ActionEvent e) {

        // The work is queued to run later on the event thread, after the current event has been
        // handled.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {

                    setCursor(mother.hourGlassCursor);

                    if ("Change distance measure".equals(e.getActionCommand())) {
                        currentStudy.setDistanceMeasure((DACommons.CLUSTER_DIST) distanceBox.getSelectedItem());
                        currentStudy.clustering();
                        dendrogram.resetStartingPoints();
                        // A new distance measure reclusters the whole study, so the dendrogram's
                        // layout and size are recomputed.
                        dendrogram.resetSize = true;

                    } else

                    if ("Change clustering method".equals(e.getActionCommand())) {
                        currentStudy.linkage = (DACommons.LINKAGE) linkageBox.getSelectedItem();
                        currentStudy.clustering();
                        dendrogram.resetStartingPoints();
                        dendrogram.resetSize = true;
                    } else

                    if ("Change color scheme".equals(e.getActionCommand())) {
                        dendrogram.setColorScheme((DACommons.COLOR_SCHEME) colorBox.getSelectedItem());
                    } else

                    if ("Change map type".equals(e.getActionCommand())) {
                        dendrogram.setMapType((DACommons.PLOT_TYPE) mapTypeBox.getSelectedItem());

                        // A count of 3 means colorPanel is absent; the color slider is shown only
                        // in the global view.
                        if ((dendrogram.mapType == DACommons.PLOT_TYPE.GLOBAL_VIEW) && (getComponentCount() == 3)) {
                            add(colorPanel, BorderLayout.EAST);
                        } else if ((dendrogram.mapType != DACommons.PLOT_TYPE.GLOBAL_VIEW) && (getComponentCount() == 4)) {
                            remove(colorPanel);
                        }
                    } else if ("Change color scale".equals(e.getActionCommand())) {

                        Hashtable<Integer, JLabel> tickLabels = new Hashtable<>();
                        // Builds 43 labels for slider positions -400 to 420 in steps of 20, each
                        // showing its level in whole units, such as -40 or 38.
                        for (int i = -400; i <= 450; i += 20) {
                            int levelToShow = i;
                            if (scaleBox.getSelectedIndex() == 0) {
                                // On the first scale (CT_SCALE) each label is moved down by
                                // globalCtPlus; with globalCtPlus 25.0 the label "30" sits at
                                // slider value 50, that is ΔCt 5.0.
                                levelToShow = i - (int) (currentStudy.globalCtPlus * PRECISION);
                            }
                            tickLabels.put(levelToShow, new JLabel(Integer.toString((int) (i / PRECISION))));
                        }
                        colorSlider.setLabelTable(tickLabels);
                    }
                    // Refreshes the panel after every command so the dendrogram and sliders show
                    // the change.
                    updateUI();
                    setCursor(mother.normalCursor);
                }
            }
        );
    }
}
