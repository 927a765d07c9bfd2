/*
 * Pins the rules of RtnCodeUtil for response objects, exceptions and over-long values. It also
 * pins how AppDetectorChain names the application from sun.java.command and which request data
 * SgmClientUtils takes as the remote address. Responses are built as the empty subclass Child, so
 * field lookups must reach fields declared on a superclass.
 */
package com.talrinor.sgm.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinor.sgm.client.app.AppDetectorChain;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ClientRulesTest {

    /**
     * The field names match the default paths, which is why null paths still find retCode and
     * responseMsg.
     */
    static class Response {
        String retCode;
        String responseMsg;
    }

    static class Child extends Response {
    }

    private static Response response(String code, String msg) {
        Response r = new Child();
        r.retCode = code;
        r.responseMsg = msg;
        return r;
    }

    @Test
    public void returnCodeRules() {
        Response ok = response("0000", "fine");
        // default paths, found on an inherited field
        assertEquals("0000", RtnCodeUtil.getRtnCode(ok, null, null));
        assertEquals("fine", RtnCodeUtil.getRtnDesc(ok, null, null));
        // "@" names the success code, "#" the failure code, none the defaults
        assertTrue(RtnCodeUtil.isSuccess(ok, "0000", "@0000"));
        assertFalse(RtnCodeUtil.isSuccess(ok, "0001", "@0000"));
        assertFalse(RtnCodeUtil.isSuccess(ok, "E1", "#E1"));
        assertTrue(RtnCodeUtil.isSuccess(ok, "E2", "#E1"));
        // With no rule, 00 and SUCCESS count as success here and E9 does not.
        assertTrue(RtnCodeUtil.isSuccess(ok, "00", null));
        assertTrue(RtnCodeUtil.isSuccess(ok, "SUCCESS", null));
        assertFalse(RtnCodeUtil.isSuccess(ok, "E9", null));
        // a simple value without a standard code succeeds
        assertTrue(RtnCodeUtil.isSuccess("E9", "E9", null));
        // exceptions
        SQLException sql = new SQLException("duplicate", "23000", 1062);
        // A wrapped exception is named by its cause's simple class name; a SQLException's
        // description is SQLState, error code and message joined by colons.
        assertEquals("SQLException", RtnCodeUtil.getRtnCode(ok, null, new RuntimeException(sql)));
        assertEquals("23000:1062:duplicate", RtnCodeUtil.getRtnDesc(ok, null, sql));
        assertEquals("IllegalStateException", RtnCodeUtil.getRtnCode(ok, null, new IllegalStateException()));
        // over-long values: a code becomes empty, a message is cut, semicolons go
        assertEquals("", RtnCodeUtil.getRtnCode(response(repeat('1', 33), null), "retCode"));
        assertEquals(256, RtnCodeUtil.getRtnDesc(response("0", repeat('m', 300)), "responseMsg").length());
        assertEquals("ab", RtnCodeUtil.getRtnCode(response("a;b", null), "retCode"));
    }

    @Test
    public void exDataPaths() {
        Map<String, Object> arg = new HashMap<String, Object>();
        // Each comma-separated path starts at an argument index, or at @ for the return value.
        // 0/msgs[0]/fromCode walks key msgs, element 0 and key fromCode to F1. @/retCode gives
        // 0000, and a missing key leaves null in its slot.
        arg.put("msgs", new Object[] {Collections.singletonMap("fromCode", "F1")});
        assertEquals("[F1, 0000, null]", java.util.Arrays.toString(
                RtnCodeUtil.getExData(new Object[] {arg}, response("0000", null), null, "0/msgs[0]/fromCode, @/retCode, 0/none")));
        // No arguments and an empty path list give null, not an empty array.
        assertNull(RtnCodeUtil.getExData(null, null, null, ""));
    }

    @Test
    public void appNameFromTheCommandLine() {
        // Saved and restored because it is a JVM-wide property that other code reads.
        String command = System.getProperty("sun.java.command");
        try {
            // A jar path gives its file name without .jar, and a main class gives its simple name;
            // arguments after the space are ignored.
            System.setProperty("sun.java.command", "/opt/app/orders.jar --port 1");
            assertEquals("orders", new AppDetectorChain().obtainAppName());
            System.setProperty("sun.java.command", "com.acme.BillingMain arg");
            assertEquals("BillingMain", new AppDetectorChain().obtainAppName());
        } finally {
            System.setProperty("sun.java.command", command);
        }
    }

    @Test
    public void remoteAddressPrefersForwardingHeaders() {
        // The first X-Forwarded-For entry wins after trimming; next comes the other header, then
        // getRemoteAddr.
        assertEquals("10.0.0.1", SgmClientUtils.getRemoteAddr(request(" 10.0.0.1, 10.0.0.2", "10.0.0.3")));
        assertEquals("10.0.0.3", SgmClientUtils.getRemoteAddr(request(null, "10.0.0.3")));
        assertEquals("10.0.0.9", SgmClientUtils.getRemoteAddr(request(null, null)));
    }

    /**
     * The proxy answers getHeader(X-Forwarded-For) with forwardedFor, any other header name with
     * realIp, and every other method with 10.0.0.9.
     */
    private static HttpServletRequest request(final String forwardedFor, final String realIp) {
        return (HttpServletRequest) Proxy.newProxyInstance(ClientRulesTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getHeader")) {
                        return args[0].equals("X-Forwarded-For") ? forwardedFor : realIp;
                    }
                    return "10.0.0.9";
                });
    }

    /**
     * new char[n] holds n NUL characters, each replaced by c; repeat('1', 33) is 33 ones.
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }
}
