package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Social link icons, all SVGs under action/icon/social, loaded together on first use of this
 * class.
 */
public class CubaIcons$Social {

        public static final Icon Facebook =     CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/facebook.svg");
        public static final Icon Linkedin =     CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/linkedin.svg");
        public static final Icon Twitter =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/twitter.svg");
        public static final Icon Youtube =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/youtube.svg");
        public static final Icon Github =       CubaIcons.load("/com/telsaria/studio/intellij/action/icon/social/github.svg");
    }
