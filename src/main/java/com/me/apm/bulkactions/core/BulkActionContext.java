package com.me.apm.bulkactions.core;

import com.me.apm.bulkactions.model.BulkActionState;
import com.me.apm.bulkactions.model.BulkActionStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One running bulk action: its entities, its state, the status of each probe taking part and the
 * live status that is pushed to the admin server.
 */
public class BulkActionContext {

    private final String actionId;
    private final List<Long> entityIds;
    private volatile BulkActionState currentState = BulkActionState.IN_PROGRESS;
    // Read by the timeout monitor's thread while callers update it
    private final Map<String, BulkActionStatus> probeStatusMap = new ConcurrentHashMap<>();
    private volatile BulkActionStatus liveStatus;

    /**
     * @param actionId  id of the bulk action, which starts IN_PROGRESS
     * @param entityIds ids of the entities it acts on
     */
    public BulkActionContext(String actionId, List<Long> entityIds) {
        this.actionId = actionId;
        this.entityIds = entityIds;
    }

    public String getActionId() {
        return actionId;
    }

    public List<Long> getEntityIds() {
        return entityIds;
    }

    public BulkActionState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(BulkActionState currentState) {
        this.currentState = currentState;
    }

    /**
     * @return the status of each probe, by probe id
     */
    public Map<String, BulkActionStatus> getProbeStatusMap() {
        return probeStatusMap;
    }

    public void updateProbeStatus(String probeId, BulkActionStatus status) {
        probeStatusMap.put(probeId, status);
    }

    public BulkActionStatus getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(BulkActionStatus liveStatus) {
        this.liveStatus = liveStatus;
    }
}
