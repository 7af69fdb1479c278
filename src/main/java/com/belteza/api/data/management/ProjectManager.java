/*
 * Shows the project manager dialog and hands out the current data objects in their order, both
 * through DBManager. The dialog is one JDialog whose content fill rebuilds from scratch each time,
 * from the available projects and the ordered data objects. A listener added to DBManager in the
 * constructor calls fill on each event, but only while the dialog is visible.
 */
package com.belteza.api.data.management;

import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.ProjectManagerInterface;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.osgi.framework.BundleContext;

/**
 * The project manager: a dialog with the available projects, to open one, and the current data objects, each with a
 * check box that enables it.
 */
public class ProjectManager implements ProjectManagerInterface {

    private static final String LANGUAGE_FILE_NAME = "Arena4D"; //$NON-NLS-1$

    private final BundleContext context;

    private final JDialog dialog = new JDialog();

    public ProjectManager(BundleContext context) {
        this.context = context;
        dialog.setTitle(Language.getTranslatedText(LANGUAGE_FILE_NAME, "project_manager")); //$NON-NLS-1$

        //keep the dialog up to date when a project is created, opened or closed
        DBManager.addDatabaseListener(evt -> {
            // Skipping a hidden dialog loses nothing, since showManager calls fill before showing
            // it.
            if (dialog.isVisible()) {
                fill();
            }
        });
    }

    @Override
    public List<DataObject> getOrderedData() {
        return DBManager.getDataObjects(context);
    }

    @Override
    public void showManager() {
        fill();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Each call builds new components and replaces the content pane, so a selection in the old
     * project list is dropped.
     */
    private void fill() {
        //projects
        JList<String> projects = new JList<>(DBManager.getAvailableProjects().stream().map(DBProject::getName).toArray(String[]::new));
        JButton open = new JButton(Language.getTranslatedText(LANGUAGE_FILE_NAME, "open_project")); //$NON-NLS-1$
        open.addActionListener(e -> {
            // With no project selected the button does nothing; otherwise a new DBProject carrying
            // only the selected name goes to DBManager.openProject.
            if (projects.getSelectedValue() != null) {
                DBProject project = new DBProject();
                project.setName(projects.getSelectedValue());
                DBManager.openProject(context, project);
            }
        });
        JPanel projectPanel = new JPanel(new BorderLayout());
        projectPanel.setBorder(BorderFactory.createTitledBorder(Language.getTranslatedText(LANGUAGE_FILE_NAME, "projects"))); //$NON-NLS-1$
        projectPanel.add(new JScrollPane(projects), BorderLayout.CENTER);
        projectPanel.add(open, BorderLayout.SOUTH);

        //current data objects
        JPanel objectPanel = new JPanel(new GridLayout(0, 1));
        objectPanel.setBorder(BorderFactory.createTitledBorder(Language.getTranslatedText(LANGUAGE_FILE_NAME, "data_objects"))); //$NON-NLS-1$
        for (DataObject object : getOrderedData()) {
            JCheckBox enabled = new JCheckBox(object.getName(), object.isEnabled());
            // Each box sets its own data object's flag on every click, with no confirm step.
            enabled.addActionListener(e -> object.setEnabled(enabled.isSelected()));
            objectPanel.add(enabled);
        }

        // One row of two equal columns: projects on the left, and data objects on the right,
        // scrollable since the grid adds one row for each object.
        JPanel content = new JPanel(new GridLayout(1, 2));
        content.add(projectPanel);
        content.add(new JScrollPane(objectPanel));
        dialog.setContentPane(content);
        // The dialog resizes to the new content on every fill.
        dialog.pack();
    }
}
