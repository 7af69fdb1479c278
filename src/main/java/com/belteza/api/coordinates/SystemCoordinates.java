/*
 * Reads the list of EPSG coordinate systems once from a bundled proj4 resource into a map from
 * code to name, and offers a System menu tool for choosing one. getEPSG fills a static map lazily
 * under the class lock and returns that same map on later calls. The tool's setActive builds
 * "EPSG:<code> <name>" entries from the map and preselects the code saved in the settings. When
 * the user chooses one, it saves that code under SystemCoordinates and fires an "epsg" change from
 * the old saved code to the new one.
 */
package com.belteza.api.coordinates;

import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LogHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The EPSG coordinate systems, and the system coordinate system the user chose.
 */
public class SystemCoordinates {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    //EPSG code to name, loaded once
    private static Map<String, String> epsg;

    /**
     * The EPSG coordinate systems of proj4j-epsg, code to name: in its list each "<code> ..." line follows a "# name" line.
     */
    public static synchronized Map<String, String> getEPSG() {
        // Filled only on the first call; later calls return the same map in file order, even if an
        // earlier read stopped partway.
        if (epsg == null) {
            epsg = new LinkedHashMap<>();
            // If the resource is absent, building the reader throws; the exception is caught and
            // logged, and the map stays empty.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(SystemCoordinates.class.getClassLoader().getResourceAsStream("proj4/nad/epsg"), StandardCharsets.UTF_8))) { //$NON-NLS-1$
                String name = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) { //$NON-NLS-1$
                        // The text of a comment line becomes the name for the next entry, and a
                        // later comment line replaces it.
                        name = line.substring(1).trim();
                    } else if (line.startsWith("<") && line.indexOf('>') > 1) { //$NON-NLS-1$
                        epsg.put(line.substring(1, line.indexOf('>')), name);
                        // Clearing the name means an entry with no comment line since the previous
                        // entry maps to null.
                        name = null;
                    }
                }
            } catch (Exception e) {
                LogHelper.logError(SystemCoordinates.class, e.getStackTrace());
            }
        }
        return epsg;
    }

    /**
     * The coordinate system tool of the System menu: the user picks the system coordinate system, saved by its EPSG code.
     */
    public static class SystemCoordinatesTool implements ToolInterface {

        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        @Override
        public String getToolName() {
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "coordinate_system"); //$NON-NLS-1$
        }

        @Override
        public String getEnglishToolName() {
            return Language.getTranslatedText(LANGUAGE_FILE_NAME, "coordinate_system", Locale.ENGLISH); //$NON-NLS-1$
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

        @Override
        public void setActive(boolean newValue) {
            if (!newValue) {
                return;
            }
            List<String> systems = new ArrayList<>();
            // Stays null when no code is saved or the saved code is not in the list, and the
            // dialog then has no initial selection.
            String current = null;
            String saved = SystemSettings.getAttribute(SystemCoordinates.class, "epsg"); //$NON-NLS-1$
            for (Map.Entry<String, String> entry : getEPSG().entrySet()) {
                // For example, code "4326" with the name "WGS 84" becomes "EPSG:4326 WGS 84"; a
                // null name is shown as "EPSG:4326 null".
                String system = "EPSG:" + entry.getKey() + " " + entry.getValue(); //$NON-NLS-1$ //$NON-NLS-2$
                systems.add(system);
                if (entry.getKey().equals(saved)) {
                    current = system;
                }
            }
            Object choice = JOptionPane.showInputDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "choose_coordinate_system"), getToolName(), JOptionPane.QUESTION_MESSAGE, null, systems.toArray(), current); //$NON-NLS-1$
            if (choice != null) {
                // Takes the text between the prefix and the first space, turning "EPSG:4326 WGS
                // 84" back into "4326"; this relies on the entry format built above.
                String code = choice.toString().substring("EPSG:".length(), choice.toString().indexOf(' ')); //$NON-NLS-1$
                SystemSettings.setAttribute(SystemCoordinates.class, "epsg", code); //$NON-NLS-1$
                // The old value is the saved code, which may be null; choosing the saved code
                // again fires no event.
                pcs.firePropertyChange("epsg", saved, code); //$NON-NLS-1$
            }
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public Icon getIcon() {
            return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/coordinates.png")); //$NON-NLS-1$
        }

        @Override
        public List<ToolInterface> getSubTools() {
            return new ArrayList<ToolInterface>();
        }
    }
}
