package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.util.Map;
import org.json.JSONObject;

/**
 * The notifications of a help desk: the links its notifications carry to a request.
 */
public interface NotificationUtilInterface {

    // The link to the request in the portal.
    default String getRequestLinkForNotifcaiton(String baseUrl, Long woId, Long portalId) {
        String url = baseUrl + "/WorkOrder.do?woMode=viewWO&woID=" + woId;
        return portalId == null ? url : url + "&PORTALID=" + portalId;
    }

    // Keeps the parameters of a close-request link under an encrypted-URL id of the request and
    // gives the link's key.
    default String addCloseRequestLink(Long woId, Map params) throws Exception {
        DataObject urlDO = DataAccess.constructDataObject();
        Row urlRow = new Row("EncryptedURL");
        urlRow.set("PARAMS", new JSONObject(params).toString());
        urlRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
        urlDO.addRow(urlRow);
        urlDO = DataAccess.add(urlDO);
        Long urlId = (Long) urlDO.getFirstValue("EncryptedURL", "URLID");
        UpdateQueryImpl update = new UpdateQueryImpl("WorkOrder");
        update.setUpdateColumn("ENCRYPTEDURLID", urlId);
        update.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        DataAccess.update(update);
        return SecurityUtil.getInstance().getEncodeKey(urlId);
    }
}
