/*
 * Checks that the remind-later flag in the scope returned by ZIAAPIUtil.getZiaSuggestionScope
 * belongs to one user. With administrator credentials loaded, an entry for user 3 leaves
 * isSetRemindLater false, while an entry for user 2 sets it, along with canDoSuggestion. The scope
 * helper builds a zia_action bean for the request's template prediction and passes true to the
 * scope call.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZIAAPIUtilTest {

    private static JSONObject scope(long woId) throws Exception {
        SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
        entity.setWorkOrder(woId);
        entity.setActionName("templateprediction");
        return ZIAAPIUtil.getZiaSuggestionScope(entity, true).getZiaScope();
    }

    @Test
    void remindLaterIsInTheScopeOfTheUserWhoSetIt() throws Exception {
        TestServer.port();
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia remind later")
                .put("requester", new JSONObject().put("id", 3)).put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            // Read before any entry, so the false after user 3's entry can only mean that entry is
            // not counted for this user.
            assertFalse(scope(woId).getBoolean("isSetRemindLater"));
            AIUtil.updateRemaindLaterCache(woId, 3L);
            assertFalse(scope(woId).getBoolean("isSetRemindLater"));
            AIUtil.updateRemaindLaterCache(woId, 2L);
            JSONObject scope = scope(woId);
            assertTrue(scope.getBoolean("isSetRemindLater"), scope.toString());
            assertTrue(scope.getBoolean("canDoSuggestion"), scope.toString());
        } finally {
            AuthUtil.flushCredentials();
        }
    }
}
