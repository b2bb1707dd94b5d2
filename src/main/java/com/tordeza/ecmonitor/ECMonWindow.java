/*
 * Swing window that shows four readings of an environmental controller device from the
 * Micro-Manager core and writes every property of that device to a CSV file. A StatusMonitor
 * thread posts update onto the event thread every ten seconds. update reads cached property
 * values, refreshes the labels and status time, and logs a row through the shared CSVLogger.
 * Device and property names live in static fields that loadSettings fills from user Preferences
 * when the window opens and saveSettings writes back on close. Rows are written only after openLog
 * has opened a file, and closing the window closes the log and stops and joins the worker.
 */
package com.tordeza.ecmonitor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import mmcorej.CMMCore;
import mmcorej.StrVector;

import org.micromanager.Studio;

public class ECMonWindow extends JFrame {
    private final CMMCore core_;
    private final CSVLogger csvLogger_;
    /**
     * Replaced by a new StatusMonitor whenever startMonitoring finds none alive, since a finished
     * Thread cannot be started again.
     */
    private StatusMonitor ecWorker_;

    // Environment Control Value Display Labels
    private final JLabel temperatureValue;
    private final JLabel humidityValue;
    private final JLabel co2Value;
    private final JLabel o2Value;
    
    // Status Message Label
    private final JLabel statusLabel;
    
    /**
     * Names used for every property lookup; they are static and mutable, so loadSettings changes
     * them for all windows in the JVM, and the values here are only the defaults used when nothing
     * is stored.
     */
    public static String EC_DEVICE = "OkoLab";
    public static String EC_PROP_TEMPERATURE = "Temperature";
    public static String EC_PROP_HUMIDITY = "Humidity";
    public static String EC_PROP_CO2 = "CO2";
    public static String EC_PROP_O2 = "O2";

ECMonWindow(Studio studio) {
        csvLogger_ = new CSVLogger(); // initialize the CSV logger
        // Without a Studio, core_ stays null, which is how StatusMonitor.main builds the window.
        core_ = (studio != null) ? studio.getCMMCore() : null;
        
        super.setTitle("EC Monitor " + ECMonitorPlugin.VERSION_INFO);
        super.setIconImage(Toolkit.getDefaultToolkit().getImage(
                getClass().getResource("/org/micromanager/icons/microscope.gif")));
        super.setResizable(true);
        super.setMinimumSize(new Dimension(300, 300));
        super.setPreferredSize(new Dimension(300, 300));
        super.setBounds(400, 200, 300, 300);
        // The windowClosing listener below does the closing, so the frame stays up until that
        // listener has closed the log, stopped the worker and disposed it.
        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        
        // Initialize labels
        JLabel temperatureLabel = new JLabel("Temperature:");
        JLabel humidityLabel = new JLabel("Humidity:");
        JLabel co2Label = new JLabel("CO2:");
        JLabel o2Label = new JLabel("O2:");
        
        temperatureValue = new JLabel("--");
        humidityValue = new JLabel("--");
        co2Value = new JLabel("--");
        o2Value = new JLabel("--");
        
        statusLabel = new JLabel("Ready");
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setBorder(BorderFactory.createEtchedBorder());
        
        // Temperature row
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(temperatureLabel, gbc);
        gbc.gridx = 1;
        add(temperatureValue, gbc);
        
        // Humidity row
        gbc.gridx = 0;
        gbc.gridy = 1;
        add(humidityLabel, gbc);
        gbc.gridx = 1;
        add(humidityValue, gbc);
        
        // CO2 row
        gbc.gridx = 0;
        gbc.gridy = 2;
        add(co2Label, gbc);
        gbc.gridx = 1;
        add(co2Value, gbc);
        
        // O2 row
        gbc.gridx = 0;
        gbc.gridy = 3;
        add(o2Label, gbc);
        gbc.gridx = 1;
        add(o2Value, gbc);
        
        // Add some spacing before status
        gbc.gridx = 0;
        gbc.gridy = 4;
        // The status label spans both columns; gridwidth and insets change last because no
        // component is added after it.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(15, 5, 5, 5);
        add(statusLabel, gbc);
        
        pack();

        // Request close window 
        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    // The log is closed first, then settings are saved and the worker is stopped;
                    // stopMonitoring closes the log again, which does nothing once the writer is
                    // null, and dispose saves the settings a second time.
                    csvLogger_.close();
                } catch (IOException ex) {
                    core_.logMessage(ex.getMessage());
                }
                saveSettings();
                stopMonitoring();
                dispose();  // dispose instead of exit
            }
        });

        // Start the monitoring thread when the window opens
        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // startMonitoring returns at once if setVisible has already started a live worker,
                // so this call does not create a second one.
                loadSettings();
                startMonitoring();
            }
        });
    }
    
    @Override
    public void setVisible(boolean v) {
        super.setVisible(v);
        // Starts a worker whenever none is alive, so showing the window again after it was closed
        // resumes polling.
        if (ecWorker_== null || !ecWorker_.isAlive()) {
            startMonitoring();
        }
    }
        
    private void startMonitoring() {
        // Keeps a second worker from polling and logging alongside a live one.
        if (ecWorker_ != null && ecWorker_.isAlive()) {
            return;
        }
        ecWorker_ = new StatusMonitor(this, core_);
        ecWorker_.start();
    }
    
    /**
     * Changes Swing labels, so it runs on the event thread, where StatusMonitor places it with
     * invokeLater.
     */
    public void update()
    {
        try {
            // read the current environmental controller values from MM
            final String temperature = (core_.hasProperty(EC_DEVICE, EC_PROP_TEMPERATURE)) ? core_.getPropertyFromCache(EC_DEVICE, EC_PROP_TEMPERATURE) : "--";
            final String humidity = (core_.hasProperty(EC_DEVICE, EC_PROP_HUMIDITY)) ? core_.getPropertyFromCache(EC_DEVICE, EC_PROP_HUMIDITY) : "--";
            final String co2 = (core_.hasProperty(EC_DEVICE, EC_PROP_CO2)) ? core_.getPropertyFromCache(EC_DEVICE, EC_PROP_CO2) : "--";
            final String o2 = (core_.hasProperty(EC_DEVICE, EC_PROP_O2)) ? core_.getPropertyFromCache(EC_DEVICE, EC_PROP_O2) : "--";

            // update the UI
            setTemperature(temperature);
            setHumidity(humidity);
            setCO2(co2);
            setO2(o2);
            setStatusMessage(new SimpleDateFormat("HH:mm:ss").format(new Date()));
            core_.logMessage(String.format("EC updated: %s, %s, %s, %s", temperature, humidity, co2, o2));
            
            // log the data to the csv log file
            final StrVector props = core_.getDevicePropertyNames(EC_DEVICE);
            HashMap<String, String> values = new HashMap<String, String>();
            for (int i=0; i < props.size(); i++) {
                values.put(props.get(i), core_.getPropertyFromCache(EC_DEVICE, props.get(i)));
            }
            // csvLogger_ is final and set in the constructor; if no file is open, log throws "CSV
            // logger not opened" and the catch below shows that in the status label.
            if (csvLogger_ != null) {
                csvLogger_.log(values);
                csvLogger_.flush();
            }
            
        } catch (Exception e) {
            // update the UI
            final String errorMessage = e.getMessage();
            core_.logMessage(errorMessage);
            setStatusMessage(errorMessage);
        }
    }

    private void stopMonitoring() {
        // stop the thread
        if (ecWorker_ != null) {
            // cancel clears the flag and interrupt ends the worker's current sleep, so join
            // returns at once.
            ecWorker_.cancel();
            ecWorker_.interrupt();
            try {
                // join waits for run to leave its loop, and only then is the log closed; an
                // interrupt of this thread or a close failure is only written to the core log.
                ecWorker_.join();
                if (csvLogger_ != null) {
                    csvLogger_.close();
                }
            } catch (InterruptedException | IOException e) {
                core_.logMessage(e.getMessage());
            }
        }
    }
    
    @Override
    public void dispose() {
        // Runs on every dispose, including the one from windowClosing, which has already saved.
        saveSettings();
        super.dispose();
    }
    
    protected void saveSettings() {
        // save field values
        Preferences prefs = Preferences.userRoot().node(getClass().getName());
        if (prefs == null) {
            return;
	}
        prefs.put("EC_DEVICE", EC_DEVICE);
        prefs.put("EC_PROP_TEMPERATURE", EC_PROP_TEMPERATURE);
        prefs.put("EC_PROP_HUMIDITY", EC_PROP_HUMIDITY);
        prefs.put("EC_PROP_CO2", EC_PROP_CO2);
        prefs.put("EC_PROP_O2", EC_PROP_O2);
    }

    protected void loadSettings() {
        Preferences prefs = Preferences.userRoot().node(getClass().getName());
        if (prefs == null) {
            return;
	}
        // Each key falls back to the current field value, so a missing preference keeps the
        // default.
        EC_DEVICE = prefs.get("EC_DEVICE", EC_DEVICE);
        EC_PROP_TEMPERATURE = prefs.get("EC_PROP_TEMPERATURE", EC_PROP_TEMPERATURE);
        EC_PROP_HUMIDITY = prefs.get("EC_PROP_HUMIDITY", EC_PROP_HUMIDITY);
        EC_PROP_CO2 = prefs.get("EC_PROP_CO2", EC_PROP_CO2);
        EC_PROP_O2 = prefs.get("EC_PROP_O2", EC_PROP_O2);
    }

    public void setStatusMessage(String msg) {
        statusLabel.setText(msg);
    }
    
    public void setTemperature(String temp) {
        temperatureValue.setText(temp);
    }
    
    public void setHumidity(String humidity) {
        humidityValue.setText(humidity);
    }
    
    public void setCO2(String co2) {
        co2Value.setText(co2);
    }
    
    public void setO2(String o2) {
        o2Value.setText(o2);
    }
    
    public void openLog() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        LocalDateTime now = LocalDateTime.now();
        String timestamp = now.format(formatter);
        // The name is ECMonitor_ plus 14 digits of local time to the second; the path is relative,
        // so the file goes in the process working directory, and two calls in the same second open
        // the same file and overwrite it.
        String logFileName = "ECMonitor_" + timestamp + ".csv";
        try {
            // open closes any previous file first; if the new one cannot be created, no file stays
            // open and each later update shows the error in the status label.
            csvLogger_.open(logFileName);
        } catch (IOException ex) {
            core_.logMessage(ex.getMessage());
        }
    }
}
