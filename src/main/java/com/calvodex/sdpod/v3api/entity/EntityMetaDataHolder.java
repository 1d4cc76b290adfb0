/*
 * Reads the entity definitions file once, on the first call of any getter, and builds three maps
 * from it: entities by name, entities by plural path, and parent name to the names of the entities
 * that extend it. Every getter calls the synchronized load first, and load returns at once after
 * the first run, so the file is read at most once. A missing file or a read error is logged, and
 * the maps keep whatever was built before it; load is not retried.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the entity definitions read once from conf/v3api-entities.json on the class path.
 */
public class EntityMetaDataHolder {

    private static Logger logger = Logger.getLogger(EntityMetaDataHolder.class.getName());

    private static final String DEFINITIONS_FILE = "conf/v3api-entities.json";

    private static Map<String, Entity> entities;
    private static Map<String, Entity> entitiesByPath;
    private static Map<String, List<String>> hierarchyMap;

    /**
     * The entities map also serves as the loaded flag. It is assigned last, so by the time it is
     * non-null the other two maps are already set.
     */
    private static synchronized void load() {
        if (entities != null) {
            return;
        }
        // Insertion order follows the file, so getEntities iterates in definition order and each
        // hierarchy list follows that order too.
        Map<String, Entity> byName = new LinkedHashMap<String, Entity>();
        Map<String, Entity> byPath = new HashMap<String, Entity>();
        Map<String, List<String>> hierarchy = new HashMap<String, List<String>>();
        try (InputStream in = EntityMetaDataHolder.class.getClassLoader().getResourceAsStream(DEFINITIONS_FILE)) {
            if (in == null) {
                logger.log(Level.SEVERE, "Entity definitions {0} not found", DEFINITIONS_FILE);
            } else {
                JSONObject conf = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                JSONArray defs = conf.getJSONArray("entities");
                for (int i = 0; i < defs.length(); i++) {
                    Entity entity = new Entity(defs.getJSONObject(i));
                    byName.put(entity.getName(), entity);
                    // a path shared by several entities (e.g. /tasks) is the top-level one's: the
                    // entity named as the path's singular, else the first defined
                    if (!byPath.containsKey(entity.getPluralName()) || (entity.getName() + "s").equals(entity.getPluralName())) {
                        // For example, if "request_task" (plural "tasks") is defined before
                        // "task", it is stored first and "task" then replaces it; a later third
                        // "tasks" entity that is not named "task" does not.
                        byPath.put(entity.getPluralName(), entity);
                    }
                }
                // Runs as a second pass over all entities, so a parent may be defined after its
                // children. The parent name is not checked against the defined entities.
                for (Entity entity : byName.values()) {
                    String parent = entity.getDefinition().optString("extends", null);
                    if (parent != null) {
                        hierarchy.computeIfAbsent(parent, k -> new ArrayList<String>()).add(entity.getName());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves partial maps behind. These are kept for good, because entities is
            // still assigned below.
            logger.log(Level.SEVERE, "Cannot read entity definitions", e);
        }
        entitiesByPath = byPath;
        hierarchyMap = hierarchy;
        // Assigned last because a non-null value here means loading is done.
        entities = byName;
    }

    public static Entity getEntity(String name) {
        load();
        return name == null ? null : entities.get(name);
    }

    public static Entity getEntityByPath(String path) {
        load();
        if (path == null) {
            return null;
        }
        // Strips one leading slash, so "/requests" and "requests" both match. A nested path such
        // as "/requests/1/notes" matches nothing.
        return entitiesByPath.get(path.startsWith("/") ? path.substring(1) : path);
    }

    public static Map<String, Entity> getEntities() {
        load();
        // Returns the held map itself, not a copy.
        return entities;
    }

    /** Entity name to the names of the entities that extend it. */
    public static Map<String, List<String>> getHierarchyMap() {
        load();
        return hierarchyMap;
    }
}
