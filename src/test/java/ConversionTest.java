/*
 * Opens the converter window through Conversion.main on the event thread, flattens every nested
 * component into one list, and finds text fields by position and buttons or labels by their text.
 * Tests type into the fields, then press radio buttons and Calculate through click. It runs the
 * presses on the event thread while the test thread closes any modal dialogs and records their
 * messages. Results are read from the label east of "Decibels:" or from the _output.csv written
 * beside the input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives the window that Conversion.main opens: fields, radio buttons, Calculate, and the dialogs.
public class ConversionTest {

	/**
	 * Set in open to the showing Conversion frame; if none is found it stays null and collect
	 * fails at once.
	 */
	private Conversion window;
	/**
	 * Filled depth-first, so field(0) is the first text field met in that walk; cleared before a
	 * test reopens the window.
	 */
	private List<Component> parts = new ArrayList<Component>();

	@Before
	public void open() throws Exception {
		// invokeAndWait returns only after main has run, so the frame exists before the scan
		// below.
		SwingUtilities.invokeAndWait(() -> Conversion.main(new String[0]));
		for (Frame f : Frame.getFrames()){
			// isShowing skips frames disposed by earlier tests, which getFrames can still list.
			if (f instanceof Conversion && f.isShowing()){window = (Conversion) f;}
		}
		collect(window.getContentPane());
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	private void collect(Container c){
		for (Component p : c.getComponents()){
			parts.add(p);
			// Every Swing component is a Container, so this also descends into panels and button
			// internals.
			if (p instanceof Container){collect((Container) p);}
		}
	}

	private JTextField field(int i){
		List<JTextField> fields = new ArrayList<JTextField>();
		for (Component p : parts){if (p instanceof JTextField){fields.add((JTextField) p);}}
		// Throws IndexOutOfBoundsException when fewer than i+1 fields exist.
		return fields.get(i);
	}

	private <T extends Component> T part(Class<T> type, String text){
		for (Component p : parts){
			// Only buttons and labels yield text; any other component gets null and can never
			// match.
			String t = p instanceof AbstractButton ? ((AbstractButton) p).getText() : p instanceof JLabel ? ((JLabel) p).getText() : null;
			if (type.isInstance(p) && text.equals(t)){return type.cast(p);}
		}
		throw new AssertionError("no " + text);
	}

	// the label right of "Decibels:"
	private String decibels(){
		Container output = part(JLabel.class, "Decibels:").getParent();
		// Relies on the parent using BorderLayout with the value label in EAST; otherwise a
		// ClassCastException fails the test.
		return ((JLabel) ((BorderLayout) output.getLayout()).getLayoutComponent(BorderLayout.EAST)).getText();
	}

	// Clicks the buttons on the event thread; returns the messages of the dialogs it raised, each closed here.
	private List<String> click(String... buttons) throws Exception {
		List<String> messages = new ArrayList<String>();
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater, not invokeAndWait, because a modal dialog would block doClick, and this
		// thread must stay free to close it.
		SwingUtilities.invokeLater(() -> {
			for (String b : buttons){part(AbstractButton.class, b).doClick();}
			done.countDown();
		});
		long end = System.currentTimeMillis() + 20000;
		// Polls every 50 ms and fails after about 20 seconds, so a dialog that is never closed
		// cannot hang the suite.
		while (!done.await(50, TimeUnit.MILLISECONDS)){
			assertTrue("still running", System.currentTimeMillis() < end);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()){
					if (w instanceof JDialog && w.isShowing()){
						// Takes the JOptionPane as the dialog's first content child; disposing the
						// dialog lets the pending doClick return.
						messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
						w.dispose();
					}
				}
			});
		}
		return messages;
	}

	private List<String> direct(String array, String count, String freq) throws Exception {
		field(0).setText(count);
		field(1).setText(freq);
		// The array radio is pressed first, then direct, so Calculate sees both choices.
		return click(array, "direct", "Calculate");
	}

	@Test
	public void mainOpensTheWindowWithSmallArrayAndDirectSelected(){
		assertEquals("PHAD-SA Count-to-Decibel Converter", window.getTitle());
		part(JLabel.class, "Count: ");
		part(JLabel.class, "Freq: ");
		assertTrue(part(AbstractButton.class, "Small Array").isSelected());
		assertTrue(part(AbstractButton.class, "direct").isSelected());
		part(AbstractButton.class, "Large Array");
		part(AbstractButton.class, "by csv");
		assertEquals("", decibels());
	}

	@Test
	public void directSmallArray() throws Exception {
		assertEquals(Arrays.asList(), direct("Small Array", "2000000", "10"));
		assertEquals("29.9 decibels", decibels());
	}

	@Test
	public void directLargeArray() throws Exception {
		assertEquals(Arrays.asList(), direct("Large Array", "2000000", "10"));
		assertEquals("43.9 decibels", decibels());
	}

	@Test
	public void tableReachesFrom30To100AndNoFurther() throws Exception {
		direct("Small Array", "2000000", "50");
		assertEquals("20.9 decibels", decibels());
		direct("Small Array", "2000000", "95");
		assertEquals("21.3 decibels", decibels());
		// 100.01 lies past the table's end, so a dialog appears and the label keeps 21.3 from the
		// prior run.
		assertEquals(Arrays.asList("Error please don't put letters and a decimal in the Count text box."), direct("Small Array", "2000000", "100.01"));
		assertEquals("21.3 decibels", decibels());
	}

	@Test
	public void lettersInCountRaiseTheCountDialog() throws Exception {
		assertEquals(Arrays.asList("Error please don't put letters and a decimal in the Count text box."), direct("Large Array", "2e6x", "10"));
		assertEquals("", decibels());
	}

	@Test
	public void csvAppendsDecibelsByChannelAndLeavesOutBadRows() throws Exception {
		JLabel countL = part(JLabel.class, "Count: ");
		new File("target").mkdirs();
		Files.write(new File("target/rows.csv").toPath(), Arrays.asList("Channel,Date,Time,Frequency,Power",
				"136 2 AR PA,1/2/2015,10:00,10,2000000", "136 1 AR PA,1/2/2015,10:00,10,2000000", "136 1 AR PA,1/2/2015,10:01,10,lots"));
		field(0).setText("target/rows.csv");
		// Only the row whose Power is "lots" raises a dialog; that row is left out of the output
		// file.
		assertEquals(Arrays.asList("Value is not a double"), click("by csv", "Calculate"));
		assertEquals("File: ", countL.getText());
		// A Decibels header is appended; channel "2" gives 43.9 and channel "1" gives 29.9,
		// matching Large and Small Array in the direct tests.
		assertEquals(Arrays.asList("Channel,Date,Time,Frequency,Power,Decibels", "136 2 AR PA,1/2/2015,10:00,10,2000000,43.9",
				"136 1 AR PA,1/2/2015,10:00,10,2000000,29.9"), Files.readAllLines(new File("target/rows_output.csv").toPath()));
		// Pressing direct switches the label from "File: " back to "Count: ".
		click("direct");
		assertEquals("Count: ", countL.getText());
	}

	@Test
	public void csvNameWithoutADotIsRenamedToCsv() throws Exception {
		new File("target").mkdirs();
		// Deleting it first means the exists check proves the rename happened in this run.
		new File("target/plain.csv").delete();
		Files.write(new File("target/plain").toPath(), Arrays.asList("136 1 AR PA,1/2/2015,10:00,10,2000000"));
		field(0).setText("target/plain");
		assertEquals(Arrays.asList(), click("by csv", "Calculate"));
		assertTrue(new File("target/plain.csv").exists());
		assertEquals(Arrays.asList("Channel,Date,Time,Frequency,Power,Decibels", "136 1 AR PA,1/2/2015,10:00,10,2000000,29.9"),
				Files.readAllLines(new File("target/plain_output.csv").toPath()));
	}

	// A locale that writes "10,00" must still find the table, and the csv must keep "." in its numbers.
	@Test
	public void commaLocaleFindsTheTableAndWritesPointsToCsv() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// The window is rebuilt so it is created after the default locale changes.
			close();
			parts.clear();
			open();
			assertEquals(Arrays.asList(), direct("Small Array", "2000000", "10"));
			assertEquals("29,9 decibels", decibels());
			assertEquals(Arrays.asList(), direct("Small Array", "2000000", "50"));
			assertEquals("20,9 decibels", decibels());
			new File("target").mkdirs();
			Files.write(new File("target/comma.csv").toPath(), Arrays.asList("136 2 AR PA,1/2/2015,10:00,10,2000000"));
			field(0).setText("target/comma.csv");
			assertEquals(Arrays.asList(), click("by csv", "Calculate"));
			assertEquals("136 2 AR PA,1/2/2015,10:00,10,2000000,43.9", Files.readAllLines(new File("target/comma_output.csv").toPath()).get(1));
		} finally {
			// Restored in finally so later tests do not run under the German locale.
			Locale.setDefault(before);
		}
	}

	@Test
	public void missingCsvFileRaisesThePathDialog() throws Exception {
		field(0).setText("target/none.csv");
		// A path to a file that does not exist raises one dialog and writes nothing.
		assertEquals(Arrays.asList("Please enter a valid path to file"), click("by csv", "Calculate"));
	}
}
