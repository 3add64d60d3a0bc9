/*
 * Runs WebActivity under Robolectric from the intent that FenbeRixProxy.startWeb records, checks
 * the H5 URL its WebView loads, then drives the JavaScriptEvent bridge to pause and resume the
 * proxy. After each switch it checks that the back end's order state, TrafficLib.mProxyStatus and
 * Host.proxyStatus all agree. tearDown closes the proxy after the test.
 */
package com.prinodor.dxtraffic.activity;

import static com.fenberix.yunvaproxy.Host.backend;
import static com.fenberix.yunvaproxy.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenberix.yunvaproxy.Host;
import com.fenberix.yunvaproxy.core.FenbeRixProxy;
import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.prinodor.dxtraffic.model.JsBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @After
    public void tearDown() {
        FenbeRixProxy.getInstance().closeProxy();
    }

    @Test
    public void pageSwitchesProxyThroughJsBridge() throws Exception {
        Application app = Host.start();
        FenbeRixProxy.getInstance().startWeb(app);
        // Robolectric records the started activity instead of launching it, so the activity is
        // built from that same intent and keeps its extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the WebView to be the first child of the content view's first child, so a layout
        // change there breaks this cast.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Passing url as the message shows the real URL on failure. Only the prefix up to "uuid="
        // is compared, so the uuid value itself is not checked.
        assertTrue(url, url.startsWith(backend.baseUrl() + "h5/index.html#/index?appid=" + Host.APP_ID + "&uuid="));
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JavaScriptEvent");
        String orderId = Constants.PROXY_ORDER_ID;

        bridge.onstartProxy(false);
        // Waits until Host.last reports 0 for the status-result action and data key, so the
        // asserts below see the finished switch.
        waitFor(() -> Host.last(FenbeRixProxy.AGENT_STATUS_RESULT_ACTION, FenbeRixProxy.AGENT_STATUS_RESULT_DATA) == 0);
        assertEquals(0, backend.orderState(orderId));
        assertEquals(false, TrafficLib.mProxyStatus);
        assertEquals(0, Host.proxyStatus());

        // Switching back on after the pause checks the reverse path, with every view ending at 1.
        bridge.onstartProxy(true);
        waitFor(() -> Host.last(FenbeRixProxy.AGENT_STATUS_RESULT_ACTION, FenbeRixProxy.AGENT_STATUS_RESULT_DATA) == 1);
        assertEquals(1, backend.orderState(orderId));
        assertEquals(true, TrafficLib.mProxyStatus);
        assertEquals(1, Host.proxyStatus());
    }
}
