// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplateUtil (IDE platform, not in
// kotlin-compiler): only createFromTemplate, which fills the template's ${NAME} variables from the
// properties and adds the resulting file to the directory through the real core's PSI.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTemplateUtil {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}|\\$([A-Za-z_][A-Za-z0-9_]*)");

    @NotNull
    public static PsiElement createFromTemplate(@Nullable FileTemplate template, @NotNull String fileName,
                                                @Nullable Properties props, @NotNull PsiDirectory directory)
            throws Exception {
        if (template == null) {
            throw new FileNotFoundException("No file template for " + fileName);
        }
        Properties properties = props != null ? props : new Properties();
        Matcher matcher = VARIABLE.matcher(template.getText());
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String value = properties.getProperty(name);
            matcher.appendReplacement(text, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(text);

        PsiFile file = PsiFileFactory.getInstance(directory.getProject()).createFileFromText(fileName, text.toString());
        return directory.add(file);
    }
}
