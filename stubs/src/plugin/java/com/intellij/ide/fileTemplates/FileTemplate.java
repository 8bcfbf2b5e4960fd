// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplate (IDE platform, not in
// kotlin-compiler): a named template text, as FileTemplateManager loads it, filled with the properties given
// by Velocity, the template language of the IDE's file templates (Apache's velocity-engine-core).
package com.intellij.ide.fileTemplates;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTemplate {
    /** The template property under which the created file's name is given. */
    public static final String ATTRIBUTE_NAME = "NAME";
    /** The template property under which the created file's package is given. */
    public static final String ATTRIBUTE_PACKAGE_NAME = "PACKAGE_NAME";
    private static final VelocityEngine VELOCITY = new VelocityEngine();

    static {
        VELOCITY.init();
    }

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

    /**
     * The template evaluated with the properties as its variables: ${NAME} or $NAME gives a property's value
     * (one that no property gives stays as written), #if ($NAME == "value") ... #end keeps its block when it holds.
     */
    @NotNull
    public String getText(@Nullable Properties properties) throws IOException {
        VelocityContext context = new VelocityContext();
        if (properties != null) {
            for (String property : properties.stringPropertyNames()) {
                context.put(property, properties.getProperty(property));
            }
        }
        StringWriter result = new StringWriter();
        VELOCITY.evaluate(context, result, name, text);
        return result.toString();
    }
}
