package com.belteza.api.data;

import java.io.PrintWriter;

/**
 * ASCII DXF export: an ENTITIES section with one POINT per point, on a layer named after its object.
 */
public class DXFWriter extends DataWriter {

    @Override
    protected void writeHeader(PrintWriter out) {
        // Only an ENTITIES section is written.
        pair(out, 0, "SECTION"); //$NON-NLS-1$
        pair(out, 2, "ENTITIES"); //$NON-NLS-1$
    }

    @Override
    protected void writePoint(PrintWriter out, String objectName, double x, double y, double z) {
        pair(out, 0, "POINT"); //$NON-NLS-1$
        // Group 8 is the layer and takes the object's name. Groups 10, 20 and 30 are x, y and z.
        pair(out, 8, objectName);
        pair(out, 10, String.valueOf(x));
        pair(out, 20, String.valueOf(y));
        pair(out, 30, String.valueOf(z));
    }

    @Override
    protected void writeFooter(PrintWriter out) {
        pair(out, 0, "ENDSEC"); //$NON-NLS-1$
        pair(out, 0, "EOF"); //$NON-NLS-1$
    }

    //A DXF group: its code, then its value, each on a line
    private static void pair(PrintWriter out, int code, String value) {
        // Values are written as given, each followed by CRLF.
        out.print(code + "\r\n" + value + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
