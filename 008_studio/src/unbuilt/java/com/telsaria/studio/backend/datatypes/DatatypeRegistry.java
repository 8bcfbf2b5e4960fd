/*
 * Keeps the project's datatype descriptors in one synchronized list, filled from datatypes.xml in
 * the global module and from the datatypes element of the configured metadata file. init loads
 * both under the application lock, and an event-bus subscription reloads either source when its
 * file changes. Each loader removes only entries of its own kind, and the list keeps datatypes.xml
 * entries ahead of metadata entries, so the find methods, which return the first match, prefer
 * them.
 */
package com.telsaria.studio.backend.datatypes;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.config.ConfigStore;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.javaparse.NodeUtils;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Project;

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

    private final Project appContext;
    private final ProjectEventBus eventBus;
    private final ConfigStore configStore;
    /**
     * Iteration must hold this list's monitor, as the find and load methods do; single adds and
     * removes are synchronized by the wrapper itself.
     */
    private List<DatatypeDescriptor> datatypes = Collections.synchronizedList(new LinkedList<>());
    private JavaSourceEditor sourceParser;

    public DatatypeRegistry(Project appContext, ProjectEventBus eventBus, ConfigStore configStore, JavaSourceEditor sourceParser) {
        this.appContext = appContext;
        this.eventBus = eventBus;
        this.configStore = configStore;
        this.sourceParser = sourceParser;
        // Registering in the constructor means file events can arrive before init has loaded
        // anything; destroy unregisters.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        appContext.getAppLock().execute(() -> {
            loadDatatypes();
            loadMetadata();
        });
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public List<DatatypeDescriptor> getDatatypes() {
        // A read-only view of the live list, not a copy, so later reloads show through it.
        return Collections.unmodifiableList(datatypes);
    }

    @Nullable
    public DatatypeDescriptor findByClassName(String className) {
        // With duplicate class names the earliest entry wins, which is the datatypes.xml entry
        // when both sources define it.
        synchronized (datatypes) {
            for (DatatypeDescriptor type : datatypes) {
                if (Objects.equals(type.getClassAttribute(), className)) {
                    return type;
                }
            }
        }
        return null;
    }

    @Nullable
    public DatatypeDescriptor findByName(String name) {
        synchronized (datatypes) {
            for (DatatypeDescriptor type : datatypes) {
                if (Objects.equals(type.getName(), name)) {
                    return type;
                }
            }
        }
        return null;
    }

    public void loadMetadata() {
        synchronized (datatypes) {
            // Old metadata entries are dropped first, so a metadata file without a datatypes
            // element leaves no metadata entries at all.
            datatypes.removeIf(type -> type.getKind() == DatatypeKind.METADATA);

            Path metadataXml = findMetadataPath();
            Document metadataDoc = XmlUtils.load(metadataXml, "metadata");
            Element datatypesEl = DomUtil.getChild(metadataDoc.getDocumentElement(), "datatypes");
            if (datatypesEl == null) {
                return;
            }
            List<Element> datatypeElements = DomUtil.getChildren(datatypesEl, "datatype");
            for (Element datatypeElement : datatypeElements) {
                registerDatatype(datatypeElement, DatatypeKind.METADATA);
            }
        }
    }

    public void loadDatatypes() {
        // Removes only DATATYPES entries; the reloaded ones go before any metadata entries.
        synchronized (datatypes) {
            datatypes.removeIf(type -> type.getKind() == DatatypeKind.DATATYPES);
            // Entries of other kinds are set aside and re-appended after the new ones; e.g. [D1,
            // M1] reloaded with D1 and D2 becomes [D1, D2, M1].
            List<DatatypeDescriptor> remaining = new LinkedList<>(datatypes);
            datatypes.clear();

            Document datatypesDoc = XmlUtils.load(datatypesPath(), "datatypes");
            Element documentElement = datatypesDoc.getDocumentElement();
            List<Element> datatypeElements = DomUtil.getChildren(documentElement, "datatype");
            for (Element datatypeEl : datatypeElements) {
                registerDatatype(datatypeEl, DatatypeKind.DATATYPES);
            }
            datatypes.addAll(remaining);
        }
    }

    private void registerDatatype(Element datatypeEl, DatatypeKind kind) {
        String className = datatypeEl.getAttribute("class");
        // getAttribute returns an empty string for a missing attribute, so entries without a class
        // or javaType, or whose name cannot be resolved from source, are skipped; sqlType may stay
        // empty.
        if (StringUtils.isBlank(className)) {
            return;
        }
        String javaType = datatypeEl.getAttribute("javaType");
        if (StringUtils.isBlank(javaType)) {
            return;
        }
        String sqlType = datatypeEl.getAttribute("sqlType");
        String name = resolveJavaName(className);
        if (StringUtils.isBlank(name)) {
            log.warn("Unable parse datatype name of datatype class: " + className);
            return;
        }
        DatatypeDescriptor datatype = new DatatypeDescriptor(className, name, javaType, sqlType, kind);
        datatypes.add(datatype);
    }

    /**
     * Reads the datatype name from the NAME constant in the class's source file under the global
     * module, returning null if the file, the constant or its initializer is not found.
     */
    @Nullable
    private String resolveJavaName(String javaType) {
        AppModule module = appContext.getModule(GlobalModule.class);
        String javapath = TypeName.parse(javaType).toPath(".java");

        Path path = module.resolveSrcPath(javapath);
        if (!Files.exists(path)) {
            return null;
        }

        String source = FileUtils2.readFile(path);
        // The source text is searched through the parser; NULL_NODE, not null, marks no match.
        Node2 nameVariable = sourceParser.findNamedNode(new StringBuilder(source), "NAME");
        if (nameVariable == Node2.NULL_NODE) {
            return null;
        }
        // pick the initializer node of NAME by its parser node types
        Node2 expr = nameVariable.findChild(el -> el != null
                && el.getChild(2).getType() == 80
                && el.getType() == 139);
        if (expr == Node2.NULL_NODE) {
            return null;
        }
        // unquote strips the quotes from the initializer text to give the name.
        return NodeUtils.unquote(expr.getText());
    }

    @Nullable
    private Path findMetadataPath() {
        // With no cuba.metadataConfig entries there is no metadata file and null is returned; the
        // same holds when the chosen file does not exist.
        List<String> stringList = configStore.getList("cuba.metadataConfig");
        if (stringList.isEmpty()) {
            return null;
        }
        AppModule module = appContext.getModule(GlobalModule.class);
        Path path = module.resolveSrcPath(ExceptionFormatter.findConfigFile(stringList, module));
        return Files.exists(path) ? path : null;
    }

    private Path datatypesPath() {
        AppModule module = appContext.getModule(GlobalModule.class);
        // Resolved on each call, so onFileChanged compares against the current path.
        return module.resolveSrcPath("datatypes.xml");
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent e) {
        // When the file is not datatypes.xml, the metadata path is recomputed for each event
        // rather than cached; both reloads run under the application lock, as in init.
        if (datatypesPath().equals(e.getPath())) {
            appContext.getAppLock().execute(this::loadDatatypes);
        } else {
            Path path = findMetadataPath();
            if (path != null && path.equals(e.getPath())) {
                appContext.getAppLock().execute(this::loadMetadata);
            }
        }
    }
}
