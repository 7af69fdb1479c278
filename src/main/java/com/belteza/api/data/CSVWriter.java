package com.belteza.api.data;

import java.io.PrintWriter;

/**
 * CSV export: a header line, then x,y,z per point.
 */
public class CSVWriter extends DataWriter {

    @Override
    protected void writeHeader(PrintWriter out) {
        // Lines end in CRLF. The object name is not written.
        out.print("x,y,z\r\n"); //$NON-NLS-1$
    }

    @Override
    protected void writePoint(PrintWriter out, String objectName, double x, double y, double z) {
        // Numbers appear in Double.toString form, for example 1.5, or 1.0E7 for large values.
        out.print(x + "," + y + "," + z + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    protected void writeFooter(PrintWriter out) {
        out.flush();
    }
}
