/*
 * Writes a settings file into a fresh home before start, storing GIS, arcball, units, mouse speed,
 * a redo key, an EPSG code and two tool states, and registers two toggle tools as services while
 * the program starts. The afterStart tests check that these stored values are in force; the other
 * tests drive menu items, toolbar buttons and System dialogs on the event thread, then check both
 * the effect and the line written to the settings file. All tests share one running program and
 * one settings file, so each later test reads the current state first and asserts relative to it.
 */
package com.belteza.arena4d;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import com.belteza.api.*;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.arcball.Arcball;

import gov.nasa.worldwind.globes.EarthFlat;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.*;
import javax.swing.plaf.basic.BasicToolBarUI;

import org.junit.*;
import org.junit.runners.MethodSorters;

//the afterStart tests run first, on the state the start left
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest extends ProgramTestSupport {

    /**
     * Setting keys are a class name plus a field; A ends in $ so GISTool, ArcballTool and
     * MetricTool name nested classes of Activator.
     */
    static final String A = "com.belteza.arena4d.Activator$", GIS = A + "GISTool.GIS", ARCBALL = A + "ArcballTool.Arcball", B = "com.belteza.api.",
            METRIC = B + "SystemSettings.metric", SPEED = B + "input.InputTool.mouse_speed", KEYS = B + "input.keyboard.KeyboardShortcutManager.", EPSG = B + "coordinates.SystemCoordinates.epsg";
    /**
     * Static so the registering thread and the assertions see the same objects; their active field
     * shows what the program last set.
     */
    static final Tool MENU = new Tool("MenuOwn"), BAR = new Tool("BarOwn");
    static File settings;
    static Component view;

    @BeforeClass
    public static void start() throws Exception {
        home = newHome();
        settings = new File(home, ".arena/settings.properties");
        settings.getParentFile().mkdirs();
        String tool = Tool.class.getName();
        Files.write(settings.toPath(), List.of(GIS + "=true", ARCBALL + "=true", tool + ".MenuOwn=false", tool + ".BarOwn=false", METRIC + "=false", A + "MetricTool.Imperial=true", SPEED + "=3",
                KEYS + "redo=" + VK_R + ",false,true,false", EPSG + "=4326"));
        //Initial_State true; registered before ToolTracker builds, which waits for the licence
        new Thread(() -> {
            // Polls every 5 ms until startProgram has set the shared context, then registers at
            // once.
            while (context == null) {
                Api.sleep(5);
            }
            context.registerService(ToolInterface.class, MENU, Api.addMenuComponent("Overlays", true));
            context.registerService(ToolInterface.class, BAR, Api.addToolbarComponent("Object edit", true));
        }).start();
        startProgram();
        // Kept so shortcut key events can be sent straight to the rendering component.
        view = RenderSettings.getRenderingComponent();
    }

    @Test
    public void afterStartStoredSettingsAreInForce() throws Exception {
        assertFalse(SystemSettings.isMetric());
        // Speed 3 from the file is what the Controller toolbar slider shows.
        assertEquals(3, in(toolbar("Controller"), JSlider.class).getValue());
        //redo was stored as Alt+R, the old Ctrl+Y no longer redoes
        int[] redone = {0};
        // addStep takes the undo action then the redo action; undoing right away gives redo
        // something to do, and only the redo action counts.
        HistoryTracker.addStep(() -> {}, () -> redone[0]++);
        HistoryTracker.undo();
        key(view, CTRL_DOWN_MASK, VK_Y);
        assertEquals(0, redone[0]);
        key(view, ALT_DOWN_MASK, VK_R);
        assertEquals(1, redone[0]);
    }

    @Test
    public void afterStartStoredToggleStateBeatsInitialState() throws Exception {
        //Initial_State true: a menu check box takes the stored state, a toolbar toggle only to switch on
        assertFalse(item(menu("Overlays"), "MenuOwn").isSelected() || MENU.active);
        // GIS stored true means the round globe, so flat() must be false.
        assertTrue(item(menu("Overlays"), "GIS").isSelected() && !flat());
        // BarOwn was also stored false, yet its toggle stays selected and the tool active.
        assertTrue(button("Object edit", "BarOwn").isSelected() && BAR.active);
        assertTrue(button("Object edit", "Arcball").isSelected() && arcball().isArcballEnabled());
    }

    @Test
    public void arcballToggle() throws Exception {
        // Reads the current state first, since another test may have changed it.
        boolean was = arcball().isArcballEnabled();
        press(button("Object edit", "Arcball"));
        assertEquals(!was, arcball().isArcballEnabled());
        // saved searches the whole file text, so with was true this looks for the entry ending in
        // Arcball=false.
        assertTrue(saved(ARCBALL + "=" + !was));
    }

    @Test
    public void coordinateSystemTool() throws Exception {
        Window w = open("Coordinate system");
        JList<?> list = in(w, JList.class);
        assertEquals("EPSG:4326 WGS 84", list.getSelectedValue());
        // List entries are "EPSG:code name", with the name taken from the same map the dialog
        // lists.
        run(() -> list.setSelectedValue("EPSG:27700 " + SystemCoordinates.getEPSG().get("27700"), false));
        click(w, "OK");
        // Polls rather than asserting once, so the file may be written after the click returns.
        waitFor(() -> saved(EPSG + "=27700"));
    }

    @Test
    public void gisCheckBox() throws Exception {
        // was holds whether GIS was on; turning it off gives the flat globe, so afterwards flat()
        // equals was.
        boolean was = !flat();
        press(item(menu("Overlays"), "GIS"));
        assertEquals(was, flat());
        assertTrue(saved(GIS + "=" + !was));
    }

    @Test
    public void imperialToggle() throws Exception {
        boolean metric = SystemSettings.isMetric();
        press(button("Object edit", "Imperial"));
        assertTrue(saved(METRIC + "=" + !metric));
    }

    /**
     * Rebinds undo through the dialog and checks that the new key acts on the view straight away.
     */
    @Test
    public void keyboardShortcutsTool() throws Exception {
        Window w = open("Keyboard shortcuts");
        JList<?> list = in(w, JList.class);
        // Each entry reads "Name: key", and redo is second.
        assertEquals("Redo: Alt+R", list.getModel().getElementAt(1));
        run(() -> list.setSelectedIndex(0));
        // After Change key, the next key press on the list is taken as the new shortcut.
        click(w, "Change key");
        key(list, ALT_DOWN_MASK, VK_U);
        assertEquals("Undo: Alt+U", list.getModel().getElementAt(0));
        assertTrue(saved(KEYS + "undo=" + VK_U + ",false,true,false"));
        //in force at once on the view
        int[] undone = {0};
        HistoryTracker.addStep(() -> undone[0]++, () -> {});
        // The old Ctrl+Z no longer undoes.
        key(view, CTRL_DOWN_MASK, VK_Z);
        assertEquals(0, undone[0]);
        key(view, ALT_DOWN_MASK, VK_U);
        assertEquals(1, undone[0]);
    }

    @Test
    public void mouseTool() throws Exception {
        Window w = open("Mouse");
        JSlider s = in(w, JSlider.class);
        run(() -> s.setValue(8));
        click(w, "OK");
        waitFor(() -> saved(SPEED + "=8"));
        // The value chosen in the dialog also moves the Controller toolbar slider.
        assertEquals(8, in(toolbar("Controller"), JSlider.class).getValue());
    }

    @Test
    public void settingsTool() throws Exception {
        boolean metric = SystemSettings.isMetric();
        Window w = open("Settings");
        JComboBox<?> units = in(w, JComboBox.class);
        // Picks the unit opposite the current one, so the test works from either state.
        run(() -> units.setSelectedItem(metric ? "Imperial" : "Metric"));
        click(w, "OK");
        waitFor(() -> saved(METRIC + "=" + !metric));
        // The Imperial toggle is saved as the old metric value: metric true, switch to Imperial,
        // so Imperial=true.
        assertTrue(saved(A + "MetricTool.Imperial=" + metric));
        // The toolbar toggle follows the units chosen in the dialog.
        assertEquals(metric, button("Object edit", "Imperial").isSelected());
    }

    @Test
    public void windowLayoutButton() throws Exception {
        BasicToolBarUI ui = (BasicToolBarUI) toolbar("File").getUI();
        run(() -> {
            // Shrinks the frame and floats the File toolbar so the layout button has both to undo.
            frame.setSize(600, 400);
            ui.setFloating(true, null);
        });
        press(button("Object edit", "Window layout"));
        // The button restores a 1024 by 768 frame and docks the toolbar again.
        assertEquals(new Dimension(1024, 768), frame.getSize());
        assertFalse(ui.isFloating());
    }

    static Window open(String tool) throws Exception {
        // Queues the click with later so a modal dialog cannot block the test thread, then waits
        // for a window with the tool's title.
        later(item(menu("System"), tool)::doClick);
        return waitForWindow(tool);
    }

    static void run(Runnable r) throws Exception {
        // Adapts a Runnable to edt, which takes a task with a result; null is returned and
        // ignored.
        edt(() -> {
            r.run();
            return null;
        });
    }

    static void press(AbstractButton b) throws Exception {
        // A zero press time clicks at once, firing the button's action on the event thread.
        run(() -> b.doClick(0));
    }

    static void key(Component c, int modifiers, int code) throws Exception {
        // Sends only a KEY_PRESSED with no character and no release, which is enough for a
        // shortcut.
        run(() -> c.dispatchEvent(new KeyEvent(c, KEY_PRESSED, 0, modifiers, code, CHAR_UNDEFINED)));
    }

    static boolean flat() {
        // The flat globe is the view with GIS off.
        return Api.getWorldWindow().getModel().getGlobe() instanceof EarthFlat;
    }

    static Arcball arcball() {
        // Takes the first Arcball layer in the model; get() throws if there is none.
        return (Arcball) Api.getWorldWindow().getModel().getLayers().stream().filter(l -> l instanceof Arcball).findFirst().get();
    }

    static <T extends Component> T in(Container c, Class<T> type) throws Exception {
        // The predicate accepts any match, so this returns the first component of the type that
        // find reaches.
        return edt(() -> find(c, type, x -> true));
    }

    static boolean saved(String entry) throws Exception {
        // Rereads the whole file on each call, so it sees writes made since the last check.
        return Files.readString(settings.toPath()).contains(entry);
    }

    /**
     * A minimal toggle tool: not exclusive, a 1 by 1 icon, no sub-tools, listeners ignored, and
     * active set only by the program through setActive.
     */
    static class Tool implements ToolInterface {
        final String name;
        boolean active;

        Tool(String name) { this.name = name; }
        public String getToolName() { return name; }
        public String getEnglishToolName() { return name; }
        public boolean isToggle() { return true; }
        public boolean isExclusive() { return false; }
        public boolean getActive() { return active; }
        public void setActive(boolean on) { active = on; }
        public void addPropertyChangeListener(PropertyChangeListener l) {}
        public Icon getIcon() { return new ImageIcon(new BufferedImage(1, 1, 1)); }
        public List<ToolInterface> getSubTools() { return List.of(); }
    }
}
