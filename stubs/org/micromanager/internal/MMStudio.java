/*
 * Stand-in for Micro-Manager's Studio, not the real program: a small host that loads a
 * configuration into the stand-in core, finds every MenuPlugin in scijava's annotation index and
 * lists it in a Plugins menu, as Micro-Manager does.
 */
package org.micromanager.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import mmcorej.CMMCore;

import org.micromanager.MenuPlugin;
import org.micromanager.Studio;
import org.micromanager.events.EventManager;
import org.scijava.InstantiableException;
import org.scijava.plugin.PluginIndex;
import org.scijava.plugin.PluginInfo;

public class MMStudio implements Studio {
    private final CMMCore core_;
    private final List<Object> subscribers_ = new ArrayList<>();

    public MMStudio(CMMCore core) {
        core_ = core;
    }

    @Override
    public CMMCore getCMMCore() {
        return core_;
    }

    @Override
    public EventManager events() {
        // Subscribers are only kept in a list and never receive an event, unlike Micro-Manager,
        // whose event manager posts events to them.
        return subscribers_::add;
    }

    /**
     * Creates every MenuPlugin in the annotation index and gives it this Studio.
     */
    public List<MenuPlugin> loadPlugins() throws InstantiableException {
        PluginIndex index = new PluginIndex();
        index.discover();
        List<MenuPlugin> plugins = new ArrayList<>();
        for (PluginInfo<MenuPlugin> info : index.getPlugins(MenuPlugin.class)) {
            MenuPlugin plugin = info.createInstance();
            plugin.setContext(this);
            core_.logMessage(String.format("Plugin %s %s, %s", plugin.getName(),
                    plugin.getVersion(), plugin.getCopyright()));
            plugins.add(plugin);
        }
        return plugins;
    }

    public static void main(String[] args) throws Exception {
        CMMCore core = new CMMCore();
        core.loadSystemConfiguration(args[0]);
        List<MenuPlugin> plugins = new MMStudio(core).loadPlugins();
        SwingUtilities.invokeLater(() -> {
            JMenu pluginsMenu = new JMenu("Plugins");
            Map<String, JMenu> subMenus = new HashMap<>();
            for (MenuPlugin plugin : plugins) {
                JMenuItem item = new JMenuItem(plugin.getName());
                item.setToolTipText(plugin.getHelpText());
                item.addActionListener(e -> plugin.onPluginSelected());
                if (plugin.getSubMenu().isEmpty()) {
                    pluginsMenu.add(item);
                } else {
                    subMenus.computeIfAbsent(plugin.getSubMenu(),
                            name -> (JMenu) pluginsMenu.add(new JMenu(name))).add(item);
                }
            }
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(pluginsMenu);
            JFrame frame = new JFrame("Micro-Manager (stand-in)");
            frame.setJMenuBar(menuBar);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 120);
            frame.setVisible(true);
        });
    }
}
