package com.belteza.api.ui;

/**
 * Anchor of the API's resources: its class loader serves the icons.
 */
public class InfoPanel {
}
