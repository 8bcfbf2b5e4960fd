/*
 * Describes the NotEmpty bean validation constraint annotation with a fixed name and import, and
 * supports it only in projects where platform_7_0_plus holds.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NotEmptyAnnotation extends AbstractConstraintAnnotation {

    /**
     * The simple name is taken after the last dot of the fully qualified name, giving "NotEmpty",
     * so it matches the single import.
     */
    public static final String NAME = StringUtil.substringAfterLast("javax.validation.constraints.NotEmpty", ".");

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Collections.singletonList("javax.validation.constraints.NotEmpty");
    }

    @Override
    public boolean isSupportedByCurrentPlatformVersion(@NotNull Project project) {
        return PlatformVersion.platform_7_0_plus(project);
    }

}
