/*
 * Checks the CSV logger through a temporary file. The first logged map sets a header of Timestamp
 * and that map's keys, and each row starts with a time stamp matching TIME. A value holding a
 * comma is quoted, and a map with a different number of entries is refused with an IOException and
 * leaves no line. Opening a second file is expected to complete the first and start the second
 * with its own header.
 */
package com.tordeza.ecmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVLoggerTest {
    // The timestamp that starts every row.
    static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheHeaderOnceQuotesCommasAndRejectsAnotherSize() throws Exception {
        File file = folder.newFile();
        CSVLogger logger = new CSVLogger();
        logger.open(file.getPath());
        Map<String, String> first = new LinkedHashMap<>();
        first.put("A", "1");
        first.put("B", "x,y");
        logger.log(first);
        // The keys are the same, so this row reuses the header; LinkedHashMap keeps A before B,
        // which the expected column order relies on.
        first.put("B", "2");
        logger.log(first);
        try {
            // One entry against the header's two, so log must throw; the three-line count below
            // shows the refused row wrote nothing.
            logger.log(Collections.singletonMap("A", "3"));
            fail("a map of another size was logged");
        } catch (IOException e) {
            assertEquals("Number of properties does not match", e.getMessage());
        }
        logger.close();

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertEquals("Timestamp,A,B", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches(TIME + ",1,\"x,y\""));
        assertTrue(lines.get(2), lines.get(2).matches(TIME + ",1,2"));
    }

    @Test
    public void openingAnotherFileClosesTheFirstAndStartsWithAHeader() throws Exception {
        File first = folder.newFile();
        File second = folder.newFile();
        CSVLogger logger = new CSVLogger();
        logger.open(first.getPath());
        logger.log(Collections.singletonMap("A", "1"));
        logger.open(second.getPath());
        logger.log(Collections.singletonMap("A", "2"));

        // This is read before close, so the first file must already be complete once the second is
        // opened.
        List<String> firstLines = Files.readAllLines(first.toPath());
        assertEquals(2, firstLines.size());
        assertEquals("Timestamp,A", firstLines.get(0));
        logger.close();
        List<String> secondLines = Files.readAllLines(second.toPath());
        assertEquals("Timestamp,A", secondLines.get(0));
        assertTrue(secondLines.get(1), secondLines.get(1).matches(TIME + ",2"));
    }
}
