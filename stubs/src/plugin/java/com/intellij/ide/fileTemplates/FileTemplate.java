// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplate (IDE platform, not in
// kotlin-compiler): a named template text, as FileTemplateManager loads it, filled with the properties given.
package com.intellij.ide.fileTemplates;

import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTemplate {
    /** The template property under which the created file's name is given. */
    public static final String ATTRIBUTE_NAME = "NAME";
    /** The template property under which the created file's package is given. */
    public static final String ATTRIBUTE_PACKAGE_NAME = "PACKAGE_NAME";
    /** A Velocity block that IDE templates keep only when a property has the given value: #if ($NAME == "value") ... #end */
    private static final Pattern CONDITION = Pattern.compile("#if \\(\\$\\{?([A-Za-z_][A-Za-z0-9_]*)}? == \"([^\"]*)\"\\)[ \\t]*\\n?(.*?)#end[ \\t]*\\n?", Pattern.DOTALL);
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}|\\$([A-Za-z_][A-Za-z0-9_]*)");

    private final String name;
    private final String text;

    FileTemplate(@NotNull String name, @NotNull String text) {
        this.name = name;
        this.text = text;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getText() {
        return text;
    }

    /** The text with each ${NAME} or $NAME that the properties give replaced by its value. */
    @NotNull
    public String getText(@Nullable Properties properties) throws IOException {
        Properties values = properties != null ? properties : new Properties();
        // the IDE's templates are Velocity: a conditional block stays when its property has the value compared
        Matcher block = CONDITION.matcher(text);
        StringBuilder kept = new StringBuilder();
        while (block.find()) {
            block.appendReplacement(kept, Matcher.quoteReplacement(
                    block.group(2).equals(values.getProperty(block.group(1))) ? block.group(3) : ""));
        }
        block.appendTail(kept);
        Matcher matcher = VARIABLE.matcher(kept);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String value = values.getProperty(name);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
