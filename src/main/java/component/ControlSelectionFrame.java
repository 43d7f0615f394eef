/*
 * Builds a window that plots, for each non-target assay of the parent frame's current study, the
 * average Cт of every included sample as one line, next to a table where those assays can be
 * ticked as normalization controls. updateData rebuilds the shared candidateCtrls list and the
 * chart dataset from mother.currentStudy; the table model reads the same list, so table model row
 * i is candidate i. Ticking a box edits the study's selectedCtrls and the assay's type, then
 * resets the study's analysis status and refreshes the parent's results and design panels.
 * Clicking a chart point or legend entry selects the matching table row.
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
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;

import util.DAButton;
import util.DAChartPanel;
import util.DACommons;
import util.JCheckBoxRenderer;
import util.MathUtil;

/**
 * Frame that allows users to examine selected candidate control genes
 *
 */

public class ControlSelectionFrame extends JFrame implements ChartMouseListener
{
  /**
   * Parent frame that supplies currentStudy and the results and design panels refreshed after a
   * control is ticked or unticked.
   */
  private DataAssistFrame mother;
  /**
   * Non-target assays of the current study, in study.includedAssays order; cleared and refilled by
   * each updateData call and read by index in the table model.
   */
  List <Assay> candidateCtrls = new ArrayList<Assay>();
  /**
   * One series per candidate keyed by the Assay object itself, with one category per included
   * sample name; the chart is built once on this instance, so updates clear and refill it.
   */
  final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
  JFreeChart chart;
  public ChartPanel chartPanel;
  JTable controlTable;
  ControlTableModel controlTableModel;
  JSplitPane splitPane;
  
  public ControlSelectionFrame(DataAssistFrame mother)
  {
    super("Control Selection");
    this.mother = mother;
    this.setIconImage(DACommons.DA_ICON.getImage());  
    setMinimumSize(new Dimension(800, 500));
    // The window is 50 pixels narrower and 100 pixels shorter than the parent, capped at 1200x800;
    // a 1400x900 parent gives 1200x800, and a 1000x700 parent gives 950x600.
    int w = mother.getWidth() - 50;
    int h = mother.getHeight() - 100;
    if (w > 1200) w = 1200;
    if (h > 800) h = 800;
    setBounds(20, 20, w, h);

    chart = createChart(dataset);
    chartPanel = new DAChartPanel(chart);
    chartPanel.addChartMouseListener(this);    
   
    // The legend entries are clickable in chartMouseClicked, so they stay visible under the plot.
    chart.getLegend().setPosition(RectangleEdge.BOTTOM);
    
    JScrollPane sp = new JScrollPane(chartPanel);
    sp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                  "Cт Plot"));
    controlTableModel = new ControlTableModel();
    controlTable = new JTable(controlTableModel)
    {
      protected JTableHeader createDefaultTableHeader()
      {
        return new JTableHeader(columnModel) 
        {
          public String getToolTipText(MouseEvent e)
          {
            // The mouse x is mapped to a view column and then to its model index, so the Score
            // text stays on column 2 and the checkbox text on column 3.
            int index = columnModel.getColumnIndexAtX(e.getPoint().x);
            int realIndex = columnModel.getColumn(index).getModelIndex();
            if (realIndex == 2)
              return ("<html>Gene with the lowest score has the most stable expression.<br>" +
                      "If only 2 control genes are specified, their scores will be the same.</html>");
            if (realIndex == 3)
              return ("<html>Check the box to select a gene to use as the endgogenous control.<br>" +
                      "You may select one or more control gene to use for data normalization.</html>");
            return null;
          }
        };
      }
    };
    
    // The default sorter only alternates between ascending and descending. This override makes a
    // click on a column already sorted descending clear the sort instead, so the cycle is
    // ascending, descending, unsorted.
    controlTable.setRowSorter(new TableRowSorter<TableModel>(controlTableModel)
    {
      public void toggleSortOrder(int column)
      {
        boolean sorted = false;
        if (column >= 0 && column < this.getModelWrapper().getColumnCount() && isSortable(column))
        {
          List keys = new ArrayList(getSortKeys());
          if (keys.isEmpty() == false)
          {
            RowSorter.SortKey key = (RowSorter.SortKey) keys.get(0);
            if (key.getColumn()== column && key.getSortOrder() == SortOrder.DESCENDING)
            {
              // Null sort keys put rows back in model order, which is candidateCtrls order.
              this.setSortKeys(null);
              sorted = true;
            }
          }
        }
        if( sorted == false) super.toggleSortOrder(column);
      }
    });
    // Stripes rows by view row parity and draws column 0 as a colour swatch in place of its
    // placeholder text.
    DefaultTableCellRenderer shadedTextCellRenderer = new DefaultTableCellRenderer() 
    {      
      public Component getTableCellRendererComponent
         (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) 
      {            
        Component cellComp = super.getTableCellRendererComponent(table, value,isSelected,hasFocus,row,column);
        // When the row is selected, the background from the default renderer is kept, which is the
        // table's selection colour, instead of the stripe colour.
        if (isSelected)
          cellComp.setBackground((super.getTableCellRendererComponent(table, value,isSelected,hasFocus,row,column)).getBackground());
        else if (row % 2 == 1)
          cellComp.setBackground(DACommons.SHADED_CELL_COLOR);
        else
          cellComp.setBackground(Color.white);
        if (column == 0)
        {
          // A new label is returned for the swatch, with a 3-pixel border in the row background
          // colour so the coloured area sits inset within the cell.
          JLabel colorLabel = new JLabel();
          colorLabel.setOpaque(true);
          colorLabel.setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, cellComp.getBackground()));
          // The view row is converted to the model row, so the swatch colour follows the assay
          // when the table is sorted. It uses the same modulo-over-GROUP_PAINTS rule as the series
          // colours in updateData.
          int rownum = controlTable.convertRowIndexToModel(row);
          colorLabel.setBackground((Color)BoxPlot.GROUP_PAINTS[rownum % BoxPlot.GROUP_PAINTS.length]);
          return colorLabel;
        }
        return cellComp;
      }
      public int getHorizontalAlignment() 
      { 
        return SwingConstants.LEFT; 
      }      
     };
    
    controlTable.getColumnModel().getColumn(0).setCellRenderer(shadedTextCellRenderer);
    controlTable.getColumnModel().getColumn(1).setCellRenderer(shadedTextCellRenderer);
    controlTable.getColumnModel().getColumn(2).setCellRenderer(shadedTextCellRenderer);
    // Column 3 holds Boolean values and is the only editable column, so it gets a checkbox
    // renderer.
    controlTable.getColumnModel().getColumn(3).setCellRenderer(new JCheckBoxRenderer());

    controlTable.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(10);
    controlTable.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(150);
    controlTable.getTableHeader().getColumnModel().getColumn(2).setPreferredWidth(60);
    controlTable.getTableHeader().getColumnModel().getColumn(3).setPreferredWidth(10);
    controlTable.getTableHeader().setReorderingAllowed(false);//no column reordering by user
        
    splitPane = new JSplitPane();
    splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setLeftComponent(sp);
    JPanel tablePane = new JPanel(new BorderLayout());
    tablePane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                         "Control Selection"));
    tablePane.add(new JScrollPane(controlTable),BorderLayout.CENTER);
    
    JButton okButton = new DAButton("OK");
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
      }
    });
    
    JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPane.add(okButton);
    tablePane.add(buttonPane, BorderLayout.SOUTH);
    
    splitPane.setRightComponent(tablePane);

    splitPane.addComponentListener(new ComponentAdapter() 
    {
      public void componentResized(ComponentEvent e) 
      {
        // The divider is reset on every resize, so the chart always takes 78% of the split pane's
        // width.
        splitPane.setDividerLocation(0.78);
      }
    });

    Container cp = this.getContentPane();  
    cp.setLayout(new BorderLayout(10, 10));
    cp.add(splitPane, BorderLayout.CENTER);
  }
  
  /**
   * refresh the display for the current selected study 
   */
  public void updateData()
  {
    // The study is read from the parent at call time. The list and dataset are cleared first, so
    // stale assays never remain, whether or not a study is set.
    Study study = mother.currentStudy;
    candidateCtrls.clear(); 
    dataset.clear();
    // With no study, the chart shows a message and the table empties, because getRowCount returns
    // 0 when currentStudy is null.
    if (study == null) 
    {
      chart.getPlot().setNoDataMessage("No study is selected");
      controlTableModel.fireTableDataChanged();
      chart.setTitle(new TextTitle("Control Plot"));
      ((DAChartPanel)chartPanel).setFileNameForSaving("");
      return;
    }
    
    //retrieve candidate control information
    for (Assay assay : study.includedAssays)
    {
      // Every included assay whose type is not TARGET counts as a candidate, including those
      // already selected as controls.
      if (assay.type != DACommons.ASSAY_TYPE.TARGET)
        candidateCtrls.add(assay);
    }
    // With no candidates the loops below add nothing, so the plot shows this message.
    if (candidateCtrls.isEmpty())
    {
      chart.getPlot().setNoDataMessage("No control is specified");
    }
  
    for (Assay ctrl : candidateCtrls)
    { 
      for (IndividualSample sample : study.getIncludedSamples())
      {
        // Entities are looked up by the assay name joined directly to the sample name.
        AssaySampleEntity ase = study.names2entity.get(ctrl.name + sample.name);
        // A null value keeps the category in the series but leaves a gap in that assay's line for
        // missing or filtered entities.
        if (ase == null || ase.isFiltered)
          dataset.addValue(null, ctrl, sample.name);
        else
          dataset.addValue(ase.averageCT, ctrl, sample.name);
      }
    }
    // Series i gets GROUP_PAINTS[i % length]; with 3 paints, the fourth series reuses the first
    // colour.
    CategoryItemRenderer renderer = ((CategoryPlot)(chart.getPlot())).getRenderer();
    for (int i = 0; i < dataset.getRowCount(); i++)
      renderer.setSeriesPaint(i, BoxPlot.GROUP_PAINTS[i % BoxPlot.GROUP_PAINTS.length]);

    ((DAChartPanel)chartPanel).setFileNameForSaving(mother.currentStudy.name+" Control Plot");
    chart.setTitle(new TextTitle("Control Plot (Study: "+study +")\n"));
    
    // The width grows 20 pixels per sample and the height 5 pixels per candidate above 700; 40
    // samples and 3 controls give 800x715. The scroll pane scrolls when this exceeds the visible
    // area.
    chartPanel.setPreferredSize(new Dimension(dataset.getColumnCount() * 20,700 + (candidateCtrls.size() * 5)));
    chartPanel.updateUI();
    
    // The table is refreshed last, after candidateCtrls is complete, because the model reads rows
    // straight from that list.
    controlTableModel.fireTableDataChanged();
    controlTable.repaint();
  }
    
  private JFreeChart createChart(CategoryDataset dataset) 
  {
    // The empty title is replaced in updateData. The flags turn on the legend and tooltips and
    // leave URLs off.
    JFreeChart chart = ChartFactory.createLineChart(
            "","","Cт", dataset, PlotOrientation.VERTICAL, true, true, false);
    chart.setBackgroundPaint(Color.white);
    chart.getTitle().setPosition(RectangleEdge.BOTTOM);
    
    CategoryPlot plot = (CategoryPlot) chart.getPlot();
    plot.setBackgroundPaint(Color.white);
    plot.setRangeGridlinePaint(Color.lightGray);
    
    plot.setNoDataMessageFont(DACommons.NO_DATA_MESSAGE_FONT); 

    NumberAxis valueAxis = (NumberAxis) plot.getRangeAxis();   
    valueAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
    // Cт values sit far from zero, so the axis range fits the data instead of stretching down to
    // 0.
    valueAxis.setAutoRangeIncludesZero(false);
    valueAxis.setAutoRange(true);
        
    CategoryAxis domainAxis = plot.getDomainAxis();
    domainAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
    // Sample names are rotated vertical so that many categories fit, and the near-zero margins
    // give the width to the data.
    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
    domainAxis.setLowerMargin(0.002);
    domainAxis.setUpperMargin(0.002);

    LineAndShapeRenderer renderer = (LineAndShapeRenderer)plot.getRenderer();
    renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator() 
    {
      // The row key is cast to Assay because updateData always uses Assay objects as series keys;
      // the assay's stability score is shown in parentheses only when it has been computed.
      public String generateToolTip(CategoryDataset dataset,int row,int column)
      {
        DefaultCategoryDataset defDataset = (DefaultCategoryDataset) dataset;
        Assay assay = (Assay)defDataset.getRowKey(row);
        Double stability = assay.stability;
        return "<html>Assay: "+defDataset.getRowKey(row) + (stability != null ? " (" + stability + ")" : "") + 
               "<br>Sample: "+defDataset.getColumnKey(column)+
               "<br>Cт : "+ MathUtil.trimDoubleTo4(defDataset.getValue(row,column).doubleValue()) + "</html>";
      }
    });
    renderer.setLegendItemLabelGenerator(new StandardCategorySeriesLabelGenerator()
    {
      public String generateLabel(CategoryDataset dataset,int row)
      {
        DefaultCategoryDataset defDataset = (DefaultCategoryDataset) dataset;
        Assay assay = (Assay)defDataset.getRowKey(row);
        Double stability = assay.stability;
        // The legend shows the assay name plus its stability score when present, so candidates can
        // be compared without the table.
        return  assay.name + (stability != null ? " (" + stability + ")" : "");
      }
    });
    renderer.setBaseShapesVisible(true);
    return chart;
  }
  
  //clicking on a data point or legend item highlights the assay in the control table
  public void chartMouseClicked(ChartMouseEvent e) 
  {
    ChartEntity entity = e.getEntity();
    // Only these exact classes are matched. Any other entity, including subclasses, or a click
    // where there is none clears the table selection.
    if (entity != null && entity.getClass() == CategoryItemEntity.class) 
    {
      CategoryItemEntity cidEntity = (CategoryItemEntity)entity;
      // The series key is the Assay placed in the dataset by updateData, which is the same object
      // held in candidateCtrls.
      Assay assay = (Assay)cidEntity.getRowKey();
      highlightAssay(assay);
    }
    else if (entity != null && entity.getClass() == LegendItemEntity.class)
    {
      LegendItemEntity legendEntity = (LegendItemEntity) entity;
      Assay assay = (Assay)legendEntity.getSeriesKey();
      highlightAssay(assay);
    }
    else
      controlTable.clearSelection();
  }
 
  /**
   * highlight candidate control gene row in the control selection table 
   * @param assay the candidate control gene to be highlighted
   */
  void highlightAssay(Assay assay)
  {
    // Matches by object identity against candidateCtrls. If the assay is not there, the current
    // selection is left as it is.
    for (int i = 0; i < candidateCtrls.size(); i++)
    {
      if (candidateCtrls.get(i) == assay)
      {
        // The list position is a model row and is converted to the view row, because the table may
        // be sorted.
        int row = controlTable.convertRowIndexToView(i);
        controlTable.getSelectionModel().setSelectionInterval(row, row);  
        return;
      }
    }
  }
  
  /**
   * Required by ChartMouseListener; mouse movement does nothing.
   */
  public void chartMouseMoved(ChartMouseEvent e) {}
  
  //control table =======================================================================
   
  class ControlTableModel extends AbstractTableModel 
  {
    public int getColumnCount() 
    {
      return 4;
    }
    
    public int getRowCount() 
    {
      // With no study, zero rows are reported, so getValueAt and setValueAt are not called with a
      // null study.
      if (mother.currentStudy == null) return 0;
      return candidateCtrls.size();
    }
    
    public String getColumnName(int col) 
    {
      if (col == 1) return "Control Assay";
      else if (col == 2) return "Score";
      else return "";
    }
    
    public Class getColumnClass(int c) 
    {
      if (c == 0 || c == 1) return String.class;
      else if (c == 2) return Double.class;
      else return Boolean.class;
    }
    
    public Object getValueAt(int row, int col) 
    {
      Assay assay = candidateCtrls.get(row);

      switch (col) 
      {
        case 0:
          // A placeholder only; the renderer replaces this cell with a colour swatch.
          return " ";
        case 1:
          return assay.name;
        case 2: 
          return assay.stability;
        case 3: 
        {
          // Ticked exactly when the study's selectedCtrls list contains this assay, so the
          // checkbox always reflects the study rather than stored table state.
          if (mother.currentStudy.selectedCtrls.contains(assay))
            return true;
          else
            return false;
        }
      }
      return null;
    }
    
    public boolean isCellEditable(int row, int col) 
    {
      if (col == 3)
        return true;
      else
        return false;
    }
    
    public void setValueAt(Object value, int row, int col) 
    {
      List<Assay> selectedAssays = mother.currentStudy.selectedCtrls;
      Assay assay = candidateCtrls.get(row);

      switch (col) 
      {
        case 3: 
        { //changing selection
          boolean selected = ((Boolean)value).booleanValue();
          // The contains checks keep selectedAssays free of duplicates and make repeated ticks or
          // unticks do nothing to the list. The assay type moves between SELECTED_CTRL and
          // CANDIDATE_CTRL with its membership.
          if (selected && !selectedAssays.contains(assay))
          {
              assay.type = DACommons.ASSAY_TYPE.SELECTED_CTRL;
              selectedAssays.add(assay);
          }
          else if (!selected && selectedAssays.contains(assay))
          {
              assay.type = DACommons.ASSAY_TYPE.CANDIDATE_CTRL;
              selectedAssays.remove(assay);
          }
        }        
      }

      // These steps run on every call, even when the list did not change: the row repaints, the
      // study is marked NOT_CALCULATED, and the results and design panels are refreshed from the
      // edited selection.
      this.fireTableRowsUpdated(row, row);
      mother.currentStudy.status = DACommons.ANALYSIS_STATUS.NOT_CALCULATED;
      mother.resultsPanel.updateResults();
      mother.designPanel.syncAssayDesignTableData();
    }
  }

  
}
