/*
 * Supplies the PositiveOrZero validation constraint name and limits it to projects that pass the
 * platform 7.0-and-later check.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.apache.commons.lang3.StringUtils;

public class PositiveOrZeroAnnotation extends AbstractConstraintAnnotation {

     /**
      * FQN is a compile-time constant, so it can be read here before its declaration; this yields
      * "PositiveOrZero".
      */
     public static final String NAME = StringUtils.substringAfterLast(PositiveOrZeroAnnotation.FQN, ".");

     public static final String FQN = "javax.validation.constraints.PositiveOrZero";

     @Override
     public String getFqn(EntityAttribute attribute) {
          return FQN;
     }

     @Override
     public boolean isSupportedByCurrentPlatformVersion(@NotNull Project project) {
          return PlatformVersion.platform_7_0_plus(project);
     }

}
