// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplateUtil (IDE platform, not in
// kotlin-compiler): only createFromTemplate, which fills the template with the
// properties and adds the resulting file, named with the template's extension, to the directory
// through the real core's PSI (a Java file's class is what it gives); a template given no package takes the
// directory's.
package com.intellij.ide.fileTemplates;

import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTemplateUtil {
    @NotNull
    public static PsiElement createFromTemplate(@Nullable FileTemplate template, @NotNull String fileName,
                                                @Nullable Properties props, @NotNull PsiDirectory directory)
            throws Exception {
        if (template == null) {
            throw new FileNotFoundException("No file template for " + fileName);
        }
        // as the IDE's Java plug-in, a template that is given no package takes the directory's
        PsiPackage directoryPackage = JavaDirectoryService.getInstance().getPackage(directory);
        if (directoryPackage != null && (props == null || props.getProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME) == null)) {
            props = new Properties(props);
            props.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, directoryPackage.getQualifiedName());
        }
        String text = template.getText(props);

        // a name without an extension takes the template's (the template "Enumeration.java" makes "Status.java")
        String templateName = template.getName();
        String name = fileName.contains(".") || !templateName.contains(".")
                ? fileName : fileName + templateName.substring(templateName.lastIndexOf('.'));
        PsiFile file = PsiFileFactory.getInstance(directory.getProject()).createFileFromText(name, text);
        PsiElement added = directory.add(file);
        // as the IDE's Java template handler, a Java file's template gives the class it creates
        if (added instanceof PsiJavaFile && ((PsiJavaFile) added).getClasses().length > 0) {
            return ((PsiJavaFile) added).getClasses()[0];
        }
        return added;
    }

    @NotNull
    public static PsiElement createFromTemplate(@Nullable FileTemplate template, @NotNull String fileName,
                                                @Nullable Map<String, Object> props, @NotNull PsiDirectory directory,
                                                @Nullable ClassLoader classLoader) throws Exception {
        Properties properties = new Properties();
        if (props != null) {
            properties.putAll(props);
        }
        return createFromTemplate(template, fileName, properties, directory);
    }
}
