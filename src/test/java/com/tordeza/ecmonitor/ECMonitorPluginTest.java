/*
 * Runs the plugin end to end against the in-memory core. The host's loadPlugins finds and creates
 * the plugin, and onPluginSelected shows an ECMonWindow whose labels give the OkoLab readings. A
 * StatusMonitor thread then appends rows to an ECMonitor_ file in the working folder. The tests
 * share that folder, the ECMonWindow preferences node and the static ECMonWindow.EC_DEVICE, so
 * setUp deletes old logs and every test closes its windows with a WINDOW_CLOSING event. Swing
 * state is read and changed only through invokeAndWait, and the worker's output is awaited by
 * polling in waitFor.
 */
package com.tordeza.ecmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import mmcorej.CMMCore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.micromanager.MenuPlugin;
import org.micromanager.internal.MMStudio;

/**
 * Drives the plugin as the stand-in host loads it. Runs in target/, where the logs are written,
 * and puts the window's preferences back as it found them.
 */
public class ECMonitorPluginTest {
    private static final String NODE = ECMonWindow.class.getName();
    /**
     * Keys and values the node held before the tests, which restorePreferences puts back.
     */
    private static final Map<String, String> keptPreferences_ = new LinkedHashMap<>();
    /**
     * Lets restorePreferences remove a node that only the tests created, instead of leaving it
     * behind empty.
     */
    private static boolean nodeExisted_;
    /**
     * The test needs a fresh core for each method, and JUnit creates a new instance per test
     * method.
     */
    private final Map<String, String> okoLab_ = new LinkedHashMap<>();
    private final CMMCore core_ = new CMMCore();

    @BeforeClass
    public static void keepPreferences() throws Exception {
        // Checked before node() below, because node() creates a missing node.
        nodeExisted_ = Preferences.userRoot().nodeExists(NODE);
        Preferences prefs = Preferences.userRoot().node(NODE);
        for (String key : prefs.keys()) {
            keptPreferences_.put(key, prefs.get(key, null));
        }
        // Clearing the node means settings from earlier runs cannot change which device the window
        // reads.
        prefs.clear();
    }

    @AfterClass
    public static void restorePreferences() throws Exception {
        Preferences prefs = Preferences.userRoot().node(NODE);
        if (nodeExisted_) {
            prefs.clear();
            keptPreferences_.forEach(prefs::put);
        } else {
            prefs.removeNode();
        }
        // Writes the restored node to the backing store now.
        Preferences.userRoot().flush();
    }

    @Before
    public void setUp() throws Exception {
        // Old logs would break the logs().get(0) and size checks, which expect this test's file to
        // be the only one or the first.
        for (Path log : logs()) {
            Files.delete(log);
        }
        okoLab_.put("Temperature", "37.0");
        okoLab_.put("Humidity", "95");
        okoLab_.put("CO2", "5.0");
        okoLab_.put("O2", "18.5");
        // The comma in this value makes the log test check quoting.
        okoLab_.put("Description", "Stage top, H301");
        okoLab_.forEach((name, value) -> core_.setProperty("OkoLab", name, value));
    }

    @After
    public void closeWindows() throws Exception {
        for (Frame frame : Frame.getFrames()) {
            // A test that fails midway can leave a window showing; closing it also stops its
            // worker, so it cannot write into the next test's log.
            if (frame instanceof ECMonWindow && frame.isShowing()) {
                close((ECMonWindow) frame);
            }
        }
    }

    @Test
    public void annotationIndexListsThePluginAsMenuPlugin() throws Exception {
        List<MenuPlugin> plugins = new MMStudio(core_).loadPlugins();
        // Exactly one MenuPlugin is expected in the index, so another annotated plugin on the
        // class path would fail this test and pick().
        assertEquals(1, plugins.size());
        assertTrue(plugins.get(0) instanceof ECMonitorPlugin);
    }

    @Test
    public void pickingShowsTheReadingsAndLogsEveryProperty() throws Exception {
        pick();
        ECMonWindow window = shownWindow();
        assertEquals("EC Monitor 1.0.1", window.getTitle());
        waitFor(() -> logs().size() == 1 && Files.readAllLines(logs().get(0)).size() == 2);
        // The first eight labels pair each name with its value; any later label is left out.
        assertEquals(Arrays.asList("Temperature:", "37.0", "Humidity:", "95", "CO2:", "5.0",
                "O2:", "18.5"), texts(window).subList(0, 8));

        List<String> lines = Files.readAllLines(logs().get(0));
        List<String> columns = Arrays.asList(lines.get(0).split(","));
        assertEquals("Timestamp", columns.get(0));
        // Compared as a set because the logger chooses the column order; the five columns after
        // Timestamp must be exactly the OkoLab properties.
        assertEquals(okoLab_.keySet(), new HashSet<>(columns.subList(1, 6)));
        StringBuilder row = new StringBuilder();
        // Rebuilds the expected row in header order, e.g. ,37.0,95,5.0,18.5,"Stage top, H301" when
        // the columns keep insertion order.
        for (String column : columns.subList(1, 6)) {
            String value = okoLab_.get(column);
            row.append(',').append(value.contains(",") ? '"' + value + '"' : value);
        }
        // Pattern.quote keeps the dots and quotes of the values literal after the TIME regex.
        assertTrue(lines.get(1),
                lines.get(1).matches(CSVLoggerTest.TIME + Pattern.quote(row.toString())));
    }

    @Test
    public void updateShowsMissingPropertiesAndErrorsInTheWindow() throws Exception {
        // This device has only Temperature, so the other readings show as --, and with openLog
        // never called the ninth label reports the logger state.
        CMMCore partial = new CMMCore();
        partial.setProperty("OkoLab", "Temperature", "36.5");
        ECMonWindow noLog = new ECMonWindow(new MMStudio(partial));
        SwingUtilities.invokeAndWait(noLog::update);
        assertEquals(Arrays.asList("Temperature:", "36.5", "Humidity:", "--", "CO2:", "--", "O2:",
                "--", "CSV logger not opened"), texts(noLog));

        ECMonWindow noDevice = new ECMonWindow(new MMStudio(new CMMCore()));
        // openLog creates the file, then update fails on the missing device, shows the core's
        // message and writes no row.
        SwingUtilities.invokeAndWait(noDevice::openLog);
        SwingUtilities.invokeAndWait(noDevice::update);
        assertEquals("No device with label \"OkoLab\"", texts(noDevice).get(8));
        assertEquals(Collections.emptyList(), Files.readAllLines(logs().get(0)));
    }

    @Test
    public void closingStopsTheWorkerAndPickingAgainStartsANewFile() throws Exception {
        ECMonitorPlugin plugin = pick();
        waitFor(() -> logs().size() == 1 && Files.readAllLines(logs().get(0)).size() == 2);
        // The time between the first and second rows gives an estimate of the worker's period.
        long firstRow = System.nanoTime();
        waitFor(() -> Files.readAllLines(logs().get(0)).size() == 3);
        long period = System.nanoTime() - firstRow;
        long start = System.nanoTime();
        close(shownWindow());
        long closing = System.nanoTime() - start;
        assertFalse(workerAlive());
        // Closing must take under a tenth of that period, so it cannot wait for the worker's next
        // turn.
        assertTrue("closing took " + closing + " ns of a " + period + " ns period",
                closing * 10 < period);
        // No row is added after closing: the file still holds a header and two rows.
        assertEquals(3, Files.readAllLines(logs().get(0)).size());

        // The same plugin instance, picked again, must open a new file, which the test expects to
        // sort after the first.
        SwingUtilities.invokeAndWait(plugin::onPluginSelected);
        waitFor(() -> logs().size() == 2 && Files.readAllLines(logs().get(1)).size() == 2);
        assertTrue(Files.readAllLines(logs().get(1)).get(0).startsWith("Timestamp,"));
        assertTrue(workerAlive());
    }

    @Test
    public void closingSavesTheDeviceLabelThatTheNextWindowReads() throws Exception {
        // A second device with a different Temperature, so the next window's first value shows
        // which device it reads.
        core_.setProperty("Incubator", "Temperature", "30.0");
        try {
            ECMonWindow first = new ECMonWindow(new MMStudio(core_));
            SwingUtilities.invokeAndWait(() -> first.setVisible(true));
            // Queued behind the opening events, so the settings loaded there cannot overwrite the
            // label set below.
            SwingUtilities.invokeAndWait(() -> { }); // windowOpened has loaded the settings
            // Set only for the close, which saves it, then reset so that only the saved preference
            // can make the next window read Incubator.
            ECMonWindow.EC_DEVICE = "Incubator";
            close(first);
            ECMonWindow.EC_DEVICE = "OkoLab";

            ECMonWindow next = new ECMonWindow(new MMStudio(core_));
            SwingUtilities.invokeAndWait(() -> next.setVisible(true));
            waitFor(() -> texts(next).get(1).equals("30.0"));
            assertEquals("Incubator", ECMonWindow.EC_DEVICE);
        } finally {
            // Resets the shared static even when an assertion fails, so later tests read OkoLab.
            ECMonWindow.EC_DEVICE = "OkoLab";
        }
    }

    private ECMonitorPlugin pick() throws Exception {
        // A fresh host and plugin on every call, so nothing carries over between picks.
        ECMonitorPlugin plugin = (ECMonitorPlugin) new MMStudio(core_).loadPlugins().get(0);
        SwingUtilities.invokeAndWait(plugin::onPluginSelected);
        return plugin;
    }

    private static ECMonWindow shownWindow() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof ECMonWindow && frame.isShowing()) {
                return (ECMonWindow) frame;
            }
        }
        throw new AssertionError("no EC Monitor window shown");
    }

    private static void close(ECMonWindow window) throws Exception {
        // Dispatches the event a click on the close button would raise, so the window's close
        // handling runs as it does in use.
        SwingUtilities.invokeAndWait(() ->
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    private static boolean workerAlive() {
        // Finds a live StatusMonitor among all threads, which relies on StatusMonitor being a
        // Thread.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof StatusMonitor && t.isAlive());
    }

    private static List<String> texts(ECMonWindow window) throws Exception {
        List<String> texts = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Component label : window.getContentPane().getComponents()) {
                // Every component of the content pane must be a JLabel, or this cast throws.
                texts.add(((JLabel) label).getText());
            }
        });
        return texts;
    }

    private static List<Path> logs() throws Exception {
        // Files.list keeps the directory open until the stream is closed, hence
        // try-with-resources.
        try (Stream<Path> files = Files.list(Paths.get("."))) {
            // Sorting by path makes get(0) and get(1) follow file-name order.
            return files.filter(f -> f.getFileName().toString().startsWith("ECMonitor_"))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 15 seconds; an exception thrown by the condition fails the
        // test at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
