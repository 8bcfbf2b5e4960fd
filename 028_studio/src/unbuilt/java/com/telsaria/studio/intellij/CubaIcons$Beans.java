package com.telsaria.studio.intellij;

import javax.swing.Icon;

/**
 * Bean and service icons, each with an Inject variant; all load from the inject folder.
 */
public class CubaIcons$Beans {

        public static final Icon Bean =         CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/bean.svg");
        public static final Icon Service =      CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/service.svg");
        public static final Icon BeanInject =   CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/bean-inject.svg");
        public static final Icon ServiceInject =CubaIcons.load("/com/telsaria/studio/intellij/action/icon/inject/service-inject.svg");
    }
