/*
 * Reads key=value settings into the inherited map. The constructor tries its argument first as an
 * existing file, then as a classpath resource at "/" plus the argument, and otherwise parses the
 * argument itself as the text. Every source goes through load, which parses it line by line.
 */
package ru.seltevo.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings read from {@code key=value} lines: of a file, of a classpath resource, or of the text itself.
 */
public class Preferences extends ParameterMap {
    public Preferences() {
    }

    public Preferences(String source) {
        try {
            File file = new File(source);
            // The resource is looked up only when no file of that name exists.
            InputStream resource = file.isFile() ? null : Preferences.class.getResourceAsStream("/" + source);
            if (file.isFile()) {
                load(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
            } else if (resource != null) {
                load(new InputStreamReader(resource, StandardCharsets.UTF_8));
            } else {
                // A path that names neither a file nor a resource lands here. Example:
                // "data/data.properties" has no "=", so it yields empty settings instead of an
                // error.
                load(new StringReader(source));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected void load(Reader reader) throws IOException {
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int pos = line.indexOf('=');
                // Lines are trimmed first, so indented "#" comments are skipped too; pos <= 0
                // drops lines without "=" and lines that start with "=", which would have an empty
                // key.
                if (line.startsWith("#") || pos <= 0) {
                    continue;
                }
                // The split is at the first "=": "a=b=c" gives key "a" and value "b=c". A repeated
                // key keeps its last value, and a "#" after the value stays part of the value.
                data.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
            }
        }
    }
}
