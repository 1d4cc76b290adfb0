/*
 * Keeps per-thread state for v3 API calls: a stack of APIRequest objects and the client's IP.
 * setAPIrequest pushes and removeAPIRequest pops, so the innermost call is the one seen by
 * getAPIRequest, getNavigationInfo, getURIContext and getLoggedInUserId. Each push needs a
 * matching remove on the same thread; otherwise a later call on a reused thread sees the leftover
 * request.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The API call being handled on this thread. Internal calls made while handling one are pushed
 * on top of it and popped when they end.
 */
public class APIContext {

    private static Logger logger = Logger.getLogger(APIContext.class.getName());

    /**
     * withInitial gives each thread its own empty ArrayDeque on first use, so peek returns null
     * when no call is active instead of failing.
     */
    private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<String> CLIENT_IP = new ThreadLocal<String>();

    public static APIRequest getAPIRequest() {
        return REQUESTS.get().peek();
    }

    public static void setAPIrequest(APIRequest request) {
        REQUESTS.get().push(request);
    }

    public static void removeAPIRequest() {
        Deque<APIRequest> stack = REQUESTS.get();
        // Popping an empty ArrayDeque throws NoSuchElementException, so an extra remove is
        // ignored.
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    public static NavigationInfo getNavigationInfo() {
        APIRequest request = getAPIRequest();
        return request == null ? null : request.navigationInfo;
    }

    public static URIParseResult getURIContext() {
        APIRequest request = getAPIRequest();
        if (request == null) {
            return null;
        }
        // A new result is built on each call, so callers who change it do not alter the request,
        // though the objects its fields point to are shared.
        URIParseResult result = new URIParseResult();
        result.entity = request.entity;
        result.entityId = request.entityId;
        result.navigationInfo = request.navigationInfo;
        result.convenienceOperationName = request.convenienceOperationName;
        result.convenienceOperationParam = request.convenienceOperationParam;
        result.firstTokenInPath = request.firstTokenInPath;
        result.reqPath = request.reqPath;
        return result;
    }

    /** The caller of the current API call, else the user signed in on this thread. */
    public static Long getLoggedInUserId() {
        APIRequest request = getAPIRequest();
        // The request's user wins, so an internal call made for a given user acts as that user;
        // any failure to read the credential is logged and yields null.
        if (request != null && request.userId != null) {
            return request.userId;
        }
        try {
            Credential cred = AuthUtil.getUserCredential();
            return cred == null ? null : cred.getUserId();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the signed-in user", e);
            return null;
        }
    }

    public static String getClientIP() {
        return CLIENT_IP.get();
    }

    public static void setClientIP(String ip) {
        // Null removes the thread's entry rather than storing null in it.
        if (ip == null) {
            CLIENT_IP.remove();
        } else {
            CLIENT_IP.set(ip);
        }
    }
}
