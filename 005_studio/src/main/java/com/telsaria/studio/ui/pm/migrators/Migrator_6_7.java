/*
 * Upgrades a project to 6.7 in two steps. First it moves the web module's amcharts directory from
 * VAADIN/resources to VAADIN/webjars and registers the moved files with version control. Then it
 * sets an id attribute on each datatype element of the project metadata XML, using the name
 * DatatypesManager resolves for the element's class. migrate reports success only if both steps
 * return true, and an exception from either step is printed to the console and yields false.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ed.datatypes.DatatypesManager;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Migrator_6_7 implements Migrator {
    private Logger log = LoggerFactory.getLogger(Migrator.class);

    private final Messages msg;
    private final ConsolePanel console;
    private final Project project;
    private final VcsSupport vcsSupport;
    private final DatatypesManager datatypesManager;
    private final FileProc fileProc;

    public Migrator_6_7(Messages msg, ConsolePanel console, Project project, VcsSupport vcsSupport, DatatypesManager datatypesManager, FileProc fileProc) {
        this.msg = msg;
        this.console = console;
        this.project = project;
        this.vcsSupport = vcsSupport;
        this.datatypesManager = datatypesManager;
        this.fileProc = fileProc;
    }

    @Override
    public String getTargetVersion() {
        return "6.7";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_7.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        try {
            // The non-short-circuit & runs updateDatatypes even when the amcharts step returned
            // false.
            return updateAmChartsLocation() & updateDatatypes();
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * Returns true when there is no metadata file or no datatypes element. Returns false when the
     * file cannot be parsed or any datatype name stays unresolved.
     */
    private boolean updateDatatypes() {
        Path metadataPath = datatypesManager.getProjectMetadataPath();
        if (metadataPath == null)
            return true;

        Document metadataDoc;
        try {
            metadataDoc = StudioXml.parse(metadataPath);
        } catch (Exception e) {
            log.warn("Incorrect '" + metadataPath + "' file", e);
            return false;
        }

        Element rootElem = metadataDoc.getDocumentElement();
        Element datatypesElem = DomUtil.getChild(rootElem, "datatypes");
        if (datatypesElem == null)
            return true;

        boolean isChanged = false;
        boolean hasWarn = false;

        // Only direct datatype children are visited, and a blank class is skipped silently. An
        // unresolved name logs a warning and makes the result false, but the remaining elements
        // are still updated and the file is still written.
        for (Element datatypeElem : DomUtil.getChildren(datatypesElem, "datatype")) {
            String datatypeClass = datatypeElem.getAttribute("class");
            if (StringUtils.isBlank(datatypeClass)) {
                continue;
            }

            String datatypeName = datatypesManager.getDatatypeName(datatypeClass);
            if (StringUtils.isBlank(datatypeName)) {
                log.warn("Unable parse datatype name of datatype class: " + datatypeClass);
                hasWarn = true;
                continue;
            }

            // Any existing id is overwritten. Every resolved element counts as a change, even when
            // the value was already the same.
            datatypeElem.setAttribute("id", datatypeName);
            isChanged = true;
        }

        if (isChanged) {
            fileProc.writeString(metadataPath, StudioXml.print(metadataDoc, project));
        }

        return !hasWarn;
    }

    /**
     * Returns true when there is no source directory. Returns false, without moving anything, when
     * the target directory already exists.
     */
    private boolean updateAmChartsLocation() throws IOException {
        Module.Web webModule = project.getModule(Module.Web.class);

        Path amchartsPath = webModule.getWebPath().resolve("VAADIN/resources/amcharts");

        if (!Files.exists(amchartsPath)) {
            // do nothing
            return true;
        }

        Path webJarsPath = webModule.getWebPath().resolve("VAADIN/webjars/amcharts");
        if (Files.exists(webJarsPath)) {
            log.warn("AmCharts directory '" + webJarsPath + "' already exists");
            return false;
        }

        FileUtils.moveDirectory(amchartsPath.toFile(), webJarsPath.toFile());

        // Integer.MAX_VALUE walks the whole moved tree; directories are skipped and each regular
        // file is passed to vcsSupport.addFile.
        try (Stream<Path> paths = Files.walk(webJarsPath, Integer.MAX_VALUE)) {
            paths.forEach(path -> {
                if (!Files.isDirectory(path)) {
                    vcsSupport.addFile(path, true);
                }
            });
        }

        return true;
    }
}
