package com.belteza.arena4d;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DisagreeTest extends ProgramTestSupport {

    @Test
    public void disagreeEndsTheProgram() throws Exception {
        AtomicBoolean ended = new AtomicBoolean();
        // An exit on the event thread parks that thread for good instead of ending the JVM, so the
        // test can still check what the program left behind.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                if (SwingUtilities.isEventDispatchThread()) {
                    //the program ends here: its event thread goes no further
                    ended.set(true);
                    while (true) {
                        LockSupport.park();
                    }
                }
            }
        });
        startBundle();
        click(waitForWindow("Please note"), "Disagree");
        waitFor(ended::get);
        // Disagreeing must leave no sys.dat in the new home.
        assertFalse(new File(home, ".arena/sys.dat").exists());
        //the bundle never finished starting, so the framework is left as it is
        felix = null;
    }
}
