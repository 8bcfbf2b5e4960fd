/*
 * Sortable entry for an icon taken either from a file on disk or from a font icon, carrying a raw
 * icon path and a preview string derived from it. The file constructor uses the path unchanged as
 * the preview. The font constructor strips a leading "font-icon:" prefix. getResource turns
 * whichever source is set into a Vaadin resource, and ordering goes by the preview text.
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
    private Path fullPath;
    @Nullable
    private FontIcon fontIcon;

    private String iconPath;

    private String iconPreview;

    public IconItem(Path fullPath, String iconPath) {
        this.fullPath = fullPath;
        this.iconPath = iconPath;
        this.iconPreview = iconPath;
    }

    public IconItem(FontIcon fontIcon, String iconPath) {
        this.fontIcon = fontIcon;
        this.iconPath = iconPath;
        this.iconPreview = stripFontIconPrefix(iconPath);
    }

    /**
     * The file is checked first, so if both fullPath and fontIcon were set through the setters the
     * file wins; returns null when neither is set.
     */
    @Nullable
    public Resource getResource() {
        if (fullPath != null) {
            return new FileResource(fullPath.toFile());
        } else if (fontIcon != null) {
            return fontIcon;
        } else {
            return null;
        }
    }

    /**
     * Example: "font-icon:STAR" yields "STAR"; a blank or null path, or one without the prefix,
     * comes back unchanged.
     */
    private String stripFontIconPrefix(String iconPath) {
        if (StringUtils.isBlank(iconPath))
            return iconPath;
        if (iconPath.startsWith("font-icon:")) {
            return StringUtils.substring(iconPath, "font-icon:".length());
        } else {
            return iconPath;
        }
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

    @SuppressWarnings("unchecked")
    public int compareByPreview(IconItem other) {
        // A null other sorts before this item (returns 1); ObjectUtils.compare treats a null
        // preview as smaller than any non-null one.
        return other == null ? 1 : ObjectUtils.compare(getIconPreview(), other.getIconPreview());
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Object obj) {
        // Casts without a check, so comparing against anything that is not an IconItem throws
        // ClassCastException.
        return compareByPreview((IconItem) obj);
    }

}
