/*
 * Holds one action's details as a plain bean that Jackson serializes: the action itself, the
 * resource and monitor it applies to, the attribute involved, severity, execution time, and a
 * status with a message. Other code fills it through the setters, and Jackson turns the getters
 * into JSON fields. AMTicketActionDTO extends it with request and response details.
 */
package com.me.apm.actions.api.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AMActionDTO {

	private long actionId;
	private String displayName;
	@JsonIgnore
	private int type;
	/**
	 * useBH is read by isUseBH but written by setBHEnabled, so callers must use that setter name
	 * to change it.
	 */
	private boolean useBH;
	/**
	 * Because the getter is isStatus, Jackson names this boolean property status.
	 */
	private boolean status;
	private String statusMessage;
	private String resourceType;
	private String monitorResourceType;
	private String monitorDisplayName;
	private String resourcePath;
	private String attributeName;
	private String resourceName;
	private String severity;
	/**
	 * When nothing sets them, the long fields default to 0 and the String fields to null.
	 */
	private long executionTime;
	private long resourceId;
	private long monitorResourceId;
	private long attributeId;

	public long getActionId() {
		return actionId;
	}

	public void setActionId(long actionId) {
		this.actionId = actionId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isUseBH() {
		return useBH;
	}

	public void setBHEnabled(boolean bhEnabled) {
		this.useBH = bhEnabled;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}	

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getMonitorResourceType() {
		return monitorResourceType;
	}

	public void setMonitorResourceType(String monitorResourceType) {
		this.monitorResourceType = monitorResourceType;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public long getMonitorResourceId() {
		return monitorResourceId;
	}

	public void setMonitorResourceId(long monitorResourceId) {
		this.monitorResourceId = monitorResourceId;
	}

	public long getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(long attributeId) {
		this.attributeId = attributeId;
	}

	public String getMonitorDisplayName() {
		return monitorDisplayName;
	}

	public void setMonitorDisplayName(String monitorDisplayName) {
		this.monitorDisplayName = monitorDisplayName;
	}
	
	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
