/*
 * Packs a list of files into a zip archive and unpacks an archive into a folder; both methods
 * catch every exception and only print it.
 */
package com.solritec.smartnote.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    /**
     * Entries are flat: each is named by the text after the path's last slash, so /a/b/c.txt
     * becomes c.txt and the folder structure is lost.
     */
    public static void zip(String[] _files, String zipFileName) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Each file is copied through this 2048-byte buffer one chunk at a time.
            byte data[] = new byte[2048];

            for (int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, 2048);

                ZipEntry entry = new ZipEntry(_files[i].substring(
                        _files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing out writes the archive's final records and closes the file stream under it.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry names are paths under the target folder, and a file's folders are made as needed.
     * Errors are only printed, and the method returns normally.
     */
    public static void unzip(String _zipFile, String _targetLocation) {

        //create target location folder if not exist
        dirChecker(_targetLocation);
        // File entries are resolved against this target path, and directory entries against
        // targetDir.
        StringBuffer path = new StringBuffer();
        path.append(_targetLocation);
        try {
            File targetDir = new File(_targetLocation);
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                //create dir if required while unzipping
                if (ze.isDirectory()) {
                    dirChecker(new File(targetDir, ze.getName()).getPath());
                } else {
                    // An entry a/b.txt under target /t resolves to /t/a/b.txt, and its parent /t/a
                    // is created first.
                    File outFile = new File(path.toString(), ze.getName());
                    // skip entries that would be written outside the target folder
                    if (!outFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        zin.closeEntry();
                        continue;
                    }
                    dirChecker(outFile.getParent());
                    FileOutputStream fout = new FileOutputStream(outFile);
                    // Copies the entry one byte at a time until read returns -1 at its end.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
        } catch (Exception e) {
            System.out.println(e);
        }

    }

    /**
     * Creates the folder and any missing parents; an existing path is left alone, and a failed
     * mkdirs goes unreported.
     */
    public static void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }
}
