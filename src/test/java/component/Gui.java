package component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import client.DataAssistFrame;
import data.Study;
import data.TestData;
import util.DACommons.ANALYSIS_STATUS;
import util.DACommons.ASSAY_TYPE;

/**
 * Drives the program's window from a test: it starts the program through its main, presses
 * buttons and menu items on the event thread, and answers the dialogs they open.
 */
public class Gui
{
	/**
	 * Every waitFor gives up after 20 seconds and fails the test, so each wait in these tests is
	 * bounded by this.
	 */
	static final long TIMEOUT_MS = 20000;
	/**
	 * Shared by all tests in the run: the program is started once and its window is reused and
	 * reset by start.
	 */
	private static DataAssistFrame frame;

	/**
	 * Starts the program once per test run, as its main does, and returns its window with no
	 * study loaded.
	 */
	public static DataAssistFrame start() throws Exception
	{
		// Later calls skip main and only reset the window, so tests must not rely on state from an
		// earlier test.
		if (frame == null)
		{
			DataAssistFrame.main(new String[0]);
			waitFor(() -> DataAssistFrame.getDataAssistFrame().isShowing());
			frame = onEdt(DataAssistFrame::getDataAssistFrame);
		}
		// Hides every other window left by an earlier test, because waitShowing and waitWindow
		// search all showing windows and would find a stale dialog or frame.
		onEdt(() -> {
			for (Window window : Window.getWindows())
			{
				if (window != frame)
					window.setVisible(false);
			}
			frame.studyData.clear();
			// Selecting the placeholder at index 0 first means the removals below never remove the
			// selected item.
			frame.studyList.setSelectedIndex(0);
			while (frame.studyList.getItemCount() > 1)
				frame.studyList.removeItemAt(1);
			frame.setCurrentStudy(null);
			return null;
		});
		return frame;
	}

	/**
	 * Runs the task on the event thread and waits for it, rethrowing its exception on the calling
	 * thread. It must not be called from the event thread itself, where invokeAndWait throws.
	 */
	public static <T> T onEdt(Callable<T> task) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(task.call());
			}
			catch (Exception e)
			{
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/**
	 * Unlike a Predicate, a check may throw, and onEdt passes the exception on.
	 */
	public interface Check
	{
		boolean holds() throws Exception;
	}

	/**
	 * Waits until the check, run on the event thread, holds.
	 */
	public static void waitFor(Check check) throws Exception
	{
		// Polls every 50 ms. The deadline is only checked after a failed check, so a check that
		// holds late still passes.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!onEdt(check::holds))
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(50);
		}
	}

	/**
	 * Presses the button later on the event thread, so a modal dialog it opens does not block the
	 * test, and returns once the press has run or opened a dialog.
	 */
	public static void press(AbstractButton button) throws Exception
	{
		// The empty task queued next runs after the press. If the press opens a modal dialog, that
		// dialog keeps pumping events, so the empty task still runs and this returns.
		SwingUtilities.invokeLater(button::doClick);
		onEdt(() -> null);
	}

	/**
	 * Depth first in component order, at every depth. The root itself is not tested. Callers run
	 * it on the event thread.
	 */
	public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<>();
		// the items of a menu sit in its popup menu
		Component[] children = root instanceof JMenu ? ((JMenu)root).getMenuComponents() : root.getComponents();
		for (Component child : children)
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(findAll((Container)child, type, test));
		}
		return found;
	}

	/**
	 * Returns the first match in findAll order and fails the test at once if there is none; it
	 * does not wait.
	 */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) throws Exception
	{
		List<T> found = onEdt(() -> findAll(root, type, test));
		assertTrue("component not found", !found.isEmpty());
		return found.get(0);
	}

	public static AbstractButton button(Container root, String text) throws Exception
	{
		// Matching the tooltip as well finds toolbar buttons, such as "Delete", by their tip.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText()));
	}

	/**
	 * A menu item of the window's menu bar, found by its text.
	 */
	public static AbstractButton menuItem(JFrame window, String text) throws Exception
	{
		return find(window.getJMenuBar(), JMenuItem.class, item -> text.equals(item.getText()));
	}

	/**
	 * The showing window that holds a component of the type, waiting for it to open.
	 */
	public static <T extends Component> T waitShowing(Class<T> type, Predicate<T> test) throws Exception
	{
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window window : Window.getWindows())
			{
				if (window.isShowing())
				{
					// If several showing windows hold a match, the one listed first by
					// Window.getWindows wins.
					List<T> all = findAll(window, type, test);
					if (!all.isEmpty())
					{
						found.set(all.get(0));
						return true;
					}
				}
			}
			return false;
		});
		return found.get();
	}

	public static JDialog waitDialog(String title) throws Exception
	{
		return waitWindow(JDialog.class, title);
	}

	public static JFrame waitFrame(String title) throws Exception
	{
		return waitWindow(JFrame.class, title);
	}

	/**
	 * The showing window of the type with the given title, waiting for it to open.
	 */
	private static <W extends Window> W waitWindow(Class<W> type, String title) throws Exception
	{
		AtomicReference<W> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window window : Window.getWindows())
			{
				// Only dialogs and frames have titles; other windows get null and never match.
				String windowTitle = window instanceof Dialog ? ((Dialog)window).getTitle()
						: window instanceof Frame ? ((Frame)window).getTitle() : null;
				// If several windows match, the last one listed is kept.
				if (type.isInstance(window) && window.isShowing() && title.equals(windowTitle))
					found.set(type.cast(window));
			}
			return found.get() != null;
		});
		return found.get();
	}

	/**
	 * Answers the option dialog that opens next and returns its message.
	 */
	public static String answer(int option) throws Exception
	{
		// Takes any showing option pane, so only one may be open at a time.
		JOptionPane pane = waitShowing(JOptionPane.class, p -> true);
		// The message is read before answering, since setting the value closes the dialog.
		String message = onEdt(() -> String.valueOf(pane.getMessage()));
		onEdt(() -> {
			pane.setValue(option);
			return null;
		});
		// Waiting until it is gone keeps the next answer from finding the same pane.
		waitFor(() -> !pane.isShowing());
		return message;
	}

	/**
	 * Picks the files in the file chooser that opens next and approves them.
	 */
	public static void choose(File... files) throws Exception
	{
		JFileChooser chooser = waitShowing(JFileChooser.class, c -> true);
		onEdt(() -> {
			// A single-selection chooser gets only the first file, so at least one file must be
			// given.
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> !chooser.isShowing());
	}

	public static void setText(JTextField field, String text) throws Exception
	{
		onEdt(() -> {
			field.setText(text);
			return null;
		});
	}

	/**
	 * Makes a new study from the files through File > New... and returns it.
	 */
	public static Study newStudy(DataAssistFrame frame, String name, File... files) throws Exception
	{
		// Counted before pressing: the new study is expected at this index and as the current
		// study.
		int count = frame.studyData.size();
		press(menuItem(frame, "New..."));
		JDialog dialog = waitDialog("New Study");
		// The first text field of the dialog is taken as the name field.
		setText(find(dialog, JTextField.class, f -> true), name);
		press(button(dialog, "Add Files"));
		choose(files);
		JTable fileTable = find(dialog, JTable.class, t -> true);
		// A file the dialog rejects would leave the table short, and this wait would time out.
		waitFor(() -> fileTable.getRowCount() == files.length);
		press(button(dialog, "OK"));
		waitFor(() -> frame.studyData.size() == count + 1 && frame.currentStudy == frame.studyData.get(count));
		return frame.currentStudy;
	}

	/**
	 * Uploads a design file through the Browse button of the sample (0) or assay (1) design.
	 */
	public static void upload(DataAssistFrame frame, int browseButton, File file) throws Exception
	{
		// Index 0 and 1 count the Browse buttons of the design panel in findAll order.
		press(onEdt(() -> findAll(frame.designPanel, AbstractButton.class, b -> "Browse...".equals(b.getText())).get(browseButton)));
		choose(file);
	}

	/**
	 * Sets the assay in a row of the assay design table as the selected control.
	 */
	public static void selectControl(DataAssistFrame frame, int row) throws Exception
	{
		// The second table of the design panel holds the assays; column 1 is the assay type.
		JTable assays = onEdt(() -> findAll(frame.designPanel, JTable.class, t -> true).get(1));
		onEdt(() -> {
			assays.setValueAt(ASSAY_TYPE.SELECTED_CTRL, row, 1);
			return null;
		});
	}

	/**
	 * A study of the plate with the groups of TestData uploaded and GAPDH selected as control,
	 * analyzed through Perform Analysis.
	 */
	public static Study analyzedStudyWithGroups(DataAssistFrame frame, File plate, File folder, String name) throws Exception
	{
		Study study = newStudy(frame, name, plate);
		upload(frame, 0, TestData.write(folder, "groups.csv", TestData.GROUPS));
		// Row 1 of the assay table is taken to be GAPDH.
		selectControl(frame, 1);
		press(button(frame.designPanel.analysisSettingPanel, "Perform Analysis"));
		// Checked right after press, so the analysis must have finished by the time the press has
		// run.
		assertEquals(ANALYSIS_STATUS.FC_CALCULATED, study.status);
		return study;
	}

	/**
	 * Opens the popup menu of a component as a right click would and presses one of its items.
	 */
	public static void popup(Component component, String item) throws Exception
	{
		onEdt(() -> {
			long now = System.currentTimeMillis();
			// Both press and release are flagged as popup triggers, because platforms differ on
			// which of them opens the menu. The listeners are called directly, so no real mouse
			// input is needed.
			MouseEvent press = new MouseEvent(component, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_MASK, 5, 5, 1, true, MouseEvent.BUTTON3);
			MouseEvent release = new MouseEvent(component, MouseEvent.MOUSE_RELEASED, now, InputEvent.BUTTON3_MASK, 5, 5, 1, true, MouseEvent.BUTTON3);
			for (MouseListener listener : component.getMouseListeners())
			{
				listener.mousePressed(press);
				listener.mouseReleased(release);
			}
			return null;
		});
		press(waitShowing(JMenuItem.class, i -> item.equals(i.getText())));
		onEdt(() -> {
			// Closes any menu still open, so it does not affect later finds or popups.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			return null;
		});
	}

	/**
	 * For a combo box that is not editable, an item not in its list leaves the selection
	 * unchanged.
	 */
	public static void select(JComboBox box, Object item) throws Exception
	{
		onEdt(() -> {
			box.setSelectedItem(item);
			return null;
		});
	}
}
