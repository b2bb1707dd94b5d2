/*
 * Stand-in for Micro-Manager's MenuPlugin, not the real one: a plugin that the host lists in its
 * Plugins menu and calls when a person picks it.
 */
package org.micromanager;

import org.scijava.plugin.SciJavaPlugin;

public interface MenuPlugin extends SciJavaPlugin {
    void setContext(Studio studio);

    String getSubMenu();

    String getName();

    String getHelpText();

    String getVersion();

    String getCopyright();

    void onPluginSelected();
}
