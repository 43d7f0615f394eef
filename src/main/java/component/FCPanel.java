/*
 * Shows relative quantities (fold changes) for the current study as a table with one row per
 * included assay, plus a combo box for choosing the reference sample or group. With no sample
 * groups, each included sample gets three value columns (RQ, RQ Min, RQ Max); with groups, each
 * group gets two (RQ, P-Value). A reference change is written into the study and passed on to the
 * results panel and the analysis settings panel, and selecting table rows sends the chosen assays
 * to the design panel. setCurrentStudy must run after the frame's study changes, because the
 * model, the renderer and both export methods read the cached study. The same data can be exported
 * as delimited text or as an Apache POI worksheet.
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
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import util.DACommons;
import util.DATable;
import util.MathUtil;

@SuppressWarnings("serial")
public class FCPanel extends JPanel implements ActionListener{
	
	/**
	 * Owning frame, which supplies the study and the design and results panels that this panel
	 * updates.
	 */
	DataAssistFrame mother;
	/**
	 * Copy of the frame's study, taken in setCurrentStudy; the table model, the renderer and both
	 * exports read only this field.
	 */
	Study currentStudy;
	JComboBox referenceBox;
	FCTableModel fcTableModel;
	JTable fcTable;
	JScrollPane scrollPane;
		
	public FCPanel(final DataAssistFrame mother){
		super();
		this.mother=mother;
		this.setLayout(new BorderLayout());
		
		//comboboxes
		referenceBox=new JComboBox();
		// The prototype value fixes the combo width, so it does not change size with the names it
		// holds.
		referenceBox.setPrototypeDisplayValue("WWWWWWWWWWWWWW");
		referenceBox.setActionCommand("Select Reference");
		
		JPanel referencePanel=new JPanel(new FlowLayout(FlowLayout.RIGHT));		
		referencePanel.add(new JLabel("Reference: "));
		referencePanel.add(referenceBox);

		this.add(referencePanel, BorderLayout.NORTH);	
		
		fcTableModel=new FCTableModel();
		
		//create table with a renderer that shades alternating sample/group column blocks
		fcTable=new DATable(fcTableModel){
			public TableCellRenderer getCellRenderer(int row, int column){
	
				TableCellRenderer renderer = new DefaultTableCellRenderer() {
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
						Component c = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
						c.setBackground( Color.white );
						//table view to model
						int modelColumn = table.convertColumnIndexToModel(column);
						// Model columns 0 and 1 hold the assay name and type; value columns start
						// at 2. A column can only render when the study is non-null, because the
						// column count is 0 otherwise.
						if(modelColumn>=2){
							int index=0;//sample or group index of this column
							// Block width is 3 without groups and 2 with groups. For example, with
							// groups, model columns 2 and 3 give index 0 and are shaded, while 4
							// and 5 give index 1 and stay white.
							if(currentStudy.name2group.size()==0){
								index=(modelColumn-2)/3;
							}else{
								index=(modelColumn-2)/2;
							}
							if(index%2==0) c.setBackground(DACommons.SHADED_COLUMN_COLOR);	
						}
						// A second super call with isSelected true sets the selection colour
						// again, so shading never hides a selected cell.
						if(isSelected) c.setBackground(super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column).getBackground());
						return c;
					}
				};
				
				return renderer;
			}
		};
		fcTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		fcTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent event) {				
				ListSelectionModel lsm=(ListSelectionModel)event.getSource();
				// Empty or still-adjusting selections are ignored, so the design panel is updated
				// once per finished selection.
				if(!lsm.isSelectionEmpty()){
					if (!lsm.getValueIsAdjusting()) {
						int[] selectedViewRows = fcTable.getSelectedRows();
						Assay[] selectedAssays=new Assay[selectedViewRows.length];
						Object[] assays=currentStudy.includedAssays.toArray();
						// View rows are converted to model rows and used as indexes into
						// includedAssays in iteration order, the same order getValueAt uses, so
						// the collection must iterate in a stable order.
						for(int i=0;i<selectedViewRows.length;i++) selectedAssays[i]=(Assay)assays[fcTable.convertRowIndexToModel(selectedViewRows[i])];
						//dispatch the selected assays to the design panel
						mother.designPanel.setAssaySelections(selectedAssays);		
					}			
		        }
			}
		});
		scrollPane=new JScrollPane(fcTable);
		this.add(scrollPane, BorderLayout.CENTER);
		

	}
	
	public void setCurrentStudy(){
		currentStudy=mother.currentStudy;
		// The listener is detached while the box is refilled, because addItem and setSelectedItem
		// fire action events that would otherwise call setReference and refresh the other panels.
		referenceBox.removeActionListener(this);
		referenceBox.removeAllItems();
		if(currentStudy!=null){

			//update reference box
			if(currentStudy.name2group.size()>0){
				// With groups, the reference choices are the groups; otherwise they are the
				// included samples. This matches the two column layouts.
				for(SampleGroup group: currentStudy.name2group.values())
					referenceBox.addItem(group);
			}else{
				for(IndividualSample s: currentStudy.getIncludedSamples())
					referenceBox.addItem(s);	
			}
			referenceBox.setSelectedItem(currentStudy.reference);
		}

		resetTable();
		referenceBox.addActionListener(this);
	}

	/**
	 * Refreshes values only; the column layout stays the same, so a change of groups or samples
	 * needs setCurrentStudy instead.
	 */
	public void updateResults(){
		fcTableModel.fireTableDataChanged();
	}
	
	private void resetTable(){
		//headers
		fcTableModel.fireTableStructureChanged();
		JTableHeader th=fcTable.getTableHeader();
		
		int count=th.getColumnModel().getColumnCount();
		th.setReorderingAllowed(false);
		// A non-null study always gives at least two columns, so columns 0 and 1 exist whenever
		// count is above zero.
		if(count>0){
			th.getColumnModel().getColumn(0).setMinWidth(180);		
			th.getColumnModel().getColumn(1).setMinWidth(100);	
			for(int i=2;i<count;i++) th.getColumnModel().getColumn(i).setMinWidth(80);
			
			for(int i=0;i<count;i++){
				String colName=(String)fcTable.getColumnModel().getColumn(i).getHeaderValue();
				JLabel label=new JLabel(colName);
				// The width is measured on the raw header text, HTML tags included, minus 170.
				// TableColumn clamps the preferred width to the minimum set above, so a small or
				// negative result gives 80 (or 180 or 100).
				int preferredWidth=SwingUtilities.computeStringWidth(label.getFontMetrics(label.getFont()),colName)-170;
				th.getColumnModel().getColumn(i).setPreferredWidth(preferredWidth);
			}			
		}			
		// The 30-pixel height leaves room for the two-line HTML headers.
		th.setPreferredSize(new Dimension(fcTable.getPreferredSize().width, 30));
		th.revalidate();
		
	}
	public void actionPerformed(ActionEvent e) {
		if("Select Reference".equals(e.getActionCommand())){
			if(currentStudy!=null){
				// Order matters: the study gets the new reference first, then the table and plots
				// redraw from it, and finally the analysis panel is synced through its silent
				// setter so it does not echo the change back.
				currentStudy.setReference(referenceBox.getSelectedItem());
				
				//replot
				fcTableModel.fireTableDataChanged();
				//plot
				mother.resultsPanel.updatePlotButtonsAndDisplayedPlot();
				//replicate to analysis panel
				mother.designPanel.analysisSettingPanel.setReferenceSilently(referenceBox.getSelectedItem());
			}
		}		
	}
	
	/**
	 * Used by other panels to mirror a reference change without firing actionPerformed, which
	 * prevents an update loop between panels.
	 */
	public void setReferenceSilently(Object reference){
		referenceBox.removeActionListener(this);

		referenceBox.setSelectedItem(reference);
		//replot
		fcTableModel.fireTableDataChanged();
		
		referenceBox.addActionListener(this);
	}
	
	//methods to dump the fold change data
	public void dumpTable(PrintWriter out, String sep){
		// Writes the analysis settings first, then a header row and one line per included assay.
		// Unlike the table model, it does not check the analysis status or whether a reference is
		// set.
		out.println(currentStudy.dumpAnalysisSettings());
		if(currentStudy.name2group.size()==0){
			out.print("Assay"+sep+"Type");
			for(IndividualSample s: currentStudy.getIncludedSamples())
				out.print(sep+s+" (RQ)"+sep+s+" (RQ Min)"+sep+s+" (RQ Max)");
			out.println();
			for(Assay assay: currentStudy.includedAssays){
				out.print(assay+sep+assay.type);
				for(IndividualSample s: currentStudy.getIncludedSamples()){
					AssaySampleEntity e=currentStudy.names2entity.get(assay.name+s.name);
					// Missing, filtered or uncomputed entities still print three blank fields, so
					// every row has as many fields as the header.
					if(e==null||e.isFiltered||e.foldChange==null)
						out.print(sep+" "+sep+" "+sep+" ");
					else
						out.print(sep+MathUtil.trimDoubleTo4(e.foldChange)+
							sep+MathUtil.trimDoubleTo4(e.minFC)+ 
							sep+MathUtil.trimDoubleTo4(e.maxFC));	
				}
				out.println();
			}
		}else{
			out.print("Assay"+sep+"Type");
			for(SampleGroup g: currentStudy.name2group.values())
				out.print(sep+g+" (RQ)"+sep+g+" (P-Value)");
			out.println();
			for(Assay assay: currentStudy.includedAssays){
				out.print(assay+sep+assay.type);
				for(SampleGroup g: currentStudy.name2group.values()){
					// Each group writes exactly two fields, RQ and p-value, with a blank for
					// either one that is missing.
					if(g.foldChanges.get(assay.name)!=null)
						out.print(sep+MathUtil.trimDoubleTo4(g.foldChanges.get(assay.name))+sep);
					else
						out.print(sep+" "+sep);
					Double pvalue=g.getPvalue(assay.name, currentStudy.adjustPvalues);
					if(pvalue!=null)out.print(MathUtil.trimDoubleTo4(pvalue));
					else out.print(" ");
				}
				out.println();
			}
		}
		
		// Closes the writer it was given, so the caller cannot write to it afterwards.
		out.close();
	}
	
	public void dumpTableInWorksheet(Workbook wb, String sheetName){
		Sheet sheet = wb.createSheet(sheetName);
		Row row;
		Cell cell;
		short firstRowIndex=-1;
        
        // The settings block returns the next free row index; adding 2 leaves one blank row before
        // the table header.
        firstRowIndex=(short)currentStudy.dumpAnalysisSettingsInWorksheet(sheet);
        firstRowIndex+=2;//skip one row
        
        short rowCount=firstRowIndex;
        short column=0;
        
        row = sheet.createRow(rowCount++);
        cell = row.createCell(column++);
    	cell.setCellValue("Assay");
    	cell = row.createCell(column++);
    	cell.setCellValue("Type");
    	if(currentStudy.name2group.size()==0){
    		for(IndividualSample s: currentStudy.getIncludedSamples()){
    			cell = row.createCell(column++);
    			cell.setCellValue(s.name+" (RQ)");
    			cell = row.createCell(column++);
    			cell.setCellValue(s.name+" (RQ Min)");
    			cell = row.createCell(column++);
    			cell.setCellValue(s.name+" (RQ Max)");
    		}
			for(Assay assay: currentStudy.includedAssays){
				row = sheet.createRow(rowCount++);
				column=0;
				cell = row.createCell(column++);
				cell.setCellValue(assay.name);
				cell = row.createCell(column++);
				cell.setCellValue(assay.type.toString());
				for(IndividualSample s: currentStudy.getIncludedSamples()){
					// All cells are created even when the entity has no value, so columns stay
					// aligned and the missing values stay empty.
					Cell cell1 = row.createCell(column++);
					Cell cell2 = row.createCell(column++);
					Cell cell3 = row.createCell(column++);
					AssaySampleEntity e=currentStudy.names2entity.get(assay.name+s.name);
					if(!(e==null||e.isFiltered||e.foldChange==null)){
						cell1.setCellValue(MathUtil.trimDoubleTo4(e.foldChange));
						cell2.setCellValue(MathUtil.trimDoubleTo4(e.minFC));
						cell3.setCellValue(MathUtil.trimDoubleTo4(e.maxFC));
					}	
				}
			}
    	}else{
    		for(SampleGroup g: currentStudy.name2group.values()){
    			cell = row.createCell(column++);
    			cell.setCellValue(g+" (RQ)");
    			cell = row.createCell(column++);
    			cell.setCellValue(g+" (P-Value)");
    		}	
			for(Assay assay: currentStudy.includedAssays){
				row = sheet.createRow(rowCount++);
				column=0;
				cell = row.createCell(column++);
				cell.setCellValue(assay.name);
				cell = row.createCell(column++);
				cell.setCellValue(assay.type.toString());
				for(SampleGroup g: currentStudy.name2group.values()){
					Cell cell1 = row.createCell(column++);
					Cell cell2 = row.createCell(column++);
					// The RQ cell stays empty when the group has no fold change for this assay,
					// and the p-value cell stays empty when getPvalue returns null.
					if(g.foldChanges.get(assay.name)!=null){
						cell1.setCellValue(MathUtil.trimDoubleTo4(g.foldChanges.get(assay.name)));
					}
					
					Double pvalue=g.getPvalue(assay.name, currentStudy.adjustPvalues);
					if(pvalue!=null){
						cell2.setCellValue(MathUtil.trimDoubleTo4(pvalue));
					}
				}
			}
    	}
	}
	
	/**
	 * Reads directly from currentStudy on every call, so firing change events after a study update
	 * is enough to show the new data.
	 */
	class FCTableModel extends AbstractTableModel {
        private String column0="Assay";
        private String column1="Type";
       
        public int getRowCount() {
        	if(currentStudy==null) return 0;
        	else return currentStudy.includedAssays.size();
        }

        /**
         * For example, 4 included samples without groups give 4*3+2 = 14 columns, and 3 groups
         * give 3*2+2 = 8.
         */
        public int getColumnCount() {
        	if(currentStudy==null) return 0;
        	else if(currentStudy.name2group.size()==0) 
        		return currentStudy.getIncludedSamples().size()*3+2;
        	else 
        		return currentStudy.name2group.size()*2+2; 
        }
        
        public String getColumnName(int col){
        	Object[] samples=currentStudy.getIncludedSamples().toArray();
        	Object[] groups=currentStudy.name2group.values().toArray();
        	if(col==0) return column0;
        	else if(col==1) return column1;
        	else if(currentStudy.name2group.size()==0){
        		//rem = 0, FC; 1, FC min; 2, FC max
        		int rem=(col-2)%3;
        		//sample index
        		int index=(col-2)/3;
        		// Example without groups: col 7 gives rem (7-2)%3 = 2 and index 5/3 = 1, so it is
        		// the second sample's RQ Max column.
        		if(rem==0) return "<html><center>"+((IndividualSample)samples[index]).name+"<br>(RQ)</center><html>";
        		else if(rem==1) return "<html><center>"+((IndividualSample)samples[index]).name+"<br>(RQ Min)</center><html>";
        		else return "<html><center>"+((IndividualSample)samples[index]).name+"<br>(RQ Max)</center><html>";       		
        	}else{
        		//rem = 0, FC; 1 P-Value
        		int rem=(col-2)%2;
        		//group index
        		int index=(col-2)/2;
        		if(rem==0) return "<html><center>"+((SampleGroup)groups[index]).name+"<br>(RQ)</center><html>";
        		else return "<html><center>"+((SampleGroup)groups[index]).name+"<br>(P-Value)</center><html>";       		       		
        	}
        }
        
        /**
         * Value columns report Double so the table renders and sorts them as numbers.
         */
        public Class getColumnClass(int col){
        	if(col==0) return String.class;
        	else if(col==1) return DACommons.ASSAY_TYPE.class;
        	else return Double.class;
        }

        public Object getValueAt(int row, int col) {
        	// The whole assay collection and both sample arrays are rebuilt on every cell request.
        	Assay assay=(Assay)currentStudy.includedAssays.toArray()[row];
        	Object[] samples=currentStudy.getIncludedSamples().toArray();
        	Object[] groups=currentStudy.name2group.values().toArray();
        	
        	if(col==0) return assay.name;
        	else if(col==1) return assay.type;
        	else if(currentStudy.status==DACommons.ANALYSIS_STATUS.FC_CALCULATED&&currentStudy.reference!=null) {
        		if(currentStudy.name2group.size()==0){
            		//rem = 0, FC; 1, FC min; 2, FC max
            		int rem=(col-2)%3;
            		//sample index
            		int index=(col-2)/3;
            		//no value for missing or filtered entities
					AssaySampleEntity e =currentStudy.names2entity.get(assay.name+((IndividualSample)samples[index]).name);
					// Entities are keyed by assay name followed directly by sample name.
					if(e==null||e.isFiltered||e.foldChange==null) return null;
            		if(rem==0) return MathUtil.trimDoubleTo4(e.foldChange);
            		else if(rem==1) return MathUtil.trimDoubleTo4(e.minFC);
            		else return MathUtil.trimDoubleTo4(e.maxFC);        		
            	}else{
            		//rem = 0, FC; 1 P-Value
            		int rem=(col-2)%2;
            		//group of this column
            		SampleGroup g=(SampleGroup)groups[(col-2)/2];
            		if(rem==0) {
            			if(g.foldChanges.get(assay.name)!=null) return MathUtil.trimDoubleTo4(g.foldChanges.get(assay.name));
            			else return null;
            		}else {
            			Double pvalue=g.getPvalue(assay.name, currentStudy.adjustPvalues);
            			if(pvalue!=null) return MathUtil.trimDoubleTo4(pvalue);
            			else return null;
            		}        		       		
            	}
        	}else{
        		return null;
        	}
        }
        
        //no cell editing is allowed
        
    }

}
