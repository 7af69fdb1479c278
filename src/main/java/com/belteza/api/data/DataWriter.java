package com.belteza.api.data;

import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.ui.helpers.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import org.locationtech.proj4j.units.Unit;
import org.locationtech.proj4j.units.Units;

/**
 * Writes the points of data objects to a file, in the measurement units in force.
 */
public abstract class DataWriter {

    /**
     * unit stays null until setupCoordinateConvertor succeeds, and writePoint needs it.
     */
    private Unit unit;

    private PrintWriter out;

    /**
     * Sets up the conversion from the stored coordinates, metres, to the units in force. False when it can't be set up.
     */
    public boolean setupCoordinateConvertor() {
        // The mode is read once here, so a later change of units does not affect a writer already
        // set up.
        unit = Units.findUnits(SystemSettings.isMetric() ? "m" : "ft"); //$NON-NLS-1$ //$NON-NLS-2$
        return unit != null;
    }

    public void setupFile(File file) {
        try {
            // An existing file is truncated.
            out = new PrintWriter(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogHelper.logError(getClass(), e.getStackTrace());
            JOptionPane.showMessageDialog(null, Language.getTranslatedText("Arena4D", "cannot_write") + " " + file); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // A null writer stands in after a failure, so later writePoint and close calls need no
            // checks and nothing is written.
            out = new PrintWriter(Writer.nullWriter());
        }
        writeHeader(out);
    }

    //Writes one point, given in metres, of the named object
    public void writePoint(String objectName, double x, double y, double z) {
        // In imperial mode, 1 metre is written as about 3.2808 feet.
        writePoint(out, objectName, Units.convert(x, Units.METRES, unit), Units.convert(y, Units.METRES, unit), Units.convert(z, Units.METRES, unit));
    }

    /**
     * The footer is written before closing, and close flushes.
     */
    public void close() {
        writeFooter(out);
        out.close();
    }

    protected abstract void writeHeader(PrintWriter out);

    protected abstract void writePoint(PrintWriter out, String objectName, double x, double y, double z);

    protected abstract void writeFooter(PrintWriter out);
}
