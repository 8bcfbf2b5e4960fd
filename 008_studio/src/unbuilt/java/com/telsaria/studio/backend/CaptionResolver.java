package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.sd.DatasourceUtils;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.MenuAction;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.module.DataStoreEntity;
import com.telsaria.studio.common.model.module.DependencyProject;
import com.telsaria.studio.common.util.TypePathUtils;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CaptionResolver {

    public static final String LOC_CAPTION_PROVIDER = "locCaptionProvider";

    private static final Set<String> STANDARD_ACTION_IDS = ImmutableSet.of(
            "create", "edit", "remove", "refresh", "add", "exclude", "excel"
    );

    private LocaleUtils messageResolver;
    private ScreenDescriptor screen;

    public CaptionResolver(LocaleUtils messageResolver, ScreenDescriptor screen) {
        this.messageResolver = messageResolver;
        this.screen = screen;
    }

    public String resolveMessage(String caption) {
        String result = null;
        if (caption.startsWith("msg://")) {
            caption = caption.substring("msg://".length());
            result = messageResolver.getMessage(screen.getModule(), screen.getMessagesPack(), caption).getValues().get("default");
        } else if (caption.startsWith("mainMsg://")) {
            caption = caption.substring("mainMsg://".length());
            LocalizedMessage message = messageResolver.findMainMessage(screen.getModule(), caption, true);
            if (message != null) {
                result = message.getValues().get("default");
            }
        }
        if (result != null) {
            return result;
        } else {
            return caption;
        }
    }

    public String resolveActionCaption(String actionId) {
        // The screen's own caption for the action wins, and actions with a null or empty caption
        // are passed over. With no match, the action id itself is treated as the caption.
        String caption = screen.getActions().stream()
                .filter(action -> ObjectUtils.equals(action.getId(), actionId))
                .filter(action -> !Strings.isNullOrEmpty(action.getCaption()))
                .map(MenuAction::getCaption)
                .findFirst()
                .orElse(actionId);

        String result = null;
        if (caption.startsWith("msg://")) {
            caption = caption.substring("msg://".length());
            result = messageResolver.getMessage(screen.getModule(), screen.getMessagesPack(), caption).getValues().get("default");
        } else if (caption.startsWith("mainMsg://")) {
            caption = caption.substring("mainMsg://".length());
            LocalizedMessage message = messageResolver.findMainMessage(screen.getModule(), caption, true);
            if (message != null) {
                result = message.getValues().get("default");
            }
        }

        if (result == null) {
            // fall back to the platform caption of a standard action
            String actionIdForSecond = actionId.substring(actionId.lastIndexOf('.') + 1);
            if (STANDARD_ACTION_IDS.contains(actionIdForSecond)) {
                // The first letter is upper-cased to build the key, so "create" looks up
                // "actions.Create" in the main messages.
                String messagesKey = "actions." + Character.toUpperCase(actionIdForSecond.charAt(0)) +
                        actionIdForSecond.substring(1);

                LocalizedMessage message = messageResolver.findMainMessage(screen.getModule(), messagesKey, true);
                if (message != null) {
                    result = message.getValues().get("default");
                }
            }
        }

        if (result != null) {
            return result;
        } else {
            return caption;
        }
    }

    /**
     * Get caption of model attribute by path.
     * @param attributePath string representation of attribute path
     * @param datasourceId id of datasource for this model attribute
     * @return caption
     */
    public String resolveAttributeCaption(String attributePath, String datasourceId) {
        AppModule module = screen.getModule();
        Project project = module.getProject();

        // The datasource is picked by id from all of the screen's datasources; an unknown id
        // passes null as the datasource.
        Entity rootEntity = DatasourceUtils.getDatasourceEntity(
                project,
                screen.getAllDatasources().stream()
                        .filter(d -> ObjectUtils.equals(d.getId(), datasourceId))
                        .findFirst()
                        .orElse(null));

        if (StringUtils.contains(attributePath,".") && rootEntity != null) {
            // split drops trailing empty strings, so "a.b." yields [a, b]. The endsWith check
            // below gives such a path an empty caption, which leaves the path whole.
            String[] path = attributePath.split("\\.");

            Entity inner = TypePathUtils.resolveType(rootEntity, TypePathUtils.trimPathParts(attributePath, path));

            // When the path resolves to an inner entity, only the last segment is looked up on it,
            // so "customer.name" is reduced to "name". Otherwise the full path is resolved from
            // the root entity below.
            if (inner != null) {
                String caption = attributePath.endsWith(".") ? "" : path[path.length - 1];
                if (StringUtils.isNotBlank(caption)) {
                    rootEntity = inner;
                    attributePath = caption;
                }
            }
        }

        // If nothing is found, the possibly shortened path is returned, so a miss on
        // "customer.name" can yield "name".
        String caption = resolveEntityCaption(attributePath, rootEntity, project);
        if (caption != null) {
            return caption;
        } else {
            return attributePath;
        }
    }

    /**
     * Resolves recursively. A dotted path descends one segment per call through class-typed
     * attributes whose type is an Entity, and a plain attribute name is looked up as a message.
     * The result is null once the entity chain runs out without a message.
     */
    @Nullable
    private String resolveEntityCaption(String attributePath, @Nullable Entity entity, Project project) {
        AppModule module = project.getModule(GlobalModule.class);

        String caption = null;

        if (entity != null) {
            // A path that finds no caption at this entity, dotted or not, is retried on the parent
            // with the same full path. This covers attributes declared on a parent entity.
            int separatorIndex = attributePath.indexOf('.');
            if (separatorIndex > 0) {
                EntityAttribute attribute = entity.findAttribute(attributePath.substring(0, separatorIndex));
                if (attribute != null && attribute.isClass() && attribute.getType() instanceof Entity) {
                    Entity childEntity = (Entity) attribute.getType();
                    caption = resolveEntityCaption(attributePath.substring(separatorIndex + 1), childEntity, project);
                }
            } else {
                String key = entity.getClassName() + "." + attributePath;
                String scope = entity.getPackageName();
                if (entity instanceof DataStoreEntity) {
                    // For a data store entity, the message comes from the dependency project in
                    // which findEntity finds it. The loop does not stop at the first match, so
                    // with several matches the last one is used.
                    for (DependencyProject dep : project.getDependencyProjects()) {
                        if (dep.findEntity(entity.getFqn()) != null) {
                            caption = messageResolver.getMessage(dep, scope, key).getValues().get("default");
                        }
                    }
                } else {
                    // All other entities are looked up in the global module's messages.
                    caption = messageResolver.getMessage(module, scope, key).getValues().get("default");
                }
            }
            // not found in this entity: look it up in the parent entity
            if (caption == null)
                caption = resolveEntityCaption(attributePath, entity.getParent(), project);
        }
        return caption;
    }
}
