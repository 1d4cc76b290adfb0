package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import java.net.URLConnection;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import java.net.HttpURLConnection;
import org.json.JSONObject;
import java.net.URL;
import java.util.logging.Logger;

public class DCCommonUtil {

    private static Logger logger = Logger.getLogger(DCCommonUtil.class.getName());


    private static DCCommonUtil instance = null;

    public static synchronized DCCommonUtil getInstance() {
        if (instance == null) {
            instance = new DCCommonUtil();
        }
        return instance;
    }

    // The endpoint management server is in use when it is integrated (its URL) and the plugin mode is on.
    public boolean isDCSeverAndPluginEnabled() throws Exception {
        return IntegrationUtil.getInstance().isMEAppIntegrated(DCAPIChannel.APP_NAME) && Boolean.parseBoolean(DCUtil.getDCPluginOption());
    }

    // The plugin servlet of the endpoint management server (its URL as the integration keeps it).
    public String getDCPluginServletURL() throws Exception {
        return DCAPIChannel.getInstance().getDCBaseURL() + "/DCPluginServlet";
    }

    // The servlet URL with the request's id.
    public String getServletURL(String servletUrl, Long requestId, boolean forCustomer) throws Exception {
        return servletUrl + (servletUrl.contains("?") ? "&" : "?") + "requestID=" + requestId;
    }

    // The build of the endpoint management server, as its ping answers it ({"build_number": ...}); 0 when not given.
    public int getDCBuildNumber() throws Exception {
        String ping = CommonUtil.getInstance().getResponseObjectFromURL(DCAPIChannel.getInstance().getDCBaseURL() + "/DCRequestServlet?action=ping", "GET", "");
        return new JSONObject(ping).optInt("build_number");
    }

    public String setDCRequestBody(String requestId, String resourceId) throws Exception {
        return new JSONObject().put("request_id", requestId).put("resource_id", resourceId).toString();
    }

    // A connection to the URL (POSTing the body when there is one).
    public URLConnection createSDPURLConnection(String url, String charset, boolean doOutput, boolean doInput, boolean noCaches, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(doOutput);
        connection.setDoInput(doInput);
        connection.setUseCaches(!noCaches);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept-Charset", charset);
        if (doOutput) {
            connection.setRequestMethod("POST");
            if (body != null && body.length() > 0) {
                connection.getOutputStream().write(body.getBytes(charset));
            }
        }
        return connection;
    }

    // Without an MSP licence no account restricts the lists.
    public Criteria getAccountCrit(Criteria criteria, Long requestId) {
        return criteria;
    }

    public boolean needMspCheck(Long requestId, Long workstationId) {
        return ServiceDeskUtil.isMSPLicense();
    }

    public SelectQueryImpl getUserListquery(SelectQueryImpl query) {
        return query;
    }

    public SelectQueryImpl getWorkstationListQuery(SelectQueryImpl query) {
        return query;
    }

    // The account of the request.
    public String getAccountName(String requestId) throws Exception {
        return MSPFactory.getAccountUtil().getAccountName(MSPFactory.getMSPDeskUtil().getWOAccountId(Long.valueOf(requestId)));
    }

    // The status the page shows for the remote-control status the endpoint server gives for a
    // computer: computerisnotlive, computernotavailable, Customer_ID_isnotassociated,
    // auth_failed, server_down, success; any other is shown as it came.
    public String getSDPStatus(String dcStatus) throws Exception {
        if (dcStatus == null) {
            return "computernotavailable";
        }
        String status = dcStatus.trim().toLowerCase().replace(" ", "").replace("-", "_");
        if (status.contains("customer") || status.contains("notassociated") || status.contains("not_associated")) {
            return "Customer_ID_isnotassociated";
        } else if (status.contains("notlive") || status.contains("not_live") || status.contains("offline") || status.contains("down") && status.contains("computer")) {
            return "computerisnotlive";
        } else if (status.contains("user")) {
            // the technician unknown to the endpoint server (adminusernot available, usernot available)
            return dcStatus;
        } else if (status.contains("notavailable") || status.contains("not_available") || status.contains("notfound") || status.contains("not_found")) {
            return "computernotavailable";
        } else if (status.contains("auth") || status.contains("apikey") || status.contains("api_key")) {
            return "auth_failed";
        } else if (status.contains("server") && (status.contains("down") || status.contains("unreachable"))) {
            return "server_down";
        } else if (status.equals("success") || status.equals("live") || status.equals("online") || status.equals("ok")) {
            return "success";
        }
        return dcStatus;
    }
}
