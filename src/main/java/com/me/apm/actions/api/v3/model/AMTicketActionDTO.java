/*
 * Adds to the action bean the fields of an HTTP exchange: the method, endpoint URL and request
 * payload, and the response code, body and message. It also holds the action type and name as
 * strings. Jackson serializes these alongside the inherited fields.
 */
package com.me.apm.actions.api.v3.model;

public class AMTicketActionDTO extends AMActionDTO {
	private String requestPayLoad;
	private String endpointUrl;
	/**
	 * This actionType is a String and is separate from the int actionType of
	 * AMActionAuditRequestDTO.
	 */
	private String actionType;
	private String actionName;
	/**
	 * responseCode is a primitive int, so it reads 0 until setResponseCode is called.
	 */
	private int responseCode;
	private String responseBody;
	private String message;
	private String httpMethod;

	public String getRequestPayLoad() {
		return requestPayLoad;
	}

	public void setRequestPayLoad(String requestPayLoad) {
		this.requestPayLoad = requestPayLoad;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
