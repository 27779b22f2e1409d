package com.bririren.epbqrpay.utility;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Transaction log: each call appends one time-stamped line to log/&lt;name&gt;.log under the working
 * folder. A failure to write is only printed, so it never breaks a payment.
 */
public class CLog {

    public static synchronized void fLogToFile(String name, String message) {
        Path file = Paths.get("log", name + ".log");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = new FileWriter(file.toFile(), true)) {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + String.valueOf(message).trim() + System.lineSeparator());
            }
        } catch (IOException ex) {
            System.err.println("Failed to log to " + file + ": " + ex.getMessage());
        }
    }
}
