package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Build action icons, all SVGs under action/icon/build, loaded together on first use of this
 * class.
 */
public class CubaIcons$Build {

        public static final Icon Assemble =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/assemble.svg");
        public static final Icon Clean =            CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/clean.svg");
        public static final Icon Deploy =           CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/deploy.svg");
        public static final Icon HotDeploy =        CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/hotDeploy.svg");
        public static final Icon Undeploy =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/build/undeploy.svg");
    }
