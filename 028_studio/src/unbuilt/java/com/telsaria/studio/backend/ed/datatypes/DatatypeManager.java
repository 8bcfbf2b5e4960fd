/*
 * Collects custom datatype definitions for a project from two XML sources: the `datatypes` section
 * of each metadata file listed under the global `cuba.metadataConfig` property, and
 * `src/datatypes.xml` in the global module's directory. Each `datatype` tag becomes a
 * CustomDatatype. A missing Java type is filled in from the class's JavaClass annotation, and
 * names that clash with a built-in BasicDatatype are skipped. Results are cached per XML file and
 * rebuilt when that file changes, and the lookup methods search the combined list. DdlTypes
 * supplies each datatype's SQL types and may fall back to a hard-coded datatype file, which this
 * class parses once and keeps through a smart pointer.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule.Global;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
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
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DatatypeManager implements ProjectComponent {

    /**
     * Map key that DdlTypes uses for Ddl annotations without a `dbms` attribute, meaning the type
     * applies to every database that has no entry of its own.
     */
    public static final String DEFAULT_KEY = "";
    protected Logger log = Logger.getInstance(getClass());
    final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;
    final Project project;
    private final CubaModuleManager moduleManager;

    private AppPropertiesFacade propertiesFacade;
    private XmlElementFactory xmlElementFactory;
    /**
     * Lets the parsed hard-coded root tag be reused across calls, and lets it be parsed again from
     * disk once the pointer no longer resolves.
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

    /**
     * Runs inside a read action because it walks PSI. Metadata datatypes come first and
     * datatypes.xml ones second, so the find methods below, which return the first match, prefer a
     * metadata entry when both define the same class or name. The outer list is new on each call.
     */
    public List<CustomDatatype> loadAllCustomDatatypes() {
        return ReadAction.compute(() -> {
            List<CustomDatatype> result = new ArrayList<>(loadCustomDatatypesFromMetadata());
            result.addAll(loadCustomDatatypesFromDatatypeXml());
            return result;
        });
    }

    @Nullable
    private XmlFile getDatatypeXml() {
        // The file is looked for relative to the directory that holds the global module's main
        // module file, so a module file in `<dir>` gives `<dir>/src/datatypes.xml`. A missing
        // module, module file, XML file or non-XML PSI file all yield null.
        Module moduleMain = moduleManager.getModuleMain(CubaModule.GLOBAL);
        if (moduleMain == null) {
            return null;
        }
        final VirtualFile moduleFile = moduleMain.getModuleFile();
        if (moduleFile == null) {
            return null;
        }
        final VirtualFile datatypes = moduleFile.getParent().findFileByRelativePath("src/datatypes.xml");
        if (datatypes == null) {
            return null;
        }
        final PsiFile psiFile = PsiManager.getInstance(project).findFile(datatypes);
        return psiFile instanceof XmlFile ? (XmlFile) psiFile : null;
    }

    private Collection<? extends CustomDatatype> loadCustomDatatypesFromDatatypeXml() {
        final XmlFile datatypeXml = getDatatypeXml();
        if (datatypeXml == null) {
            return Collections.emptyList();
        }
        // The root tag is read outside the cached computation, so an empty or unparsable file
        // returns an empty list without caching anything.
        final XmlTag rootTag = datatypeXml.getRootTag();
        if (rootTag == null) {
            return Collections.emptyList();
        }
        // Cached on the file with the file itself as the dependency, so the list is rebuilt only
        // after datatypes.xml changes. Here datatype tags sit directly under the root, not under a
        // `datatypes` element as in metadata files.
        return CachedValuesManager.getCachedValue(datatypeXml, () -> {
            final ArrayList<CustomDatatype> result = new ArrayList<>();
            for (XmlTag datatypeTag : rootTag.findSubTags("datatype")) {
                loadAndPutCustomDatatypes(result, datatypeTag);
            }
            return CachedValueProvider.Result.create(result, datatypeXml);
        });
    }

    private List<XmlFile> getMetadataFiles() {
        // Each property value is resolved to an XML file through the search helper, and values
        // that resolve to nothing are dropped by nonNull.
        return StreamEx.of(propertiesFacade.getPropertiesFromGlobal("cuba.metadataConfig"))
                .map(s -> (XmlFile)searchHelper.findFile(s, XmlFile.class, true))
                .nonNull()
                .toList();
    }

    @NotNull
    private List<CustomDatatype> loadCustomDatatypesFromMetadata() {
        final Collection<XmlFile> metadataFiles = getMetadataFiles();
        final List<CustomDatatype> result = new ArrayList<>();
        for (XmlFile metadataXml : metadataFiles) {
            result.addAll(loadCustomDatatypesFromMetadata(metadataXml));
        }
        return result;
    }

    private List<CustomDatatype> loadCustomDatatypesFromMetadata(XmlFile metadataXml) {
        // Only the first `datatypes` element under the root is read. The list is cached on the
        // metadata file, and a file without a root or without that element caches an empty list.
        return CachedValuesManager.getCachedValue(metadataXml, () -> {
            final ArrayList<CustomDatatype> result = new ArrayList<>();
            XmlTag rootTag = metadataXml.getRootTag();
            if (rootTag != null) {
                XmlTag datatypes = rootTag.findFirstSubTag("datatypes");
                if (datatypes != null) {
                    for (XmlTag datatypeTag : datatypes.findSubTags("datatype")) {
                        loadAndPutCustomDatatypes(result, datatypeTag);
                    }
                }
            }
            return CachedValueProvider.Result.create(result, metadataXml);
        });
    }

    /**
     * Attribute rules: `class` is required. `javaType` falls back to the class's JavaClass
     * annotation, and the tag is dropped if neither gives a value. `id` falls back to a lookup on
     * the class. Skipped tags leave `result` unchanged.
     */
    private void loadAndPutCustomDatatypes(List<CustomDatatype> result, XmlTag datatypeTag) {
        String fqn = datatypeTag.getAttributeValue("class");
        if (StringUtils.isBlank(fqn)) {
            // todo error
            return;
        }
        String javaType = datatypeTag.getAttributeValue("javaType");
        if (StringUtils.isBlank(javaType)) {
            javaType = getJavaType(fqn);
        }
        if (StringUtils.isBlank(javaType)) {
            // todo error
            return;
        }
        String datatypeName = datatypeTag.getAttributeValue("id");
        if (StringUtils.isBlank(datatypeName)) {
            // todo load from class
            datatypeName = getDatatypeName(fqn);
        }
        // A name equal to any BasicDatatype name is skipped with only a debug log, so a custom tag
        // cannot replace a built-in type.
        for (BasicDatatype value : BasicDatatype.values()) {
            if (Objects.equals(value.getName(), datatypeName)) {
                log.debug("Overridden custom datatype '{}' could not be loaded", datatypeName);
                return;
            }
        }
        // DdlTypes reads the SQL types from the tag or from Ddl annotations on the datatype class;
        // see collectDdlInfo.
        final DdlTypes ddlTypes = new DdlTypes(this, datatypeTag, fqn);
        final CustomDatatype datatype = new CustomDatatype(fqn, datatypeName, javaType, ddlTypes.collectDdlInfo());
        BaseProject cubaProject = studioProject.getCubaProject();
        // The detected-by-Java-type flag is set only when a project model and its Global module
        // exist. It is true when the tag's file lies inside the Global module's search scope, for
        // example datatypes.xml, and false for a metadata file outside it.
        if (cubaProject != null) {
            Global module = cubaProject.getModule(Global.class);
            if (module != null) {
                final VirtualFile virtualFile = datatypeTag.getContainingFile().getVirtualFile();
                datatype.setDetectedByJavaType(module.getSearchScope().accept(virtualFile));
            }
        }
        result.add(datatype);
    }

    private XmlTag getHardCodeDatatypesRootTag() {
        // Reuses the tag while the smart pointer still resolves to it. Otherwise the file in the
        // application data directory is read and parsed into a tag via XmlElementFactory.
        if (hardcodeDatatypesRootTag != null) {
            final XmlTag element = hardcodeDatatypesRootTag.getElement();
            if (element != null) {
                return element;
            }
        }
        final Path hardcodeDatatypes = Studio.getAppDataPath().resolve("hardcode-datatypes.xml");
        // When the file is absent nothing is stored, so every later call checks the disk again.
        if (!Files.exists(hardcodeDatatypes)) {
            return null;
        }
        final String datatypesString = StudioFiles.readString(hardcodeDatatypes);
        final XmlTag rootTag = xmlElementFactory.createTagFromText(datatypesString);
        hardcodeDatatypesRootTag = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(rootTag);
        return rootTag;
    }

    @Nullable
    final XmlTag findHardCodeDdlTag(String datatypeName) {
        // Returns the `ddl` child of the first hard-coded `datatype` whose `id` equals the name. A
        // null name, a missing file or no match all give null.
        final XmlTag rootTag = getHardCodeDatatypesRootTag();
        if (rootTag == null) {
            return null;
        }
        for (XmlTag datatype : rootTag.findSubTags("datatype")) {
            if (datatypeName != null && datatypeName.equals(datatype.getAttributeValue("id"))) {
                return datatype.findFirstSubTag("ddl");
            }
        }
        return null;
    }

    @Nullable
    public CustomDatatype findCustomDatatypeByClassName(String fqn) {
        // Each call rebuilds the combined list, though per-file results come from cache. The first
        // datatype whose class equals `fqn` wins, with a null `fqn` matching only a null class.
        for (CustomDatatype customDatatype : loadAllCustomDatatypes()) {
            if (Objects.equals(customDatatype.getDatatypeClass(), fqn)) {
                return customDatatype;
            }
        }
        return null;
    }

    @Nullable
    public CustomDatatype findCustomDatatypeByName(String name) {
        for (CustomDatatype customDatatype : loadAllCustomDatatypes()) {
            if (Objects.equals(customDatatype.getDatatypeName(), name)) {
                return customDatatype;
            }
        }
        return null;
    }

    public CustomDatatype findCustomDatatypeByJavaType(String fqn) {
        return loadAllCustomDatatypes().stream()
                .filter(datatype -> Objects.equals(datatype.getFqn(), fqn)).findFirst().orElse(null);
    }

    @Nullable
    private String getJavaType(String fqn) {
        final PsiClass pc = javaPsiFacade.findClass(fqn, GlobalSearchScope.allScope(project));
        if (pc == null) {
            return null;
        }
        final PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(pc, "com.telsaria.chile.core.annotations.JavaClass");
        if (annotation == null) {
            return null;
        }
        final PsiAnnotationMemberValue psiAnnotationMemberValue = annotation.findAttributeValue("value");
        if (psiAnnotationMemberValue instanceof PsiClassObjectAccessExpression) {
            final PsiTypeElement operand = ((PsiClassObjectAccessExpression) psiAnnotationMemberValue).getOperand();
            return operand.getType().getCanonicalText();
        }
        return null;
    }

    @Nullable
    private String getDatatypeName(String fqn) {
        final PsiClass pc = javaPsiFacade.findClass(fqn, GlobalSearchScope.allScope(project));
        if (pc == null) {
            return null;
        }
        final PsiField nameField = pc.findFieldByName("NAME", true);
        if (nameField == null) {
            return null;
        }
        return null;
    }

}
