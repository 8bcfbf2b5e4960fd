/*
 * Holds one icon choice, backed either by a file on disk or by a font icon, with the path string
 * as given and a separate preview string used for display and sorting. The file constructor uses
 * the path itself as the preview, while the font-icon constructor strips a leading "font-icon:"
 * prefix from it. getResource prefers the file over the font icon, and instances are ordered by
 * preview string.
 */
package com.telsaria.studio.common.model;

import com.vaadin.server.FileResource;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class IconInfo implements Comparable<IconInfo> {

    public static final String ICON_PREVIEW = "iconPreview";
    public static final String ICON = "icon";

    /**
     * Set by the file constructor or the setter; when non-null, getResource uses it ahead of
     * fontIcon.
     */
    @Nullable
    private Path fullPath;
    @Nullable
    private FontIcon fontIcon;
    private String iconPath;
    private String iconPreview;

    public IconInfo(Path fullPath, String iconPath) {
        this.fullPath = fullPath;
        this.iconPath = iconPath;
        this.iconPreview = iconPath;
    }

    public IconInfo(FontIcon fontIcon, String iconPath) {
        this.fontIcon = fontIcon;
        this.iconPath = iconPath;
        this.iconPreview = convertToIconPreview(iconPath);
    }

    /**
     * Builds a new FileResource on each call when a file is set; returns null when neither source
     * is set.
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

    /**
     * Example: "font-icon:STAR" gives "STAR". Null or blank input is returned unchanged, since
     * isBlank also accepts null, and any other string is returned as it is.
     */
    private String convertToIconPreview(String iconPath) {
        if (StringUtils.isBlank(iconPath)) {
            return iconPath;
        }
        if (iconPath.startsWith("font-icon:")) {
            return StringUtils.substring(iconPath, "font-icon:".length());
        }

        return iconPath;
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
     * A null argument sorts before this instance; ObjectUtils.compare puts a null preview before
     * any non-null one.
     */
    @Override
    public int compareTo(IconInfo o) {
       return o == null ? 1 : ObjectUtils.compare(getIconPreview(), o.getIconPreview());
    }
}
