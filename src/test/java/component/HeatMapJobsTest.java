/*
 * Tests the heat map window and the signal correlation plot of an analyzed study by driving them
 * through the Gui helpers. Before each test, Gui.start resets the shared program window, and a new
 * study is built from the test plate with groups uploaded and GAPDH chosen as control, then
 * analyzed, so every test starts with fold changes calculated. The heat map test changes each
 * combo box in turn and checks the study or dendrogram field it sets, painting the dendrogram
 * off-screen and counting the distinct colours. The correlation test renders the chart off-screen
 * and reads pixels beside its data area.
 */
package component;

import static component.Gui.answer;
import static component.Gui.button;
import static component.Gui.choose;
import static component.Gui.onEdt;
import static component.Gui.press;
import static component.Gui.select;
import static component.Gui.waitFor;
import static component.Gui.waitFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.plot.ContourPlot;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import client.DataAssistFrame;
import data.Study;
import data.TestData;
import util.DACommons;
import util.Node;

/**
 * The heat map with its dendrograms and the signal correlation plot, through the program's
 * window.
 */
public class HeatMapJobsTest
{
	/**
	 * Each test gets a fresh folder for the plate, group and image files it writes, and JUnit
	 * deletes it after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DataAssistFrame frame;
	private Study study;

	@Before
	public void analyzeAStudyWithGroups() throws Exception
	{
		// Gui.start hides other windows and clears every study, so a study or dialog left by an
		// earlier test cannot change the counts checked here.
		frame = Gui.start();
		study = Gui.analyzedStudyWithGroups(frame, TestData.write(folder.getRoot(), "plate1.csv", TestData.PLATE),
				folder.getRoot(), "Heat");
	}

	/**
	 * Paints the dendrogram as the window would and returns the colours it used.
	 */
	private Set<Integer> paintedColours(Dendrogram dendrogram) throws Exception
	{
		// The count is of distinct RGB values, not of pixels. A new TYPE_INT_RGB image starts all
		// black, so black is in the set even where nothing was painted.
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
			dendrogram.paint(image.getGraphics());
			Set<Integer> colours = new HashSet<>();
			for (int x = 0; x < image.getWidth(); x++)
			{
				for (int y = 0; y < image.getHeight(); y++)
					colours.add(image.getRGB(x, y));
			}
			return colours;
		});
	}

	/**
	 * Selects an item of a heat-map box and waits for the redraw it queues.
	 */
	private void choice(javax.swing.JComboBox box, Object item) throws Exception
	{
		// The first empty event-thread task returns only after the events queued by the selection
		// have run. The second waits for work those events queue in turn, such as the redraw, so
		// the assertions see the finished state.
		select(box, item);
		onEdt(() -> null);
		onEdt(() -> null);
	}

	@Test
	public void heatMapDrawsTreesAndCellsAndRedrawsOnEachControl() throws Exception
	{
		// Opening the heat map clusters the study, and each tree has one leaf for each of the four
		// assays and four samples.
		press(button(frame.resultsPanel, "Heat Map"));
		JFrame window = waitFrame("Heat Map");
		HeatMap heatMap = (HeatMap)window.getContentPane();
		Dendrogram dendrogram = heatMap.dendrogram;
		assertTrue(study.isClustered);
		assertEquals(4, study.assayTree.leaves.size());
		assertEquals(4, study.sampleTree.leaves.size());
		// white, black, the two group colours and the colours of the cells
		assertTrue(paintedColours(dendrogram).size() > 8);

		// The correlation tree is kept so that switching to Euclidean distance can be shown to
		// build a new tree object rather than reuse the old one.
		Node correlationTree = study.assayTree;
		choice(heatMap.distanceBox, DACommons.CLUSTER_DIST.EUCLIDEAN);
		assertNotSame(correlationTree, study.assayTree);
		choice(heatMap.distanceBox, DACommons.CLUSTER_DIST.CORRELATION);
		// Every linkage must be recorded in study.linkage and must produce a new tree object, even
		// when it is the linkage already in use.
		for (DACommons.LINKAGE linkage : DACommons.LINKAGE.values())
		{
			Node before = study.assayTree;
			choice(heatMap.linkageBox, linkage);
			assertSame(linkage, study.linkage);
			assertNotSame(before, study.assayTree);
		}
		for (DACommons.PLOT_TYPE type : new DACommons.PLOT_TYPE[] {DACommons.PLOT_TYPE.ASSAY_CENTRIC,
				DACommons.PLOT_TYPE.SAMPLE_CENTRIC, DACommons.PLOT_TYPE.GLOBAL_VIEW})
		{
			choice(heatMap.mapTypeBox, type);
			assertSame(type, dendrogram.mapType);
			// The global view adds a fourth component to the heat map panel, while the assay- and
			// sample-centric views have three.
			assertEquals(type == DACommons.PLOT_TYPE.GLOBAL_VIEW ? 4 : 3, heatMap.getComponentCount());
			assertTrue(paintedColours(dendrogram).size() > 5);
		}
		choice(heatMap.colorBox, DACommons.COLOR_SCHEME.RED_BLUE);
		assertSame(DACommons.COLOR_SCHEME.RED_BLUE, dendrogram.colorScheme);
		Set<Integer> redBlue = paintedColours(dendrogram);
		// Under the red-blue scheme, the last and most intense colour of the red or the blue scale
		// must appear among the painted pixels.
		assertTrue(redBlue.contains(DACommons.RED_SCALE[DACommons.RED_SCALE.length - 1].getRGB())
				|| redBlue.contains(DACommons.BLUE_SCALE[DACommons.BLUE_SCALE.length - 1].getRGB()));

		// the colour scale: ΔCt Plus labels are shifted by the global control mean, 18.05
		choice(heatMap.scaleBox, DACommons.COLOR_SCALE.CT_SCALE);
		Dictionary labels = heatMap.colorSlider.getLabelTable();
		assertEquals("0", ((JLabel)labels.get(-180)).getText());
		// Under the plain ΔCt scale there is no shift, so the label at slider value 0 reads 0.
		choice(heatMap.scaleBox, DACommons.COLOR_SCALE.DCT_SCALE);
		assertEquals("0", ((JLabel)heatMap.colorSlider.getLabelTable().get(0)).getText());

		// the centre slider moves the level of no change
		onEdt(() -> {
			// The slider works in tenths: a value of 20 sets both the no-change level and the
			// maximum up-regulation to 20 / 10 = 2.0.
			heatMap.colorSlider.setValue(20);
			return null;
		});
		assertEquals(2.0, study.noChangeGEXLevel, 1e-9);
		assertEquals(2.0, study.maxUpReg, 1e-9);

		int width = onEdt(() -> dendrogram.getPreferredSize().width);
		// The zoom slider is the slider in the heat map whose minimum is -10.
		JSlider zoom = Gui.find(heatMap, JSlider.class, s -> s.getMinimum() == -10);
		onEdt(() -> {
			zoom.setValue(2);
			return null;
		});
		// The dendrogram is painted once at zoom 2 before its preferred width is read again, and
		// that width must exceed the width at the starting zoom.
		paintedColours(dendrogram);
		assertTrue(onEdt(() -> dendrogram.getPreferredSize().width) > width);

		File png = new File(folder.getRoot(), "map.png");
		// The file is written after the chooser closes, so the test waits for it to exist. ImageIO
		// returning an image shows the file is in a format it can read.
		Gui.popup(dendrogram, "Save as...");
		choose(png);
		waitFor(png::exists);
		assertNotNull(ImageIO.read(png));

		Gui.popup(dendrogram, "Save as...");
		// The missing folder makes the save fail, and the program reports this in a message dialog
		// that is answered with OK.
		choose(new File(folder.getRoot(), "missing/map.png"));
		assertEquals("Can not save the heat map image.", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void signalCorrelationDrawsEachSamplePairAndItsColourBar() throws Exception
	{
		press(button(frame.resultsPanel, "Signal Correlation"));
		JFrame window = waitFrame("Signal Correlation Plot");
		SignalCorrelationPlot plot = (SignalCorrelationPlot)window.getContentPane();
		// Control holds S1 and S2: a 2 by 2 grid inside a blank border
		assertEquals(4, plot.sampleCount);
		ContourPlot contour = plot.plot;
		// Sixteen items make a 4 by 4 grid, one item for each cell.
		assertEquals(16, contour.getDataset().getItemCount(0));
		// Item 1 * 4 + 2 = 6 lies inside the blank border, so it holds a correlation between the
		// two Control samples. For these replicates it must be at most 1 and above 0.99.
		double r = contour.getDataset().getZValue(0, 1 * 4 + 2);
		assertTrue(r > 0.99 && r <= 1.0);

		// the bar is drawn at the side with the fixed width of 10 that the plot asks for
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		ChartRenderingInfo info = new ChartRenderingInfo();
		onEdt(() -> {
			plot.chart.draw(image.createGraphics(), new Rectangle2D.Double(0, 0, 400, 400), info);
			return null;
		});
		Rectangle2D dataArea = info.getPlotInfo().getDataArea();
		// The pixels are sampled one row below the top of the data area. At 7 pixels to the right
		// of it the pixel is inside the 10-wide bar and must be strongly red; at 15 pixels it is
		// past the bar and must not be.
		int top = (int)dataArea.getMinY() + 1;
		Color insideBar = new Color(image.getRGB((int)dataArea.getMaxX() + 7, top));
		Color pastBar = new Color(image.getRGB((int)dataArea.getMaxX() + 15, top));
		assertTrue(insideBar.getRed() > 200 && insideBar.getGreen() < 50);
		assertTrue(pastBar.getRed() < 200 || pastBar.getGreen() > 50);

		// Choosing the Treated group makes the plot use exactly that group's samples.
		select(plot.groupBox, study.name2group.get("Treated"));
		assertEquals(study.name2group.get("Treated").samples, plot.samples);
		select(plot.colorBox, DACommons.COLOR_SCHEME.RED_BLUE);
		assertSame(DACommons.COLOR_SCHEME.RED_BLUE, plot.colorScheme);

		// a study without groups shows the message instead
		Gui.newStudy(frame, "No groups", TestData.write(folder.getRoot(), "plate2.csv", TestData.PLATE));
		// The new study becomes current and the plot updates after that, so the test waits for the
		// message rather than checking it at once.
		waitFor(() -> contour.getNoDataMessage().startsWith("No sample group"));
		assertEquals(0, plot.samples.size());
	}
}
