/*
 * Lays optional badge overlays over a category logo as LayeredIcons and picks one by size,
 * acceptance flag and error flag. The constructor builds eight icons through three static layering
 * helpers: four for the small logo and four for the large one. getIcon only chooses among these
 * fields, so repeated calls never build new icons. The large variants use the same modifier icons
 * scaled by two, so the badges keep their proportion on the bigger base.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.telsaria.studio.intellij.CubaIcons.AppComponents;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.IconUtil;

import javax.swing.Icon;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

/**
 * Builds every badge combination once per category, so each lookup returns a shared prebuilt
 * instance. The telsaria badge sits bottom-right and the error badge bottom-left.
 */
public class AppComponentIconProvider {

    /**
     * Small set: the plain logo, the logo with the acceptance badge, with the error badge, and
     * with both badges.
     */
    private final Icon myLogo_40;
    private final Icon myLogoJB_40;
    private final Icon myLogoError_40;
    private final Icon myLogoJBError_40;

    /**
     * Large counterparts of the four small icons, layered with the doubled badges.
     */
    private final Icon myLogo_80;
    private final Icon myLogoJB_80;
    private final Icon myLogoError_80;
    private final Icon myLogoJBError_80;

    public AppComponentIconProvider(Icon appComponentIcon_40, Icon appComponentIcon_80) {

        this.myLogo_40 = appComponentIcon_40;
        this.myLogoJB_40 = setSouthEast(appComponentIcon_40, AppComponents.ModifierTelsariaLogo);

        //Uses default "invalid" Icon
        myLogoError_40 = setSouthWest(appComponentIcon_40, AppComponents.ModifierInvalid);

        myLogoJBError_40 = setSouthEastWest(appComponentIcon_40, AppComponents.ModifierTelsariaLogo,
                AppComponents.ModifierInvalid);

        // The factor of two matches the 40-to-80 step in the logo names; no component is passed
        // for scaling context.
        final Icon jbIcon = IconUtil.scale(AppComponents.ModifierTelsariaLogo, null, 2);
        final Icon warningIcon = IconUtil.scale(AppComponents.ModifierInvalid, null, 2);

        this.myLogo_80 = appComponentIcon_80;
        this.myLogoJB_80 = setSouthEast(appComponentIcon_80, jbIcon);
        this.myLogoError_80 = setSouthWest(appComponentIcon_80, warningIcon);

        this.myLogoJBError_80 = setSouthEastWest(appComponentIcon_80, jbIcon, warningIcon);
    }

    @NotNull
    private static Icon setSouthEast(@NotNull Icon main, @NotNull Icon southEast) {
        // Layer 0 is the base logo, and layer 1 is painted over it, aligned to the bottom-right
        // corner.
        final LayeredIcon icon = new LayeredIcon(2);
        icon.setIcon(main, 0);
        icon.setIcon(southEast, 1, SwingConstants.SOUTH_EAST);
        return icon;
    }

    @NotNull
    private static Icon setSouthWest(@NotNull Icon main, @NotNull Icon southWest) {
        final LayeredIcon icon = new LayeredIcon(2);
        icon.setIcon(main, 0);
        icon.setIcon(southWest, 1, SwingConstants.SOUTH_WEST);
        return icon;
    }

    @NotNull
    private static Icon setSouthEastWest(@NotNull Icon main, @NotNull Icon southEast, @NotNull Icon southWest) {
        // Three layers are needed here: the base, then the acceptance badge bottom-right, then the
        // error badge bottom-left.
        final LayeredIcon icon = new LayeredIcon(3);
        icon.setIcon(main, 0);
        icon.setIcon(southEast, 1, SwingConstants.SOUTH_EAST);
        icon.setIcon(southWest, 2, SwingConstants.SOUTH_WEST);
        return icon;
    }

    /**
     * All four flag combinations are covered: acceptance alone gives the telsaria badge, error
     * alone the error badge, both flags give both badges, and neither gives the plain logo; large
     * selects the large variant. For example, (false, true, true) returns myLogoJBError_40.
     */
    @NotNull
    public Icon getIcon(boolean large, boolean telsariaAccepted, boolean error) {
        if (telsariaAccepted && !error) {
            return large ? this.myLogoJB_80 : this.myLogoJB_40;
        } else if (!telsariaAccepted && error) {
            return large ? this.myLogoError_80 : this.myLogoError_40;
        } else if (telsariaAccepted) {
            return large ? this.myLogoJBError_80 : this.myLogoJBError_40;
        } else {
            return large ? this.myLogo_80 : this.myLogo_40;
        }
    }
}
