/*
 * Tests NBIotBle.init against a loopback HTTP server that answers every permission request with
 * code 403. Before each test the server is started on a free port, and the SDK is pointed at it
 * through the NetworkRequest.PERMISSION_URL_PROPERTY system property. After each test the server
 * is stopped. awaitAnswer alternates short sleeps with running the main looper, then searches the
 * SDK's log tag for the line that init writes once a reply or a failure comes back.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.http.NetworkRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.PermissionServiceStandIn;

public class NBIotBleTest extends KitHarness {
    /**
     * A new server is created for each test.
     */
    private HttpServer service;

    @Before
    public void startService() throws Exception {
        service = PermissionServiceStandIn.start();
        // Set only after start, since the URL carries the port chosen at bind time; each test
        // overwrites the property with its own port.
        System.setProperty(NetworkRequest.PERMISSION_URL_PROPERTY, PermissionServiceStandIn.url(service));
    }

    @After
    public void stopService() {
        // A delay of 0 closes the server without waiting for open exchanges.
        service.stop(0);
    }

    /** The line that init logs once the permission service has answered, or null. */
    private static String awaitAnswer(long millis) throws InterruptedException {
        // Each pass sleeps 20 ms so the request thread can progress, then runs due main-looper
        // tasks and rescans the whole log; a 10000 ms budget allows about 500 passes before null
        // is returned.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NBBleSDK::")) {
                // Any message containing "Code:" matches, so both "Error Code:" lines and any
                // other coded reply end the wait.
                if (item.msg.contains("Code:")) {
                    return item.msg;
                }
            }
        }
        return null;
    }

    @Test
    public void refusalTakesEveryPermissionAway() throws Exception {
        // Granted before init so the test shows that a refusal removes a permission that was held
        // earlier.
        grant(CommandPermissionEnum.PERMISSION_UNLOCK);
        NBIotBle.getInstance().init("secret", "operator", true);
        // The server's code and msg appear verbatim in the expected log line.
        assertEquals("Error Code:403  Error Msg:permission refused", awaitAnswer(10000));
        assertFalse(NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_UNLOCK));
    }

    @Test
    public void emptyKeyOrOperatorAsksNothing() throws Exception {
        NBIotBle.getInstance().init("", "operator", true);
        NBIotBle.getInstance().init("secret", null, true);
        // One second without a "Code:" line shows that neither call sent a request.
        assertNull(awaitAnswer(1000));
        // Exactly two lines prove that each rejected call logged its own message.
        assertEquals(2, ShadowLog.getLogsForTag("NBBleSDK::").stream().filter(l -> l.msg.endsWith("can't be empty")).count());
    }

    @Test
    public void serviceThatDoesNotAnswerIsAFailure() throws Exception {
        // With the server closed before init, the request cannot connect, and the assertion
        // expects the SDK to report code 1999.
        service.stop(0);
        NBIotBle.getInstance().init("secret", "operator", true);
        String answer = awaitAnswer(10000);
        assertTrue(answer, answer.startsWith("Error Code:1999"));
    }
}
