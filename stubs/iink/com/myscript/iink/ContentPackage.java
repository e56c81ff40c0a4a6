// Stands in for the MyScript ink engine (com.myscript.iink.ContentPackage). Its file is the stand-in's own
// format: gzipped data holding every part's type and strokes (colour, width, start time, points).
package com.myscript.iink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Parts stay in memory until save() writes the whole package: the format tag first, then each part
 * while holding that part's lock. read() rejects a file whose tag differs and rebuilds the parts
 * in their saved order. Coordinates and pressure are written as floats, so a reread point can
 * differ slightly from the double it held.
 */
public class ContentPackage {
    private static final String FORMAT = "ink package (stand-in) 1";
    private final File file;
    private final List<ContentPart> parts = new ArrayList<>();
    private boolean closed;

    ContentPackage(File file) {
        this.file = file;
    }

    public int getPartCount() {
        return parts.size();
    }

    public ContentPart getPart(int index) {
        return parts.get(index);
    }

    public ContentPart createPart(String type) {
        ContentPart part = new ContentPart(this, type);
        parts.add(part);
        return part;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public void save() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            out.writeUTF(FORMAT);
            out.writeInt(parts.size());
            for (ContentPart part : parts) {
                synchronized (part) {
                    out.writeUTF(part.type);
                    out.writeInt(part.strokes.size());
                    for (Stroke s : part.strokes) {
                        out.writeInt(s.color);
                        out.writeFloat(s.width);
                        out.writeLong(s.stamp);
                        out.writeInt(s.points.size());
                        for (double[] p : s.points) {
                            out.writeFloat((float) p[0]);
                            out.writeFloat((float) p[1]);
                            out.writeLong((long) p[2]);
                            out.writeFloat((float) p[3]);
                        }
                    }
                }
            }
        }
    }

    static ContentPackage read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            if (!FORMAT.equals(in.readUTF())) throw new IOException("not an ink package: " + file);
            ContentPackage contentPackage = new ContentPackage(file);
            for (int i = in.readInt(); i > 0; i--) {
                ContentPart part = contentPackage.createPart(in.readUTF());
                for (int j = in.readInt(); j > 0; j--) {
                    Stroke s = new Stroke(in.readInt(), in.readFloat());
                    s.stamp = in.readLong();
                    for (int k = in.readInt(); k > 0; k--) {
                        s.points.add(new double[]{in.readFloat(), in.readFloat(), in.readLong(), in.readFloat()});
                    }
                    part.strokes.add(s);
                }
            }
            return contentPackage;
        }
    }
}
