/*
 * Serves palette and hierarchy icon PNGs from the classpath for request paths beginning with
 * "resource-icon-". handleRequest splits the rest of the path on "-" into a class name and a type,
 * picks the matching directory and streams the image; a class with no icon of its own falls back
 * to the unknown-component icon of the same kind. Requests without the prefix or without a type
 * part return false so other handlers can take them.
 */
package com.telsaria.studio.ui.sd.layout.resources;

import com.vaadin.server.DownloadStream;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import java.io.IOException;
import java.io.InputStream;

public class IconImageResource implements RequestHandler {

    public static final String PREFIX = "resource-icon-";

    public static final String PALETTE_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/palette/";
    public static final String PALETTE_ICON_EXTENSION = ".png";

    public static final String HIERARCHY_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/hierarchy/";
    public static final String HIERARCHY_ICON_EXTENSION = ".png";

    /**
     * Used as a file name: the fallback icon files are named after this string.
     */
    public static final String UNKNOWN_ICON = "com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent";

    @Override
    public boolean handleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response) throws IOException {
        String relativeUri = request.getPathInfo();
        if (relativeUri == null || !relativeUri.startsWith(PREFIX)) {
            return false;
        }
        String iconName = relativeUri.substring(PREFIX.length()).trim();

        // Example: "resource-icon-Button-palette" gives clazz "Button" and type "palette"; parts
        // after the second are ignored, so a class name containing "-" cannot be requested.
        String[] parts = iconName.split("-");
        if (parts.length < 2) {
            return false;
        }

        String clazz = parts[0];
        String type = parts[1];

        DownloadStream downloadStream = null;

        // Any other type leaves downloadStream null and ends in an IllegalStateException rather
        // than returning false.
        if ("palette".equals(type)) {
            downloadStream = generatePaletteIconStream(clazz);
        } else if ("hierarchy".equals(type)) {
            downloadStream = generateHierarchyIconStream(clazz);
        }

        // A null stream also comes from a hierarchy request when both the icon and its fallback
        // are absent, which reaches the same exception.
        if (downloadStream != null) {
            downloadStream.writeResponse(request, response);
            return true;
        } else {
            throw new IllegalStateException("Type has to be \"palette\" or \"hierarchy\", " +
                    "not \"" + type + "\"");
        }
    }

    public DownloadStream generatePaletteIconStream(String clazz) {
        String path = PALETTE_ICON_DIRECTORY + clazz + PALETTE_ICON_EXTENSION;
        // Resolved through the thread context class loader, so the path is relative to the
        // classpath root with no leading slash.
        InputStream iconStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (iconStream != null) {
            if (iconStream.markSupported()) {
                iconStream.mark(0);
            }
            // This id is passed as the DownloadStream file name, for example "palette-Button.png".
            String id = "palette-" + clazz + PALETTE_ICON_EXTENSION;
            return new DownloadStream(iconStream, "image/png", id);
        }

        // A missing icon falls back to the unknown icon, which throws IllegalStateException if it
        // is missing too.
        return generatePaletteUnknownIconStream();
    }

    public DownloadStream generatePaletteUnknownIconStream() {
        String path = PALETTE_ICON_DIRECTORY + UNKNOWN_ICON + PALETTE_ICON_EXTENSION;
        InputStream iconStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (iconStream != null) {
            if (iconStream.markSupported()) {
                iconStream.mark(0);
            }
            String id = "palette-" + UNKNOWN_ICON + PALETTE_ICON_EXTENSION;

            return new DownloadStream(iconStream, "image/png", id);
        } else {
            // Printed before the exception below so the missing path shows in the error output.
            System.err.println("ClassLoader could not find resource from path " + path);
        }

        throw new IllegalStateException("Unknown palette icon not found");
    }

    public DownloadStream generateHierarchyIconStream(String clazz) {
        String path = HIERARCHY_ICON_DIRECTORY + clazz + HIERARCHY_ICON_EXTENSION;
        InputStream iconStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (iconStream != null) {
            if (iconStream.markSupported()) {
                iconStream.mark(0);
            }
            String id = "hierarchy-" + clazz + HIERARCHY_ICON_EXTENSION;
            return new DownloadStream(iconStream, "image/png", id);
        }
        //load unknown icon
        return generateHieararchyUnknownIconStream();
    }

    /**
     * Unlike the palette variant, returns null when the fallback is missing, and handleRequest
     * then throws its type error.
     */
    public DownloadStream generateHieararchyUnknownIconStream() {
        String path = HIERARCHY_ICON_DIRECTORY + UNKNOWN_ICON + HIERARCHY_ICON_EXTENSION;
        InputStream iconStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (iconStream != null) {
            if (iconStream.markSupported()) {
                iconStream.mark(0);
            }
            String id = "hierarchy-" + UNKNOWN_ICON + HIERARCHY_ICON_EXTENSION;
            return new DownloadStream(iconStream, "image/png", id);
        }
        return null;
    }
}
