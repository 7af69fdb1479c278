package com.belteza.api.input;

import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.InfoPanel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JSlider;

import org.osgi.framework.BundleContext;

/**
 * The mouse tool of the System menu: the mouse speed, saved with the settings.
 */
public class InputTool implements ToolInterface {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    /**
     * Used when no speed has been saved.
     */
    private static final int DEFAULT_SPEED = 5;

    //The mouse speed, 1 to 10, shared by every slider that shows it and saved when it is set
    public static final BoundedRangeModel MOUSE_SPEED = new DefaultBoundedRangeModel(speed(), 0, 1, 10);

    /**
     * Tells listeners when the dialog changes the speed.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    static {
        // Added after the model is built, so reading the saved speed does not write it back.
        MOUSE_SPEED.addChangeListener(e -> {
            // Saves once a slider drag ends, not at every step of it.
            if (!MOUSE_SPEED.getValueIsAdjusting()) {
                SystemSettings.setAttribute(InputTool.class, "mouse_speed", String.valueOf(MOUSE_SPEED.getValue())); //$NON-NLS-1$
            }
        });
    }

    public InputTool(BundleContext context) {
        //the speed lives in MOUSE_SPEED, read from the settings when this class loads
    }

    /**
     * Must give 1 to 10: the model's constructor refuses a value outside its range. parseInt
     * throws on a saved value that is not a number.
     */
    private static int speed() {
        String saved = SystemSettings.getAttribute(InputTool.class, "mouse_speed"); //$NON-NLS-1$
        return (saved == null) ? DEFAULT_SPEED : Integer.parseInt(saved);
    }

    @Override
    public String getToolName() {
        return Language.getTranslatedText(LANGUAGE_FILE_NAME, "mouse"); //$NON-NLS-1$
    }

    @Override
    public String getEnglishToolName() {
        return Language.getTranslatedText(LANGUAGE_FILE_NAME, "mouse", Locale.ENGLISH); //$NON-NLS-1$
    }

    @Override
    public boolean isToggle() {
        return false;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean getActive() {
        return false;
    }

    //Opens the mouse speed dialog; the speed is kept only when the user confirms it
    @Override
    public void setActive(boolean newValue) {
        if (!newValue) {
            return;
        }
        // A separate model, so dragging this slider changes nothing until OK is pressed.
        JSlider slider = new JSlider(1, 10, MOUSE_SPEED.getValue());
        slider.setMajorTickSpacing(1);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        if (JOptionPane.showConfirmDialog(null, slider, Language.getTranslatedText(LANGUAGE_FILE_NAME, "mouse_speed"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) { //$NON-NLS-1$
            int old = MOUSE_SPEED.getValue();
            MOUSE_SPEED.setValue(slider.getValue());
            // Fires nothing when the old and new speeds are equal.
            pcs.firePropertyChange("mouse_speed", old, slider.getValue()); //$NON-NLS-1$
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public Icon getIcon() {
        // Icons load through InfoPanel's class loader.
        return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/mouse.png")); //$NON-NLS-1$
    }

    @Override
    public List<ToolInterface> getSubTools() {
        // No sub tools; a new empty list on each call.
        return new ArrayList<ToolInterface>();
    }
}
