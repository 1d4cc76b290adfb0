/*
 * Names the four CRUD operations with their API word and HTTP method, and looks one up from
 * either.
 */
package com.calvodex.sdpod.v3api;

/**
 * The four operations of the v3 API; the HTTP method of a call maps to one of them.
 */
public enum EntityOperation {
    GET("get", "GET"), ADD("add", "POST"), UPDATE("edit", "PUT"), DELETE("delete", "DELETE");

    private String name;
    private String httpMethod;

    EntityOperation(String name, String httpMethod) {
        this.name = name;
        this.httpMethod = httpMethod;
    }

    public String getName() {
        return name;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public static EntityOperation getOperationForMethod(String method) {
        for (EntityOperation op : values()) {
            // Case is ignored, so "post" gives ADD; a method with no match, or null, gives null.
            if (op.httpMethod.equalsIgnoreCase(method)) {
                return op;
            }
        }
        return null;
    }

    public static EntityOperation getOperation(String name) {
        for (EntityOperation op : values()) {
            // Accepts the API word or the constant's name, so both "edit" and "UPDATE" give
            // UPDATE; no match gives null.
            if (op.name.equalsIgnoreCase(name) || op.name().equalsIgnoreCase(name)) {
                return op;
            }
        }
        return null;
    }
}
