/*
 * Hosts the app's main web page in a WebView inside a pull-to-refresh layout, loading a start page
 * with a POST body that carries the user's name from Data. A custom WebViewClient serves page
 * resources from bundled assets when a file of the same name exists, and sends matching links to
 * other activities or the share helper. It replaces pages that fail to load with a local error
 * page that links back to the start page. On first launch it also shows an agreement dialog backed
 * by asset pages until the user accepts. onCreateView must run before onHiddenChanged or
 * onRefresh, because it creates webView1, fills indexurl and stores the first refresh time in
 * Data.
 */
package cn.calnorel.ltimao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.spring.swiperefreshlayout.view.ScrollSwipeRefreshLayout;

import http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

public class SpareFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Start page address, built from two string resources in onCreateView and onRefresh; every
     * error page links back to it.
     */
    String indexurl = "";
    private WebView webView1;
    private ScrollSwipeRefreshLayout refreshLayout = null;
    private TextView space_memu_title;
    private TextView space_title;
    /**
     * Set by onReceivedTitle when the title looks like a server error; the next onPageFinished
     * call consumes and clears it.
     */
    Boolean loadError = false;
    /**
     * Reload interval in seconds (600), compared with the seconds stored by Data.setwebtime.
     */
    long jgtime = 60*10; //10分钟刷新间隔
    /**
     * Root view of the fragment; its context is used for assets, preferences and the first-run
     * dialog.
     */
    View Spareview;



    /**
     * Passed to MainActivity.share for ":share" links; onCreateView overwrites shareurlx with
     * indexurl.
     */
    private String shareurlx = "http://wap.quizsite.example";
    private String sharetitlex = "试题猫-免费在线模拟考试题库及建筑交流社区";
    private String sharedesc = "一二级建造师,安全工程师,建安,交安,水安等建筑最新考试题库及行业交流平台！";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Reloads the start page when the tab is shown again, either because another part of the app
     * set Data's refresh flag to "1" or because more than jgtime seconds have passed. Example: the
     * last load was at 1000 and now is 1601, so 601 > 600 and it reloads; at 1600 the difference
     * is exactly 600 and nothing happens. Data.getwebtime() must hold a decimal number, or
     * Long.valueOf throws.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            long s1 = System.currentTimeMillis()/1000;  //当前时间
            long s2 = Long.valueOf(Data.getwebtime());  //上一次刷新时间
            if(Data.getrefresh().equals("1") || s1-s2>jgtime){
                // The flag is reset and the time stamped before posting, so showing the tab again
                // within ten minutes does not reload.
                Data.setrefresh("0");
                Data.setwebtime(String.valueOf(s1));
                webView1.postUrl(indexurl, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
                // Hides the refresh button that shouldOverrideUrlLoading shows for news.jsp pages.
                space_memu_title.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.Spareview = inflater.inflate(R.layout.main_space, container, false);

        space_memu_title = Spareview.findViewById(R.id.space_memu_title);//刷新按钮
        space_title = Spareview.findViewById(R.id.space_title);//顶底标题
        refreshLayout = Spareview.findViewById(R.id.refresh_layout);//初始化下拉刷新类
        // initWebView creates webView1 and attaches it to refreshLayout, so it has to run before
        // the first postUrl below.
        initWebView(Spareview.getContext().getApplicationContext());//初始化网页组件

        //首页地址
        indexurl = getString(R.string.indexurl) + getString(R.string.firsturl);
        this.shareurlx = indexurl;
        webView1.postUrl(indexurl, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
        // Stored in seconds, the same unit onHiddenChanged compares against jgtime.
        Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));//记录刷新时间

        space_memu_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blanking the current body first stops the old page from showing while the POST
                // loads.
                webView1.loadUrl("javascript:document.body.innerHTML=\"\"");
                webView1.postUrl(indexurl, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
                Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
                space_memu_title.setVisibility(View.INVISIBLE);
            }
        });
        space_title.setText(getString(R.string.app_name));


        // First-run check: the "configx" preferences hold FIRST; any value other than "1",
        // including a missing key that reads as "", shows the agreement dialog.
        SharedPreferences sp = Spareview.getContext().getSharedPreferences("configx",Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit=sp.edit();//获取Edit对象
        String first=sp.getString("FIRST","");
        if(!first.equals("1")){
            // Posted to the view's queue so the fragment has been laid out and getWidth/getHeight
            // return real sizes for the dialog.
            Spareview.post(new Runnable(){
                @Override public void run() {
                    LayoutInflater inflater = LayoutInflater.from(Spareview.getContext());
                    View linearLayout = inflater.inflate(R.layout.dialog_xieyi_yinsi_style, null);
                    final TextView tv_title = linearLayout.findViewById(R.id.tv_title);
                    tv_title.setText("用户服务协议及隐私保护");
                    final Button positiveButtonb = linearLayout.findViewById(R.id.positiveButtonb);
                    final Button negativeButtonx = linearLayout.findViewById(R.id.negativeButtonx);
                    final Button positiveButtonx = linearLayout.findViewById(R.id.positiveButtonx);
                    final WebView webView = linearLayout.findViewById(R.id.WebViewyx) ;

                    final Dialog dialog = new AlertDialog.Builder(Spareview.getContext(),R.style.Theme_Transparent).setView(linearLayout).show();
                    // Touching outside does not close the dialog; only negativeButtonx dismisses
                    // it.
                    dialog.setCanceledOnTouchOutside(false);
                    WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                    // The dialog is 120 px narrower and 520 px shorter than the fragment root,
                    // e.g. a 1080x1920 root gives a 960x1400 dialog.
                    attributes.width = Spareview.getWidth() - 120;
                    attributes.height = Spareview.getHeight() - 520;
                    attributes.dimAmount = 0.4f;
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.getWindow().setAttributes(attributes);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl("file:///android_asset/index.html");
                    webView.setWebViewClient(new WebViewClient(){
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,String url){
                            if(url.indexOf("show11")>0){
                                String xieyi = HttpUtils.initAssets("yhxy.txt",Spareview.getContext()).replace("dianhua",toURLDecoder(MainActivity.dianhua));
                                view.loadDataWithBaseURL(null, "" + xieyi, "text/html", "utf-8", null);
                                tv_title.setText("用户服务协议");
                                // Switches the dialog to a text view: only positiveButtonb is left
                                // visible, as the way back to the index page.
                                positiveButtonb.setVisibility(View.VISIBLE);
                                positiveButtonx.setVisibility(View.GONE);
                                negativeButtonx.setVisibility(View.GONE);
                            }
                            if(url.indexOf("show22")>0){
                                String xieyi = HttpUtils.initAssets("yszc.txt",Spareview.getContext()).replace("dianhua",toURLDecoder(MainActivity.dianhua));
                                view.loadDataWithBaseURL(null, "" + xieyi, "text/html", "utf-8", null);
                                tv_title.setText("隐私保护");
                                positiveButtonb.setVisibility(View.VISIBLE);
                                positiveButtonx.setVisibility(View.GONE);
                                negativeButtonx.setVisibility(View.GONE);
                            }
                            return true;
                        }
                    });

                    // Returns to the asset index page and restores the
                    // positiveButtonx/negativeButtonx pair.
                    positiveButtonb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl("file:///android_asset/index.html");
                            tv_title.setText("用户服务协议及隐私保护");
                            positiveButtonb.setVisibility(View.GONE);
                            positiveButtonx.setVisibility(View.VISIBLE);
                            negativeButtonx.setVisibility(View.VISIBLE);
                        }

                    });
                    negativeButtonx.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // Only this button records FIRST="1". commit writes synchronously, so
                            // the next onCreateView skips the dialog.
                            edit.putString("FIRST","1");
                            edit.commit();
                            dialog.dismiss();
                        }
                    });
                    positiveButtonx.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // Leaves the dialog open and only shows a toast saying the user must
                            // agree before continuing.
                            Toast.makeText(getContext(), "必须同意后才能继续使用，否则请关闭app哟！", Toast.LENGTH_LONG).show();
                        }
                    });

                }
            });
        }
        return Spareview;
    }


    /**
     * Returns "" for null or empty input. Otherwise it turns the string into bytes with the
     * platform charset, reads them back as UTF-8 and URL-decodes the result, so "a%20b" gives "a
     * b" and "+" becomes a space. The UnsupportedEncodingException branch also returns "", while
     * URLDecoder's IllegalArgumentException on a broken "%" sequence is not caught here.
     */
    public  static String toURLDecoder(String s) {
        if (s == null || s.equals("")) {
            return "";
        }
        try {
            s = new String(s.getBytes(), "UTF-8");
            return URLDecoder.decode(s,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Builds webView1 on the application context with JavaScript, DOM storage and a cache-first
     * mode, installs both clients and adds it to refreshLayout. Any exception is swallowed, which
     * leaves webView1 in whatever state it reached.
     */
    private void initWebView(Context context) {
        try {
            webView1 = new WebView(context);
            webView1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            webView1.getSettings().setJavaScriptEnabled(true);//JS支持
            // Exposes InJavaScriptLocalObjcs as window.local_objcs, the object that onPageFinished
            // calls.
            webView1.addJavascriptInterface(new InJavaScriptLocalObjcs(), "local_objcs");
            webView1.getSettings().setDomStorageEnabled(true);
            webView1.getSettings().setSaveFormData(true);
            webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView1.getSettings().setAllowFileAccess(true);
            // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to the
            // network only when there is none.
            webView1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView1.getSettings().setDomStorageEnabled(true);
            webView1.getSettings().setAppCacheEnabled(true);

            // Lets page media start without a user gesture on API 17 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView1.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView1.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }


            webView1.setBackgroundColor(android.R.color.transparent);
            // Normal background; error pages swap it for bgpicx, and onRefresh puts it back.
            webView1.setBackgroundResource(R.drawable.bgpic);
            webView1.setHorizontalScrollBarEnabled(false);//滚动条水平不显示
            webView1.setVerticalScrollBarEnabled(false);//滚动条垂直不显示

            webView1.setWebViewClient(new webViewClient());


            webView1.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onShowCustomView(View view,
                                             CustomViewCallback callback) {
                    // 播放网络视频时全屏会被调用的方法
                    super.onShowCustomView(view, callback);
                    }
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                }
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Alert, beforeunload, confirm and prompt dialogs are all confirmed at once
                    // without any UI; returning true tells the WebView they were handled.
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    result.confirm();
                    return true;
                }
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The pull-to-refresh spinner stops only when loading reaches 100, whether the
                    // refresh came from onRefresh or elsewhere.
                    if (progress == 100) {
                        refreshLayout.setRefreshing(false);
                    }
                }



                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // A title containing "error", "500 - " or the Chinese "internal server error",
                    // matched without regard to case, replaces the page with the local error page
                    // and sets loadError. That page's own title is Chinese and contains none of
                    // these, so it does not trigger this branch again.
                    if(title.toLowerCase().contains("error") || title.toLowerCase().contains("500 - ") || title.toLowerCase().contains("内部服务器错误")){
                        view.stopLoading();
                        view.loadUrl("about:blank");
                        String href = "<a href='"+indexurl+"'>";
                        view.setBackgroundColor(android.R.color.transparent);
                        view.setBackgroundResource(R.drawable.bgpicx);
                        view.loadDataWithBaseURL(null, "<html><head><title>数据加载错误</title></head><body>"+href+"<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'><img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80><p style='font-weight: bold;color: #686767;text-align: center;'>数据加载错误,请点此刷新</p><p style='color: #878787;font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a></body></html>", "text/html", "utf-8", null);
                        loadError=true;
                    }
                    if(title.indexOf("找不到")>-1){

                    }else{
                        if(title.indexOf("-")>0){

                        }
                    }
                }
            });

            // Puts webView1 under the pull-to-refresh layout and registers this fragment's
            // onRefresh for pull gestures.
            refreshLayout.addView(webView1);
            refreshLayout.setViewGroup(webView1);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorScheme(R.color.red, R.color.gray, R.color.blue, R.color.white);
        } catch (Exception e) {
        }

    }


    /**
     * Serves page resources from assets, decides where each link goes and draws the local error
     * page.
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
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
           // Same suffix mapping as the String overload, for API 21 and later, where the URL comes
           // from the request.
           if(request.getUrl().toString().endsWith(".png")){
               return getWebResourceResponse(request.getUrl().toString(), "image/png", ".png");
           }else if(request.getUrl().toString().endsWith(".gif")){
               return getWebResourceResponse(request.getUrl().toString(), "image/gif", ".gif");
           }else if(request.getUrl().toString().endsWith(".jpg")){
               return getWebResourceResponse(request.getUrl().toString(), "image/jpeg", ".jpg");
           }else if(request.getUrl().toString().endsWith(".jepg")){
               return getWebResourceResponse(request.getUrl().toString(), "image/jpeg", ".jepg");
           }else if(request.getUrl().toString().endsWith(".js")){
               return getWebResourceResponse(request.getUrl().toString(), "text/javascript", ".js");
           }else if(request.getUrl().toString().endsWith(".css")){
               return getWebResourceResponse(request.getUrl().toString(), "text/css", ".css");
           }else if(request.getUrl().toString().endsWith(".html")){
                return getWebResourceResponse(request.getUrl().toString(), "text/html", ".html");
           }else {
               return null;
           }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // These page patterns open in the Sparezi activity instead of this WebView. The URL is
            // handed over through Data.setSubPageUrl with http rewritten to https. indexOf(...)>0 means a
            // match at position 0 is ignored.
            if(url.indexOf("kaoshi.jsp")>0 || url.indexOf("Article")>0 || url.indexOf("zx.jsp")>0 || url.indexOf("home.jsp")>0 || url.indexOf("tiku.jsp")>0 || url.indexOf("homex.jsp")>0 || url.indexOf(".html")>0 || url.indexOf("seek.jsp")>0){
                Data.setSubPageUrl(url.replace("http://","https://"));
                Intent intent=new Intent();
                intent.setClass(getActivity(), Sparezi.class);
                getActivity().startActivityForResult(intent, 1);
            }else {

                if(url.indexOf(":share")>0){
                    // ":sharequan" passes true to MainActivity.share and any other ":share" link
                    // passes false; both use the same three share fields.
                    if(url.indexOf(":sharequan")>0) {
                        MainActivity.share(true ,shareurlx ,sharetitlex  ,sharedesc );
                    }else{
                        MainActivity.share(false,shareurlx,sharetitlex,sharedesc);
                    }
                }else if (url.indexOf("login.jsp")>0) {
                    Intent intent=new Intent();
                    intent.setClass(getActivity(), LoginResultActivity.class);
                    getActivity().startActivityForResult(intent, 1);
                }else {
                    // News pages show the refresh button and blank the current body before the new
                    // page is posted.
                    if (url.indexOf("news.jsp") > 0) {
                        space_memu_title.setVisibility(View.VISIBLE);
                        view.loadUrl("javascript:document.body.innerHTML=\"\"");
                    }
                    // All remaining links, news pages included, are loaded as POST requests with
                    // the Name body rather than as plain GETs.
                    view.postUrl(url, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
                }
            }
            // Always true, so the WebView never follows a link without going through the routing
            // above.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.stopLoading();
            view.loadUrl("about:blank");
            String href = "<a href='"+indexurl+"'>";
            view.setBackgroundColor(android.R.color.transparent);
            view.setBackgroundResource(R.drawable.bgpicx);
            view.loadDataWithBaseURL(null, "<html><head><title>数据加载错误</title></head><body>"+href+"<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'><img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80><p style='font-weight: bold;color: #686767;text-align: center;'>数据加载错误,请点此刷新</p><p style='color: #878787;font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a></body></html>", "text/html", "utf-8", null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // loadError is set only by onReceivedTitle. Once set, the next finished page is
            // replaced by the error page and the flag is cleared.
            if(loadError==false){
                // On a normal page, passes the page's HTML, wrapped in head tags, to the
                // local_objcs bridge.
                view.loadUrl("javascript:window.local_objcs.showSource('<head>'+" +
                        "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }else{
                // The flag is cleared before the error page is loaded, so the finish of that page
                // runs the other branch instead of repeating this one.
                loadError=false;
                view.stopLoading();
                view.loadUrl("about:blank");
                String href = "<a href='"+indexurl+"'>";
                view.setBackgroundColor(android.R.color.transparent);
                view.setBackgroundResource(R.drawable.bgpicx);
                view.loadDataWithBaseURL(null, "<html><head><title>数据加载错误</title></head><body>"+href+"<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'><img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80><p style='font-weight: bold;color: #686767;text-align: center;'>数据加载错误,请点此刷新</p><p style='color: #878787;font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a></body></html>", "text/html", "utf-8", null);
             }
            }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageFinished(view, url);
        }
        }



    final class InJavaScriptLocalObjcs {
        @JavascriptInterface
        public void showSource(String html) {
        }
    }



    /**
     * Pull-to-refresh handler: restores the normal background in case an error page set bgpicx,
     * rebuilds indexurl, posts it again and stamps the refresh time. The spinner is stopped later
     * by onProgressChanged.
     */
    @Override
    public void onRefresh() {
        webView1.setBackgroundResource(R.drawable.bgpic);
        indexurl = getString(R.string.indexurl) + getString(R.string.firsturl);
        webView1.postUrl(indexurl, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
        Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
    }

    /**
     * Derives an asset name from the URL. The scheme is removed and "[x]" is appended as an end
     * marker for HttpUtils.getstr, which cuts the path down. A query is dropped at "?" when one
     * comes after position 0, and a second cut on "/" narrows the name to a file. The flag
     * argument is not read.
     */
    private WebResourceResponse getWebResourceResponse(String url, String mimeType, String flag) {
        String tmpUrl = url.replace("http://", "").replace("https://", "")+"[x]";
        String asset = HttpUtils.getstr(tmpUrl, "/", "[x]");
        String file = "";
        if(asset.indexOf("?")>0){
            tmpUrl = "[x]"+asset;
            file = HttpUtils.getstr(tmpUrl, "[x]", "?");
        }else{
            file = asset;
        }
        tmpUrl = file+"[x]";
        file = HttpUtils.getstr(tmpUrl, "/", "[x]");
        WebResourceResponse response = null;
            try {
                // When no asset has that name, open throws IOException, response stays null and
                // the WebView fetches the resource from the network.
                InputStream is = Spareview.getContext().getAssets().open(file);
                if (is != null) {
                    response = new WebResourceResponse(mimeType, "UTF-8", is);
                }
            } catch (IOException e) {
                e.printStackTrace();
                //这样如果本地找不到,就动态加载
            }
        return response;
    }


    @Override
    public void onDestroy() {

        // webView1 can be null if onCreateView never ran. It is detached from its parent before
        // being stopped, cleared and destroyed, and super.onDestroy runs last.
        if (webView1 != null) {
            ViewParent parent = webView1.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView1);
            }
            webView1.stopLoading();
            webView1.getSettings().setJavaScriptEnabled(false);

            webView1.clearHistory();
            webView1.clearView();

            webView1.removeAllViews();

            webView1.destroy();

        }
        super.onDestroy();
    }



}
