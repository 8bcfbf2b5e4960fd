/*
 * Serves PNG icons for the layout designer as a Vaadin request handler. A request path starting
 * with the prefix names an icon and a kind. The kind picks the palette or hierarchy folder on the
 * classpath, and a missing icon falls back to the unknown-component image of the same kind. Any
 * other path returns false so that other handlers can take it.
 */
package com.telsaria.studio.ui.sd.layout.resources;

import com.vaadin.server.DownloadStream;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import java.io.InputStream;

public class IconImageResource implements RequestHandler {

    /**
     * Marks requests for this handler; the rest of the path is "<name>-<kind>".
     */
    public static final String PREFIX = "resource-icon-";

    public static final String PALETTE_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/palette/";
    public static final String PALETTE_ICON_EXTENSION = ".png";
    public static final String HIERARCHY_ICON_DIRECTORY = "com/telsaria/studio/ui/sd/layout/icons/hierarchy/";
    public static final String HIERARCHY_ICON_EXTENSION = ".png";

    /**
     * Base name of the fallback icon, looked up in both icon folders.
     */
    public static final String UNKNOWN_ICON = "com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent";

    @Override
    public boolean handleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response)  {
        String pathInfo = request.getPathInfo();

        // Example: "resource-icon-Button-palette" becomes "Button-palette", which splits into name
        // "Button" and kind "palette". Only the first two segments are read, so an icon name
        // containing a hyphen is cut short and its second part is taken as the kind.
        if(pathInfo != null && pathInfo.startsWith(PREFIX)){
            pathInfo = pathInfo.substring(PREFIX.length()).trim();
            String[] infoSegments = pathInfo.split("-");
            // A path with no hyphen gives fewer than two segments, so the request is declined
            // rather than failing.
            if(infoSegments.length < 2){
                return false;
            }
            String name = infoSegments[0];
            String type = infoSegments[1];

            DownloadStream stream = null;

            if("palette".equals(type)){
                stream = generatePaletteIconStream(name);
            }else if("hierarchy".equals(type)){
                stream = generateHierarchyIconStream(name);
            }

            // The stream stays null for any kind other than palette or hierarchy. It is also null
            // for a hierarchy request when both the icon and the unknown hierarchy icon are
            // missing. In both cases an IllegalStateException naming the type is thrown.
            if (stream != null) {
                stream.writeResponse(request, response);
                return true;
            } else {
                throw new IllegalStateException("Type has to be \"palette\" or \"hierarchy\", not \"" + type + "\"");
            }
        }

        return false;
    }

    /**
     * Looks up the file with the thread context class loader, so the icons must be visible to it.
     * A missing file falls back to the unknown palette icon.
     */
    public DownloadStream generatePaletteIconStream(String name){
        String path = PALETTE_ICON_DIRECTORY + name + PALETTE_ICON_EXTENSION;

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        InputStream stream = classLoader.getResourceAsStream(path);
        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            // Example file name: "palette-Button.png".
            String fileName = "palette-" + name + PALETTE_ICON_EXTENSION;

            return new DownloadStream(stream, "image/png", fileName);
        }

        return generatePaletteUnknownIconStream();
    }

    /**
     * When even the fallback is missing, prints the path to stderr and throws, instead of
     * returning null as the hierarchy fallback does.
     */
    public DownloadStream generatePaletteUnknownIconStream(){
        String path = PALETTE_ICON_DIRECTORY + UNKNOWN_ICON  + ".png";

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        InputStream stream = classLoader.getResourceAsStream(path);
        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            String fileName = "palette-" + UNKNOWN_ICON  + PALETTE_ICON_EXTENSION;

            return new DownloadStream(stream, "image/png", fileName);
        }

        System.err.println("ClassLoader could not find resource from path " + path);

        throw new IllegalStateException("Unknown palette icon not found");
    }

    /**
     * Same lookup as the palette version, but in the hierarchy folder, with a file name starting
     * "hierarchy-".
     */
    public DownloadStream generateHierarchyIconStream(String name){
        String path = HIERARCHY_ICON_DIRECTORY + name + HIERARCHY_ICON_EXTENSION;

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        InputStream stream = classLoader.getResourceAsStream(path);
        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            String fileName = "hierarchy-" + name + HIERARCHY_ICON_EXTENSION;

            return new DownloadStream(stream, "image/png", fileName);
        }

        return generateHieararchyUnknownIconStream();
    }

    /**
     * Returns null when the unknown hierarchy icon is missing, and handleRequest turns that null
     * into its IllegalStateException.
     */
    public DownloadStream generateHieararchyUnknownIconStream(){
        String path = HIERARCHY_ICON_DIRECTORY + UNKNOWN_ICON  + HIERARCHY_ICON_EXTENSION;

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        InputStream stream = classLoader.getResourceAsStream(path);
        if (stream != null) {
            if (stream.markSupported()) {
                stream.mark(0);
            }

            String fileName = "hierarchy-" + UNKNOWN_ICON  + HIERARCHY_ICON_EXTENSION;

            return new DownloadStream(stream, "image/png", fileName);
        }

        return null;
    }
}
