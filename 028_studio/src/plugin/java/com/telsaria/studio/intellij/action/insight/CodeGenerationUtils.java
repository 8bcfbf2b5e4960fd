/*
 * String helpers for names in generated code: dotted paths become camel case, and a name gets a
 * numeric suffix when it would clash with existing method names.
 */
package com.telsaria.studio.intellij.action.insight;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScopesCore;

import java.util.List;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeGenerationUtils {
    public static String pathToUpperCamelCase(String path) {
        // Example: 'customer.address' splits on the dot into customer and address and yields
        // CustomerAddress.
        return StreamEx.of(path.split("\\.")).map(StringUtils::capitalize).joining();
    }

    public static String pathToLowerCamelCase(String path) {
        return StringUtils.uncapitalize(pathToUpperCamelCase(path));
    }

    public static String getOrderedMethodName(PsiClass pc, String methodName) {
        // Method names, inherited ones included, are read inside a read action before
        // getOrderedName picks a free name.
        return ReadAction.compute(() -> getOrderedName(StreamEx.of(pc.getAllMethods()).map(PsiMethod::getName).toList(), methodName));
    }

    public static boolean isJavaClassNameAvailable(@Nullable String packageName, @NotNull String elementName, Project project) {
        // True when no class with the qualified name exists in the project's production scope.
        return JavaPsiFacade.getInstance(project)
                .findClass(StringUtil.getQualifiedName(packageName, elementName), GlobalSearchScopesCore.projectProductionScope(project)) == null;
    }

    /**
     * Returns prefix unchanged if it is unused; otherwise returns prefix plus one more than the
     * largest numeric suffix in use. Example: with onSave and onSave2 present, onSave counts as 0
     * and onSave2 as 2, so the result is onSave3; with only onSave present, the result is onSave1.
     */
    public static String getOrderedName(List<String> allMethodNames, String prefix) {
        if (!allMethodNames.contains(prefix)) {
            return prefix;
        }
        Pattern prefixPattern = Pattern.compile(prefix + "[0-9]*");
        int max = StreamEx.of(allMethodNames)
                .filter(methodName -> prefixPattern.matcher(methodName).matches())
                .map(methodName -> methodName.substring(prefix.length()))
                .mapToInt(numberPart -> {
                    try {
                        return Integer.valueOf(numberPart);
                    } catch (NumberFormatException e) {
                        return 0;//numberPart is an empty string in this case
                    }
                })
                .max()
                .orElse(0);
        return prefix + (max + 1);
    }


}
