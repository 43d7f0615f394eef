/*
 * Stateless static helpers that size and position AWT components and windows. Sizes are derived as
 * a percentage of a parent or of the screen through generatePercentSize. Every centering method
 * reduces to centerOnSize with an available area and its origin, and the stagger methods offset a
 * window diagonally from a given point.
 */
package component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

public class WindowPositioner {

	public WindowPositioner() {
		
	}
	
	/**
	 * The parent is read without a null check, so the component must already have a parent.
	 */
	public static void resizeOnParent(Component c, int horizontalPercent, int verticalPercent) {
		Component basicParent = c.getParent();
		Dimension size = basicParent.getSize();
		
		c.setSize(generatePercentSize(size, horizontalPercent, verticalPercent));
	}
	
	public static void resizeOnParent(Component c, int percent) {
		resizeOnParent(c, percent, percent);
	}
	
	/**
	 * Resizes before centering because centering uses the component's new size.
	 */
	public static void resizeAndCenterOnParent(Component c, int horizontal, int vertical) {
		resizeOnParent(c, horizontal, vertical);
		centerOnParent(c);
	}

	public static void resizeAndCenterOnParent(Component c, int percent) {
		resizeAndCenterOnParent(c, percent, percent);
	}

	/**
	 * Centers this component on the parent panel's location.
	 */
	public static void centerOnParent(Component childComponent) {
		Component parent = childComponent.getParent();
		if(parent != null) {
			Point basicParentLocation = parent.getLocation();
			Dimension size = parent.getSize();
			centerOnSize(childComponent, size, basicParentLocation);
		}
	}

	/**
	 * Centers this window on the screen.
	 * 
	 * @param childComponent
	 */
	public static void center(Component childComponent) {
		Point base = new Point(0, 0);
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		centerOnSize(childComponent, size, base);
	}

	/**
	 * True only when both the right and bottom edges stay within the screen; on a 1920-wide
	 * screen, base.x 1000 with width 920 still fits.
	 */
	public static boolean fitsOnScreen(Point base, Window window) {
		Dimension windowSize = window.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		if (base.x + windowSize.width <= screenSize.width && base.y + windowSize.height <= screenSize.height)
			return true;
		return false;
	}

	/**
	 * The long shift is narrowed into the int coordinates by the compound assignment; from (100,
	 * 100) with shift 20 this gives (120, 120), and staggerUpRight gives (120, 80).
	 */
	public static void stagger(Window window, Point parentLoc, long shift) {
		Point newLoc = new Point(parentLoc.x, parentLoc.y);
		newLoc.x += shift;
		newLoc.y += shift;

		window.setLocation(newLoc);
	}

	public static void staggerUpRight(Window window, Point parentLoc, long shift) {
		Point newLoc = new Point(parentLoc.x, parentLoc.y);
		newLoc.x += shift;
		newLoc.y -= shift;

		window.setLocation(newLoc);
	}

	public static void centerOnWindow(Window childWindow, Window parentWindow) {
		// Uses the parent's screen location, so the parent must be showing; getLocationOnScreen
		// throws IllegalComponentStateException otherwise.
		Point base = parentWindow.getLocationOnScreen();
		centerOnSize(childWindow, parentWindow.getSize(), base);
	}

	public static void centerOnWindow(Component childComponent, Component parentComponent) {
		Point base = parentComponent.getLocationOnScreen();
		centerOnSize(childComponent, parentComponent.getSize(), base);
	}
	
	public static void resize(Window window, int percent) {
		resize(window, percent, percent);
	}
	
	public static void resize(Window window, int horizontalPercent, int verticalPercent) {
		window.setSize(generatePercentSize(Toolkit.getDefaultToolkit().getScreenSize(), horizontalPercent, verticalPercent));
	}
	
	/**
	 * A percent outside 1 to 100 returns the given size unchanged. Example: 1000x800 at 50 and 25
	 * gives 500x200, with fractions truncated.
	 */
	private static Dimension generatePercentSize(Dimension size, int horizontal, int vertical) {
		if(horizontal < 1 || 
		   horizontal > 100 ||
		   vertical < 1 ||
		   vertical > 100)
			return size;
		
		double width = ((double)size.width) * (((double)horizontal)/100);
		double height = ((double)size.height) * (((double)vertical)/100);
		
		return new Dimension((int) width, (int) height);
	}

	/**
	 * Clamps a copy of the size to the available area so the component never starts left of or
	 * above base; the component is moved, not resized. Example: area 800x600 at base (100, 50)
	 * with a 400x300 component gives (300, 200).
	 */
	public static void centerOnSize(Component component, Dimension availableSize, Point base) {
		Dimension componentSize = component.getSize();
		if (componentSize.height > availableSize.height)
			componentSize.height = availableSize.height;
		if (componentSize.width > availableSize.width)
			componentSize.width = availableSize.width;

		component.setLocation(	base.x + (availableSize.width - componentSize.width) / 2,
								base.y + (availableSize.height - componentSize.height) / 2);
	}

	public static void centerOnScreen(Component childComponent) {
		centerOnSize(childComponent, Toolkit.getDefaultToolkit().getScreenSize(), new Point(0, 0));
	}
}
