package com.belteza.arena4d;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the program once for a test class (each class runs in a JVM of its own): a real Felix framework installs and
 * starts the built bundle, in a new home folder, and the test agrees to the licence agreement as a user does. Felix
 * loads the bundle's classes from the test's class path (boot delegation), so that the tests reach the same classes.
 */
public abstract class ProgramTestSupport {

    protected static File home;
    protected static Framework felix;
    protected static BundleContext context;
    protected static JFrame frame;
    /** Bundles that are installed, and not started, before the program. */
    protected static final List<String> idleBundles = new ArrayList<>();

    /** Starts Felix and the program; the home folder is made first so that settings can be put in it. */
    protected static void startProgram() throws Exception {
        Thread starter = startBundle();
        // With the system property "standalone" set to true, neither dialog is answered.
        if (!Boolean.getBoolean("standalone")) {
            click(waitForWindow("Please note"), "Agree");
            click(waitForWindow("What's new"), "OK");
        }
        // Waits up to 30 seconds for the bundle to finish starting once the dialogs are answered.
        starter.join(30000);
        frame = (JFrame) context.getService(context.getServiceReference(JFrame.class.getName()));
        waitFor(() -> frame.isVisible());
        // Lets the events queued while the frame was shown run first.
        edt(() -> null);
    }

    /** Starts Felix, and the bundle in a thread of its own, which it returns. */
    protected static Thread startBundle() throws Exception {
        // The home is made only once per JVM, because Api reads user.home when it is first loaded.
        if (home == null) {
            home = newHome();
        }
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        // The storage is always a new temporary folder, cleaned when the framework is first
        // initialised.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("org.osgi.framework.bootdelegation", "*");
        config.put("org.osgi.framework.bundle.parent", "app");
        felix = new Felix(config);
        felix.init();
        felix.start();
        context = felix.getBundleContext();
        // These are installed before the program bundle, so it finds them there without their
        // being started.
        for (String location : idleBundles) {
            context.installBundle(location);
        }
        Bundle bundle = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
        // The start runs in its own thread because it shows modal dialogs, and those block until
        // the test answers them.
        Thread starter = new Thread(() -> {
            try {
                bundle.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        starter.start();
        return starter;
    }

    /** A new home folder for the program; Api reads user.home when it is first loaded. */
    protected static File newHome() throws Exception {
        File dir = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", dir.getPath());
        return dir;
    }

    @AfterClass
    public static void stopFelix() throws Exception {
        // felix is null when nothing was started, or when a test leaves the framework as it is.
        if (felix != null) {
            felix.stop();
        }
    }

    /**
     * Runs the task on the event thread and waits. An exception the task throws is rethrown here
     * in the test thread.
     */
    protected static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Runs on the event thread without waiting: for an action that opens a modal dialog. */
    protected static void later(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Checks every 50 ms and fails the test after 20 seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** The visible dialog whose title, or one of whose texts, contains the given text. */
    protected static Window waitForWindow(String text) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The main frame never counts. A button matches only on its exact text, while a
                // title may just contain the text.
                if (w.isShowing() && w != frame && ((w instanceof Dialog && ((Dialog) w).getTitle().contains(text)) || find(w, AbstractButton.class, b -> text.equals(b.getText())) != null)) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Whether a dialog is showing. */
    protected static boolean dialogShowing() {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    protected static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        // A menu's items sit in its popup rather than among its components. The search is depth
        // first and returns the first match.
        for (Component c : (root instanceof JMenu) ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type, match);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Clicks the button of that text in the window, without waiting for what it opens. */
    protected static void click(Container root, String text) throws Exception {
        // Looks up the button on the event thread but clicks it later, so a modal dialog it opens
        // does not block the test.
        AbstractButton button = edt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        if (button == null) {
            fail("no button " + text);
        }
        later(button::doClick);
    }

    protected static JMenu menu(String text) throws Exception {
        return edt(() -> {
            // Returns null when no top-level menu has that text.
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
                if (frame.getJMenuBar().getMenu(i).getText().equals(text)) {
                    return frame.getJMenuBar().getMenu(i);
                }
            }
            return null;
        });
    }

    protected static JMenuItem item(JMenu menu, String text) throws Exception {
        return edt(() -> find(menu, JMenuItem.class, i -> text.equals(i.getText())));
    }

    protected static JToolBar toolbar(String name) throws Exception {
        return edt(() -> find(frame.getContentPane(), JToolBar.class, t -> name.equals(t.getName())));
    }

    /** The toolbar button with that tooltip. */
    protected static AbstractButton button(String toolbar, String tooltip) throws Exception {
        JToolBar bar = toolbar(toolbar);
        return edt(() -> find(bar, AbstractButton.class, b -> tooltip.equals(b.getToolTipText())));
    }
}
