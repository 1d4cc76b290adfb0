/*
 * Checks which workflow events the request event factory derives from the request data before and
 * after a change, the entity operation and an optional convenience operation. The helper builds a
 * factory for the request module and asks it for the default custom-trigger events. The single
 * test feeds it five combinations and compares each returned event list.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestWorkFlowEventFactoryTest {

    /**
     * Builds a new factory for the "request" module on each call and unwraps the Optional result
     * with get(), so an empty result fails the test with NoSuchElementException instead of being
     * compared as an empty list.
     */
    private static List<WorkFlowEvent> events(RequestDOHolder bindings, EntityOperation operation, String convenienceOperation) throws Exception {
        TestServer.port();
        return new RequestWorkFlowEventFactory("request").getDefaultWorkFlowEventsForOperation(bindings, operation, convenienceOperation, WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, Optional.empty()).get();
    }

    @Test
    void requestOperationsGiveTheirTriggerEvents() throws Exception {
        TestServer.port();
        JSONObject incident = new JSONObject().put("subject", "VPN down").put("is_service_request", false);
        JSONObject service = new JSONObject().put("subject", "VPN down").put("is_service_request", true);
        Entity request = Entity.getByName("request");
        // The same data before and after, on UPDATE with no convenience operation, gives only
        // EDITED.
        assertEquals(List.of(RequestWorkFlowEvent.EDITED), events(new RequestDOHolder(request, incident, incident), EntityOperation.UPDATE, null));
        // an incident turned into a service request runs the rules for a new request
        assertEquals(List.of(RequestWorkFlowEvent.CREATED), events(new RequestDOHolder(request, incident, service), EntityOperation.UPDATE, null));
        // A convenience operation decides the event even when the data is unchanged:
        // "restore_from_trash" on UPDATE yields RESTORE_FROM_TRASH, not EDITED.
        assertEquals(List.of(RequestWorkFlowEvent.RESTORE_FROM_TRASH), events(new RequestDOHolder(request, incident, incident), EntityOperation.UPDATE, "restore_from_trash"));
        // DELETE passes null as the after data; "move_to_trash" turns it into MOVED_TO_TRASH,
        // while a null convenience operation on the next line gives DELETED.
        assertEquals(List.of(RequestWorkFlowEvent.MOVED_TO_TRASH), events(new RequestDOHolder(request, incident, null), EntityOperation.DELETE, "move_to_trash"));
        assertEquals(List.of(RequestWorkFlowEvent.DELETED), events(new RequestDOHolder(request, incident, null), EntityOperation.DELETE, null));
    }
}
