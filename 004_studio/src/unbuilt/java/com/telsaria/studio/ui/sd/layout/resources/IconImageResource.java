/*
 * Serves PNG icons from the classpath in answer to Vaadin requests whose path starts with the
 * prefix. handleRequest reads an icon name and a kind from the path, then calls the palette or
 * hierarchy generator. That generator loads the image through the thread's context class loader
 * and wraps it in a DownloadStream, which is written to the response. When an icon is missing,
 * each generator falls back to an unknown-component icon in the same directory. Returning false
 * lets the session's other request handlers take paths that do not match.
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

    /**
     * Marks the request paths this handler claims; the icon name and kind follow it directly.
     */
    public static final String PREFIX = "resource-icon-";

    public static final String PALETTE_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/palette/";
    public static final String PALETTE_ICON_EXTENSION = ".png";
    public static final String HIERARCHY_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/hierarchy/";
    public static final String HIERARCHY_ICON_EXTENSION = ".png";

    /**
     * Used as a file name, so each fallback file is this dotted string plus ".png" inside the
     * palette or hierarchy directory.
     */
    public static final String UNKNOWN_ICON = "com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent";

    @Override
    public boolean handleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response)
            throws IOException {
        String path = request.getPathInfo();
        // For a null or foreign path, returning false leaves the request to the session's other
        // handlers.
        if (path == null || !path.startsWith(PREFIX)) {
            return false;
        }
        // Expects "resource-icon-<name>-<type>", so "resource-icon-Button-palette" gives name
        // "Button" and type "palette". A name containing "-" is cut at its first dash, and a path
        // with no dash after the prefix is left to the other handlers.
        String name = path.substring(PREFIX.length()).trim();
        String[] splitedName = name.split("-");
        if (splitedName.length < 2) {
            return false;
        }
        String fileName = splitedName[0];
        String type = splitedName[1];

        DownloadStream resource = null;
        // Any type other than these two leaves resource null, so the request ends in the exception
        // below instead of passing to other handlers.
        if ("palette".equals(type))
            resource = generatePaletteIconStream(fileName);
        else if ("hierarchy".equals(type))
            resource = generateHierarchyIconStream(fileName);

        if (resource != null) {
            // Sends the PNG bytes with the content type and suggested file name held by the
            // stream, then reports the request as handled.
            resource.writeResponse(request, response);
            return true;
        } else {
            throw new IllegalStateException("Type has to be \"palette\" or \"hierarchy\", not \"" + type + "\"");
        }
    }

    /**
     * Resolves "<palette dir><iconPath>.png", so "Button" becomes ".../icons/palette/Button.png".
     * A missing file falls back to the unknown palette icon, so the result is never null.
     */
    public DownloadStream generatePaletteIconStream(String iconPath) {
        String path = PALETTE_ICON_DIRECTORY + iconPath + PALETTE_ICON_EXTENSION;
        InputStream input = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(path);

        if (input != null) {
            // Mark the start so the stream can be reset
            if (input.markSupported()) {
                input.mark(0);
            }

            // Suggested download name, for example "palette-Button.png".
            String filenameSuggestion = "palette-" + iconPath + ".png";

            return new DownloadStream(input, "image/png",
                    filenameSuggestion);
        }
        else {
            return generatePaletteUnknownIconStream();
        }
    }

    public DownloadStream generatePaletteUnknownIconStream() {
        // If even this fallback file is absent, the path is logged to standard error and an
        // IllegalStateException aborts the request.
        String path = PALETTE_ICON_DIRECTORY + UNKNOWN_ICON + PALETTE_ICON_EXTENSION;
        InputStream input = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(path);

        if (input != null) {
            // Mark the start so the stream can be reset
            if (input.markSupported()) {
                input.mark(0);
            }

            String filenameSuggestion = "palette-" + UNKNOWN_ICON + ".png";
            return new DownloadStream(input, "image/png",
                    filenameSuggestion);
        } else {
            System.err.println("ClassLoader could not find resource from path "
                    + path);
            throw new IllegalStateException("Unknown palette icon not found");
        }
    }

    /**
     * Same lookup as the palette version but under the hierarchy directory, falling back to the
     * unknown hierarchy icon.
     */
    public DownloadStream generateHierarchyIconStream(String iconPath) {
        String path = HIERARCHY_ICON_DIRECTORY + iconPath + HIERARCHY_ICON_EXTENSION;
        InputStream input = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(path);

        if (input != null) {
            // Mark the start so the stream can be reset
            if (input.markSupported()) {
                input.mark(0);
            }

            String filenameSuggestion = "hierarchy-" + iconPath + ".png";

            return new DownloadStream(input, "image/png",
                    filenameSuggestion);
        } else {
            return generateHieararchyUnknownIconStream();
        }
    }

    /**
     * When its file is absent this returns null, and handleRequest then throws its
     * IllegalStateException for the request.
     */
    public DownloadStream generateHieararchyUnknownIconStream() {
        InputStream input = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(HIERARCHY_ICON_DIRECTORY + UNKNOWN_ICON +
                        HIERARCHY_ICON_EXTENSION);

        if (input != null) {
            // Mark the start so the stream can be reset
            if (input.markSupported()) {
                input.mark(0);
            }

            String filenameSuggestion = "hierarchy-" + UNKNOWN_ICON + ".png";

            return new DownloadStream(input, "image/png",
                    filenameSuggestion);
        } else {
            return null;
        }
    }
}
