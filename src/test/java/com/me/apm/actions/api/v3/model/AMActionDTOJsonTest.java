/*
 * Checks how Jackson maps the action DTOs: a ticket action writes its inherited fields, writes the
 * business-hours flag as "useBH" and leaves out "type". Reading the JSON back and writing it again
 * must give the same string, and reading ignores an incoming "type".
 */
package com.me.apm.actions.api.v3.model;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class AMActionDTOJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void ticketActionIsWrittenAndReadWithInheritedFieldsAndWithoutType() throws Exception {
        AMTicketActionDTO action = new AMTicketActionDTO();
        action.setActionId(42);
        // type is set so the test can show it is still left out of the JSON.
        action.setType(3);
        // Set through setBHEnabled but written as "useBH" and read back through isUseBH.
        action.setBHEnabled(true);
        action.setStatus(true);
        action.setSeverity("CRITICAL");
        action.setEndpointUrl("http://127.0.0.1/ticket");
        action.setResponseCode(201);
        String json = mapper.writeValueAsString(action);
        JsonNode tree = mapper.readTree(json);
        assertFalse(tree.has("type"));
        assertTrue(tree.get("useBH").asBoolean());
        assertTrue(tree.get("status").asBoolean());
        assertEquals(42, tree.get("actionId").asLong());
        assertEquals("http://127.0.0.1/ticket", tree.get("endpointUrl").asText());
        assertEquals(201, tree.get("responseCode").asInt());

        AMTicketActionDTO read = mapper.readValue(json, AMTicketActionDTO.class);
        assertTrue(read.isUseBH());
        assertTrue(read.isStatus());
        assertEquals("CRITICAL", read.getSeverity());
        assertEquals("http://127.0.0.1/ticket", read.getEndpointUrl());
        // An identical second serialization shows no field was lost or renamed in the round trip.
        assertEquals(json, mapper.writeValueAsString(read));
    }

    @Test
    void actionReadIgnoresTypeAndTakesUseBH() throws Exception {
        AMActionDTO read = mapper.readValue("{\"actionId\":7,\"type\":5,\"useBH\":true,\"status\":false}", AMActionDTO.class);
        // The input type 5 is not applied, so the int keeps its default 0.
        assertEquals(0, read.getType());
        assertTrue(read.isUseBH());
        assertEquals(7, read.getActionId());
    }
}
