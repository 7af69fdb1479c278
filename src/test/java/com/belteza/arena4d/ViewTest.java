/*
 * Starts the program with a default home and checks four things: where registered Layer services
 * land in the world window's layer list and that they leave when unregistered, when the What's new
 * dialog shows, the Help and About texts, and that the view takes focus and resets its cursor when
 * the mouse enters and moves. Each dialog is opened through later, found by title and closed with
 * OK before the test ends.
 */
package com.belteza.arena4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.about.WhatsNew;
import com.belteza.api.input.ControlLayer;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.arcball.Arcball;

import gov.nasa.worldwind.layers.CompassLayer;
import gov.nasa.worldwind.layers.Earth.BMNGOneImage;
import gov.nasa.worldwind.layers.Earth.BMNGWMSLayer;
import gov.nasa.worldwind.layers.Earth.LandsatI3WMSLayer;
import gov.nasa.worldwind.layers.Earth.USGSTopoLowRes;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.layers.ScalebarLayer;
import gov.nasa.worldwind.layers.SkyColorLayer;
import gov.nasa.worldwind.layers.WorldMapLayer;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

public class ViewTest extends ProgramTestSupport {

    /**
     * An empty subclass whose type alone decides its place: it is expected first in the layer
     * list.
     */
    static class AtmosphereLayer extends RenderableLayer {
    }

    /**
     * An empty subclass expected last among the placed layers, after the compass and before the
     * Arcball.
     */
    static class ViewpointsPathLayer extends RenderableLayer {
    }

    @BeforeClass
    public static void start() throws Exception {
        startProgram();
    }

    private static ServiceRegistration<?> register(Layer layer) {
        // Registers under the Layer class name with no properties; the returned registration lets
        // the test unregister it later.
        return context.registerService(Layer.class.getName(), layer, null);
    }

    @Test
    public void layersTakeTheirPlacesAndLeaveWithTheirService() throws Exception {
        Layer a = new RenderableLayer(), b = new RenderableLayer(), tiled = new USGSTopoLowRes(), map = new WorldMapLayer();
        Layer scale = new ScalebarLayer(), compass = new CompassLayer(), path = new ViewpointsPathLayer(), air = new AtmosphereLayer();
        Layer mine = new BeltezaRenderLayer() {
        };
        // Registered first, and its registration kept, so it can be removed and the others checked
        // afterwards.
        ServiceRegistration<?> gone = register(a);
        // Registered out of their expected order, so the positions asserted below come from the
        // program's placement, not from the registration order.
        for (Layer layer : new Layer[] {mine, path, compass, scale, map, tiled, b, air}) {
            register(layer);
        }
        List<Layer> l = new ArrayList<>(Api.getWorldWindow().getModel().getLayers());
        // Nine registered layers plus six the program holds: sky, two BMNG layers, Landsat, the
        // control layer and the Arcball, 9 + 6 = 15.
        assertEquals(15, l.size());
        assertSame(air, l.get(0));
        assertTrue(l.get(1) instanceof SkyColorLayer && l.get(2) instanceof BMNGOneImage && l.get(3) instanceof BMNGWMSLayer && l.get(4) instanceof LandsatI3WMSLayer);
        Layer control = l.stream().filter(x -> x instanceof ControlLayer).findFirst().get();
        // The two plain layers and the control layer share slots 5 to 7 in no fixed order, so they
        // are compared as a set.
        assertEquals(Set.of(a, b, control), new HashSet<>(l.subList(5, 8)));
        // These five keep this fixed order whatever order they were registered in.
        assertEquals(List.of(tiled, map, scale, compass, path), l.subList(8, 13));
        assertTrue(l.get(13) instanceof Arcball);
        assertSame(mine, l.get(14));

        gone.unregister();
        // Removing a from the copy gives the expected list: one layer fewer, the rest in the same
        // order.
        l.remove(a);
        assertEquals(l, new ArrayList<>(Api.getWorldWindow().getModel().getLayers()));
    }

    @Test
    public void whatsNewShowsOncePerVersionModalAndNotStandAlone() throws Exception {
        ApplicationFrame app = (ApplicationFrame) frame;
        // The version of bundle 1 is the one the dialog records once it has been shown.
        String version = context.getBundle(1).getVersion().toString();
        //a modal dialog would be showing when the event queue reaches the next task
        later(app::showWhatsNew);
        // An empty task returns only after the queued showWhatsNew has run, so the check below
        // sees its result.
        edt(() -> null);
        assertFalse(dialogShowing());

        // Stores an older version so that only the standalone property holds the dialog back.
        SystemSettings.setAttribute(WhatsNew.class, "version", "0.9");
        System.setProperty("standalone", "true");
        later(app::showWhatsNew);
        edt(() -> null);
        // Cleared at once so later calls and tests run without standalone.
        System.clearProperty("standalone");
        assertFalse(dialogShowing());

        later(app::showWhatsNew);
        Window w = waitForWindow("What's new");
        assertTrue(((Dialog) w).isModal());
        click(w, "OK");
        waitFor(() -> !w.isShowing());
        // Closing with OK records the current bundle version, so the next call would not show the
        // dialog.
        assertEquals(version, SystemSettings.getAttribute(WhatsNew.class, "version"));
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        later(item(menu("Help"), "Help")::doClick);
        Window w = waitForWindow("Help");
        assertTrue(edt(() -> find(w, JTextArea.class, t -> true).getText()).startsWith("Open a points file with File > Open"));
        click(w, "OK");
        waitFor(() -> !w.isShowing());
    }

    @Test
    public void aboutShowsNameVersionAndBundles() throws Exception {
        later(item(menu("Help"), "About")::doClick);
        Window w = waitForWindow("About");
        String text = edt(() -> find(w, JTextArea.class, t -> true).getText());
        Bundle b = context.getBundle(1);
        // Expected text: title and version, a blank line, the header, then one line for the
        // framework and one for bundle 1, each ending in a newline.
        assertEquals(frame.getTitle() + " " + b.getVersion() + "\n\nInstalled bundles:\norg.apache.felix.framework " + context.getBundle().getVersion() + "\n" + b.getSymbolicName() + " " + b.getVersion() + "\n", text);
        click(w, "OK");
        waitFor(() -> !w.isShowing());
    }

    @Test
    public void viewTakesTheFocusOnEnterAndTheDefaultCursorOnMove() throws Exception {
        Canvas view = RenderSettings.getRenderingComponent();
        // The view's parent holds a label reading Local view.
        assertNotNull(edt(() -> find(view.getParent(), JLabel.class, l -> "Local view".equals(l.getText()))));
        JButton other = (JButton) button("File", "Create new project");
        // Focus is first moved to a toolbar button so the view can gain it only from the mouse
        // events below.
        later(() -> {
            frame.toFront();
            frame.requestFocus();
        });
        waitFor(frame::isFocused);
        edt(() -> other.requestFocusInWindow());
        waitFor(other::hasFocus);
        edt(() -> {
            // A hand cursor is set first so the final check proves the move reset it to the
            // default.
            view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Enter at (5,5), then a move to (6,6); the test waits for the focus and then checks
            // the cursor.
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 6, 6, 0, false));
            return null;
        });
        waitFor(view::hasFocus);
        assertEquals(Cursor.DEFAULT_CURSOR, view.getCursor().getType());
    }
}
