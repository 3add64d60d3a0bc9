/*
 * Runs one pass of a host app's integration under Robolectric. It starts a BackendServer and a
 * local HTTP page on a free port, then points the SDK at the backend through a system property. A
 * DistributeResultListener and a local broadcast receiver print what the SDK reports. After init
 * it pumps the main looper until the proxy status is 1 and the carrier port is set. It then
 * fetches the page through the local SOCKS proxy, opens the web page and prints the URL the
 * WebActivity's WebView loaded, and finally closes the proxies and both servers.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenberix.yunvaproxy.core.FenbeRixProxy;
import com.prinodor.dxtraffic.activity.WebActivity;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.prinodor.dxtraffic.listener.DistributeResultListener;
import com.prinodor.dxtraffic.model.TrafficEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.BackendServer;

/**
 * The start: does a host app's part with Robolectric as the host. Starts the back-end and carrier
 * stand-ins and a local target page, points the SDK at them, inits it, prints its events and
 * broadcasts, fetches the page through 127.0.0.1:1080 and prints the URL the WebActivity loads.
 * Run: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * -1 means no status broadcast has arrived yet; volatile keeps the receiver's write visible to
     * the wait loop that reads it.
     */
    private volatile int proxyStatus = -1;

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer("demo-app", "com.example.host", "13800000000");
        // Port 0 lets the OS pick a free port, read back later through getAddress(); a backlog of
        // 0 takes the system default.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            byte[] page = "<html><body>Hello from the local target</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        target.start();
        // Set before the SDK is initialised so the backend address is already in place when init
        // runs.
        System.setProperty("dxtraffic.base.url", backend.baseUrl());
        Application app = RuntimeEnvironment.getApplication();

        TrafficLib.getInstance().addBroadcastListener(new DistributeResultListener() {
            @Override
            public void onResult(int result, TrafficEvent event) {
                System.out.println("SDK event " + result + ": " + event);
            }
        });
        // The proxy status and query result actions reach the same receiver; only the status
        // action updates proxyStatus, the other is just printed.
        IntentFilter filter = new IntentFilter(FenbeRixProxy.AGENT_PROXY_STATUS_ACTION);
        filter.addAction(FenbeRixProxy.QUERY_RESULT_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
                if (FenbeRixProxy.AGENT_PROXY_STATUS_ACTION.equals(intent.getAction())) {
                    proxyStatus = intent.getIntExtra(FenbeRixProxy.AGENT_PROXY_STATUS_DATA, -1);
                }
            }
        }, filter);

        FenbeRixProxy.getInstance().init(app, "demo-app");
        // the order check sets the carrier's port last
        for (int i = 0; i < 100 && (proxyStatus != 1 || Constants.PROXY_PORT == 0); i++) {
            // Each of at most 100 rounds sleeps 100 ms, about 10 s in all; if the state never
            // arrives the loop just ends and the run carries on.
            Thread.sleep(100);
            // Runs queued main-looper work, which is where Robolectric delivers the local
            // broadcasts that set proxyStatus.
            shadowOf(Looper.getMainLooper()).idle();
        }

        URL url = new URL("http://127.0.0.1:" + target.getAddress().getPort() + "/");
        // The request goes to AGENT_IP and AGENT_SOCKS_PORT, where SocksProxyServer listens, so it
        // reaches the target over the route that TrafficLib.getProxySocket opens.
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(FenbeRixProxy.AGENT_IP, FenbeRixProxy.AGENT_SOCKS_PORT));
        try (InputStream in = url.openConnection(socks).getInputStream()) {
            System.out.println("page through 127.0.0.1:1080: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // accepted records the connections the carrier received, which shows the page fetch went
        // through it.
        System.out.println("carrier stand-in accepted: " + backend.carrier().accepted);

        FenbeRixProxy.getInstance().startWeb(app);
        // Under Robolectric startWeb only records the activity intent; it is taken here and used
        // to build and set up the activity.
        Intent web = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the content view's first child to be a ViewGroup whose own first child is the
        // WebView; any other layout throws ClassCastException here.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("WebActivity loads: " + shadowOf(webView).getLastLoadedUrl());

        // Closing the proxies posts a status broadcast, so the looper is idled to deliver it
        // before the servers stop.
        FenbeRixProxy.getInstance().closeProxy();
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
        // A delay of 0 stops the page server at once.
        target.stop(0);
    }
}
