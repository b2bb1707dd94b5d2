package com.tordeza.ecmonitor;

import org.micromanager.MenuPlugin;
import org.micromanager.Studio;
import org.scijava.plugin.Plugin;
import org.scijava.plugin.SciJavaPlugin;

@Plugin(type = MenuPlugin.class)
public class ECMonitorPlugin implements MenuPlugin, SciJavaPlugin {

    public static final String VERSION_INFO = "1.0.1";
    private static final String COPYRIGHT_NOTICE = "Copyright (C) by Example Optics, 2025";
    private static final String DESCRIPTION = "Envirnmental Control Monitor";
    private static final String NAME = "ECMonitor";

    private Studio studio_;
    private ECMonWindow frame_;

    public void setContext(Studio studio) {
        studio_ = studio;
        studio_.events().registerForEvents(this);
    }

    @Override
    public String getSubMenu() {
        return "";
    }

    @Override
    public String getCopyright() {
        return COPYRIGHT_NOTICE;
    }

    @Override
    public String getHelpText() {
        return DESCRIPTION;
    }

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getVersion() {
        return VERSION_INFO;
    }

    @Override
    public void onPluginSelected() {
        // Created once, so the worker and the open log carry over between selections.
        if (frame_ == null) {
            frame_ = new ECMonWindow(studio_);
        }
        frame_.setVisible(true);
        frame_.setAlwaysOnTop(true);
        frame_.openLog();
    }
}
