package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Icons for editor actions, loaded when this class is first used.
 */
public class CubaIcons$Actions {
    public static final Icon EditLocMessage = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/editLocMessage.svg");
    public static final Icon PREVIEW_IN_WINDOW = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/previewInWindow.svg");
    public static final Icon Globe = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/globe.svg");
    public static final Icon GlobeHover = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/globe.svg");

    public static final Icon Allow = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/allow.svg");
    public static final Icon Deny = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/deny.svg");

    /**
     * These file names contain spaces, and the paths must match them exactly.
     */
    public static final Icon AddAttributeToScreens = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/Add attribute to screens.svg");
    public static final Icon AddAttributeToScreensMonochrome = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/Add attribute to screens_monochrome.svg");
    public static final Icon RESET = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/rollback.svg");
}
