/*
 * Builds and compares org.json data. createJSONFile wraps an entity, its diff and its old data in
 * one object and writes it to a new UTF-8 file. findDiffJSONObject walks the union of keys of two
 * objects. It recurses into nested objects and hands arrays to valuesEqual, which reuses
 * findDiffJSONArray. findDiffJSONArray in turn tests membership through containsObject, which can
 * compare by one key through jsonObjectEquals. The singleton holds no state between calls.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private static Logger logger = Logger.getLogger(JSONUtil.class.getName());

    private static JSONUtil instance = null;

    public static synchronized JSONUtil getInstance() {
        if (instance == null) {
            instance = new JSONUtil();
        }
        return instance;
    }

    /**
     * Writes the entity, its diff and its old data (as "request", "diff", "old_data", with the
     * additional properties beside them) to a file of its own and returns the file's path.
     */
    public String createJSONFile(String entityId, JSONObject entityJSON, JSONObject diffJSON, JSONObject oldDataJSON, HashMap additionalProps) throws Exception {
        JSONObject complete = new JSONObject();
        // org.json's put removes the key when given null, so a null argument leaves its key out.
        // An additional property of that name can then take the place of the missing key.
        complete.put("request", entityJSON);
        complete.put("diff", diffJSON);
        complete.put("old_data", oldDataJSON);
        if (additionalProps != null) {
            for (Object entry : additionalProps.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                // Additional properties never override the three fixed keys, and entries with a
                // null key are skipped.
                if (e.getKey() != null && !complete.has(e.getKey().toString())) {
                    complete.put(e.getKey().toString(), e.getValue());
                }
            }
        }
        // The folder sits under the server.home system property, or under the temp directory when
        // that property is unset, and is created on first use.
        String home = System.getProperty("server.home", System.getProperty("java.io.tmpdir"));
        File dir = new File(home + File.separator + "ExternalActionJSON");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("Cannot create the folder " + dir.getAbsolutePath());
        }
        // The name joins the entity id, the current milliseconds and the thread id, for example
        // 42_1700000000000_17.json.
        File file = new File(dir, entityId + "_" + System.currentTimeMillis() + "_" + Thread.currentThread().getId() + ".json");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(complete.toString());
        }
        logger.log(Level.FINE, "JSON file written: {0}", file.getAbsolutePath());
        // The file is not removed here: the caller gets the absolute path and decides what becomes
        // of the file.
        return file.getAbsolutePath();
    }

    /**
     * The objects of the new array missing from the old one ("added") and those of the old array
     * missing from the new one ("deleted"); with compareByKeyOnly, two objects are the same when
     * their comparison key values match, otherwise when they are wholly alike.
     */
    public HashMap<String, JSONArray> findDiffJSONArray(JSONArray oldArray, JSONArray newArray, String comparisonKey, boolean compareByKeyOnly) throws JSONException {
        HashMap<String, JSONArray> diff = new HashMap<String, JSONArray>();
        JSONArray added = new JSONArray();
        JSONArray deleted = new JSONArray();
        // Null arrays count as empty, so with a null old array every new element is "added".
        oldArray = oldArray == null ? new JSONArray() : oldArray;
        newArray = newArray == null ? new JSONArray() : newArray;
        // Only membership is tested, not how often an element occurs. For example, old [a] and new
        // [a, a] give no added entries. Order does not matter either.
        for (int i = 0; i < newArray.length(); i++) {
            if (!containsObject(oldArray, newArray.get(i), comparisonKey, compareByKeyOnly)) {
                added.put(newArray.get(i));
            }
        }
        for (int i = 0; i < oldArray.length(); i++) {
            if (!containsObject(newArray, oldArray.get(i), comparisonKey, compareByKeyOnly)) {
                deleted.put(oldArray.get(i));
            }
        }
        diff.put("added", added);
        diff.put("deleted", deleted);
        return diff;
    }

    private boolean containsObject(JSONArray array, Object value, String comparisonKey, boolean compareByKeyOnly) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            // Two objects match by key value or by similar(). Any other pair, including an object
            // against a non-object, matches by string form, so 1 and "1" count as equal.
            if (item instanceof JSONObject && value instanceof JSONObject) {
                if (compareByKeyOnly ? jsonObjectEquals((JSONObject) item, (JSONObject) value, comparisonKey, null) : ((JSONObject) item).similar(value)) {
                    return true;
                }
            } else if (String.valueOf(item).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    /** The keys whose values differ: their old values under "old", their new values under "new". */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) throws JSONException {
        return findDiffJSONObject(oldJSON, newJSON, null);
    }

    /**
     * As findDiffJSONObject, going into nested objects; arrays of objects are compared by the
     * values of the comparison key when one is given.
     */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonKey) throws JSONException {
        // A null argument counts as an empty object, so with a null old object every key of the
        // new one lands under "new".
        oldJSON = oldJSON == null ? new JSONObject() : oldJSON;
        newJSON = newJSON == null ? new JSONObject() : newJSON;
        JSONObject oldDiff = new JSONObject();
        JSONObject newDiff = new JSONObject();
        Set<String> keys = new HashSet<String>(oldJSON.keySet());
        keys.addAll(newJSON.keySet());
        for (String key : keys) {
            Object oldValue = oldJSON.opt(key);
            Object newValue = newJSON.opt(key);
            if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
                JSONObject inner = findDiffJSONObject((JSONObject) oldValue, (JSONObject) newValue, comparisonKey);
                // A nested object is recorded only when something inside it differs. The key then
                // appears on both sides, even if one side's inner object is empty.
                if (inner.getJSONObject("new").length() > 0 || inner.getJSONObject("old").length() > 0) {
                    oldDiff.put(key, inner.getJSONObject("old"));
                    newDiff.put(key, inner.getJSONObject("new"));
                }
            } else if (!valuesEqual(oldValue, newValue, comparisonKey)) {
                // A key missing on one side is left out of that side. For example, old {"a":1} and
                // new {"a":2,"b":3} give old {"a":1} and new {"a":2,"b":3}.
                if (oldValue != null) {
                    oldDiff.put(key, oldValue);
                }
                if (newValue != null) {
                    newDiff.put(key, newValue);
                }
            }
        }
        JSONObject diff = new JSONObject();
        diff.put("old", oldDiff);
        diff.put("new", newDiff);
        return diff;
    }

    private boolean valuesEqual(Object oldValue, Object newValue, String comparisonKey) throws JSONException {
        // A value missing on one side differs from anything except another missing value.
        if (oldValue == null || newValue == null) {
            return oldValue == newValue;
        }
        if (oldValue instanceof JSONArray && newValue instanceof JSONArray) {
            JSONArray oldArray = (JSONArray) oldValue;
            JSONArray newArray = (JSONArray) newValue;
            // Arrays of different length differ at once. Arrays of the same length are compared as
            // sets, by key value when a key is given. For example, with key "id",
            // [{"id":1,"x":"a"}] equals [{"id":1,"x":"b"}], and without a key they differ.
            if (oldArray.length() != newArray.length()) {
                return false;
            }
            HashMap<String, JSONArray> diff = findDiffJSONArray(oldArray, newArray, comparisonKey, comparisonKey != null);
            return diff.get("added").length() == 0 && diff.get("deleted").length() == 0;
        }
        if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
            return ((JSONObject) oldValue).similar(newValue);
        }
        // Scalars compare by string form, so 1 and "1" are equal but 1 and 1.0 are not, because
        // "1" differs from "1.0".
        return String.valueOf(oldValue).equals(String.valueOf(newValue));
    }

    public static boolean isJSONObjectString(String value) {
        if (value == null) {
            return false;
        }
        try {
            // True only for text that parses as an object: array text such as "[1]" or plain text
            // gives false.
            new JSONObject(value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * With a comparison key, two objects are equal when their values of the key are; without one,
     * when all their keys are, leaving out the keys named in ignoreKeys (a collection or null).
     */
    public boolean jsonObjectEquals(JSONObject first, JSONObject second, String comparisonKey, Object ignoreKeys) {
        if (first == null || second == null) {
            return first == second;
        }
        if (comparisonKey != null) {
            // In key mode both objects must carry the key. If either lacks it, the result is
            // false, even when both lack it.
            return first.has(comparisonKey) && second.has(comparisonKey) && String.valueOf(first.opt(comparisonKey)).equals(String.valueOf(second.opt(comparisonKey)));
        }
        Set<String> keys = new HashSet<String>(first.keySet());
        keys.addAll(second.keySet());
        // ignoreKeys of any type other than a Collection is ignored, so every key is compared.
        if (ignoreKeys instanceof Collection) {
            for (Object key : (Collection) ignoreKeys) {
                keys.remove(String.valueOf(key));
            }
        }
        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
            String key = it.next();
            Object a = first.opt(key);
            Object b = second.opt(key);
            // A key present in only one object makes the objects unequal.
            if (a == null || b == null) {
                if (a != b) {
                    return false;
                }
            } else if (a instanceof JSONObject ? !((JSONObject) a).similar(b) : a instanceof JSONArray ? !((JSONArray) a).similar(b) : !String.valueOf(a).equals(String.valueOf(b))) {
                return false;
            }
        }
        return true;
    }
}
