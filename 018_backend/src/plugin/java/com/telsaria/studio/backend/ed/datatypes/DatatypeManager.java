/*
 * Collects the custom datatypes a project declares and answers lookups by class, name or Java
 * type. Datatype tags come from two places: each metadata XML file named by the global
 * "cuba.metadataConfig" property (under its "datatypes" tag), and "src/datatypes.xml" in the main
 * global module. Each tag becomes a CustomDatatype with a class, a name, a Java type and
 * per-database SQL types. That list is cached on its own XML file and rebuilt when that file
 * changes. A DDL block missing from a tag can come from a hard-coded XML file in the application
 * data folder.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built by the platform with its collaborators injected; getInstance fetches the single instance
 * held for a project.
 */
public class DatatypeManager implements ProjectComponent {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private AppPropertiesFacade propertiesFacade;

    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;
    private final Project project;
    private final CubaModuleManager moduleManager;

    private XmlElementFactory xmlElementFactory;
    /**
     * Lazily built root of the hard-coded datatypes file; a smart pointer is kept so a lost
     * element is detected and the tag rebuilt.
     */
    private SmartPsiElementPointer<XmlTag> hardcodeDatatypesRootTag;

    private StudioProject studioProject;

    public DatatypeManager(AppPropertiesFacade propertiesFacade, SearchHelper searchHelper,
                           JavaPsiFacade javaPsiFacade, Project project, CubaModuleManager moduleManager,
                           XmlElementFactory xmlElementFactory, StudioProject studioProject) {
        this.propertiesFacade = propertiesFacade;
        this.searchHelper = searchHelper;
        this.javaPsiFacade = javaPsiFacade;
        this.project = project;
        this.moduleManager = moduleManager;
        this.xmlElementFactory = xmlElementFactory;
        this.studioProject = studioProject;
    }

    public static DatatypeManager getInstance(Project project) {
        return ServiceManager.getService(project, DatatypeManager.class);
    }

    public List<CustomDatatype> loadAllCustomDatatypes() {
        // PSI is read on this path, so both sources are collected inside one read action;
        // metadata-file datatypes come first, which decides which entry the find methods return on
        // duplicates.
        return ReadAction.compute(() -> {
            List<CustomDatatype> all = new ArrayList<>(loadCustomDatatypesFromMetadata());
            all.addAll(loadCustomDatatypesFromDatatypeXml());

            return all;
        });
    }

    /**
     * Returns null when the main global module, its first content root, the "src/datatypes.xml"
     * file or an XML parse of it is missing, so callers treat all of these as "no file".
     */
    @Nullable
    private XmlFile getDatatypeXml() {
        Module globalModule = moduleManager.getModuleMain(CubaModule.GLOBAL);
        if (globalModule == null) {
            return null;
        }

        // The core's Module has no getModuleFile: the module's folder is taken as its first
        // content root.
        VirtualFile[] contentRoots = ModuleRootManager.getInstance(globalModule).getContentRoots();
        VirtualFile moduleDir = contentRoots.length == 0 ? null : contentRoots[0];
        if (moduleDir == null) {
            return null;
        }

        VirtualFile datatypes = moduleDir.
                findFileByRelativePath("src/datatypes.xml");

        if (datatypes == null) {
            return null;
        }

        PsiFile psiFile = PsiManager.getInstance(project).findFile(datatypes);

        return psiFile instanceof XmlFile ? (XmlFile) psiFile : null;
    }

    /**
     * An empty list is returned when the file or its root tag is absent; otherwise every
     * "datatype" child of the root is parsed.
     */
    private Collection<? extends CustomDatatype> loadCustomDatatypesFromDatatypeXml() {
        XmlFile datatypeXml = getDatatypeXml();
        if (datatypeXml == null) {
            return Collections.emptyList();
        }
        XmlTag rootTag = datatypeXml.getRootTag();
        if (rootTag == null) {
            return Collections.emptyList();
        }
        // The result is tied to datatypeXml as its dependency, so edits to that file drop the
        // cached list and the next call re-parses it.
        return CachedValuesManager.getCachedValue(datatypeXml, () -> {
            ArrayList<CustomDatatype> customDatatypes = new ArrayList<>();
            XmlTag[] datatypeTags = rootTag.findSubTags("datatype");
            for (XmlTag datatypeTag : datatypeTags) {
                loadAndPutCustomDatatypes(customDatatypes, datatypeTag);
            }

            return CachedValueProvider.Result.create(customDatatypes, datatypeXml);
        });
    }

    /**
     * Each property value is normalized before the search, and values that resolve to no XML file
     * are dropped, so the list keeps property order but may be shorter than the property.
     */
    private List<XmlFile> getMetadataFiles() {
        return StreamEx.of(propertiesFacade.getPropertiesFromGlobal("cuba.metadataConfig"))
                .map(path -> {
                    path = NamingUtil.normalizePath(path);

                    return searchHelper.findFile(path, XmlFile.class, true);
                }).nonNull()
                .toList();
    }

    @NotNull
    private List<CustomDatatype> loadCustomDatatypesFromMetadata() {
        Collection<XmlFile> metadataFiles = getMetadataFiles();
        List<CustomDatatype> result = new ArrayList<>();

        for (XmlFile metadataFile : metadataFiles) {
            result.addAll(loadCustomDatatypesFromMetadata(metadataFile));
        }
        return result;
    }

    /**
     * Only "datatype" tags under the first "datatypes" child of the root count; a file without a
     * root or without that child yields an empty list, cached the same way.
     */
    private List<CustomDatatype> loadCustomDatatypesFromMetadata(XmlFile xmlFile) {
        return CachedValuesManager.getCachedValue(xmlFile, () -> {
            List<CustomDatatype> result = new ArrayList<>();

            XmlTag rootTag = xmlFile.getRootTag();
            if (rootTag != null) {
                XmlTag datatypesTag = rootTag.findFirstSubTag("datatypes");
                if (datatypesTag != null) {
                    XmlTag[] datatypeTags = datatypesTag.findSubTags("datatype");
                    for (XmlTag datatypeTag : datatypeTags) {
                        loadAndPutCustomDatatypes(result, datatypeTag);
                    }
                }
            }

            return CachedValueProvider.Result.create(result, xmlFile);
        });
    }

    /**
     * Builds one datatype from a tag and appends it, or skips the tag without error when no class
     * is given or no Java type can be found.
     */
    private void loadAndPutCustomDatatypes(List<CustomDatatype> result, XmlTag datatypeTag) {
        String className = datatypeTag.getAttributeValue("class");
        if (StringUtils.isBlank(className)) {
            return;
        }

        String javaTypeValue = datatypeTag.getAttributeValue("javaType");
        // Without a "javaType" attribute the type is read from the class's @JavaClass annotation;
        // if that also fails the tag is dropped.
        if (StringUtils.isBlank(javaTypeValue)) {
            javaTypeValue = getJavaType(className);
        }
        if (StringUtils.isBlank(javaTypeValue)) {
            return;
        }

        String datatypeName = datatypeTag.getAttributeValue("id");
        if (StringUtils.isBlank(datatypeName)) {
            // Without an "id" the name comes from getDatatypeName, which may return null.
            datatypeName = getDatatypeName(className);
        }

        // A custom datatype whose name equals a basic datatype name is not loaded, so basic types
        // cannot be replaced this way.
        for (Datatypes.BasicDatatype basicDatatypeName : Datatypes.BasicDatatype.values()) {
            if (Objects.equals(basicDatatypeName.getName(), datatypeName)) {
                log.debug("Overridden custom datatype '{}' could not be loaded", datatypeName);
                return;
            }
        }

        Set<CustomDatatype.DdlInfo> ddlInfoSet = collectDdlInfo(datatypeTag);

        CustomDatatype customDatatype = new CustomDatatype(className, datatypeName, javaTypeValue, ddlInfoSet);

        // The flag is set only when a project model with a Global module exists; it records
        // whether the declaring XML file lies inside that module's search scope.
        BaseProject cubaProject = studioProject.getCubaProject();
        if (cubaProject != null) {
            BaseModule.Global global = cubaProject.getModule(BaseModule.Global.class);
            if (global != null) {
                VirtualFile datatypeVirtualFile =
                        datatypeTag.getContainingFile().getVirtualFile();
                customDatatype.setDetectedByJavaType(global.getSearchScope().accept(datatypeVirtualFile));
            }
        }

        result.add(customDatatype);
    }

    /**
     * Produces one entry per known database type whose SQL type resolves. Example:
     * sqlType="VARCHAR(10)" with a ddl child holding <postgres type="text"/>, and database types
     * postgres and mysql, gives postgres=text and mysql=VARCHAR(10).
     */
    private Set<CustomDatatype.DdlInfo> collectDdlInfo(XmlTag datatypeTag) {
        String baseSqlType = datatypeTag.getAttributeValue("sqlType");
        XmlTag datatypeDdlInfoTag = datatypeTag.findFirstSubTag("ddl");
        String datatypeId = datatypeTag.getAttributeValue("id");
        if (datatypeDdlInfoTag == null) {
            // The hard-coded lookup matches on the raw "id" attribute only, not on a name derived
            // from the class, so a tag without id never gets hard-coded DDL.
            datatypeDdlInfoTag = findHardCodeDdlTag(datatypeId);
        }

        Set<CustomDatatype.DdlInfo> ddlInfoSet = new HashSet<>();

        final List<DbType> dbTypeList = CustomDbLoader.getInstance(project).allTypes(false, true);
        for (DbType dbType : dbTypeList) {
            String dbTypeId = dbType.getId();
            XmlTag dbTypeDdlInfoTag = null;
            if (datatypeDdlInfoTag != null) {
                dbTypeDdlInfoTag = datatypeDdlInfoTag.findFirstSubTag(dbTypeId);
            }
            // A database sub-tag overrides the base type even when it lacks "type"; then that
            // database gets no entry rather than falling back to "sqlType".
            String sqlType = dbTypeDdlInfoTag == null ? baseSqlType
                    : dbTypeDdlInfoTag.getAttributeValue("type");

            if (StringUtils.isNotBlank(sqlType)) {
                ddlInfoSet.add(new CustomDatatype.DdlInfo(dbTypeId, sqlType));
            }
        }
        return ddlInfoSet;
    }

    /**
     * Returns the cached tag while its pointer still resolves; otherwise re-reads the file, or
     * returns null when it does not exist.
     */
    private XmlTag getHardCodeDatatypesRootTag() {
        if (hardcodeDatatypesRootTag != null) {
            XmlTag xmlTag = hardcodeDatatypesRootTag.getElement();
            if (xmlTag != null) {
                return xmlTag;
            }
        }

        Path path = Studio.getAppDataPath().resolve("hardcode-datatypes.xml");
        if (!Files.exists(path)) {
            return null;
        }
        String text = StudioFiles.readString(path);

        // The text is parsed into a standalone tag that belongs to no project file.
        XmlTag rootTag = xmlElementFactory.createTagFromText(text);
        hardcodeDatatypesRootTag = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(rootTag);

        return rootTag;
    }

    @Nullable
    private XmlTag findHardCodeDdlTag(String datatypeId) {
        XmlTag hardCodeDatatypesRootTag = getHardCodeDatatypesRootTag();

        if (hardCodeDatatypesRootTag == null) {
            return null;
        }

        XmlTag[] subTags = hardCodeDatatypesRootTag.findSubTags("datatype");
        for (XmlTag subTag : subTags) {
            // The first hard-coded datatype with a matching id wins; its "ddl" child may itself be
            // null.
            if (datatypeId != null && datatypeId.equals(subTag.getAttributeValue("id"))) {
                return subTag.findFirstSubTag("ddl");
            }
        }

        return null;
    }

    @Nullable
    public CustomDatatype findCustomDatatypeByClassName(String className) {
        List<CustomDatatype> allCustomDatatypes = loadAllCustomDatatypes();

        for (CustomDatatype selectedCustomDatatype : allCustomDatatypes) {
            if (Objects.equals(selectedCustomDatatype.getDatatypeClass(), className)) {
                return selectedCustomDatatype;
            }
        }

        return null;
    }

    @Nullable
    public CustomDatatype findCustomDatatypeByName(String name) {
        List<CustomDatatype> allCustomDatatypes = loadAllCustomDatatypes();

        for (CustomDatatype selectedCustomDatatype : allCustomDatatypes) {
            if (Objects.equals(selectedCustomDatatype.getDatatypeName(), name)) {
                return selectedCustomDatatype;
            }
        }

        return null;
    }

    /**
     * Compares against each datatype's getFqn value and, like the other finders, returns null when
     * nothing matches.
     */
    public CustomDatatype findCustomDatatypeByJavaType(String javaType) {
        List<CustomDatatype> allCustomDatatypes = loadAllCustomDatatypes();

        return allCustomDatatypes.stream()
                .filter(datatype -> Objects.equals(datatype.getFqn(), javaType))
                .findFirst().orElse(null);
    }

    @Nullable
    private String getJavaType(String className) {
        PsiClass datatypeClass = javaPsiFacade.findClass(className, GlobalSearchScope.allScope(project));
        if (datatypeClass == null) {
            return null;
        }

        PsiAnnotation javaClassValue = CubaAnnotationUtil.findAnnotation(datatypeClass,
                new String[]{"com.telsaria.chile.core.annotations.JavaClass"});
        if (javaClassValue == null) {
            return null;
        }

        PsiAnnotationMemberValue annotationMemberValue = javaClassValue.findAttributeValue("value");
        if (annotationMemberValue instanceof PsiClassObjectAccessExpression) {
            PsiTypeElement operand = ((PsiClassObjectAccessExpression) annotationMemberValue).getOperand();
            PsiType referencedType = operand.getType();
            return referencedType.getCanonicalText();
        }

        return null;
    }

    @Nullable
    public String getDatatypeName(String className) {
        PsiClass datatypeClass = javaPsiFacade.findClass(className, GlobalSearchScope.allScope(project));
        if (datatypeClass == null) {
            return null;
        }

        // The search includes inherited fields, so a NAME field declared in a superclass also
        // counts.
        PsiField nameField = datatypeClass.findFieldByName("NAME", true);
        if (nameField == null) {
            return null;
        }

        return null;
    }
}
