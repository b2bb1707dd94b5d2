/*
 * Writes rows of string properties to a CSV file, one row per log call, each starting with a
 * timestamp. open starts a fresh file. The first log after each open writes a header from the
 * map's keys and fixes the column count, and later calls must pass the same number of entries.
 * Values go out in the map's iteration order, so callers need a map whose key order stays the same
 * across calls, as the LinkedHashMap in main does. Until open succeeds, log throws, and flush and
 * close do nothing.
 */
package com.tordeza.ecmonitor;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class CSVLogger {
    private FileWriter writer;
    /**
     * True until a header has been written for the current file; close sets it back, so each new
     * file gets its own header line.
     */
    boolean firstRow = true;
    /**
     * Entry count taken from the first map after each open; close does not reset it, but the next
     * header overwrites it.
     */
    int numProps = 0;
    
    public CSVLogger() {
        writer = null;
    }

    public void open(String filePath) throws IOException {
        // The file held so far is closed first, so the next log call writes a header.
        close();
        writer = new FileWriter(filePath, false); // false to overwrite existing file
    }

    public void log(Map<String, String> properties) throws IOException {
        // log needs a successful open first; a failed open leaves writer null, so the call ends
        // here.
        if (writer == null) {
            throw new IOException("CSV logger not opened");
        }

        // Get current date/time
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String timestamp = now.format(formatter);

        String delimiter = ",";

        // save the column headers
        if (firstRow) {
            StringBuilder header = new StringBuilder("Timestamp");
            for (String propertyName : properties.keySet()) {
                header.append(delimiter).append(propertyName);
            }
            writer.append(header.toString());
            writer.append("\n");
            firstRow = false;
            numProps = properties.size();
        } 
        
        // Only the entry count is compared; the keys of later maps are not checked against the
        // header names.
        if (numProps != properties.size()) {
            throw new IOException("Number of properties does not match");
        }

        // save the data
        StringBuilder dataRow = new StringBuilder(timestamp);
        // Each value must be non-null, since contains throws NullPointerException on null.
        for (String value : properties.values()) {
            // Enclose values with commas, quotes or line breaks in quotes, doubling their quotes
            if (value.contains(",") || value.contains("\"") || value.contains("\n")
                    || value.contains("\r")) {
                // Example: the value a,"b" is written as "a,""b""", so a CSV reader sees one field
                // with its quotes restored.
                dataRow.append(delimiter).append("\"").append(value.replace("\"", "\"\""))
                        .append("\"");
            } else {
                dataRow.append(delimiter).append(value);
            }
        }

        // Rows end with a bare "\n"; the text may stay in the writer's buffer until flush or
        // close.
        writer.append(dataRow.toString());
        writer.append("\n");

    }

    public void flush() throws IOException {
        if (writer != null) {
            writer.flush();
        }
    }

    public void close() throws IOException {
        if (writer != null) {
            writer.flush();
            writer.close();
            writer = null;
            firstRow = true;
        }
    }

    // Example usage
    public static void main(String[] args) {
        // Writes two rows of four columns to a fixed path, and closes in finally so the file is
        // flushed and released even after an error.
        CSVLogger logger = null;
        try {
            logger = new CSVLogger();
            logger.open("/Users/labuser/Desktop/log.csv");

            // Create a map of properties to log
            Map<String, String> properties = new LinkedHashMap<>(); // LinkedHashMap preserves insertion order
            properties.put("UserID", "user123");
            properties.put("Action", "LOGIN");
            properties.put("IPAddress", "192.168.1.1");
            properties.put("Status", "SUCCESS");
            logger.log(properties);
            logger.flush(); // Ensure data is written to disk

            properties = new LinkedHashMap<>();
            properties.put("UserID", "user456");
            properties.put("Action", "DOWNLOAD");
            properties.put("IPAddress", "192.168.1.2");
            properties.put("Status", "FAILED");
            logger.log(properties);

            System.out.println("Log entries written successfully to application_log.csv");

        } catch (IOException e) {
            System.err.println("Error writing to log file: " + e.getMessage());
        } finally {
            if (logger != null) {
                try {
                    logger.close();
                } catch (IOException e) {
                    System.err.println("Error closing log file: " + e.getMessage());
                }
            }
        }
    }
}
