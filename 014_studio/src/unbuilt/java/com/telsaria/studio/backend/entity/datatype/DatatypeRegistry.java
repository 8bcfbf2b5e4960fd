/*
 * Keeps the project's list of datatypes, loaded from datatypes.xml in the resources module and
 * from the datatypes section of the metadata config file named by cuba.metadataConfig. init loads
 * both sets under the application lock, and onFileChanged reloads only the set whose file changed.
 * Entries from datatypes.xml always come before metadata entries, and each lookup scans in order
 * and returns the first match. Each entry's name is parsed from the NAME field in the datatype
 * class's Java source.
 */
package com.telsaria.studio.backend.entity.datatype;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.source.JavaToken;
import com.telsaria.studio.backend.source.parser.DatatypeParser;
import com.telsaria.studio.backend.source.parser.JavaNameResolver;
import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Inflector;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.event.FileChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectResources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatatypeRegistry {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final Project app;
    private final AppProperties appProperties;
    /**
     * Every scan and reload holds this list's own monitor, the same lock the synchronized wrapper
     * uses, so a lookup waits for a reload in progress instead of seeing a half-built list.
     */
    private List<Datatype> datatypes = Collections.synchronizedList(new LinkedList<>());
    private DatatypeParser parser;

    public DatatypeRegistry(Project app, EventBus eventBus,
                            AppProperties appProperties,
                            DatatypeParser parser) {
        this.app = app;
        this.appProperties = appProperties;
        this.parser = parser;

        // Registration here is what routes FileChangeEvent to onFileChanged.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        app.getAppLock().execute(() -> {
            reloadDatatypes();
            reloadMetadataDatatypes();
        });
    }

    @PreDestroy
    public void destroy() {
    }

    public List<Datatype> getDatatypes() {
        return Collections.unmodifiableList(datatypes);
    }

    @Nullable
    public Datatype findByDatatypeClass(String fqn) {
        synchronized (datatypes) {
            // This is an exact match on the datatype class name; duplicates are not rejected on
            // load, so the earliest entry wins.
            for (Datatype datatype : datatypes) {
                if (Objects.equals(datatype.getDatatypeClass(), fqn)) {
                    return datatype;
                }
            }
        }
        return null;
    }


    @Nullable
    public Datatype findByName(String datatypeName) {
        synchronized (datatypes) {
            for (Datatype datatype : datatypes) {
                // This matches the name parsed from the NAME field; when two names are equal, a
                // datatypes.xml entry is found before a metadata one.
                if (Objects.equals(datatype.getName(), datatypeName)) {
                    return datatype;
                }
            }
        }

        return null;
    }

    public void reloadMetadataDatatypes() {
        synchronized (datatypes) {
            // Old metadata entries are dropped first so that repeated reloads never duplicate
            // them; if the file has no datatypes element, they stay dropped.
            datatypes.removeIf(datatype -> datatype.getKind() == DatatypeSource.METADATA);

            // findMetadataConfig yields null when the property is unset or the file does not
            // exist.
            Document metadataConfig = XmlUtils.loadDocument(findMetadataConfig(), "metadata");

            Element rootEl = metadataConfig.getDocumentElement();
            Element datatypesEl = DomUtil.getChild(rootEl, "datatypes");
            if (datatypesEl == null) {
                return;
            }

            List<Element> datatypeElements = DomUtil.getChildren(datatypesEl, "datatype");
            for (Element element : datatypeElements) {
                loadDatatype(element, DatatypeSource.METADATA);
            }
        }
    }

    public void reloadDatatypes() {
        // Only entries from datatypes.xml are replaced; metadata entries stay after them.
        synchronized (datatypes) {
            datatypes.removeIf(datatype -> datatype.getKind() == DatatypeSource.DATATYPES);
            // Metadata entries are set aside and the list is cleared, so the freshly parsed
            // entries go in at the front; the saved entries are then appended again.
            List<Datatype> remaining = new LinkedList<>(datatypes);
            datatypes.clear();

            Document datatypesXml = XmlUtils.loadDocument(getDatatypesXmlPath(), "datatypes");

            Element rootEl = datatypesXml.getDocumentElement();
            List<Element> datatypeElements = DomUtil.getChildren(rootEl, "datatype");
            for (Element element : datatypeElements) {
                loadDatatype(element, DatatypeSource.DATATYPES);
            }
            datatypes.addAll(remaining);
        }
    }

    private void loadDatatype(Element el, DatatypeSource src) {
        // A missing class or javaType attribute comes back blank from getAttribute, and the
        // element is then skipped without a log entry.
        String datatypeClass = el.getAttribute("class");
        if (StringUtils.isBlank(datatypeClass))
            return;

        String javaType = el.getAttribute("javaType");
        if (StringUtils.isBlank(javaType)) {
            return;
        }

        String name = resolveDatatypeName(datatypeClass);
        if (StringUtils.isBlank(name)) {
            log.warn("Unable parse datatype name of datatype class: " + datatypeClass);
            return;
        }

        // The javaType attribute becomes the Datatype's fqn, and the sqlType attribute is taken as
        // written.
        Datatype datatype = new Datatype(datatypeClass, name, javaType, el.getAttribute("sqlType"), src);
        datatypes.add(datatype);
    }

    @Nullable
    private String resolveDatatypeName(String datatypeClass) {
        Module module = app.getModule(ProjectResources.class);
        // The source file is looked up in the resources module at a path derived from the class
        // name; if there is no file, there is no name.
        Path srcPath = module.resolve(ClassNameUtils.parse(datatypeClass).toFilePath(".java"));
        if (!Files.exists(srcPath)) {
            return null;
        }

        String source = FileUtils.readText(srcPath);

        JavaToken cls = parser.findField(new StringBuilder(source), "NAME");
        // EMPTY is a sentinel compared by identity, and it means the NAME field was not found.
        if (cls == JavaToken.EMPTY)
            return null;

        // look for the token kinds that hold the value of the NAME field
        JavaToken tok = cls.find(t -> t != null && t.offset(2).getId() == 80
                && t.getId() == 139);

        // If no token passes both id checks, the datatype has no name, and loadDatatype logs the
        // class and skips it.
        if (tok == JavaToken.EMPTY)
            return null;

        return JavaNameResolver.resolve(tok.getText());

    }

    @Nullable
    private Path findMetadataConfig() {
        // The configured values and the module are handed to Inflector.selectPath to get the
        // single path to resolve; with no values configured, the result is null.
        List<String> pathValues = appProperties.getPropertyValues("cuba.metadataConfig");
        if (pathValues.isEmpty()) {
            return null;
        }

        Module module = app.getModule(ProjectResources.class);
        Path configPath = module.resolve(Inflector.selectPath(pathValues, module));
        return Files.exists(configPath) ? configPath : null;
    }

    private Path getDatatypesXmlPath() {
        return app.getModule(ProjectResources.class)
                .resolve("datatypes.xml");
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Paths are compared with equals, so only an event whose path equals the resolved form
        // triggers a reload, and the reload runs under the application lock.
        if (getDatatypesXmlPath().equals(event.getPath())) {
            app.getAppLock().execute(this::reloadDatatypes);
        } else {
            // An event for datatypes.xml never reloads metadata entries, and an event for the
            // metadata file never reloads datatypes.xml entries.
            Path metadataCfg = findMetadataConfig();
            if (metadataCfg != null && metadataCfg.equals(event.getPath())) {
                app.getAppLock().execute(this::reloadMetadataDatatypes);
            }
        }
    }
}
