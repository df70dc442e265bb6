/*
 * Covers the app's WeChat login, sharing and payment without the WeChat app. startWithWeChat puts
 * a proxy in MainActivity's static wxAPI that records in sent every request passed to sendReq.
 * Tests check those requests, read back by index in the order the app made them. They then play
 * WeChat's answers by building WXEntryActivity or WXPayEntryActivity and calling onResp, and wait
 * for the app to react.
 */
package cn.calnorel.ltimao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import cn.calnorel.ltimao.wxapi.WXEntryActivity;
import cn.calnorel.ltimao.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import publicdata.Data;
import standin.StandIns;

/** WeChat login, share and pay: the app's calls, and WeChat's answers through the entry activities. */
public class WeChatTest extends AppTestBase {

    /** What the app sends to the WeChat app, which these machines lack. */
    private final List<BaseReq> sent = new ArrayList<>();

    /**
     * The proxy goes in after start(false), so it is the one in place for the taps that follow.
     */
    private void startWithWeChat() {
        start(false);
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    // Methods returning boolean, sendReq among them, report success; every other
                    // method returns null.
                    return method.getReturnType() == boolean.class ? true : null;
                });
        ReflectionHelpers.setStaticField(MainActivity.class, "wxAPI", api);
    }

    /**
     * A successful login answer (errCode 0) carrying the given code, delivered through a freshly
     * built entry activity.
     */
    private void loginAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
    }

    @Test
    public void weChatLoginMakesAnAccountAndShowsItsNickname() throws Exception {
        startWithWeChat();
        main.findViewById(R.id.rl_me).performClick();
        login screen = Robolectric.buildActivity(login.class).setup().get();
        // Tapping dlbutton2 then grTextView2 makes the login screen send an auth request for the
        // user's info and close itself.
        screen.findViewById(R.id.dlbutton2).performClick();
        screen.findViewById(R.id.grTextView2).performClick();
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertTrue(screen.isFinishing());

        // WeChat answers with "code-new" and the app shows the loading dialog. The site then makes
        // the account wx_openid-new with the nickname 微信新人, which lands in Data, the config
        // preferences and the me tab. The avatar arrives later.
        loginAnswer("code-new");
        assertEquals("正在登陆...", ((TextView) LoadingDialog.loadingdialog.findViewById(R.id.loading_msg)).getText());
        waitFor(() -> Data.getName().equals("wx_openid-new"));
        assertEquals("微信新人", Data.getyhname());
        assertEquals("wx_openid-new", context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("username", ""));
        assertNotNull(StandIns.data().getAsJsonObject("accounts").get("wx_openid-new"));
        TextView name = (TextView) main.findViewById(R.id.mebtn0);
        assertEquals("微信新人", name.getText().toString().trim());
        waitFor(() -> Data.getheadimgbmp() != null);
    }

    @Test
    public void weChatLoginWithABadCodeShowsWeChatsError() throws Exception {
        startWithWeChat();
        // The site rejects this code. Its message, "invalid code", is shown as a toast unchanged,
        // the loading dialog is closed and nobody is logged in.
        loginAnswer("no-such-code");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
        assertFalse(LoadingDialog.loadingdialog.isShowing());
        assertEquals("none", Data.getName());
    }

    @Test
    public void shareSendsTheHomePageToSessionOrTimeline() throws Exception {
        startWithWeChat();
        android.webkit.WebView home = webIn(main.findViewById(R.id.refresh_layout));
        // The home page's web view client handles URLs ending in ":share" and ":sharequan". The
        // first sends to a chat session and the second to the timeline, each with the home page
        // URL, its title and a thumbnail.
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "http://wap.quizsite.example/x:share");
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "http://wap.quizsite.example/x:sharequan");
        SendMessageToWX.Req session = (SendMessageToWX.Req) sent.get(0);
        SendMessageToWX.Req timeline = (SendMessageToWX.Req) sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, session.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals("http://wap.quizsite.example/app/index.jsp", ((WXWebpageObject) session.message.mediaObject).webpageUrl);
        assertEquals("试题猫-免费在线模拟考试题库及建筑交流社区", session.message.title);
        assertTrue(session.message.thumbData.length > 0);

        // A cancelled share answer closes the entry activity and logs the cancel under the "ansen"
        // tag.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = SendMessageToWX.Resp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ansen");
        assertEquals("微信分享取消.....", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void payIsSentAndItsAnswerToldToTheSubPage() throws Exception {
        startWithWeChat();
        Data.setSubPageUrl("https://wap.quizsite.example/app/order.jsp");
        Sparezi page = Robolectric.buildActivity(Sparezi.class).setup().get();
        android.webkit.WebView web = webIn(page.getWindow().getDecorView());
        // A wxpay.jsp link is turned into a PayReq. Partnerid p9, prepayid pp7, noncestr n5,
        // timestamp 1700 and sign s3 go to the matching fields, and packageValue is set to
        // "Sign=WXPay".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://wap.quizsite.example/app/wxpay.jsp?appid=wx1&partnerid=p9&prepayid=pp7&noncestr=n5&timestamp=1700&sign=s3");
        PayReq req = (PayReq) sent.get(0);
        assertEquals("p9", req.partnerId);
        assertEquals("pp7", req.prepayId);
        assertEquals("n5", req.nonceStr);
        assertEquals("1700", req.timeStamp);
        assertEquals("s3", req.sign);
        assertEquals("Sign=WXPay", req.packageValue);

        // A cancelled payment shows the failure toast and does not reload the page.
        PayResp unpaid = new PayResp();
        unpaid.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(unpaid);
        assertEquals("抱歉，订单支付失败！", toastText());
        assertEquals(0, shadowOf(web).getReloadInvocations());

        // A paid order shows the success toast, calls the page's wxzfok() through a javascript:
        // URL and reloads the page once.
        PayResp paid = new PayResp();
        paid.errCode = PayResp.ErrCode.ERR_OK;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(paid);
        assertEquals("订单支付成功！", toastText());
        assertEquals("javascript:wxzfok()", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }
}
