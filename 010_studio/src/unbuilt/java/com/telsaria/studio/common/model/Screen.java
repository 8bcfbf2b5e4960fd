/*
 * Models one screen: its descriptor reference, owning module, controller, datasources, actions,
 * timers, component ids and inheritance state. Its identity is the screen id, reference, module
 * and agent, and those same fields drive equals and hashCode; sorting uses id then agent. copyFrom
 * overwrites this screen's state from another, and getSourceFiles, getReferencePath and
 * getControllerPath resolve files through the module, so module must be set before they are
 * called. setController is guarded by the controllerEditable flag, and copyFrom handles that flag
 * in a set order.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ClassNames;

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

public class Screen implements InheritableElement, Referenceable, Comparable {

    public static final String ID_ATTR = "id";
    public static final String CLASS_ATTR = "class";
    public static final String REFERENCE_ATTR = "reference";
    public static final String MODULE_ATTR = "module";
    public static final String MESSAGES_PACK_ATTR = "messagesPack";
    public static final String CAPTION_ATTR = "caption";
    public static final String XML_ATTR = "xml";
    public static final String CONTROLLER_NAME_ATTR = "controllerName";
    public static final String CONTROLLER_ATTR = "controller";
    public static final String DATASOURCE_ATTR = "datasource";
    public static final String DATASOURCES_ATTR = "datasources";
    public static final String ACTIONS_ATTR = "actions";
    public static final String FOCUS_COMPONENT_ATTR = "focusComponent";
    public static final String LOOKUP_COMPONENT_ATTR = "lookupComponent";
    public static final String AGENT_ATTR = "agent";
    public static final String ANCESTOR_REF_ATTR = "ancestorRef";
    public static final String MAIN_WINDOW_ATTR = "mainWindow";
    public static final String LOGIN_WINDOW_ATTR = "loginWindow";
    public static final String CONTROLLER_LANG_ATTR = "controllerLang";
    public static final String MULTIPLE_OPEN_ATTR = "multipleOpen";
    public static final String ICON_ATTR = "icon";

    private String screenId;
    protected String reference;
    private AbstractModule module;
    /**
     * Starts empty and setMessagesPack turns null into the empty string, so this field is never
     * null.
     */
    private String messagesPack = "";
    private String caption;
    private String focusComponent;
    private String datasource;
    private String lookupComponent;
    private Boolean multipleOpen;
    private String xml;
    private String processedXml;
    private Screen ancestorScreen;
    /**
     * Kept non-null the same way by setControllerName; getSourceFiles relies on the empty string
     * to mean no controller file.
     */
    protected String controllerName = "";
    private String ancestorRef;

    private String controller;
    /**
     * When false, setController throws, which makes the controller read-only.
     */
    private boolean controllerEditable = true;

    private boolean basedOnTemplate = true;

    private List<Datasource> datasources = new ArrayList<>();
    private List<MenuItem2> actions = new ArrayList<>();
    private List<TimerDefinition> timers = new ArrayList<>();
    private DialogOptions dialogOptions = new DialogOptions();

    private Collection<String> componentIds = new HashSet<>();

    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean dirty;
    private Language controllerLang;
    private ScreenAgent agent;

    private String icon;


    /**
     * A screen with no language set reports Language.JAVA, so getControllerPath and getSourceFiles
     * always have an extension.
     */
    @Nonnull
    public Language getControllerLang() {
        return controllerLang != null ? controllerLang : Language.JAVA;
    }

    public void setControllerLang(Language controllerLang) {
        this.controllerLang = controllerLang;
    }

    @Nullable
    public ScreenAgent getAgent() {
        return agent;
    }

    public void setAgent(ScreenAgent agent) {
        this.agent = agent;
    }

    /**
     * Copies every field except basedOnTemplate and returns this for chaining. The controller flag
     * is first forced to true so setController cannot throw, and only then is the template's own
     * flag copied. Lists, the id set and the inheritance map keep this screen's own container
     * objects but hold the template's elements; dialog options, module and ancestor screen are
     * shared by reference.
     */
    public Screen copyFrom(Screen template) {
        setId(template.screenId);
        setAncestorRef(template.ancestorRef);
        setAncestorScreen(template.getAncestorScreen());
        setProcessedXml(template.getProcessedXml());

        setReference(template.reference);
        setModule(template.module);
        setMessagesPack(template.messagesPack);
        setCaption(template.caption);
        setFocusComponent(template.focusComponent);
        setDatasource(template.datasource);
        setLookupComponent(template.lookupComponent);
        setMultipleOpen(template.multipleOpen);
        setXml(template.xml);
        setControllerEditable(true);
        setControllerName(template.controllerName);
        setControllerLang(template.controllerLang);
        setAgent(template.agent);

        setController(template.controller);
        setControllerEditable(template.controllerEditable);
        setDialogOptions(template.dialogOptions);
        // Cleared first so keys this screen had and the template lacks do not remain.
        getInheritanceMap().clear();
        getInheritanceMap().putAll(template.inheritanceMap);
        setIcon(template.icon);

        // Clearing before addAll replaces the contents instead of appending to them, and callers
        // holding these lists still see the new contents.
        datasources.clear();
        datasources.addAll(template.getDatasources());
        actions.clear();
        actions.addAll(template.getActions());
        timers.clear();
        timers.addAll(template.getTimers());
        componentIds.clear();
        componentIds.addAll(template.getComponentIds());
        return this;
    }

    public List<TimerDefinition> getTimers() {
        return timers;
    }

    public void setTimers(List<TimerDefinition> timers) {
        this.timers = timers;
    }

    public String getId() {
        return screenId;
    }

    public void setId(String screenId) {
        this.screenId = screenId;
    }

    @Override
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public AbstractModule getModule() {
        return module;
    }

    public void setModule(AbstractModule module) {
        this.module = module;
    }

    public String getMessagesPack() {
        return messagesPack;
    }

    public void setMessagesPack(String messagesPack) {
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

    public void setControllerName(String controller) {
        // Null becomes the empty string, which getSourceFiles treats as having no controller.
        this.controllerName = controller == null ? "" : controller;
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
        // Throws an unchecked RuntimeException when editing is disabled; copyFrom turns the flag
        // on before calling this.
        if (!isControllerEditable()) {
            throw new RuntimeException("Unable to modify controller");
        }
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
     * Walks the datasource tree depth-first through collectDatasources, then sorts the flat list
     * by Datasource's natural order, so the tree order is lost in the result.
     */
    public List<Datasource> getAllDatasources() {
        List<Datasource> all = new ArrayList<>();
        collectDatasources(all, datasources);
        Collections.sort(all);
        return all;
    }

    public DialogOptions getDialogOptions() {
        return dialogOptions;
    }

    public void setDialogOptions(DialogOptions dialogOptions) {
        // Null is replaced by a fresh DialogOptions, so getDialogOptions never returns null.
        if (dialogOptions == null) {
            dialogOptions = new DialogOptions();
        }
        this.dialogOptions = dialogOptions;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * Pre-order recursion that adds a datasource before its children; for A with children B and C,
     * where B has child D, it adds A, B, D, C.
     */
    private void collectDatasources(List<Datasource> target, Collection<Datasource> datasources) {
        for (Datasource screenDatasource : datasources) {
            target.add(screenDatasource);
            collectDatasources(target, screenDatasource.getChildren());
        }
    }

    public List<MenuItem2> getActions() {
        return actions;
    }

    public Collection<String> getComponentIds() {
        return componentIds;
    }

    /**
     * Always holds the descriptor path resolved from reference; when controllerName is non-empty a
     * second path is added, built from controllerName with the extension of getControllerLang.
     */
    public List<Path> getSourceFiles() {
        List<Path> files = new ArrayList<>();
        files.add(module.resolveSrcPath(reference));
        if (!Strings.isNullOrEmpty(controllerName)) {
            String controllerRef = ClassNames.fromName(controllerName).withExtension(getControllerLang().getExt());
            files.add(module.resolveSrcPath(controllerRef));
        }
        return files;
    }

    public Entity findEntity(String entityClass) {
        // Looks up by fully qualified class name across the whole project that owns the module.
        return module.getProject().findEntityByFqn(entityClass);
    }

    public Path getReferencePath() {
        return module.resolveSrcPath(reference);
    }

    public Path getControllerPath() {
        // Resolves through a different module method than getReferencePath, passing the name and
        // the extension as separate arguments.
        return module.resolveSourcePath(controllerName, getControllerLang().getExt());
    }

    /**
     * True only when ancestorRef is not blank and xml equals processedXml; two null strings also
     * count as equal here.
     */
    public boolean isBrokenAncestor() {
        return StringUtils.isNotBlank(ancestorRef) && Objects.equals(xml, processedXml);
    }

    /**
     * Equal screens share id, reference, module and agent and nothing else is compared; instanceof
     * lets subclasses compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Screen)) return false;

        Screen screen = (Screen) o;

        return Objects.equals(screenId, screen.screenId)
                && Objects.equals(reference, screen.reference)
                && Objects.equals(module, screen.getModule())
                && agent == screen.agent;
    }

    /**
     * Built from the same four fields as equals, so equal screens hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(screenId, reference, module, agent);
    }

    /**
     * Only the file name of the reference is used: reference screens/order-browse.xml, id
     * order-browse and agent PHONE give order-browse.xml : order-browse (PHONE); absent parts are
     * simply left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (reference != null) {
            sb.append(Paths.get(reference).getFileName());
        }
        if (screenId != null) {
            sb.append(" : ").append(screenId);
        }
        if (agent != null) {
            sb.append(" (").append(agent).append(")");
        }
        return sb.toString();
    }

    /**
     * Orders by id and then by agent name, with null sorting first at each level; for example
     * (null, any) < (a, null) < (a, DESKTOP) < (a, PHONE) < (b, null). Module and reference play
     * no part.
     */
    public int compareScreens(Screen screen) {
        if (screenId == null) {
            return screen.screenId == null ? 0 : -1;
        }
        if (screen.screenId == null) {
            return 1;
        }
        if (screenId.equals(screen.screenId)) {
            if (agent == null) {
                return screen.agent == null ? 0 : -1;
            }
            if (screen.agent == null) {
                return 1;
            }
            return agent.toString().compareTo(screen.agent.toString());
        }
        return screenId.compareTo(screen.screenId);
    }

    /**
     * Casts without checking, so a non-Screen argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareScreens((Screen) o);
    }
}
