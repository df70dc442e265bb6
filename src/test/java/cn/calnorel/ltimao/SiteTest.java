/*
 * Drives MainActivity through the features that reach the site: the login screen, the re-login
 * when the me tab is shown again, the version check, the background poll, the order check and the
 * avatar upload. The site's answers come from the JSON of StandIns.data(). Tests edit its "app",
 * "accounts" and "shops" objects, or set its "down" flag to make requests fail, then use waitFor
 * until the app shows the change. The helpers open tabs, run the login screen and save a login
 * ahead of start(false). So each test sets its data first, starts main, and only then acts.
 */
package cn.calnorel.ltimao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import http.HttpUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import publicdata.Data;
import standin.StandIns;

/** What talks to the site: login, re-login, version check, poll, order check, avatar. */
public class SiteTest extends AppTestBase {

    /**
     * The "app" object holds what the version check and the poll read. Its "version" is the site's
     * latest version, 1.1 unless a test sets it to the installed 1.0; it also holds "apkUrl",
     * "phone" and "urgent".
     */
    private static JsonObject app() {
        return StandIns.data().getAsJsonObject("app");
    }

    /**
     * Gson hands back the member object itself, so properties added to it change what later
     * requests for that account get.
     */
    private static JsonObject account(String name) {
        return StandIns.data().getAsJsonObject("accounts").getAsJsonObject(name);
    }

    /**
     * Clicks a bottom-tab view and idles, so the caller can check that tab's screen straight
     * after.
     */
    private void tab(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Plain cast helper; besides the me-tab buttons it also fetches the two badge views.
     */
    private TextView meText(int id) {
        return (TextView) main.findViewById(id);
    }

    /** Opens the login screen from the me tab, types, taps 登录 and waits for the answer. */
    private login loginScreen(String account, String password) throws Exception {
        // The me tab must be shown first, because the login entry mebtn0 sits on it.
        tab(R.id.rl_me);
        meText(R.id.mebtn0).performClick();
        // This peeks rather than gets, so the started intent stays queued; a test that logs in can
        // take it later with getNextStartedActivityForResult and answer it.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(login.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch the started activity itself, so the login screen is built
        // here from the same intent.
        final login screen = Robolectric.buildActivity(login.class, started).setup().get();
        ((TextView) screen.findViewById(R.id.dleditText1)).setText(account);
        ((TextView) screen.findViewById(R.id.dleditText2)).setText(password);
        // Clears older toasts so the wait below cannot end on one left over from an earlier step.
        ShadowToast.reset();
        screen.findViewById(R.id.dlbutton1).performClick();
        // The wait ends on one of three outcomes. Finishing means success, a toast means an input
        // or network error, and a dialog means the site refused the account.
        waitFor(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null
                || dialogText() != null);
        return screen;
    }

    /**
     * Saves a login the way the app stores one, so the next start(false) restores it. Account,
     * password, type, display name and the last value, shopId, come from the account's data. The
     * other fields are fixed, with "60" in the place StartTest reads back as jgtime.
     */
    private void loggedIn(String account) throws Exception {
        JsonObject a = account(account);
        HttpUtils.saveLoginInfo(context(), account, a.get("password").getAsString(), a.get("type").getAsString(),
                a.get("name").getAsString(), "", "", "", "", "1", "0", "60", "300", "0", a.get("shopId").getAsString());
    }

    @Test
    public void loginWithTheRightPasswordIsSavedAndShownOnTheMeTab() throws Exception {
        // Storage is reported as mounted before logging in; the test later expects the avatar
        // saved as test.jpg in the files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The site returns a 4×4 bitmap, Base64-encoded, as this account's avatar. It also returns
        // an empty shopId, which must come through as an empty Data.getshopid().
        account("test").addProperty("avatar", HttpUtils.bitmapToBase64(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        account("test").addProperty("shopId", "");
        start(false);
        login screen = loginScreen("test", "123456");
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // The login screen tells main it succeeded through the "statestr" extra of its result.
        assertEquals("loginok", result.getStringExtra("statestr"));
        assertTrue(new File(screen.getFilesDir(), "test.jpg").exists());
        // Takes the pending start-for-result left by the peek in loginScreen and hands it back
        // with RESULT_OK, so main runs its own result handling and updates the me tab.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("测试用户", meText(R.id.mebtn0).getText().toString().trim());
        assertEquals("test", context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("username", ""));
        assertEquals("", Data.getshopid());

        // A fresh main after resetState() must still know the user, so the login has to have been
        // saved, not only held in Data.
        controller.pause().stop().destroy();
        resetState();
        start(false);
        assertEquals("test", Data.getName());
        assertEquals("测试用户", Data.getyhname());
    }

    /**
     * Covers the error cases. An empty account and an empty password each give a toast, and a
     * wrong password gets a dialog while the screen stays open. With the site down the app gives a
     * network toast, and Data's name stays "none", the value used when nobody is logged in.
     */
    @Test
    public void loginScreenErrors() throws Exception {
        start(false);
        login screen = loginScreen("", "123456");
        assertEquals("请输入帐号!", toastText());
        screen = loginScreen("test", "");
        assertEquals("请输入密码!", toastText());
        screen = loginScreen("test", "wrong");
        assertEquals("登录错误: 登录不存在，返回重新输入哟!", dialogText());
        assertFalse(screen.isFinishing());
        // Dismisses the error dialog, so the next wait does not stop on it at once.
        clickDialogButton(R.id.positiveButton);
        // Setting "down" makes the app's requests fail, as the network toast below shows.
        StandIns.data().addProperty("down", true);
        loginScreen("test", "123456");
        assertEquals("网络出错，登录失败，稍后再试!", toastText());
        assertEquals("none", Data.getName());
    }

    /**
     * Re-login runs when the me tab is shown again. Changed account data is picked up and saved,
     * and a password the site no longer accepts logs the user out.
     */
    @Test
    public void reloginOnShowKeepsFreshDataOrLogsOut() throws Exception {
        loggedIn("test");
        start(false);
        tab(R.id.rl_me);
        assertEquals("测试用户", meText(R.id.mebtn0).getText().toString().trim());
        // The site's name for the account changes, so the app must fetch it rather than reuse the
        // saved one.
        account("test").addProperty("name", "新名字");
        tab(R.id.rl_square);
        // webtime is set to "0" before each return to the me tab; the test depends on that for a
        // re-login to happen on that showing.
        Data.setwebtime("0");
        tab(R.id.rl_me);
        waitFor(() -> Data.getyhname().equals("新名字"));
        assertEquals("新名字", context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("yhname", ""));

        // Now the saved password "123456" no longer matches, so the re-login fails and the app
        // drops the user back to "none".
        account("test").addProperty("password", "changed");
        tab(R.id.rl_square);
        Data.setwebtime("0");
        tab(R.id.rl_me);
        waitFor(() -> Data.getName().equals("none"));
        assertEquals("您的帐号密码已失效，请重新登录！", toastText());
        assertEquals("未登录/点此登录", meText(R.id.mebtn0).getText().toString().trim());
    }

    /**
     * The site says 1.1 and the app runs 1.0, so the dialog offers an update. Its positive button
     * opens apkUrl with ACTION_VIEW, and the update marker on the me tab shows.
     */
    @Test
    public void versionCheckFromTheMeTab() throws Exception {
        start(false);
        tab(R.id.rl_me);
        meText(R.id.mebtn3).performClick();
        waitFor(() -> dialogText() != null);
        assertEquals("检查版本: 当前您使用的版本为：1.0,已有最新版本：1.1,是否立即更新到最新？", dialogText());
        clickDialogButton(R.id.positiveButton);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(app().get("apkUrl").getAsString()), open.getData());
        assertEquals(View.VISIBLE, main.findViewById(R.id.update_new_message).getVisibility());

        // With the site at 1.0 as well, the same tap reports the latest version and hides the
        // marker.
        app().addProperty("version", "1.0");
        meText(R.id.mebtn3).performClick();
        waitFor(() -> dialogText() != null && dialogText().endsWith("已是最新版啦！"));
        assertEquals(View.GONE, main.findViewById(R.id.update_new_message).getVisibility());
        clickDialogButton(R.id.positiveButton);

        // With the site down, the check ends in a toast instead of a dialog.
        StandIns.data().addProperty("down", true);
        meText(R.id.mebtn3).performClick();
        waitFor(() -> "网络出错，检查失败，稍后再试！".equals(toastText()));
    }

    /**
     * Without any tap, the poll after start sets the update badge to "new" and stores upstr "1"
     * and the site's phone number in MainActivity.dianhua. No user is logged in and the message
     * count stays hidden, and as the update is not urgent no dialog opens.
     */
    @Test
    public void backgroundPollShowsUpdateBadgeAndPhone() throws Exception {
        start(false);
        final TextView badge = meText(R.id.main_tab_new_message2);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("new", badge.getText().toString());
        assertEquals("1", Data.getupstr());
        assertEquals(app().get("phone").getAsString(), MainActivity.dianhua);
        assertEquals(View.GONE, meText(R.id.main_tab_new_message1).getVisibility());
        assertEquals(null, dialogText());
    }

    @Test
    public void pollRulesUrgentUpdateAndMessageCount() throws Exception {
        // An urgent update and a logged-in shop user are set straight in Data before start, so the
        // first poll both counts messages and forces the update dialog.
        app().addProperty("urgent", true);
        Data.setName("shop");
        Data.setyhlx("-85");
        start(false);
        final TextView count = meText(R.id.main_tab_new_message1);
        waitFor(() -> count.getVisibility() == View.VISIBLE);
        // 6 is the count the poll reports for the shop account's starting "unread" values.
        assertEquals("6", count.getText().toString());
        assertTrue(dialogText().startsWith("检查版本: 当前您使用的版本为：1.0,已有最新版本：1.1,您当前版本已是急需更新"));
        // The urgent dialog is declined; a later poll must not open it again, as checked below.
        clickDialogButton(R.id.negativeButton);

        // Changing "unread" changes what the next poll reports. A 100 in the first entry shows as
        // "99+", and all three entries at 0 hide the badge.
        JsonArray unread = account("shop").getAsJsonArray("unread");
        unread.set(0, new com.google.gson.JsonPrimitive(100));
        // Each change is followed by copying jgtime into jgtimex before waiting; the test relies
        // on this to get the new count through.
        main.jgtimex = main.jgtime;
        waitFor(() -> count.getText().toString().equals("99+"));
        assertEquals(null, dialogText());
        for (int i = 0; i < 3; i++) {
            unread.set(i, new com.google.gson.JsonPrimitive(0));
        }
        main.jgtimex = main.jgtime;
        waitFor(() -> count.getVisibility() == View.GONE);
    }

    /**
     * With the site at 1.0 there is no update, so badge2 carries the order count instead. An
     * "ordertimer" of "1" in the preferences turns the order check on at start.
     */
    @Test
    public void orderCheckShowsBadgeAndNotification() throws Exception {
        app().addProperty("version", "1.0");
        loggedIn("shop");
        context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("ordertimer", "1").commit();
        start(false);
        final TextView badge = meText(R.id.main_tab_new_message2);
        // Shop s1 starts with 3 orders: the badge shows 3, Data keeps the count as orderstr, and
        // notification id 1 is posted with the app's title.
        waitFor(() -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("练题猫有新的消息", shadowOf(nm).getNotification(1).extras.getString("android.title"));
        assertEquals("3", Data.getorderstr());

        // Zero orders hides the badge.
        StandIns.data().getAsJsonObject("shops").addProperty("s1", 0);
        waitFor(() -> badge.getVisibility() == View.GONE);

        // With main destroyed and notifications cancelled, s1 is raised to 2. About 2 seconds of
        // idling (40 × 50 ms) then pass with no main, and no notification may appear.
        controller.pause().stop().destroy();
        controller = null;
        nm.cancelAll();
        StandIns.data().getAsJsonObject("shops").addProperty("s1", 2);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // A new main runs the order check again and shows the new count of 2.
        start(false);
        final TextView again = meText(R.id.main_tab_new_message2);
        waitFor(() -> "2".equals(again.getText().toString()) && again.getVisibility() == View.VISIBLE);
    }

    /**
     * Avatar path: tap the picture, choose the gallery, answer the pick with an image URI, then
     * answer the crop with a 150×150 bitmap in the "data" extra.
     */
    @Test
    public void avatarIsPickedCroppedRoundKeptAndUploaded() throws Exception {
        loggedIn("test");
        start(false);
        tab(R.id.rl_me);
        ShadowToast.reset();
        main.findViewById(R.id.yhimageView1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_select_gallery).performClick();
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The cropped bitmap goes into Data and the "bmp" preference at once. The upload to the
        // account's "avatar" comes later, hence the wait.
        assertEquals(150, Data.getheadimgbmp().getWidth());
        assertFalse(context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("bmp", "").isEmpty());
        waitFor(() -> !account("test").get("avatar").getAsString().isEmpty());

        // Decoding the uploaded Base64 gives the image back at its width of 150.
        Bitmap back = HttpUtils.base64ToBitmap(account("test").get("avatar").getAsString());
        assertNotNull(back);
        assertEquals(150, back.getWidth());
    }
}
