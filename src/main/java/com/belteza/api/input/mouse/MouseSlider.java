/*
 * Puts a mouse speed slider on the controller toolbar; it uses the shared InputTool.MOUSE_SPEED
 * model, so it stays in step with the tool's setting, which saves it.
 */
package com.belteza.api.input.mouse;

import com.belteza.api.Language;
import com.belteza.api.input.InputTool;
import com.belteza.api.ui.helpers.LayoutHelper;

import javax.swing.JSlider;
import javax.swing.JToolBar;

/**
 * The mouse speed slider of the controller toolbar.
 */
public class MouseSlider {

    /**
     * Each call adds another slider.
     */
    public static void init() {
        for (JToolBar toolBar : LayoutHelper.getToolBars()) {
            if (toolBar.getName().equals(LayoutHelper.TOOLBAR_CONTROLLER)) {
                JSlider slider = new JSlider(InputTool.MOUSE_SPEED);
                slider.setToolTipText(Language.getTranslatedText("Arena4D", "mouse_speed")); //$NON-NLS-1$ //$NON-NLS-2$
                toolBar.add(slider);
            }
        }
    }
}
