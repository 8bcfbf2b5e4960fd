/*
 * Supplies the Bean Validation @NotBlank annotation and derives its simple name as the text after
 * the last dot of the fully qualified name. It is offered only where
 * PlatformVersion.platform_7_0_plus holds for the project.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.apache.commons.lang3.StringUtils;

public class NotBlankAnnotation extends AbstractConstraintAnnotation {
    public static final String NAME = StringUtils.substringAfterLast("javax.validation.constraints.NotBlank", ".");
    public static final String FQN = "javax.validation.constraints.NotBlank";

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }

    @Override
    public boolean isSupportedByCurrentPlatformVersion(@NotNull Project project) {
        return PlatformVersion.platform_7_0_plus(project);
    }
}
