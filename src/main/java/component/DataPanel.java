/*
 * Shows every well of the parent frame's current study in a nine-column table, one row per well,
 * and writes the same rows to delimited text or a POI worksheet. updateData collects the wells
 * from each assay-sample entity of mother.currentStudy into the model's list. The table model and
 * both export methods read that list and look up each well's assay and sample in the study by
 * name, so they expect updateData to have run against the study that is current. An undetermined
 * Cт is shown and exported as the word "undetermined".
 */
package component;

import client.DataAssistFrame;

import data.Assay;
import data.AssaySampleEntity;
import data.IndividualSample;
import data.Study;
import data.Well;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import util.DACommons;
import util.DATable;
import util.WellPosition;

public class DataPanel extends JPanel 
{  
  public DataAssistFrame mother;
  RawDataTableModel rawDataTableModel;
  
  /**
   * Model column indexes. They match the order of both column-name arrays and the switch in
   * getValueAt.
   */
  static final int FILE_NAME = 0,
                   WELL = 1,
                   ASSAY_NAME = 2,
                   ASSAY_TYPE = 3,
                   SAMPLE_NAME = 4,
                   SAMPLE_TYPE = 5,
                   CT_VALUE = 6,
                   ADJUSTED_CT = 7,
                   OMIT = 8;
  
  /**
   * Header used by both export methods; the on-screen table takes its names from the model's own
   * array, which writes Cт instead of CT.
   */
  String[] columnNames = { "File Name", 
                           "Well", 
                           "Assay", 
                           "Type", 
                           "Sample", 
                           "Group", 
                           "CT", 
                           "Adjusted CT", 
                           "Omit" };
 
  public DataPanel(DataAssistFrame mother)
  { 
    super(new BorderLayout());
    this.mother = mother;
    rawDataTableModel = new RawDataTableModel();
    
    DATable rawDataTable = new DATable(rawDataTableModel) 
    {

      public TableCellRenderer getCellRenderer(int row, int col) 
      {
        // A new renderer is built for each cell request. It stripes rows by view row parity and
        // keeps the selection colour for selected rows.
        return new DefaultTableCellRenderer()
        {
          public Component getTableCellRendererComponent(JTable table, Object value,
                                                         boolean isSelected, 
                                                         boolean hasFocus,
                                                         int row,int col)
          {
            Component cellComp = super.getTableCellRendererComponent(table, value,
                                                                     isSelected,
                                                                     hasFocus,
                                                                     row, col);
            if (isSelected)
                cellComp.setBackground((super.getTableCellRendererComponent(table, value,isSelected,hasFocus,row, col)).getBackground());            
            else if (row % 2 == 1)
              cellComp.setBackground(DACommons.SHADED_CELL_COLOR);
            else
              cellComp.setBackground(Color.white);   
            // The view column is mapped to its model index, so the undetermined check applies to
            // the Cт column wherever it is shown.
            int tableCol = table.getColumnModel().getColumn(col).getModelIndex();
            if (tableCol == CT_VALUE && 
                ((Double)value).doubleValue() == DACommons.UNDETERMINED_CT)
              this.setText("undetermined");
            return cellComp;
          }
        };
      }

    };

    JTableHeader header = rawDataTable.getTableHeader();
    header.getColumnModel().getColumn(FILE_NAME).setPreferredWidth(390);
    header.getColumnModel().getColumn(WELL).setPreferredWidth(30);
    header.getColumnModel().getColumn(ASSAY_NAME).setPreferredWidth(150); 
    header.getColumnModel().getColumn(ASSAY_TYPE).setPreferredWidth(80); 
    header.getColumnModel().getColumn(SAMPLE_NAME).setPreferredWidth(80);
    header.getColumnModel().getColumn(SAMPLE_TYPE).setPreferredWidth(80); 
    header.getColumnModel().getColumn(CT_VALUE).setPreferredWidth(50);
    header.getColumnModel().getColumn(ADJUSTED_CT).setPreferredWidth(50); 
    header.getColumnModel().getColumn(OMIT).setPreferredWidth(80);
    
    rawDataTable.increaseHeaderHeight();

    this.add(new JScrollPane(rawDataTable),BorderLayout.CENTER);
  }
  
  public void fireTableDataChanged()
  {
    rawDataTableModel.fireTableDataChanged();
  }
  
  public void updateData(Study analysis)
  {
    // The list is emptied first, so a null study leaves an empty table; otherwise all wells of
    // every entity are gathered in the iteration order of names2entity.
    rawDataTableModel.wells.clear();
    if (mother.currentStudy == null) { }
    else
    {
      for (AssaySampleEntity ase : mother.currentStudy.names2entity.values())
        rawDataTableModel.wells.addAll(ase.wells);
    }
    rawDataTableModel.fireTableDataChanged();
  }
  
  public void dumpCtDataTable(PrintWriter pw, String delim)
  {
    // Output is the study's analysis settings, the header line, then one line per well in table
    // order.
    pw.println(mother.currentStudy.dumpAnalysisSettings());
    pw.println(StringUtils.join(columnNames, delim));
    // Eight "%s" fields each followed by the delimiter plus a final "%s" make nine fields, one per
    // column; with "," this is "%s,%s,%s,%s,%s,%s,%s,%s,%s".
    String format = StringUtils.repeat("%s"+delim, 8) + "%s";
    for (Well well : rawDataTableModel.wells)
    {
      // The assay and sample are looked up by the names stored on the well, to add the assay type
      // and sample group columns.
      Assay assay = mother.currentStudy.name2assay.get(well.assayName);
      IndividualSample sample = mother.currentStudy.name2sample.get(well.sampleName);
      pw.println(String.format(format,well.plate.dataFile.getAbsolutePath(),
                               well.wellPos,well.assayName, assay.type,
                               well.sampleName, sample.group,
                               well.ctValue == DACommons.UNDETERMINED_CT ? "undetermined" : Double.valueOf(well.ctValue),
                               Double.valueOf(well.adjustedCT),
                               well.flag.toString()));
    }    
  }
  
  public void dumpCtDataInWorksheet(Workbook workbook, String sheetName) 
  {
    // The worksheet is created under the given name in the supplied workbook; the caller owns and
    // saves the workbook.
    Sheet exportWorksheet = workbook.createSheet(sheetName);
    Row row = null;
    Cell cell = null;
    int rowNum = 0;

    // Dump analysis settings 
    short rowCount = (short) (mother.currentStudy.dumpAnalysisSettingsInWorksheet(exportWorksheet) + 2);
    
    // dump header
    short colCount = 0;
    // The settings writer returns a row count, and 2 is added to it to leave space after the
    // settings. If it returns 5, the header goes on row 7 and wells start on row 8.
    row = exportWorksheet.createRow(rowCount);
    rowNum = rowCount + 1;

    for (colCount = 0; colCount < columnNames.length; colCount++)
    {
      // Header cells take their text from the outer columnNames, in model column order.
      cell = row.createCell(colCount);
      cell.setCellValue(columnNames[colCount]);
    }
    
    for (Well well : rawDataTableModel.wells)
    {
      Assay assay = mother.currentStudy.name2assay.get(well.assayName);
      IndividualSample sample = mother.currentStudy.name2sample.get(well.sampleName);
      colCount = 0;
      // Each well takes the next row, and colCount is reset so its nine cells fill columns 0 to 8.
      row = exportWorksheet.createRow(rowNum++);
      cell = row.createCell(colCount++);
      cell.setCellValue(well.plate.dataFile.getAbsolutePath());
      cell = row.createCell(colCount++);
      cell.setCellValue(well.wellPos.toString());
      cell = row.createCell(colCount++);
      cell.setCellValue(well.assayName);
      cell = row.createCell(colCount++);
      cell.setCellValue(assay.type.toString());
      cell = row.createCell(colCount++);
      cell.setCellValue(well.sampleName);
      cell = row.createCell(colCount++);
      cell.setCellValue(sample.group);
      cell = row.createCell(colCount++);
      // Cт is written as text, either the word or the number, while adjusted Cт below is written
      // as a numeric cell.
      cell.setCellValue(well.ctValue == DACommons.UNDETERMINED_CT ? "undetermined" : String.valueOf(well.ctValue));
      cell = row.createCell(colCount++);
      cell.setCellValue(well.adjustedCT);
      cell = row.createCell(colCount++);
      cell.setCellValue(well.flag.toString());
    }    
  }

  //=====================================================================
  
  class RawDataTableModel extends AbstractTableModel 
  {
    /**
     * Wells shown as rows. Filled only by updateData, so the table and both exports see the same
     * order.
     */
    ArrayList<Well> wells;

    private String[] columnNames = { "File Name", 
                                     "Well", 
                                     "Assay", 
                                     "Type", 
                                     "Sample", 
                                     "Group", 
                                     "Cт", 
                                     "Adjusted Cт", 
                                     "Omit" };

    private RawDataTableModel()
    {    
      wells = new ArrayList<Well>();
    } 

    public int getRowCount() 
    {
      return wells.size();
    }

    public int getColumnCount() 
    {
      return columnNames.length;
    }

    public String getColumnName(int m) 
    {
      return columnNames[m];
    }

    public Class getColumnClass(int col) 
    {
      // Cт columns report Double and the well column WellPosition, which lets the table sort them
      // by value rather than as text.
      if (col == CT_VALUE || col == ADJUSTED_CT)
        return Double.class;
      else if (col == WELL)
        return WellPosition.class;
      else
        return String.class;
    }

    public Object getValueAt(int row, int col) 
    {
      Well well = wells.get(row);     
      // Resolves the well's assay and sample by name on each call; this needs currentStudy to be
      // set, which holds whenever the list has rows.
      Assay assay = mother.currentStudy.name2assay.get(well.assayName);
      IndividualSample sample = mother.currentStudy.name2sample.get(well.sampleName);
      
      switch (col) 
      {
        case FILE_NAME:
          return well.plate.dataFile.getAbsolutePath();
        case WELL: 
          return well.wellPos;
        case ASSAY_NAME: 
          return well.assayName;
        case ASSAY_TYPE: 
          return assay.type.toString();
        case SAMPLE_NAME: 
          return well.sampleName;
        case SAMPLE_TYPE:
          return sample.group.toString();
        case CT_VALUE:
          // The raw value is returned, including the undetermined sentinel, which the renderer
          // turns into text.
          return well.ctValue;
        case ADJUSTED_CT:
          return well.adjustedCT;
        case OMIT:
          return well.flag.toString();
      }
      return null;
    }
  }
}
