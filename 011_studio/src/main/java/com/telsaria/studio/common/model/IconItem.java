/*
 * Describes one selectable icon, backed either by an icon file on disk or by a font icon, together
 * with a short path and a display name. The constructor used decides which source is set, and
 * getResource turns that source into a Vaadin resource. Items sort by display name through
 * compareTo.
 */
package com.telsaria.studio.common.model;

import com.vaadin.server.FileResource;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class IconItem implements Comparable {
    public static final String ICON_PREVIEW_KEY = "iconPreview";
    public static final String ICON_KEY = "icon";

    @Nullable
    private Path fullPath; //full path to the icon file
    @Nullable
    private FontIcon fontIcon;

    private String iconPath; //short path, e.g. font-icon:<name> for font icons
    private String iconPreview; //shown name, the icon path without the font-icon: prefix

    public IconItem(Path fullPath, String iconPath) {
        this.fullPath = fullPath;
        this.iconPath = iconPath;
        // File icons show their short path unchanged as the display name.
        this.iconPreview = iconPath;
    }

    public IconItem(FontIcon fontIcon, String iconPath) {
        this.fontIcon = fontIcon;
        this.iconPath = iconPath;
        // For font icons the prefix is removed, so a path of font-icon:GEARS is shown as GEARS.
        this.iconPreview = stripFontPrefix(iconPath);
    }

    @Nullable
    public Resource getResource() {
        // A file path wins when both sources were set through the setters; with neither set the
        // result is null.
        if (fullPath != null) {
            return new FileResource(fullPath.toFile());
        }
        if (fontIcon != null) {
            return fontIcon;
        }
        return null;
    }

    private String stripFontPrefix(String path) {
        // Null and blank paths come back unchanged.
        if (StringUtils.isBlank(path)) return path;
        if (path.startsWith("font-icon:")) {
            return StringUtils.substring(path, "font-icon:".length());
        }
        return path;
    }

    public String getIconPreview() {
        return iconPreview;
    }

    public void setIconPreview(String iconPreview) {
        this.iconPreview = iconPreview;
    }

    @Nullable
    public Path getFullPath() {
        return fullPath;
    }

    public void setFullPath(@Nullable Path fullPath) {
        this.fullPath = fullPath;
    }

    @Nullable
    public FontIcon getFontIcon() {
        return fontIcon;
    }

    public void setFontIcon(@Nullable FontIcon fontIcon) {
        this.fontIcon = fontIcon;
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Changing the path leaves iconPreview as it was.
     */
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int compareByPreview(IconItem item) {
        // A null item counts as smaller, so it sorts first; null previews are ordered by
        // ObjectUtils.compare, which places null before any string.
        if (item == null) {
            return 1;
        }
        return ObjectUtils.compare(this.getIconPreview(), item.getIconPreview());
    }

    @Override
    public int compareTo(Object obj) {
        return compareByPreview((IconItem) obj);
    }
}
