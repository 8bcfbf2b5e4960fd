/*
 * Discovers plugins, parses their descriptors, and binds their extension classes and components to
 * extension points declared in a bundled XML resource. init loads the points before the plugins,
 * because parsePlugin looks each point up by name and skips any extension whose point is not yet
 * known. When the pluginRunFromIde system property is "true", plugins come only from a descriptor
 * in the working directory's source tree. Otherwise they come from jar files and from descriptor
 * subdirectories under two studio paths. Loaded plugins and points live in mutable lists on this
 * instance; getExtensions resolves bound classes through a BeanLookup, and registerComponents
 * copies one scope's bindings into a container.
 */
package com.telsaria.studio.backend.plugin;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.plugin.dynamic.DynamicPluginFactory;
import com.telsaria.studio.common.BeanLookup;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.XmlUtils;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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

public class PluginLoader {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Nothing here clears this list, so each loadPlugins call appends to what is already there.
     */
    private List<PluginDescriptor> plugins = new ArrayList<>();

    /**
     * Filled by loadExtensionPoints; name lookups scan it in order and return the first match.
     */
    private List<ExtensionPoint> extensionPoints = new ArrayList<>();

    private DynamicPluginFactory factory;

    /**
     * One loader, parented to this class's loader, handed to the factory for every dynamic plugin.
     */
    private GroovyClassLoader groovyLoader;

    public PluginLoader(DynamicPluginFactory factory) {
        this.factory = factory;
        groovyLoader = new GroovyClassLoader(getClass().getClassLoader());
    }

    @PostConstruct
    public void init() {
        loadExtensionPoints();
        loadPlugins();
    }

    public void loadPlugins() {
        // IDE mode loads only the working-directory descriptor and skips both plugin directories;
        // jarPath is null because that descriptor is a plain file.
        if ("true".equals(System.getProperty("pluginRunFromIde"))) {
            logger.debug("Plugin run from IDE");
            Path path = getIdePluginPath();
            if (path != null && Files.exists(path)) {
                PluginDescriptor pluginDescriptor = parsePlugin(path, null);
                if (pluginDescriptor != null) {
                    plugins.add(pluginDescriptor);
                }
            }
            return;
        }
        // The main directory is scanned before the extra one, so its plugins come first in the
        // list and win getPlugin lookups when ids repeat.
        Path pluginsPath = StudioPaths.getPluginsPath();
        if (Files.exists(pluginsPath)) {
            loadFromDirectory(pluginsPath);
        }

        Path extraPluginsPath = StudioPaths.getExtraPluginsPath();
        if (Files.exists(extraPluginsPath)) {
            loadFromDirectory(extraPluginsPath);
        }
    }

    /**
     * Scans in two passes, jars first and then subdirectories. A failing jar or dynamic plugin is
     * logged and skipped. A failure listing the directory ends only the pass it happens in.
     */
    protected void loadFromDirectory(Path path) {
        // jar plugins carrying META-INF/plugin.xml
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path, "*.jar")) {
            for (Path plugin : directoryStream) {
                // Opening the jar as a zip file system lets its descriptor be read as a Path; the
                // file system closes once this iteration ends.
                try (FileSystem fs = FileSystems.newFileSystem(plugin, (ClassLoader) null)) {
                    Path pluginXmlPath = fs.getPath("/META-INF/plugin.xml");
                    if (pluginXmlPath != null && Files.exists(pluginXmlPath)) {
                        PluginDescriptor pluginDescriptor = parsePlugin(pluginXmlPath, plugin);
                        if (pluginDescriptor != null) {
                            plugins.add(pluginDescriptor);
                        }
                    } else {
                        logger.warn("plugin.xml not found in {}", plugin.getFileName());
                    }
                } catch (IOException e) {
                    // Any IOException from opening or closing the archive, or from checking for
                    // the descriptor, is logged with the same not-found message, and the scan
                    // moves on to the next jar.
                    logger.warn("plugin.xml not found in {}", plugin.getFileName());
                }
            }

        } catch (IOException e) {
            logger.error("Error while loading plugins", e);
        }
        // dynamic plugins: subdirectories with extension-config.xml
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
            for (Path plugin : directoryStream) {
                if (Files.isDirectory(plugin)) {
                    Path configPath = plugin.resolve("extension-config.xml");
                    if (Files.exists(configPath)) {
                        // Catching Exception here means one bad dynamic plugin, including any
                        // exception thrown out of parseDynamicPlugin, does not stop the rest.
                        try {
                            PluginDescriptor pluginDescriptor = parseDynamicPlugin(configPath);
                            if (pluginDescriptor != null) {
                                plugins.add(pluginDescriptor);
                            }
                        } catch (Exception e) {
                            logger.error("Error while loading dynamic plugin by path " + plugin, e);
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

    /**
     * Returns the first descriptor with an equal id; a null id throws NullPointerException, since
     * equals is called on it.
     */
    @Nullable
    public PluginDescriptor getPlugin(String id) {
        for (PluginDescriptor plugin : plugins) {
            if (id.equals(plugin.getId())) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Resolves to user.dir/src/main/resources/META-INF/plugin.xml, the descriptor in the source
     * tree of the running project.
     */
    private Path getIdePluginPath() {
        return Paths.get(System.getProperty("user.dir"), "src", "main", "resources", "META-INF", "plugin.xml");
    }

    /**
     * Returns null on any exception, dropping the whole plugin. Extension bindings are attached to
     * their points only after the whole descriptor has been parsed.
     */
    protected PluginDescriptor parsePlugin(Path pluginXmlPath, Path jarPath) {
        try {
            // The whole file is read into memory first, so nothing parsed here depends on the jar
            // file system, which the caller closes as soon as this returns.
            byte[] bytes = Files.readAllBytes(pluginXmlPath);
            Document document = XmlUtils.parseXmlStrict(new String(bytes, StandardCharsets.UTF_8));

            Element rootElement = document.getDocumentElement();

            Element nameEl = DomUtil.getChild(rootElement, "name");
            // A missing name, id, version or vendor element becomes an empty string instead of
            // failing the plugin.
            String name = nameEl != null ? nameEl.getTextContent() : "";

            Element idEl = DomUtil.getChild(rootElement, "id");
            String id = idEl != null ? idEl.getTextContent() : "";

            Element versionEl = DomUtil.getChild(rootElement, "version");
            String version = versionEl != null ? versionEl.getTextContent() : "";

            Element vendorEl = DomUtil.getChild(rootElement, "vendor");
            String vendor = vendorEl != null ? vendorEl.getTextContent() : "";

            PluginDescriptor plugin = new PluginDescriptor(id, name, version, vendor, jarPath);
            // Two parallel lists, where index i of one pairs with index i of the other. The points
            // get their bindings only after the components section has also parsed, so a plugin
            // dropped there leaves no binding on any point.
            List<ExtensionPoint> boundPoints = new ArrayList<>();
            List<ExtensionBinding> boundBindings = new ArrayList<>();

            Element extensionsEl = DomUtil.getChild(rootElement, "extensions");
            if (extensionsEl != null) {
                List<Element> extensionEls = DomUtil.getChildren(extensionsEl);
                for (Element extensionEl : extensionEls) {
                    // The child's tag names the point and its class attribute names the
                    // implementation; for example, a uiComponent element with class a.B binds a.B
                    // to the point named uiComponent.
                    String extensionClass = extensionEl.getAttribute("class");

                    String extensionPointName = extensionEl.getTagName();
                    ExtensionPoint extensionPoint = getExtensionPoint(extensionPointName);
                    // An unknown point skips only this extension, with a warning; the rest of the
                    // plugin still loads.
                    if (extensionPoint == null) {
                        logger.warn("No extension point with name {} is declared in studio", extensionPointName);
                        continue;
                    }

                    try {
                        // Class.forName resolves through this class's own loader, so the class
                        // must already be visible to it; a class that is not found drops only this
                        // extension.
                        Class extensionClazz = Class.forName(extensionClass);
                        // The class must implement or extend the point's interface, otherwise only
                        // this extension is skipped.
                        if (!extensionPoint.getInterfaceClass().isAssignableFrom(extensionClazz)) {
                            logger.error("Class {} of extension point {} in plugin {} should implement interface {}. Extension is not loaded",
                                    extensionClazz.getName(), extensionPointName, name, extensionPoint.getInterfaceClass().getName());
                            continue;
                        }
                        ExtensionBinding binding = new ExtensionBinding(extensionPoint, plugin, extensionClazz);

                        boundPoints.add(extensionPoint);
                        boundBindings.add(binding);
                        // The plugin's list gets the binding now; the point's list waits for the
                        // loop after components.
                        plugin.getExtensions().add(binding);
                    } catch (ClassNotFoundException ex) {
                        logger.error("Class {} not found. Extension is not added to repository", extensionClass);
                    }
                }
            }

            Element componentsEl = DomUtil.getChild(rootElement, "components");
            if (componentsEl != null) {
                List<Element> componentEls = DomUtil.getChildren(componentsEl);
                // Unlike extensions, any failure here drops the whole plugin through the outer
                // catch, such as a class that is not found or a scope that is not an exact Scope
                // constant name like APPLICATION.
                for (Element componentEl : componentEls) {
                    String implementation = componentEl.getAttribute("class");
                    String key = componentEl.getAttribute("key");
                    // With no key attribute, the implementation class serves as its own key.
                    if (Strings.isNullOrEmpty(key)) {
                        key = implementation;
                    }
                    String scope = componentEl.getAttribute("scope");
                    ComponentBinding binding = new ComponentBinding(Class.forName(key),
                            Class.forName(implementation),
                            Scope.valueOf(scope));
                    plugin.getComponents().add(binding);
                }
            }

            // Attaches each binding to its point in declaration order; this runs only when every
            // earlier step succeeded.
            for (int i = 0; i < boundPoints.size(); i++) {
                boundPoints.get(i).getExtensions().add(boundBindings.get(i));
            }

            return plugin;
        } catch (Exception e) {
            // Any failure, whether an unreadable file, invalid XML or a bad component, yields
            // null, and callers then skip the plugin.
            logger.error("Error while loading plugins", e);
            return null;
        }
    }

    /**
     * Dispatches on the root tag of an extension-config.xml file; only uiComponent is recognized,
     * and any other root logs an error and returns null. Nothing here catches exceptions from
     * parsing or from the factory, so they reach loadFromDirectory, which logs them.
     */
    @Nullable
    protected PluginDescriptor parseDynamicPlugin(Path path) {
        Document document = XmlUtils.parseXmlFile(path);

        Element rootElement = document.getDocumentElement();

        PluginDescriptor pluginDescriptor = null;
        switch (rootElement.getTagName()) {
            case "uiComponent":
                String extensionPointName = "uiComponent";
                ExtensionPoint extensionPoint = getExtensionPoint(extensionPointName);
                // A missing uiComponent point only causes a warning; the factory is still called,
                // with a null point.
                if (extensionPoint == null) {
                    logger.warn("No extension point with name {} is declared in studio", extensionPointName);
                }
                pluginDescriptor = factory.createPlugin(rootElement, path, extensionPoint, groovyLoader);
                break;
            default:
                logger.error("Unknown extension type {} in dynamic plugin {}", rootElement.getTagName(), path.toString());
        }

        return pluginDescriptor;
    }

    /**
     * Each extension-point element supplies a name, an interface class and a scope. A class that
     * is not found skips just that point. A scope that is not a Scope constant throws
     * IllegalArgumentException out of this method, keeping the points added so far and stopping
     * init before loadPlugins runs. Calling this again appends duplicate points, and lookups still
     * find the first one.
     */
    public void loadExtensionPoints() {
        List<Element> extensionPointElements = DomUtil.getChildren(
                XmlUtils.parseXmlStrict(
                        readExtensionPointsXml()).getDocumentElement(), "extension-point");

        for (Element extensionPointElement : extensionPointElements) {
            String name = extensionPointElement.getAttribute("name");
            String interfaceClass = extensionPointElement.getAttribute("interface");
            try {
                Class iface = Class.forName(interfaceClass);

                String scope = extensionPointElement.getAttribute("scope");

                ExtensionPoint point = new ExtensionPoint(name, iface, Scope.valueOf(scope));
                extensionPoints.add(point);

            } catch (ClassNotFoundException ex) {
                logger.error("Class {} not found. Extension point {} is not added to repository", interfaceClass, name);
            }
        }
    }

    public List<ExtensionPoint> getExtensionPoints() {
        return extensionPoints;
    }

    /**
     * Exact name match returning the first point found; a null name throws NullPointerException.
     */
    @Nullable
    public ExtensionPoint getExtensionPoint(String name) {
        for (ExtensionPoint point : extensionPoints) {
            if (name.equals(point.getName())) {
                return point;
            }
        }
        return null;
    }

    /**
     * Returns a new list that callers may change freely; the points inside are the shared
     * instances, though.
     */
    public List<ExtensionPoint> getExtensionPointsByScope(Scope scope) {
        List<ExtensionPoint> points = new ArrayList<>();
        for (ExtensionPoint point : this.extensionPoints) {
            if (point.getScope() == scope) {
                points.add(point);
            }
        }

        return points;
    }

    /**
     * Gets one bean per binding from the BeanLookup, in binding order. An unknown point name gives
     * an empty list and a warning, never null.
     */
    public List<?> getExtensions(BeanLookup beanLookup, String extensionPointName) {
        List<Object> result = new ArrayList<>();
        ExtensionPoint extensionPoint = getExtensionPoint(extensionPointName);
        if (extensionPoint != null) {
            List<ExtensionBinding> extensions = extensionPoint.getExtensions();
            for (ExtensionBinding binding : extensions) {
                Object obj = beanLookup.getBean(binding.getExtensionClass());
                result.add(obj);
            }

        } else {
            logger.warn("Attempt to get extensions for non-existing extension point {}", extensionPointName);
        }

        return result;
    }

    protected String readExtensionPointsXml() {
        // The absolute resource path is resolved on this class's classpath; an IOException while
        // reading is rethrown unchecked and aborts loadExtensionPoints.
        try (InputStream in = getClass().getResourceAsStream("/com/telsaria/studio/backend/plugin/extension-points.xml")) {
            return new String(ByteStreams.toByteArray(in), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("extension-points.xml not found", e);
        }
    }

    /**
     * Components of the requested scope are registered first, then the extension classes of points
     * with that scope. Removing each key before adding it makes later registrations replace
     * earlier ones, so when two plugins bind the same key, the one later in the plugins list wins.
     */
    public void registerComponents(Scope scope, MutablePicoContainer container) {

        for (PluginDescriptor plugin : plugins) {
            for (ComponentBinding binding : plugin.getComponents()) {
                if (binding.getScope() == scope) {
                    container.removeComponent(binding.getKey());
                    container.addComponent(binding.getKey(), binding.getImplementation());
                }
            }
        }

        // An extension's scope comes from its point, not its plugin, and the extension class
        // serves as its own key.
        for (ExtensionPoint extensionPoint : getExtensionPointsByScope(scope)) {
            for (ExtensionBinding binding : extensionPoint.getExtensions()) {
                container.removeComponent(binding.getExtensionClass());
                container.addComponent(binding.getExtensionClass());
            }
        }
    }

    /**
     * Returns the same loader instance that every dynamic plugin was built with.
     */
    public GroovyClassLoader getGroovyClassLoader() {
        return groovyLoader;
    }
}
