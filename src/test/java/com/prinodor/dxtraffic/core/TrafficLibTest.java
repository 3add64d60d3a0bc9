/*
 * Runs TrafficLib and SecondLib against the back end and carrier that Host.start brings up,
 * routing raw sockets, HttpURLConnection, an Apache HttpClient, a WebView and an RTMP URL through
 * the carrier. Each test checks the page body from Host's target port, growth in the carrier's
 * accepted list, and the events given to a DistributeResultListener. Comparing accepted before and
 * after a call shows whether it went through the carrier or connected directly. Some tests change
 * static Constants fields and restore them in finally blocks. tearDown removes the listener and
 * closes the proxy after every test.
 */
package com.prinodor.dxtraffic.core;

import static com.fenberix.yunvaproxy.Host.backend;
import static com.fenberix.yunvaproxy.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;

import com.fenberix.yunvaproxy.Host;
import com.fenberix.yunvaproxy.core.FenbeRixProxy;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.http.HttpClient;
import com.prinodor.dxtraffic.listener.DistributeResultListener;
import com.prinodor.dxtraffic.listener.WebViewStatusListener;
import com.prinodor.dxtraffic.model.ProxyConfig;
import com.prinodor.dxtraffic.model.SocketProxyEvent;
import com.prinodor.dxtraffic.model.TrafficEvent;
import com.prinodor.dxtraffic.utils.Md5Util;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrafficLibTest {
    /**
     * The listener appends result codes and their events together, so an index found in events
     * picks the matching entry in details. Copy-on-write lists let the test thread read while
     * callbacks add.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<TrafficEvent> details = new CopyOnWriteArrayList<>();
    private final DistributeResultListener listener = new DistributeResultListener() {
        @Override
        public void onResult(int result, TrafficEvent event) {
            events.add(result);
            details.add(event);
        }
    };

    @After
    public void tearDown() {
        TrafficLib.getInstance().removeBroadList(listener);
        FenbeRixProxy.getInstance().closeProxy();
    }

    @Test
    public void socketHelpersGoThroughCarrier() throws Exception {
        Host.start();
        TrafficLib.getInstance().addBroadcastListener(listener);
        int seen = backend.carrier().accepted.size();
        // getProxySocket returns a socket that is already connected toward the target, and get
        // sends a request and strips the headers.
        assertEquals(Host.PAGE, get(TrafficLib.getProxySocket("127.0.0.1", Host.targetPort, 5000)));
        waitFor(() -> events.contains(TrafficLib.TRAFFIC_STATUS_SUCCESS));
        // The detail for the success code is taken from the same index in details.
        TrafficEvent balance = details.get(events.indexOf(TrafficLib.TRAFFIC_STATUS_SUCCESS));
        assertEquals(1, balance.orderStatus);
        // Balance plus today's use must total 1024*1024, so the check holds however many bytes
        // earlier traffic used.
        assertEquals(1024 * 1024, balance.orderBalance + balance.todayUsedFlow);
        assertEquals(1024 * 1024, balance.activityFlowBalance);
        SocketProxyEvent event = TrafficLib.getInstance().getIpSocketProxy("127.0.0.1", Host.targetPort, 5000);
        assertEquals(0, event.reply);
        // Exactly two more accepted targets show that both getProxySocket and getIpSocketProxy
        // were relayed by the carrier.
        assertEquals(seen + 2, backend.carrier().accepted.size());
    }

    @Test
    public void httpHelpersCarryMeteorqThroughCarrier() throws Exception {
        Host.start();
        String url = "http://127.0.0.1:" + Host.targetPort + "/http";
        int seen = backend.carrier().accepted.size();
        // The HttpURLConnection from getProxyHttpConnection and the Apache client set up by
        // startProxyHttpClient must each add one accepted target.
        assertEquals(Host.PAGE, Host.read(TrafficLib.getInstance().getProxyHttpConnection(url).getInputStream()));
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        TrafficLib.getInstance().startProxyHttpClient(client, get);
        assertEquals(Host.PAGE, EntityUtils.toString(client.execute(get).getEntity()));
        assertEquals(seen + 2, backend.carrier().accepted.size());

        String meteorq = SecondLib.creatHttpMeteorq("example.org");
        // The expected value is 1|orderId|package|md5(orderId|orderKey|host), so it changes
        // whenever the order key changes.
        assertEquals("1|" + Constants.PROXY_ORDER_ID + "|com.example.test|"
                + Md5Util.md5(Constants.PROXY_ORDER_ID + "|" + Constants.PROXY_ORDER_KEY + "|example.org", true), meteorq);
        String port = String.valueOf(backend.carrier().port());
        // getHttpProxy gives the carrier host, port, header name and header value.
        // checkHttpProxyProperty carries the same data, with the Meteorq value in name.
        assertArrayEquals(new String[]{"127.0.0.1", port, "X-Meteorq", meteorq}, TrafficLib.getInstance().getHttpProxy("example.org"));
        ProxyConfig config = TrafficLib.getInstance().checkHttpProxyProperty("example.org", 80);
        assertEquals("127.0.0.1:" + port + " " + meteorq, config.address + ":" + config.port + " " + config.name);

        // After closeProxy both helpers return null, so callers have to check for null.
        TrafficLib.getInstance().closeProxy();
        assertNull(TrafficLib.getInstance().getHttpProxy("example.org"));
        assertNull(TrafficLib.getInstance().checkHttpProxyProperty("example.org", 80));
    }

    @Test
    public void webViewAndRtmpUseProxy() throws Exception {
        Application app = Host.start();
        WebView webView = new WebView(app);
        // A one-element array lets the anonymous listener set a flag that the waitFor lambda can
        // read.
        final boolean[] complete = {false};
        TrafficLib.getInstance().startProxyWebView(webView, new WebViewStatusListener() {
            @Override
            public void onSetComplete() {
                complete[0] = true;
            }

            @Override
            public void onSetFailed() {
            }
        });
        waitFor(() -> complete[0]);
        // startProxyWebView sets the JVM-wide http.proxyHost property and appends the UA Meteorq
        // to the agent. resetWebView must clear the property again.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(SecondLib.creatUaMeteorq()));
        TrafficLib.getInstance().resetWebView(webView);
        assertNull(System.getProperty("http.proxyHost"));

        String rtmp = TrafficLib.getInstance().startProxyRTMP("rtmp://live.example/app/stream", "tok", "1");
        assertEquals("rtmp://127.0.0.1/live.example/app/stream?token=tok&type=1&" + SecondLib.creatRtmpMeteorq(), rtmp);
    }

    @Test
    public void listenersGetEventsUntilRemoved() throws Exception {
        Application app = Host.start();
        // Closes the proxy that Host.start opened, so the events checked below come from this
        // init.
        TrafficLib.getInstance().closeProxy();
        Host.idle();
        TrafficLib.getInstance().init(app, Host.APP_ID, false, listener);
        waitFor(() -> events.contains(TrafficLib.TRAFFIC_STATUS_PROXY_OPEN) && events.contains(TrafficLib.TRAFFIC_STATUS_SHOW_MSG));
        TrafficLib.getInstance().removeBroadList(listener);
        TrafficLib.getInstance().closeProxy();
        Host.idle();
        // Once removed, the listener must not receive PROXY_CLOSE even though closeProxy runs.
        assertEquals(false, events.contains(TrafficLib.TRAFFIC_STATUS_PROXY_CLOSE));
    }

    @Test
    public void carrierRefusalFallsBackToDirectSocket() throws Exception {
        Host.start();
        TrafficLib.getInstance().addBroadcastListener(listener);
        String orderId = Constants.PROXY_ORDER_ID;
        String key = Constants.PROXY_ORDER_KEY;
        int seen = backend.carrier().accepted.size();
        try {
            // A status of 0 pauses the order. getProxySocket then still returns a working socket,
            // while getIpSocketProxy returns null and ORDER_NOTOK is reported.
            HttpClient.reportProxyStatus(orderId, 0, null);
            waitFor(() -> backend.orderState(orderId) == 0);
            assertEquals(Host.PAGE, get(TrafficLib.getProxySocket("127.0.0.1", Host.targetPort, 5000)));
            assertNull(TrafficLib.getInstance().getIpSocketProxy("127.0.0.1", Host.targetPort, 5000));
            waitFor(() -> events.contains(TrafficLib.TRAFFIC_STATUS_ORDER_NOTOK));

            // With an order id the back end does not know, the socket still reaches the page and
            // FAILED is reported.
            Constants.PROXY_ORDER_ID = "nobody";
            assertEquals(Host.PAGE, get(TrafficLib.getProxySocket("127.0.0.1", Host.targetPort, 5000)));
            waitFor(() -> events.contains(TrafficLib.TRAFFIC_STATUS_FAILED));

            Constants.PROXY_ORDER_ID = orderId;
            HttpClient.reportProxyStatus(orderId, 1, null);
            waitFor(() -> backend.orderState(orderId) == 1);
            // With the order on again but a wrong key, the page is still reached. accepted staying
            // at seen shows that none of the three socket calls went through the carrier.
            Constants.PROXY_ORDER_KEY = "wrong";
            assertEquals(Host.PAGE, get(TrafficLib.getProxySocket("127.0.0.1", Host.targetPort, 5000)));
            assertEquals(seen, backend.carrier().accepted.size());
        } finally {
            // Restores the statics and resumes the order even if an assertion failed, because
            // later tests share them.
            Constants.PROXY_ORDER_ID = orderId;
            Constants.PROXY_ORDER_KEY = key;
            HttpClient.reportProxyStatus(orderId, 1, null);
            waitFor(() -> backend.orderState(orderId) == 1);
        }
    }

    @Test
    public void expiredKeyRechecksOrderAndConnects() throws Exception {
        Host.start();
        TrafficLib.getInstance().addBroadcastListener(listener);
        String key = Constants.PROXY_ORDER_KEY;
        int seen = backend.carrier().accepted.size();
        // A zero key lifetime plus a 5 ms sleep leaves the current key expired before the call.
        // getProxySocket must then fetch a new key, so PROXY_ORDER_KEY changes, and still connect
        // through the carrier.
        backend.keyLifetimeMillis = 0;
        Thread.sleep(5);
        assertEquals(Host.PAGE, get(TrafficLib.getProxySocket("127.0.0.1", Host.targetPort, 5000)));
        assertTrue(!key.equals(Constants.PROXY_ORDER_KEY));
        assertEquals(seen + 1, backend.carrier().accepted.size());
        waitFor(() -> events.contains(TrafficLib.TRAFFIC_STATUS_ORDERKET_OVERTIME));
        // Sleeps again so the newly issued key is also past its zero lifetime when
        // getIpSocketProxy runs.
        Thread.sleep(5);
        assertEquals(0, TrafficLib.getInstance().getIpSocketProxy("127.0.0.1", Host.targetPort, 5000).reply);
        assertEquals(seen + 2, backend.carrier().accepted.size());
    }

    @Test
    public void refusedConnectIsRetriedOnTheCarrierSocket() throws Exception {
        Host.start();
        int carrierPort = Constants.PROXY_PORT;
        // A carrier that refuses the first CONNECT and takes the retry on the same connection.
        try (ServerSocket carrier = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = carrier.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    // Reads a three-byte greeting, which allows for exactly one method, and
                    // selects method 0x81.
                    in.readFully(new byte[3]);
                    out.write(new byte[]{5, (byte) 0x81});
                    // Reads the auth request: a version byte, then a length-prefixed account and a
                    // length-prefixed token.
                    in.readByte();
                    in.readFully(new byte[in.readUnsignedByte()]);
                    in.readFully(new byte[in.readUnsignedByte()]);
                    // An all-zero 19-byte status whose status byte 0 lets the client go on to
                    // CONNECT.
                    out.write(new byte[19]);
                    // The first CONNECT gets reply 1 and the retry gets 0. Each request is four
                    // header bytes, a length-prefixed host and a two-byte port.
                    for (int reply : new int[]{1, 0}) {
                        in.readFully(new byte[4]);
                        in.readFully(new byte[in.readUnsignedByte() + 2]);
                        out.write(new byte[]{5, (byte) reply, 0, 1, 127, 0, 0, 1, 0, 0});
                    }
                    // This is written only after the second reply, so reading it proves the client
                    // retried on this same connection.
                    out.write("via carrier".getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            // Points the client at this server, and the finally block restores the original port.
            Constants.PROXY_PORT = carrier.getLocalPort();
            assertEquals("via carrier", Host.read(TrafficLib.getProxySocket("127.0.0.1", Host.targetPort, 5000).getInputStream()));
        } finally {
            Constants.PROXY_PORT = carrierPort;
        }
    }

    @Test
    public void initWithoutContextOrAppIdDoesNothing() throws Exception {
        Application app = Host.start();
        // A null context and an empty appId are both rejected. APP_ID keeps Host's value, and
        // because the listener was never registered, closing and reopening produce no events.
        TrafficLib.getInstance().init(null, "other-app", false);
        TrafficLib.getInstance().init(app, "", false, listener);
        assertEquals(Host.APP_ID, Constants.APP_ID);
        TrafficLib.getInstance().closeProxy();
        TrafficLib.getInstance().openProxy();
        Host.idle();
        assertTrue(events.isEmpty());
    }

    /** Sends a GET on the socket and returns the answer's body. */
    private static String get(Socket socket) throws Exception {
        socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        String answer = Host.read(socket.getInputStream());
        socket.close();
        // The body begins after the first blank line. If there is none, indexOf gives -1, so
        // substring(3) returns the text without its first three characters.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }
}
