/*
 * Persists the registered parameters as plain text lines of the form name = value, one line per
 * parameter in registration order. saveAll overwrites the whole file from the current values, and
 * loadAll reads it back line by line, assigning values only to parameters whose names match. I/O
 * errors are printed and otherwise swallowed.
 */
package com.alterel.common.settings.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes values to an .ini type file in the format:
 * <br/><br/>
 * <tt>
 * parameter1_name = parameter_value
 * <br/>parameter2_name = parameter_value
 * <br/>...
 * <br/>parameterN_name = parameter_value
 * </tt>
 */
public class IniFileStorage extends ParameterStorage {

    public IniFileStorage(String filename) {
        super(filename);
    }

    @Override
    public boolean saveAll() {
        boolean bSaved = false;

        try {
            FileOutputStream fos = new FileOutputStream(filename);
            BufferedWriter writer = null;

            try {
                writer = new BufferedWriter(new OutputStreamWriter(fos));
                for (NamedParameter namedParameter : parameters) {
                    writer.write(namedParameter.name + " = " + namedParameter.parameter.getStringValue() + "\n");
                }

                writer.flush();
                // Only set after the flush succeeds, so a failure while opening or writing leaves
                // the result false.
                bSaved = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null)
                    writer.close();
            }

            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bSaved;
    }

    @Override
    public void loadAll() {
        try {
            FileInputStream fis = new FileInputStream(filename);
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new InputStreamReader(fis));
                // Needs exactly one space on each side of the equals sign, and the greedy value
                // group takes the rest of the line: "Speed = 4 = 2" gives name Speed and value "4
                // = 2", while "Speed=42" is ignored.
                Pattern p = Pattern.compile("(\\w+) = (.+)");
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = p.matcher(line);
                    if (m.find()) {
                        // Names compare case-insensitively and every registered parameter with
                        // that name is set; parameters absent from the file keep their current
                        // values.
                        for (NamedParameter np : parameters) {
                            if (np.name.equalsIgnoreCase(m.group(1))) {
                                np.parameter.setStringValue(m.group(2));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null)
                    reader.close();
            }

            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
