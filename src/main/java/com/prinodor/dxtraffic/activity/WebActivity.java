/*
 * Hosts a full-screen WebView that loads the H5 page and lets that page control the proxy through
 * a JsBridge registered as "JavaScriptEvent". The bridge calls back into onFinish, onstartProxy
 * and onAutoActive. Starting or stopping the proxy goes through reportProxyStatus. Only after the
 * server accepts the report does it open or close the proxy, broadcast the new status locally and
 * reload the page on the UI thread. onAutoActive instead polls the order check on a Timer until it
 * succeeds or 180 seconds pass. onCreate must call setLayout before initWebView, because
 * initWebView reads mWebView.
 */
package com.prinodor.dxtraffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import com.prinodor.dxtraffic.constants.Constants;
import com.prinodor.dxtraffic.core.TrafficLib;
import com.prinodor.dxtraffic.http.HttpClient;
import com.prinodor.dxtraffic.listener.HttpSimpleCallBackListener;
import com.prinodor.dxtraffic.model.JsBridge;
import com.prinodor.dxtraffic.model.TrafficEvent;
import com.prinodor.dxtraffic.utils.LogUtils;
import com.prinodor.dxtraffic.utils.UuidUtils;
import com.fenberix.yunvaproxy.core.FenbeRixProxy;
import com.fenberix.yunvaproxy.utils.MLog;

import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends Activity implements JsBridge.ProxyListener {

	private static final String TAG = "WebActivity";

	private Context mContext;

	private WebView mWebView;
	private MWebChromeClient mMWebChromeClient;
	private ProgressBar mProgressBar;

	private String mWebUrl;

	/**
	 * Bound to the main looper, so the delayed status report in onstartProxy runs on the main
	 * thread whichever thread the bridge callback arrives on.
	 */
	private Handler mHanler = new Handler(Looper.getMainLooper());

	private Timer mTimer;
	private CheckOrderTask mTimeTask;
	/**
	 * Static, so every instance shares it. onAutoActive sets it when polling starts, and
	 * CheckOrderTask measures its 180-second window from it.
	 */
	private static long mFirstLoopTime;// 第一次请求checkOrder的时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setLayout();
		initWebView();
	}

	private void initWebView() {
		// The device uuid goes into the URL as a query parameter so the page can tie itself to
		// this device; mWebUrl is reused for every reload after a status report.
		mWebUrl = Constants.BASE_H5_URL + Constants.APP_ID + "&uuid=" + UuidUtils.getUuid(this);
		LogUtils.logDebug("initWebView-1-" + mWebUrl);
		WebSettings mSettings = mWebView.getSettings();
		mWebView.setSaveEnabled(true);
		mSettings.setJavaScriptEnabled(true);
		mSettings.setSavePassword(false);
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setPluginState(PluginState.ON);
		mSettings.setAllowFileAccess(true);
		mSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		mSettings.setLoadWithOverviewMode(true);
		mSettings.setGeolocationEnabled(true);

		// Images load automatically only on KITKAT and later; on older versions automatic image
		// loading is turned off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mSettings.setLoadsImagesAutomatically(true);
		} else {
			mSettings.setLoadsImagesAutomatically(false);
		}

		// support zoom
		mSettings.setSupportZoom(true);
		mSettings.setBuiltInZoomControls(true);
		mSettings.setUseWideViewPort(true);
		mSettings.setDisplayZoomControls(false);
		mSettings.setJavaScriptEnabled(true);
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setAllowFileAccess(true);
		mSettings.setLoadWithOverviewMode(true);
		mSettings.setUseWideViewPort(true);

		mSettings.setPluginState(PluginState.ON);
		// With caching off, each load, including the reload after a status report, fetches the
		// page again rather than showing a stored copy.
		mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mSettings.setDomStorageEnabled(true);

		// The mixed-content setting only exists from LOLLIPOP on, so older versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		JsBridge jsBridge = new JsBridge();
		jsBridge.setListener(this);
		// The page calls the bridge through this global name, so renaming it breaks every call
		// from the page.
		mWebView.addJavascriptInterface(jsBridge, "JavaScriptEvent");
		mMWebChromeClient = new MWebChromeClient();
		mWebView.setWebChromeClient(mMWebChromeClient);
		mWebView.setWebViewClient(new WebViewClient() {
			// Every SSL error cancels the request, so a page with a certificate error is not
			// shown.
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtils.logDebug("setWebViewClient-1-" + url);
				if (url.startsWith("http:") ||
						url.startsWith("https:")) {
					return false;
				}
				try {
					if (url.startsWith("weixin://") || url.startsWith("alipay://") || url.startsWith("alipays://")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					}
				} catch (Exception e) {
					if (url.startsWith("weixin://")) {// 未安装微信客户端
						LogUtils.showToast(mContext, "尚未安装微信客户端");
						WebActivity.this.finish();
					} else if (url.startsWith("alipay://") || url.startsWith("alipays://")) {// 未安装支付宝客户端
						LogUtils.showToast(mContext, "尚未安装支付宝客户端");
						WebActivity.this.finish();
					}
					view.loadUrl(url);
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		mWebView.loadUrl(Uri.parse(mWebUrl).toString());
	}

	private class MWebChromeClient extends WebChromeClient {
		public MWebChromeClient() {
		}

		/**
		 * Every JavaScript alert is confirmed at once, and returning true means the WebView shows
		 * no dialog of its own.
		 */
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// 动态的更新进度条。
			if (mProgressBar != null) {
				mProgressBar.setProgress(progress);
				if (progress == 100) {
					mProgressBar.setVisibility(View.GONE);
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
			super.onProgressChanged(view, progress);
		}
	}

	@Override
	public void onFinish() {
		finish();
	}

	@Override
	public void onstartProxy(boolean isStartState) {
		MLog.i(TAG, "回调onstartProxy，服务状态：" + isStartState);
		if (isStartState) {// 正常代理
			// 代理已开启时先关闭
			if (TrafficLib.mProxyStatus) {
				TrafficLib.getInstance().closeProxy();
			}
			HttpClient.startCheckOrderAsync(false);
			mHanler.postDelayed(new Runnable() {
				public void run() {
					reportProxyStatus(1);
				}
			}, 2 * 1000);
		} else {// 停止代理
			reportProxyStatus(0);
		}
	}

	@Override
	public void onAutoActive() {
		// Runs off the calling thread. Cancelling the old timer and task first keeps repeated
		// calls from stacking pollers. The first check runs after 5 s and then every 5 s, so the
		// 180-second window allows about 36 checks.
		new Thread() {
			@Override
			public void run() {
				super.run();
				if (mTimer != null) {
					mTimer.cancel();
				}
				mTimer = new Timer();
				if (mTimeTask != null) {
					mTimeTask.cancel();
				}
				mTimeTask = new CheckOrderTask();
				mFirstLoopTime = System.currentTimeMillis();
				LogUtils.logDebug("TimeTask-0-");
				mTimer.schedule(mTimeTask, 5 * 1000, 5 * 1000);
			}
		}.start();
	}

	class CheckOrderTask extends TimerTask {
		/**
		 * Each run within 180 s of mFirstLoopTime calls startCheckOrder synchronously. On true it
		 * cancels itself, reports status 1 and shows traffic event 10 with an empty description.
		 * Once the window has passed it only cancels itself. The Timer thread itself ends in
		 * onDestroy.
		 */
		public void run() {
			LogUtils.logDebug("TimeTask-1-");
			if (System.currentTimeMillis() - mFirstLoopTime < 180 * 1000) {
				boolean status = HttpClient.startCheckOrder();
				LogUtils.logDebug("TimeTask-2-" + status);
				if (status) {
					if (mTimeTask != null) {
						mTimeTask.cancel();
						LogUtils.logDebug("TimeTask-3-" + status);
					}
					reportProxyStatus(1);
					// 激活通知
					TrafficEvent trafficEvent = new TrafficEvent();
					trafficEvent.description = "";
					TrafficLib.getInstance().showTraffic(10, trafficEvent);
				}
			} else {
				LogUtils.logDebug("TimeTask-6-");
				if (mTimeTask != null) {
					mTimeTask.cancel();
				}
			}
			System.gc();
		}
	}

	private void reportProxyStatus(final int status) {

		HttpClient.reportProxyStatus(Constants.PROXY_ORDER_ID, status, new HttpSimpleCallBackListener() {
			@Override
			public void onSuccess() {
				if (status == 0) {
					MLog.i(TAG, "上报服务器暂停成功");
					TrafficLib.getInstance().closeProxy();
					TrafficLib.TEST_MSG = "代理状态：暂停";
				} else {
					MLog.i(TAG, "上报服务器开启成功");
					TrafficLib.getInstance().openProxy();
					TrafficLib.TEST_MSG = "代理地址:" + Constants.PROXY_ADDRESS + "/" + Constants.PROXY_PORT + "   本机号码:"
							+ Constants.PROXY_PHONE;
				}
				// 通知
				Intent mIntent = new Intent(FenbeRixProxy.AGENT_STATUS_RESULT_ACTION);
				mIntent.putExtra(FenbeRixProxy.AGENT_STATUS_RESULT_DATA, status);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);

				// The page reload and the traffic message must run on the UI thread, because the
				// HTTP callback may arrive on another thread.
				runOnUiThread(new Runnable() {
					public void run() {
						TrafficLib.getInstance().showTraffic(TrafficLib.TRAFFIC_STATUS_SHOW_MSG, null);
						mWebView.loadUrl(Uri.parse(mWebUrl).toString());
					}
				});
			}

			@Override
			public void onFailure() {
				MLog.i(TAG, "上报服务器操作失败");
			}
		});
	}

	private void setLayout() {
		// Only the WebView is added, filling the horizontal layout.
		LinearLayout linearLayout1 = new LinearLayout(this);
		linearLayout1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
		// 进度条仅创建，未添加到布局中
		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// Its height is 2 pixels, a thin strip across the full width.
		mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 2));

		mWebView = new WebView(this);
		mWebView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout1.addView(mWebView);

		setContentView(linearLayout1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			TrafficLib.getInstance().resetWebView(mWebView);
			mWebView.stopLoading();
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.destroy();
		}

		if (mTimer != null) {
			mTimer.cancel();
			LogUtils.logDebug("TimeTask-7-");
		}
	}

}
