package com.belteza.api.data;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A set of points, x y z in metres, read from a points file.
 */
public class Points implements DataObject {

    private final BundleContext context;
    private final String name;
    private final List<double[]> points;
    private boolean enabled = true;
    private ServiceRegistration<?> registration;

    public Points(BundleContext context, String name, List<double[]> points) {
        this.context = context;
        this.name = name;
        this.points = points;
    }

    /**
     * The points of a text with one point a line, "x y z" or "x,y,z"; lines that are not a point are left out.
     */
    public static List<double[]> parse(String text) {
        List<double[]> points = new ArrayList<>();
        // \R matches any line break, CRLF included.
        for (String line : text.split("\\R")) { //$NON-NLS-1$
            // Trimming first stops leading spaces from making an empty field. For example, "1, 2
            // ,3" gives three values, while "1 2 3 4" and empty lines give a count other than
            // three and are left out.
            String[] values = line.trim().split("\\s*,\\s*|\\s+"); //$NON-NLS-1$
            if (values.length == 3) {
                try {
                    points.add(new double[] {Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2])});
                } catch (NumberFormatException e) {
                    //not a point
                }
            }
        }
        return points;
    }

    //Shows the object: registers it as a data object service
    public void register() {
        // No service properties are set. The service id records the adding order that
        // DBManager.getDataObjects sorts by.
        registration = context.registerService(DataObject.class.getName(), this, null);
    }

    @Override
    public void unregister() {
        // A second call does nothing.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHandlerName() {
        return PointsHandler.ENGLISH_NAME;
    }

    @Override
    public String getData() {
        // Each point is written as "x y z" per line, the form parse reads back. For example, "1.0
        // 2.0 3.0\n".
        StringBuilder data = new StringBuilder();
        for (double[] p : points) {
            data.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append('\n');
        }
        return data.toString();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void export(DataWriter writer) {
        // Every point is written whether the object is enabled or not.
        for (double[] p : points) {
            writer.writePoint(name, p[0], p[1], p[2]);
        }
    }
}
