/*
 * Holds one icon choice for the screen designer, backed by a file or a font icon, along with its
 * path string and a label for display lists. getResource turns whichever source is set into a
 * Vaadin resource. Instances sort by their display label through compareTo.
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

/**
 * Icon information for screen designer
 */
public class IconInfo implements Comparable<IconInfo> {

    public static final String ICON_PREVIEW="iconPreview";
    public static final String ICON="icon";
    @Nullable
    private VirtualFile fullPath;    // file icon
    @Nullable
    private FontIcon fontIcon;       // font icon
    private String iconPath;         // relative icon path or font icon name
    private String iconPreview;      // user friendly info to show in list dropbox

    public IconInfo(VirtualFile fullPath, String iconPath) {
        this.fullPath = fullPath;
        this.iconPath = iconPath;
        // A file icon's label is simply its path string.
        this.iconPreview=iconPath;
    }

    public IconInfo(FontIcon fontIcon, String iconPath) {
        this.fontIcon = fontIcon;
        this.iconPath = iconPath;
        // A font icon's label drops the scheme prefix, so the list shows the bare icon name.
        this.iconPreview=convertToIconPreview(iconPath);
    }

    @Nullable
    public Resource getResource() {
        // The file is checked first, so if both sources have been set through the setters, the
        // file wins; with neither set the result is null.
        if (fullPath != null) {
            return new FileResource(VfsUtilCore.virtualToIoFile(fullPath));
        } else if (fontIcon != null) {
            return fontIcon;
        } else {
            return null;
        }
    }

    /**
     * Example: "font-icon:HOME" becomes "HOME". Null, blank or unprefixed input comes back
     * unchanged.
     */
    private String convertToIconPreview(String iconPath){
        if(StringUtils.isBlank(iconPath))
            return iconPath;
        else if(iconPath.startsWith("font-icon:"))
            return StringUtils.substring(iconPath,"font-icon:".length());
         else
             return iconPath;
    }

    public String getIconPreview() {
        return iconPreview;
    }

    /**
     * Sort order follows this label, so changing it moves the icon within sorted lists.
     */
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
        // A null argument yields 1, placing null before this instance.
        return o==null? 1 : StudioUtils.compare(getIconPreview(),o.getIconPreview(),false);
    }


}
