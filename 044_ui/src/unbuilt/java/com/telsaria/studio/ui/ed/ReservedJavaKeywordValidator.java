package com.telsaria.studio.ui.ed;

import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.intellij.lang.java.lexer.JavaLexer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LanguageLevelProjectExtension;
import com.intellij.pom.java.LanguageLevel;

public class ReservedJavaKeywordValidator extends AbstractStringValidatorExt {

    private Project project;

    public ReservedJavaKeywordValidator() {
        super("Value is a reserved keyword in Java");
    }

    public ReservedJavaKeywordValidator(Project project, String errorMessage) {
        super(errorMessage);
        this.project = project;
    }

    @Override
    protected boolean isValidNotEmptyValue(String o) {

        if (project == null) {
            return o == null || !JavaLexer.isKeyword(o, LanguageLevel.HIGHEST);
        }

        LanguageLevelProjectExtension languageLevelProjectExtension =
                LanguageLevelProjectExtension.getInstance(project);

        // Which words are keywords depends on the language level, so the check uses the project's
        // level (or the highest level when there is no project) rather than a fixed list. Null passes.
        return o == null || !JavaLexer.isKeyword(o, languageLevelProjectExtension.getLanguageLevel());
    }
}
