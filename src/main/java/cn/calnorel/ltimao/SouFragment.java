/*
 * Hosts the question-bank search page in a WebView and keeps it in sync with the shared Data
 * store. onCreateView builds the WebView through initWebView, places it inside the swipe-refresh
 * layout and POSTs Name, version and appstr to indexurl+souurl. The same request is sent again on
 * pull-to-refresh, on a tap of the menu title, and when the fragment is shown after the refresh
 * flag was raised or 600 seconds have passed. The inner WebViewClient serves static files from
 * assets when a matching asset exists, sends certain links to other activities and replaces failed
 * loads with a local error page that links back to souurl. onCreateView must run before
 * onHiddenChanged or onRefresh, because both use the WebView and souurl it sets.
 */
package cn.calnorel.ltimao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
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

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import cn.spring.swiperefreshlayout.view.ScrollSwipeRefreshLayout;

import http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

//题库搜索界面
public class SouFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webViewsou;
    private TextView sou_title,sou_memu_title;
    View Souview;
    /**
     * Static, so every instance shares it; onCreateView fills it, and it stays "" if
     * getVersionName throws.
     */
    static String version="";//版本号
    private ScrollSwipeRefreshLayout refreshLayout;
    private CustomDialog dialog;
    /**
     * Stays empty until onCreateView sets it; the error pages link to its current value.
     */
    String souurl="";
     public SouFragment() {
        refreshLayout = null;
    }
    /**
     * The reloads in onHiddenChanged and onRefresh only run while this is 0; a tap on the menu
     * title puts it back to 0.
     */
    Integer fbid=0;
    /**
     * Minimum gap in seconds before a reshow reloads the page, compared with a difference of epoch
     * seconds: with a stored time of 1000 and now 1700, 700 > 600 and the page reloads.
     */
    long jgtime=600;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Runs only when the fragment becomes visible with fbid at 0; Data.getcarttime must hold a
     * decimal number of seconds, or Long.valueOf throws NumberFormatException.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden && fbid==0){
            Long curtime= (System.currentTimeMillis())/1000;
            long carttime= Long.valueOf(Data.getcarttime());
             //当前页面不隐藏
            if(Data.getrefreshy().equals("1") || (curtime-carttime)>jgtime){
                // The flag is cleared and the time stamped before posting, so a second show within
                // 600 seconds does not reload again.
                Data.setrefreshy("0");
                Data.setcarttime(String.valueOf(curtime));
                // The body is the Name, version and appstr key=value pairs joined by &; every POST
                // in this file builds the same body.
                webViewsou.postUrl(souurl, EncodingUtils.getBytes("Name="+ Data.getName()+"&version="+version+"&appstr="+getString(R.string.app_str),"BASE64"));
                sou_memu_title.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         Souview = inflater.inflate(R.layout.main_sou, container, false);
         sou_memu_title= Souview.findViewById(R.id.sou_memu_title);
        sou_title= Souview.findViewById(R.id.sou_title);
        sou_title.setText("题库搜索");
         // refreshLayout must be set before initWebView, which adds the WebView into it; if it
         // were null, initWebView's empty catch would swallow the exception and leave the WebView
         // outside the layout.
         this.refreshLayout = Souview.findViewById(R.id.sou_refresh_layout);

        try {
            version= HttpUtils.getVersionName(this.Souview.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The WebView is built on the application context, not on the hosting activity.
        initWebView(Souview.getContext().getApplicationContext());
        souurl=getString(R.string.indexurl)+getString(R.string.souurl);
        webViewsou.postUrl( souurl,EncodingUtils.getBytes("Name="+ Data.getName()+"&version="+version+"&appstr="+getString(R.string.app_str),"BASE64"));
        // Records the load time in epoch seconds in Data; onHiddenChanged compares against the
        // separate cart time instead.
        Data.setwebtime(String.valueOf((System.currentTimeMillis())/1000));
        sou_memu_title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empties the current page before the new POST, so the old results are not shown
                // while the search page loads.
                webViewsou.loadUrl("javascript:document.body.innerHTML=\"\"");
                webViewsou.postUrl( souurl,EncodingUtils.getBytes("Name="+ Data.getName()+"&version="+version+"&appstr="+getString(R.string.app_str),"BASE64"));
                Data.setwebtime(String.valueOf((System.currentTimeMillis())/1000));
                sou_memu_title.setVisibility(View.INVISIBLE);
                // Resetting fbid lets later reshows and pull-to-refresh reload the page again.
                fbid=0;
                sou_title.setText("题库搜索");
            }
        });
        return Souview;
    }
    /**
     * WebView初始化设置
     *
     * @param context
     */
    private void initWebView(Context context) {
         try {

            webViewsou = new WebView(context);
            webViewsou.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            WebSettings webSettings = webViewsou.getSettings();

            //支持JS执行
            webSettings.setJavaScriptEnabled(true);

            //设置支持JS桥代码
            webViewsou.addJavascriptInterface(new InJavaScriptLocalObjcs(), "local_objcs");

            webViewsou.getSettings().setDomStorageEnabled(true);

            webViewsou.getSettings().setSaveFormData(true);

            webViewsou.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webViewsou.getSettings().setAllowFileAccess(true);
            // With LOAD_CACHE_ELSE_NETWORK, any cached copy is used even if it has expired, and
            // the network is only asked when nothing is cached.
            webViewsou.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);

            webViewsou.getSettings().setDomStorageEnabled(true);

            webViewsou.getSettings().setMediaPlaybackRequiresUserGesture(false);

            webViewsou.getSettings().setMediaPlaybackRequiresUserGesture(false);
            //背景设为透明
            webViewsou.setBackgroundColor(android.R.color.transparent);
            // The drawable replaces the colour set just above, so the bgpic image is the
            // background that stays.
            webViewsou.setBackgroundResource(R.drawable.bgpic);
            webViewsou.setHorizontalScrollBarEnabled (false) ;
            webViewsou.setVerticalScrollBarEnabled (false) ;

            // A fixed 100 percent text zoom keeps page text the same size whatever font scale the
            // system uses.
            webViewsou.getSettings().setTextZoom(100);

            // 添加客户端支持

            webViewsou.setWebViewClient(new webViewClient());
            webViewsou.setWebChromeClient(new WebChromeClient(){

                @Override
                public void onShowCustomView(View view,
                                             CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                }


                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog,
                                              boolean isUserGesture, Message resultMsg) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);

                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result){

                    // The alert, confirm, prompt and beforeunload handlers all confirm at once
                    // without showing any dialog, so page scripts go on as if the user had pressed
                    // OK.
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    //直接确认,不出示确认对话框
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    result.confirm();
                    return true;
                }



                //加载进度
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 percent the refresh spinner is stopped and the page is scrolled 2
                    // pixels down from the top.
                    if (newProgress == 100) {

                        //停止
                        refreshLayout.setRefreshing(false);
                        webViewsou.scrollTo(0, 2);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    Log.e("SouFragment", title);
                    // The title is lowercased before each match, which only affects the Latin
                    // markers; any hit is treated as a failed load and replaced by the local error
                    // page.
                    if (title.toLowerCase().contains("error") || title.toLowerCase().contains("500 - ") || title.toLowerCase().contains("404")
                            || title.toLowerCase().contains("找不到") || title.toLowerCase().contains("网页无法打开") || title.toLowerCase().contains("http")
                            || title.toLowerCase().contains("text/html")|| title.toLowerCase().contains("内部服务器错误")) {

                        view.stopLoading();

                        // Raising the refresh flag makes the next onHiddenChanged reload the page
                        // regardless of how much time has passed.
                        Data.setrefreshy("1");
                        view.loadUrl("about:blank");

                        // The whole message is wrapped in a link to souurl, so a tap navigates
                        // there through shouldOverrideUrlLoading and retries the search page.
                        String customHtml = "<a href="+"'"+souurl+"'>";
                        customHtml="<html><head><title>网络失败</title></head><body>" + customHtml;
                        customHtml = customHtml + "<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'>"
                                + "<img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80>"
                                + "<p style='font-weight: bold;color: #686767;text-align: center;'>加载错误,请刷新</p>"
                                + "<p style='color: #878787;font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a>"
                                + "</body></html>";
                        view.setBackgroundColor(android.R.color.transparent);
                        view.setBackgroundResource(R.drawable.bgpicx);
                        view.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
                    }

                    if (title.indexOf("找不到") > -1 ) {

                    } else {
                        int location = title.indexOf("-");
                        if (location > 0) {

                        }
                    }
                }

            });
            // Adds the WebView to the refresh layout, makes this fragment the refresh listener,
            // which calls onRefresh, and sets the spinner colours.
            refreshLayout.addView(webViewsou);
            this.refreshLayout.setViewGroup(webViewsou);
            this.refreshLayout.setOnRefreshListener(this);
            this.refreshLayout.setColorScheme(R.color.red, R.color.gray, R.color.blue, R.color.white);
        } catch (Exception e) {

        }
    }

    //JS桥接口,暂不处理
    final class InJavaScriptLocalObjcs {
        /**
         * Called from page scripts through the local_objcs bridge; the received HTML is ignored.
         */
        @JavascriptInterface
        public void showSource(String html) {
        }
    }
    /**
     * WebView的监听器
     *
     */
    class webViewClient extends WebViewClient {

        /**
         * 拦截资源请求,从assets中返回本地文件
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // Matching uses endsWith, so a URL with a query after the extension is not intercepted
            // and loads from the network; returning null leaves the request to the WebView.
            if (url.endsWith(".png")){
                return getWebResourceResponse(url,"image/png",".png");
            }else if (url.endsWith(".gif")){
                return getWebResourceResponse(url,"image/gif",".gif");
            }else if (url.endsWith(".jpg")){
                return getWebResourceResponse(url,"image/jpeg",".jpg");
            }else if (url.endsWith(".jepg")){
                return getWebResourceResponse(url,"image/jpeg",".jepg");
            }else if (url.endsWith(".js")){
                return getWebResourceResponse(url,"text/javascript",".js");
            }else if (url.endsWith(".css")){
                return getWebResourceResponse(url,"text/css",".css");
            }else if (url.endsWith(".html")){
                return getWebResourceResponse(url,"text/html",".html");
            }

            return null;
        }
        /**
         * Same extension dispatch as the string overload; WebView calls this overload on devices
         * where WebResourceRequest exists.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            if (request.getUrl().toString().endsWith(".png")){
                return getWebResourceResponse(request.getUrl().toString(),"image/png",".png");
            }else if (request.getUrl().toString().endsWith(".gif")){
                return getWebResourceResponse(request.getUrl().toString(),"image/gif",".gif");
            }else if (request.getUrl().toString().endsWith(".jpg")){
                return getWebResourceResponse(request.getUrl().toString(),"image/jpeg",".jpg");
            }else if (request.getUrl().toString().endsWith(".jepg")){
                return getWebResourceResponse(request.getUrl().toString(),"image/jpeg",".jepg");
            }else if (request.getUrl().toString().endsWith(".js")){
                return getWebResourceResponse(request.getUrl().toString(),"text/javascript",".js");
            }else if (request.getUrl().toString().endsWith(".css")){
                return getWebResourceResponse(request.getUrl().toString(),"text/css",".css");
            }else if (request.getUrl().toString().endsWith(".html")){
                return getWebResourceResponse(request.getUrl().toString(),"text/html",".html");
            }
            return null;//进行super()默认加载
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Each match must be at index above 0, so a URL that begins with one of these markers
            // does not match; matching links are stored in Data as https and opened in Sparezi.
            if (url.indexOf ( "show.asp" ) > 0 || url.indexOf ( "Article" ) > 0
                    || url.indexOf ( "zx.asp" ) > 0 || url.indexOf ( "home.asp" ) > 0
                    || url.indexOf ( ".html" ) > 0  || url.indexOf ( "buy_order.asp" ) > 0
                    || url.indexOf ( "fb.asp" ) > 0 || url.indexOf ( "bbs/show/" ) > 0) {

                    Data.setSubPageUrl(url.replace("http://","https://"));
                Intent intent = new Intent();
                intent.setClass(getActivity(), Sparezi.class);
                // startActivityForResult is called on the activity, so the result goes to the
                // activity, not to this fragment.
                getActivity().startActivityForResult(intent, 1);

            } else if (url.indexOf("login.asp") > 0) {
                        //通知重新登陆
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginResultActivity.class);
                getActivity().startActivityForResult(intent, 1);
            } else if (url.indexOf("news.asp") > 0) {

                // news.asp links load in place: the page is cleared first, then reloaded with the
                // same POST body as the search page or by a plain GET.
                view.loadUrl("javascript:document.body.innerHTML=\"\"");
                // The body with Name is only POSTed when the link's host matches indexurl's host;
                // any other host gets a plain GET with no body.
                if (isIndexHost(url)) {
                    view.postUrl( url, EncodingUtils.getBytes("Name="+ Data.getName()+"&version="+version+"&appstr="+getString(R.string.app_str),"BASE64"));
                } else {
                    view.loadUrl(url);
                }
            }else{

                if (isIndexHost(url)) {
                    view.postUrl( url, EncodingUtils.getBytes("Name="+ Data.getName()+"&version="+version+"&appstr="+getString(R.string.app_str),"BASE64"));
                } else {
                    view.loadUrl(url);
                }
            }

            // Returning true for every URL means the WebView never navigates on its own; every
            // link goes through one of the branches above.
            return true;
        }

        //开始加载网页时要做的工作
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageFinished(view, url);
        }
        // @param view 调用网页的视图
        //@param handler 负责确认或取消SSL异常。
        //@param error SslError类，具体错误封装在类中
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
            // The load is stopped on any SSL error, whatever the error is.
            handler.cancel();
        }
        //@param view 当前的WebView
        //@param errorCode 错误码
        //@param description 错误描述
        //@param failingUrl 错误页面的url
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,  String failingUrl) {
            // 取消当前网页的加载
            view.stopLoading();

            view.loadUrl("about:blank");

            String customHtml = "<a href="+"'"+souurl+"'>";
            customHtml="<html><head><title>网络失败</title></head><body>" + customHtml;
            customHtml = customHtml + "<div style='position: absolute;top: 50%;left: 50%;border-radius: 5px;-webkit-transform: translate(-50%, -50%);-moz-transform: translate(-50%, -50%);transform: translate(-50%, -50%);text-align: center;'>"
                    + "<img src=\"file:///android_res/drawable/wifi_result_unsalfe.png\" width=80>"
                    + "<p style='font-weight: bold;color: #686767;text-align: center;'>加载错误,请刷新</p>"
                    + "<p style='color: #878787;font-size: 10px;text-align: center;'>并检查网络是否正常哟</p></div></a>"
                    + "</body></html>";
            view.setBackgroundColor(android.R.color.transparent);
            view.setBackgroundResource(R.drawable.bgpicx);
            view.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
        }

        /**
         * WebView加载完成后执行的方法
         */
        //结束加载网页时要做的工作
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private boolean isIndexHost(String url) {
        String host = Uri.parse(url).getHost();
        String indexHost = Uri.parse(getString(R.string.indexurl)).getHost();
        return host != null && host.equalsIgnoreCase(indexHost);
    }

    @Override
    public void onRefresh() {
        // The search page is POSTed again only while fbid is 0; the web time is stamped in either
        // case.
        if(fbid==0) {
            souurl=getString(R.string.indexurl)+getString(R.string.souurl);
            webViewsou.postUrl(souurl, EncodingUtils.getBytes("Name=" + Data.getName() + "&version=" + version + "&appstr=" + getString(R.string.app_str), "BASE64"));
        }else{

        }
        Data.setwebtime(String.valueOf((System.currentTimeMillis())/1000));
    }
    /*
     * 获取WebViewResourceResponse方法
     *
     * @param url      映射路径
     * @param mimeType 映射类型
     * @param point    文件后缀(未使用)
     * @return Web资源响应实例对象
     */
    private WebResourceResponse getWebResourceResponse(String url, String mimeType, String point) {

        // Strips the scheme, then cuts the path down with HttpUtils.getstr and [x] markers, and
        // drops any query after "?", to form the name of an asset file.
        InputStream in = null;
        String urlname =HttpUtils.getstr( url.replace("http://","").replace("https://","")+"[x]","/","[x]");

        if (urlname.indexOf("?")>0){
            urlname=HttpUtils.getstr( "[x]"+urlname,"[x]","?");
        }
        urlname=HttpUtils.getstr( urlname+"[x]","/","[x]");
        try {

            in =Souview.getContext().getAssets().open(urlname);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (in == null) {
            return null;
        }
        // The point argument is not used; the MIME type comes from the caller's extension match
        // and the charset is always UTF-8, even for images.
        return new WebResourceResponse(mimeType, "UTF-8", in);
    }
}
