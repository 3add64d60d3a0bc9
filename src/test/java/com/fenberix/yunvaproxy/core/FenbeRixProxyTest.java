/*
 * Tests FenbeRixProxy end to end on the Host setup. Init must check the order and start all three
 * local proxies, and each proxy must carry requests through the carrier and report refused
 * targets. Network and agent status broadcasts must stop and restart the proxies,
 * queryNotification must report order state, and a refused order check must clear the proxy
 * settings. Each test calls Host.start, and tearDown closes the proxies so the fixed local ports
 * are free for the next test.
 */
package com.fenberix.yunvaproxy.core;

import static com.fenberix.yunvaproxy.Host.backend;
import static com.fenberix.yunvaproxy.Host.proxyStatus;
import static com.fenberix.yunvaproxy.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.fenberix.yunvaproxy.Host;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.prinodor.dxtraffic.http.HttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FenbeRixProxyTest {
    /**
     * The three fixed local ports; all must accept after start and refuse after close.
     */
    private static final int[] PORTS = {FenbeRixProxy.AGENT_SOCKS_PORT, FenbeRixProxy.AGENT_HTTPS_PORT, FenbeRixProxy.AGENT_HTTP_PORT};

    @After
    public void tearDown() {
        FenbeRixProxy.getInstance().closeProxy();
    }

    @Test
    public void initChecksOrderOpensSwitchAndStartsLocalProxies() throws Exception {
        Host.start();
        // Init has to leave TrafficLib's proxy switch on and the carrier address set to the
        // backend's loopback address.
        assertTrue(TrafficLib.mProxyStatus);
        assertEquals("127.0.0.1", Constants.PROXY_ADDRESS);
        // The last init report is read because the backend is shared and keeps the reports of
        // earlier tests.
        assertEquals(Host.APP_ID, backend.initReports.get(backend.initReports.size() - 1).getString("appId"));
        for (int port : PORTS) {
            // A connect that succeeds and then closes shows each port is listening.
            new Socket(FenbeRixProxy.AGENT_IP, port).close();
        }
    }

    @Test
    public void eachLocalProxyCarriesRequestsUntilClosed() throws Exception {
        Host.start();
        // Counted first because accepted already holds connections from earlier tests.
        int seen = backend.carrier().accepted.size();
        URL url = new URL("http://127.0.0.1:" + Host.targetPort + "/socks");
        assertEquals(Host.PAGE, Host.read(url.openConnection(proxy(Proxy.Type.SOCKS, FenbeRixProxy.AGENT_SOCKS_PORT)).getInputStream()));
        assertEquals(Host.PAGE, Host.read(url.openConnection(proxy(Proxy.Type.HTTP, FenbeRixProxy.AGENT_HTTP_PORT)).getInputStream()));
        try (Socket tunnel = new Socket(FenbeRixProxy.AGENT_IP, FenbeRixProxy.AGENT_HTTPS_PORT)) {
            OutputStream out = tunnel.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + Host.targetPort + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Sent right after CONNECT without waiting: readHead stops at the CONNECT block's
            // blank line, so the GET stays in the stream and is relayed to the target.
            out.write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            String answer = Host.read(tunnel.getInputStream());
            // The answer is the tunnel's 200 line followed by the target's whole reply, which ends
            // with the page body.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 Connection Established") && answer.endsWith(Host.PAGE));
        }
        // Three more carrier connections, one for each proxy.
        assertEquals(seen + 3, backend.carrier().accepted.size());

        // A refused target: SOCKS reply not 0 through 1080, 502 through 1082
        int dead;
        // Binding port 0 and closing at once yields a port with, most likely, no listener, so
        // connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            dead = free.getLocalPort();
        }
        try (Socket socks = new Socket(FenbeRixProxy.AGENT_IP, FenbeRixProxy.AGENT_SOCKS_PORT)) {
            socks.getOutputStream().write(new byte[]{5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (byte) (dead >> 8), (byte) dead});
            byte[] answer = new byte[12];
            // 12 bytes are the 2-byte method answer plus reply's 10 bytes, so answer[3] is the
            // reply code.
            new DataInputStream(socks.getInputStream()).readFully(answer);
            assertTrue(answer[3] != 0);
        }
        URL refused = new URL("http://127.0.0.1:" + dead + "/");
        // Through the HTTP proxy the same refusal shows up as the 502 that forward sends.
        assertEquals(502, ((HttpURLConnection) refused.openConnection(proxy(Proxy.Type.HTTP, FenbeRixProxy.AGENT_HTTP_PORT))).getResponseCode());

        FenbeRixProxy.getInstance().closeProxy();
        Host.idle();
        // After close and idle, the last status broadcast must be 0 and every port must refuse.
        assertEquals(0, proxyStatus());
        for (int port : PORTS) {
            assertRefused(port);
        }
    }

    @Test
    public void networkAndAgentBroadcastsStartAndClose() throws Exception {
        Host.start();
        // A network change extra of 1 stops the proxies and 0 starts them again; the agent status
        // extra works the other way, 0 stops and 1 starts.
        Host.sendLocal(new Intent("network.change.action").putExtra("network.change.action", 1));
        assertEquals(0, proxyStatus());
        assertRefused(FenbeRixProxy.AGENT_SOCKS_PORT);
        Host.sendLocal(new Intent("network.change.action").putExtra("network.change.action", 0));
        assertEquals(1, proxyStatus());
        Host.sendLocal(new Intent(FenbeRixProxy.AGENT_STATUS_RESULT_ACTION).putExtra(FenbeRixProxy.AGENT_STATUS_RESULT_DATA, 0));
        assertEquals(0, proxyStatus());
        Host.sendLocal(new Intent(FenbeRixProxy.AGENT_STATUS_RESULT_ACTION).putExtra(FenbeRixProxy.AGENT_STATUS_RESULT_DATA, 1));
        assertEquals(1, proxyStatus());
        // A connect after the last restart shows the SOCKS port is listening again.
        new Socket(FenbeRixProxy.AGENT_IP, FenbeRixProxy.AGENT_SOCKS_PORT).close();
    }

    @Test
    public void queryNotificationBroadcastsOrderState() throws Exception {
        Application app = Host.start();
        // Cleared so that the first broadcast after the call is the query result.
        Host.broadcasts.clear();
        FenbeRixProxy.getInstance().queryNotification(app);
        waitFor(() -> !Host.broadcasts.isEmpty());
        Intent result = Host.broadcasts.get(0);
        assertEquals(FenbeRixProxy.QUERY_RESULT_ACTION, result.getAction());
        assertEquals(1, result.getIntExtra(FenbeRixProxy.QUERY_RESULT_STATUS_DATA, -1));
        // The end time must be in yyyy-MM-dd form and the flow balance above 0.
        assertTrue(result.getStringExtra(FenbeRixProxy.QUERY_RESULT_END_TIME_DATA).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(result.getIntExtra(FenbeRixProxy.QUERY_RESULT_FLOW_BALANCE, 0) > 0);
    }

    @Test
    public void refusedOrderCheckClearsProxySettings() throws Exception {
        Application app = Host.start();
        FenbeRixProxy.getInstance().closeProxy();
        // The proxy is closed first, so the failed check for an app id the backend does not know
        // is the only thing changing the settings.
        TrafficLib.getInstance().init(app, "unknown-app", false);
        waitFor(() -> Constants.PROXY_ADDRESS.isEmpty());
        assertEquals("", Constants.PROXY_ORDER_KEY);
        assertEquals(0, Constants.PROXY_PORT);
        // With the settings cleared, startProxy leaves the SOCKS port closed.
        FenbeRixProxy.getInstance().startProxy();
        assertRefused(FenbeRixProxy.AGENT_SOCKS_PORT);

        // A non-empty address is put back to show that a failing startCheckOrder called directly
        // clears it again.
        Constants.PROXY_ADDRESS = "127.0.0.1";
        assertFalse(HttpClient.startCheckOrder());
        assertEquals("", Constants.PROXY_ADDRESS);
    }

    private static Proxy proxy(Proxy.Type type, int port) {
        return new Proxy(type, new InetSocketAddress(FenbeRixProxy.AGENT_IP, port));
    }

    private static void assertRefused(int port) {
        try (Socket socket = new Socket(FenbeRixProxy.AGENT_IP, port)) {
            // Reaching this line means the connect worked, which fails the check; an
            // AssertionError is not an IOException, so it escapes the catch.
            throw new AssertionError("port " + port + " still open");
        } catch (IOException e) {
            // Only a refused connect counts; any other IO error fails the check.
            assertTrue(e instanceof ConnectException);
        }
    }
}
