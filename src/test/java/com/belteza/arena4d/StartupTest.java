/*
 * Prepares a fresh home holding saved window bounds and a bundle jar that is installed but never
 * started, then starts the program. The single test then checks that the first start wrote sys.dat
 * and built the frame with its title, bounds, menus and toolbars. The base class supplies home,
 * idleBundles, startProgram and the menu, item, button and toolbar lookups.
 */
package com.belteza.arena4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest extends ProgramTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        //the window layout saved on the last exit
        home = newHome();
        new File(home, ".arena").mkdirs();
        // The bounds entry is x,y,width,height, so 10,20,800,600 is the Rectangle the test expects
        // from frame.getBounds().
        Files.write(new File(home, ".arena/settings.properties").toPath(), List.of("com.belteza.api.ui.helpers.LayoutHelper.bounds=10,20,800,600", "com.belteza.api.ui.helpers.LayoutHelper.state=0"));
        //a bundle beside the program that is installed and never started
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "idle");
        File idle = new File(home, "idle.jar");
        // The jar holds only the manifest, which the stream writes when it opens; closing it at
        // once leaves a bundle with no classes.
        new JarOutputStream(new FileOutputStream(idle), manifest).close();
        // Passed as a file URI so the base class can install it beside the program without
        // starting it.
        idleBundles.add(idle.toURI().toString());
        startProgram();
    }

    @Test
    public void firstStartAgreesAndBuildsTheWindow() throws Exception {
        //the window is built although the idle bundle never becomes active
        //the agreement is recorded, so the next start asks none
        assertTrue(new File(home, ".arena/sys.dat").exists());
        assertEquals("Belteza Arena4D", frame.getTitle());
        assertEquals(new Rectangle(10, 20, 800, 600), frame.getBounds());

        // Counts every top-level menu in the bar; only four of the five are checked by name below.
        assertEquals(5, (int) edt(() -> frame.getJMenuBar().getMenuCount()));
        assertNotNull(item(menu("File"), "New project"));
        assertNotNull(item(menu("File"), "Points file"));
        assertNotNull(item(menu("File"), "CSV"));
        assertTrue(item(menu("Overlays"), "GIS") instanceof JCheckBoxMenuItem);
        // The tool name is the assertion message, so a failure says which System item is missing.
        for (String tool : new String[] {"Settings", "Keyboard shortcuts", "Mouse", "Coordinate system"}) {
            assertNotNull(tool, item(menu("System"), tool));
        }
        assertNotNull(item(menu("Help"), "Help"));
        assertNotNull(item(menu("Help"), "About"));

        assertNotNull(button("File", "Create new project"));
        assertNotNull(button("Edit", "Undo"));
        // Both are checked as JToggleButton because they keep a selected state, unlike the plain
        // File and Edit buttons.
        assertTrue(button("Object edit", "Imperial") instanceof JToggleButton);
        assertTrue(button("Object edit", "Arcball") instanceof JToggleButton);
        assertNotNull(button("Object edit", "Window layout"));
        assertNotNull(toolbar("Controller"));
    }
}
