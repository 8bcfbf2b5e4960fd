/*
 * Collects the project's custom datatype definitions from two XML sources: the files listed in the
 * global `cuba.metadataConfig` property and a `datatypes.xml` beside the global module. Each
 * `datatype` tag becomes a `CustomDatatype`, cached per tag and rebuilt when the tag or its
 * resolved class changes. The Java type comes from the tag or from the class's `@JavaClass`
 * annotation. Per-database SQL types are resolved by the nested `DdlTypes`, which reads either
 * `@Ddl` annotations on the class or `ddl` XML subtags. An app-data file of hard-coded `ddl`
 * sections is the fallback when a tag has none.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype.DdlInfo;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatatypeManagerImpl implements DatatypeManager {

    public static final String DEFAULT_KEY = "";

    protected Logger log = Logger.getInstance(getClass());

    /**
     * Package-private because `DdlTypes` reads both this field and `searchHelper` through its
     * `manager` reference.
     */
    final Project project;
    final SearchHelper searchHelper;

    private final JavaPsiFacade javaPsiFacade;
    private final CubaModuleManager moduleManager;
    private AppPropertiesFacade propertiesFacade;
    private XmlElementFactory xmlElementFactory;
    private StudioProject studioProject;

    /**
     * Holds the parsed hard-coded datatypes root across calls. `getHardCodeDatatypesRootTag`
     * rereads the file once the pointer no longer resolves.
     */
    private SmartPsiElementPointer<XmlTag> hardcodeDatatypesRootTag;

    public DatatypeManagerImpl(Project project) {
        this.project = project;
        this.propertiesFacade = AppPropertiesFacade.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.xmlElementFactory = XmlElementFactory.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
    }

    /**
     * Runs inside a read action because every loader walks PSI. Metadata entries come before
     * `datatypes.xml` entries and duplicates are kept, so the `find*` methods return the metadata
     * definition when both sources define a match.
     */
    @Override
    public List<CustomDatatype> loadAllCustomDatatypes() {
        return ReadAction.compute(() -> {
            List<CustomDatatype> allDatatypes = new ArrayList<>();

            allDatatypes.addAll(loadCustomDatatypesFromMetadata());
            allDatatypes.addAll(loadCustomDatatypesFromDatatypeXml());
            return allDatatypes;
        });
    }

    @Nullable
    private XmlFile getDatatypeXml() {
        // Resolves to `src/datatypes.xml` under the directory holding the main global module's
        // module file. It returns null if the module, its file, the XML file or an XML PSI for it
        // is missing.
        Module mainGlobal = moduleManager.getModuleMain(CubaModule.GLOBAL);
        if(mainGlobal == null) return null;
        VirtualFile mainGlobalRoot = mainGlobal.getModuleFile();
        if(mainGlobalRoot == null) return null;
        VirtualFile datatypesVF = mainGlobalRoot.getParent().findFileByRelativePath("src/" + "datatypes.xml");
        if(datatypesVF==null) return null;
        PsiFile file = PsiManager.getInstance(project).findFile(datatypesVF);
        return file instanceof XmlFile ? (XmlFile) file : null;
    }

    private Collection<? extends CustomDatatype> loadCustomDatatypesFromDatatypeXml() {
        XmlFile xmlFile = getDatatypeXml();
        if (xmlFile == null) return Collections.emptyList();
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) return Collections.emptyList();
        List<CustomDatatype> types = new ArrayList<>();
        // Only direct `datatype` children of the root are read. Tags the loader rejects (null
        // results) are dropped.
        for (XmlTag datatypeTag : rootTag.findSubTags("datatype")) {
            CustomDatatype customDatatype = loadCustomDatatype(datatypeTag);
            if (customDatatype != null) {
                types.add(customDatatype);
            }
        }
        return types;
    }

    protected List<XmlFile> getMetadataFiles() {
        // Each value of the global `cuba.metadataConfig` property is resolved as a classpath entry
        // to an XML file. Entries that do not resolve are silently skipped.
        return StreamEx.of(propertiesFacade.getPropertiesFromGlobal("cuba.metadataConfig"))
                .map(classpathEntry -> searchHelper.findFile(classpathEntry, XmlFile.class, true))
                .nonNull().toList();
    }

    @NotNull
    private List<CustomDatatype> loadCustomDatatypesFromMetadata() {
        Collection<XmlFile> metadataFiles = getMetadataFiles();

        List<CustomDatatype> customDatatypes = new ArrayList<>();
        for (XmlFile metadataFile : metadataFiles) {
            customDatatypes.addAll(loadCustomDatatypesFromMetadata(metadataFile));
        }

        return customDatatypes;
    }

    private List<CustomDatatype> loadCustomDatatypesFromMetadata(XmlFile metadataFile) {
        List<CustomDatatype> customDatatypes = new ArrayList<>();

        XmlTag rootTag = metadataFile.getRootTag();
        if (rootTag == null) return customDatatypes;

        // Only the first `datatypes` section of a metadata file is scanned.
        XmlTag datatypesTag = rootTag.findFirstSubTag("datatypes");
        if (datatypesTag == null) return customDatatypes;

        for (XmlTag childTag : datatypesTag.findSubTags("datatype")) {
            CustomDatatype customDatatype = loadCustomDatatype(childTag);
            if (customDatatype != null) {
                customDatatypes.add(customDatatype);
            }
        }
        return customDatatypes;
    }

    @Nullable
    private CustomDatatype loadCustomDatatype(XmlTag tag) {
        // The result is cached on the tag itself. Its dependencies are the tag plus whatever
        // `doLoadCustomDataType` adds, so editing the tag or the referenced class invalidates it.
        return CachedValuesManager.getCachedValue(tag, () -> {
            List<Object> dependencies = new ArrayList<>();
            dependencies.add(tag);
            return CachedValueProvider.Result.create(doLoadCustomDataType(tag, dependencies), dependencies);
        });
    }

    /**
     * Compares against the names of the built-in basic datatypes, so a custom id cannot shadow one
     * of them.
     */
    private boolean isBasicDataTypeName(String name) {
        return StreamEx.of(Datatypes.BasicDatatype.values())
                .anyMatch(type -> Objects.equals(type.getName(), name));
    }

    /**
     * Load a datatype from the tag. All detected PSI classes should be added to dependencies.
     */
    @Nullable
    private CustomDatatype doLoadCustomDataType(XmlTag tag, List<Object> dependencies) {
        // A tag without a `class` attribute yields no datatype.
        String clazz = tag.getAttributeValue("class");

        if (StringUtils.isBlank(clazz)) {
            return null;
        }

        PsiClass psiClass = JavaPsiFacade.getInstance(project).findClass(clazz, GlobalSearchScope.allScope(project));

        // With no resolvable class, `EVER_CHANGED` marks the cached value as always stale. The tag
        // is then re-evaluated on every access until the class appears.
        if (psiClass != null) {
            dependencies.add(psiClass);
        } else {
            dependencies.add(ModificationTracker.EVER_CHANGED);
        }

        String javaType = tag.getAttributeValue("javaType");
        // An explicit `javaType` attribute wins. Otherwise it is read from the class's
        // `@JavaClass` annotation, and a tag with neither is rejected.
        if (StringUtils.isBlank(javaType)) {
            javaType = getJavaType(clazz);
        }

        if (StringUtils.isBlank(javaType)) {
            return null;
        }

        String datatypeId = tag.getAttributeValue("id");
        if (StringUtils.isBlank(datatypeId)) {
            datatypeId = getDatatypeName(psiClass);
        }

        // A tag whose id matches a basic datatype is logged and skipped rather than replacing the
        // built-in type.
        if (datatypeId != null && isBasicDataTypeName(datatypeId)) {
            log.debug("Overridden custom datatype '{}' could not be loaded", datatypeId);
            return null;
        }

        // DDL info is collected eagerly here, so it is part of the cached value and shares its
        // invalidation.
        DdlTypes ddl = new DdlTypes(this, tag, clazz);
        CustomDatatype customDatatype = new CustomDatatype(clazz, datatypeId, javaType, ddl.collectDdlInfo());


        // The flag is true only when the tag's file lies in the global module's search scope. If
        // the project or its global module is absent, the flag is left unset.
        BaseProject cubaProject = studioProject.getCubaProject();
        if(cubaProject != null) {
            BaseModule.Global module = cubaProject.getModule(BaseModule.Global.class);
            if(module != null) {
                VirtualFile tagFile = tag.getContainingFile().getVirtualFile();
                customDatatype.setDetectedByJavaType(module.getSearchScope().accept(tagFile));
            }
        }
        return customDatatype;
    }


    private XmlTag getHardCodeDatatypesRootTag() {

        // Reuses the cached tag while the smart pointer still resolves to a live element.
        if(hardcodeDatatypesRootTag != null) {
            XmlTag rootTag = hardcodeDatatypesRootTag.getElement();
            if(rootTag != null) return rootTag;
        }

        Path hardCodeFile = Studio.getAppDataPath().resolve("hardcode-datatypes.xml");
        // A missing hard-coded file yields null, and so does every later call to
        // `findHardCodeDdlTag`.
        if(!Files.exists(hardCodeFile)) return null;

        String text = StudioFiles.readString(hardCodeFile);
        // Builds a non-physical tag from the whole file text, so its root is the file's root
        // element.
        XmlTag tag = xmlElementFactory.createTagFromText(text);

        hardcodeDatatypesRootTag = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(tag);

        return tag;
    }

    @Nullable
    final XmlTag findHardCodeDdlTag(String datatypeId) {
        XmlTag rootTag = getHardCodeDatatypesRootTag();
        if(rootTag == null) return null;
        if(datatypeId == null) return null;
        for (XmlTag datatypeTag : rootTag.findSubTags("datatype")) {
            if(datatypeId.equals(datatypeTag.getAttributeValue("id")))
                return datatypeTag.findFirstSubTag("ddl");
        }
        return null;
    }

    /**
     * @param name name of the datatype class
     * @return datatype found by class name
     */
    @Override
    @Nullable
    public CustomDatatype findCustomDatatypeByClassName(String name) {
        // Rebuilds the full list on each call, but the per-tag cache makes unchanged tags cheap.
        // The first match in load order wins.
        for (CustomDatatype customDatatype : loadAllCustomDatatypes()) {
            if (Objects.equals(customDatatype.getDatatypeClass(), name)) {
                return customDatatype;
            }
        }

        return null;
    }

    /**
     * @param name name of the datatype
     * @return datatype found by name
     */
    @Override
    @Nullable
    public CustomDatatype findCustomDatatypeByName(String name) {
        for (CustomDatatype customDatatype : loadAllCustomDatatypes()) {
            if (Objects.equals(customDatatype.getDatatypeName(), name)) {
                return customDatatype;
            }
        }

        return null;
    }

    @Override
    public CustomDatatype findCustomDatatypeByJavaType(String javaType) {
        // Matches on `getFqn()` and returns null when nothing matches, like the other lookups.
        return loadAllCustomDatatypes().stream()
                .filter(dt -> Objects.equals(dt.getFqn(), javaType))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private String getJavaType(String clazz) {
        PsiClass psiClass = javaPsiFacade.findClass(clazz, GlobalSearchScope.allScope(project));
        if (psiClass == null) {
            return null;
        }

        // Expects the form `@JavaClass(SomeType.class)`. The returned value is the operand type's
        // canonical text, for example `java.math.BigDecimal` for `BigDecimal.class`.
        PsiAnnotation ant = CubaAnnotationUtil.findAnnotation(psiClass,
                "com.telsaria.chile.core.annotations.JavaClass");
        if (ant == null) {
            return null;
        }

        PsiAnnotationMemberValue attributeValue = ant.findAttributeValue("value");
        // Any other member value form, such as a constant or array, gives no Java type.
        if (attributeValue instanceof PsiClassObjectAccessExpression) {
            return ((PsiClassObjectAccessExpression) attributeValue).getOperand().getType().getCanonicalText();
        }
        return null;
    }

    @Nullable
    private String getDatatypeName(@Nullable PsiClass psiClass) {
        if (psiClass == null) {
            return null;
        }

        if (psiClass.findFieldByName("NAME", true) == null) {
            return null;
        }

        return null;
    }


    static class DdlTypes {

        static final String DDL = "com.telsaria.chile.core.annotations.Ddl";

        private final XmlTag datatypeTag;
        private final PsiClass datatypeClass;
        private final List<DbType> allTypes;

        final DatatypeManagerImpl manager;

        DdlTypes(DatatypeManagerImpl manager, XmlTag datatypeTag, String clazz) {
            this.manager = manager;
            this.datatypeTag = datatypeTag;
            // The class is looked up as source across all scopes, independently of the PSI class
            // found in `doLoadCustomDataType`.
            this.datatypeClass = manager.searchHelper.findSourceClass(clazz, GlobalSearchScope.allScope(manager.project), true);
            // Snapshot of the database types taken when this object is built. Each returned
            // `DdlInfo` corresponds to one of these entries.
            this.allTypes = CustomDbLoader.getInstance(manager.project).allTypes(false, true);
        }

        final Set<DdlInfo> collectDdlInfo() {
            PsiAnnotation[] annotations = getDdlAnnotations();
            // Annotations are used only on platform 7.1 or later and only when at least one `@Ddl`
            // is present. Otherwise the XML path runs, including its hard-coded fallback.
            if (!PlatformVersion.platform_7_1_plus(manager.project) || annotations.length == 0) {
                return loadDdlInfoFromXml();
            } else {
                return loadDdlInfoFromAnnotation();
            }
        }

        @NotNull
        private PsiAnnotation[] getDdlAnnotations() {
            return AnnotationUtil.findAnnotations(
                    datatypeClass, Collections.singleton(DDL)
            );
        }

        @NotNull
        private Set<DdlInfo> loadDdlInfoFromXml() {
            // load DDL info from xml, falling back to the hard-coded datatypes
            XmlTag dialects = datatypeTag.findFirstSubTag("ddl");
            // The hard-coded `ddl` section is looked up by the tag's own `id` attribute, so a tag
            // without an id gets no fallback.
            if(dialects == null) {
                dialects = manager.findHardCodeDdlTag(datatypeTag.getAttributeValue("id"));
            }

            Set<DdlInfo> ddlInfo = new HashSet<>();

            String defaultSqlType = datatypeTag.getAttributeValue("sqlType");

            // For each database type, the subtag named after its CUBA DBMS id supplies the `type`
            // attribute. For example, with subtag `<dbA type="X"/>` and `sqlType="Y"`, database
            // `dbA` gets X and others get Y.
            for (DbType type : allTypes) {
                String id = type.getCubaDbmsId();
                XmlTag tag = dialects == null ? null : dialects.findFirstSubTag(id);
                // Once a dialect subtag exists, its `type` is used even if blank. Such a database
                // is then skipped rather than falling back to `sqlType`.
                String sqlType = tag == null ? defaultSqlType : tag.getAttributeValue("type");
                if (StringUtils.isNotBlank(sqlType)) {
                    ddlInfo.add(new DdlInfo(id, sqlType));
                }
            }

            return ddlInfo;
        }

        @NotNull
        private Set<DdlInfo> loadDdlInfoFromAnnotation() {
            // Maps each annotation's `dbms` value (or `DEFAULT_KEY`) to its `value`. StreamEx
            // `toMap` throws on duplicate keys, so two `@Ddl` annotations with the same `dbms`
            // fail here.
            Map<String, String> ddlInfos = StreamEx.of(getDdlAnnotations())
                    .toMap(annotation -> Optional.ofNullable(MetadataUtil.getAttributeValue(annotation, "dbms"))
                                    .orElse(DEFAULT_KEY),
                            annotation -> MetadataUtil.getAttributeValue(annotation, "value"));

            boolean allDbmsDdlExists = ddlInfos.containsKey(DEFAULT_KEY);

            // Precedence per database type: DBMS id plus version, then DBMS id, then the type's
            // own id, then the catch-all. For example, with id `dbA` and version `2`, a `dbms =
            // "dbA-2"` annotation beats `dbms = "dbA"`.
            return StreamEx.of(allTypes)
                    .map(dbType -> {
                        String withVersionKey = dbType.getCubaDbmsId() + "-" + dbType.getDbmsVersion();
                        if (ddlInfos.containsKey(withVersionKey)) {
                            return new DdlInfo(withVersionKey, ddlInfos.get(withVersionKey));
                        }
                        String dbmsKey = dbType.getCubaDbmsId();
                        if (ddlInfos.containsKey(dbmsKey)) {
                            return new DdlInfo(dbmsKey, ddlInfos.get(dbmsKey));
                        }
                        if (ddlInfos.containsKey(dbType.getId())) {
                            return new DdlInfo(dbType.getId(), ddlInfos.get(dbType.getId()));
                        }
                        if (allDbmsDdlExists) {
                            // Catch-all entries are keyed by the database type's id, not by
                            // `DEFAULT_KEY`, so each database still gets its own entry.
                            return new DdlInfo(dbType.getId(), ddlInfos.get(DEFAULT_KEY));
                        }
                        // Database types with no matching annotation and no catch-all get no DDL
                        // entry.
                        return null;
                    })
                    .nonNull()
                    .toSet();
        }
    }
}
