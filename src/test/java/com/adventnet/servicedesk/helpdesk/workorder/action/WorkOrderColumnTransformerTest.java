package com.adventnet.servicedesk.helpdesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorkOrderColumnTransformerTest {

    @Test
    void dueTimeIsNearAfterSeventyPercentOfTheSpan() {
        WorkOrderColumnTransformer transformer = new WorkOrderColumnTransformer();
        assertTrue(transformer.isNearByDueByTime(1000000L, 0L, 800000L));
        assertFalse(transformer.isNearByDueByTime(1000000L, 0L, 700000L));
    }
}
