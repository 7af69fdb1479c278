package com.belteza.api.data;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

/**
 * A tool registered as a service: ToolTracker gives it a menu item or toolbar button from its service properties.
 */
public interface ToolInterface {

    String getToolName();

    String getEnglishToolName();

    boolean isToggle();

    //Turning on an exclusive tool turns off the other active exclusive tools
    boolean isExclusive();

    boolean getActive();

    /**
     * The tools shown that are not toggles open their dialog on true and ignore false.
     */
    void setActive(boolean newValue);

    void addPropertyChangeListener(PropertyChangeListener listener);

    Icon getIcon();

    /**
     * Returns an empty list when the tool has no sub-tools.
     */
    List<ToolInterface> getSubTools();
}
