/*
 * Stand-in for the framework's BundleControl, which is not here: it only hands out a
 * ResourceBundle.Control that loads .properties bundles.
 */
package com.bririren.framework;

import java.util.ResourceBundle;

public class BundleControl {

    public static ResourceBundle.Control getLibBundleControl() {
        return ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    }
}
