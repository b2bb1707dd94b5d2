/*
 * Background thread that asks the window to refresh every ten seconds until it is cancelled or
 * interrupted. The loop only posts update to the Swing event thread and sleeps, so the core reads
 * and CSV writes happen on the event thread, not here.
 */
package com.tordeza.ecmonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import mmcorej.CMMCore;

public class StatusMonitor extends Thread {
    private final CMMCore core_;
    private final AtomicBoolean active_ = new AtomicBoolean(false);
    private final ECMonWindow parent_;

    StatusMonitor(ECMonWindow wnd, CMMCore core) {
        core_ = core;
        parent_ = wnd;      // need this reference to fetch EC values from Core
    }
    
    @Override
    public void run() {
        // cancel sets active_ to false, but the loop sees that only after the current sleep ends,
        // unless interrupt is also called, as stopMonitoring does.
        active_.set(true);
        core_.logMessage("EC monitoring thread started.");
        
        while (active_.get()) {
            try {
                SwingUtilities.invokeLater(parent_::update);
                Thread.sleep(10000); // update every 10 seconds
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the loop at once.
                core_.logMessage(e.getMessage());
                break;
            } catch (Exception e) {
                // update the UI
                final String errorMessage = e.getMessage();
                core_.logMessage(errorMessage);
                SwingUtilities.invokeLater(() -> parent_.setStatusMessage(errorMessage));
            }
        }
        active_.set(false);
    }
    
    public void cancel() {
        active_.set(false);
    }
    
    
    /**
     * Runs a monitor for thirty seconds with a window built without a Studio, then cancels it; the
     * thread exits after its current ten-second sleep.
     */
    public static void main(String[] args) {
        CMMCore core = new CMMCore();
        ECMonWindow parentWindow = new ECMonWindow(null);
        StatusMonitor monitor = new StatusMonitor(parentWindow, core);
        monitor.start();
        // sleep for 0.5 minute and then cancel the monitor
        try {
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        monitor.cancel();
    }
}
