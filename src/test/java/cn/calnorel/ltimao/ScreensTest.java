/*
 * Drives MainActivity through Robolectric and checks each screen by what it loads, POSTs and
 * starts. link() feeds URLs straight to a WebView's client. assertPosted checks the recorded POST,
 * then clears it so the next check sees only new posts. Activities started for a result are
 * rebuilt from their recorded intent with build(), their statestr is read with result(), and their
 * reply goes back through reply(), which reuses the request that started() saved last.
 */
package cn.calnorel.ltimao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import http.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import publicdata.Data;

/** The agreement dialog, the four tabs' screens, the sub-page (Sparezi) and the personal centre (ZiMe). */
public class ScreensTest extends AppTestBase {
    /**
     * HOME is the home tab's first POST target and INDEX is the agreement page. PHONE goes into
     * MainActivity.dianhua so dialog text can be checked for it.
     */
    static final String SITE = "http://wap.quizsite.example/", HOME = SITE + "app/index.jsp";
    static final String INDEX = "file:///android_asset/index.html", PHONE = "400-1234567";
    /**
     * started() sets this field, and reply() and the Sparezi loop reuse it, so started() or
     * build() must run before them.
     */
    private Intent request;

    /**
     * The first added, non-hidden fragment counts as the visible tab; null entries in the
     * manager's list are skipped.
     */
    private Fragment shown() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private Fragment tab(int id) {
        main.findViewById(id).performClick();
        idle();
        return shown();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Calls shouldOverrideUrlLoading directly, as if the page followed a link, without loading
     * anything.
     */
    private static void link(WebView w, String url) {
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        idle();
    }

    private static void assertPosted(WebView w, String url, String body) {
        assertEquals(url, posted(w).postedUrl);
        assertEquals(body, posted(w).postedBody);
        // Clearing postedUrl lets a later assertNull prove that no further post happened.
        posted(w).postedUrl = null;
    }

    /** The request MainActivity just started for a result; it must be for class c. */
    private Intent started(Class<?> c) {
        // getNextStartedActivityForResult consumes the recorded start, so each call sees the next
        // one.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(c.getName(), request.getComponent().getClassName());
        return request;
    }

    private <T extends Activity> T build(Class<T> c) {
        // The activity is built from the very intent MainActivity sent, so it sees any extras the
        // app put there.
        return Robolectric.buildActivity(c, started(c)).setup().get();
    }

    private static String result(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("statestr");
    }

    private void reply(Activity a) {
        // The saved request lets MainActivity receive the result as Android would deliver it.
        shadowOf(main).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    /** A title with "error" shows the error page once more when a page finishes, then no longer. */
    private static void assertErrorPageShownOnce(WebView w, String url) {
        // The order matters: the error title loads the error page as data, the next finish for the
        // real URL loads about:blank, and the finish for about:blank runs the showSource script.
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, "500 - error");
        assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("数据加载错误"));
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().onPageFinished(w, "about:blank");
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("javascript:window.local_objcs.showSource"));
    }

    private static void assertBeforeUnloadAnswered(WebView w) {
        final boolean[] answered = {false};
        // The JsResult callback sets the flag once the client confirms or cancels, which proves
        // the handler answers instead of leaving the page waiting.
        shadowOf(w).getWebChromeClient().onJsBeforeUnload(w, SITE, "leave?", new JsResult(r -> answered[0] = true));
        assertTrue(answered[0]);
    }

    /**
     * controller is cleared before start() so the After hook does not tear the old activity down a
     * second time.
     */
    private void restart(boolean firstRun) {
        controller.pause().stop().destroy();
        controller = null;
        start(firstRun);
    }

    @Test
    public void firstRunAgreementDialog() {
        // firstRun true leaves FIRST unset, so the agreement dialog must be showing.
        start(true);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        WebView w = d.findViewById(R.id.WebViewyx);
        assertEquals(INDEX, shadowOf(w).getLastLoadedUrl());
        String[][] docs = {{"show11", "练题猫用户服务协议"}, {"show22", "练题猫隐私保护政策"}};
        for (String[] doc : docs) {
            MainActivity.dianhua = PHONE; // set just before use: the message poll puts the server's in
            // Each local document link must load its titled text as data, with the phone number in
            // place of the dianhua token.
            link(w, "http://local/" + doc[0]);
            String text = shadowOf(w).getLastLoadDataWithBaseURL().data;
            assertTrue(text.contains(doc[1]) && text.contains(PHONE) && !text.contains("dianhua"));
            w.loadUrl("about:blank"); // so the back button must load the index itself
            // positiveButtonb acts as the back button, and it must reload INDEX.
            click(d.getWindow().getDecorView(), R.id.positiveButtonb);
            assertEquals(INDEX, shadowOf(w).getLastLoadedUrl());
        }
        // positiveButtonx only shows a toast and keeps the dialog open; negativeButtonx records
        // FIRST=1 and dismisses it.
        click(d.getWindow().getDecorView(), R.id.positiveButtonx);
        assertEquals("必须同意后才能继续使用，否则请关闭app哟！", toastText());
        assertTrue(d.isShowing());
        click(d.getWindow().getDecorView(), R.id.negativeButtonx);
        assertEquals("1", context().getSharedPreferences("configx", 0).getString("FIRST", ""));
        assertFalse(d.isShowing());
        // After agreeing, a fresh start with firstRun true no longer shows the dialog, because
        // FIRST persists in configx.
        restart(true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeOpensDetailPagesAndTheLoginScreen() {
        start(false);
        WebView w = webIn(shown().getView());
        // The home tab's first POST carries only the user name, which is none while signed out.
        assertPosted(w, HOME, "Name=none");
        // A kaoshi.jsp link opens Sparezi, and the stored sub-page URL is switched to https.
        link(w, SITE + "kaoshi.jsp?id=1");
        started(Sparezi.class);
        assertEquals("https://wap.quizsite.example/kaoshi.jsp?id=1", Data.getSubPageUrl());
        // A login.jsp link starts LoginResultActivity, and replying with its result switches to
        // the Me tab.
        link(w, SITE + "login.jsp");
        reply(build(LoginResultActivity.class));
        assertTrue(shown() instanceof MeFragment);
    }

    @Test
    public void homeRePostsOtherLinksWithRefreshButtonErrorPageAndAssets() {
        start(false);
        View v = shown().getView();
        WebView w = webIn(v);
        View refresh = v.findViewById(R.id.space_memu_title);
        link(w, SITE + "news.jsp?id=2");
        // Any other link shows the refresh control and is POSTed again with the name current at
        // click time, as the next link shows.
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertPosted(w, SITE + "news.jsp?id=2", "Name=none");
        Data.setName("test");
        link(w, SITE + "list.jsp");
        assertPosted(w, SITE + "list.jsp", "Name=test");
        // None of these links starts an activity.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The refresh control POSTs HOME again and then hides itself.
        click(v, R.id.space_memu_title);
        assertPosted(w, HOME, "Name=test");
        assertEquals(View.INVISIBLE, refresh.getVisibility());
        assertErrorPageShownOnce(w, HOME);
        // Requests for an index.html path get a response, while none.css gets null and passes
        // through.
        assertNotNull(shadowOf(w).getWebViewClient().shouldInterceptRequest(w, SITE + "x/index.html"));
        assertNull(shadowOf(w).getWebViewClient().shouldInterceptRequest(w, SITE + "x/none.css"));
    }

    @Test
    public void homeReloadsOnShowAfter600sOrTheRefreshFlag() {
        start(false);
        WebView w = webIn(shown().getView());
        // With the record cleared, the next assertNull shows that switching tabs straight back
        // posts nothing.
        posted(w).postedUrl = null;
        tab(R.id.rl_want_task);
        tab(R.id.rl_square);
        assertNull(posted(w).postedUrl);
        tab(R.id.rl_want_task);
        // A webtime 601 s in the past exceeds the 600 s limit, so showing home again POSTs HOME.
        Data.setwebtime(String.valueOf(System.currentTimeMillis() / 1000 - 601));
        tab(R.id.rl_square);
        assertPosted(w, HOME, "Name=none");
        tab(R.id.rl_want_task);
        // The refresh flag also forces a reload, and it is reset to 0 afterwards.
        Data.setrefresh("1");
        tab(R.id.rl_square);
        assertPosted(w, HOME, "Name=none");
        assertEquals("0", Data.getrefresh());
    }

    @Test
    public void searchTabPostsAndRoutesLinks() {
        start(false);
        WebView w = webIn(tab(R.id.rl_want_task).getView());
        // The search tab's body adds version and the app_str resource after the name.
        String body = "Name=none&version=1.0&appstr=" + main.getString(R.string.app_str);
        assertPosted(w, SITE + "app/sou.jsp", body);
        // On this tab, .asp links route like home's .jsp ones: show.asp opens Sparezi over https
        // and login.asp starts the login activity.
        link(w, SITE + "show.asp?id=3");
        started(Sparezi.class);
        assertEquals("https://wap.quizsite.example/show.asp?id=3", Data.getSubPageUrl());
        link(w, SITE + "login.asp");
        started(LoginResultActivity.class);
        link(w, SITE + "news.asp");
        assertPosted(w, SITE + "news.asp", body);
        link(w, SITE + "list.asp");
        assertPosted(w, SITE + "list.asp", body);
        // A link to another host is loaded with loadUrl instead of being POSTed.
        link(w, "http://other.example/page");
        assertNull(posted(w).postedUrl);
        assertEquals("http://other.example/page", shadowOf(w).getLastLoadedUrl());
        assertBeforeUnloadAnswered(w);
    }

    @Test
    public void searchTabReloadsOnShowWhenRefreshyIsSet() {
        start(false);
        WebView w = webIn(tab(R.id.rl_want_task).getView());
        posted(w).postedUrl = null;
        // A fresh carttime keeps the search tab from reloading on show; only the refreshy flag
        // forces a reload, and it is reset to 0.
        Data.setcarttime(String.valueOf(System.currentTimeMillis() / 1000));
        tab(R.id.rl_square);
        tab(R.id.rl_want_task);
        assertNull(posted(w).postedUrl);
        Data.setrefreshy("1");
        tab(R.id.rl_square);
        tab(R.id.rl_want_task);
        assertEquals(SITE + "app/sou.jsp", posted(w).postedUrl);
        assertEquals("0", Data.getrefreshy());
    }

    @Test
    public void circleTabPostButtonBackAndPullToRefresh() {
        start(false);
        Fragment f = tab(R.id.rl_want_talk);
        WebView w = webIn(f.getView());
        assertPosted(w, SITE + "app/find.jsp", "Name=none");
        // Signed out, the post button shows the login prompt, and the prompt's positive button
        // starts LoginResultActivity.
        click(f.getView(), R.id.fb_memu_title);
        assertEquals("未登录提示: 需登录账号后才能使用哟，您可先登录/注册账号再使用此功能！", dialogText());
        clickDialogButton(R.id.positiveButton);
        started(LoginResultActivity.class);
        // Once a name is set, the same button opens Sparezi on post.jsp.
        Data.setName("test");
        click(f.getView(), R.id.fb_memu_title);
        started(Sparezi.class);
        assertEquals(SITE + "app/post.jsp", Data.getSubPageUrl());
        // fh_memu_title and onRefresh each POST find.jsp again with the current name.
        click(f.getView(), R.id.fh_memu_title);
        assertPosted(w, SITE + "app/find.jsp", "Name=test");
        ((TalkFragment) f).onRefresh();
        assertPosted(w, SITE + "app/find.jsp", "Name=test");
        assertErrorPageShownOnce(w, SITE + "app/find.jsp");
        assertBeforeUnloadAnswered(w);
    }

    @Test
    public void meTabItems() {
        start(false);
        View v = tab(R.id.rl_me).getView();
        // Signed out, mebtn0 opens the login screen and the account items only show toasts; the
        // about, contact and agreement items work without an account.
        click(v, R.id.mebtn0);
        started(login.class);
        click(v, R.id.mebtn1x);
        assertEquals("请先登录后再使用此功能哟!", toastText());
        click(v, R.id.yhimageView1);
        assertEquals("登录后方可更换头像！", toastText());
        click(v, R.id.mycode);
        assertEquals("请先登录后再使用此功能哟!", toastText());
        click(v, R.id.mebtn1);
        assertEquals("暂无通知...", toastText());
        click(v, R.id.mebtn4);
        assertEquals("关于我们: " + main.getString(R.string.aboutmsg), dialogText());
        MainActivity.dianhua = PHONE;
        click(v, R.id.mebtn6);
        assertTrue(dialogText().startsWith("联系我们: ") && dialogText().contains(PHONE));
        // mebtn5 reopens the agreement dialog on INDEX.
        click(v, R.id.mebtn5);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        assertEquals(INDEX, shadowOf((WebView) d.findViewById(R.id.WebViewyx)).getLastLoadedUrl());
        // With a name set and loginok at 1, mebtn0 opens ZiMe and the other two items open Sparezi
        // pages.
        Data.setName("test");
        Data.setloginok("1");
        click(v, R.id.mebtn0);
        started(ZiMe.class);
        click(v, R.id.mebtn1x);
        started(Sparezi.class);
        assertEquals(SITE + "app/mypage.jsp", Data.getSubPageUrl());
        click(v, R.id.mycode);
        started(Sparezi.class);
        assertEquals(SITE + "app/mycode.jsp", Data.getSubPageUrl());
    }

    @Test
    public void subPageShowsItsPageAndReportsBackToTheTabs() {
        start(false);
        WebView home = webIn(shown().getView());
        link(home, SITE + "kaoshi.jsp?id=1");
        // Sparezi POSTs the https URL that the home tab's link stored.
        Sparezi z = build(Sparezi.class);
        WebView w = z.findViewById(R.id.sparezi_web);
        assertPosted(w, "https://wap.quizsite.example/kaoshi.jsp?id=1", "Name=none");
        link(w, SITE + "a.jsp");
        assertPosted(w, SITE + "a.jsp", "Name=none");
        // An ordinary link POSTs again and keeps the sub-page open.
        assertFalse(z.isFinishing());
        click(z.getWindow().getDecorView(), R.id.sparezi_back);
        assertEquals("checkfh", result(z));
        // Cleared so the final check sees the home POST caused by the replies.
        posted(home).postedUrl = null;
        // Each row holds a link suffix, the statestr expected back and the tab class MainActivity
        // must show after the reply.
        Object[][] cases = {{"u/mycart", "mycart", TalkFragment.class}, {"login.jsp", "login", MeFragment.class},
                {"q.jsp?fbok", "fbok", SpareFragment.class}};
        for (Object[] c : cases) {
            // Each case builds a new Sparezi from the saved request, because the previous one has
            // finished.
            z = Robolectric.buildActivity(Sparezi.class, request).setup().get();
            link((WebView) z.findViewById(R.id.sparezi_web), SITE + c[0]);
            assertEquals(c[1], result(z));
            reply(z);
            assertEquals(c[2], shown().getClass());
        }
        // By the end of the loop, the home tab has POSTed HOME again.
        assertPosted(home, HOME, "Name=none");
    }

    @Test
    public void personalCentreShowsTheUserAndLogsOut() {
        // Saved before start() so the app comes up signed in with these values, and logout has
        // keys to remove.
        HttpUtils.saveLoginInfo(context(), "test", "123456", "1", "测试用户", "", "testwx", "10001", "t@q.example", "1",
                "100", "60", "300", "0", "0");
        start(false);
        View me = tab(R.id.rl_me).getView();
        click(me, R.id.mebtn0);
        ZiMe z = build(ZiMe.class);
        int[] ids = {R.id.zime_name, R.id.zime_weixin, R.id.zime_qq, R.id.zime_email};
        String[] texts = {"测试用户", "testwx", "10001", "t@q.example"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) z.findViewById(ids[i])).getText().toString());
        }
        click(z.getWindow().getDecorView(), R.id.zime_back);
        assertEquals("refreshok", result(z));
        click(me, R.id.mebtn0);
        z = build(ZiMe.class);
        click(z.getWindow().getDecorView(), R.id.zime_logout);
        assertEquals("logoutok", result(z));
        assertEquals("none", Data.getName());
        assertEquals("0", Data.getloginok());
        SharedPreferences p = context().getSharedPreferences("config", 0);
        // Logout drops username and password but keeps usernamex and passwordx, which the login
        // screen later fills in.
        assertFalse(p.contains("username") || p.contains("password"));
        assertEquals("test|123456", p.getString("usernamex", "") + "|" + p.getString("passwordx", ""));
        // The badge is made visible by hand to check that handling logoutok hides it.
        View badge = main.findViewById(R.id.main_tab_new_message1);
        badge.setVisibility(View.VISIBLE);
        reply(z);
        assertTrue(shown() instanceof MeFragment);
        // The Me tab's entry goes back to the signed-out label.
        assertEquals("未登录/点此登录", ((TextView) me.findViewById(R.id.mebtn0)).getText().toString().trim());
        assertEquals(View.GONE, badge.getVisibility());
        // After a restart the session stays signed out, and login's first field shows the kept
        // usernamex.
        restart(false);
        assertEquals("none", Data.getName());
        login l = Robolectric.buildActivity(login.class).setup().get();
        assertEquals("test", ((TextView) l.findViewById(R.id.dleditText1)).getText().toString());
    }
}
