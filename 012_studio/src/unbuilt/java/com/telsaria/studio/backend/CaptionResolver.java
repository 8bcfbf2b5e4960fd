package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.screens.DatasourceUtils;
import com.telsaria.studio.common.entity.EntityPaths;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistentModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyValue;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenAction;
import com.telsaria.studio.common.model.ScreenDatasource;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.DataStoreEntity;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helper utility to resolve caption for UI components
 */
public class CaptionResolver {

    public static final String LOC_CAPTION_PROVIDER_KEY = "locCaptionProvider";

    /**
     * Action ids, taken after the last dot, that fall back to a shared main message
     * "actions.<Id>".
     */
    private static final Set<String> standardActionIds =
            ImmutableSet.of("create", "edit", "remove", "refresh", "add", "exclude", "excel");

    private MessageResolver messages;

    private Screen screenContext;

    public CaptionResolver(MessageResolver messages, Screen screenContext) {
        this.messages = messages;
        this.screenContext = screenContext;
    }

    /**
     * Find a message by its key in the module the screen context belongs to. Messages for the screen are also considered.
     * <p>
     * If the message is not found returns the key
     *
     * @param key message key
     * @return resolved message or key if not found
     */
    public String resolveMessage(String key) {
        String message = null;
        if (key.startsWith("msg://")) {
            key = key.substring("msg://".length());
            // The ancestor screen's message pack is passed as well, or null when there is no
            // ancestor.
            PropertyValue propertyValue = messages
                    .getScreenMessage(screenContext.getModule(),
                            screenContext.getMessagesPack(), screenContext.getAncestorScreen() == null ?
                                    null : screenContext.getAncestorScreen().getMessagesPack(), key);
            // Only the "default" entry of the message values is used.
            message = propertyValue.getValues().get("default");
        } else if (key.startsWith("mainMsg://")) {
            key = key.substring("mainMsg://".length());
            PropertyValue propertyValue = messages.getMainMessage(screenContext.getModule(), key, true);
            if (propertyValue != null) {
                message = propertyValue.getValues().get("default");
            }
        }
        return message != null ? message : key;
    }

    /**
     * Resolves action caption by its id.
     * <p>
     * If action is not found returns actionId or the message if actionId resolves to a message
     *
     * @param actionId action id
     * @return action caption (message, action id or resolved message of the action id)
     */
    public String resolveActionCaption(String actionId) {
        String message = null;
        // Takes the first action with this id and a non-empty caption. Otherwise the id itself is
        // treated as the caption.
        String caption = screenContext.getActions().stream()
                .filter(action -> ObjectUtils.equals(action.getId(), actionId))
                .filter(action -> !Strings.isNullOrEmpty(action.getCaption()))
                .map(ScreenAction::getCaption)
                .findFirst()
                .orElse(actionId);

        if (caption.startsWith("msg://")) {
            caption = caption.substring("msg://".length());
            PropertyValue propertyValue = messages
                    .getScreenMessage(screenContext.getModule(), screenContext.getMessagesPack(),
                            screenContext.getAncestorScreen() == null ? null : screenContext.getAncestorScreen().getMessagesPack(),
                            caption);

            message = propertyValue.getValues().get("default");
        } else if (caption.startsWith("mainMsg://")) {
            caption = caption.substring("mainMsg://".length());
            PropertyValue propertyValue = messages.getMainMessage(screenContext.getModule(), caption, true);
            if (propertyValue != null) {
                message = propertyValue.getValues().get("default");
            }
        }
        //try to find the caption by short actionId value
        if (message == null) {
            // "table.create" gives "create" and the key "actions.Create". An id without a dot is
            // used whole, since lastIndexOf returns -1.
            String shortActionId = actionId.substring(actionId.lastIndexOf('.') + 1);
            if (standardActionIds.contains(shortActionId)) {
                String key = "actions." + Character.toUpperCase(shortActionId.charAt(0)) + shortActionId.substring(1);
                PropertyValue propertyValue = messages.getMainMessage(screenContext.getModule(), key, true);
                if (propertyValue != null) {
                    message = propertyValue.getValues().get("default");
                }
            }
        }
        // An unresolved prefixed caption is returned with its prefix stripped.
        return message != null ? message : caption;
    }

    /**
     * Search and return caption for the field.
     * <p>
     * If resolves value to an attribute of datasource entity returns the attribute caption.
     * If a value does not correspond to valid message and/or field of the datasource entity, then value is returned.
     * <p>
     * If value contains dot character, and it corresponds to the valid path of the entity model, then
     * last portion of the value is resolved to an entity attribute and caption of that attribute.
     *
     * @param value value to resolve
     * @param dsId  id of the datasource, can be {@code null}
     * @return caption of the field
     */
    public String resolveFieldCaption(String value, String dsId) {
        Project project = screenContext.getModule().getProject();
        // ObjectUtils.equals lets a null dsId match a datasource whose id is null.
        ScreenDatasource datasource = screenContext.getAllDatasources().stream()
                .filter(ds -> ObjectUtils.equals(ds.getId(), dsId))
                .findFirst().orElse(null);
        EntityModel entityModel = DatasourceUtils.getEntityModel(project, datasource);

        if (StringUtils.contains(value, ".") && entityModel != null) {
            String[] attrs = value.split("\\.");
            EntityModel em = EntityPaths.findEntityModel(entityModel, EntityPaths.toParentPath(value, attrs));
            if (em != null) {
                // split drops trailing empty strings, so "customer." yields ["customer"]. The
                // endsWith check keeps "customer" from being taken as the attribute, and the value
                // stays unchanged.
                String attr = value.endsWith(".") ? "" : attrs[attrs.length - 1];
                if (StringUtils.isNotBlank(attr)) {
                    entityModel = em;
                    // For "customer.address.city" the lookup continues in the entity reached by
                    // "customer.address", with the value "city".
                    value = attr;
                }
            }
        }

        String caption = resolveInClass(value, entityModel, project);
        return caption != null ? caption : value;
    }

    @Nullable
    private String resolveInClass(String value, @Nullable EntityModel entityModel, Project project) {
        Module module = project.getModule(PersistentModule.class);
        String caption = null;
        if (entityModel != null) {
            int pos = value.indexOf('.');
            // A leading dot (pos 0) is not treated as a path and falls through to a plain-name
            // lookup.
            if (pos > 0) {
                EntityAttribute attr = entityModel.findAttribute(value.substring(0, pos));
                if (attr != null && attr.isClass() && attr.getType() instanceof EntityModel) {
                    EntityModel nested = (EntityModel) attr.getType();
                    caption = resolveInClass(value.substring(pos + 1), nested, project);
                }
            } else {
                String name = entityModel.getClassName() + "." + value;
                String packg = entityModel.getPackageName();
                if (entityModel instanceof DataStoreEntity) {
                    // Every app project declaring the entity is queried, and the last one
                    // that has a message gives the caption.
                    for (AppProject appProject : project.getAppProjects()) {
                        if (appProject.findEntityByFqn(entityModel.getFqn()) != null) {
                            PropertyValue propertyValue = messages.getProjectMessage(appProject, packg, name);
                            String found = propertyValue.getValues().get("default");
                            if (found != null) {
                                caption = found;
                            }
                        }
                    }
                } else {
                    PropertyValue propertyValue = messages.getModuleMessage(module, packg, name);
                    caption = propertyValue.getValues().get("default");
                }
            }
            if (caption == null) {
                caption = resolveInClass(value, entityModel.getParent(), project);
            }
        }
        return caption;
    }
}
