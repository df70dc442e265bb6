/*
 * Hosts a WebView that opens Data.getSubPageUrl() by POSTing the user name, sends certain link
 * URLs back to the caller as a statestr result and hands payment links to MainActivity.pay. The
 * static current field points at the live WebView, so the static helpers can run script in it or
 * reload it from outside while this activity exists. Back presses and the back button both report
 * checkfh.
 */
package cn.calnorel.ltimao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

//子页面：显示 Data.getSubPageUrl() 的网页，结果通过 statestr 返回 MainActivity
public class Sparezi extends Activity {

	private static WebView current;//当前打开的子页面
	private WebView webView;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sparezi);
		titleText = findViewById(R.id.sparezi_title);
		findViewById(R.id.sparezi_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back("checkfh");
			}
		});
		webView = findViewById(R.id.sparezi_web);
		current = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleText.setText(title);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The checks run in this order, so a URL containing both login.jsp and another
				// keyword reports login. Any other link is POSTed again with the name, and
				// returning true stops the WebView from loading it by itself.
				if (url.contains("login.jsp")) {
					back("login");
				} else if (url.contains("wxpay")) {
					// Only the text after the first '?' is passed; with no '?', indexOf gives -1
					// and the whole URL is passed.
					MainActivity.pay(url.substring(url.indexOf("?") + 1));
				} else if (url.contains("fbok")) {
					back("fbok");
				} else if (url.contains("mycart")) {
					back("mycart");
				} else {
					view.postUrl(url, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
				}
				return true;
			}
		});
		webView.postUrl(Data.getSubPageUrl(), EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
	}

	private void back(String state) {
		Intent intent = new Intent();
		intent.putExtra("statestr", state);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		back("checkfh");
	}

	@Override
	protected void onDestroy() {
		// A newer Sparezi may already have replaced current, so it is cleared only while it still
		// refers to this view.
		if (current == webView) {
			current = null;
		}
		webView.destroy();
		super.onDestroy();
	}

	//微信支付成功后调用页面的 wxzfok()
	public static void wxzfok() {
		if (current != null) {
			current.loadUrl("javascript:wxzfok()");
		}
	}

	//刷新当前子页面
	public static void reloadCurrent() {
		if (current != null) {
			current.reload();
		}
	}
}
