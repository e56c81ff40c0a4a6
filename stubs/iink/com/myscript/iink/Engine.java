// Stands in for the MyScript ink engine (com.myscript.iink.Engine): a plain engine that keeps the strokes
// it is given, with no recognition and no certificate.
package com.myscript.iink;

import java.io.File;
import java.io.IOException;

public class Engine {
    private Engine() {
    }

    public static Engine create() {
        return new Engine();
    }

    public Renderer createRenderer(float dpiX, float dpiY, IRenderTarget target) {
        return new Renderer(dpiX, dpiY, target);
    }

    public Editor createEditor(Renderer renderer) {
        return new Editor(renderer);
    }

    /** A new empty package; its file is written by save(). */
    public ContentPackage createPackage(File file) throws IOException {
        return new ContentPackage(file);
    }

    /** Reads the file afresh, so a package open elsewhere can be opened again. */
    public ContentPackage openPackage(File file) throws IOException {
        return ContentPackage.read(file);
    }

    public ContentPackage openPackage(File file, PackageOpenOption option) throws IOException {
        return option == PackageOpenOption.CREATE_NEW ? createPackage(file) : openPackage(file);
    }
}
