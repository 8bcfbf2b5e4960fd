/*
 * Represents a selectable icon backed either by an image file on disk or by a font icon, together
 * with its path string and a preview text used for display and sorting. Each constructor fills one
 * source, getResource turns whichever source is set into a Vaadin resource, and instances are
 * ordered by preview text.
 */
package com.telsaria.studio.common.model;

import com.vaadin.server.FileResource;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class IconEntry implements Comparable {

    public static final String ICON_PREVIEW_KEY = "iconPreview";
    public static final String ICON_KEY = "icon";

    @Nullable
    private Path fullPath;
    @Nullable
    private FontIcon fontIcon;
    private String iconPath;

    private String iconPreview;

    public IconEntry(Path fullPath, String iconPath) {
        this.fullPath = fullPath;
        this.iconPath = iconPath;
        this.iconPreview = iconPath;
    }

    /**
     * For font icons the preview drops a leading "font-icon:" marker, so "font-icon:STAR" previews
     * as "STAR".
     */
    public IconEntry(FontIcon fontIcon, String iconPath) {
        this.fontIcon = fontIcon;
        this.iconPath = iconPath;
        this.iconPreview = stripFontPrefix(iconPath);
    }

    /**
     * The file wins when setters have left both sources set; a new FileResource is built on every
     * call, and null comes back when neither source is set.
     */
    @Nullable
    public Resource getResource() {
        if (fullPath != null) {
            return new FileResource(fullPath.toFile());
        }
        if (fontIcon != null) {
            return fontIcon;
        }
        return null;
    }

    private String stripFontPrefix(String iconName) {
        // Blank names, including null, are returned unchanged, so startsWith is never called on
        // null.
        if (StringUtils.isBlank(iconName)) {
            return iconName;
        }

        if (iconName.startsWith("font-icon:")) {
            return StringUtils.substring(iconName, "font-icon:".length());
        }
        return iconName;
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

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * A null other yields 1, placing this entry after it; null previews order before non-null
     * ones.
     */
    public int compareIconPreview(IconEntry other) {
        return other == null ? 1 : ObjectUtils.compare(getIconPreview(), other.getIconPreview());
    }

    /**
     * Raw Comparable, so comparing with anything but an IconEntry throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareIconPreview((IconEntry) o);
    }
}
