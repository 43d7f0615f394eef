/*
 * Builds a modal About dialog owned by the given frame. The dialog shows a single component that
 * paints an image read from a file path kept in DACommons. showAboutJDialog centres the dialog on
 * its parent, shows it and disposes of it afterwards.
 */
package component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;

import util.DACommons;

public class AboutDataAssist {
	
	private JDialog dialog;
	public AboutDataAssist(JFrame mother) {
		dialog = new JDialog(mother, "About DataAssist\u2122 Software", true);
		dialog.setIconImage(DACommons.DA_ICON.getImage());
		dialog.add(new LoadDAIcon());
		dialog.pack();
		dialog.setResizable(false);
	}
	
	public void showAboutJDialog() {
	    dialog.addWindowListener(new WindowAdapter() {
	    	public void windowClosing(WindowEvent e) {
	    	}});
	    
	    WindowPositioner.centerOnParent(dialog);
	    dialog.setVisible(true);
	    // Reached only after the modal dialog is closed, because setVisible(true) blocks until
	    // then.
	    dialog.dispose();
	}
	 
	class LoadDAIcon extends Component {
		BufferedImage img;

	  public void paint(Graphics g) {
	    g.drawImage(img, 0, 0, null);
	  }

	  public LoadDAIcon() {
	    try {	
	      img = ImageIO.read(new File(DACommons.DA_IMAGE_BMP));
	    } catch (IOException e) {
	    }
	  }

	  public Dimension getPreferredSize() {
	    // img is null when ImageIO.read threw or found no readable image, and pack() then sizes
	    // the dialog to 100 by 100 pixels.
	    if (img == null) {
	      return new Dimension(100,100);
	    } else {
	       return new Dimension(img.getWidth(null), img.getHeight(null));
	    }
	  }
	}
		
	

}
