/*
 * The shared base for Robolectric tests of MainActivity. Before each test it calls StandIns.start
 * and reload and puts the Data session into a signed-out state; after each test it tears down any
 * activity that was started. Subclasses launch MainActivity with start() and pump the main looper
 * with idle() or waitFor(). They read the screen through webIn, posted, toastText and dialogText.
 */
package cn.calnorel.ltimao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import publicdata.Data;
import standin.StandIns;

/** Starts the stand-ins, resets the session state and runs MainActivity as Android would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PostingWebView.class)
public abstract class AppTestBase {

    /** Robolectric's WebView keeps no record of postUrl: this one keeps the last post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Only the latest post is kept, so tests set postedUrl to null to detect that no new post
         * happened.
         */
        public String postedUrl;
        public String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded with the default charset, so a body compares as plain text such as
            // "Name=none".
            postedBody = new String(postData);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void resetState() throws Exception {
        StandIns.start();
        StandIns.reload();
        Data.setName("none");
        Data.setPass("");
        Data.setyhlx("0");
        Data.setyhname("none");
        Data.setheadimg("");
        Data.setheadimgbmp(null);
        Data.setloginok("0");
        Data.setrefresh("0");
        Data.setrefreshx("0");
        Data.setrefreshy("0");
        Data.setupstr("0");
        Data.setorderstr("0");
        Data.setordertim("0");
        Data.setshopid("0");
        Data.setjgtime("300");
        Data.setjgtimex("3600");
        // This field is static, so a value left by one test would otherwise carry into the next.
        MainActivity.dianhua = "000-00000000";
    }

    @After
    public void stopApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app; the first-run agreement is taken as already agreed unless asked for. */
    protected MainActivity start(boolean firstRun) {
        if (!firstRun) {
            // FIRST=1 in configx marks the agreement as accepted; firstRun true leaves it unset so
            // the agreement dialog appears.
            context().getSharedPreferences("configx", Context.MODE_PRIVATE).edit().putString("FIRST", "1").commit();
        }
        // setup() drives the activity through create, start and resume, and idle() then runs the
        // work posted to the main thread before the caller inspects the screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTask, HTTPCaller, timers) finish, up to 15 s. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // 300 rounds of 50 ms make the 15 s limit. The condition is checked once more after the
        // loop, so a success on the last round still passes.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.call());
    }

    /**
     * A depth-first search that returns the first WebView found, or null.
     */
    protected static WebView webIn(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView w = webIn(((ViewGroup) root).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    protected static PostingWebView posted(WebView w) {
        return Shadow.extract(w);
    }

    /** The text of the last toast, whether plain or drawn with toast_message. */
    protected static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        // A toast with its own view is read from the error TextView inside it; a plain toast falls
        // back to its text.
        if (t.getView() != null) {
            return ((TextView) t.getView().findViewById(R.id.error)).getText().toString().trim();
        }
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** The title and message of the last CustomDialog, as "title: message". */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Any latest dialog that is not a showing CustomDialog, such as the agreement AlertDialog,
        // gives null.
        if (!(d instanceof CustomDialog) || !d.isShowing()) {
            return null;
        }
        return ((TextView) d.findViewById(R.id.title)).getText() + ": " + ((TextView) d.findViewById(R.id.message)).getText();
    }

    protected static void clickDialogButton(int id) {
        // Clicks inside the latest dialog only, then idles so the work the click posted runs.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }
}
