/*
 * Carries the query parameters of an action-audit request. A JAX-RS runtime can fill each
 * @QueryParam field from the request's query string, and other code reads or adjusts the values
 * through the getters and setters. Only fields with @DefaultValue get a fallback when their
 * parameter is missing; the rest keep their Java defaults.
 */
package com.me.apm.actions.api.v3.model;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

public class AMActionAuditRequestDTO {
	@QueryParam("attributeType")
	String attributeType;
	/**
	 * startTime and endTime are boxed Long, so when the query omits them they stay null rather
	 * than 0. Callers can therefore tell an absent bound from a zero one.
	 */
	@QueryParam("startTime")
	Long startTime;
	@QueryParam(value = "endTime")
	Long endTime;
	@QueryParam(value = "duration")
	@DefaultValue("H6")
	String duration;
	@QueryParam(value = "sortByColumn")
	@DefaultValue("EXECUTIONTIME")
	String sortByColumn;
	@QueryParam(value = "sortByType")
	@DefaultValue("DESC")
	String sortByType;
	@QueryParam(value = "severity")
	@DefaultValue("ALL")
	String severity;
	/**
	 * offset is a primitive int with no default, so an omitted offset reads as 0.
	 */
	@QueryParam(value = "offset")
	int offset;
	@QueryParam(value = "toAddress")
	String toAddress;
	@QueryParam(value = "fromAddress")
	String fromAddress;
	@QueryParam(value = "resourceType")
	String resourceType;
	int actionType;

	public String getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(String attributeType) {
		this.attributeType = attributeType;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getSortByColumn() {
		return sortByColumn;
	}

	public void setSortByColumn(String sortByColumn) {
		this.sortByColumn = sortByColumn;
	}

	public String getSortByType() {
		return sortByType;
	}

	public void setSortByType(String sortByType) {
		this.sortByType = sortByType;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
}
