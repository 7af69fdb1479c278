/*
 * Starts the program once with the standalone property set, then checks that no sys.dat was
 * written under the home directory, no dialog is showing, and that of the File, Edit and Object
 * edit toolbars only Object edit has a component, the Imperial button.
 */
package com.belteza.arena4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class StandaloneTest extends ProgramTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        // Set before startProgram so the program sees it while starting.
        System.setProperty("standalone", "true");
        startProgram();
    }

    @Test
    public void standaloneAsksNothingAndKeepsOnlyTheImperialButton() throws Exception {
        assertFalse(new File(home, ".arena/sys.dat").exists());
        assertFalse(dialogShowing());
        assertEquals(0, toolbar("File").getComponentCount());
        assertEquals(0, toolbar("Edit").getComponentCount());
        assertEquals(1, toolbar("Object edit").getComponentCount());
        assertNotNull(button("Object edit", "Imperial"));
    }
}
