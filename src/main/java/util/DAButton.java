/*
 * Swing button that turns a fixed grey while the pointer hovers over it, and goes back to its
 * starting background when the pointer leaves or the button is pressed.
 */
package util;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class DAButton extends JButton{
	
	public DAButton (String text){
		super(text);
		setBackground();
	}
	
	public DAButton (ImageIcon icon){
		super(icon);
		setBackground();
	}
	
	void setBackground(){
		final Color highlight = new Color(0xb7, 0xb7, 0xb7);
		// This colour is captured once, at construction, so any later background change is undone
		// by the next exit or press.
		final Color original = super.getBackground(); 
		this.addMouseListener(new MouseAdapter(){
	        public void mouseEntered(MouseEvent e) {
	        	setBackground(highlight);
	        }
	        public void mouseExited(MouseEvent e) {
	        	setBackground(original);
	        }
	        
	        public void mousePressed(MouseEvent e) {
	        	setBackground(original);
	        }
		});
	}
}
