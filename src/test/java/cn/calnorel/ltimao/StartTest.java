/*
 * Checks MainActivity right after start(false) and as its bottom tabs are tapped. It covers which
 * fragment is showing, which tab icon and label are drawn pressed, and what the home page web view
 * posts. It also checks what a saved login, avatar and order timer put back into Data and
 * MainActivity's statics. shown() and assertTab() hold the rules that exactly one tab's screen is
 * visible and exactly one label has the pressed colour.
 */
package cn.calnorel.ltimao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import http.HttpUtils;

import org.junit.Test;

import publicdata.Data;

/** Start and the four tabs. */
public class StartTest extends AppTestBase {

    /**
     * Returns the single added, unhidden fragment, or null if there is none; a second one fails
     * the test. The fragment list can hold nulls, hence the null check.
     */
    private Fragment shown() {
        Fragment visible = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && !f.isHidden()) {
                assertEquals("one tab at a time", null, visible);
                visible = f;
            }
        }
        return visible;
    }

    /**
     * The drawable resource the icon was made from, as Robolectric's shadow records it, so pressed
     * and normal icons can be told apart.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The tab's icon must be its pressed drawable, and of the four labels only textId may have the
     * bottomtab_press colour.
     */
    private void assertTab(int iconId, int pressedIcon, int textId) {
        assertEquals(pressedIcon, icon(iconId));
        int press = main.getResources().getColor(R.color.bottomtab_press);
        int pressedCount = 0;
        for (int tv : new int[] {R.id.tv_square, R.id.tv_i_task, R.id.tv_i_talk, R.id.tv_me}) {
            if (((TextView) main.findViewById(tv)).getCurrentTextColor() == press) {
                pressedCount++;
                assertEquals(textId, tv);
            }
        }
        assertEquals(1, pressedCount);
    }

    @Test
    public void startShowsHomeTabAndPostsTheHomePage() {
        start(false);
        assertTrue(shown() instanceof SpareFragment);
        assertTab(R.id.iv_square, R.drawable.btn_know_pre, R.id.tv_square);
        assertEquals(R.drawable.btn_my_nor, icon(R.id.iv_me));
        // With nobody logged in, the home page is posted with Name=none.
        PostingWebView home = posted(webIn(shown().getView()));
        assertEquals("http://wap.quizsite.example/app/index.jsp", home.postedUrl);
        assertEquals("Name=none", home.postedBody);
        assertTrue(EventBus.getDefault().isRegistered(main));
    }

    @Test
    public void startRestoresTheSavedLogin() throws Exception {
        // The eleventh value, "60", comes back as jgtime. No ordertimer preference is saved, so
        // MainActivity.orderTimer stays null.
        HttpUtils.saveLoginInfo(context(), "test", "123456", "1", "测试用户", "", "testwx", "10001", "t@q.example", "1",
                "100", "60", "300", "0", "0");
        start(false);
        assertEquals("test", Data.getName());
        assertEquals("123456", Data.getPass());
        assertEquals("测试用户", Data.getyhname());
        assertEquals("60", Data.getjgtime());
        assertEquals("Name=test", posted(webIn(shown().getView())).postedBody);
        assertEquals(null, MainActivity.orderTimer);
    }

    @Test
    public void startRestoresAvatarAndOrderTimer() throws Exception {
        // An 8×8 avatar saved through saveLogimg, plus an "ordertimer" of "5" and shop id "s1" in
        // the config preferences; start must restore all three.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        HttpUtils.saveLogimg(context(), bmp);
        context().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("username", "shop").putString("ordertimer", "5").putString("shopid", "s1").commit();
        start(false);
        assertNotNull(Data.getheadimgbmp());
        assertEquals(8, Data.getheadimgbmp().getWidth());
        assertNotNull(MainActivity.orderTimer);
        assertEquals("s1", Data.getshopid());
    }

    @Test
    public void eachTabShowsItsScreenAndIconStates() {
        start(false);
        // Visits each tab in turn and ends back on home, also checking that the home icon returns
        // to normal once another tab is open.
        main.findViewById(R.id.rl_want_task).performClick();
        idle();
        assertTrue(shown() instanceof SouFragment);
        assertTab(R.id.iv_i_want_task, R.drawable.btn_wantknow_pre, R.id.tv_i_task);
        assertEquals(R.drawable.btn_know_nor, icon(R.id.iv_square));
        main.findViewById(R.id.rl_want_talk).performClick();
        idle();
        assertTrue(shown() instanceof TalkFragment);
        assertTab(R.id.iv_i_want_talk, R.drawable.btn_talk_pre, R.id.tv_i_talk);
        main.findViewById(R.id.rl_me).performClick();
        idle();
        assertTrue(shown() instanceof MeFragment);
        assertTab(R.id.iv_me, R.drawable.btn_my_pre, R.id.tv_me);
        main.findViewById(R.id.rl_square).performClick();
        idle();
        assertTrue(shown() instanceof SpareFragment);
        assertTab(R.id.iv_square, R.drawable.btn_know_pre, R.id.tv_square);
    }

    @Test
    public void aTapUpdatesTheBadge() {
        // The badge follows Data on each tap with no idle() between. Upstr "1" shows "new", "0"
        // hides it, and an orderstr of "4" shows "4" even when the tapped tab is already open.
        start(false);
        TextView badge = (TextView) main.findViewById(R.id.main_tab_new_message2);
        assertEquals(View.GONE, badge.getVisibility());
        Data.setupstr("1");
        main.findViewById(R.id.rl_me).performClick();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("new", badge.getText().toString());
        Data.setupstr("0");
        main.findViewById(R.id.rl_square).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        Data.setorderstr("4");
        main.findViewById(R.id.rl_square).performClick();
        assertEquals("4", badge.getText().toString());
    }
}
