/*
 * Shows a study's results as three per-assay, per-sample tables (average Ct, dCT and two2minusDCT)
 * plus a fold-change panel, in tabs. It also offers buttons that open plots in one shared window,
 * and it exports the first three tables as delimited text or spreadsheet sheets. The owning frame
 * supplies the study: setCurrentStudy copies its reference and rebuilds the table columns, while
 * updateResults only refreshes cell values. Every table model, renderer and export treats included
 * assays as rows and included samples as columns. Each cell is looked up in names2entity by assay
 * name joined to sample name. The plot window's title records which plot it shows, so refreshes
 * rebuild the plot that matches that title.
 */
package component;

import client.DataAssistFrame;

import data.Assay;
import data.AssaySampleEntity;
import data.IndividualSample;
import data.Study;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import util.DAButton;
import util.DACommons;
import util.DATable;
import util.MathUtil;

public class ResultsPanel extends JPanel implements ActionListener {

    /**
     * Owning frame; it supplies the current study and the hourglass/normal cursor switching used
     * around slow work.
     */
    DataAssistFrame mother;

    /**
     * Copied from mother.currentStudy only in setCurrentStudy. Every table model and renderer
     * reads this field, so it stays null, and the tables stay empty, until that call.
     */
    Study currentStudy;

    AvgCtTableModel avgCtTableModel;
    JTable avgCtTable;

    DCtTableModel dCtTableModel;
    JTable dCtTable;

    RQTableModel rqTableModel;
    JTable rqTable;

    FCPanel fcPanel;

    JTabbedPane tabPane;

    /**
     * Single window reused for every plot; each button replaces its content pane and title instead
     * of opening a new window.
     */
    private JFrame plotFrame;

    private VolcanoPlot volcanoPlot;
    private ScatterPlot scatterPlot;
    private RQPlot rqPlot;
    private BoxPlot boxPlot;
    private HeatMap heatMap;

    private JButton boxPlotButton;
    private JButton correlationPlotButton;
    private JButton scatterPlotButton;
    private JButton rqPlotButton;
    private JButton volcanoPlotButton;
    private JButton heatMapButton;

    public ResultsPanel(DataAssistFrame mother) {
        super(new BorderLayout());
        this.mother = mother;
        plotFrame = new JFrame();
        plotFrame.setIconImage(DACommons.DA_ICON.getImage());
        plotFrame.setMinimumSize(new Dimension(800, 300));
        // The plot window is sized from the owner's size at construction time, minus 100, then
        // capped; e.g. an owner of 1280x900 gives 1180x800, and the width is then capped to 1000,
        // giving 1000x800.
        int plotWidth = mother.getWidth() - 100;
        int plotHeight = mother.getHeight() - 100;
        if (plotWidth > 1000) {
            plotWidth = 1000;
        }
        if (plotHeight > 800) {
            plotHeight = 800;
        }
        plotFrame.setBounds(20, 20, plotWidth, plotHeight);

        this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Analysis Results"));

        tabPane = new JTabbedPane(JTabbedPane.TOP);

        avgCtTableModel = new AvgCtTableModel();
        // The renderer overrides only the display text of sample cells, showing mean plus-minus
        // deviation; the model's getValueAt still returns only the trimmed mean, which is what
        // sorting and other readers see.
        avgCtTable = new DATable(avgCtTableModel) {
            @Override
            public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
                // A new renderer is built for every cell lookup, so no renderer state carries over
                // between cells.
                return new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value,
                                                                   boolean isSelected, boolean hasFocus, int row, int column) {

                        // The super call configures the default look first; the code after it only
                        // adjusts the background and, for sample columns, the text.
                        Component tableCellRendererComponent = super.getTableCellRendererComponent(
                                table, value, isSelected, hasFocus, row, column);
                        // Selected rows keep the default selection colour; otherwise odd view rows
                        // are shaded and even rows are white, giving alternating stripes that
                        // follow the visible order, not the model order.
                        if (isSelected) {
                            tableCellRendererComponent.setBackground(super.getTableCellRendererComponent(
                                    table, value, isSelected, hasFocus, row, column).getBackground());

                        } else if (row % 2 == 1) {
                            tableCellRendererComponent.setBackground(DACommons.SHADED_CELL_COLOR);
                        } else {
                            tableCellRendererComponent.setBackground(Color.white);
                        }

                        // View indexes are converted to model indexes because columns may be
                        // reordered and rows sorted; model columns 0 and 1 are assay name and
                        // type, and column k maps to included sample k-2.
                        int modelColumn = table.convertColumnIndexToModel(column);
                        if (modelColumn > 1 &&
                                currentStudy.status != DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {

                            // The row lookup uses includedAssays.toArray() in the same order as
                            // AvgCtTableModel.getValueAt, so renderer text and model value
                            // describe the same assay only while both read the collection in one
                            // iteration order.
                            Assay assay = (Assay) currentStudy.includedAssays.toArray()[table.convertRowIndexToModel(row)];
                            AssaySampleEntity entity =
                                    currentStudy.names2entity.get(assay.name +
                                            ((IndividualSample) currentStudy.getIncludedSamples().toArray()[modelColumn - 2]).name);

                            // A missing or filtered entity leaves the text set by the default
                            // renderer, which is empty because the model returns null for it.
                            if (entity != null && !entity.isFiltered) {
                                this.setText(MathUtil.trimDoubleTo4(entity.averageCT) +
                                        " \u00b1 " +
                                        MathUtil.trimDoubleTo4(entity.stdevCT));
                            }
                        }

                        return tableCellRendererComponent;
                    }
                };
            }
        };

        // Auto-resize is turned off so the minimum and preferred widths set in resetTable are kept
        // and the scroll pane scrolls horizontally when there are many samples.
        avgCtTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tabPane.addTab("Average C\u0442", new JScrollPane(avgCtTable));


        dCtTableModel = new DCtTableModel();
        // Same renderer scheme as the average table, but the text shows dCT plus-minus stdevDCT;
        // it likewise relies on the model and renderer indexing the same collections in the same
        // order.
        dCtTable = new DATable(dCtTableModel) {
            @Override
            public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
                return new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value,
                                                                   boolean isSelected, boolean hasFocus, int row, int column) {

                        Component tableCellRendererComponent = super.getTableCellRendererComponent(
                                table, value, isSelected, hasFocus, row, column);
                        if (isSelected) {
                            tableCellRendererComponent.setBackground(super.getTableCellRendererComponent(
                                    table, value, isSelected, hasFocus, row, column).getBackground());

                        } else if (row % 2 == 1) {
                            tableCellRendererComponent.setBackground(DACommons.SHADED_CELL_COLOR);
                        } else {
                            tableCellRendererComponent.setBackground(Color.white);
                        }

                        // Sample columns start at model index 2; when the status is NOT_CALCULATED
                        // the text is left as the model's null value.
                        int modelColumn = table.convertColumnIndexToModel(column);
                        if (modelColumn > 1 &&
                                currentStudy.status != DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {

                            Assay assay = (Assay) currentStudy.includedAssays.toArray()[table.convertRowIndexToModel(row)];
                            AssaySampleEntity entity =
                                    currentStudy.names2entity.get(assay.name +
                                            ((IndividualSample) currentStudy.getIncludedSamples().toArray()[modelColumn - 2]).name);

                            if (entity != null && !entity.isFiltered) {
                                this.setText(MathUtil.trimDoubleTo4(entity.dCT) +
                                        " \u00b1 " +
                                        MathUtil.trimDoubleTo4(entity.stdevDCT));
                            }
                        }

                        return tableCellRendererComponent;
                    }
                };
            }
        };

        dCtTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tabPane.addTab("\u0394C\u0442", new JScrollPane(dCtTable));


        rqTableModel = new RQTableModel();
        // This table uses the plain DATable renderer, so its cells show only the value from
        // RQTableModel, with no deviation part.
        rqTable = new DATable(rqTableModel);

        rqTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tabPane.addTab("<html>2<sup>-\u0394C\u0442</sup></html>", new JScrollPane(rqTable));

        fcPanel = new FCPanel(mother);
        tabPane.addTab("Fold Change (RQ)", fcPanel);

        add(tabPane, BorderLayout.CENTER);

        // Adds the plot button bar at the bottom; the buttons start disabled until
        // updatePlotButtonsAndDisplayedPlot enables them for a study.
        createPlotsPanel();

        // Plot builders are created once and reused; each getPlot call produces the content for
        // the current study.
        volcanoPlot = new VolcanoPlot(mother);
        scatterPlot = new ScatterPlot();
        rqPlot = new RQPlot(mother);
        boxPlot = new BoxPlot(mother);
        heatMap = new HeatMap(mother);
    }

    /**
     * Builds two labelled toolbars: QC plots (box, signal correlation, scatter) and result plots
     * (heat map, RQ, volcano). Each button's action command must match a string tested in
     * actionPerformed or the button does nothing.
     */
    void createPlotsPanel() {

        boxPlotButton = new DAButton("Box Plot");
        boxPlotButton.setToolTipText("View box plot");
        boxPlotButton.setActionCommand("View box plot");
        boxPlotButton.addActionListener(this);
        // Disabled until a study is set; updatePlotButtonsAndDisplayedPlot decides each button's
        // state afterwards.
        boxPlotButton.setEnabled(false);

        rqPlotButton = new DAButton("RQ Plot");
        rqPlotButton.setToolTipText("View RQ plot");
        rqPlotButton.setActionCommand("View RQ plot");
        rqPlotButton.addActionListener(this);
        rqPlotButton.setEnabled(false);

        scatterPlotButton = new DAButton("Scatter Plot");
        scatterPlotButton.setToolTipText("View scatter plot");
        scatterPlotButton.setActionCommand("View scatter plot");
        scatterPlotButton.addActionListener(this);
        scatterPlotButton.setEnabled(false);

        heatMapButton = new DAButton("Heat Map");
        heatMapButton.setToolTipText("View heat map");
        heatMapButton.setActionCommand("View heat map");
        heatMapButton.addActionListener(this);
        heatMapButton.setEnabled(false);

        correlationPlotButton = new DAButton("Signal Correlation");
        correlationPlotButton.setToolTipText("View signal correlation");
        correlationPlotButton.setActionCommand("View signal correlation");
        correlationPlotButton.addActionListener(this);
        correlationPlotButton.setEnabled(false);

        volcanoPlotButton = new DAButton("   Volcano Plot   ");
        volcanoPlotButton.setToolTipText("View volcano plot");
        volcanoPlotButton.setActionCommand("View volcano plot");
        volcanoPlotButton.addActionListener(this);
        volcanoPlotButton.setEnabled(false);

        JToolBar qcBar = new JToolBar();
        qcBar.setFloatable(false);
        // GridLayout with one row and zero columns sizes all buttons in the bar equally, with a 10
        // pixel horizontal gap.
        qcBar.setLayout(new GridLayout(1, 0, 10, 0));

        qcBar.add(boxPlotButton);

        qcBar.add(correlationPlotButton);

        qcBar.add(scatterPlotButton);

        JToolBar graphicResultsBar = new JToolBar();
        graphicResultsBar.setFloatable(false);
        graphicResultsBar.setLayout(new GridLayout(1, 0, 10, 0));


        graphicResultsBar.add(heatMapButton);

        graphicResultsBar.add(rqPlotButton);

        graphicResultsBar.add(volcanoPlotButton);


        // The two labelled groups share the south area equally in a one-row, two-column grid.
        JPanel panel = new JPanel(new GridLayout(1, 2));

        JPanel qcPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        qcPanel.add(new JLabel("QC Plots: "));
        qcPanel.add(qcBar);

        panel.add(qcPanel);

        JPanel graphicResultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        graphicResultsPanel.add(new JLabel("Graphic Results: "));
        graphicResultsPanel.add(graphicResultsBar);

        panel.add(graphicResultsPanel);

        add(panel, BorderLayout.SOUTH);
    }

    /**
     * Must be called whenever the owner's current study is replaced. The field is assigned first
     * because each resetTable call makes its table ask the model, which reads currentStudy, for
     * its new column set.
     */
    public void setCurrentStudy() {
        currentStudy = mother.currentStudy;
        resetTable(avgCtTableModel, avgCtTable);
        resetTable(dCtTableModel, dCtTable);
        resetTable(rqTableModel, rqTable);
        // The fold-change panel reads the study from the same owner, so it is reset in the same
        // step.
        fcPanel.setCurrentStudy();

        // Re-evaluates which plot buttons apply to the new study and rebuilds any plot already on
        // screen.
        updatePlotButtonsAndDisplayedPlot();
        updateUI();
    }

    /**
     * Rebuilds the columns after the study's sample set may have changed, then sets widths: 180
     * pixels minimum for the assay column, 100 for type, 120 for each sample, and a preferred
     * width from the header text.
     */
    private void resetTable(TableModel model, JTable table) {
        ((AbstractTableModel) model).fireTableStructureChanged();
        JTableHeader tableHeader = table.getTableHeader();
        int otherMinWidth = 120;
        int columnCount = tableHeader.getColumnModel().getColumnCount();
        // The models report either 0 columns (no study) or at least 2 (assay and type), so column
        // 1 exists whenever this branch runs.
        if (columnCount > 0) {
            tableHeader.getColumnModel().getColumn(0).setMinWidth(180);
            tableHeader.getColumnModel().getColumn(1).setMinWidth(100);
            for (int i = 2; i < columnCount; i++) {
                tableHeader.getColumnModel().getColumn(i).setMinWidth(otherMinWidth);
            }

            // Preferred width follows the header label; because it is applied after the minimum,
            // Swing keeps whichever of the two is larger.
            for (int i = 0; i < tableHeader.getColumnModel().getColumnCount(); i++) {
                tableHeader.getColumnModel().getColumn(i).setPreferredWidth(getSuggestedWidth(table, i));
            }
        }

        // The header is given the table's full preferred width and a fixed height of 25 so the
        // header row scrolls in line with the wide table.
        tableHeader.setPreferredSize(new Dimension(table.getPreferredSize().width, 25));
        tableHeader.revalidate();
    }

    /**
     * Measures the header text with the default font of a fresh JLabel and adds 10 pixels of
     * padding; e.g. a header measuring 64 pixels yields 74. The header value is cast to String,
     * which holds for these models because getColumnName returns strings.
     */
    int getSuggestedWidth(JTable table, final int index) {
        String headerValue = (String) table.getColumnModel().getColumn(index).getHeaderValue();
        JLabel label = new JLabel(headerValue);
        return SwingUtilities.computeStringWidth(label.getFontMetrics(label.getFont()), headerValue) + 10;
    }

    /**
     * Refreshes an open plot window after results change, but only for the volcano, RQ and
     * heat-map plots; other open plots keep their current content.
     */
    public void updateResultPlotDisplaying() {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Nothing is built when the window is hidden; the next button press builds the
                // plot fresh.
                if (plotFrame.isShowing()) {
                    mother.setHourGlassCursor();
                    // The title is the only record of which plot is shown, so these strings must
                    // match the titles set in actionPerformed exactly.
                    String title = plotFrame.getTitle();
                    if (title.equals("Volcano Plot")) {
                        plotFrame.setContentPane(volcanoPlot.getPlot(currentStudy));
                    } else if (title.equals("RQ Plot")) {
                        plotFrame.setContentPane(rqPlot.getPlot(currentStudy));
                    } else if (title.equals("Heat Map")) {
                        plotFrame.setContentPane(heatMap.getPlot(currentStudy));
                    }
                    plotFrame.validate();
                    mother.setNormalCursor();
                }
            }
        });

    }

    /**
     * Refreshes cell values without rebuilding columns, so it assumes the included samples are
     * unchanged since the last setCurrentStudy; a change in the sample set needs setCurrentStudy
     * instead.
     */
    public void updateResults() {

        mother.setHourGlassCursor();

        // Each table re-reads getValueAt, which now may return values instead of null once the
        // status is no longer NOT_CALCULATED.
        avgCtTableModel.fireTableDataChanged();

        dCtTableModel.fireTableDataChanged();

        rqTableModel.fireTableDataChanged();

        fcPanel.updateResults();

        // Status may have advanced (for example to FC_CALCULATED), so the button states and any
        // displayed plot are recomputed.
        updatePlotButtonsAndDisplayedPlot();
        mother.setNormalCursor();
    }

    /**
     * Resets every plot button to disabled, then enables each one from the study's group count and
     * analysis status, and finally rebuilds whichever plot the window is showing.
     */
    public void updatePlotButtonsAndDisplayedPlot() {
        // Clearing all buttons first means that with no study, or an earlier status, only the
        // rules below can turn a button back on.
        correlationPlotButton.setEnabled(false);
        scatterPlotButton.setEnabled(false);
        boxPlotButton.setEnabled(false);
        rqPlotButton.setEnabled(false);
        volcanoPlotButton.setEnabled(false);
        heatMapButton.setEnabled(false);
        // With a study present the box plot is always available.
        if (currentStudy != null) {
            boxPlotButton.setEnabled(true);

            // Signal correlation needs at least one group defined in name2group.
            if (currentStudy.name2group.size() > 0) {
                correlationPlotButton.setEnabled(true);
            }

            // Scatter plot and heat map need computed values, which exist once the status is past
            // NOT_CALCULATED.
            if (currentStudy.status != DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {
                scatterPlotButton.setEnabled(true);
                heatMapButton.setEnabled(true);
            }

            // RQ and volcano plots need fold changes, so they apply only at FC_CALCULATED.
            if (currentStudy.status == DACommons.ANALYSIS_STATUS.FC_CALCULATED) {
                // RQ plot is enabled with no groups or with two or more groups, but not with
                // exactly one; e.g. one group leaves it disabled.
                if (currentStudy.name2group.size() == 0 || currentStudy.name2group.size() > 1) {
                    rqPlotButton.setEnabled(true);
                }
                // Volcano plot needs at least two groups to compare.
                if (currentStudy.name2group.size() > 1) {
                    volcanoPlotButton.setEnabled(true);
                }
            }
        }

        // Deferred to the event thread; it covers all six plot titles, unlike
        // updateResultPlotDisplaying, so any open plot is rebuilt for the current study.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (plotFrame.isShowing()) {
                    String title = plotFrame.getTitle();
                    if (title.equals("Volcano Plot")) {
                        plotFrame.setContentPane(volcanoPlot.getPlot(currentStudy));
                    } else if (title.equals("Scatter Plot")) {
                        plotFrame.setContentPane(scatterPlot.getPlot(currentStudy));
                    } else if (title.equals("RQ Plot")) {
                        plotFrame.setContentPane(rqPlot.getPlot(currentStudy));
                    } else if (title.equals("Signal Correlation Plot")) {
                        plotFrame.setContentPane(SignalCorrelationPlot.getPlot(currentStudy));
                    } else if (title.equals("Box Plot")) {
                        plotFrame.setContentPane(boxPlot.getPlot(currentStudy));
                    } else if (title.equals("Heat Map")) {
                        plotFrame.setContentPane(heatMap.getPlot(currentStudy));
                    }
                    plotFrame.validate();
                }
            }
        });
    }

    /**
     * Builds the requested plot for the current study, puts it in the shared window, sets the
     * title that later refreshes rely on, and then shows the window.
     */
    @Override
    public void actionPerformed(ActionEvent event) {

        mother.setHourGlassCursor();
        // Stays false for an unrecognised command, so the window is not shown in that case.
        boolean toDisplay = false;
        if ("View volcano plot".equals(event.getActionCommand())) {
            plotFrame.setContentPane(volcanoPlot.getPlot(currentStudy));
            plotFrame.setTitle("Volcano Plot");
            toDisplay = true;
        } else if ("View scatter plot".equals(event.getActionCommand())) {
            plotFrame.setContentPane(scatterPlot.getPlot(currentStudy));
            plotFrame.setTitle("Scatter Plot");
            toDisplay = true;
        } else if ("View RQ plot".equals(event.getActionCommand())) {
            // Before the RQ plot is built, SignalCorrelationPlot.getPlot is called with null; the
            // signal-correlation branch below makes the same null call on rqPlot in return.
            SignalCorrelationPlot.getPlot(null);
            plotFrame.setContentPane(rqPlot.getPlot(currentStudy));
            plotFrame.setTitle("RQ Plot");
            toDisplay = true;
        } else if ("View signal correlation".equals(event.getActionCommand())) {
            rqPlot.getPlot(null);
            plotFrame.setContentPane(SignalCorrelationPlot.getPlot(currentStudy));
            plotFrame.setTitle("Signal Correlation Plot");
            toDisplay = true;
        } else if ("View box plot".equals(event.getActionCommand())) {
            plotFrame.setContentPane(boxPlot.getPlot(currentStudy));
            plotFrame.setTitle("Box Plot");
            toDisplay = true;
        } else if ("View heat map".equals(event.getActionCommand())) {
            plotFrame.setContentPane(heatMap.getPlot(currentStudy));
            plotFrame.setTitle("Heat Map");
            toDisplay = true;
        }

        // setVisible is called again even if the window is already open, after its content has
        // been replaced.
        if (toDisplay) {
            plotFrame.setVisible(true);
        }

        mother.setNormalCursor();
    }

    //AVERAGE_CT, otherwise DELTA_CT
    public void dumpCT_DCT_Table(int tableID, PrintWriter pw, String exportDeliminator) {
        // Writes the analysis settings, then a header row, then one line per included assay with a
        // value and deviation pair per included sample. tableID equal to ExportDialog.AVERAGE_CT
        // selects averageCT and stdevCT; any other value selects dCT and stdevDCT.
        pw.println(currentStudy.dumpAnalysisSettings());

        // Two header columns per sample plus assay and type; e.g. 3 samples give 8 columns.
        String[] tableHeader = new String[currentStudy.getIncludedSamples().size() * 2 + 2];
        tableHeader[0] = "Assay";
        tableHeader[1] = "Type";

        // Suffix tells which measure each value column holds; any tableID other than AVERAGE_CT is
        // labelled as DCT.
        String str = " (DCT)";
        if (tableID == ExportDialog.AVERAGE_CT)
            str = " (CT)";

        for (int i = 0; i < currentStudy.getIncludedSamples().size(); i++) {
            IndividualSample ss = (IndividualSample) currentStudy.getIncludedSamples().toArray()[i];
            // Sample i fills columns 2i+2 and 2i+3; e.g. i=0 uses 2 and 3, and i=1 uses 4 and 5.
            tableHeader[(i + 1) * 2] = ss.name + str;
            tableHeader[(i + 1) * 2 + 1] = ss.name + " (STDEV)";
        }
        pw.println(StringUtils.join(tableHeader, exportDeliminator));

        for (int i = 0; i < currentStudy.includedAssays.size(); i++) {
            Assay assay = (Assay) currentStudy.includedAssays.toArray()[i];
            pw.print(assay.name + exportDeliminator + assay.type +
                    exportDeliminator);
            for (int j = 0; j < currentStudy.getIncludedSamples().size(); j++) {
                IndividualSample ss = (IndividualSample) currentStudy.getIncludedSamples().toArray()[j];
                AssaySampleEntity entity =
                        currentStudy.names2entity.get(assay.name + ss.name);
                // Values are written with four decimals through String.format, which follows the
                // default locale's decimal separator.
                if (entity != null && !entity.isFiltered) {
                    if (tableID == ExportDialog.AVERAGE_CT) {
                        pw.print(String.format("%.4f", entity.averageCT) +
                                exportDeliminator +
                                String.format("%.4f", entity.stdevCT));
                    } else {

                        pw.print(String.format("%.4f", entity.dCT) +
                                exportDeliminator +
                                String.format("%.4f", entity.stdevDCT));
                    }
                } else {
                    // A missing or filtered entity still writes two empty fields with a delimiter
                    // between them, so later columns stay aligned with the header.
                    pw.print("" + exportDeliminator + "");
                }
                // The delimiter goes only between sample pairs, so a line never ends with a
                // trailing delimiter.
                if (j < currentStudy.getIncludedSamples().size() - 1) {
                    pw.print(exportDeliminator);
                }
            }
            pw.println();
        }

    }

    //AVERAGE_CT, otherwise DELTA_CT
    public void dumpCT_DCT_TableInWorksheet(int tableID, Workbook hwb, String sheetName) {
        // Writes the same table as dumpCT_DCT_Table into a new sheet named sheetName. Sheet
        // creation can fail if the workbook already has a sheet with that name.
        Sheet sheet = hwb.createSheet(sheetName);

        Row row = null;
        Cell cell = null;

        int rowcount = 0, cellcount = 0;

        // The settings block is written first, and its returned row count decides where the table
        // starts.
        rowcount = currentStudy.dumpAnalysisSettingsInWorksheet(sheet);

        // The header row goes two rows past the returned value; e.g. a return of 5 puts the header
        // on row 7 and the first assay on row 8.
        rowcount = rowcount + 2;
        row = sheet.createRow((short) rowcount);

        rowcount++;
        cellcount = 0;

        cell = row.createCell(cellcount++);
        cell.setCellValue("Assay");

        cell = row.createCell(cellcount++);
        cell.setCellValue("Type");

        String str = " (DCT)";
        if (tableID == ExportDialog.AVERAGE_CT)
            str = " (CT)";

        // Each sample contributes a value header and a STDEV header, in the same order as the data
        // cells below.
        for (IndividualSample ss : currentStudy.getIncludedSamples()) {
            cell = row.createCell(cellcount++);
            cell.setCellValue(ss.name + str);

            cell = row.createCell(cellcount++);
            cell.setCellValue(ss.name + " (STDEV)");
        }

        for (Assay assay : currentStudy.includedAssays){
            row = sheet.createRow((short) rowcount++);
            cellcount = 0;

            cell = row.createCell(cellcount++);
            cell.setCellValue(assay.name);

            cell = row.createCell(cellcount++);
            cell.setCellValue(assay.type.toString());

            for (IndividualSample ss : currentStudy.getIncludedSamples()) {
                AssaySampleEntity entity =
                        currentStudy.names2entity.get(assay.name + ss.name);
                // Both cells are created even when the entity is missing or filtered, leaving them
                // blank so the columns stay aligned.
                Cell c1 = row.createCell(cellcount++);
                Cell c2 = row.createCell(cellcount++);
                // Numbers are trimmed to four places by MathUtil and stored as cell values rather
                // than formatted text.
                if (entity != null && !entity.isFiltered) {
                    if (tableID == ExportDialog.AVERAGE_CT) {
                        c1.setCellValue(MathUtil.trimDoubleTo4(entity.averageCT));
                        c2.setCellValue(MathUtil.trimDoubleTo4(entity.stdevCT));

                    } else {
                        c1.setCellValue(MathUtil.trimDoubleTo4(entity.dCT));
                        c2.setCellValue(MathUtil.trimDoubleTo4(entity.stdevDCT));
                    }
                }
            }
        }
    }

    /**
     * Writes the settings, then a header of assay, type and one column per included sample, then
     * one line per assay holding two2minusDCT with eight decimals, or an empty field when the
     * entity is missing or filtered.
     */
    public void dump_2toMinusDCT_Table(PrintWriter pw, String exportDeliminator) {
        pw.println(currentStudy.dumpAnalysisSettings());

        // One column per sample plus assay and type; e.g. 3 samples give 5 columns.
        String[] tableHeader = new String[currentStudy.getIncludedSamples().size() + 2];
        tableHeader[0] = "Assay";
        tableHeader[1] = "Type";

        for (int i = 2; i < tableHeader.length; i++) {
            // Header index i maps to sample i-2, the same mapping the table models use.
            tableHeader[i] = ((IndividualSample) currentStudy.getIncludedSamples().toArray()[i - 2]).name;
        }
        pw.println(StringUtils.join(tableHeader, exportDeliminator));

        for (int i = 0; i < currentStudy.includedAssays.size(); i++) {
            Assay assay = (Assay) currentStudy.includedAssays.toArray()[i];
            pw.print(assay.name + exportDeliminator + assay.type +
                    exportDeliminator);
            // The loop runs over header positions so each value lines up with its sample header.
            for (int j = 2; j < tableHeader.length; j++) {
                IndividualSample ss = (IndividualSample) currentStudy.getIncludedSamples().toArray()[j - 2];
                AssaySampleEntity entity =
                        currentStudy.names2entity.get(assay.name + ss.name);
                // Empty by default so that missing or filtered entries still take a field.
                String dctStr = "";
                if (entity != null
                        && !entity.isFiltered) {
                    dctStr = String.format("%.8f", entity.two2minusDCT);
                }
                pw.print(dctStr);
                // No delimiter after the last sample, so line length matches the header.
                if (j < tableHeader.length - 1) {
                    pw.print(exportDeliminator);
                }
            }
            pw.println();
        }

    }

    /**
     * Writes the two2minusDCT table into a new sheet: the settings first, the header two rows past
     * the settings block, then one row per included assay.
     */
    public void dump_2toMinusDCT_TableInWorksheet(Workbook hwb, String sheetName) {
        Sheet sheet = hwb.createSheet(sheetName);

        Row row = null;
        Cell cell = null;

        int rowcount = 0, cellcount = 0;

        // As in dumpCT_DCT_TableInWorksheet, the returned count positions the header; e.g. 5 puts
        // the header on row 7.
        rowcount = currentStudy.dumpAnalysisSettingsInWorksheet(sheet);

        rowcount = rowcount + 2;
        row = sheet.createRow((short) rowcount);

        rowcount++;
        cellcount = 0;

        cell = row.createCell(cellcount++);
        cell.setCellValue("Assay");

        cell = row.createCell(cellcount++);
        cell.setCellValue("Type");

        for (IndividualSample ss : currentStudy.getIncludedSamples()) {
            cell = row.createCell(cellcount++);
            cell.setCellValue(ss.name);
        }

        for (Assay assay : currentStudy.includedAssays) {
            row = sheet.createRow((short) rowcount++);
            cellcount = 0;

            cell = row.createCell(cellcount++);
            cell.setCellValue(assay.name);

            cell = row.createCell(cellcount++);
            cell.setCellValue(assay.type.toString());

            for (IndividualSample ss : currentStudy.getIncludedSamples()) {
                AssaySampleEntity entity =
                        currentStudy.names2entity.get(assay.name + ss.name);
                // The cell is created even without a usable entity, leaving it blank so later
                // samples stay in their own columns.
                Cell c1 = row.createCell(cellcount++);
                if (entity != null && !entity.isFiltered) {
                    c1.setCellValue(MathUtil.trimDoubleTo8(entity.two2minusDCT));
                }
            }
        }

    }

    /**
     * Supplies the average-Ct tab: assay name, assay type, then one column per included sample
     * holding averageCT trimmed to four places. Its display text is extended by the renderer in
     * the constructor.
     */
    class AvgCtTableModel extends AbstractTableModel {
        private String column0 = "Assay";
        private String column1 = "Type";

        @Override
        public int getRowCount() {
            // Reporting zero rows and columns with no study keeps the table from calling
            // getValueAt or getColumnName while currentStudy is null.
            if (currentStudy == null) {
                return 0;
            } else {
                return currentStudy.includedAssays.size();
            }
        }

        @Override
        public int getColumnCount() {
            if (currentStudy == null) {
                return 0;
            } else {
                // Two fixed columns plus one per included sample; e.g. 4 samples give 6 columns.
                return currentStudy.getIncludedSamples().size() + 2;
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return column0;
            } else if (column == 1) {
                return column1;
            }

            // Column k shows the name of included sample k-2, in the collection's iteration order,
            // which the renderers and exports also follow.
            return ((IndividualSample) currentStudy.getIncludedSamples().toArray()[column - 2]).name;
        }


        @Override
        public Class getColumnClass(int column) {

            if (column == 0) {
                return (String.class);
            } else if (column == 1) {
                return (DACommons.ASSAY_TYPE.class);
            }

            return (Double.class);
        }

        @Override
        public Object getValueAt(int row, int column) {
            Assay assay = (Assay) currentStudy.includedAssays.toArray()[row];
            if (column == 0) {
                return assay.name;
            } else if (column == 1) {
                return assay.type;
            }

            // Before calculation, sample cells are null so the table shows them blank while assay
            // name and type still display.
            if (currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {
                return null;
            }

            IndividualSample sample = (IndividualSample) currentStudy.
                    getIncludedSamples().toArray()[column - 2];

            AssaySampleEntity entity =
                    currentStudy.names2entity.get(assay.name + sample.name);
            // Filtered or missing combinations return null and so show blank.
            if (entity != null && !entity.isFiltered) {
                return
                        MathUtil.trimDoubleTo4(entity.averageCT);
            }

            return null;
        }
    }

    /**
     * Supplies the dCT tab with the same row, column and null rules as AvgCtTableModel, returning
     * dCT trimmed to four places.
     */
    class DCtTableModel extends AbstractTableModel {
        private String column0 = "Assay";
        private String column1 = "Type";

        @Override
        public int getRowCount() {
            if (currentStudy == null) {
                return 0;
            } else {
                return currentStudy.includedAssays.size();
            }
        }

        @Override
        public int getColumnCount() {
            if (currentStudy == null) {
                return 0;
            } else {
                return currentStudy.getIncludedSamples().size() + 2;
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return column0;
            } else if (column == 1) {
                return column1;
            }

            return ((IndividualSample) currentStudy.getIncludedSamples().toArray()[column - 2]).name;
        }


        @Override
        public Class getColumnClass(int column) {

            if (column == 0) {
                return (String.class);
            } else if (column == 1) {
                return (DACommons.ASSAY_TYPE.class);
            }

            return (Double.class);
        }

        @Override
        public Object getValueAt(int row, int column) {
            Assay assay = (Assay) currentStudy.includedAssays.toArray()[row];
            if (column == 0) {
                return assay.name;
            } else if (column == 1) {
                return assay.type;
            }

            if (currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {
                return null;
            }

            IndividualSample sample = (IndividualSample) currentStudy.
                    getIncludedSamples().toArray()[column - 2];

            AssaySampleEntity entity =
                    currentStudy.names2entity.get(assay.name + sample.name);
            if (entity != null && !entity.isFiltered) {
                return
                        MathUtil.trimDoubleTo4(entity.dCT);
            }

            return null;
        }
    }

    /**
     * Supplies the two2minusDCT tab with the same row, column and null rules as AvgCtTableModel;
     * it has no custom renderer, so its cells show only this value.
     */
    class RQTableModel extends AbstractTableModel {
        private String column0 = "Assay";
        private String column1 = "Type";

        @Override
        public int getRowCount() {
            if (currentStudy == null) {
                return 0;
            } else {
                return currentStudy.includedAssays.size();
            }
        }

        @Override
        public int getColumnCount() {
            if (currentStudy == null) {
                return 0;
            } else {
                return currentStudy.getIncludedSamples().size() + 2;
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return column0;
            } else if (column == 1) {
                return column1;
            }

            return ((IndividualSample) currentStudy.getIncludedSamples().toArray()[column - 2]).name;
        }


        @Override
        public Class getColumnClass(int column) {

            if (column == 0) {
                return (String.class);
            } else if (column == 1) {
                return (DACommons.ASSAY_TYPE.class);
            }

            return (Double.class);
        }

        @Override
        public Object getValueAt(int row, int column) {
            Assay assay = (Assay) currentStudy.includedAssays.toArray()[row];
            if (column == 0) {
                return assay.name;
            } else if (column == 1) {
                return assay.type;
            }

            if (currentStudy.status == DACommons.ANALYSIS_STATUS.NOT_CALCULATED) {
                return null;
            }

            IndividualSample sample = (IndividualSample) currentStudy.
                    getIncludedSamples().toArray()[column - 2];

            AssaySampleEntity entity =
                    currentStudy.names2entity.get(assay.name + sample.name);
            if (entity != null && !entity.isFiltered) {
                // Trimmed to eight places rather than four, matching the eight decimals used by
                // both two2minusDCT exports.
                return
                        MathUtil.trimDoubleTo8(entity.two2minusDCT);
            }

            return null;
        }
    }
}
