/*
 * Static look-ups that filter an entity's field list by flags from each field's definition, each
 * filter returning a new list in the entity's own field order, plus a search for the field that
 * links two entities. Only getFieldByName and getRelationshipField accept a null entity and answer
 * null; the other methods call into the entity directly, so they need a non-null one.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Look-ups over an entity's fields.
 */
public class EntityFields {

    private static Logger logger = Logger.getLogger(EntityFields.class.getName());

    public static Field getFieldByName(Entity entity, String name) {
        return entity == null ? null : entity.getFieldByName(name);
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        return entity.getFieldMap();
    }

    public static List<Field> getFields(Entity entity) {
        // Copies into a new ArrayList, so callers can add or remove entries without changing the
        // entity's own list.
        return new ArrayList<Field>(entity.getFields());
    }

    public static List<Field> getPartialFields(Entity entity) {
        List<Field> partial = new ArrayList<Field>();
        for (Field f : entity.getFields()) {
            if (f.isPartialField()) {
                partial.add(f);
            }
        }
        return partial;
    }

    public static List<Field> getDefaultFieldsForListView(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : entity.getFields()) {
            // A field flagged for the list view (the flag defaults to true) is still left out if
            // it is a child entity or internal.
            if (f.isDefaultFieldInListView() && !f.isChildEntity() && !f.isInternal()) {
                list.add(f);
            }
        }
        return list;
    }

    public static List<Field> getHtmlFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : entity.getFields()) {
            if (f.isHtml()) {
                list.add(f);
            }
        }
        return list;
    }

    public static boolean hasHtmlFields(Entity entity) {
        // Builds the whole HTML field list only to test whether it is empty.
        return !getHtmlFields(entity).isEmpty();
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : entity.getFields()) {
            if (f.isUDFFieldHolder()) {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * The field of the parent entity under which the child entity is reached, or the child's
     * field referring to the parent.
     */
    public static Field getRelationshipField(Entity child, Entity parent) {
        if (child == null || parent == null) {
            return null;
        }
        // First pass: a child field of the parent whose referenced entity the child descends from.
        for (Field f : parent.getFields()) {
            if (f.isChildEntity() && f.getRefEntity() != null && child.isDescendantOf(f.getRefEntity())) {
                return f;
            }
        }
        // Second pass, only if the first found nothing: a child field of the parent whose
        // referenced entity descends from the child.
        for (Field f : parent.getFields()) {
            if (f.isChildEntity() && f.getRefEntity() != null && f.getRefEntity().isDescendantOf(child)) {
                return f;
            }
        }
        // Last pass looks at the child's own fields, and any reference field counts here, not just
        // child ones.
        for (Field f : child.getFields()) {
            if (f.getRefEntity() != null && parent.isDescendantOf(f.getRefEntity())) {
                return f;
            }
        }
        // Null when no pass matches.
        return null;
    }
}
