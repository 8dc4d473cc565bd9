/*
 * Checks how Jersey fills AMActionAuditRequestDTO from query parameters through @BeanParam. bind()
 * runs an in-memory ApplicationHandler with one GET resource that stores the bound DTO in a static
 * field, so the test reads the object Jersey built without a server or network.
 */
package com.me.apm.actions.api.v3.model;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

class AMActionAuditRequestDTOBindingTest {

    /**
     * Static because Jersey creates the resource instance itself; bind resets it before each
     * request.
     */
    private static AMActionAuditRequestDTO received;

    @Path("audit")
    public static class AuditResource {
        @GET
        public String audit(@BeanParam AMActionAuditRequestDTO request) {
            received = request;
            return "ok";
        }
    }

    private static AMActionAuditRequestDTO bind(String query) throws Exception {
        ApplicationHandler handler = new ApplicationHandler(new ResourceConfig(AuditResource.class));
        // The query string is appended to the "audit" path under the base URI, so it reaches the
        // resource as query parameters.
        ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"), URI.create("http://localhost/audit" + query),
                "GET", null, new MapPropertiesDelegate(), null);
        // Resetting first ensures a returned DTO came from this request and not an earlier one.
        received = null;
        // apply returns a Future, and get waits for the response; status 200 shows the request
        // reached the resource.
        assertEquals(200, handler.apply(request).get().getStatus());
        return received;
    }

    @Test
    void queryParametersFillTheRequest() throws Exception {
        AMActionAuditRequestDTO dto = bind("?attributeType=CPU&startTime=1000&endTime=2000&duration=D1&sortByColumn=SEVERITY"
                + "&sortByType=ASC&severity=CRITICAL&offset=25&toAddress=a%40b.c&fromAddress=x&resourceType=Linux");
        assertEquals("CPU|1000|2000|D1|SEVERITY|ASC|CRITICAL|25|a@b.c|x|Linux",
                String.join("|", dto.getAttributeType(), "" + dto.getStartTime(), "" + dto.getEndTime(), dto.getDuration(),
                        dto.getSortByColumn(), dto.getSortByType(), dto.getSeverity(), "" + dto.getOffset(), dto.getToAddress(),
                        dto.getFromAddress(), dto.getResourceType()));
    }

    @Test
    void absentParametersTakeTheDefaults() throws Exception {
        AMActionAuditRequestDTO dto = bind("");
        assertEquals("H6", dto.getDuration());
        assertEquals("EXECUTIONTIME", dto.getSortByColumn());
        assertEquals("DESC", dto.getSortByType());
        assertEquals("ALL", dto.getSeverity());
        assertEquals(0, dto.getOffset());
        // startTime and attributeType have no default and stay null, while offset is a primitive
        // 0.
        assertNull(dto.getStartTime());
        assertNull(dto.getAttributeType());
    }
}
