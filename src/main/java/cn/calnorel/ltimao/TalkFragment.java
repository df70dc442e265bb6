/*
 * Shows the server's find and publish pages inside a WebView placed in a pull-to-refresh layout,
 * posting the stored user name as form data on each load of the app's pages. onCreateView finds
 * the views, calls initWebView, then loads findurl; onHiddenChanged, onRefresh and the back button
 * reload pages later, with fbid choosing which URL onRefresh uses. The webViewClient serves image,
 * script, style and html requests from bundled assets, sends matching links to Sparezi or
 * LoginResultActivity, and swaps failed loads for a local error page. Static state in Data carries
 * the user name, the sub-page URL for Sparezi, a refresh flag and the load timestamps.
 */
package cn.calnorel.ltimao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.spring.swiperefreshlayout.view.ScrollSwipeRefreshLayout;

import http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

/**
 * Implements OnRefreshListener so that initWebView can register the fragment itself as the pull
 * listener of refreshLayout.
 */
public class TalkFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private TextView fh_memu_title,fb_title,fb_memu_title;
    View Talkview;private CustomDialog dialog;
    private WebView webViewfb;
    /**
     * Both stay empty until onCreateView joins the base URL resource with each page path; findurl
     * is also the link target of the error page and the host compared in isAppHost.
     */
    String findurl ="",fburl ="";
    private ScrollSwipeRefreshLayout refreshLayout = null;
    /**
     * Set by onReceivedTitle when a title looks like a server error, and cleared by onPageFinished
     * when it draws the error page again.
     */
    Boolean loadError = false;
    /**
     * Selects what onRefresh reloads: 0 posts to findurl, 1 posts to fburl, and any other value
     * reloads nothing but still updates the timestamp. onHiddenChanged only reloads while it is 0.
     */
    Integer fbid = 0;
    /**
     * Seconds that must pass since the stored cart time before showing the fragment forces a
     * reload.
     */
    long jgtime = 600;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible on the find page, it reloads when another screen has set the refresh
        // flag to "1" or more than jgtime seconds have passed. Example: carttime 1000 and now 1601
        // gives 601 > 600, so it reloads; at 1600 it does not.
        if(!hidden) {
            if (fbid == 0) {
                Long MyTime = System.currentTimeMillis() / 1000;//本地时间
                // Long.valueOf throws NumberFormatException if the stored cart time is not a
                // decimal number.
                Long carttime = Long.valueOf(Data.getcarttime());

                if (Data.getrefreshx().equals("1") || (MyTime - carttime) > jgtime) {
                    // The flag is reset and the time stamped before loading, so the next show
                    // waits another jgtime seconds unless the flag is set again.
                    Data.setrefreshx("0");
                    Data.setcarttime(String.valueOf(MyTime));
                    webViewfb.postUrl(findurl, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
                    // The back button is hidden because the find page is the top page.
                    fh_memu_title.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Talkview=inflater.inflate(R.layout.main_talk,container,false);
        fh_memu_title = Talkview.findViewById(R.id.fh_memu_title);
        fb_memu_title = Talkview.findViewById(R.id.fb_memu_title);
        fb_title = Talkview.findViewById(R.id.fb_title);
        fb_title.setText("圈子");
        refreshLayout = Talkview.findViewById(R.id.fb_refresh_layout);
        Context ctx = Talkview.getContext();
        // initWebView must run after refreshLayout is found, because it adds the WebView to that
        // layout and calls its methods; it receives the application context rather than the
        // activity context.
        initWebView(ctx.getApplicationContext());

        // Both pages share the base URL resource and differ only in their path resource.
        findurl = getString(R.string.indexurl) + getString(R.string.findurl);
        fburl = getString(R.string.indexurl) + getString(R.string.fburl);
        // The body is "Name=" plus the stored user name, the same body every post in this class
        // sends.
        webViewfb.postUrl(findurl,   EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
        Long MyTime = System.currentTimeMillis() / 1000;//本地时间
        // Stores the load time in whole seconds in Data.
        Data.setwebtime(String.valueOf(MyTime));

        fb_memu_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name "none" marks a user who is not logged in; any other name opens the
                // fburl page in Sparezi, which reads it from Data's sub-page URL.
                if(!Data.getName().equals("none")) {
                    Data.setSubPageUrl(fburl);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Sparezi.class);
                    // Started from the activity, so the result for request code 1 reaches the
                    // activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(intent, 1);
                }else{
                    // Not logged in: a dialog whose single button dismisses it and opens
                    // LoginResultActivity.
                    CustomDialog.Builder builder = new CustomDialog.Builder(Talkview.getContext());
                    builder.setTitle("未登录提示").setMessage("需登录账号后才能使用哟，您可先登录/注册账号再使用此功能！")
                            .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), LoginResultActivity.class);
                                    getActivity().startActivityForResult(intent, 1);
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                }
            }
        });
        fh_memu_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                webViewfb.loadUrl("javascript:document.body.innerHTML=\"\"");
                webViewfb.postUrl(findurl,   EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
                Long MyTime = System.currentTimeMillis() / 1000;//本地时间
                Data.setwebtime(String.valueOf(MyTime));
                // Restores the find state: publish button shown, back button hidden, fbid 0 and
                // the title text reset.
                fb_memu_title.setVisibility(View.VISIBLE);
                fh_memu_title.setVisibility(View.INVISIBLE);
                fbid =0;
                fb_title.setText("发现");
            }
        });

        return Talkview;
    }

    /**
     * Registered as window.local_objcs; onPageFinished passes the page html to showSource, whose
     * body does nothing with it.
     */
    final class InJavaScriptLocalObjcs {
        @JavascriptInterface
        public void showSource(String html) {
        }
    }

    /**
     * Decides how each request and link of webViewfb is handled and replaces failed or error pages
     * with a local page that links back to findurl.
     */
    class webViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.endsWith(".png")) {
                return getWebResourceResponse(url, "image/png", ".png");
            } else if (url.endsWith(".gif")) {
                return getWebResourceResponse(url, "image/gif", ".gif");
            } else if (url.endsWith(".jpg")) {
                return getWebResourceResponse(url, "image/jpeg", ".jpg");
            } else if (url.endsWith(".jepg")) {
                return getWebResourceResponse(url, "image/jpeg", ".jepg");
            } else if (url.endsWith(".js")) {
                return getWebResourceResponse(url, "text/javascript", ".js");
            } else if (url.endsWith(".css")) {
                return getWebResourceResponse(url, "text/css", ".css");
            } else if (url.endsWith(".html")) {
                return getWebResourceResponse(url, "text/html", ".html");
            }
            return null;
        }

        @Override
        @SuppressLint("NewApi")
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request.getUrl().toString().endsWith(".png")) {
                return getWebResourceResponse(request.getUrl().toString(), "image/png", ".png");
            } else if (request.getUrl().toString().endsWith(".gif")) {
                return getWebResourceResponse(request.getUrl().toString(), "image/gif", ".gif");
            } else if (request.getUrl().toString().endsWith(".jpg")) {
                return getWebResourceResponse(request.getUrl().toString(), "image/jpeg", ".jpg");
            } else if (request.getUrl().toString().endsWith(".jepg")) {
                return getWebResourceResponse(request.getUrl().toString(), "image/jpeg", ".jepg");
            } else if (request.getUrl().toString().endsWith(".js")) {
                return getWebResourceResponse(request.getUrl().toString(), "text/javascript", ".js");
            } else if (request.getUrl().toString().endsWith(".css")) {
                return getWebResourceResponse(request.getUrl().toString(), "text/css", ".css");
            } else if (request.getUrl().toString().endsWith(".html")) {
                return getWebResourceResponse(request.getUrl().toString(), "text/html", ".html");
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // indexOf > 0 requires the marker after the first character, which any absolute URL
            // satisfies. Matching links open in Sparezi with http changed to https, while this
            // WebView stays on its page.
            if (url.indexOf("show.jsp") > 0 || url.indexOf("Article") > 0 || url.indexOf("zx.jsp") > 0 || url.indexOf("home.jsp") > 0 ||
                    url.indexOf("seek.jsp") > 0 || url.indexOf(".html") > 0 || url.indexOf("buy_order.jsp") > 0 || url.indexOf("fb.jsp") > 0 || url.indexOf("bbs/show/") > 0) {
                Data.setSubPageUrl(url.replace("http://", "https://"));
                Intent intent = new Intent();
                intent.setClass(getActivity(), Sparezi.class);
                getActivity().startActivityForResult(intent, 1);
            } else {
                // A login link opens LoginResultActivity instead of loading in place.
                if (url.indexOf("login.jsp") > 0){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginResultActivity.class);
                    getActivity().startActivityForResult(intent,1);
                }else {
                    // news.jsp links empty the current body before loading.
                    if (url.indexOf("news.jsp") > 0) {
                        view.loadUrl("javascript:document.body.innerHTML=\"\"");
                    }
                    // Only links on the same host as findurl get the Name form post; links to
                    // other hosts load with a plain GET.
                    if (isAppHost(url)) {
                        view.postUrl(url,   EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
                    } else {
                        view.loadUrl(url);
                    }
                }
            }
            // Returning true in every branch means the WebView never performs the navigation
            // itself.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the load fail on any certificate error instead of continuing.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Stops the failed load, blanks it, then shows an inline page whose whole body is a
            // link to findurl; tapping it passes through shouldOverrideUrlLoading, which posts to
            // findurl again.
            view.stopLoading();
            view.loadUrl("about:blank");
            String href = "<a href='" + findurl + "'>";
            view.setBackgroundColor(android.R.color.transparent);
            // The background switches from bgpic to bgpicx while the error page is shown.
            view.setBackgroundResource(R.drawable.bgpicx);
            view.loadDataWithBaseURL(null, "<html><head><title>数据加载错误</title></head><body>"+href+"<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);" +
                            "-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'><img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80>" +
                            "<p style='font-weight: bold;color: #686767;text-align: center;'>数据加载错误,请点此刷新</p><p style='color: #878787;" +
                            "font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a></body></html>"
                    , "text/html", "utf-8", null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // On a normal finish the page html is handed to the JavaScript bridge.
            if (loadError == false) {
                view.loadUrl("javascript:window.local_objcs.showSource('<head>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }else{
                // After onReceivedTitle flags an error, the next finished load lands here;
                // clearing loadError first means the error page redrawn below runs the normal
                // branch when it finishes, instead of redrawing again.
                loadError = false;
                view.stopLoading();
                view.loadUrl("about:blank");
                String href = "<a href='" + findurl + "'>";
                view.setBackgroundColor(android.R.color.transparent);
                view.setBackgroundResource(R.drawable.bgpicx);
                view.loadDataWithBaseURL(null, "<html><head><title>数据加载错误</title></head><body>"+href+"<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);" +
                                "-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'><img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80>" +
                                "<p style='font-weight: bold;color: #686767;text-align: center;'>数据加载错误,请点此刷新</p><p style='color: #878787;" +
                                "font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a></body></html>"
                        , "text/html", "utf-8", null);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Creates the single WebView, configures it, attaches both clients and places it in
     * refreshLayout; any exception is caught and ignored, which can leave setup partly done.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "AddJavascriptInterface"})
    private void initWebView(Context context) {
       try {
            webViewfb = new WebView(context);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webViewfb.setLayoutParams(layoutParams);
            webViewfb.getSettings().setJavaScriptEnabled(true); // 启用Javascript 设置支持JavaScript脚本
            // The name local_objcs must also match the window.local_objcs call made in
            // onPageFinished.
            webViewfb.addJavascriptInterface(new InJavaScriptLocalObjcs(), "local_objcs"); // 设置injs的接口名,注意对应上面的showSource
            webViewfb.getSettings().setDomStorageEnabled(true);
            webViewfb.getSettings().setSaveFormData(true); // 保存表单数据
            webViewfb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 设置JS可以自动打开窗口
            webViewfb.getSettings().setAllowFileAccess(true); // 设置可以访问文件
            webViewfb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
            webViewfb.getSettings().setDomStorageEnabled(true); // 设置本地存储启用, 开启DOM storage API 功能
            webViewfb.getSettings().setAppCacheEnabled(true); // 允许缓存
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webViewfb.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webViewfb.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            webViewfb.setBackgroundColor(android.R.color.transparent);
            webViewfb.setBackgroundResource(R.drawable.bgpic);
            // 设置无滚动条
            webViewfb.setHorizontalScrollBarEnabled(false);
            webViewfb.setVerticalScrollBarEnabled(false);
            webViewfb.setWebViewClient(new webViewClient()); // 设置Web视图
            // Script prompts, confirms, alerts and before-unload dialogs are confirmed at once
            // without showing anything, so page scripts always get the OK result.
            webViewfb.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);

                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                              Message resultMsg) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }

                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Hides the pull-to-refresh spinner only when progress reaches 100.
                    if (newProgress == 100) {
                        refreshLayout.setRefreshing(false);//加载完网页进度条消失
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Server error pages often arrive with a normal load, so the page title is
                    // checked as well. A match replaces the page with the local error page and
                    // sets loadError, which makes onPageFinished show that error page once more.
                    if (title.toLowerCase().contains("error") || title.toLowerCase().contains("500 - ") || title.toLowerCase().contains("内部服务器错误")) {
                        view.stopLoading();
                        view.loadUrl("about:blank");
                        String href = "<a href='" + findurl + "'>";
                        view.setBackgroundColor(android.R.color.transparent);
                        view.setBackgroundResource(R.drawable.bgpicx);
                        view.loadDataWithBaseURL(null, "<html><head><title>数据加载错误</title></head><body>"+href+"<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);" +
                                        "-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'><img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80>" +
                                        "<p style='font-weight: bold;color: #686767;text-align: center;'>数据加载错误,请点此刷新</p><p style='color: #878787;" +
                                        "font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a></body></html>"
                                , "text/html", "utf-8", null);
                        loadError = true;
                    }
                    if (title.indexOf("找不到") > -1) {
                    } else if (title.indexOf("-") <= -1) {
                    }
                }
            });
            refreshLayout.addView(webViewfb);
            refreshLayout.setViewGroup(webViewfb);//解决父子布局滑动事件的问题
            // Registers this fragment so that a pull calls onRefresh.
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorScheme(R.color.red,
                    R.color.gray,
                    R.color.blue,
                    R.color.white);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRefresh() {
        // Rebuilds the URL from resources and posts again for the page fbid selects; the spinner
        // started by the pull is cleared by onProgressChanged.
        if (fbid == 0) {
            findurl = getString(R.string.indexurl) + getString(R.string.findurl);
            webViewfb.postUrl(findurl,   EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
        } else if (fbid == 1){
            fburl = getString(R.string.indexurl) + getString(R.string.fburl);
            webViewfb.postUrl(fburl,   EncodingUtils.getBytes("Name="+Data.getName(), "BASE64"));
        }
        Long MyTime = System.currentTimeMillis() / 1000;//本地时间
        Data.setwebtime(String.valueOf(MyTime));
    }

    /**
     * Compares hosts ignoring case, so hosts differing only in letter case match; a URL with no
     * host, such as about:blank, or an empty findurl gives false.
     */
    private boolean isAppHost(String url) {
        String host = Uri.parse(url).getHost();
        String appHost = Uri.parse(findurl).getHost();
        return host != null && appHost != null && host.equalsIgnoreCase(appHost);
    }

    /**
     * Builds an asset file name from the URL and opens it from the app's assets with the given
     * MIME type and UTF-8 encoding.
     */
    private WebResourceResponse getWebResourceResponse(String url, String mimetype, String suffix) {
        //获取请求的关键字
        String assetName = url.replace("http://", "").replace("https://", "") + "[x]";
        // The scheme is stripped first, then the name is cut out by up to three HttpUtils.getstr
        // passes, the middle one only when a ? appears after the first character.
        assetName = HttpUtils.getstr(assetName, "/", "[x]");
        if (assetName.indexOf("?") > 0) {
            assetName = "[x]" + assetName;
            assetName = HttpUtils.getstr(assetName, "[x]", "?");
        }
        assetName = assetName + "[x]";
        assetName = HttpUtils.getstr(assetName, "/", "[x]");

        WebResourceResponse webResourceResponse = null;

        InputStream responseInputStream = null;

        try {
            // Assets are read through Talkview's context, so this relies on onCreateView having
            // run. A missing asset throws IOException, which is printed and yields null, so the
            // WebView loads that resource from the network.
            responseInputStream = this.Talkview.getContext().getAssets().open(assetName);
            if (responseInputStream != null) {
                webResourceResponse = new WebResourceResponse(mimetype, "UTF-8", responseInputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return webResourceResponse;
    }
}
