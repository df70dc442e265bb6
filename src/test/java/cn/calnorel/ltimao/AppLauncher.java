/*
 * Runs the app inside Robolectric as a fresh install and prints text snapshots of the screen
 * instead of asserting anything. run() starts MainActivity, pumps the main looper for about three
 * seconds and prints the first screen. It then clicks each tab named in the taps property and
 * prints again. show() reports the highlighted tab by its press colour, each visible fragment's
 * title and posted page, the latest showing dialog, the last toast and any visible badges.
 */
package cn.calnorel.ltimao;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start, not a test: Robolectric hosts the app here. It starts MainActivity as a
 * fresh install, lets it run a few seconds, prints what the screen shows, then taps the tabs named
 * in -Dtaps (home, search, circle, me) and prints the screen after each.
 */
public class AppLauncher extends AppTestBase {

    /**
     * The arrays are parallel: TABS[i] names the tab whose click target is TAB_IDS[i] and whose
     * label is TAB_TEXTS[i].
     */
    private static final String[] TABS = {"home", "search", "circle", "me"};
    private static final int[] TAB_IDS = {R.id.rl_square, R.id.rl_want_task, R.id.rl_want_talk, R.id.rl_me};
    private static final int[] TAB_TEXTS = {R.id.tv_square, R.id.tv_i_task, R.id.tv_i_talk, R.id.tv_me};

    @Test
    public void run() throws Exception {
        start(true);
        // Sixty rounds of a 50 ms sleep plus a looper idle give background work about 3 s to post
        // its results before the first snapshot.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            idle();
        }
        show("start");
        // Spaces or commas separate names, and an unset property yields one empty token, which is
        // skipped. Example: -Dtaps="me, home" clicks rl_me, then rl_square.
        for (String tap : System.getProperty("taps", "").trim().split("[ ,]+")) {
            int tab = java.util.Arrays.asList(TABS).indexOf(tap);
            if (tap.isEmpty()) {
                continue;
            } else if (tab < 0) {
                System.out.println("== no such tab: " + tap + " (home, search, circle, me)");
                continue;
            }
            main.findViewById(TAB_IDS[tab]).performClick();
            idle();
            show("tap " + tap);
        }
    }

    private void show(String what) {
        System.out.println("== " + what);
        int press = main.getResources().getColor(R.color.bottomtab_press);
        for (int id : TAB_TEXTS) {
            TextView t = (TextView) main.findViewById(id);
            if (t.getCurrentTextColor() == press) {
                System.out.println("tab: " + t.getText());
            }
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f == null || f.isHidden()) {
                continue;
            }
            // Whichever of these title ids exists in the fragment's view is printed; ids it lacks
            // return null and are skipped.
            for (int id : new int[] {R.id.space_title, R.id.sou_title, R.id.fb_title, R.id.mebtn0}) {
                View t = f.getView().findViewById(id);
                if (t != null) {
                    System.out.println("title: " + ((TextView) t).getText().toString().trim());
                }
            }
            WebView w = webIn(f.getView());
            if (w != null) {
                System.out.println("page: POST " + posted(w).postedUrl + " body: " + posted(w).postedBody);
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            // CustomDialog uses title while other dialogs may use tv_title; when neither exists,
            // the dialog's class name is printed instead.
            View title = d.findViewById(R.id.tv_title) != null ? d.findViewById(R.id.tv_title) : d.findViewById(R.id.title);
            System.out.println("dialog: " + (title == null ? d.getClass().getSimpleName() : ((TextView) title).getText()));
        }
        if (toastText() != null) {
            System.out.println("toast: " + toastText());
        }
        for (int id : new int[] {R.id.main_tab_new_message1, R.id.main_tab_new_message2}) {
            TextView badge = (TextView) main.findViewById(id);
            if (badge.getVisibility() == View.VISIBLE) {
                System.out.println("badge: " + badge.getText());
            }
        }
    }
}
