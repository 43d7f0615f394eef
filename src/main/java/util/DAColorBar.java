package util;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.ColorBar;
import org.jfree.chart.plot.Plot;
import org.jfree.ui.RectangleEdge;

/**
 * Colour bar whose thickness comes from the public calculateBarThickness, so a subclass can fix
 * it; the bar and the cells of the plot are painted through getPaint(double).
 */
public class DAColorBar extends ColorBar
{
	public DAColorBar(String label)
	{
		super(label);
	}

	/**
	 * The bar thickness: by default a tenth of the data area's width (left or right edge) or
	 * height (top or bottom edge).
	 */
	public double calculateBarThickness(Rectangle2D dataArea, RectangleEdge edge)
	{
		double side = RectangleEdge.isLeftOrRight(edge) ? dataArea.getWidth() : dataArea.getHeight();
		// For example, a data area 400 wide at a left edge gives a bar 40 thick.
		return side * DEFAULT_COLORBAR_THICKNESS_PERCENT;
	}

	@Override
	public double draw(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea,
			Rectangle2D reservedArea, RectangleEdge edge)
	{
		double thickness = calculateBarThickness(dataArea, edge);
		Rectangle2D barArea;
		// The bar sits outside the plot area, one outer gap away from its edge.
		if (edge == RectangleEdge.LEFT)
			barArea = new Rectangle2D.Double(plotArea.getX() - thickness - DEFAULT_OUTERGAP,
					dataArea.getMinY(), thickness, dataArea.getHeight());
		else if (edge == RectangleEdge.RIGHT)
			barArea = new Rectangle2D.Double(plotArea.getMaxX() + DEFAULT_OUTERGAP,
					dataArea.getMinY(), thickness, dataArea.getHeight());
		else if (edge == RectangleEdge.TOP)
			barArea = new Rectangle2D.Double(dataArea.getX(), reservedArea.getMinY() + DEFAULT_OUTERGAP,
					dataArea.getWidth(), thickness);
		else
			barArea = new Rectangle2D.Double(dataArea.getX(), plotArea.getMaxY() + DEFAULT_OUTERGAP,
					dataArea.getWidth(), thickness);

		// Ticks are refreshed against the bar's own area, so the axis lines up with the colours
		// drawn.
		getAxis().refreshTicks(g2, new AxisState(), barArea, edge);
		drawColorBar(g2, barArea, edge);

		// The axis is drawn on the outer side of the bar.
		if (edge == RectangleEdge.LEFT)
			cursor = barArea.getMinX();
		else if (edge == RectangleEdge.RIGHT)
			cursor = barArea.getMaxX();
		else if (edge == RectangleEdge.TOP)
			cursor = barArea.getMinY();
		else
			cursor = barArea.getMaxY();
		return getAxis().draw(g2, cursor, reservedArea, barArea, edge, null).getCursor();
	}

	@Override
	public AxisSpace reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea,
			Rectangle2D dataArea, RectangleEdge edge, AxisSpace space)
	{
		AxisSpace result = getAxis().reserveSpace(g2, plot, plotArea, edge, space);
		// Must use the same thickness as draw, with a gap on each side of the bar, or the bar
		// overlaps its neighbours.
		result.add(calculateBarThickness(dataArea, edge) + 2 * DEFAULT_OUTERGAP, edge);
		return result;
	}
}
