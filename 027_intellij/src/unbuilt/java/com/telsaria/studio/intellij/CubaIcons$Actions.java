package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Icons for editor actions.
 */
public class CubaIcons$Actions {
        static public final Icon EditLocMessage = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/editLocMessage.svg");
        static public final Icon PREVIEW_IN_WINDOW = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/previewInWindow.svg");
        static public final Icon Globe = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/globe.svg");
        /**
         * Loads the same file as Globe, so hover and normal states look identical.
         */
        static public final Icon GlobeHover = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/globe.svg");
        static public final Icon RESET = CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/rollback.svg");
}
