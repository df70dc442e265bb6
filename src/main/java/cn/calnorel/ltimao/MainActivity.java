/*
 * Runs a tabbed home screen whose four fragments are hidden and shown rather than recreated, along
 * with background polling and the WeChat login, share and payment flows. onCreate copies saved
 * login fields from the "config" preferences into the static Data store. It starts a one-second
 * Timer whose ticks pass through handler to MessageTask for version and message checks, and, when
 * a positive order interval is saved, starts orderTimer, whose ticks pass through mHandler to an
 * order-count request. WeChat replies arrive as WeiXin events on EventBus. A login reply chains
 * getAccessToken, getWeiXinUserInfo and getlogin, which writes the result to preferences and Data
 * and then cycles the tabs; poll results drive talkBadge, meBadge and a system notification.
 */
package cn.calnorel.ltimao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calnorel.ltimao.bean.DataInfo;
import cn.calnorel.ltimao.bean.WeiXin;
import cn.calnorel.ltimao.bean.WeiXinInfo;
import cn.calnorel.ltimao.bean.WeiXinToken;
import cn.calnorel.ltimao.utils.Constant;

import com.ansen.http.entity.HttpConfig;
import com.ansen.http.net.HTTPCaller;
import com.ansen.http.net.NameValuePair;
import com.ansen.http.net.RequestDataCallback;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import http.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import publicdata.Data;

/**
 * Implements OnClickListener so that all four bottom-tab layouts share one onClick, which
 * dispatches on the view id.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private RelativeLayout spareLayout;

    private RelativeLayout taskLayout;

    private RelativeLayout talkLayout;

    private RelativeLayout meLayout;

    private ImageView spareImg;

    private ImageView taskImg;

    private ImageView talkImg;

    private ImageView meImg;

    private TextView spareTv;

    private TextView talkTv;

    private TextView taskTv;

    private TextView meTv;

    /**
     * Shows the unread message total from the message poll; it is only updated when the user type
     * is "-85".
     */
    TextView talkBadge;

    /**
     * Shows either "new" for an available update or the pending order count, and is written by
     * onClick, MessageTask and mHandler.
     */
    static TextView meBadge;


    /**
     * Ticks once a second to drive the message poll; onDestroy cancels it.
     */
    Timer timer;
    /**
     * Poll interval counted in timer ticks, so 300 means about 300 seconds; after login or logout
     * it is replaced with a value from Data.
     */
    Integer jgtime = 300;
    /**
     * Tick counter that the Timer thread increments and the main thread resets; setting it equal
     * to jgtime makes the next tick fire a poll.
     */
    Integer jgtimex = 0;
    /**
     * Stays 1 until the forced-update dialog has been shown once, then 0, so later polls in this
     * activity instance don't open it again.
     */
    int tsgxid = 1;

    /**
     * Taken from field 2 of every successful poll response and opened by loadNewVersionProgress.
     */
    String apkurl;
    static String apkname;
    static String version = "";

    /**
     * Overwritten by field 7 of every successful poll response.
     */
    static String dianhua = "000-00000000";

    String path = "/sdcard/myHead/";//sd路径
    /**
     * Filled by getWeiXinUserInfo; getlogin later stores headimg in Data.
     */
    String headimg = "";
    String nicename = "";

    /**
     * The fragment now on screen. addOrShowFragment hides it before showing another, so initTab
     * must set it before any tab click.
     */
    private Fragment currentFragment;

    private Fragment spareFragment;

    private Fragment taskFragment;

    private Fragment talkFragment;

    private Fragment meFragment;


    private CustomDialog dialog;

    /**
     * URL-encoded request body for MessageTask, rebuilt by handler before each poll.
     */
    String msgstr;

    /**
     * The same id both creates the channel and builds the Android O notification in show, so the
     * two must match.
     */
    private static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_NAME = "chanel_name";

    public static final int IMAGE_SIZE = 32 * 1024;
    /**
     * Set in onCreate so that the static getThumbData can decode a drawable; share therefore needs
     * onCreate to have run first.
     */
    public static Resources r;

    /**
     * Static so the static login, share and pay methods can reach it; onCreate creates and
     * registers it.
     */
    private static IWXAPI wxAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        r=getResources();

        // Sets up the shared HTTPCaller instance before any request is made; the common fields are
        // added to every request it sends.
        HttpConfig config = new HttpConfig();
        config.setAgent(true);
        config.setDebug(true);
        config.setTagName("ansen");//设置该框架的标识
        config.addCommonField("pf", "android");//添加公共的请求参数
        config.addCommonField("version_code", "1");
        HTTPCaller.getInstance().setHttpConfig(config);


        setContentView(R.layout.activity_main);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /*使状态栏透明 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.topbjcolor);
        }


        try {
            // Saves the version name for the login string built in getWeiXinUserInfo; on failure
            // it stays "".
            version = HttpUtils.getVersionName(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From Lollipop on, this undoes the translucent flag set above and instead lays content
        // under a fully transparent status bar; KitKat keeps the translucent bar with its tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);


        // Registers for WeiXin events from WeChat callbacks; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // The app must be registered before sendReq in login, share or pay can reach WeChat.
        wxAPI = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APPID, true);
        wxAPI.registerApp(Constant.WECHAT_APPID);


        talkBadge = findViewById(R.id.main_tab_new_message1);
        meBadge = findViewById(R.id.main_tab_new_message2);

        String username=pref.getString("username", "");
        String password=pref.getString("password", "");
        String yhlx=pref.getString("yhlx", "");
        String yhname=pref.getString("yhname", "");
        String yhphoto=pref.getString("yhphoto", "");
        String yhweixin=pref.getString("yhweixin", "");
        String yhqq=pref.getString("yhqq", "");
        String yhemail=pref.getString("yhemail", "");
        String yhyn=pref.getString("yhyn", "");
        String logintime=pref.getString("logintime", "");
        String jgtimex1=pref.getString("jgtime", "");
        String jgtimex2=pref.getString("jgtimex", "");
        String ordertimer=pref.getString("ordertimer", "");
        String shopid=pref.getString("shopid", "");

        // The saved head image is stored as Base64 text; convertStringToIcon returns null when it
        // can't be decoded, and then Data is left unchanged.
        String sLastHead=pref.getString("bmp", "");
        Bitmap bmp3=convertStringToIcon(sLastHead);

        // Each value is copied into Data only when it was saved, so Data keeps its own value for
        // any key that was never stored.
        if(!username.equals("")){Data.setName(username);}
        if(!password.equals("")){Data.setPass(password);}
        if(!yhlx.equals("")){Data.setyhlx(yhlx);}
        if(!yhname.equals("")){Data.setyhname(yhname);}
        if(!yhphoto.equals("")){Data.setyhphoto(yhphoto);}
        if(!yhweixin.equals("")){Data.setyhweixin(yhweixin);}
        if(!yhqq.equals("")){Data.setyhqq(yhqq);}
        if(!yhemail.equals("")){Data.setyhemail(yhemail);}
        if(!yhyn.equals("")){Data.setyhyn(yhyn);}
        if(!logintime.equals("")){Data.setlogintime(logintime);}
        if(!jgtimex1.equals("")){Data.setjgtime(jgtimex1);}
        if(!jgtimex2.equals("")){Data.setjgtimex(jgtimex2);}
        if(bmp3!=null){Data.setheadimgbmp(bmp3);}
        if(!ordertimer.equals("")){
            Data.setordertim(ordertimer);
            // The order interval is in seconds; "0" or a negative value skips order polling, while
            // "30" makes getorder poll every 30 seconds.
            if(Integer.parseInt(ordertimer)>0) {
                getorder(ordertimer);
            }
        }
        if(!shopid.equals("")){Data.setshopid(shopid);}

        // initUI must run first because initTab sets images and colours on the views it finds.
        initUI();
        initTab();

        // Starting the counter at jgtime makes the first tick, after 1 s, exceed it, so the first
        // poll happens at once. After that the counter climbs from 1 to 301, so with jgtime 300 a
        // poll fires every 301 ticks.
        jgtimex=jgtime;
        timer=new Timer();
        //定时器
        timer.schedule(task, 1000, 1000); // 1s后启动任务，每1s执行一次


    }

    /**
     * Runs on the Timer's own thread, so it touches no views and hands the work to handler.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {//由线程调用 中主要的用处就在于规定规定一些任务 具体而言就是当到达规定的时间的时候我们想要做的是什么事。

            jgtimex++;

            if (jgtimex > jgtime) {
                jgtimex = 0;
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }

    };

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs
     * there. That is where the AsyncTask may be started and where its onPostExecute touches the
     * badges.
     */
    final Handler handler = new Handler() {//handler类接收到消息后调用方法
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                try {
                    // The body is "name|type|versionCode|" URL-encoded; if building it throws,
                    // msgstr keeps its previous value and the poll still runs.
                    msgstr = HttpUtils.toURLEncoded(Data.getName() + "|" + Data.getyhlx() + "|" + HttpUtils.getVersionCode(MainActivity.this) + "|");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                MessageTask messageTask = new MessageTask();
                messageTask.execute(getString(R.string.indexurl) + getString(R.string.msgurl));


            }
            super.handleMessage(msg);
        }

    };

    /**
     * Caches the four tab layouts, icons and labels, and routes clicks on the layouts to onClick.
     */
    private void initUI() {

        spareLayout = findViewById(R.id.rl_square);
        taskLayout = findViewById(R.id.rl_want_task);
        talkLayout = findViewById(R.id.rl_want_talk);
        meLayout = findViewById(R.id.rl_me);


        spareLayout.setOnClickListener(this);
        taskLayout.setOnClickListener(this);
        talkLayout.setOnClickListener(this);
        meLayout.setOnClickListener(this);


        spareImg = findViewById(R.id.iv_square);
        taskImg = findViewById(R.id.iv_i_want_task);
        talkImg = findViewById(R.id.iv_i_want_talk);
        meImg = findViewById(R.id.iv_me);


        spareTv = findViewById(R.id.tv_square);
        taskTv = findViewById(R.id.tv_i_task);
        talkTv = findViewById(R.id.tv_i_talk);
        meTv = findViewById(R.id.tv_me);


    }

    /**
     * Adds the first tab's fragment only if the manager doesn't already hold it, records it as
     * current and highlights its icon and label.
     */
    private void initTab() {
        if (spareFragment == null) {
            spareFragment = new SpareFragment();
        }
        if (!spareFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, spareFragment).commit();
            currentFragment = spareFragment;

            spareImg.setImageResource(R.drawable.btn_know_pre);
            spareTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

            taskImg.setImageResource(R.drawable.btn_wantknow_nor);
            taskTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

            talkImg.setImageResource(R.drawable.btn_talk_nor);
            talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

            meImg.setImageResource(R.drawable.btn_my_nor);
            meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        }
    }

    /**
     * Before switching tabs, brings meBadge in line with the flags in Data. For example, if the
     * update flag is "1", the order string is "3" and the badge is hidden, the second check shows
     * "new". The third check then sees the badge visible and skips, so "new" wins.
     */
    @Override
    public void onClick(View v) {
        if (Data.getupstr().equals("0") & Data.getorderstr().equals("0") & meBadge.getVisibility() == View.VISIBLE) {
            meBadge.setVisibility(View.GONE);
        }
        if (Data.getupstr().equals("1") & meBadge.getVisibility() == View.GONE) {
            meBadge.setText("new");
            meBadge.setVisibility(View.VISIBLE);
        }
        if (!Data.getorderstr().equals("0") & meBadge.getVisibility() == View.GONE) {
            meBadge.setText(Data.getorderstr());
            meBadge.setVisibility(View.VISIBLE);
        }


        // Each tab case shows its fragment and repaints all four icons and labels.
        switch (v.getId()) {

            case R.id.rl_square:

                clickTab1Layout();


                break;
            case R.id.rl_want_task:

                clickTab2Layout();

                break;
            case R.id.rl_want_talk:

                clickTab3Layout();

                break;
            case R.id.rl_me:

                clickTab4Layout();

                break;
            default:
                break;
        }
    }

    /**
     * Creates the fragment on first use, shows it and highlights tab 1 while the rest go to
     * normal; the other three click methods follow the same pattern with their own fragment and
     * icons.
     */
    private void clickTab1Layout() {
        if (spareFragment == null) {
            spareFragment = new SpareFragment();
        }
        addOrShowFragment(getSupportFragmentManager().beginTransaction(),
                spareFragment);

        spareImg.setImageResource(R.drawable.btn_know_pre);
        spareTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

        taskImg.setImageResource(R.drawable.btn_wantknow_nor);
        taskTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        talkImg.setImageResource(R.drawable.btn_talk_nor);
        talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        meImg.setImageResource(R.drawable.btn_my_nor);
        meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

    }

    private void clickTab2Layout() {
        if (taskFragment == null) {
            taskFragment = new SouFragment();
        }
        addOrShowFragment(getSupportFragmentManager().beginTransaction(),
                taskFragment);

        spareImg.setImageResource(R.drawable.btn_know_nor);
        spareTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        taskImg.setImageResource(R.drawable.btn_wantknow_pre);
        taskTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

        talkImg.setImageResource(R.drawable.btn_talk_nor);
        talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        meImg.setImageResource(R.drawable.btn_my_nor);
        meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));


    }

    private void clickTab3Layout() {
        if (talkFragment == null) {
            talkFragment = new TalkFragment();
        }
        addOrShowFragment(getSupportFragmentManager().beginTransaction(),
                talkFragment);

        spareImg.setImageResource(R.drawable.btn_know_nor);
        spareTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        taskImg.setImageResource(R.drawable.btn_wantknow_nor);
        taskTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        talkImg.setImageResource(R.drawable.btn_talk_pre);
        talkTv.setTextColor(getResources().getColor(R.color.bottomtab_press));

        meImg.setImageResource(R.drawable.btn_my_nor);
        meTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

    }

    private void clickTab4Layout() {
        if (meFragment == null) {
            meFragment = new MeFragment();
        }
        addOrShowFragment(getSupportFragmentManager().beginTransaction(),
                meFragment);

        spareImg.setImageResource(R.drawable.btn_know_nor);
        spareTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        taskImg.setImageResource(R.drawable.btn_wantknow_nor);
        taskTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        talkImg.setImageResource(R.drawable.btn_talk_nor);
        talkTv.setTextColor(getResources().getColor(R.color.bottomtab_normal));

        meImg.setImageResource(R.drawable.btn_my_pre);
        meTv.setTextColor(getResources().getColor(R.color.bottomtab_press));
    }

    /**
     * Returns early when the target is already current. Otherwise it hides the current fragment
     * and adds (first time) or shows the target in one committed transaction, so fragments keep
     * their state across switches. Each caller passes a freshly begun transaction.
     */
    private void addOrShowFragment(FragmentTransaction transaction,
                                   Fragment fragment) {
        if (currentFragment == fragment)
            return;

        if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment管理器中
            transaction.hide(currentFragment)
                    .add(R.id.content_layout, fragment).commit();
        } else {
            transaction.hide(currentFragment).show(fragment).commit();
        }

        currentFragment = fragment;

    }


    /**
     * Only handles replies to request code 1 with RESULT_OK, and branches on the "statestr" extra
     * the child screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data.getStringExtra("statestr").equals("fbok")) {
                //我要提问
                Data.setrefresh("1");
                // addOrShowFragment ignores the fragment that is already current, so switching to
                // another tab and back forces the target through a hide and show. The refresh flag
                // in Data is set before that happens.
                clickTab4Layout();
                clickTab1Layout();

            } else if (data.getStringExtra("statestr").equals("loginok")) {
                //登录
                Data.setrefresh("1");
                clickTab1Layout();
                clickTab4Layout();
                Data.setrefreshx("1");
                clickTab3Layout();
                clickTab4Layout();
                // Sets both fields to the interval saved at login, so the next tick polls at once
                // and later polls use the new interval.
                jgtimex=jgtime=Integer.valueOf(Data.getjgtime());

            } else if (data.getStringExtra("statestr").equals("refreshok")) {
                //刷新图标
                clickTab1Layout();
                clickTab4Layout();

            } else if (data.getStringExtra("statestr").equals("logoutok")) {
                //退出
                Data.setrefresh("1");
                if (talkBadge.getVisibility() == View.VISIBLE) {
                    talkBadge.setVisibility(View.GONE);
                }
                clickTab1Layout();
                clickTab4Layout();
                // After logout the counter restarts at 0 and the interval comes from the jgtimex
                // value in Data, so the next poll waits a full new interval.
                jgtimex=0;
                jgtime=Integer.valueOf(Data.getjgtimex());

            } else if (data.getStringExtra("statestr").equals("checkfh")) {
                //查看回答后

                if (Data.getrefresh().equals("1")) {
                    // Forces an immediate poll only when the refresh flag is "1".
                    jgtimex=jgtime=Integer.valueOf(Data.getjgtime());
                }


            } else if (data.getStringExtra("statestr").equals("login")) {
                clickTab4Layout();
            } else if (data.getStringExtra("statestr").equals("mycart")) {
                clickTab3Layout();
            }


        }

    }


    /**
     * Opens apkurl with ACTION_VIEW, so whichever app handles that URL does the download; apkurl
     * is set by the poll that opened the update dialog.
     */
    private void loadNewVersionProgress() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(apkurl);
        intent.setData(content_url);
        startActivity(intent);


    }

    /**
     * Posts msgstr to the message URL in the background, then on the main thread applies the
     * result to the version flag, meBadge and talkBadge.
     */
    class MessageTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            // Blocks this worker thread with a 30000 timeout and returns the raw response text.
            String msg = HttpUtils.sentPostMethod(params[0], "UTF-8", msgstr, MainActivity.this, 30000);
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Html.fromHtml strips markup and entities; a response without "404" counts as
            // success.
            String str = Html.fromHtml(result).toString();


            if (str.indexOf("404") < 0) {//ok!
                //---检查版本
                Data.setmsgstr(str);
                // Fields: 0 newest version, 1 apk name, 2 apk URL, 3 update level, 4 to 6 message
                // counts, 7 phone; the reply needs at least 8 fields.
                String[] str1 = str.split("\\|");
                String newVerCode = str1[0];
                apkname = str1[1];
                apkurl = str1[2];

                dianhua = str1[7];


                String versionName;
                try {
                    versionName = HttpUtils.getVersionName(MainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    versionName = "1.0";
                }
                // A positive result is treated as the server having a newer version, which sets
                // the update flag and shows "new" on meBadge.
                if (HttpUtils.compareVersion(newVerCode, versionName) > 0) {
                    Data.setupstr("1");
                    meBadge.setText("new");
                    meBadge.setVisibility(View.VISIBLE);

                    // An update level of "2" opens the update dialog, at most once per activity
                    // instance because tsgxid is cleared first.
                    if (str1[3].equals("2") && tsgxid == 1) {
                        tsgxid = 0;

                        CustomDialog.Builder customBuilder = new CustomDialog.Builder(
                                MainActivity.this);
                        try {
                            customBuilder
                                    .setTitle("检查版本")
                                    .setMessage("当前您使用的版本为：" + HttpUtils.getVersionName(MainActivity.this) + ",已有最新版本：" + newVerCode + ",您当前版本已是急需更新，即将无法使用，请尽快升级哟！")
                                    .setPositiveButton("立即更新",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();

                                                    loadNewVersionProgress();

                                                }
                                            });
                            customBuilder
                                    .setNegativeButton("取消更新",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dialog = customBuilder.create();
                        dialog.show();

                    }
                }

                // Only for user type "-85", talkBadge shows the sum of fields 4 to 6: 40 + 50 + 20
                // = 110 shows "99+", and 0 hides the badge.
                if (Data.getyhlx().equals("-85")) {
                    //str1[4]||str1[5]||str1[6]

                    Integer msgcount = Integer.valueOf(str1[4]) + Integer.valueOf(str1[5]) + Integer.valueOf(str1[6]);
                    if (msgcount > 99) {
                        talkBadge.setText("99+");
                    } else {
                        talkBadge.setText(String.valueOf(msgcount));
                    }
                    if (msgcount > 0 && talkBadge.getVisibility() == View.GONE) {
                        talkBadge.setVisibility(View.VISIBLE);
                    }
                    if (msgcount == 0 && talkBadge.getVisibility() == View.VISIBLE) {
                        talkBadge.setVisibility(View.GONE);
                    }


                }
            }

        }
    }


    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels both timers. orderTimer is static, so setting it to null lets getorder in a later
     * activity instance start a new one.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (orderTimer != null) {
            orderTimer.cancel();
            orderTimer = null;
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(WeiXin response) {
        Log.i("ansen", "收到eventbus请求 type:" + response.getType());
        if (response.getType() == 1) {//登录
            getAccessToken(response.getCode());
        } else if (response.getType() == 2) {//分享
            switch (response.getErrCode()) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Log.i("ansen", "微信分享被拒绝.....");
                    break;

                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Log.i("ansen", "微信分享取消.....");
                    break;

                case BaseResp.ErrCode.ERR_OK:
                    Log.i("ansen", "微信分享成功.....");
                    break;
            }
        } else if (response.getType() == 3) {
            // Error code 0 means the payment succeeded; Sparezi is told before the centred toast
            // is shown and asked to reload afterwards.
            if(response.getErrCode()==0) {
                View layout = LayoutInflater.from(this).inflate(R.layout.toast_message,null);
                TextView yh = layout.findViewById(R.id.error);
                yh.setText("  订单支付成功！");


                Sparezi.wxzfok();
                Toast toast = new Toast(this);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
                Sparezi.reloadCurrent();
            }
            else {

                View layout = LayoutInflater.from(this).inflate(R.layout.toast_message,null);
                TextView yh = layout.findViewById(R.id.error);
                yh.setText("  抱歉，订单支付失败！");

                Toast toast = new Toast(this);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

            }
        }


    }

    /**
     * 用户登录
     */
    public static void login() {
        // Needs wxAPI from onCreate. The state is the current time in milliseconds, and the reply
        // comes back as a type 1 WeiXin event that leads to getAccessToken.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        wxAPI.sendReq(req);//返回onresponse
    }

    /**
     * 获取access_token（微信）
     *
     * @param code 授权时，微信回调给的
     */
    public void getAccessToken(String code) {


        // The loading dialog is static and stays up until the token error branch here or
        // getlogin's callback dismisses it.
        LoadingDialog.loadingdialog = new LoadingDialog(this);
        LoadingDialog.loadingdialog.setMessage("正在登陆...").show();

        // Swaps the one-time code for an access token and openid, using the app credentials in
        // Constant.
        String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + Constant.WECHAT_APPID +
                "&secret=" + Constant.WECHAT_SECRET + "&code=" + code + "&grant_type=authorization_code";
        HTTPCaller.getInstance().get(WeiXinToken.class, path, null, new RequestDataCallback<WeiXinToken>() {
            @Override
            public void dataCallback(WeiXinToken data) {
                // An errcode of 0 means success; the token is then used to fetch the profile, and
                // the dialog stays open.
                if (data.getErrcode() == 0) {//成功返回
                    getWeiXinUserInfo(data);
                } else {
                    //登录错误
                    LoadingDialog.loadingdialog.dismiss();
                    showToast(data.getErrmsg());
                }
            }
        });
    }


    /**
     * 微信登陆成功后返回token等信息，在通过token获取用户所绑定的微信信息
     */
    public void getWeiXinUserInfo(WeiXinToken info) {

        // Reads the WeChat profile for this token and openid.
        String path = "https://api.weixin.qq.com/sns/userinfo?access_token=" + info.getAccess_token() + "&openid=" + info.getOpenid();
        HTTPCaller.getInstance().get(WeiXinInfo.class, path, null, new RequestDataCallback<WeiXinInfo>() {
            @Override
            public void dataCallback(final WeiXinInfo data) {

                headimg=data.getHeadimgurl();
                nicename=data.getNickname();

                try {
                    // The nickname is encoded here and again with the whole string below, so the
                    // server receives it encoded twice.
                    nicename=URLEncoder.encode(nicename,"Utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Nine fields: unionid, openid, nickname, province, city, head image URL, two
                // empty fields, then the app version.
                String msgstr1 = data.getUnionid() + "|" + data.getOpenid() + "|" + nicename + "|" + data.getProvince() + "|" + data.getCity() + "|" + data.getHeadimgurl() + "|||" + version;
                msgstr1 = HttpUtils.toURLEncoded(msgstr1);
                getlogin(msgstr1);


            }
        });
    }

    /**
     * Posts the encoded profile and the signing-certificate fingerprint to the login URL, then
     * stores the returned account in preferences and Data.
     */
    public void getlogin(String str) {


        List<NameValuePair> params = new ArrayList();
        params.add(new NameValuePair("pe", str));
        params.add(new NameValuePair("sh", HttpUtils.getCertificateSHA1Fingerprint(this)));

        String url = getString(R.string.indexurl);
        String url2 = getString(R.string.dlurlz);
        HTTPCaller.getInstance().post(DataInfo.class, url + url2, null, params, new RequestDataCallback<DataInfo>() {
            @Override
            public void dataCallback(DataInfo data) {

                try {

                    String msgstr1 = data.getDatastr();

                    // A limit of -1 keeps trailing empty fields, so index 14 exists even when the
                    // last values are blank. A reply with fewer than 15 fields throws, and the
                    // catch shows the failure toast.
                    String[] tqstr = msgstr1.split("\\|", -1);

                    String yhlx,yhname,yhphoto,yhweixin,yhqq,yhemail,yhyn,jgtime,jgtimex,ordertim,shopid;


                    if (tqstr[1] != null) {
                        yhlx = tqstr[1];
                    } else {
                        yhlx = "";
                    }
                    if (tqstr[2] != null) {
                        // The display name arrives URL-encoded and is decoded before it is stored.
                        yhname = URLDecoder.decode(tqstr[2], "UTF-8");
                    } else {
                        yhname = "";
                    }
                    if (tqstr[3] != null) {
                        yhphoto = tqstr[3];
                    } else {
                        yhphoto = "";
                    }
                    if (tqstr[4] != null) {
                        yhweixin = tqstr[4];
                    } else {
                        yhweixin = "";
                    }
                    if (tqstr[5] != null) {
                        yhqq = tqstr[5];
                    } else {
                        yhqq = "";
                    }
                    if (tqstr[6] != null) {
                        yhemail = tqstr[6];
                    } else {
                        yhemail = "";
                    }
                    if (tqstr[7] != null) {
                        yhyn = tqstr[7];
                    } else {
                        yhyn = "";
                    }
                    if (tqstr[9] != null) {
                        jgtime = tqstr[9];
                    } else {
                        jgtime = "";
                    }
                    if (tqstr[10] != null) {
                        jgtimex = tqstr[10];
                    } else {
                        jgtimex = "";
                    }

                    ordertim=tqstr[13];
                    shopid=tqstr[14];


                    // Fields 11 and 12 are the account name and password. Login time is stored in
                    // seconds, so 1234567 ms becomes "1234".
                    HttpUtils.saveLoginInfo(MainActivity.this, tqstr[11], tqstr[12], yhlx, yhname, yhphoto, yhweixin, yhqq, yhemail, yhyn, String.valueOf(System.currentTimeMillis() / 1000), tqstr[9], tqstr[10], tqstr[13],tqstr[14]);

                    Data.setName(tqstr[11]);
                    Data.setPass(tqstr[12]);
                    Data.setlogintime(String.valueOf(System.currentTimeMillis() / 1000));
                    Data.setyhlx(yhlx);
                    Data.setyhname(yhname);
                    Data.setyhphoto(yhphoto);
                    Data.setyhweixin(yhweixin);
                    Data.setyhqq(yhqq);
                    Data.setyhemail(yhemail);
                    Data.setyhyn(yhyn);
                    Data.setheadimg(headimg);
                    Data.setjgtime(jgtime);
                    Data.setjgtimex(jgtimex);
                    Data.setordertim(ordertim);
                    Data.setshopid(shopid);

                    // Starts order polling from field 13 unless it is "0" or orderTimer already
                    // exists.
                    getorder(tqstr[13]);


                    tqstr[8].equals("1");


                } catch (Exception e) {
                    //转换错误
                    showToast("登录失败，稍后再试!");
                }
                // Runs after both success and failure: it dismisses the dialog and cycles the tabs
                // the same way the "loginok" result does.
                LoadingDialog.loadingdialog.dismiss();
                Data.setrefresh("1");
                clickTab1Layout();
                clickTab4Layout();
                Data.setrefreshx("1");
                clickTab3Layout();
                clickTab4Layout();
            }
        });
    }

    /**
     * 分享
     *
     * @param isTimelineCb 发送到朋友圈 还是1是 会话 0
     */
    public static void share(boolean isTimelineCb, String url, String title, String description) {
        // Sends a web page card with the share drawable as its thumbnail. Like login, it needs
        // wxAPI and r from onCreate.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;//分享的主标题
        msg.description = description;//分享的副标题/解释/描述

        msg.thumbData = getThumbData();//缩略图
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // True posts to Moments (the timeline), false to a chat session.
        req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;//发送到朋友圈 还是1是 会话 0
        wxAPI.sendReq(req);
    }

    /**
     * 返回缩略图byte[]
     */
    private static byte[] getThumbData() {
        // Decodes the drawable at full size because inSampleSize is 1. PNG is lossless, so the
        // quality of 100 has no effect, and the bitmap is recycled once its bytes are copied out.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //缩略图
        opts.inSampleSize = 1;
        Bitmap bitmapResource = BitmapFactory.decodeResource(r, R.drawable.share, opts);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmapResource.compress(Bitmap.CompressFormat.PNG, 100, output);
        bitmapResource.recycle();
        byte[] buffer = output.toByteArray();

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 支付，必须服务端计算好
     *
     * @param result 服务端返回的支付参数串，形如 appid=...&partnerid=...&prepayid=...&noncestr=...&timestamp=...&sign=...
     */
    public static void pay(String result) {

        String partnerid = "";

        String prepayid = "";

        String noncestr = "";

        String timestamp = "";

        String sign = "";


        // Appending "&" gives the last parameter a terminator too, so "...&sign=ABC" becomes
        // "...&sign=ABC&" and the lookup for "sign=" finds its end.
        result += "&";
        HttpUtils.getstr(result, "appid=", "&");
        partnerid = HttpUtils.getstr(result, "partnerid=", "&");


        prepayid = HttpUtils.getstr(result, "prepayid=", "&");
        noncestr = HttpUtils.getstr(result, "noncestr=", "&");
        timestamp = HttpUtils.getstr(result, "timestamp=", "&");

        sign = HttpUtils.getstr(result, "sign=", "&");

        // The app id comes from Constant; the package value is the fixed string the SDK's app
        // payment request expects.
        PayReq req = new PayReq();
        req.appId = Constant.WECHAT_APPID;
        req.nonceStr = noncestr;
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.timeStamp = timestamp;
        wxAPI.registerApp(Constant.WECHAT_APPID);
        wxAPI.sendReq(req);

    }



    /**
     * Turns Base64 text back into a bitmap. Any exception returns null, and decodeByteArray also
     * returns null for bytes that aren't an image.
     */
    public static Bitmap convertStringToIcon(String st) {

        Bitmap bitmap = null;

        try {
            byte[] bitmapArray;

            bitmapArray = Base64.decode(st, Base64.DEFAULT);

            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,

                    bitmapArray.length);

            return bitmap;

        } catch (Exception e) {

            return null;

        }

    }


    /**
     * Starts polling for orders when the interval in seconds is not "0"; non-numeric text throws
     * NumberFormatException from parseInt.
     */
    public void getorder(String para) {

        String ordertimer=para;

        if(!(ordertimer.equals("0"))) {
            // Converts seconds to the Timer's milliseconds, so "30" becomes 30000.
            int jgt=Integer.parseInt(ordertimer)*1000;

            // Only the first call creates the timer. Later calls, even with another interval, do
            // nothing until onDestroy clears orderTimer.
            if (orderTimer == null) {

                orderTimer = new Timer();
                // Runs on the timer thread with no initial delay, so the first order check is sent
                // at once through mHandler.
                orderTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message mes = new Message();
                        mes.what = 0;
                        mHandler.sendMessage(mes);

                    }
                }, 0, jgt);// 每隔ordertimer秒执行一次

            }
        }
    }

    /**
     * Static, so it outlives the activity instance until onDestroy cancels it and sets it to null.
     */
    public static Timer orderTimer;


    /**
     * Runs on the main thread, sends the order-count request for message 0 and updates meBadge
     * from the reply.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //读取数据


                    List<NameValuePair> params = new ArrayList();
                    // The order request identifies the user and shop as "name|shopid" and includes
                    // the certificate fingerprint.
                    params.add(new NameValuePair("pe", Data.getName()+"|"+Data.getshopid()));
                    params.add(new NameValuePair("sh", HttpUtils.getCertificateSHA1Fingerprint(MainActivity.this)));

                    String url = getString(R.string.indexurl);
                    String url2 = getString(R.string.checkorder);
                    HTTPCaller.getInstance().post(DataInfo.class, url + url2, null, params, new RequestDataCallback<DataInfo>() {
                        @Override
                        public void dataCallback(DataInfo data) {

                            try {
                                String msgstr1 = data.getDatastr();
                                // The raw count is stored before capping, so "120" is saved as
                                // "120" while the badge shows "99+"; a non-numeric reply is stored
                                // but otherwise ignored.
                                Data.setorderstr(msgstr1);
                                int rc=Integer.parseInt(msgstr1);
                                if(rc>99){
                                    msgstr1="99+";
                                }

                                // Any positive count shows the badge and posts the notification
                                // again on every poll while it stays positive; zero hides the
                                // badge.
                                if(rc>0) {
                                    meBadge.setText(msgstr1);
                                    meBadge.setVisibility(View.VISIBLE);
                                    MainActivity.show(MainActivity.this.getApplication());
                                }
                                else{
                                    meBadge.setText("0");
                                    meBadge.setVisibility(View.GONE);

                                }


                            } catch (Exception e) {
                                //转换错误
                            }

                        }
                    });


                    break;
            }
        }
    };

    /**
     * Posts a fixed "new message" notification, using a channel on Android O and later and
     * NotificationCompat before that.
     */
    public static void show(Context context) {



        NotificationChannel channel = null;





        // Notification channels exist only from Android O, so below it the channel stays null and
        // is never used.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {

            channel = new NotificationChannel(CHANNEL_ID,CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(false);
        }



        Notification notification=null;
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {


            notification = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle("练题猫有新的消息")
                    .setContentText("您有新的消息未查看哟！")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setColor(Color.parseColor("#FEDA26"))
                    .setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setTicker("练题猫")
                    .build();
        }
        else{

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentTitle("练题猫有新的消息")
                    .setContentText("您有新的消息未查看哟！")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setColor(Color.parseColor("#FEDA26"))
                    .setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setTicker("练题猫");




            notification = builder.build();

        }



        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            // The channel must exist before notify on Android O; creating one that already exists
            // with the same id is allowed.
            manager.createNotificationChannel(channel);
        }
        // The fixed id 1 replaces any earlier notification from this method instead of adding
        // another.
        manager.notify(1, notification);

    }



}
