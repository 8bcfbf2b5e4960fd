/*
 * Collects the string constants of a theme class and returns them as HaloThemeConstant objects. It
 * finds the class by its fully qualified name through the search helper across the project's full
 * scope. Each static final String field yields its name, its literal value as the style name, and
 * its Javadoc description text. The whole scan runs inside a read action, and the result is an
 * empty list when the class cannot be found. Instances come from the project's service manager
 * through getInstance.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.backend.model.HaloThemeConstant;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocToken;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaloThemeLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Fully qualified name passed to the search helper to locate the class whose constants are
     * read.
     */
    public static final String HALO_THEME_FQN = "com.telsaria.cuba.web.theme.HaloTheme";

    private Project project;
    private SearchHelper searchHelper;

    public HaloThemeLoader(Project project, SearchHelper searchHelper) {
        this.project = project;
        this.searchHelper = searchHelper;
    }
    public static HaloThemeLoader getInstance(Project project) {
        return ServiceManager.getService(project, HaloThemeLoader.class);
    }


    public List<HaloThemeConstant> getThemeConstants() {
        // ReadAction.compute runs the lambda under the read lock that PSI access needs and hands
        // its list back to the caller.
        return ReadAction.compute(() -> {
            PsiClass themeClass = searchHelper.findSourceClass(
                    HALO_THEME_FQN,
                    GlobalSearchScope.allScope(project),
                    true);
            if (themeClass == null) {
                return Collections.emptyList();
            }
            List<HaloThemeConstant> constants = new ArrayList<>();
            for (PsiField field : themeClass.getFields()) {
                // A field must be both final and static to be kept, so a static String without
                // final is skipped.
                if (!field.hasModifier(JvmModifier.FINAL) || !field.hasModifier(JvmModifier.STATIC)) {
                    continue;
                }
                // equalsToText compares the field's type text with "java.lang.String", so fields
                // of any other type, including other CharSequence types, are ignored.
                if (!field.getType().equalsToText(String.class.getName())) {
                    continue;
                }
                HaloThemeConstant constant = new HaloThemeConstant();
                constant.setFieldName(field.getName());
                PsiExpression initializer = field.getInitializer();
                // Only a literal initializer gives a style name; a field initialized by
                // concatenation or by a reference to another constant keeps no style name.
                if (initializer instanceof PsiLiteralExpression) {
                    constant.setStyleName(String.valueOf(((PsiLiteralExpression) initializer).getValue()));
                }

                PsiDocComment docComment = field.getDocComment();
                if (docComment != null) {
                    StringBuilder builder = new StringBuilder();
                    // Doc tokens contribute their text and each whitespace element becomes a line
                    // break, so a comment spread over three lines yields three lines of text;
                    // inline tags and other elements are dropped.
                    for (PsiElement element : docComment.getDescriptionElements()) {
                        if (element instanceof PsiDocToken) {
                            builder.append(element.getText());
                        } else if (element instanceof PsiWhiteSpace) {
                            builder.append("\n");
                        }
                    }
                    constant.setJavaComment(builder.toString());

                }
                // The constant is added even when it has no style name or comment.
                constants.add(constant);
            }
            return constants;
        });
    }

}
