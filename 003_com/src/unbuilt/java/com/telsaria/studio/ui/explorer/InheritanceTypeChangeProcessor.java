/*
 * Applies the effects of changing an entity hierarchy's inheritance type. Each convert method sets
 * or clears the table name, the primary-key join columns and the discriminator on each given
 * entity. processEntity then saves the entity, posts an EntityChangeEvent, and sorts it into the
 * succeeded or the failed list. reportResult shows one message that lists both groups. The two
 * conversions into joined need exactly one id attribute on the top entity; otherwise they return
 * without changing anything or showing any message.
 */
package com.telsaria.studio.ui.explorer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exceptions.XmlParseException;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.model.AttributeNameMatcher;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Работа с эффектами при изменении вида наследования сущностью.
 */
public class InheritanceTypeChangeProcessor {
    private App app;
    private Messages messages;
    private EventEngine eventBus;
    private Project model;
    /**
     * Saves entity sources. processEntity counts a save as failed only when saveEntity throws
     * XmlParseException.
     */
    private EntitySourceParser schemaSync;

    public InheritanceTypeChangeProcessor(App app, Messages messages, EventEngine eventBus,
                                          Project model, EntitySourceParser schemaSync) {
        this.app = app;
        this.messages = messages;
        this.eventBus = eventBus;
        this.model = model;
        this.schemaSync = schemaSync;
    }

    public void convertSingleTableToJoined(List<Entity> entities, Entity topEntity) {
        // If the top entity has no id attribute or more than one, the method returns at once, so
        // no entity is changed and no message is shown.
        List<EntityAttribute> attributes = topEntity.getAllAttributes().stream().filter(EntityAttribute::isId).collect(Collectors.toList());
        if (attributes.size() != 1)
            return;

        // That single id column becomes both the join column and the referenced column of every
        // entity in the list.
        String primaryKeyColumn = attributes.get(0).getColumn();

        ArrayList<Entity> succeded = new ArrayList<>(entities.size());
        ArrayList<Entity> failed = new ArrayList<>(entities.size());

        for (Entity entity : entities) {
            // Each entity gets a table name that no other entity in the project uses; see
            // generateTableName for how suffixes are added.
            entity.setTable(generateTableName(entity, model));
            entity.setPrimaryKeyJoinColumnName(primaryKeyColumn);
            entity.setPrimaryKeyReferencedColumnName(primaryKeyColumn);

            // A failed save does not stop the loop. The entity's fields stay modified in memory
            // even when its save fails.
            processEntity(entity, succeded, failed);
        }

        // Формирование сообщения
        String message = messages.getMessage("InheritanceTypeChangeProcessor.singleTableToJoined");
        reportResult(message, succeded, failed);
    }

    public void convertSingleTableToTablePerClass(List<Entity> entities, Entity topEntity) {
        ArrayList<Entity> succeded = new ArrayList<>(entities.size());
        ArrayList<Entity> failed = new ArrayList<>(entities.size());

        for (Entity entity : entities) {
            // Each entity gets its own table, and its discriminator is set to an empty string, not
            // to null.
            entity.setTable(generateTableName(entity, model));
            entity.setDiscriminator("");

            processEntity(entity, succeded, failed);
        }

        // Формирование сообщения
        String message = messages.getMessage("InheritanceTypeChangeProcessor.singleTableToTablePerClass");
        reportResult(message, succeded, failed);
    }

    public void convertJoinedToSingleTable(List<Entity> entities, Entity topEntity) {
        ArrayList<Entity> succeded = new ArrayList<>(entities.size());
        ArrayList<Entity> failed = new ArrayList<>(entities.size());

        for (Entity entity : entities) {
            // The table and both join columns are cleared with empty strings, not nulls.
            entity.setTable("");
            entity.setPrimaryKeyJoinColumnName("");
            entity.setPrimaryKeyReferencedColumnName("");

            processEntity(entity, succeded, failed);
        }

        // Формирование сообщения
        String message = messages.getMessage("InheritanceTypeChangeProcessor.joinedToSingleTable");
        reportResult(message, succeded, failed);
    }

    public void convertJoinedToTablePerClass(List<Entity> entities, Entity topEntity) {
        ArrayList<Entity> succeded = new ArrayList<>(entities.size());
        ArrayList<Entity> failed = new ArrayList<>(entities.size());

        for (Entity entity : entities) {
            // Table names stay as they are; only the join columns and the discriminator are
            // cleared.
            entity.setPrimaryKeyJoinColumnName("");
            entity.setPrimaryKeyReferencedColumnName("");
            entity.setDiscriminator("");

            processEntity(entity, succeded, failed);
        }

        // Формирование сообщения
        String message = messages.getMessage("InheritanceTypeChangeProcessor.joinedToTablePerClass");
        reportResult(message, succeded, failed);
    }

    public void convertTablePerClassToSingleTable(List<Entity> entities, Entity topEntity) {
        ArrayList<Entity> succeded = new ArrayList<>(entities.size());
        ArrayList<Entity> failed = new ArrayList<>(entities.size());

        for (Entity entity : entities) {
            // Only the table is cleared; the join columns and the discriminator are left
            // untouched.
            entity.setTable("");

            processEntity(entity, succeded, failed);
        }

        // Формирование сообщения
        String message = messages.getMessage("InheritanceTypeChangeProcessor.tablePerClassToSingleTable");
        reportResult(message, succeded, failed);
    }

    public void convertTablePerClassToJoined(List<Entity> entities, Entity topEntity) {
        // The same single-id rule applies as in convertSingleTableToJoined, but here existing
        // table names are kept.
        List<EntityAttribute> attributes = topEntity.getAllAttributes().stream().filter(EntityAttribute::isId).collect(Collectors.toList());
        if (attributes.size() != 1)
            return;

        String primaryKeyColumn = attributes.get(0).getColumn();

        ArrayList<Entity> succeded = new ArrayList<>(entities.size());
        ArrayList<Entity> failed = new ArrayList<>(entities.size());

        for (Entity entity : entities) {
            entity.setPrimaryKeyJoinColumnName(primaryKeyColumn);
            entity.setPrimaryKeyReferencedColumnName(primaryKeyColumn);

            processEntity(entity, succeded, failed);
        }

        // Формирование сообщения
        String message = messages.getMessage("InheritanceTypeChangeProcessor.tablePerClassToJoined");
        reportResult(message, succeded, failed);
    }

    private void processEntity(Entity entity, List<Entity> succeded, List<Entity> failed) {
        try {
            // The save comes first, then the event, and only then is the entity added as
            // succeeded. Only XmlParseException is caught, so any other exception aborts the
            // remaining loop and no report is shown.
            schemaSync.saveEntity(entity, false);
            EntityChangeEvent event = new EntityChangeEvent(entity, this, false);
            eventBus.post(event);
            succeded.add(entity);
        } catch (XmlParseException e) {
            failed.add(entity);
        }
    }

    private void reportResult(String message, List<Entity> succeded, List<Entity> failed) {
        // If both lists are empty, for example for an empty entity list, an empty message is still
        // shown.
        StringBuilder msg = new StringBuilder("");
        if (!succeded.isEmpty()) {
            // The conversion text heads the success list, and the error text heads the failure
            // list that follows it.
            msg.append(message);
            appendEntityList(succeded, msg);
        }

        if (!failed.isEmpty()) {
            msg.append(messages.getMessage("InheritanceTypeChangeProcessor.processingError"));
            appendEntityList(failed, msg);
        }

        // Показываем сообщение
        app.showMessage(msg.toString());
    }

    private void appendEntityList(List<Entity> entities, StringBuilder str) {
        // The output is HTML. For entities A and B it appends "<br> - A<br> - B<br>".
        str.append("<br>");
        for (Entity entity : entities) {
            str
                    .append(" - ")
                    .append(entity.getName())
                    .append("<br>");
        }
    }

    /**
     * Генерирует имя таблицы для сущности.
     * <p>
     * Пока имя занято другой сущностью проекта, к нему добавляется числовой суффикс.
     *
     * @param entity  сущность
     * @param project проект
     * @return имя таблицы
     */
    private String generateTableName(Entity entity, Project project) {
        // Suffixes pile up, because each pass appends to the current name and not to the base. If
        // T is taken, the next try is T_1, then T_1_2, then T_1_2_3.
        String tableName = EntityDesignHelper.toTableName(entity.getClassName(), project);
        int i = 1;
        // The loop ends when no other entity uses the name, and the entity's own current table
        // never counts as a clash.
        while (tableNameExists(tableName, entity, project)) {
            tableName = tableName +
                    "_" +
                    i++;
        }
        return tableName;
    }

    /**
     * Проверяет, есть ли сущность в проекте с указанным именем таблицы.
     *
     * @param tableName     имя таблицы
     * @param entity        сущность, от имени которой производится проверка
     * @param model модель
     * @return булевское значение для указания существования таблицы
     */
    private boolean tableNameExists(String tableName, Entity entity, Project model) {
        // Entities with a null or empty table name are skipped, and the entity being named is
        // excluded by identity. Names are compared with AttributeNameMatcher.matches, not with
        // equals.
        return model.getEntities().stream()
                .filter(that -> !Strings.isNullOrEmpty(that.getTable()))
                .anyMatch(that -> AttributeNameMatcher.matches(that.getTable(), tableName)
                        && that != entity);
    }

}
