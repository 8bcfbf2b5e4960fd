/*
 * Builds an in-memory catalogue of extension points and plugins, then lets callers look them up,
 * fetch extension instances and register plugin classes into a PicoContainer one scope at a time.
 * Extension points are read first, from a bundled XML resource. Plugins are then read either from
 * a single descriptor in the IDE working directory, or from jar files and descriptor directories
 * under the application and user plugin folders. Each plugin's extensions are attached both to its
 * descriptor and to the matching extension point, so lookups by point and by plugin see the same
 * Extension objects. Both lists are filled in place and returned by reference from their getters.
 */
package com.telsaria.studio.backend.plugin;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.backend.plugin.dynamic.UiComponentExtensionLoader;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.picocontainer.MutablePicoContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Plugin manager.
 * <p/>
 * Loads extension points and plugins and registers their extensions and components
 * in the IoC container.
 */
public class PluginManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filled in load order: the application folder before the user folder, and within a folder,
     * jars before descriptor directories. findPlugin returns the first id match, and
     * registerComponents lets later entries replace earlier bindings that share a key.
     */
    private List<PluginDescriptor> plugins = new ArrayList<PluginDescriptor>();
    /**
     * Must be filled before plugins are parsed, because extensions are matched to points by name
     * through findExtensionPoint.
     */
    private List<ExtensionPoint> extensionPoints = new ArrayList<ExtensionPoint>();

    private UiComponentExtensionLoader dynamicFactory;

    /**
     * A single loader, parented to this class's loader, handed to the dynamic factory for every
     * descriptor directory and exposed through getGroovyClassLoader.
     */
    private GroovyClassLoader groovyClassLoader;

    public PluginManager(UiComponentExtensionLoader dynamicFactory) {
        this.dynamicFactory = dynamicFactory;
        groovyClassLoader = new GroovyClassLoader(getClass().getClassLoader());
    }

    /**
     * Order matters here. With no points loaded, every extension in plugin.xml would be skipped
     * with a warning, and uiComponent descriptors would receive a null point.
     */
    @PostConstruct
    public void initialize() {
        loadExtensionPoints();
        loadPlugins();
    }

    public void loadPlugins() {
        final String pluginRunFromIdeProperty = "pluginRunFromIde";
        // IDE mode is on only when the system property equals "true" exactly. Any other value, or
        // no value, uses the plugin folders.
        boolean ideMode = "true".equals(System.getProperty(pluginRunFromIdeProperty));
        if (ideMode) {
            logger.debug("Plugin run from IDE");
            Path ideDescriptor = getIdePluginPath();
            if (ideDescriptor != null && Files.exists(ideDescriptor)) {
                // The IDE descriptor comes from no jar, so null is recorded as the plugin's jar.
                PluginDescriptor pd = parsePluginXml(ideDescriptor, null);
                if (pd != null)
                    plugins.add(pd);
            }
        } else {
            // Both folders go through the same jar and directory scan, and a missing folder is
            // simply skipped.
            Path pluginsPath = AppDirectories.getPluginsPath();
            if (Files.exists(pluginsPath)) {
                loadJarPlugins(pluginsPath);
            }

            Path userPluginsPath = AppDirectories.getUserPluginsPath();
            if (Files.exists(userPluginsPath)) {

                loadJarPlugins(userPluginsPath);
            }
        }
    }

    protected void loadJarPlugins(Path pluginsPath) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginsPath, "*.jar")) {
            for (Path jar : stream) {
                // Opens the jar as a zip file system. The cast selects the ClassLoader overload,
                // and the file system is closed as soon as the descriptor has been parsed into
                // memory.
                try (FileSystem jarFS = FileSystems.newFileSystem(jar, (ClassLoader) null)) {

                    Path pluginFile = jarFS.getPath("/META-INF/plugin.xml");
                    if (pluginFile != null && Files.exists(pluginFile)) {
                        PluginDescriptor pd = parsePluginXml(pluginFile, jar);
                        if (pd != null)
                            plugins.add(pd);
                    } else {
                        logger.warn("plugin.xml not found in {}", jar.getFileName());
                    }
                } catch (IOException e) {
                    // Only opening or closing the jar file system can throw here, because
                    // parsePluginXml catches its own errors. The same warning as for a missing
                    // descriptor is logged.
                    logger.warn("plugin.xml not found in {}", jar.getFileName());
                }
            }
        } catch (IOException e) {
            logger.error("Error while loading plugins", e);
        }
        // load dynamic plugins
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginsPath)) {
            // Second pass over the same folder. Each subdirectory holding extension-config.xml is
            // treated as a descriptor directory, and a failure in one is logged without stopping
            // the rest.
            for (Path dir : stream) {
                if (Files.isDirectory(dir)) {
                    Path pluginFile = dir.resolve("extension-config.xml");
                    if (Files.exists(pluginFile)) {
                        try {
                            PluginDescriptor pd = loadDynamicPlugin(pluginFile);
                            if (pd != null)
                                plugins.add(pd);
                        } catch (Exception e) {
                            logger.error("Error while loading dynamic plugin by path " + dir, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error while loading dynamic plugins", e);
        }
    }

    public List<PluginDescriptor> getPlugins() {
        return plugins;
    }

    @Nullable
    public PluginDescriptor findPlugin(String id) {
        for (PluginDescriptor pd : plugins) {
            // Linear scan. id must be non-null, and when ids repeat, the first plugin loaded wins.
            if (id.equals(pd.getId()))
                return pd;
        }
        return null;
    }

    private Path getIdePluginPath() {
        // Resolved against the working directory. For example, a working directory of /work/plugin
        // gives /work/plugin/src/main/resources/META-INF/plugin.xml.
        return Paths.get(System.getProperty("user.dir"),
                "src", "main", "resources", "META-INF", "plugin.xml");
    }

    protected PluginDescriptor parsePluginXml(Path pluginXmlFile, Path jar) {

        try {
            byte[] bytes = Files.readAllBytes(pluginXmlFile);

            // The whole file is read and decoded as UTF-8 before it is parsed.
            Document document = XmlUtils.parseXmlNamespaceAware(new String(bytes, "UTF-8"));

            Element root = document.getDocumentElement();

            Element elem = DomUtil.getChild(root, "name");
            // A missing name, id, version or vendor element becomes an empty string rather than
            // null.
            String pluginName = elem != null ? elem.getTextContent() : "";
            elem = DomUtil.getChild(root, "id");
            String pluginId = elem != null ? elem.getTextContent() : "";
            elem = DomUtil.getChild(root, "version");
            String pluginVersion = elem != null ? elem.getTextContent() : "";
            elem = DomUtil.getChild(root, "vendor");
            String pluginVendor = elem != null ? elem.getTextContent() : "";

            PluginDescriptor pd = new PluginDescriptor(pluginId, pluginName, pluginVersion, pluginVendor, jar);

            Element extElem = DomUtil.getChild(root, "extensions");
            if (extElem != null) {
                List<Element> extensionElements = DomUtil.getChildren(extElem);
                for (Element extensionElement : extensionElements) {
                    String className = extensionElement.getAttribute("class");
                    // Each child of extensions names its point by its tag name, and its class
                    // attribute gives the implementation.
                    String extensionPointId = extensionElement.getTagName();
                    ExtensionPoint ep = findExtensionPoint(extensionPointId);
                    if (ep == null) {
                        logger.warn("No extension point with name {} is declared in studio", extensionPointId);
                        continue;
                    }
                    try {
                        // A class that is missing or does not implement the point's interface
                        // skips just this extension; the rest of the plugin still loads.
                        Class<?> clazz = Class.forName(className);
                        if (!ep.getInterface().isAssignableFrom(clazz)) {
                            logger.error("Class {} of extension point {} in plugin {} should implement interface {}. Extension is not loaded",
                                    clazz.getName(), extensionPointId, pluginName, ep.getInterface().getName());
                            continue;
                        }
                        Extension extension = new Extension(ep, pd, clazz);
                        ep.getExtensions().add(extension);
                        // The same Extension object is linked from both the point and the plugin
                        // descriptor.
                        pd.getExtensions().add(extension);
                    } catch (ClassNotFoundException e) {
                        logger.error("Class {} not found. Extension is not added to repository", className);
                    }
                }
            }

            Element compElem = DomUtil.getChild(root, "components");
            if (compElem != null) {
                List<Element> componentElements = DomUtil.getChildren(compElem);
                for (Element componentElement : componentElements) {
                    String className = componentElement.getAttribute("class");
                    String keyClassName = componentElement.getAttribute("key");
                    // DOM returns an empty string for an absent attribute, so a component with no
                    // key is bound under its own class.
                    if (Strings.isNullOrEmpty(keyClassName))
                        keyClassName = className;
                    String scopeStr = componentElement.getAttribute("scope");
                    // Unlike extensions, an unknown class here, or a scope that
                    // ExtensionScope.valueOf rejects, throws out of the loop. The outer catch then
                    // logs it and the whole plugin is returned as null.
                    ComponentBinding cb = new ComponentBinding(Class.forName(keyClassName),
                            Class.forName(className), ExtensionScope.valueOf(scopeStr));
                    pd.getComponents().add(cb);
                }
            }
            return pd;
        } catch (Exception e) {
            logger.error("Error while loading plugins", e);
            return null;
        }
    }

    @Nullable
    protected PluginDescriptor loadDynamicPlugin(Path pluginFile) {
        Document document = XmlUtils.parseXmlFile(pluginFile);

        Element root = document.getDocumentElement();

        PluginDescriptor pd = null;

        // Only a uiComponent root is handled. Any other root tag is logged as an error and null is
        // returned.
        switch (root.getTagName()) {
            case "uiComponent":
                String extensionPointId = "uiComponent";
                ExtensionPoint ep = findExtensionPoint(extensionPointId);
                // A missing point only logs a warning, and the null point is still passed to the
                // factory.
                if (ep == null)
                    logger.warn("No extension point with name {} is declared in studio", extensionPointId);

                pd = dynamicFactory.createExtension(root, pluginFile, ep, groovyClassLoader);
                break;
            default:
                logger.error("Unknown extension type {} in dynamic plugin {}", root.getTagName(), pluginFile.toString());
        }

        return pd;
    }

    public void loadExtensionPoints() {
        String xmlStr = readExtensionPointsXml();

        Document document = XmlUtils.parseXmlNamespaceAware(xmlStr);

        Element root = document.getDocumentElement();
        // Each extension-point element supplies a name, an interface class name and a scope.
        List<Element> pointElements = DomUtil.getChildren(root, "extension-point");
        for (Element pointElement : pointElements) {
            String extensionPointId = pointElement.getAttribute("name");
            String extensionInterfaceName = pointElement.getAttribute("interface");
            try {
                Class<?> inter = Class.forName(extensionInterfaceName);
                // An unknown scope makes valueOf throw IllegalArgumentException. This block does
                // not catch it, so it propagates out of loadExtensionPoints and the remaining
                // points are not read.
                String scopeStr = pointElement.getAttribute("scope");
                ExtensionPoint ep = new ExtensionPoint(extensionPointId, inter, ExtensionScope.valueOf(scopeStr));
                extensionPoints.add(ep);
            } catch (ClassNotFoundException e) {
                logger.error("Class {} not found. Extension point {} is not added to repository",
                        extensionInterfaceName, extensionPointId);
            }
        }
    }

    public List<ExtensionPoint> getExtensionPoints() {
        return extensionPoints;
    }

    @Nullable
    public ExtensionPoint findExtensionPoint(String id) {
        for (ExtensionPoint ep : extensionPoints) {
            if (id.equals(ep.getName()))
                return ep;
        }
        return null;
    }

    public List<ExtensionPoint> getExtensionPointsByScope(ExtensionScope scope) {
        List<ExtensionPoint> list = new ArrayList<ExtensionPoint>();
        for (ExtensionPoint ep : extensionPoints) {
            // Scopes are enum constants, so comparing by identity is enough.
            if (ep.getScope() == scope) {
                list.add(ep);
            }
        }
        return list;
    }

    /**
     * Returns one service per registered extension, in registration order, each fetched from the
     * locator by its class. An unknown point gives an empty list and a warning.
     */
    public List<?> collectExtensions(ServiceLocator serviceLocator, String extensionPointName) {
        List<Object> list = new ArrayList<>();

        ExtensionPoint ep = findExtensionPoint(extensionPointName);
        if (ep != null) {
            for (Extension extension : ep.getExtensions()) {
                list.add(serviceLocator.getService(extension.getExtensionClass()));
            }
        } else {
            logger.warn("Attempt to get extensions for non-existing extension point {}", extensionPointName);
        }

        return list;
    }

    protected String readExtensionPointsXml() {
        try (    InputStream stream = getClass().getResourceAsStream("/com/telsaria/studio/backend/plugin/extension-points.xml")) {
            byte[] bytes = ByteStreams.toByteArray(stream);
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            // An IOException while reading is rethrown unchecked, which aborts initialize.
            throw new RuntimeException("extension-points.xml not found", e);
        }
    }

    /**
     * Plugin component bindings are applied before extension classes, and both are filtered by the
     * given scope.
     */
    public void registerComponents(ExtensionScope scope, MutablePicoContainer container) {
        for (PluginDescriptor pd : plugins) {
            for (ComponentBinding cb : pd.getComponents()) {
                if (cb.getScope() == scope) {
                    // Removing the key first lets this binding replace whatever is already
                    // registered under it, including a binding from an earlier plugin, instead of
                    // being added as a duplicate.
                    container.removeComponent(cb.getKey());
                    container.addComponent(cb.getKey(), cb.getComponentClass());
                }
            }
        }
        for (ExtensionPoint ep : getExtensionPointsByScope(scope)) {
            for (Extension extension : ep.getExtensions()) {
                // Extension classes are registered keyed by their own class.
                container.addComponent(extension.getExtensionClass());
            }
        }
    }

    public GroovyClassLoader getGroovyClassLoader() {
        return groovyClassLoader;
    }
}
