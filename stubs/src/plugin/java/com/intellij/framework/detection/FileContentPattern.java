// Stand-in for IntelliJ's com.intellij.framework.detection.FileContentPattern (not in kotlin-compiler):
// a pattern over indexed file contents; xmlWithRootTag accepts the XML files whose root tag has the
// given name.
package com.intellij.framework.detection;

import com.intellij.patterns.ObjectPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.util.ProcessingContext;
import com.intellij.util.indexing.FileContent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class FileContentPattern extends ObjectPattern<FileContent, FileContentPattern> {
    private static final Pattern ROOT_TAG = Pattern.compile("<(?![?!])([\\w:.-]+)");

    private FileContentPattern() {
        super(FileContent.class);
    }

    @NotNull
    public static FileContentPattern fileContent() {
        return new FileContentPattern();
    }

    @NotNull
    public FileContentPattern xmlWithRootTag(@NotNull String rootTag) {
        return with(new PatternCondition<FileContent>("withRootTag") {
            @Override
            public boolean accepts(@NotNull FileContent fileContent, ProcessingContext context) {
                // Takes the first tag-like text in the raw content rather than parsing the XML as
                // IntelliJ does; as there, only the name after any prefix must match.
                Matcher matcher = ROOT_TAG.matcher(fileContent.getContentAsText());
                if (!matcher.find()) {
                    return false;
                }
                String tag = matcher.group(1);
                return tag.equals(rootTag) || tag.endsWith(":" + rootTag);
            }
        });
    }
}
