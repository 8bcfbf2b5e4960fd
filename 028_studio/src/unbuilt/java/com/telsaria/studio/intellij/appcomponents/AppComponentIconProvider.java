/*
 * Builds all eight logo variants of one component up front. Each size has a plain logo, a vendor
 * badge at the bottom right, an error badge at the bottom left, and both badges together. The 40
 * variants use the platform's plugin badge icons. The 80 variants use the project's own badges,
 * doubled in size. getIcon only picks among these stored icons, so no icons are created per call.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.telsaria.studio.intellij.CubaIcons.AppComponents;
import com.intellij.icons.AllIcons;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.IconUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class AppComponentIconProvider {

    private final Icon myLogo_40;
    private final Icon myLogoJB_40;
    private final Icon myLogoError_40;
    private final Icon myLogoJBError_40;

    private final Icon myLogo_80;
    private final Icon myLogoJB_80;
    private final Icon myLogoError_80;
    private final Icon myLogoJBError_80;

    public AppComponentIconProvider(Icon appComponentIcon_40, Icon appComponentIcon_80) {
        myLogo_40 = appComponentIcon_40;
        myLogoJB_40 = setSouthEast(appComponentIcon_40, AllIcons.Plugins.ModifierJBLogo);
        myLogoError_40 = setSouthWest(appComponentIcon_40, AllIcons.Plugins.ModifierInvalid);
        myLogoJBError_40 = setSouthEastWest(appComponentIcon_40, AllIcons.Plugins.ModifierJBLogo, AllIcons.Plugins.ModifierInvalid);

        Icon pluginIcon_80 = appComponentIcon_80;
        // Scaling by 2 with a null component makes the badges fit the 80 logo.
        Icon halmontIcon = IconUtil.scale(AppComponents.ModifierTelsariaLogo, null, 2);
        Icon errorIcon = IconUtil.scale(AppComponents.ModifierInvalid, null, 2);
        myLogo_80 = pluginIcon_80;
        myLogoJB_80 = setSouthEast(pluginIcon_80, halmontIcon);
        myLogoError_80 = setSouthWest(pluginIcon_80, errorIcon);
        myLogoJBError_80 = setSouthEastWest(pluginIcon_80, halmontIcon, errorIcon);
    }

    @NotNull
    private static Icon setSouthEast(@NotNull Icon main, @NotNull Icon southEast) {
        // Layer 0 holds the base logo and layer 1 the badge, which is drawn over it.
        LayeredIcon icon = new LayeredIcon(2);
        icon.setIcon(main, 0);
        // The constraint is a SwingConstants position: 4 is SOUTH_EAST and 6 is SOUTH_WEST.
        icon.setIcon(southEast, 1, 4);
        return icon;
    }

    @NotNull
    private static Icon setSouthWest(@NotNull Icon main, @NotNull Icon southWest) {
        LayeredIcon icon = new LayeredIcon(2);
        icon.setIcon(main, 0);
        icon.setIcon(southWest, 1, 6);
        return icon;
    }

    @NotNull
    private static Icon setSouthEastWest(@NotNull Icon main, @NotNull Icon southEast, @NotNull Icon southWest) {
        // Three layers hold the base plus both badges, with the vendor badge at SOUTH_EAST and the
        // error badge at SOUTH_WEST.
        LayeredIcon icon = new LayeredIcon(3);
        icon.setIcon(main, 0);
        icon.setIcon(southEast, 1, 4);
        icon.setIcon(southWest, 2, 6);
        return icon;
    }

    @NotNull
    public Icon getIcon(boolean largeIcon, boolean jbVendor, boolean error) {
        // The flag checks form a truth table: vendor only, error only, both, or neither. For
        // example, getIcon(true, true, true) skips the first two checks and returns
        // myLogoJBError_80.
        if (jbVendor && !error) {
            return largeIcon ? myLogoJB_80 : myLogoJB_40;
        }

        if (!jbVendor && error) {
            return largeIcon ? myLogoError_80 : myLogoError_40;
        }

        // Reaching this check with jbVendor true means error is also true.
        if (jbVendor) {
            return largeIcon ? myLogoJBError_80 : myLogoJBError_40;
        }

        return largeIcon ? myLogo_80 : myLogo_40;
    }
}
