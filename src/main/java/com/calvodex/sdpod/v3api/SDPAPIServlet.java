/*
 * Handles each /api/v3 request. The HTTP method picks the operation, the path is parsed into
 * entity, id and navigation, and input_data with the remaining parameters becomes an InputData. An
 * APIRequest built from these goes to the entity's handler, which leaves its result on the
 * request; the servlet strips internal fields and writes the result JSON with a status drawn from
 * the outcome. Failures before or during handling are written as a body holding only
 * response_status, and the client IP set on APIContext is cleared in finally whatever the outcome.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 API at /api/v3/*: METHOD /api/v3/{plural}[/{id}[/{child plural}[/{id}]]][/{convenience
 * operation}] with input_data (a parameter, or the body) becomes an APIRequest run by the
 * entity's handler; the response is the JSON the handler built, with its response_status.
 */
public class SDPAPIServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(SDPAPIServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // An HTTP method with no operation is refused with 4007 and 405 before any context is set.
        EntityOperation operation = EntityOperation.getOperationForMethod(request.getMethod());
        if (operation == null) {
            writeError(response, new SDPAPIException(4007), HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        String path = request.getPathInfo();
        APIContext.setClientIP(SDPAPIUtil.getClientIP(request));
        try {
            Long userId = APIContext.getLoggedInUserId();
            // No logged-in user gives 401 here, though a thrown 4002 maps to 403 below.
            if (userId == null) {
                writeError(response, new SDPAPIException(4002), HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            URIParseResult uri = URIParseResult.parse(path);
            JSONObject input = getInputData(request);
            Map<String, String[]> params = new HashMap<String, String[]>(request.getParameterMap());
            // The request's parameter map cannot be changed, so it is copied; removing input_data
            // leaves only the extra parameters.
            params.remove("input_data");
            InputData inputData = new InputData(uri.entity, input, uri.entityId, params);
            APIRequest apiRequest = APIRequest.getInstance(inputData, uri.navigationInfo, false, operation, true, userId);
            apiRequest.entityId = uri.entityId;
            apiRequest.convenienceOperationName = uri.convenienceOperationName;
            apiRequest.convenienceOperationParam = uri.convenienceOperationParam;
            apiRequest.firstTokenInPath = uri.firstTokenInPath;
            apiRequest.reqPath = path;
            apiRequest.httpRequest = request;
            apiRequest.isInternalReq = false;
            apiRequest.setTransientValue("fromWebClient", Boolean.valueOf(request.getHeader("X-Requested-With") != null));
            uri.entity.getHandlerInstance().handleAPICall(apiRequest);
            // A handler that set no result gets one built from its entity responses.
            APIResult result = apiRequest.result != null ? apiRequest.result : new APIResult(apiRequest.er);
            result.removeInternalFields(uri.entity);
            SDPAPIUtil.writeResponse(response, result.getResultJSON(operation).toString(), "application/json", getHttpStatus(result, operation));
        } catch (SDPAPIException e) {
            // Errors thrown while parsing the path or input, or while handling, keep their code,
            // which picks the HTTP status.
            writeError(response, e, getHttpStatus(e.getErrorCode()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "API call failed: " + request.getMethod() + " " + path, e);
            writeError(response, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // Reset so the IP of this call does not outlive it.
            APIContext.setClientIP(null);
        }
    }

    /**
     * input_data from the parameter, else from the body (JSON, or a form body holding input_data);
     * a multipart body gives it as a part, its files are read by the upload operation.
     */
    public static JSONObject getInputData(HttpServletRequest request) throws IOException, SDPAPIException {
        String data = request.getParameter("input_data");
        boolean multipart = request.getContentType() != null && request.getContentType().startsWith("multipart/");
        // GET and multipart requests never read the body; the multipart body is left for the
        // upload operation.
        if (data == null && !"GET".equals(request.getMethod()) && !multipart) {
            StringBuilder body = new StringBuilder();
            BufferedReader reader = request.getReader();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            data = body.toString().trim();
            // A form-encoded body is decoded by hand, e.g. input_data=%7B%7D becomes {}.
            if (data.startsWith("input_data=")) {
                data = URLDecoder.decode(data.substring("input_data=".length()), StandardCharsets.UTF_8.name());
            }
        }
        // No input, or a blank body, counts as an empty object rather than an error.
        if (data == null || data.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            // Text that is not a JSON object fails with 4000 on input_data.
            throw new SDPAPIException(4000, "input_data");
        }
    }

    private int getHttpStatus(APIResult result, EntityOperation operation) {
        if (result.isAPICallSuccessfull()) {
            // A successful add returns 201, and every other success 200.
            return operation == EntityOperation.ADD ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK;
        }
        // The first FAILED message found decides the status; if there is none the result is 400.
        if (result.er != null && result.er.getMessages() != null) {
            for (EntityMessages em : result.er.getMessages()) {
                for (Message msg : em.getMessages()) {
                    if (msg.getType() == MessageType.FAILED) {
                        return getHttpStatus(msg.getErrorCode());
                    }
                }
            }
        }
        return HttpServletResponse.SC_BAD_REQUEST;
    }

    private int getHttpStatus(int errorCode) {
        // e.g. 4007 becomes 404, while 4001 or 4012 fall to the default 400.
        switch (errorCode) {
            case 4002:
                return HttpServletResponse.SC_FORBIDDEN;
            case 4004:
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            case 4007:
                return HttpServletResponse.SC_NOT_FOUND;
            default:
                return HttpServletResponse.SC_BAD_REQUEST;
        }
    }

    private void writeError(HttpServletResponse response, Exception e, int status) throws IOException {
        EntityMessages em = new EntityMessages();
        // Any exception goes through addFailure, so the body holds only response_status.
        em.addFailure(e);
        JSONObject result = new JSONObject().put("response_status", em.getResponseStatus());
        SDPAPIUtil.writeResponse(response, result.toString(), "application/json", status);
    }
}
