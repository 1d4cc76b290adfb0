/*
 * Splits a v3 API path into tokens and walks them from the first entity, keeping the current
 * entity and id. An id attaches to the current entity. A child token after an id steps into the
 * child and chains a NavigationInfo to the parent. A token followed by allowed_values moves to the
 * field's referred entity, and anything else ends the walk as a convenience operation.
 * getNavigationInfo walks the same tokens more leniently and returns only the chain.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A v3 API path taken apart: {plural}[/{id}[/{child}[/{id}]]][/{convenience operation}[/{param}]].
 */
public class URIParseResult {

    private static Logger logger = Logger.getLogger(URIParseResult.class.getName());

    public Entity entity;
    public Long entityId;
    public NavigationInfo navigationInfo;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public String firstTokenInPath;
    public String reqPath;

    /**
     * Example: "/api/v3/requests/5/notes?x=1" gives [requests, 5, notes]. The query string is cut
     * off, and empty pieces from leading, trailing or doubled slashes are dropped.
     */
    static List<String> tokenize(String path) {
        List<String> tokens = new ArrayList<String>();
        if (path == null) {
            return tokens;
        }
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        for (String t : path.split("/")) {
            if (!t.isEmpty()) {
                tokens.add(t);
            }
        }
        // drop an /api/v3 prefix
        if (tokens.size() >= 2 && "api".equals(tokens.get(0)) && "v3".equals(tokens.get(1))) {
            tokens = tokens.subList(2, tokens.size());
        }
        return tokens;
    }

    static boolean isId(String token) {
        // A run of up to 19 digits counts as an id, 19 being the digit count of Long.MAX_VALUE.
        // Longer runs are treated as names.
        if (token.isEmpty() || token.length() > 19) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            if (!Character.isDigit(token.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean isAllowedValuesOperation(String token) {
        return "allowed_values".equals(token);
    }

    /** Finds the field of the entity reached by a path token: its name, or the plural of the entity it refers to. */
    static Field getFieldForToken(Entity entity, String token) {
        // A field name match wins over the plural-name search, and the first child field whose
        // referred entity has this plural is used.
        Field f = entity.getFieldByName(token);
        if (f != null) {
            return f;
        }
        for (Field field : entity.getFields()) {
            Entity ref = field.getRefEntity();
            if (field.isChildEntity() && ref != null && ref.getPluralName().equals(token)) {
                return field;
            }
        }
        return null;
    }

    public static URIParseResult parse(String path) throws SDPAPIException {
        List<String> tokens = tokenize(path);
        // An empty path and, just below, an unknown first token both give error 4007.
        if (tokens.isEmpty()) {
            throw new SDPAPIException(4007);
        }
        URIParseResult result = new URIParseResult();
        result.reqPath = path;
        result.firstTokenInPath = tokens.get(0);
        Entity current = Entity.getByPath(tokens.get(0));
        if (current == null) {
            throw new SDPAPIException(4007);
        }
        Long currentId = null;
        NavigationInfo nav = null;
        int i = 1;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            if (isId(token)) {
                // Two ids in a row, e.g. /requests/5/6, are rejected.
                if (currentId != null) {
                    throw new SDPAPIException(4007);
                }
                currentId = Long.valueOf(token);
                i++;
                continue;
            }
            // Example: /requests/status/allowed_values takes the status field of requests, moves
            // to its referred entity and stops with operation allowed_values and no id. No
            // preceding id is needed for this branch.
            if (i + 1 < tokens.size() && isAllowedValuesOperation(tokens.get(i + 1))) {
                Field refField = getFieldForToken(current, token);
                if (refField != null && refField.getRefEntity() != null) {
                    // allowed values of a lookup field: the call goes to the entity it refers to
                    nav = new NavigationInfo(current, currentId, refField, nav);
                    current = refField.getRefEntity();
                    currentId = null;
                    result.convenienceOperationName = tokens.get(i + 1);
                    break;
                }
            }
            // Child entities are only reached after an id, so /requests/5/notes steps into notes
            // while /requests/notes makes notes a convenience operation.
            Field child = currentId == null ? null : getFieldForToken(current, token);
            if (child != null && child.isChildEntity() && child.getRefEntity() != null) {
                nav = new NavigationInfo(current, currentId, child, nav);
                current = child.getRefEntity();
                currentId = null;
                i++;
                continue;
            }
            // the rest is a convenience operation and its parameter
            result.convenienceOperationName = token;
            // All tokens after the operation are joined back with slashes: /requests/5/assign/a/b
            // gives operation assign and parameter a/b.
            if (i + 1 < tokens.size()) {
                StringBuilder param = new StringBuilder(tokens.get(i + 1));
                for (int j = i + 2; j < tokens.size(); j++) {
                    param.append('/').append(tokens.get(j));
                }
                result.convenienceOperationParam = param.toString();
            }
            break;
        }
        // For /requests/5/notes/7 the result is the notes entity with id 7 and a navigation link
        // to request 5.
        result.entity = current;
        result.entityId = currentId;
        result.navigationInfo = nav;
        return result;
    }

    /**
     * The navigation info a path names: the innermost parent, with the field of the last token
     * when the path ends in one (e.g. /requests/5/notes, /requests/status).
     */
    public static NavigationInfo getNavigationInfo(String path) {
        List<String> tokens = tokenize(path);
        if (tokens.isEmpty()) {
            return null;
        }
        Entity current = Entity.getByPath(tokens.get(0));
        if (current == null) {
            current = Entity.getByName(tokens.get(0));
        }
        if (current == null) {
            return null;
        }
        Long currentId = null;
        NavigationInfo nav = null;
        for (int i = 1; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (isId(token)) {
                currentId = Long.valueOf(token);
                continue;
            }
            Field field = current == null ? null : getFieldForToken(current, token);
            // Unlike parse, a repeated id overwrites the earlier one. An unmatched token still
            // adds a link with a null field, which leaves no entity for later tokens.
            nav = new NavigationInfo(current, currentId, field, nav);
            current = field == null ? null : field.getRefEntity();
            currentId = null;
        }
        if (currentId != null && current != null) {
            nav = new NavigationInfo(current, currentId, null, nav);
        }
        return nav;
    }
}
