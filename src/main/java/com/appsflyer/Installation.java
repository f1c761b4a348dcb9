/*
 * Gives the installation's id. The first call writes the current time in milliseconds, a dash and
 * a random UUID to AF_INSTALLATION unless the file exists, then reads the file back and keeps the
 * text for the rest of the process. Being synchronized, concurrent first calls create only one
 * file.
 */
package com.appsflyer;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The id of this installation, made on first use and kept in a file under the app's files dir.
 */
public class Installation {
    private static final String INSTALLATION = "AF_INSTALLATION";
    private static String id;

    public static synchronized String id(Context context) {
        if (id == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write((System.currentTimeMillis() + "-" + UUID.randomUUID()).getBytes("UTF-8"));
                    out.close();
                }
                // Reading back even after a write means a file left by an earlier run yields the
                // same id as before.
                RandomAccessFile in = new RandomAccessFile(file, "r");
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                in.close();
                id = new String(bytes, "UTF-8");
            } catch (IOException e) {
                // id stays null here, so the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
