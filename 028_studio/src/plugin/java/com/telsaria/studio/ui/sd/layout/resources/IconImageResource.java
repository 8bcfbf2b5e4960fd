/*
 * Serves PNG icons for layout-designer components in answer to Vaadin requests whose path starts
 * with a fixed prefix. The icons are read from classpath directories chosen by a "palette" or
 * "hierarchy" type. handleRequest parses the path, picks one of the two generate methods and
 * writes the stream it returns. Each generate method falls back to the unknown-component image
 * when the class has no image of its own. The palette fallback throws when even that image is
 * absent, while the hierarchy fallback returns null.
 */
package com.telsaria.studio.ui.sd.layout.resources;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.vaadin.server.DownloadStream;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import java.io.IOException;
import java.io.InputStream;

public class IconImageResource implements RequestHandler {

    public IconImageResource() {
    }

    /**
     * Returns the instance registered as a project-level service rather than a new object.
     */
    public static IconImageResource getInstance(Project project) {
        return ServiceManager.getService(project, IconImageResource.class);
    }

    public static final String PREFIX = "resource-icon-";

    public static final String PALETTE_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/palette/";

    public static final String PALETTE_ICON_EXTENSION = ".png";

    public static final String HIERARCHY_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/hierarchy/";

    public static final String HIERARCHY_ICON_EXTENSION = ".png";

    /**
     * Used as a file name, not loaded as a class: each fallback image path is the icon directory,
     * then this value, then ".png".
     */
    public static final String UNKNOWN_ICON = "com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent";

    @Override
    public boolean handleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response)
            throws IOException {
        final String pathInfo = request.getPathInfo();
        // Returning false lets Vaadin offer the request to its other handlers, so only prefixed
        // paths are claimed here.
        if (pathInfo == null || !pathInfo.startsWith(PREFIX)) return false;

        // Expected shape after the prefix is "<class>-<type>", e.g.
        // "resource-icon-com.a.Button-palette" gives class "com.a.Button" and type "palette". A
        // path with no hyphen after the prefix is left to the other handlers.
        String[] resourceName = pathInfo.substring(PREFIX.length()).trim().split("-");
        if (resourceName.length < 2) return false;
        String clazzName = resourceName[0];
        String type = resourceName[1];

        // Stays null for any type other than the two names below, and for "hierarchy" when the
        // unknown-component image is also missing; both cases reach the exception at the end.
        DownloadStream stream = null;
        if ("palette".equals(type)) {
            stream = generatePaletteIconStream(clazzName);
        } else if ("hierarchy".equals(type)) {
            stream = generateHierarchyIconStream(clazzName);
        }

        if (stream != null) {
            stream.writeResponse(request, response);
            return true;
        }

        throw new IllegalStateException("Type has to be \"palette\" or \"hierarchy\", not \"" + type + "\"");
    }

    public DownloadStream generatePaletteIconStream(String clazz) {
        // The class name keeps its dots, so "com.a.Button" resolves to
        // "com/telsaria/studio/ui/sd/layout/icons/palette/com.a.Button.png" on the context class
        // loader.
        String resourcePath = PALETTE_ICON_DIRECTORY + clazz + PALETTE_ICON_EXTENSION;
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);

        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            // The filename only labels the download; the content type is fixed to PNG for every
            // icon.
            String filename = "palette-" + clazz + PALETTE_ICON_EXTENSION;
            return new DownloadStream(stream, "image/png", filename);
        }

        return generatePaletteUnknownIconStream();
    }

    public DownloadStream generatePaletteUnknownIconStream() {
        String resourcePath = PALETTE_ICON_DIRECTORY + UNKNOWN_ICON + PALETTE_ICON_EXTENSION;
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);

        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            String filename = "palette-" + UNKNOWN_ICON + PALETTE_ICON_EXTENSION;
            return new DownloadStream(stream, "image/png", filename);
        } else {
            // Prints the path before the throw below, so a missing fallback image can be traced on
            // standard error.
            System.err.println("ClassLoader could not find resource from path " + resourcePath);
        }

        throw new IllegalStateException("Unknown palette icon not found");
    }

    public DownloadStream generateHierarchyIconStream(String clazz) {
        String resourcePath = HIERARCHY_ICON_DIRECTORY + clazz + HIERARCHY_ICON_EXTENSION;
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);

        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            String filename = "hierarchy-" + clazz + HIERARCHY_ICON_EXTENSION;
            return new DownloadStream(stream, "image/png", filename);
        }

        // Unlike the palette path, this fallback can return null, which handleRequest turns into
        // its IllegalStateException.
        return generateHieararchyUnknownIconStream();
    }

    public DownloadStream generateHieararchyUnknownIconStream() {
        String resourcePath = HIERARCHY_ICON_DIRECTORY + UNKNOWN_ICON + HIERARCHY_ICON_EXTENSION;
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);

        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            String filename = "hierarchy-" + UNKNOWN_ICON + HIERARCHY_ICON_EXTENSION;
            return new DownloadStream(stream, "image/png", filename);
        }

        return null;
    }
}
