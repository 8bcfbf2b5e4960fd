/*
 * Holds a screen descriptor's settings (identity, descriptor reference and module, captions,
 * component ids, datasources, actions, timers, dialog options, controller details and target
 * agent), plus inheritance data that links to an ancestor screen. copyFrom overwrites this object
 * from another screen. The path helpers resolve the descriptor and controller files through the
 * module, so the module must be set before they run. Equality and hashing use only the id,
 * reference and agent, and natural ordering is by id alone.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.QualifiedName;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a screen descriptor.
 */
public class Screen implements InheritanceAware, Referable, Comparable {

    public static final String ATTR_ID = "id";
    public static final String ATTR_CLASS = "class";
    public static final String ATTR_REFERENCE = "reference";
    public static final String ATTR_MODULE = "module";
    public static final String ATTR_MESSAGES_PACK = "messagesPack";
    public static final String ATTR_CAPTION = "caption";
    public static final String ATTR_XML = "xml";
    public static final String ATTR_CONTROLLER_NAME = "controllerName";
    public static final String ATTR_CONTROLLER = "controller";
    public static final String ATTR_DATASOURCE = "datasource";
    public static final String ATTR_DATASOURCES = "datasources";
    public static final String ATTR_ACTIONS = "actions";
    public static final String ATTR_FOCUS_COMPONENT = "focusComponent";
    public static final String ATTR_LOOKUP_COMPONENT = "lookupComponent";
    public static final String ATTR_AGENT = "agent";
    public static final String ATTR_ANCESTOR_REF = "ancestorRef";
    public static final String ATTR_MAIN_WINDOW = "mainWindow";
    public static final String ATTR_LOGIN_WINDOW = "loginWindow";
    public static final String ATTR_CONTROLLER_LANG = "controllerLang";

    /** Screen's identifier. */
    private String id;

    /** The path to the screen descriptor, resolved against the module's sources. */
    protected String reference;

    /** Related module instance. */
    private Module module;

    /** The message pack that corresponds to the screen. */
    private String messagesPack;

    private String caption;
    private String focusComponent;
    private String datasource;
    private String lookupComponent;
    // null means default value
    private Boolean multipleOpen;
    private String xml;
    /**
     * Together with xml and ancestorRef, decides isBrokenAncestor.
     */
    private String processedXml;
    private Screen ancestorScreen;

    /** The controller's qualified name. */
    protected String controllerName;

    private String ancestorRef;
    private String controller;
    /**
     * Starts true; while it is false, setController throws, which copyFrom works around by
     * enabling it before copying the controller.
     */
    private boolean controllerEditable = true;
    private boolean basedOnTemplate = true;
    private List<Datasource> datasources = new ArrayList<>();
    private List<Action> actions = new ArrayList<>();
    private List<TimerDefinition> timers = new ArrayList<>();
    private WindowProperties dialogOptions = new WindowProperties();
    /**
     * A set, so duplicate ids collapse and iteration order is unspecified.
     */
    private Collection<String> componentIds = new HashSet<>();
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private boolean dirty;

    /**
     * null stands for the default, for which the getter reports JAVA.
     */
    private Language controllerLang;

    private DeviceType agent;

    @Nonnull
    public Language getControllerLang() {
        return controllerLang == null ? Language.JAVA : controllerLang;
    }

    public void setControllerLang(Language controllerLang) {
        this.controllerLang = controllerLang;
    }

    /**
     * null means the default agent
     */
    @Nullable
    public DeviceType getAgent() {
        return agent;
    }

    public void setAgent(DeviceType agent) {
        this.agent = agent;
    }

    /**
     * Copies the scalar fields and replaces the contents of this screen's own lists, set and
     * inheritance map with the entries from src. Elements, the ancestor screen and the dialog
     * options object are shared, not duplicated. messagesPack and controllerName turn null into
     * empty strings through their setters, and basedOnTemplate and dirty are left unchanged.
     */
    public Screen copyFrom(Screen src) {
        setId(src.id);
        setAncestorRef(src.ancestorRef);
        setAncestorScreen(src.getAncestorScreen());
        setProcessedXml(src.getProcessedXml());
        setReference(src.reference);
        setModule(src.module);
        setMessagesPack(src.messagesPack);
        setCaption(src.caption);
        setFocusComponent(src.focusComponent);
        setDatasource(src.datasource);
        setLookupComponent(src.lookupComponent);
        setMultipleOpen(src.multipleOpen);
        setXml(src.xml);
        // Must come before setController, because if this screen's flag were false, setController
        // would throw RuntimeException. The source's flag is restored right after.
        setControllerEditable(true);
        setControllerName(src.controllerName);
        setControllerLang(src.controllerLang);
        setAgent(src.agent);
        setController(src.controller);
        setControllerEditable(src.controllerEditable);
        setDialogOptions(src.dialogOptions);
        // Cleared and refilled rather than replaced, so a map object this screen handed out
        // earlier stays current.
        getInheritanceMap().clear();
        getInheritanceMap().putAll(src.inheritanceMap);

        datasources.clear();
        datasources.addAll(src.getDatasources());

        actions.clear();
        actions.addAll(src.getActions());

        timers.clear();
        timers.addAll(src.getTimers());

        componentIds.clear();
        componentIds.addAll(src.getComponentIds());

        return this;
    }

    public List<TimerDefinition> getTimers() {
        return timers;
    }

    public void setTimers(List<TimerDefinition> timers) {
        this.timers = timers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public String getMessagesPack() {
        return messagesPack;
    }

    public void setMessagesPack(String messagesPack) {
        // Normalises null to an empty string, so the getter never returns null after this setter
        // has run.
        this.messagesPack = messagesPack == null ? "" : messagesPack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFocusComponent() {
        return focusComponent;
    }

    public void setFocusComponent(String focusComponent) {
        this.focusComponent = focusComponent;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getLookupComponent() {
        return lookupComponent;
    }

    public void setLookupComponent(String lookupComponent) {
        this.lookupComponent = lookupComponent;
    }

    public Boolean getMultipleOpen() {
        return multipleOpen;
    }

    public void setMultipleOpen(Boolean multipleOpen) {
        this.multipleOpen = multipleOpen;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getProcessedXml() {
        return processedXml;
    }

    public void setProcessedXml(String processedXml) {
        this.processedXml = processedXml;
    }

    public Screen getAncestorScreen() {
        return ancestorScreen;
    }

    public void setAncestorScreen(Screen ancestorScreen) {
        this.ancestorScreen = ancestorScreen;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        // Like setMessagesPack, stores null as an empty string; getSourceFiles then skips the
        // controller file because the name is empty.
        this.controllerName = controllerName == null ? "" : controllerName;
    }

    public String getAncestorRef() {
        return ancestorRef;
    }

    public void setAncestorRef(String ancestorRef) {
        this.ancestorRef = ancestorRef;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        // Throws while controllerEditable is false, leaving the controller unchanged.
        if (!isControllerEditable())
            throw new RuntimeException("Unable to modify controller");

        this.controller = controller;
    }

    public boolean isControllerEditable() {
        return controllerEditable;
    }

    public void setControllerEditable(boolean controllerEditable) {
        this.controllerEditable = controllerEditable;
    }

    public boolean isBasedOnTemplate() {
        return basedOnTemplate;
    }

    public void setBasedOnTemplate(boolean basedOnTemplate) {
        this.basedOnTemplate = basedOnTemplate;
    }

    public List<Datasource> getDatasources() {
        return datasources;
    }

    /**
     * Flattens the datasource tree depth-first, each datasource followed by its children, then
     * sorts the flat list by Datasource's natural order, so the nesting is lost in the result.
     */
    public List<Datasource> getAllDatasources() {
        ArrayList<Datasource> result = new ArrayList<>();

        collectDatasources(result, datasources);

        Collections.sort(result);
        return result;
    }

    public WindowProperties getDialogOptions() {
        return dialogOptions;
    }

    public void setDialogOptions(WindowProperties dialogOptions) {
        // A null argument is replaced with fresh default WindowProperties, so getDialogOptions
        // never returns null.
        if (dialogOptions == null) {
            dialogOptions = new WindowProperties();
        }
        this.dialogOptions = dialogOptions;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * Appends each datasource before descending into its children; e.g. A with children B and C,
     * followed by D, yields A, B, C, D.
     */
    private void collectDatasources(List<Datasource> result, Collection<Datasource> ds) {
        for (Datasource datasource : ds) {
            result.add(datasource);
            collectDatasources(result, datasource.getChildren());
        }
    }

    public List<Action> getActions() {
        return actions;
    }

    public Collection<String> getComponentIds() {
        return componentIds;
    }

    /**
     * The descriptor path always comes first. The controller file is added only for a non-empty
     * controllerName, which is mapped from its qualified name to a resource path with the
     * language's extension. Both paths resolve against the module's sources.
     */
    public List<Path> getSourceFiles() {
        List<Path> files = new ArrayList<>();
        files.add(module.resolveSrcPath(reference));
        if (!Strings.isNullOrEmpty(controllerName)) {
            String filePath = QualifiedName.ofQualified(controllerName).toResourcePath(getControllerLang().getExt());
            files.add(module.resolveSrcPath(filePath));
        }
        return files;
    }

    /**
     * Looks the name up among the entities of the module's project.
     */
    public ClassMetadata resolveFile(String fqn) {
        return module.getProject().findEntityByFqn(fqn);
    }

    public Path getReferencePath() {
        return module.resolveSrcPath(reference);
    }

    public Path getControllerPath() {
        // Resolves through the module's extension-aware lookup, rather than building a resource
        // path as getSourceFiles does.
        return module.resolveSrcPathWithExtension(controllerName, getControllerLang().getExt());
    }

    /**
     * True when an ancestor reference is set and not blank, and the processed XML equals the raw
     * XML, including both being null; e.g. ancestorRef "base.xml" with xml and processedXml both
     * "<window/>" gives true.
     */
    public boolean isBrokenAncestor() {
        return StringUtils.isNotBlank(ancestorRef) && Objects.equals(xml, processedXml);
    }

    /**
     * instanceof admits subclasses, unlike the exact class check in the store classes; only id,
     * reference and agent count, so screens that differ in caption or XML are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof Screen))
            return false;

        Screen screen = (Screen) o;
        return Objects.equals(id, screen.id)
                && Objects.equals(reference, screen.reference)
                && agent == screen.agent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, reference, agent);
    }

    @Override
    public String toString() {
        // With reference "app/user-browse.xml" and id "user-browse" this gives "user-browse.xml :
        // user-browse"; a null reference leaves only " : " and the id, and both null give an empty
        // string.
        StringBuilder str = new StringBuilder();
        if (reference != null)
            str.append(Paths.get(reference).getFileName());
        if (id != null)
            str.append(" : ").append(id);
        return str.toString();
    }

    public int compareById(Screen object) {
        // A null id sorts first; two null ids compare equal.
        if (this.id == null)
            return object.id == null ? 0 : -1;
        if (object.id == null)
            return 1;
        return this.id.compareTo(object.id);
    }

    /**
     * Casts without a check, so a non-Screen argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object object) {
        return compareById((Screen) object);
    }
}
