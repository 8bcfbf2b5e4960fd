package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Action icons, loaded when this class is first used.
 */
public class CubaIcons$Acitons {
        public static final Icon EditLocMessage =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/action/editLocMessage.svg");
    }
