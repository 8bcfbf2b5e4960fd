/*
 * Describes one REST configuration file by its template, file name and web module property, and
 * creates that file on request. createConfig runs inside a write command. It reuses a file of the
 * same name in the target directory or creates one from the J2EE template. Then, only if the
 * property is unset, it sets the property to a value built from the project root and the file
 * name. Any exception inside the command is logged as a warning and null is returned, so callers
 * must accept null.
 */
package com.telsaria.studio.intellij.action.rest;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

import one.util.streamex.StreamEx;

public class RestConfigActionHandler {
    private static final Logger log = Logger.getInstance(RestConfigActionHandler.class);
    /**
     * Template and file names are kept apart: the template name selects the J2EE template, and the
     * file name is what existing files are matched against.
     */
    public static final String REST_QUERIES_TEMPLATE_NAME = "rest-queries.xml";
    public static final String REST_SERVICES_TEMPLATE_NAME = "rest-services.xml";
    public static final String REST_QUERIES_FILE_NAME = "rest-queries.xml";
    public static final String REST_SERVICES_FILE_NAME = "rest-services.xml";
    public static final String REST_QUERIES_PROPERTY = "cuba.rest.queriesConfig";
    public static final String REST_SERVICES_PROPERTY = "cuba.rest.servicesConfig";

    private final String templateName;
    private final String fileName;
    private final String propertyName;

    public RestConfigActionHandler(String templateName, String fileName, String propertyName) {
        this.templateName = templateName;
        this.fileName = fileName;
        this.propertyName = propertyName;
    }

    public static RestConfigActionHandler restQueriesHandler() {
        return new RestConfigActionHandler(REST_QUERIES_TEMPLATE_NAME, REST_QUERIES_FILE_NAME, REST_QUERIES_PROPERTY);
    }

    public static RestConfigActionHandler restServicesHandler() {
        return new RestConfigActionHandler(REST_SERVICES_TEMPLATE_NAME, REST_SERVICES_FILE_NAME, REST_SERVICES_PROPERTY);
    }

    public XmlFile createConfig(Project project, PsiDirectory directory) {
        FileTemplate template = FileTemplateManager.getInstance(project).getJ2eeTemplate(templateName);
        try {
            return WriteCommandAction.runWriteCommandAction(project, (ThrowableComputable<XmlFile, Exception>) () -> {
                // An existing file with the handler's name is reused, not overwritten, so running
                // the action twice does not create a second copy.
                PsiFile file = StreamEx.of(directory.getFiles())
                        .findFirst(psiFile -> psiFile.getName().equals(fileName))
                        .orElse(null);
                if (file == null) {
                    // The new file takes the template's name.
                    file = (PsiFile) FileTemplateUtil.createFromTemplate(template, template.getName(), null, directory);
                }
                StudioProject studioProject = StudioProject.getInstance(project);
                // A property that is already set is never replaced, even if it points elsewhere.
                if (!propertyIsSet(project)) {
                    AppPropertiesFacade.getInstance(project)
                            .setPropertyForce(CubaModule.WEB,
                            propertyName,
                            "+" + studioProject.getRootPath() + "/" + file.getName());
                }
                return (XmlFile) file;
            });
        } catch (Exception e) {
            // The failure is only logged; the method then falls through to return null.
            log.warn(e);
        }
        return null;
    }

    private boolean propertyIsSet(Project project) {
        return AppPropertiesFacade.getInstance(project).getProperty(CubaModule.WEB, propertyName) != null;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
