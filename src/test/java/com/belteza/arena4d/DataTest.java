/*
 * Drives the running program as a user would: data files are written to a shared temporary folder,
 * then opened or exported through the File menu, the toolbars and the Swing file chooser, and the
 * test checks the result. Tests also cover undo and redo, point parsing and the history stacks.
 * The program is started once for the class, so each test relies on cleanUp to close the project
 * and reset the measurement mode afterwards. Any work on Swing components goes through edt, run or
 * later; later is used wherever the action opens a modal dialog.
 */
package com.belteza.arena4d;

import static org.junit.Assert.*;

import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.Points;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;

import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest extends ProgramTestSupport {

    /**
     * A folder shared by all tests, holding their input files and their export targets; file()
     * overwrites any file of the same name.
     */
    static File dir;

    @BeforeClass
    public static void start() throws Exception {
        startProgram();
        dir = Files.createTempDirectory("data").toFile();
        // Tests click the File menu's "Points file" item, so start returns only once find can
        // locate it.
        waitFor(() -> item(menu("File"), "Points file") != null);
    }

    @After
    public void cleanUp() throws Exception {
        // Runs after each test, because the tests share one program, so none starts with objects
        // or history steps left by another; undoAndRedoFromButtonsAndKeys shows that closing the
        // project empties both.
        SystemSettings.setMeasurementMode(true);
        run(() -> DBManager.closeProject(context));
    }

    /**
     * A null filter matches every registered DataObject service, so this counts all the data
     * objects the program holds.
     */
    static int objects() throws Exception {
        return context.getServiceReferences(DataObject.class, null).size();
    }

    static File file(String name, String text) throws Exception {
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    /**
     * Polls every showing dialog until one contains a JFileChooser, then selects the file and
     * approves it on the event thread.
     */
    static void choose(File file) throws Exception {
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    chooser.set(find(w, JFileChooser.class, c -> true));
                    if (chooser.get() != null) {
                        return true;
                    }
                }
            }
            return false;
        });
        run(() -> {
            chooser.get().setSelectedFile(file);
            chooser.get().approveSelection();
        });
        // An empty call on the event thread returns only after events queued ahead of it have run,
        // so work started by the approval is done before the caller asserts.
        edt(() -> null);
    }

    static void open(File file) throws Exception {
        // The click runs through later, because the chooser it opens is modal and invokeAndWait
        // would block until the chooser closed.
        later(item(menu("File"), "Points file")::doClick);
        choose(file);
    }

    /**
     * name is what is typed into the chooser and written is the file read back; they differ when
     * the program adds an extension, e.g. "out" becomes "out.csv".
     */
    static String export(String type, String name, String written) throws Exception {
        later(item(menu("File"), type)::doClick);
        choose(new File(dir, name));
        return Files.readString(new File(dir, written).toPath());
    }

    /**
     * A RuntimeException thrown by task is caught inside edt and thrown again on the test thread,
     * so the test fails on it.
     */
    static void run(Runnable task) throws Exception {
        edt(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Registers a Points object directly on the calling thread, with no menu or file involved.
     */
    static Points add(String name, String text, boolean enabled) {
        Points points = new Points(context, name, Points.parse(text));
        points.setEnabled(enabled);
        points.register();
        return points;
    }

    /**
     * Sends a Ctrl-key press straight to the rendering canvas, e.g. VK_Z for Ctrl+Z.
     */
    static void key(int code) throws Exception {
        Canvas view = RenderSettings.getRenderingComponent();
        run(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    public void opensPointsFileFromMenuAndToolbar() throws Exception {
        // The two lines use space and comma separators, yet only one object results: one file
        // gives one object, named after the file.
        open(file("a.txt", "1 2 3\n4,5,6\n"));
        assertEquals(1, objects());
        assertEquals("a.txt", context.getService(context.getServiceReferences(DataObject.class, null).iterator().next()).getName());

        AbstractButton button = button("File", "Open file");
        later(button::doClick);
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The invoker check keeps the File menu's own "Points file" item out of the match,
                // so only the popup item opened by this toolbar button is used.
                item.set(find(w, JMenuItem.class, i -> "Points file".equals(i.getText()) && i.getParent() instanceof JPopupMenu && ((JPopupMenu) i.getParent()).getInvoker() == button));
                if (w.isShowing() && item.get() != null) {
                    return true;
                }
            }
            return false;
        });
        later(item.get()::doClick);
        choose(file("b.txt", "7 8 9\n"));
        // Hides the popup so it does not stay open for later tests.
        run(() -> item.get().getParent().setVisible(false));
        assertEquals(2, objects());
    }

    @Test
    public void fileWithoutPointsIsToldAndAddsNothing() throws Exception {
        // Neither line has three numbers, so parse yields no point and a message dialog titled
        // "Points file" is shown.
        open(file("none.txt", "no points\n1 2\n"));
        Window message = waitForWindow("Points file");
        assertNotNull(find(message, JLabel.class, l -> "There is no point in the file: none.txt".equals(l.getText())));
        click(message, "OK");
        waitFor(() -> !message.isShowing());
        assertEquals(0, objects());
        // Index 0 is the undo stack, as historyStacks shows, so a failed open records no step.
        assertFalse(HistoryTracker.stacksHaveData()[0]);
    }

    @Test
    public void exportsEnabledObjectsToCsvAndDxf() throws Exception {
        // Only the enabled object A is exported. In the DXF output, group code 8 carries the
        // layer, which here is the object name, and codes 10, 20 and 30 carry x, y and z.
        add("A", "1 2 3", true);
        add("B", "7 8 9", false);
        assertEquals("x,y,z\r\n1.0,2.0,3.0\r\n", export("CSV", "out", "out.csv"));
        String dxf = export("DXF", "out", "out.dxf");
        // CRLF line ends are turned into "|" so that the whole file compares as one string.
        assertEquals("0|SECTION|2|ENTITIES|0|POINT|8|A|10|1.0|20|2.0|30|3.0|0|ENDSEC|0|EOF|", dxf.replace("\r\n", "|"));
    }

    @Test
    public void exportRules() throws Exception {
        // When the only object is disabled, neither export opens a dialog.
        Points a = add("A", "1 2 3", false);
        for (String type : new String[] {"CSV", "DXF"}) {
            later(item(menu("File"), type)::doClick);
            // Lets the queued click run before the dialog check.
            edt(() -> null);
            assertFalse(type, dialogShowing());
        }
        a.setEnabled(true);
        // The Imperial button toggles the units, and the finally block clicks it again so that the
        // units return to metric even if an assertion fails.
        AbstractButton imperial = button("Object edit", "Imperial");
        run(imperial::doClick);
        try {
            assertFalse(SystemSettings.isMetric());
            String csv = export("CSV", "feet.CSV", "feet.CSV");
            assertEquals(3.28084, Double.parseDouble(csv.split("\r\n")[1].split(",")[0]), 1e-5);
            // A name that already ends in ".CSV", in upper case, gets no extra ".csv".
            assertFalse(new File(dir, "feet.CSV.csv").exists());
        } finally {
            run(imperial::doClick);
        }
        assertTrue(SystemSettings.isMetric());
    }

    @Test
    public void undoAndRedoFromButtonsAndKeys() throws Exception {
        AbstractButton undo = button("Edit", "Undo");
        AbstractButton redo = button("Edit", "Redo");
        // Opening a file records an undo step, which enables Undo.
        open(file("u.txt", "1 2 3\n"));
        assertEquals(1, objects());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        run(undo::doClick);
        assertEquals(0, objects());
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        run(redo::doClick);
        assertEquals(1, objects());
        // Ctrl+Z on the canvas undoes as the button does, and Ctrl+Y then redoes.
        key(KeyEvent.VK_Z);
        assertEquals(0, objects());
        key(KeyEvent.VK_Y);
        assertEquals(1, objects());
        // Closing the project removes the object and empties both stacks, so both buttons end up
        // disabled.
        run(() -> DBManager.closeProject(context));
        assertEquals(0, objects());
        assertFalse(undo.isEnabled() || redo.isEnabled());
    }

    @Test
    public void linesThatAreNotPointsAreLeftOut() {
        // Traced line by line: "1 2 3" with CRLF is kept; the blank line is skipped; commas are
        // accepted; tabs and extra spaces are accepted; "x y z" is not numbers; "1 2" has too few
        // values and "1 2 3 4" too many; spaces around commas are accepted. That leaves four
        // points.
        String text = "1 2 3\r\n\n4,5,6\n  7\t8  9 \nx y z\n1 2\n1 2 3 4\n10 , 11 ,12";
        assertEquals("[1.0, 2.0, 3.0][4.0, 5.0, 6.0][7.0, 8.0, 9.0][10.0, 11.0, 12.0]", Points.parse(text).stream().map(Arrays::toString).collect(Collectors.joining()));
    }

    @Test
    public void historyStacks() throws Exception {
        StringBuilder log = new StringBuilder();
        // The first action is the undo and the second the redo; addStep runs neither, so the log
        // does not start with "+a".
        HistoryTracker.addStep(() -> log.append("-a"), () -> log.append("+a"));
        HistoryTracker.addStep(() -> log.append("-b"), () -> log.append("+b"));
        HistoryTracker.undo();
        assertArrayEquals(new boolean[] {true, true}, HistoryTracker.stacksHaveData());
        HistoryTracker.redo();
        assertArrayEquals(new boolean[] {true, false}, HistoryTracker.stacksHaveData());
        HistoryTracker.undo();
        // Adding c after undoing b empties the redo stack, so the redo that follows does nothing.
        // Then the undos log -c and -a, and the third finds the stack empty, giving "-b+b-b-c-a".
        HistoryTracker.addStep(() -> log.append("-c"), () -> log.append("+c"));
        assertArrayEquals(new boolean[] {true, false}, HistoryTracker.stacksHaveData());
        HistoryTracker.redo();
        HistoryTracker.undo();
        HistoryTracker.undo();
        HistoryTracker.undo();
        assertEquals("-b+b-b-c-a", log.toString());
        assertArrayEquals(new boolean[] {false, true}, HistoryTracker.stacksHaveData());

        // New project runs through later because it opens a modal dialog asking for a name.
        later(DBManager::newProject);
        Window ask = waitForWindow("New project");
        run(() -> find(ask, JTextField.class, f -> true).setText("p"));
        click(ask, "OK");
        waitFor(() -> DBManager.getCurrentProject() != null);
        HistoryTracker.addStep(() -> {}, () -> {});
        // Opening a project, even the current one, empties both history stacks, which removes the
        // step added just before.
        run(() -> DBManager.openProject(context, DBManager.getCurrentProject()));
        assertArrayEquals(new boolean[] {false, false}, HistoryTracker.stacksHaveData());
    }
}
