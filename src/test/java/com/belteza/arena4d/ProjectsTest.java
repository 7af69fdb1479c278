/*
 * Checks project handling through the real user interface: creating a project, saving it to a .prj
 * file, clearing, opening, the recent-projects menu, and the save question on exit. All tests
 * share one running program and run in name order, so each builds on what earlier tests left. P1
 * comes from a_ and b_, P2 from d_, Q11 to Q21 from g_, and Q15 is still current in z_. The
 * helpers answer dialogs through waitForWindow and click, then wait for the dialog to close before
 * asserting.
 */
package com.belteza.arena4d;

import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.ui.helpers.LayoutHelper;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;
import javax.swing.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Name order is required: e_ expects the P1 and P2 made by a_ and d_, and z_ expects Q15 to be
 * current.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectsTest extends ProgramTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startProgram();
    }

    /**
     * Creates the object through the registered DataObjectHandlerInterface service on the event
     * thread.
     */
    static DataObject add(String name, String data) throws Exception {
        return edt(() -> context.getService(context.getServiceReference(DataObjectHandlerInterface.class)).createObject(name, data));
    }

    //the current data objects in order, a disabled one marked "-"
    static String names() throws Exception {
        // For example, an enabled y followed by a disabled x gives "y x-".
        return edt(() -> LayoutHelper.getProjectManager().getOrderedData().stream().map(o -> o.getName() + (o.isEnabled() ? "" : "-")).collect(joining(" ")));
    }

    /**
     * Null when no project is current, e.g. after Cancel or Clear project.
     */
    static String current() {
        DBProject p = DBManager.getCurrentProject();
        return p == null ? null : p.getName();
    }

    /**
     * A project's file is its name plus ".prj" in DBManager's location folder.
     */
    static File prj(String name) {
        return new File(DBManager.getLocation(), name + ".prj");
    }

    static void press(AbstractButton b) throws Exception {
        // Clicks synchronously on the event thread; this suits only buttons that open no modal
        // dialog.
        edt(() -> { b.doClick(); return null; });
    }

    /**
     * The project is given by its name alone.
     */
    static void open(String name) throws Exception {
        DBProject p = new DBProject();
        p.setName(name);
        edt(() -> { DBManager.openProject(context, p); return null; });
    }

    /**
     * After the dialog hides, an empty event-thread call lets the events it queued run.
     */
    static void closed(Window d) throws Exception {
        waitFor(() -> !d.isShowing());
        edt(() -> null);
    }

    //answers the name question, Cancel for null
    static void answer(String name) throws Exception {
        Window d = waitForWindow("New project");
        if (name == null) {
            click(d, "Cancel");
        } else {
            // The dialog's first text field is taken as the name field.
            edt(() -> { find(d, JTextField.class, t -> true).setText(name); return null; });
            click(d, "OK");
        }
        closed(d);
    }

    static void ok(String message) throws Exception {
        // waitForWindow also matches a window holding a button with this text, so any dialog with
        // an OK button is found; the label must then equal message exactly.
        Window d = waitForWindow("OK");
        assertNotNull(edt(() -> find(d, JLabel.class, l -> message.equals(l.getText()))));
        click(d, "OK");
        closed(d);
    }

    static String recent() throws Exception {
        // "Recent projects" is a submenu, and only its JMenuItem entries are joined, so other
        // components are left out.
        JMenu m = (JMenu) item(menu("File"), "Recent projects");
        return edt(() -> Arrays.stream(m.getMenuComponents()).filter(c -> c instanceof JMenuItem).map(c -> ((JMenuItem) c).getText()).collect(joining(" ")));
    }

    @Test
    public void a_newProjectAsksAName() throws Exception {
        add("a", "1 2 3\n");
        JMenuItem item = item(menu("File"), "New project");
        later(item::doClick);
        // Cancel and an empty name both leave no current project, keep object a, and create no
        // project.
        answer(null);
        later(button("File", "Create new project")::doClick);
        answer("");
        assertNull(current());
        assertEquals("a", names());
        assertTrue(DBManager.getAvailableProjects().isEmpty());
        later(item::doClick);
        // A valid name makes P1 current, empties the object list and writes P1.prj.
        answer("P1");
        assertEquals("P1", current());
        assertEquals("", names());
        assertTrue(prj("P1").exists());
        assertTrue(item.isEnabled() && item(menu("File"), "Save project").isEnabled() && button("File", "Save current project").isEnabled());
    }

    @Test
    public void b_saveWritesTheObjectsInOrder() throws Exception {
        add("y", "1 2 3\n");
        add("x", "4 5 6\n").setEnabled(false);
        later(item(menu("File"), "Save project")::doClick);
        ok("Project saved: P1");
        // Each object is written in list order as a header of tab-separated fields ("@object", the
        // type, the enabled flag, the name), followed by its data as doubles.
        assertEquals("@object\tPoints file\ttrue\ty\n1.0 2.0 3.0\n@object\tPoints file\tfalse\tx\n4.0 5.0 6.0\n", Files.readString(prj("P1").toPath()));
    }

    @Test
    public void c_clearProject() throws Exception {
        press(button("Edit", "Clear project"));
        assertEquals("", names());
        assertNull(current());
    }

    @Test
    public void d_saveWithoutProjectAsksAName() throws Exception {
        add("z", "7 8 9\n");
        // With no current project, saving first asks for a name and then saves under that name.
        later(button("File", "Save current project")::doClick);
        answer("P2");
        ok("Project saved: P2");
        assertEquals("P2", current());
        assertTrue(Files.readString(prj("P2").toPath()).endsWith("\tz\n7.0 8.0 9.0\n"));
    }

    @Test
    public void e_openProjectBringsBackItsObjects() throws Exception {
        later(button("File", "Open project")::doClick);
        Window d = waitForWindow("Project manager");
        JList<?> list = edt(() -> find(d, JList.class, l -> true));
        assertEquals("P1 P2", edt(() -> IntStream.range(0, list.getModel().getSize()).mapToObj(i -> "" + list.getModel().getElementAt(i)).collect(joining(" "))));
        // z is the object saved into P2, which has been current since d_.
        assertTrue(edt(() -> find(d, JCheckBox.class, c -> c.getText().equals("z")).isSelected()));
        edt(() -> { list.setSelectedValue("P1", false); return null; });
        click(d, "Open project");
        waitFor(() -> "P1".equals(current()));
        // The saved "false" restores x as disabled, shown as "x-".
        assertEquals("y x-", names());
        assertEquals("1.0 2.0 3.0\n", edt(() -> LayoutHelper.getProjectManager().getOrderedData().get(0).getData()));
        // Clicking x's check box enables x; the wait is needed because click does not wait.
        click(d, "x");
        waitFor(() -> names().equals("y x"));
        edt(() -> { d.setVisible(false); return null; });
        later(item(menu("File"), "Open project")::doClick);
        // The File menu's Open project shows the same dialog window d again.
        waitFor(d::isShowing);
        edt(() -> { d.setVisible(false); return null; });
    }

    @Test
    public void f_recentProjects() throws Exception {
        assertEquals("P2 P1 Clear recent", recent());
        // item finds the P2 entry inside the Recent projects submenu, because find descends into
        // JMenu components.
        press(item(menu("File"), "P2"));
        assertEquals("P2", current());
        assertEquals("z", names());
        press(item(menu("File"), "Clear recent"));
        assertEquals("Clear recent", recent());
    }

    @Test
    public void g_recentKeepsTenNewestAndGoneProjectsAreLeftOut() throws Exception {
        // Eleven empty project files, Q11 to Q21, are made and each is opened, one more than the
        // ten the list keeps.
        for (int i = 11; i < 22; i++) {
            Files.writeString(prj("Q" + i).toPath(), "");
            open("Q" + i);
        }
        open("Q15");
        // Q21 down to Q12: Q11, the oldest of the eleven, is dropped, and reopening Q15 does not
        // change the order.
        String newest = IntStream.iterate(21, i -> i - 1).limit(10).mapToObj(i -> "Q" + i).collect(joining(" "));
        assertEquals(newest + " Clear recent", recent());
        add("w", "1 2 3\n");
        JMenuItem gone = item(menu("File"), "Q21");
        // The file is deleted after its menu entry is fetched, so the click finds no project.
        Files.delete(prj("Q21").toPath());
        later(gone::doClick);
        ok("There is no project of this name: Q21");
        // The failed open keeps Q15 current, together with its object w.
        assertEquals("Q15", current());
        assertEquals("w", names());
        open("Q15");
        // substring(4) drops "Q21 ", the entry removed after the failed open.
        assertEquals(newest.substring(4) + " Clear recent", recent());
    }

    @Test
    public void z_exitAsksToSave() throws Exception {
        add("e", "1 2 3\n");
        // Sent through later, because closing the window opens the modal "Exiting" dialog.
        later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        Window d = waitForWindow("Exiting");
        click(d, "Cancel");
        closed(d);
        assertTrue(Api.applicationRunning && frame.isShowing());
        // Cancel saved nothing, so Q15's file is still the empty file written in g_.
        assertEquals(0, prj("Q15").length());
        assertTrue(Files.readString(new File(home, ".arena/settings.properties").toPath()).contains("LayoutHelper.bounds="));
        AtomicBoolean halted = new AtomicBoolean();
        // The manager allows every permission but records System.exit and throws, so the JVM
        // survives for the assertions; it is removed in the finally block.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                halted.set(true);
                throw new SecurityException();
            }
        });
        try {
            later(item(menu("File"), "Exit")::doClick);
            // Yes saves the current project Q15 before exiting, so its file ends with object e.
            click(waitForWindow("Exiting"), "Yes");
            waitFor(halted::get);
        } finally {
            System.setSecurityManager(null);
        }
        // The exit attempt has already set applicationRunning to false, even though the JVM kept
        // running.
        assertFalse(Api.applicationRunning);
        assertTrue(Files.readString(prj("Q15").toPath()).endsWith("\te\n1.0 2.0 3.0\n"));
    }
}
