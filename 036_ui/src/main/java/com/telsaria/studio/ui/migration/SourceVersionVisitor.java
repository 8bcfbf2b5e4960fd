package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Points the platform schema namespaces of the XML files it visits at the given platform version,
 * as StudioXml.getCubaNamespace writes them: "cuba/5.5/window.xsd" for 5.5; a null version (5.6 on)
 * gives the namespace without a version segment, "cuba/window.xsd". Only changed files are written.
 */
public class SourceVersionVisitor extends SimpleFileVisitor<Path> {

    private static final Pattern NAMESPACE = Pattern.compile(
            Pattern.quote(StudioXml.SCHEMAS_URL + "cuba/") + "(?:\\d+\\.\\d+/)?([\\w-]+)" + Pattern.quote(StudioXml.XSD_EXT));

    private final FileProc fileProc;
    private final String version;

    public SourceVersionVisitor(FileProc fileProc, @Nullable String version) {
        this.fileProc = fileProc;
        this.version = version;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (file.getFileName().toString().endsWith(".xml")) {
            String xml = StudioFiles.readString(file);
            String namespace = StudioXml.SCHEMAS_URL + "cuba/" + (version == null ? "" : version + "/");
            String updated = NAMESPACE.matcher(xml).replaceAll(Matcher.quoteReplacement(namespace) + "$1" + StudioXml.XSD_EXT);
            if (!xml.equals(updated)) {
                fileProc.writeString(file, updated);
            }
        }
        return FileVisitResult.CONTINUE;
    }
}
