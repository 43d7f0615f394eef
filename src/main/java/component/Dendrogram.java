/*
 * Draws a two-way clustered heat map for a study: a sample tree across the top, an assay tree down
 * the left, and a grid of colored cells where each assay row meets each sample column.
 * paintComponent assigns group colors, then draws the sample tree so that sampleLeaves holds every
 * column position before drawAssayTree paints each row against those leaves. getToolTipText
 * hit-tests against the same leaf lists, so tooltips reflect the last paint. setCurrentStudy must
 * run before the first paint, because painting and resetStartingPoints read currentStudy. A
 * right-click popup offers printing and saving as PNG or JPEG, with the owning HeatMap's color
 * slider appended in global view.
 */
package component;

import data.Assay;
import data.AssaySampleEntity;
import data.IndividualSample;
import data.SampleGroup;
import data.Study;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.ToolTipManager;

import org.jfree.chart.ChartColor;
import org.jfree.ui.ExtensionFileFilter;

import util.DACommons;
import util.MathUtil;
import util.Node;

/**
 * A Swing panel that renders the dendrogram heat map, prints itself as a single page, and handles
 * the "Save Dendrogram" action from its own popup.
 */
public class Dendrogram extends JPanel implements Printable, ActionListener {

    HeatMap mother;
    Study currentStudy;

    /**
     * These are laid out in unzoomed units and set by resetStartingPoints; every draw call
     * multiplies coordinates by zoomvalue.
     */
    private int assayStartX, assayStartY, sampleStartX, sampleStartY; //pixel value
    /**
     * cellLength is the unzoomed side of one square heat-map cell; margin is the gap around the
     * grid and labels.
     */
    private int cellLength = 20, margin = 5;
    private JPopupMenu popupMenu; // right-click popup menu

    private double zoomvalue;
    private Dimension size;
    /**
     * The node counters include both leaves and internal nodes visited in order, which is why leaf
     * positions divide them by 2; maxDrawnWidth and maxDrawnHeight hold the farthest label edges
     * in zoomed pixels.
     */
    private int assayX, assayY, numAssayNodesDrawn, sampleX, sampleY, numSampleNodesDrawn, maxDrawnWidth, maxDrawnHeight;
    private int fontsize;
    private Font plotFont;
    /**
     * Filled by drawSampleTree in drawing order and read by drawAssayTree to place the cells of
     * each row, so the sample tree must be drawn first.
     */
    private ArrayList<Node> sampleLeaves = new ArrayList<Node>();
    private ArrayList<Node> assayLeaves = new ArrayList<Node>();
    /**
     * When true, the next paint resizes the panel to the drawn extent and then clears the flag.
     */
    public boolean resetSize;
    //colors handed out to sample groups in turn
    Paint[] paintPool = new Paint[]{new Color(255, 85, 85), new Color(85, 85, 255),
        new Color(85, 255, 85), new Color(255, 85, 255),
        new Color(85, 255, 255), Color.pink,
        Color.gray,
        ChartColor.DARK_RED, ChartColor.DARK_BLUE,
        ChartColor.DARK_GREEN, ChartColor.DARK_MAGENTA,
        ChartColor.DARK_CYAN, Color.darkGray,
        ChartColor.LIGHT_RED, ChartColor.LIGHT_BLUE,
        ChartColor.LIGHT_GREEN, ChartColor.LIGHT_MAGENTA,
        ChartColor.LIGHT_CYAN, Color.lightGray,
        ChartColor.VERY_DARK_RED, ChartColor.VERY_DARK_BLUE,
        ChartColor.VERY_DARK_GREEN, ChartColor.VERY_DARK_MAGENTA,
        ChartColor.VERY_DARK_CYAN, ChartColor.VERY_LIGHT_RED,
        ChartColor.VERY_LIGHT_BLUE, ChartColor.VERY_LIGHT_GREEN,
        ChartColor.VERY_LIGHT_MAGENTA, ChartColor.VERY_LIGHT_CYAN};
    /**
     * Rebuilt on every paint from the study's groups; the empty-string key gives ungrouped samples
     * a color too.
     */
    public HashMap<String, Paint> groupToPaint = new HashMap<String, Paint>();
    public DACommons.COLOR_SCHEME colorScheme = DACommons.COLOR_SCHEME.RED_GREEN;
    public DACommons.PLOT_TYPE mapType = DACommons.PLOT_TYPE.GLOBAL_VIEW;

    public Dendrogram(HeatMap mother) {

        this.mother = mother;
        setBorder(BorderFactory.createLineBorder(Color.black));
        ToolTipManager.sharedInstance().registerComponent(this);
        zoomvalue = 1;
        // The cast binds to zoomvalue before the multiplication, which gives 10 for the starting
        // zoom of 1.
        fontsize = (int) zoomvalue * 10;
        createPopup();
        size = new Dimension(0, 0);

    }

    @Override
    public Dimension getPreferredSize() {
        return size;
    }

    /**
     * Changes only the state used by the next paint; the caller must repaint. Setting resetSize
     * lets that paint grow or shrink the panel to the new zoom.
     */
    public void setZoomFactor(double zoomvalue) {
        this.zoomvalue = zoomvalue;

        if (this.zoomvalue >= 1) {
            // The product is truncated, so a zoom of 1.5 gives a font size of 15.
            fontsize = (int) (this.zoomvalue * 10);
        } else {
            // Below zoom 1 the font shrinks more slowly to stay readable, for example 0.5 gives 5
            // + 3 = 8 instead of 5.
            fontsize = (int) (this.zoomvalue * 10) + 3;
        }

        resetSize = true;
    }

    @Override
    public void paintComponent(Graphics g) {

        super.paintComponent(g);

        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());

        //If no calculation has been done, return
        if (currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {
            return;
        }

        plotFont = new Font("SansSerif", Font.PLAIN, fontsize);
        g.setFont(plotFont);

        // Colors follow the map's iteration order and wrap modulo the pool length; with 29
        // entries, the 30th group reuses the first color.
        groupToPaint.clear();
        if (currentStudy.name2group.size() > 0) {
            int counter = 0;
            for (SampleGroup sampleGroup : currentStudy.name2group.values()) {
                groupToPaint.put(sampleGroup.name, paintPool[counter % paintPool.length]);
                counter++;
            }
            // The empty group name takes the color after the last group; drawSampleTree looks
            // samples up by group, so that key must exist.
            groupToPaint.put("", paintPool[counter % paintPool.length]);
        }

        // The draw methods accumulate into these counters and lists, so they must start from zero
        // on each paint.
        numSampleNodesDrawn = 0;
        numAssayNodesDrawn = 0;
        sampleLeaves.clear();
        assayLeaves.clear();
        maxDrawnWidth = 0;
        maxDrawnHeight = 0;

        // Samples go first because drawAssayTree reads sampleLeaves to place its cells.
        drawSampleTree(currentStudy.sampleTree, g);
        drawAssayTree(currentStudy.assayTree, g);

        // Without the flag, the panel keeps its earlier size even if the drawn extent changed.
        if (resetSize) {
            size = new Dimension(maxDrawnWidth + margin, maxDrawnHeight + margin);
            setSize(size);
            resetSize = false;
        }

        // Draw heat map title
        g.setColor(Color.black);
        g.setFont(g.getFont().deriveFont(Font.BOLD, fontsize + 1));
        String title = "Heat Map (Study: " + currentStudy.name + ")";
        // Centers the title over the panel's recorded width and clamps it to 0 when the title is
        // wider.
        int x = (size.width - g.getFontMetrics().stringWidth(title)) / 2;
        x = (x < 0) ? 0 : x;
        // The baseline sits one font height from the top, inside the space that
        // resetStartingPoints leaves above the sample tree.
        g.drawString(title, x, g.getFontMetrics().getHeight());
    }

    //assayX, assayY indicate the current position
    public void drawAssayTree(Node nd, Graphics g) {

        // A node with distance 0 is treated as a leaf. Internal nodes recurse left, count
        // themselves, recurse right, and only then draw their connectors, because the connectors
        // need the locations the recursion gave both children.
        if (nd.getDistance() != 0) {
            drawAssayTree(nd.getLc(), g);
            numAssayNodesDrawn++;
            drawAssayTree(nd.getRc(), g);
            drawAssayTreeLines(nd, g);
        } else {
            assayX = assayStartX;
            // In order traversal, the k-th leaf (counting from 0) has seen 2k nodes before it, so
            // halving gives its row. For example, the third leaf has a count of 4, giving a y of
            // assayStartY + 20 * 4 / 2 = assayStartY + 40.
            assayY = assayStartY + (cellLength * numAssayNodesDrawn / 2);
            nd.setLocation(assayX, assayY);
            assayLeaves.add(nd);

            // Draw assay name
            g.setColor(Color.black);
            // The assay label starts right of the whole grid: the x of the assay leaves plus one
            // cell per sample column plus two margins, all zoomed.
            int stringX = (int) (zoomvalue * (assayX + sampleLeaves.size() * cellLength + 2 * margin));
            g.drawString(nd.getName(), stringX, (int) (zoomvalue * assayY + margin));
            // The right edge of the widest assay label sets the panel width when resetSize is
            // true.
            int width = stringX + g.getFontMetrics().stringWidth(nd.getName());
            if (maxDrawnWidth < width) {
                maxDrawnWidth = width;
            }

            // Draw a row of color cells
            double drawnCellLength = (int) (zoomvalue * cellLength);
            double drawnCellHeight = (int) (zoomvalue * cellLength);
            Graphics2D g2 = (Graphics2D) g;
            for (Node n : sampleLeaves) {
                g2.setColor(getCellColor(nd.name, n.name));
                // Each cell is centered on the sample leaf's x and this row's y, offset by half a
                // cell (integer 10 for a cell length of 20).
                g2.fill(new Rectangle2D.Double(zoomvalue * (n.getLocation().x - cellLength / 2), zoomvalue * (assayY - cellLength / 2), drawnCellLength, drawnCellHeight));
            }

            numAssayNodesDrawn++;
        }
    }

    Color getCellColor(String assayName, String sampleName) {
        // Entities are keyed by the assay name concatenated with the sample name. A missing or
        // filtered entity keeps the background: black in RED_GREEN and white otherwise, and so
        // does a difference of exactly 0.
        AssaySampleEntity entity = currentStudy.names2entity.get(assayName + sampleName);
        Color paint = Color.white;
        if (colorScheme == DACommons.COLOR_SCHEME.RED_GREEN) {
            paint = Color.black;
        }
        if (entity != null && !entity.isFiltered) {
            Assay assay = currentStudy.name2assay.get(entity.assayName);
            IndividualSample sample = currentStudy.name2sample.get(entity.sampleName);

            // The reference level depends on the plot type: the assay's median in assay-centric
            // view, the sample's median in sample-centric view, and the study's no-change level
            // otherwise. Positive differences use the blue or green scale, negative ones use red.
            if (mapType == DACommons.PLOT_TYPE.ASSAY_CENTRIC) {
                double diff = entity.dCT - assay.medianSampleDCT;
                if (diff > 0) {
                    if (colorScheme == DACommons.COLOR_SCHEME.RED_BLUE) {
                        // For diff in (0, maxDownReg], ceil maps it onto indices 0 to length - 1.
                        // For example, with 10 entries and a max of 4, a diff of 1 gives ceil(2.5)
                        // - 1 = 2.
                        paint = DACommons.BLUE_SCALE[(int) Math.ceil(diff * DACommons.BLUE_SCALE.length / assay.maxDownReg) - 1];
                    } else {
                        // Green grows linearly, reaching 255 when diff equals maxDownReg; Color
                        // accepts only components from 0 to 255.
                        paint = new Color(0, (int) (diff * 255 / assay.maxDownReg), 0);
                    }
                } else if (diff < 0) {
                    if (colorScheme == DACommons.COLOR_SCHEME.RED_BLUE) {
                        paint = DACommons.RED_SCALE[(int) Math.ceil(-diff * DACommons.RED_SCALE.length / assay.maxUpReg) - 1];
                    } else {
                        // The red intensity mirrors the green case, using the magnitude of a
                        // negative diff against maxUpReg.
                        paint = new Color((int) (-diff * 255 / assay.maxUpReg), 0, 0);
                    }
                }
            } else if (mapType == DACommons.PLOT_TYPE.SAMPLE_CENTRIC) {
                double diff = entity.dCT - sample.medianAssayDCT;
                if (diff > 0) {
                    if (colorScheme == DACommons.COLOR_SCHEME.RED_BLUE) {
                        paint = DACommons.BLUE_SCALE[(int) Math.ceil(diff * DACommons.BLUE_SCALE.length / sample.maxDownReg) - 1];
                    } else {
                        paint = new Color(0, (int) (diff * 255 / sample.maxDownReg), 0);
                    }
                } else if (diff < 0) {
                    if (colorScheme == DACommons.COLOR_SCHEME.RED_BLUE) {
                        paint = DACommons.RED_SCALE[(int) Math.ceil(-diff * DACommons.RED_SCALE.length / sample.maxUpReg) - 1];
                    } else {
                        paint = new Color((int) (-diff * 255 / sample.maxUpReg), 0, 0);
                    }
                }
            } else {
                // The global view compares every cell against one study-wide level and the study's
                // extremes.
                double diff = entity.dCT - currentStudy.noChangeGEXLevel;
                if (diff > 0) {
                    if (colorScheme == DACommons.COLOR_SCHEME.RED_BLUE) {
                        paint = DACommons.BLUE_SCALE[(int) Math.ceil(diff * DACommons.BLUE_SCALE.length / currentStudy.maxDownReg) - 1];
                    } else {
                        paint = new Color(0, (int) (diff * 255 / currentStudy.maxDownReg), 0);
                    }
                } else if (diff < 0) {
                    if (colorScheme == DACommons.COLOR_SCHEME.RED_BLUE) {
                        paint = DACommons.RED_SCALE[(int) Math.ceil(-diff * DACommons.RED_SCALE.length / currentStudy.maxUpReg) - 1];
                    } else {
                        paint = new Color((int) (-diff * 255 / currentStudy.maxUpReg), 0, 0);
                    }
                }
            }
        }
        return paint;

    }

    public void drawAssayTreeLines(Node nd, Graphics g) {
        int rx = nd.getRc().getLocation().x;
        int ry = nd.getRc().getLocation().y;
        int lx = nd.getLc().getLocation().x;
        int ly = nd.getLc().getLocation().y;

        // An internal node sits left of the leaf column by twice its merge distance, so distance 3
        // puts it at assayStartX - 6, vertically midway between its children.
        int nx = (int) (assayStartX - nd.getDistance() * 2);
        int ny = (ly + ry) / 2;
        nd.setLocation(nx, ny);

        g.setColor(Color.black);
        // The first two lines run horizontally from each child out to the node's x; the third
        // joins them vertically.
        g.drawLine((int) (zoomvalue * lx), (int) (zoomvalue * ly), (int) (zoomvalue * nx), (int) (zoomvalue * ly));
        g.drawLine((int) (zoomvalue * rx), (int) (zoomvalue * ry), (int) (zoomvalue * nx), (int) (zoomvalue * ry));
        g.drawLine((int) (zoomvalue * nx), (int) (zoomvalue * ly), (int) (zoomvalue * nx), (int) (zoomvalue * ry));
    }

    public void drawSampleTree(Node nd, Graphics g) {

        if (nd.getDistance() != 0) {
            drawSampleTree(nd.getLc(), g);
            numSampleNodesDrawn++;
            drawSampleTree(nd.getRc(), g);
            drawSampleTreeLines(nd, g);
        } else {
            // Columns fill from right to left: the first leaf takes the last column (leaves.size()
            // - 1), and each later leaf, having two more nodes counted, moves one column left.
            // With 4 leaves, the second leaf has a count of 2 and lands in column 2.
            sampleX = sampleStartX + (currentStudy.sampleTree.leaves.size() - 1 - numSampleNodesDrawn / 2) * cellLength;
            sampleY = sampleStartY;
            nd.setLocation(sampleX, sampleY);
            sampleLeaves.add(nd);

            // Draw sample name
            Graphics2D g2 = (Graphics2D) g;
            double stringX = (zoomvalue * sampleX) + margin;
            // The label anchor is below the grid (assay rows times cellLength plus two margins)
            // plus the label's own width. Because the text is rotated by -90 degrees about this
            // anchor, it runs upward and its top lands at the grid's bottom edge.
            double stringY = (zoomvalue * (sampleY + currentStudy.assayTree.leaves.size() * cellLength + 2 * margin)
                    + g.getFontMetrics().stringWidth(nd.getName()));

            if (!groupToPaint.isEmpty()) {
                // A sample's group must be a key of groupToPaint, which paintComponent guarantees
                // for named groups and for the empty group.
                g2.setColor((Color) groupToPaint.get(currentStudy.name2sample.get(nd.getName()).group));
            } else {
                g2.setColor(Color.black);
            }
            // The transform is saved and restored so that only this label is drawn rotated.
            AffineTransform current = g2.getTransform();
            g2.transform(AffineTransform.getRotateInstance(-Math.PI / 2, stringX, stringY));
            g2.drawString(nd.getName(), (int) stringX, (int) stringY);
            g2.setTransform(current);

            // Record the total height
            if (maxDrawnHeight < stringY) {
                maxDrawnHeight = (int) stringY;
            }

            numSampleNodesDrawn++;
        }

    }

    public void drawSampleTreeLines(Node nd, Graphics g) {
        int rx = nd.getRc().getLocation().x;
        int ry = nd.getRc().getLocation().y;
        int lx = nd.getLc().getLocation().x;
        int ly = nd.getLc().getLocation().y;

        // This mirrors drawAssayTreeLines: the node is centered between its children and raised
        // above sampleStartY by twice its distance, and two verticals plus a horizontal bar
        // connect it.
        int nx = (lx + rx) / 2;
        int ny = (int) (sampleStartY - nd.getDistance() * 2);
        nd.setLocation(nx, ny);

        g.setColor(Color.black);
        g.drawLine((int) (zoomvalue * lx), (int) (zoomvalue * ly), (int) (zoomvalue * lx), (int) (zoomvalue * ny));
        g.drawLine((int) (zoomvalue * rx), (int) (zoomvalue * ry), (int) (zoomvalue * rx), (int) (zoomvalue * ny));
        g.drawLine((int) (zoomvalue * lx), (int) (zoomvalue * ny), (int) (zoomvalue * rx), (int) (zoomvalue * ny));
    }

    @Override
    public String getToolTipText(MouseEvent e) {

        // Returns null when the point hits nothing, which Swing treats as no tooltip.
        Point p = e.getPoint();
        String tempTip = null;
        AssaySampleEntity entity = null;
        double drawnCellLength = (int) (zoomvalue * cellLength);
        double drawnCellHeight = (int) (zoomvalue * cellLength);

        // This rebuilds every cell rectangle exactly as drawAssayTree does and keeps the last one
        // containing the point, so each call scans assays times samples.
        for (Node assayNode : assayLeaves) {

            for (Node sampleNode : sampleLeaves) {
                entity = currentStudy.names2entity.get(assayNode.name + sampleNode.name);

                Rectangle2D rect = new Rectangle2D.Double(zoomvalue * (sampleNode.getLocation().x - cellLength / 2), zoomvalue * (assayNode.getLocation().y - cellLength / 2), drawnCellLength, drawnCellHeight);

                if (rect.contains(p)) {
                    String html = "<html>Sample: " + sampleNode.name + "<br>"
                            + "Assay: " + assayNode.name + "<br>";
                    if (entity != null && !entity.isFiltered) {
                        // Shows the delta value and that value shifted by globalCtPlus, labelled
                        // by whether endogenous-control normalization was used.
                        html += "\u0394C\u0442: " + MathUtil.trimDoubleTo4(entity.dCT) + "<br>"
                                + "\u0394C\u0442 + " + ((currentStudy.normMethod == DACommons.NORM_METHOD.ENDO_CONTROL) ? "global control mean" : "global median") + ": " + MathUtil.trimDoubleTo4(entity.dCT + currentStudy.globalCtPlus);
                    }
                    html += "</html>";
                    tempTip = html;
                }
            }
        }

        // This pass only runs when groups exist. It covers each rotated sample label's region, one
        // column wide and as tall as the label's width below the grid, and overrides any cell tip.
        if (currentStudy.name2group.size() > 0) {
            for (Node sampleNode : sampleLeaves) {

                double stringX = zoomvalue * (sampleNode.getLocation().x - cellLength / 2);
                double stringY = zoomvalue * (sampleStartY + currentStudy.assayTree.leaves.size() * cellLength + 2 * margin);
                Rectangle2D rect = new Rectangle2D.Double(stringX, stringY, (zoomvalue * cellLength), getFontMetrics(plotFont).stringWidth(sampleNode.getName()));

                if (rect.contains(p)) {
                    tempTip = sampleNode.getName();
                    String sampleGroup = currentStudy.name2sample.get(sampleNode.getName()).group;
                    if (!sampleGroup.isEmpty()) {
                        tempTip += " (" + sampleGroup + ")";
                    }
                }
            }
        }

        return tempTip;
    }

    public void setCurrentStudy(Study currentStudy) {
        // Start points derive from the new trees' root distances, and the zero size plus resetSize
        // let the next paint grow the panel to fit.
        this.currentStudy = currentStudy;
        resetStartingPoints();
        size = new Dimension(0, 0);
        setSize(size);
        resetSize = true;
    }

    public void resetStartingPoints() {
        // Leaving twice the root distance means the root, placed at assayStartX - distance * 2,
        // lands at x = 10. The int cast applies to the distance before doubling.
        assayStartX = 10 + (int) currentStudy.assayTree.getDistance() * 2;
        // The first sample column's center sits one margin and half a cell right of the assay
        // leaves.
        sampleStartX = assayStartX + margin + cellLength / 2;
        // The sample root then lands at y = 30, which leaves room for the title.
        sampleStartY = 30 + (int) currentStudy.sampleTree.getDistance() * 2;
        assayStartY = sampleStartY + margin + cellLength / 2;
    }

    public void createPopup() {
        popupMenu = new JPopupMenu();
        JMenuItem printMenuItem = new JMenuItem("Print...");
        // Printing reacts to mousePressed instead of an action, so the popup must be hidden by
        // hand.
        printMenuItem.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                print();
                popupMenu.setVisible(false); // don't forget this.
            }
        });

        JMenuItem saveMenuItem = new JMenuItem("Save as...");
        // This command string is what actionPerformed matches to start the save.
        saveMenuItem.setActionCommand("Save Dendrogram");
        saveMenuItem.addActionListener(this);

        popupMenu.add(saveMenuItem);
        popupMenu.addSeparator();
        popupMenu.add(printMenuItem);

        addMouseListener(
                new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void maybeShowPopup(MouseEvent e) {
                // The exact equality means a right-click with modifier keys held does not show the
                // popup. Clearing resetSize makes the repaint keep the current size.
                if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    resetSize = false;
                    repaint();
                }
            }
        });
    }

    public void setColorScheme(DACommons.COLOR_SCHEME scheme) {
        colorScheme = scheme;
    }

    public void setMapType(DACommons.PLOT_TYPE type) {
        mapType = type;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        // Everything fits on one page.
        if (pageIndex > 0) {
            // Printing always produces exactly one page.
            return NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D) g;

        // Moves the origin into the printable area of the page.
        g2.translate(pf.getImageableX(), pf.getImageableY());

        RepaintManager rm = RepaintManager.currentManager(this);
        // Double buffering is off while painting so the panel draws straight into the printer
        // graphics; it is turned back on afterwards.
        rm.setDoubleBufferingEnabled(false);
        paint(g2);
        rm.setDoubleBufferingEnabled(true);

        return PAGE_EXISTS;
    }

    public void print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        // Only prints if the user confirms the dialog; failures go to standard error.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException err) {
                System.err.println("Printing Error :" + err);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if ("Save Dendrogram".equals(ae.getActionCommand())) {
            try {
                // The chooser opens in the last export folder with a default name built from the
                // study name.
                JFileChooser fileChooser = new JFileChooser(DACommons.EXPORT_DIR);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                // Add custom image file filters
                fileChooser.addChoosableFileFilter(new ExtensionFileFilter("JPEG Image Files (*.jpg)", ".jpg"));
                fileChooser.addChoosableFileFilter(new ExtensionFileFilter("PNG Image Files (*.png)", ".png"));

                fileChooser.setSelectedFile(new File(currentStudy.name + " Heat Map"));

                int returnVal = fileChooser.showSaveDialog(mother);

                File file = fileChooser.getSelectedFile();
                if (file != null && returnVal != JFileChooser.CANCEL_OPTION) {
                    // The loop re-prompts on an illegal name or a declined overwrite, and returns
                    // on cancel; it leaves through break only with an accepted file.
                    while (file != null && returnVal == JFileChooser.APPROVE_OPTION) {
                        if (!file.getName().matches(DACommons.ALLOWED_FILE_NAME)) {
                            JOptionPane.showMessageDialog(mother, "File name contains illegal character.", "Error", JOptionPane.ERROR_MESSAGE);
                            returnVal = fileChooser.showSaveDialog(mother);
                            file = fileChooser.getSelectedFile();
                            if (file == null || returnVal == JFileChooser.CANCEL_OPTION) {
                                return;
                            }
                            continue;
                        }
                        // A path without .png or .jpg gets the extension of the selected filter,
                        // JPEG if its description starts with that word and PNG otherwise.
                        if (!file.getPath().toLowerCase().endsWith(".png") && !file.getPath().toLowerCase().endsWith(".jpg")) {
                            // No image extension, so add the one of the selected filter
                            if (fileChooser.getFileFilter().getDescription().startsWith("JPEG")) {
                                file = new File(file.getPath() + ".jpg");
                            } else {
                                file = new File(file.getPath() + ".png");
                            }
                        }
                        // A closed confirm dialog is neither yes nor no, so the same file is asked
                        // about again.
                        if (file.exists()) {
                            int response = JOptionPane.showConfirmDialog(this,
                                    file.getName() + " already exists.\nDo you want to replace it?",
                                    "Save As", JOptionPane.YES_NO_OPTION);

                            if (response == JOptionPane.NO_OPTION) {
                                // Not replacing, so show the chooser again
                                returnVal = fileChooser.showSaveDialog(mother);
                                file = fileChooser.getSelectedFile();
                                if (file == null || returnVal == JFileChooser.CANCEL_OPTION) {
                                    return;
                                }
                                continue;
                            } else if (response != JOptionPane.YES_OPTION) {
                                // Dialog closed without an answer, so ask again
                                continue;
                            }
                        }
                        break;

                    }

                    Font labelFont = mother.colorSlider.getFont();
                    // The label height uses this panel's graphics and the slider's font, and it
                    // reserves space above the slider.
                    int labelHeight = getGraphics().getFontMetrics(labelFont).getHeight();

                    // Because we're going to draw the slider right next to the map, make sure they're the same height;
                    // By drawing the color label onto the fontHeight area, assure it won't overlay anything else
                    int imgHeight = this.getHeight();
                    int imgWidth = this.size.width;
                    // In global view the slider is appended on the right, and the image is made
                    // tall enough for the slider plus its label.
                    if (mapType == DACommons.PLOT_TYPE.GLOBAL_VIEW) {
                        if (imgHeight < (mother.colorSlider.getHeight() + labelHeight)) {
                            imgHeight = mother.colorSlider.getHeight() + labelHeight;
                        }
                        imgWidth += mother.colorSlider.getWidth();
                    }

                    // Initialize a buffer with the entire heat map and color scheme
                    BufferedImage buffImg = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D buffGr = buffImg.createGraphics();
                    buffGr.setColor(Color.white);
                    buffGr.fillRect(0, 0, buffImg.getWidth(), buffImg.getHeight());

                    // This reuses the on-screen drawing code to render into the off-screen image.
                    paintComponent(buffGr);

                    if (mapType == DACommons.PLOT_TYPE.GLOBAL_VIEW) {
                        // Create a colorbar to draw into the buffer beside it
                        BufferedImage imgColorBar = new BufferedImage(mother.colorSlider.getWidth(), mother.colorSlider.getHeight(), BufferedImage.TYPE_INT_RGB);
                        Graphics2D graph = imgColorBar.createGraphics();
                        graph.setColor(Color.white);
                        graph.fillRect(0, 0, imgColorBar.getWidth(), imgColorBar.getHeight());
                        mother.colorSlider.paint(graph);
                        // The slider is placed just right of the map, shifted down by labelHeight
                        // to leave room for the scale label.
                        buffGr.drawImage(imgColorBar, null, size.width, labelHeight);
                        // Cover up the space above the slider if the color label is taller than the slider
                        buffGr.setColor(mother.colorSlider.getBackground());
                        // Fills the strip above the slider with its background color so the label
                        // sits on a uniform area.
                        buffGr.fillRect(size.width, 0, mother.colorSlider.getWidth(), labelHeight);

                        // Draw the selected scale label above the slider
                        String msg = mother.scaleBox.getSelectedItem().toString();
                        buffGr.setColor(Color.black);
                        buffGr.setFont(labelFont);
                        buffGr.drawString(msg, size.width + 10, labelHeight);
                    }

                    // The format follows the final extension; anything not ending in .png is
                    // written as JPEG.
                    if (file.getPath().toLowerCase().endsWith(".png")) {
                        ImageIO.write(buffImg, "png", file);
                    } else {
                        ImageIO.write(buffImg, "jpeg", file);
                    }
                    // Remembers the folder so the next export starts there.
                    DACommons.EXPORT_DIR = file.getParent();
                    popupMenu.setVisible(false);
                }
            } catch (Exception ex) {
                // Any failure while choosing, rendering or writing ends up in this single error
                // message.
                JOptionPane.showMessageDialog(mother, "Can not save the heat map image.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
