package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.sd.ScreenResolver;
import com.telsaria.studio.common.util.EntityPaths;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.LocalizedValue;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;
import com.telsaria.studio.common.model.MenuItem2;
import com.telsaria.studio.common.model.Datasource;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CaptionResolver {

    public static final String CAPTION_PROVIDER_KEY = "locCaptionProvider";
    /**
     * Only the part after the last dot of an action id is matched here. For example, "table.edit"
     * gives "edit", which leads to the main message key "actions.Edit".
     */
    private static final Set<String> STANDARD_ACTION_IDS = ImmutableSet.of(
            "create",
            "edit",
            "remove",
            "refresh",
            "add",
            "exclude",
            "excel"
    );

    private AppPropertyUtils messageProvider;
    private Screen screen;

    /**
     * The screen supplies the module, the message packs, the actions and the datasources for every
     * lookup made later.
     */
    public CaptionResolver(AppPropertyUtils messageProvider,
                           Screen screen) {
        this.messageProvider = messageProvider;
        this.screen = screen;
    }

    public String resolveMessage(String caption) {
        String translation = null;
        if (caption.startsWith("msg://")) {
            caption = caption.substring("msg://".length());

            // When the screen has no ancestor screen, null is passed in place of the ancestor's
            // message pack.
            LocalizedValue localizedValue = messageProvider.findMessage(screen.getModule(), screen.getMessagesPack(),
                    screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack(),
                    caption);
            translation = localizedValue.getValues().get("default");
        } else if (caption.startsWith("mainMsg://")) {
            caption = caption.substring("mainMsg://".length());

            LocalizedValue localizedValue = messageProvider.findMainMessage(screen.getModule(), caption, true);
            if (localizedValue != null) {
                translation = localizedValue.getValues().get("default");
            }
        }

        return translation != null ? translation : caption;
    }

    /**
     * Uses the caption of the first action whose id matches and whose caption is non-empty. If no
     * action matches, the id itself is treated as the caption key and goes through the same prefix
     * handling as resolveMessage.
     */
    public String resolveActionCaption(String actionId) {
        String caption = screen.getActions().stream()
                .filter(action -> ObjectUtils.equals(action.getId(), actionId))
                .filter(action -> !Strings.isNullOrEmpty(action.getCaption()))
                .map(MenuItem2::getCaption)
                .findFirst()
                .orElse(actionId);

        String translation = null;
        if (caption.startsWith("msg://")) {
            caption = caption.substring("msg://".length());

            LocalizedValue localizedValue = messageProvider.findMessage(screen.getModule(), screen.getMessagesPack(),
                    screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack(),
                    caption);
            translation = localizedValue.getValues().get("default");
        } else if (caption.startsWith("mainMsg://")) {
            caption = caption.substring("mainMsg://".length());

            LocalizedValue localizedValue = messageProvider.findMainMessage(screen.getModule(), caption, true);
            if (localizedValue != null) {
                translation = localizedValue.getValues().get("default");
            }
        }

        // Runs only when neither prefix branch produced a translation. For example,
        // "browse.create" gives "create", which is looked up as "actions.Create" in the main
        // messages.
        if (translation == null) {
            // When the id has no dot, lastIndexOf returns -1, so the whole id is used.
            String actionButtonId = actionId.substring(actionId.lastIndexOf('.') + 1);
            if (STANDARD_ACTION_IDS.contains(actionButtonId)) {
                String captionMessagePath = "actions." +
                        Character.toUpperCase(actionButtonId.charAt(0)) + actionButtonId.substring(1);

                LocalizedValue localizedValue = messageProvider.findMainMessage(screen.getModule(), captionMessagePath, true);
                if (localizedValue != null) {
                    translation = localizedValue.getValues().get("default");
                }
            }
        }

        // Without a translation, the result is the action's caption (with any prefix stripped) or
        // the bare action id.
        return translation != null ? translation : caption;
    }

    /**
     * If no datasource has the given id, null is passed to findEntity. When no entity results, the
     * property text is returned as given.
     */
    public String resolveDatasourceCaption(String property, String datasourceId) {

        Project project = screen.getModule().getProject();
        Datasource datasource = screen.getAllDatasources().stream()
                .filter(ds -> ObjectUtils.equals(ds.getId(), datasourceId))
                .findFirst()
                .orElse(null);
        Entity entity = ScreenResolver.findEntity(project, datasource);

        // For "customer.address.city", the entity that holds "city" becomes the lookup entity and
        // "city" becomes the property. The endsWith check is needed because split drops trailing
        // empty strings: "customer." splits to ["customer"], and without the check "customer"
        // would be taken as the last segment.
        if (StringUtils.contains(property, ".") && entity != null) {
            String[] segments = property.split("\\.");
            String[] parentSegments = EntityPaths.parentSegments(property, segments);
            Entity propertyHoldingEntity = EntityPaths.resolveEntity(entity, parentSegments);
            // If the parent path does not resolve, the original entity and the full dotted
            // property go to resolveAttributeCaption, which walks the path itself.
            if (propertyHoldingEntity != null) {
                String lastSegment = property.endsWith(".")
                        ? ""
                        : segments[segments.length - 1];
                if (StringUtils.isNotBlank(lastSegment)) {
                    entity = propertyHoldingEntity;
                    property = lastSegment;
                }
            }
        }

        String captionProvider = resolveAttributeCaption(property, entity, project);

        return captionProvider == null ? property : captionProvider;
    }

    /**
     * Recursive. For a dotted property, it follows the first segment only when that attribute is
     * class-typed with an Entity type. For a plain property, it looks up "<ClassName>.<property>":
     * in each base project that defines the entity when the entity is a BaseProjectEntity,
     * otherwise in the global module. The loop does not stop at a match, so the last defining
     * project in getAllProjects order sets the result. Returns null when nothing is found.
     */
    @Nullable
    private String resolveAttributeCaption(String property, @Nullable Entity entity, Project project) {
        AbstractModule globalModule = project.getModule(GlobalModule.class);
        String captionProvider = null;

        if (entity != null) {
            int dotIdx = property.indexOf('.');
            // A property that starts with a dot (index 0) is not split; it is used as-is in the
            // message key.
            if (dotIdx > 0) {
                EntityAttribute attr = entity.findAttribute(property.substring(0, dotIdx));
                if (attr != null && attr.isClass() && attr.getType() instanceof Entity) {
                    Entity attrEntity = (Entity) attr.getType();
                    captionProvider = resolveAttributeCaption(property.substring(dotIdx + 1), attrEntity, project);
                }
            } else {
                String messageKey = entity.getClassName() + "." + property;

                String packageName = entity.getPackageName();

                if (entity instanceof BaseProjectEntity) {
                    for (BaseProject baseProject : project.getAllProjects()) {
                        if (baseProject.findEntity(entity.getFqn()) != null) {
                            LocalizedValue localizedValue = messageProvider.findProjectMessage(baseProject, packageName, messageKey);
                            captionProvider = localizedValue.getValues().get("default");
                        }
                    }
                } else {
                    LocalizedValue localizedValue = messageProvider.findModuleMessage(globalModule, packageName, messageKey);
                    captionProvider = localizedValue.getValues().get("default");
                }


            }
            // When nothing is found, the same property is retried on the parent entity. The
            // recursion ends when getParent returns null.
            if (captionProvider == null) {
                captionProvider = resolveAttributeCaption(property, entity.getParent(), project);
            }
        }

        return captionProvider;
    }
}
