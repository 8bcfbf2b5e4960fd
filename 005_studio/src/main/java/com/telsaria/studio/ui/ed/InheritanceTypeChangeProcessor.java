/*
 * Rewrites the child entities of an entity whose inheritance strategy changes, so each child's
 * table, primary-key join columns and discriminator fit the new strategy. Each public method first
 * sets those fields on every child. It then passes the child to processEntity, which regenerates
 * the child's source, posts a change event and sorts the child into a success or failure list.
 * showNotification then builds one HTML message from both lists and shows it through the app. The
 * two conversions into the joined strategy do nothing at all, and show no message, unless the
 * changed entity has exactly one id attribute.
 */
package com.telsaria.studio.ui.ed;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class InheritanceTypeChangeProcessor {
    private App app;
    private Messages msg;
    private EventEngine eventEngine;
    private Project project;
    private EntitySourceParser sourceParser;

    public InheritanceTypeChangeProcessor(App app, Messages msg, EventEngine eventEngine,
                                          Project project, EntitySourceParser sourceParser) {
        this.app = app;
        this.msg = msg;
        this.eventEngine = eventEngine;
        this.project = project;
        this.sourceParser = sourceParser;
    }

    /**
     * Gives every child its own table. It also sets up a primary-key join on the parent's single
     * id column, using that column name as both the join column and the referenced column.
     */
    public void singleTableToJoined(List<Entity> childEntities, Entity changedEntity) {
        List<EntityAttribute> idAttributes = changedEntity.getAllAttributes().stream()
                .filter(EntityAttribute::isId)
                .collect(Collectors.toList());

        // Zero id attributes, or two or more, end the method here: no child is changed and no
        // notification appears.
        if (idAttributes.size() == 1) {
            EntityAttribute idAttribute = idAttributes.get(0);
            String idColumnName = idAttribute.getColumn();

            List<Entity> ok = new ArrayList<>(childEntities.size());
            List<Entity> error = new ArrayList<>(childEntities.size());

            for (Entity childEntity : childEntities) {
                // The fields must be set before processEntity, because that call writes the
                // child's source from its current state.
                childEntity.setTable(generateUniqueTableName(childEntity, project));
                childEntity.setPrimaryKeyJoinColumnName(idColumnName);
                childEntity.setPrimaryKeyReferencedColumnName(idColumnName);
                processEntity(childEntity, ok, error);
            }

            showNotification(msg.get("InheritanceTypeChangeProcessor.singleTableToJoined"), ok, error);
        }
    }

    /**
     * Gives every child its own uniquely named table and empties its discriminator.
     */
    public void singleTableToTablePerClass(List<Entity> childEntities, Entity changedEntity) {
        List<Entity> ok = new ArrayList<>(childEntities.size());
        List<Entity> error = new ArrayList<>(childEntities.size());

        for (Entity childEntity : childEntities) {
            childEntity.setTable(generateUniqueTableName(childEntity, project));
            childEntity.setDiscriminator("");
            processEntity(childEntity, ok, error);
        }

        showNotification(msg.get("InheritanceTypeChangeProcessor.singleTableToTablePerClass"), ok, error);
    }

    /**
     * Empties each child's table name and both join-column names. Any discriminator is left as it
     * is.
     */
    public void joinedToSingleTable(List<Entity> childEntities, Entity changedEntity) {
        List<Entity> ok = new ArrayList<>(childEntities.size());
        List<Entity> error = new ArrayList<>(childEntities.size());

        for (Entity childEntity : childEntities) {
            childEntity.setTable("");
            childEntity.setPrimaryKeyJoinColumnName("");
            childEntity.setPrimaryKeyReferencedColumnName("");
            processEntity(childEntity, ok, error);
        }

        showNotification(msg.get("InheritanceTypeChangeProcessor.joinedToSingleTable"), ok, error);
    }

    /**
     * Each child keeps its current table. Only the join columns and the discriminator are emptied.
     */
    public void joinedToTablePerClass(List<Entity> childEntities, Entity changedEntity) {
        List<Entity> ok = new ArrayList<>(childEntities.size());
        List<Entity> error = new ArrayList<>(childEntities.size());

        for (Entity childEntity : childEntities) {
            childEntity.setPrimaryKeyJoinColumnName("");
            childEntity.setPrimaryKeyReferencedColumnName("");
            childEntity.setDiscriminator("");
            processEntity(childEntity, ok, error);
        }

        showNotification(msg.get("InheritanceTypeChangeProcessor.joinedToTablePerClass"), ok, error);
    }

    /**
     * Only the table name is emptied. The discriminator and join columns are not touched.
     */
    public void tablePerClassToSingleTable(List<Entity> childEntities, Entity changedEntity) {
        List<Entity> ok = new ArrayList<>(childEntities.size());
        List<Entity> error = new ArrayList<>(childEntities.size());

        for (Entity childEntity : childEntities) {
            childEntity.setTable("");
            processEntity(childEntity, ok, error);
        }

        showNotification(msg.get("InheritanceTypeChangeProcessor.tablePerClassToSingleTable"), ok, error);
    }

    /**
     * Unlike singleTableToJoined, the children keep their existing tables. Only the join columns
     * are pointed at the parent's single id column.
     */
    public void tablePerClassToJoined(List<Entity> childEntities, Entity changedEntity) {
        List<EntityAttribute> idAttributes = changedEntity.getAllAttributes().stream()
                .filter(EntityAttribute::isId)
                .collect(Collectors.toList());

        if (idAttributes.size() == 1) {
            EntityAttribute idAttribute = idAttributes.get(0);
            String idColumnName = idAttribute.getColumn();

            List<Entity> ok = new ArrayList<>(childEntities.size());
            List<Entity> error = new ArrayList<>(childEntities.size());

            for (Entity childEntity : childEntities) {
                childEntity.setPrimaryKeyJoinColumnName(idColumnName);
                childEntity.setPrimaryKeyReferencedColumnName(idColumnName);
                processEntity(childEntity, ok, error);
            }

            showNotification(msg.get("InheritanceTypeChangeProcessor.tablePerClassToJoined"), ok, error);
        }
    }

    /**
     * On ParseException the entity goes to the error list and no event is posted, but the fields
     * the caller already changed stay on the entity. An entity lands in the ok list only after its
     * event has been posted. Other exceptions propagate and skip the remaining children.
     */
    private void processEntity(Entity entity, List<Entity> ok, List<Entity> error) {
        try {
            sourceParser.attributesToSource(entity, false);
            EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this, false);
            eventEngine.post(entityChangeEvent);
            ok.add(entity);
        } catch (ParseException e) {
            error.add(entity);
        }
    }

    /**
     * Adds the success block only when ok is non-empty and the error block only when error is
     * non-empty. If both lists are empty, an empty string is still passed to showWrapNotification.
     */
    private void showNotification(String okMessage, List<Entity> ok, List<Entity> error) {
        StringBuilder sb = new StringBuilder("");
        if (!ok.isEmpty()) {
            sb.append(okMessage);
            appendEntityList(ok, sb);
        }
        if (!error.isEmpty()) {
            sb.append(msg.get("InheritanceTypeChangeProcessor.processingError"));
            appendEntityList(error, sb);
        }

        app.showWrapNotification(sb.toString());
    }

    /**
     * Starts with a line break and puts each name on its own line. For example, entities A and B
     * give "<br> - A<br> - B<br>".
     */
    private void appendEntityList(List<Entity> entities, StringBuilder sb) {
        sb.append("<br>");
        for (Entity e : entities) {
            sb.append(" - ");
            sb.append(e.getName());
            sb.append("<br>");
        }
    }

    /**
     * The suffix is added to the name built so far, not to the base name. If "orders" is taken,
     * the name becomes "orders_1"; if that is also taken, it becomes "orders_1_2", and so on.
     */
    private String generateUniqueTableName(Entity entity, Project project) {
        String tableName = EntityDesignHelper.generateTableName(entity.getClassName(), project);
        int i = 1;
        // keep appending a numeric suffix until no other entity uses the name
        while (tableNameExists(tableName, entity, project)) {
            tableName =  tableName + '_' + (i++);
        }
        return tableName;
    }

    /**
     * Entities with a null or empty table are skipped, and so is the entity being renamed, so its
     * own current table never counts as a clash. Names are compared with
     * DbIdentifierHelper.compareIdentifier rather than String.equals.
     */
    private boolean tableNameExists(String tableName, Entity entity, Project project) {
        return project.getEntities().stream()
                .filter(pe -> !Strings.isNullOrEmpty(pe.getTable()))
                .anyMatch(pe -> DbIdentifierHelper.compareIdentifier(pe.getTable(), tableName) && pe != entity);
    }
}
