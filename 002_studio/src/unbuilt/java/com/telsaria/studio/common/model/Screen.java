/*
 * Models one UI screen: its id, a reference that its module resolves to an XML file, an optional
 * controller with a language, and its datasources, actions, timers, dialog options and inheritance
 * state. copyFrom moves another screen's values into this one while reusing this screen's own
 * lists. getSourceFiles, getReferencePath and getControllerPath all go through the module, so
 * module must be set first or they throw NullPointerException. Equality uses id, reference, module
 * and agent identity, while the natural ordering uses only id and then the agent's string form.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ResourceRef;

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
 * Class containing info about screen.
 *
 */
public class Screen implements ReferenceAware, InheritanceHolder, Comparable {

    public static final String ID = "id";
    public static final String CLASS = "class";
    public static final String REFERENCE = "reference";
    public static final String MODULE = "module";

    public static final String MESSAGES_PACK = "messagesPack";
    public static final String CAPTION = "caption";
    public static final String XML = "xml";
    public static final String CONTROLLER_NAME = "controllerName";
    public static final String CONTROLLER = "controller";
    public static final String DATASOURCE = "datasource";
    public static final String DATASOURCES = "datasources";
    public static final String ACTIONS = "actions";
    public static final String FOCUS_COMPONENT = "focusComponent";
    public static final String LOOKUP_COMPONENT = "lookupComponent";

    public static final String AGENT = "agent";
    public static final String ANCESTOR_REF ="ancestorRef";
    public static final String MAIN_WINDOW = "mainWindow";
    public static final String LOGIN_WINDOW = "loginWindow";

    public static final String CONTROLLER_LANG = "controllerLang";

    public static final String MULTIPLE_OPEN = "multipleOpen";

    private String id;

    protected String reference;

    private Module module;

    private String messagesPack = "";
    private String caption;
    private String focusComponent;
    private String datasource;
    private String lookupComponent;

    private Boolean multipleOpen;

    private String xml;

    private String processedXml;

    private Screen ancestorScreen;

    protected String controllerName = "";

    private String ancestorRef;

    private String controller;
    /**
     * Starts true so a new screen accepts setController; once false, setController throws until
     * the flag is set back to true.
     */
    private boolean controllerEditable = true;

    private boolean basedOnTemplate = true;

    private List<DatasourceNode> datasources = new ArrayList<>();

    private List<Action> actions = new ArrayList<>();

    private List<ScreenTimer> timers = new ArrayList<>();

    private DialogOptions dialogOptions = new DialogOptions();

    /**
     * Backed by a HashSet, so a repeated component id is stored once and iteration order is
     * unspecified.
     */
    private Collection<String> componentIds = new HashSet<>();

    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private boolean flag;

    private GroovyLanguage controllerLang;

    private Agent agent;

    @Nonnull
    public GroovyLanguage getControllerLang() {
        // Falls back to JAVA when unset, so callers never get null; setControllerLang(null) brings
        // back the default.
        return controllerLang == null ? GroovyLanguage.JAVA : controllerLang;
    }

    public void setControllerLang(GroovyLanguage controllerLang) {
        this.controllerLang = controllerLang;
    }

    @Nullable
    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public Screen copyFrom(Screen screen) {
        setId(screen.id);
        setAncestorRef(screen.ancestorRef);
        setAncestorScreen(screen.getAncestorScreen());
        setProcessedXml(screen.getProcessedXml());
        setReference(screen.reference);
        setModule(screen.module);
        setMessagesPack(screen.messagesPack);
        setCaption(screen.caption);
        setFocusComponent(screen.focusComponent);
        setDatasource(screen.datasource);
        setLookupComponent(screen.lookupComponent);
        setMultipleOpen(screen.multipleOpen);
        setXml(screen.xml);
        // Unlocks the controller before copying it, because setController throws when this screen
        // is not editable; the source's editable flag is applied after the controller has been
        // copied.
        setControllerEditable(true);
        setControllerName(screen.controllerName);
        setControllerLang(screen.controllerLang);
        setAgent(screen.agent);
        setController(screen.controller);
        setControllerEditable(screen.controllerEditable);
        // Shares the source's DialogOptions object rather than copying it.
        setDialogOptions(screen.dialogOptions);
        // The inheritance map and the four lists are cleared and refilled in place, so this screen
        // keeps its own containers while the elements are shared with the source.
        getInheritanceMap().clear();
        getInheritanceMap().putAll(screen.inheritanceMap);

        datasources.clear();
        datasources.addAll(screen.getDatasources());

        actions.clear();
        actions.addAll(screen.getActions());

        timers.clear();
        timers.addAll(screen.getTimers());

        componentIds.clear();
        componentIds.addAll(screen.getComponentIds());

        return this;
    }

    public List<ScreenTimer> getTimers() {
        return timers;
    }

    public void setTimers(List<ScreenTimer> timers) {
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
        // Null becomes an empty string, so getMessagesPack never returns null, in line with the
        // field's empty default.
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
        // Same null-to-empty rule as messagesPack; getSourceFiles treats an empty name as no
        // controller.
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

    /**
     * Throws an unchecked RuntimeException when controllerEditable is false and leaves the old
     * controller in place.
     */
    public void setController(String controller) {
        if (isControllerEditable()) {
            this.controller = controller;
        } else {
            throw new RuntimeException("Unable to modify controller");
        }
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

    public List<DatasourceNode> getDatasources() {
        return datasources;
    }

    public List<DatasourceNode> getAllDatasources() {
        // Flattens the datasource tree depth-first, with each node placed before its children,
        // then sorts the whole list by DatasourceNode's natural order, so the result does not keep
        // the tree shape.
        final List<DatasourceNode> all = new ArrayList<>();
        collectDatasources(all, datasources);
        Collections.sort(all);
        return all;
    }

    public DialogOptions getDialogOptions() {
        return dialogOptions;
    }

    public void setDialogOptions(DialogOptions dialogOptions) {
        // Null is replaced by a new default DialogOptions, so getDialogOptions never returns null.
        if (dialogOptions == null) {
            dialogOptions = new DialogOptions();
        }
        this.dialogOptions = dialogOptions;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * Recursive pre-order walk that appends every node, then its descendants, to the shared list.
     */
    private void collectDatasources(List<DatasourceNode> all, Collection<DatasourceNode> nodes) {
        for (DatasourceNode node : nodes) {
            all.add(node);
            collectDatasources(all, node.getChildren());
        }
    }

    public List<Action> getActions() {
        return actions;
    }

    public Collection<String> getComponentIds() {
        return componentIds;
    }

    /**
     * The screen's own reference file always comes first. A controller source path is added second
     * only when controllerName is non-empty, and its reference is built from the name plus the
     * language's extension.
     */
    public List<Path> getSourceFiles() {
        List<Path> files = new ArrayList<>();
        files.add(module.resolveReference(reference));

        if (!Strings.isNullOrEmpty(controllerName)) {
            ResourceRef ref = com.telsaria.studio.common.ResourceRef.fromName(controllerName);

            String controllerReference = ref.toReference(getControllerLang().getExt());

            Path controllerPath = module.resolveReference(controllerReference);
            files.add(controllerPath);
        }

        return files;
    }

    /**
     * Looks the class up through the module's project rather than the module itself.
     */
    public ClassDescriptor findScreen(String className) {
        return module.getProject().findClassDescriptor(className);
    }

    public Path getReferencePath() {
        return module.resolveReference(reference);
    }

    /**
     * Unlike getSourceFiles, this resolves through resolveClassFile and does not check for an
     * empty controllerName.
     */
    public Path getControllerPath() {
        return module.resolveClassFile(controllerName, getControllerLang().getExt());
    }

    /**
     * True only when ancestorRef is non-blank and xml equals processedXml, with two nulls counting
     * as equal. For example, ancestorRef "a" with xml and processedXml both "<window/>" gives
     * true.
     */
    public boolean isBrokenAncestor() {
        return StringUtils.isNotBlank(ancestorRef) && Objects.equals(xml, processedXml);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Screen)) return false;
        Screen screen = (Screen) o;
        // Agent is compared with ==, so equality depends on the identity of the agent objects;
        // hashCode hashes the same four fields.
        return Objects.equals(id, screen.id) &&
                Objects.equals(reference, screen.reference) &&
                Objects.equals(module, screen.getModule()) &&
                agent == screen.agent;
    }

    public int hashCode() {
        return Objects.hash(id, reference, module, agent);
    }

    public String toString() {
        // Appends the reference's file name, then " : id", then " (agent)", and skips each part
        // that is null. For example, reference "x/y/main.xml" with id "main" and no agent gives
        // "main.xml : main".
        StringBuilder builder = new StringBuilder();

        if (reference != null) {
            builder.append(Paths.get(reference).getFileName());
        }

        if (id != null) {
            builder.append(" : ");
            builder.append(id);
        }

        if (agent != null) {
            builder.append(" (");
            builder.append(agent);
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * Null ids sort first. Equal ids are ordered by agent, with a null agent first and otherwise
     * by agent.toString(). For example, ids "a" and "b" give a negative result, and two "a"
     * screens whose agents are null and X give -1. Reference and module play no part, so screens
     * that are unequal under equals can still compare as 0.
     */
    public int compareScreens(Screen o) {
        int result;

        if (this.id == null) {
            result = o.id == null ? 0 : -1;
        } else if (o.id == null) {
            result = 1;
        } else if (this.id.equals(o.id)) {
            if (this.agent == null) {
                result = o.agent == null ? 0 : -1;
            } else if (o.agent == null) {
                result = 1;
            } else {
                result = this.agent.toString().compareTo(o.agent.toString());
            }
        } else {
            result = this.id.compareTo(o.id);
        }

        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Casts directly, so comparing with a non-Screen throws ClassCastException, and a null
        // argument throws NullPointerException inside compareScreens.
        return compareScreens((Screen) o);
    }
}
