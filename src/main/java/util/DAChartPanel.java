/*
 * JFreeChart panel that redraws at any size, keeps tooltips up for a long time, and replaces the
 * save dialog with one that writes only JPEG or PNG. doSaveAs keeps prompting until the name
 * matches the shared allowed-name pattern and any overwrite is confirmed. It then stores the
 * folder in the shared export directory for the next dialog.
 */
package util;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.ui.ExtensionFileFilter;

public class DAChartPanel extends ChartPanel {
	
	String fileNameForSave = "";
	
	public DAChartPanel(JFreeChart chart) {
		// The flags turn off the properties and zoom menu items and turn on save, print and
		// tooltips.
		super (chart, false, true, true, false, true);
		// Without a cap on draw size, the chart renders at the panel's real size rather than being
		// scaled up from a capped buffer.
		this.setMaximumDrawHeight(Integer.MAX_VALUE);
        this.setMaximumDrawWidth(Integer.MAX_VALUE);
        
        this.setMinimumDrawHeight(0);
        this.setMinimumDrawWidth(0);
        
        this.setInitialDelay(0);
        // Tooltips appear at once and stay for 600000 ms, which is ten minutes.
        this.setDismissDelay(600000);
		
	}
	
	@Override
    public void doSaveAs() throws IOException {

		JFileChooser fileChooser = new JFileChooser(DACommons.EXPORT_DIR);
        fileChooser.setDialogTitle("Save As");
        ExtensionFileFilter filter = new ExtensionFileFilter("JPEG Image Files (*.jpg)",".jpg");
        fileChooser.addChoosableFileFilter(filter);
        filter = new ExtensionFileFilter("PNG Image Files (*.png)",".png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setSelectedFile(new File(fileNameForSave));
        int option = fileChooser.showSaveDialog(this);
        File file = fileChooser.getSelectedFile();
        if (file == null || option == JFileChooser.CANCEL_OPTION) {
        	return;
        }
        else{
        	
	        while (file != null && option == JFileChooser.APPROVE_OPTION) {
	        	// A rejected name reopens the dialog, and cancelling it there ends the save with
	        	// nothing written.
	        	if (!file.getName().matches(DACommons.ALLOWED_FILE_NAME)){
	        		
					JOptionPane.showMessageDialog(this, "File name contains illegal character.", "Error", JOptionPane.ERROR_MESSAGE);
	        		option = fileChooser.showSaveDialog(this);
	        		file = fileChooser.getSelectedFile();
		        	if (file != null && option != JFileChooser.CANCEL_OPTION)
		        		continue;
		        	else
		        		return;
	        	}
	        	// A name with no extension gets one from the active filter: "chart" becomes
	        	// "chart.jpg" under the JPEG filter and "chart.png" under any other filter.
	        	if (!file.getPath().toLowerCase().endsWith(".png") && !file.getPath().toLowerCase().endsWith(".jpg")) {
	                if (fileChooser.getFileFilter().getDescription().startsWith("JPEG")) {
	                    file = new File(file.getPath() + ".jpg");
	                }
	                else {
	                    file = new File(file.getPath() + ".png");
	                }
	            }
	        	 if (file.exists()) {
	                 int select = JOptionPane.showConfirmDialog(this, file.getName()
	                      + " already exists.\nDo you want to replace it?", "Save As", JOptionPane.YES_NO_OPTION);
	                 if (select == JOptionPane.NO_OPTION) {
	                	  option = fileChooser.showSaveDialog(this);
	                      file = fileChooser.getSelectedFile();
	                      if (file != null && option != JFileChooser.CANCEL_OPTION)
	                    	  continue;
	                      else
	                    	  return;
	                 }
	                 else if (select == JOptionPane.YES_OPTION){
	                     break;
	                 }
	             }
	             else {
	                 break;
	             }
	        }
	        
	        // The extension check ignores case, so "A.JPG" is saved as JPEG, at the panel's
	        // current width and height.
	        if (file.getName().toLowerCase().endsWith(".jpg")) {
	            ChartUtilities.saveChartAsJPEG(file, this.getChart(), this.getWidth(), this.getHeight());
	        }
	        else {
	            ChartUtilities.saveChartAsPNG(file, this.getChart(), this.getWidth(), this.getHeight());
	        }
	        // Later chooser dialogs start in this folder.
	        DACommons.EXPORT_DIR = file.getParent();
        }
        return;
    }

	public void setFileNameForSaving(String fileNameForSave) {
		this.fileNameForSave = fileNameForSave;
	}
}
