/*
 * Describes one icon choice, backed by either a file or a font icon, together with its path text
 * and a preview text. getResource turns the backing source into a Vaadin Resource, checking the
 * file before the font icon. Instances sort by preview text through StudioUtils.compare. The
 * font-icon constructor without an explicit preview derives it by stripping the font-icon prefix
 * from the path.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.vaadin.server.FileResource;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class IconInfo implements Comparable<IconInfo> {

    public static final String ICON_PREVIEW = "iconPreview";
    public static final String ICON = "icon";

    @Nullable
    private VirtualFile fullPath;

    @Nullable
    private FontIcon fontIcon;

    /**
     * The icon's path text. The preview equals it for file icons and is a prefix-stripped form for
     * font icons unless one is given.
     */
    private String iconPath;
    private String iconPreview;

    public IconInfo(VirtualFile fullPath, String iconPath) {
        this.fullPath = fullPath;
        this.iconPath = iconPath;
        iconPreview = iconPath;
    }

    public IconInfo(FontIcon fontIcon, String iconPath) {
        this.fontIcon = fontIcon;
        this.iconPath = iconPath;
        // For example, "font-icon:CHECK" gives the preview "CHECK".
        iconPreview = convertToIconPreview(iconPath);
    }

    public IconInfo(FontIcon fontIcon, String iconPath, String iconPreview) {
        this.fontIcon = fontIcon;
        this.iconPath = iconPath;
        this.iconPreview = iconPreview;
    }

    @Nullable
    public Resource getResource() {
        // The setters allow both sources at once; in that case the file wins.
        if (fullPath != null) {
            //noinspection ConstantConditions
            return new FileResource(VfsUtilCore.virtualToIoFile(fullPath));
        } else if (fontIcon != null) {
            return fontIcon;
        } else {
            return null;
        }
    }

    private String convertToIconPreview(String iconPath) {
        String iconString;
        // Blank input (null, empty or whitespace) is returned unchanged, so startsWith is never
        // called on null.
        if (StringUtils.isBlank(iconPath)) {
            iconString = iconPath;
        } else if (iconPath.startsWith("font-icon:")) {
            iconString = StringUtils.substring(iconPath, "font-icon:".length());
        } else {
            iconString = iconPath;
        }
        return iconString;
    }

    public String getIconPreview() {
        return iconPreview;
    }

    public void setIconPreview(String iconPreview) {
        this.iconPreview = iconPreview;
    }

    @Nullable
    public VirtualFile getFullPath() {
        return fullPath;
    }

    public void setFullPath(@Nullable VirtualFile fullPath) {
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

    @Override
    public int compareTo(IconInfo o) {
        // A null argument sorts this instance after it by returning 1.
        return o == null ? 1 : StudioUtils.compare(this.getIconPreview(), o.getIconPreview(), false);
    }
}
