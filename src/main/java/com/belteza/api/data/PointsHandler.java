/*
 * Turns text files of points into registered Points data objects. createObject has two paths. With
 * a null name it asks the user for a file, reads the whole file and, if it holds points, records
 * an undo step. With a name, as when a project is reopened, it builds the object from the given
 * data, with no dialog and no history step. Both paths go through create, which parses the text,
 * registers the object as a service and forces a redraw, and which returns null when the text
 * holds no point.
 */
package com.belteza.api.data;

import com.belteza.api.Language;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;

/**
 * Opens points files: a text file of "x y z" or "x,y,z" lines.
 */
public class PointsHandler implements DataObjectHandlerInterface {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    /**
     * Computed once when the class loads. Points.getHandlerName returns it, and DBManager matches
     * it against getEnglishName to find this handler for a saved object, which is why the English
     * locale is used.
     */
    static final String ENGLISH_NAME = Language.getTranslatedText(LANGUAGE_FILE_NAME, "points_file", Locale.ENGLISH); //$NON-NLS-1$

    private final BundleContext context;

    /**
     * Kept in a field and reused for every call from the menu.
     */
    private final BeltezaFileChooser fileChooser = new BeltezaFileChooser(".txt", PointsHandler.class); //$NON-NLS-1$

    public PointsHandler(BundleContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return Language.getTranslatedText(LANGUAGE_FILE_NAME, "points_file"); //$NON-NLS-1$
    }

    @Override
    public String getEnglishName() {
        return ENGLISH_NAME;
    }

    @Override
    public ImageIcon getIcon() {
        return new ImageIcon(InfoPanel.class.getClassLoader().getResource("icons/points.png")); //$NON-NLS-1$
    }

    @Override
    public String getGroupName() {
        return null;
    }

    @Override
    public ImageIcon getGroupIcon() {
        return null;
    }

    @Override
    public boolean requiresFile() {
        return true;
    }

    @Override
    public DataObject createObject(String name, String data) {
        //from the menu, the user chooses the file; its adding can be undone
        if (name == null) {
            // Cancelling or closing the chooser returns null, and nothing is created.
            if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            File file = fileChooser.getSelectedFile();
            try {
                // Files.readString decodes UTF-8 and throws on malformed input, which leads to the
                // error dialog below; the object takes the file's name, such as "survey.txt".
                Points points = create(file.getName(), Files.readString(file.toPath()));
                // A file with no valid point line shows a warning, and null is still returned.
                if (points == null) {
                    JOptionPane.showMessageDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "no_points") + ": " + file.getName(), getName(), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    // The step pairs unregister and register on the same object, which create has
                    // already registered.
                    HistoryTracker.addStep(points::unregister, points::register);
                }
                return points;
            } catch (Exception e) {
                // A read or parse failure is logged and shown to the user, and null is returned.
                LogHelper.logError(getClass(), e.getStackTrace());
                JOptionPane.showMessageDialog(null, Language.getTranslatedText(LANGUAGE_FILE_NAME, "cannot_read") + ": " + file.getName(), getName(), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
        }
        return create(name, data);
    }

    //Registers the points of the text, null when there is no point in it
    private Points create(String name, String text) {
        List<double[]> list = Points.parse(text);
        // An empty list returns null, so no empty object is ever registered.
        if (list.isEmpty()) {
            return null;
        }
        Points points = new Points(context, name, list);
        points.register();
        // Redraws after registering so the new points appear at once.
        LayoutHelper.forceRedraw();
        return points;
    }
}
