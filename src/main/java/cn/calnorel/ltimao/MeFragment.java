/*
 * Drives the "me" tab. It shows the signed-in user's name and a round avatar taken from the global
 * Data store, and routes each menu row to login or profile, home page, my code, version check,
 * about, agreement and contact actions. Each time the tab is shown again it either finishes a
 * fresh login, loading the avatar from memory or downloading it on a worker thread that reports
 * back through handle, or re-posts the saved credentials with ReLoginTask once the interval since
 * Data's web time has passed. An avatar change runs showTypeDialog, then onActivityResult, then
 * cropPhoto, then onActivityResult again, then UploadHeadTask. The request bodies Reurlstr,
 * checkurlstr and urlstrx are built on the UI thread and read by their AsyncTask, so each must be
 * set before its task executes.
 */
package cn.calnorel.ltimao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import publicdata.Data;

public class MeFragment extends Fragment {

	TextView	btnLogin,btnAbout,btnAgreement,btnContact,btnMsg,btnNotice,btnHome,update_new_message,mycode;

	/**
	 * Static, so it is shared by every instance. onCreateView fills it, and it becomes the last
	 * field of the re-login body. apkname is overwritten by each successful version check.
	 */
	static String version = "",apkname;//当前版本号和下载apk后命名

	/**
	 * apkurl is the third field of the version response and is what loadNewVersionProgress opens.
	 * Reurlstr is rebuilt just before each ReLoginTask runs.
	 */
	String apkurl,Reurlstr;//更新下载地址和重新登录提交内容

	ImageView yhImageView;//头像

	//各菜单项布局
	LinearLayout meLinearLayout1,meLinearLayout2,meLinearLayout2x,meLinearLayout3,meLinearLayout4,meLinearLayout5,meLinearLayout6;

	/**
	 * Root view from onCreateView. Nearly every helper and task takes its Context from it, so none
	 * of them may run before the view is inflated.
	 */
	View Meview;

	/**
	 * checkurlstr is read by VersionTask and urlstrx by UploadHeadTask when their background work
	 * starts.
	 */
	String urlstr,checkurlstr,urlstrx;//版本检查和上传头像的提交内容

	String path = "/sdcard/myHead/";// sd路径
	/**
	 * Holds the square bitmap returned by the crop step. The round copy is for display, but this
	 * unrounded one is what gets base64-encoded for upload.
	 */
	private Bitmap head;// 头像Bitmap

	/**
	 * Shared by showAbout, showContact and VersionTask. Each of them replaces the reference with
	 * the dialog it just created.
	 */
	private CustomDialog dialog;

	//重新登录的间隔时间(秒)
	long jgtime = 600;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Runs whenever the tab is switched back into view. It refreshes the name and update badge,
	 * then picks one of three login branches by comparing loginok, the stored name and the seconds
	 * elapsed since the last server sync.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {

			Data.getyhlx().equals("-85");
			Data.getyhlx().equals("0");
			Data.getyhlx().equals("1");
			btnLogin.setText("  " + Data.getyhname());

			// The badge is only ever made visible here. Hiding it is left to VersionTask when no
			// newer version is found.
			if (Data.getupstr().equals("1")) {
				update_new_message.setVisibility(View.VISIBLE);
			}

			//当前时间
			long metimes = System.currentTimeMillis()/1000;

			//上次与服务器同步的时间
			long jgtimex = Long.valueOf(Data.getwebtime());

			// loginok "0" with a real name means a login finished elsewhere. Flipping loginok to
			// "1" makes this branch run once per login, and later visits fall through to the timed
			// re-login branch instead.
			if (Data.getloginok().equals("0") && !Data.getName().equals("none")) {

				//记录本机活动的时间
				Data.setloginok("1");
				Data.setmetime(String.valueOf(metimes));

				Data.getyhlx().equals("-85");
				Data.getyhlx().equals("0");
				Data.getyhlx().equals("1");
				btnLogin.setText("  " + Data.getyhname());
				// The in-memory bitmap is preferred. The network is used only when it is absent
				// and the stored avatar URL is non-empty.
				Bitmap bmp = Data.getheadimgbmp();
				//判断头像文件是否存在
				if (bmp != null) {
					yhImageView.setImageBitmap(toRoundBitmap(bmp));
				} else {
					if (!Data.getheadimg().equals("")) {//如果头像字段不为空才去下载(包括第三方登录，如果有头像，后台程序写的载地址)
						// The download runs off the main thread because Android forbids network
						// access there. The result, which may be null, reaches handle as message
						// what 0 so the view is updated on the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = getURLimage(Data.getheadimg());
								Message msg = new Message();
								msg.what = 0;
								msg.obj = bitmap;
								handle.sendMessage(msg);
							}
						}).start();
					}
				}
			} else if (Data.getloginok().equals("1") && !Data.getName().equals("none") && (metimes - jgtimex) > jgtime) {
				//已登录且超过间隔时间则重新登录
				Data.setmetime(String.valueOf(metimes));
				// Body is name|pass||version, with an empty third field. Example: now 1000 s and
				// last sync 300 s gives 700 > 600, so this request is sent. At 800 s the
				// difference is 500 and nothing happens.
				Reurlstr = HttpUtils.toURLEncoded(Data.getName() + '|' + Data.getPass() + '|' + "" + '|' + version);
				//指定所执行的网址
				new ReLoginTask().execute(getString(R.string.indexurl) + getString(R.string.dlurl));
			} else if (Data.getloginok().equals("0") && Data.getName().equals("none")) {
				//未登录修改为未登录
				btnLogin.setText("  未登录/点此登录   ");
				// Logged-out state: placeholder text and the disabled icon.
				yhImageView.setImageResource(R.drawable.ic_disabled);
			}
		}
	}

	/**
	 * Returns null when anything fails: a bad URL, a connect taking over 6 seconds, a read error,
	 * or bytes that are not an image. Callers must handle null; handle shows a fallback icon for
	 * it.
	 */
	public Bitmap getURLimage(String url) {
		Bitmap bmp = null;
		HttpURLConnection conn = null;
		try{
			URL myurl = new URL(url);
			conn = (HttpURLConnection) myurl.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();
			InputStream is = conn.getInputStream();
			// BitmapFactory.decodeStream returns null rather than throwing when the stream is not
			// a decodable image.
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The connection is released in finally, so this also happens on the exception path.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bmp;
	}

	/**
	 * Inflates the layout, binds the views and attaches click listeners. Each menu row and its own
	 * text view call the same helper, so a tap on either one does the same thing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Meview = inflater.inflate(R.layout.main_me, container, false);

		try {
			// If the version lookup throws, the static version keeps its previous value, which is
			// empty on first use.
			version = HttpUtils.getVersionName(Meview.getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		meLinearLayout1 = Meview.findViewById(R.id.meLinearLayout1);
		meLinearLayout2x = Meview.findViewById(R.id.meLinearLayout2x);
		meLinearLayout2 = Meview.findViewById(R.id.meLinearLayout2);
		meLinearLayout3 = Meview.findViewById(R.id.meLinearLayout3);
		meLinearLayout4 = Meview.findViewById(R.id.meLinearLayout4);
		meLinearLayout5 = Meview.findViewById(R.id.meLinearLayout5);
		meLinearLayout6 = Meview.findViewById(R.id.meLinearLayout6);

		//头像
		yhImageView = Meview.findViewById(R.id.yhimageView1);
		yhImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changing the avatar needs loginok "1". Otherwise only a centered custom toast is
				// shown.
				if(Data.getloginok().equals("1")) {
					// 选择头像
					showTypeDialog();
				}else{
					View view= LayoutInflater.from(Meview.getContext()).inflate(R.layout.toast_message, null);
					TextView error = view.findViewById(R.id.error);
					error.setText("    登录后方可更换头像！");

					Toast toast = new Toast(Meview.getContext());
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(view);
					toast.show();
				}
			}}
		);

		// yhImageView was bound above, so initView can draw the cached avatar here. Moving this
		// call above that binding would dereference null.
		if (!Data.getName().equals("none")) {
			initView();//本地显示
		}

		//得到textview控件
		btnLogin = Meview.findViewById(R.id.mebtn0);
		btnNotice =Meview.findViewById(R.id.mebtn1);
		btnHome =Meview.findViewById(R.id.mebtn1x);
		btnMsg = Meview.findViewById(R.id.mebtn3);
		btnAbout= Meview.findViewById(R.id.mebtn4);
		btnAgreement =Meview.findViewById(R.id.mebtn5);
		btnContact = Meview.findViewById(R.id.mebtn6);


		update_new_message= Meview.findViewById(R.id.update_new_message);
		if (Data.getupstr().equals("1")) {
			update_new_message.setVisibility(View.VISIBLE);
		}

		mycode = Meview.findViewById(R.id.mycode);

		// Same hand-off as the first branch in onHiddenChanged. Whichever runs first sets loginok
		// to "1", so the other skips it.
		if(Data.getloginok().equals("0") && !Data.getName().equals("none")){
			Data.setmetime(String.valueOf(System.currentTimeMillis() / 1000));
			Data.setloginok("1");
			Data.getyhlx().equals("-85");
			Data.getyhlx().equals("0");
			Data.getyhlx().equals("1");
			btnLogin.setText("  " + Data.getyhname());
		}

		meLinearLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openLoginOrMe();
			}
		});

		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openLoginOrMe();
			}
		});

		meLinearLayout2x.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openHome();
			}
		});

		meLinearLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showNotice();
			}
		});

		btnNotice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showNotice();
			}
		});

		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openHome();
			}
		});

		meLinearLayout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkVersion();
			}
		});

		btnMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkVersion();
			}
		});

		meLinearLayout4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAbout();
			}
		});

		btnAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAbout();
			}
		});

		btnAgreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAgreement();
			}
		});

		meLinearLayout5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAgreement();
			}
		});

		btnContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showContact();
			}
		});

		meLinearLayout6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showContact();
			}
		});

		mycode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMyCode();
			}
		});

		return Meview;
	}

	/**
	 * Launched through the host activity with request code 1. The result therefore goes to the
	 * activity's onActivityResult, not straight to this fragment, where code 1 means a gallery
	 * pick.
	 */
	private void openLoginOrMe(){
		if(Data.getloginok().equals("0")) {
			//跳入登录页面
			Intent intent = new Intent();
			intent.setClass(getActivity(), login.class);
			getActivity().startActivityForResult(intent, 1);
		}else{
			Intent intent = new Intent();
			intent.setClass(getActivity(), ZiMe.class);
			getActivity().startActivityForResult(intent, 1);
		}
	}

	private void openHome() {

		// The trimmed name "none" marks a logged-out user.
		if(Data.getName().trim().equals("none")){
			View view= LayoutInflater.from(Meview.getContext()).inflate(R.layout.toast_message, null);
			TextView error = view.findViewById(R.id.error);

			error.setText("  请先登录后再使用此功能哟!");

			Toast toast = new Toast(Meview.getContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.show();
		}else{
			// The target page URL is handed over through Data, not through the Intent extras.
			Data.setSubPageUrl(getString(R.string.indexurl) + getString(R.string.homeurl));

			Intent intent = new Intent();
			intent.setClass(getActivity(), Sparezi.class);
			getActivity().startActivityForResult(intent, 1);
		}
	}

	private void openMyCode(){
		if(Data.getName().trim().equals("none")){
			View view= LayoutInflater.from(Meview.getContext()).inflate(R.layout.toast_message, null);
			TextView error = view.findViewById(R.id.error);

			error.setText("  请先登录后再使用此功能哟!");

			Toast toast = new Toast(Meview.getContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.show();
		}else{
			// Same flow as openHome, but with the my-code path appended to the index URL.
			Data.setSubPageUrl(getString(R.string.indexurl) + getString(R.string.mycode));

			Intent intent = new Intent();
			intent.setClass(getActivity(), Sparezi.class);
			getActivity().startActivityForResult(intent, 1);
		}
	}

	private void showNotice(){
		// Always shows the same fixed "no notices" toast; nothing is fetched.
		View view= LayoutInflater.from(Meview.getContext()).inflate(R.layout.toast_message, null);
		TextView error = view.findViewById(R.id.error);

		error.setText("  暂无通知...");

		Toast toast = new Toast(Meview.getContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	//	检查版本更新
	private void checkVersion() {
		try {
			// Body is name|user type|version code|. If getVersionCode throws, checkurlstr keeps
			// its last value, which is null before any successful build.
			checkurlstr = HttpUtils.toURLEncoded(Data.getName()+'|'+Data.getyhlx()+'|'+HttpUtils.getVersionCode(Meview.getContext())+'|');
		} catch (Exception e) {
			e.printStackTrace();
		}
		VersionTask task = new VersionTask();
		task.execute(Meview.getContext().getString(R.string.indexurl)+Meview.getContext().getString(R.string.msgurl));
	}

	private void showAbout(){
		// The built dialog is kept in the shared dialog field.
		CustomDialog.Builder builder= new CustomDialog.Builder(Meview.getContext());
		builder.setTitle("关于我们").
				setMessage(Meview.getContext().getString(R.string.aboutmsg)).
				setPositiveButton("了解啦", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();
	}

	private void showAgreement() {
		View dialogView = LayoutInflater.from(Meview.getContext()).inflate(R.layout.dialog_xieyi_yinsi_style, null);
		final TextView tv_title = dialogView.findViewById(R.id.tv_title);
		tv_title.setText("用户服务协议及隐私保护");
		final Button positiveButtonb = dialogView.findViewById(R.id.positiveButtonb);
		final Button negativeButtonx = dialogView.findViewById(R.id.negativeButtonx);
		final Button positiveButtonx = dialogView.findViewById(R.id.positiveButtonx);
		final WebView webViewyx = dialogView.findViewById(R.id.WebViewyx);

		//定义Builder（Builder需要android.app.AlertDialog.Builder）
		AlertDialog.Builder builder = new AlertDialog.Builder(Meview.getContext(), R.style.Theme_Transparent).setView(dialogView);
		// builder.show() creates and shows the dialog in one call. The window size and dim set
		// afterwards are applied to the dialog already on screen.
		final Dialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		//*************************下面代码用于调整对话框的大小****************************/
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Sizes come from the fragment's measured view. For example, a 1080x1920 view gives a
		// 960x1400 dialog.
		params.width=Meview.getWidth()-120;
		params.height=Meview.getHeight()-520;
		params.dimAmount=0.4f;
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().setAttributes(params);

		//加载网页
		webViewyx.getSettings().setJavaScriptEnabled(true);
		// JavaScript is enabled and the bundled index page is the starting screen.
		webViewyx.loadUrl("file:///android_asset/index.html");

		// Returning true for every URL means the WebView never follows links itself. Only links
		// that contain show11 or show22 change what is displayed.
		webViewyx.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// indexOf > 0 requires the marker to appear after the first character. A full URL
				// always starts with its scheme, so a marker anywhere after that matches.
				if(url.indexOf("show11")>0){
					String source1 = "dianhua";
					String lxwm1=MainActivity.dianhua;
					//URLDecoder 将%E6%B5%8B 50%替换回内容 防报错 然后替换到URL内
					String lxwm11 = MeFragment.toURLDecoder(lxwm1);
					String yhxy=HttpUtils.initAssets("yhxy.txt",Meview.getContext());
					// Every occurrence of "dianhua" in the asset text is replaced by the decoded
					// value of MainActivity.dianhua.
					yhxy = yhxy.replace(source1,lxwm11);
					// The text is loaded as HTML with a null base URL, so relative links inside it
					// have no base to resolve against.
					view.loadDataWithBaseURL(null,""+yhxy,"text/html",	"utf-8", null);
					tv_title.setText("用户服务协议");
					positiveButtonb.setVisibility(View.VISIBLE);
					positiveButtonx.setVisibility(View.GONE);
					negativeButtonx.setVisibility(View.GONE);
				}
				if(url.indexOf("show22")>0){
					String source2="dianhua";
					String lxwm2=MainActivity.dianhua;
					String lxwm22=MeFragment.toURLDecoder(lxwm2);
					String yszc=HttpUtils.initAssets("yszc.txt",Meview.getContext());
					yszc = yszc.replace(source2,lxwm22);
					view.loadDataWithBaseURL(null,""+yszc,"text/html","utf-8", null);
					tv_title.setText("隐私保护");
					positiveButtonb.setVisibility(View.VISIBLE);
					positiveButtonx.setVisibility(View.GONE);
					negativeButtonx.setVisibility(View.GONE);
				}
				return true;
			}
		});

		// Back button: reloads the index page and brings back the agree and decline buttons that a
		// subpage hid.
		positiveButtonb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webViewyx.loadUrl("file:///android_asset/index.html");
				tv_title.setText("用户服务协议及隐私保护");
				positiveButtonb.setVisibility(View.GONE);
				positiveButtonx.setVisibility(View.VISIBLE);
				negativeButtonx.setVisibility(View.VISIBLE);
			}
		});

		negativeButtonx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// This button only shows a long toast and leaves the dialog open.
		positiveButtonx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), "必须同意后才能继续使用，否则请关闭app哟！",Toast.LENGTH_LONG).show();
			}
		});
	}

	private void showContact(){
		CustomDialog.Builder builder= new CustomDialog.Builder(Meview.getContext());
		try {
			// The decoded value of MainActivity.dianhua is appended after the fixed contact text.
			builder.setTitle("联系我们").
					setMessage("若在使用过程中有疑问或建议,请通过以下方式联系我们:\n\n邮箱:service@contact.example\n\n"+toURLDecoder(MainActivity.dianhua)).
					setNegativeButton("知道啦", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog = builder.create();
		dialog.show();
	}

	public static String toURLDecoder(String str) {

		// Null or empty input gives "". The bytes are re-read as UTF-8, then percent-decoded. For
		// example "a%20b+c" becomes "a b c". A malformed percent sequence throws
		// IllegalArgumentException, which is not caught here.
		if(str!=null && !str.equals("")) {
			try {
				str = new String(str.getBytes(), "UTF-8");
				str = URLDecoder.decode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
			return str;
		}else{
			return "";
		}
	}

	/**
	 * 用浏览器打开新版本下载地址
	 */

	private void loadNewVersionProgress() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// apkurl comes from the last version check. The view intent lets the system pick an app to
		// open it.
		Uri content_url = Uri.parse(apkurl);
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * Bound to the thread that constructs the fragment. Only message what 0, the avatar download
	 * result, is handled.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Bitmap bitmap = (Bitmap) msg.obj;
				if (bitmap != null) {
					// A downloaded bitmap is shown round, then kept in Data and in the local
					// cache. Any failure while caching is swallowed, and the displayed image
					// stays.
					yhImageView.setImageBitmap(toRoundBitmap(bitmap));
					try {
						//存到内存中
						Data.setheadimgbmp(bitmap);
						//存到SP缓存
						HttpUtils.saveLogimg(Meview.getContext(),bitmap);
					} catch (Exception e) {
					}
				} else {
					// A null download result falls back to a bundled drawable.
					yhImageView.setImageResource(R.drawable.weixin);
				}
			}
		}
	};

	//显示圆形头像
	private void initView() {

		// Draws only when Data already holds a bitmap. Otherwise the layout's default image stays.
		Bitmap bitmap = Data.getheadimgbmp();
		if (bitmap != null) {
			yhImageView.setImageBitmap(toRoundBitmap(bitmap));
		}
	}

	private void showTypeDialog() {
		// The dialog offers only the gallery option.
		AlertDialog dialog = new AlertDialog.Builder(Meview.getContext(), R.style.Theme_Transparent).create();
		//获取选择头像对话框的布局
		View dview = View.inflate(Meview.getContext(), R.layout.dialog_select_photo, null);
		dview.findViewById(R.id.tv_select_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.PICK", null);
				//从相册中选择图片
				intent.setDataAndType((MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						"image/*");
				// Started from the fragment itself, so the picked image comes back to this
				// fragment's onActivityResult as request 1.
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});
		dialog.setView(dview);
		dialog.show();
	}

	/**
	 * Request 1 is a gallery pick and request 2 a photo saved as <name>.jpg in external storage;
	 * both go to cropPhoto. Request 3 is the crop result. On RESULT_OK, cases 1 and 2 read data
	 * directly, and only case 3 checks it for null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					// 获得相册中选择的照片Uri地址
					Uri uri = data.getData();
					cropPhoto(uri);
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					File file = new File(Environment.getExternalStorageDirectory() + "/" + Data.getName() + ".jpg");
					//获取到文件路径的Uri
					Uri urx = Uri.fromFile(file);
					cropPhoto(urx);
				}
				break;
			case 3:
				if (data != null) {
					Bundle extras = data.getExtras();
					// Because return-data is true, the cropped bitmap arrives inline under the
					// "data" extra rather than as a file Uri.
					head = extras.getParcelable("data");
					if (head != null) {
						//头像选择完毕后先显示并保存到本地，然后上传到后台，让后台进行把BASE64转存为图片存储到服务器

						//修改bitmap截取为圆形
						Bitmap round = toRoundBitmap(head);

						// The round version goes to memory and cache and is displayed. The square
						// head is what gets uploaded.
						Data.setheadimgbmp(round);

						//存到SP缓存(本地文件存储与SP存储bitmap)
						HttpUtils.saveLogimg(Meview.getContext(), round);

						yhImageView.setImageBitmap(round);

						//上传头像
						urlstrx = HttpUtils.toURLEncoded(Data.getName() + '|' + Data.getPass() + '|'
								+ HttpUtils.bitmapToBase64(head) + '|');
						//指定所执行的网址
						UploadHeadTask taskx = new UploadHeadTask();
						// urlstrx is assigned just above and holds name|pass|base64 of head|.
						taskx.execute(getString(R.string.indexurl) + getString(R.string.upurl));
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用系统裁剪功能裁剪图片，结果以requestCode 3 返回
	 */
	public void cropPhoto(Uri uri) {
		// 1.0 构建 裁剪意图对象
		Intent intent = new Intent("com.android.camera.action.CROP");
		// /2.0 获取要裁剪的图片地址
		// data ：Uri 需要裁剪的图片地址，
		// type ：String 图片的类型 image/*
		intent.setDataAndType(uri, "image/*");
		// 3.0 设置裁剪比例和输出图片的宽高
		intent.putExtra("crop", "true");
		// A 1:1 ratio and a 150x150 output keep the returned bitmap small enough to travel inside
		// the Intent.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// 5.0 设置需要return_data 的参数
		// true ： 直接返回数据 ，return_ data = true----------->data.getData=null;
		// false ：返回图片的路径，----------->data.getData
		intent.putExtra("return-data", true);
		// 6 开启意图对象，等待返回参数
		this.startActivityForResult(intent, 3);
	}

	//转换为圆形图
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		// The diameter is the shorter side, so a 200x300 image yields a 200x200 result.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		//取宽高中较小值作为圆的直径
		int side;
		if (width < height) {
			side = width;
		} else {
			side = height;
		}
		//创建边长为side的位图,创建后默认没有填充颜色即图片全部透明.
		Bitmap dstbmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstbmp);
		Paint paint = new Paint();//画笔工具
		paint.setAntiAlias(true);//设置抗锯齿
		RectF rectF = new RectF(0, 0, side, side);//圆所在的正方形区域
		// Integer division: a side of 151 gives a radius of 75.
		float roundPx = side / 2;//圆的半径
		// A rounded rectangle whose corner radius is half the side is a full circle. It serves as
		// the opaque mask for the next draw.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		//将原图居中的正方形部分以SRC_IN模式画到圆形区域内
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Takes the centered square. For 200x300 it is (0,50)-(200,250), which is scaled into the
		// side-by-side target.
		Rect src = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		canvas.drawBitmap(bitmap, src, rectF, paint);
		return dstbmp;
	}

	// 判断相机是否能使用的方法。检测摄像头的是否有效可用
	public boolean cameraIsCanUse() {
		// Opens the default camera and round-trips its parameters. Any exception there means
		// false, and an opened camera is always released before returning.
		boolean isCanUse = true;
		Camera mCamera = null;
		try {
			mCamera = Camera.open();
			Camera.Parameters mParameters;
			mParameters = mCamera.getParameters();
			mCamera.setParameters(mParameters);
		} catch (Exception e) {
			isCanUse = false;
		}
		if (mCamera != null) {
			try {
				mCamera.release();
			} catch (Exception e) {
				e.printStackTrace();
				return isCanUse;
			}
		}
		return isCanUse;

	}

	//上传头像
	class UploadHeadTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params)
		{

			// Runs off the main thread with a 30-second timeout. It reads urlstrx at the moment it
			// runs.
			String decisionstr= HttpUtils.sentPostMethod(params[0],"UTF-8",urlstrx, Meview.getContext(),30*1000);
			return decisionstr;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			String istr;

			// Html.fromHtml turns the response into plain text. No other action follows from it.
			Spanned message= Html.fromHtml(result);
			istr = message.toString();
		}
	}

	//检查版本更新
	class VersionTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The loading dialog is stored in a static field so onPostExecute can dismiss it.
			LoadingDialog.loadingdialog= new LoadingDialog(MeFragment.this.Meview.getContext());
			LoadingDialog.loadingdialog.setMessage("正在检查...").show();
		}
		@Override
		protected String doInBackground(String... params)
		{

			String decisionstr= HttpUtils.sentPostMethod(params[0],"UTF-8",checkurlstr,MeFragment.this.Meview.getContext(),30*1000);

			return decisionstr;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			String istr,ret[],apkver;
			Spanned message= Html.fromHtml(result);

			// Dismissed before parsing, so the spinner closes whatever the response contains.
			LoadingDialog.loadingdialog.dismiss();

			istr = message.toString();

			// Any response containing "404" counts as a failed check and only shows the
			// network-error toast.
			if(istr.indexOf("404")<0) {
				/*********0版本号|1apk名|2下载地址|**********/
				ret = istr.split("\\|");

				apkver=ret[0];
				apkname=ret[1];
				apkurl=ret[2];

				// This local shadows the static version. It defaults to "1.0" if the lookup fails.
				String version="1.0";

				try {
					version = HttpUtils.getVersionName(Meview.getContext());
				} catch (Exception e) {
					e.printStackTrace();
				}

				//判断版本号是否一致
				if (HttpUtils.compareVersion(apkver, version) > 0) {
					// Sets the flag that onCreateView and onHiddenChanged read to show the badge
					// later.
					Data.setupstr("1");

					if(update_new_message.getVisibility()==View.GONE){
						update_new_message.setVisibility(View.VISIBLE);
					}
					CustomDialog.Builder builder= new CustomDialog.Builder(MeFragment.this.Meview.getContext());
					try {
						builder.setTitle("检查版本").
								setMessage("当前您使用的版本为："+HttpUtils.getVersionName(MeFragment.this.Meview.getContext())+",已有最新版本："+apkver+",是否立即更新到最新？").
								setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										loadNewVersionProgress();
									}
								}).
								setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog = builder.create();
					dialog.show();
				}else{
					// Clears the flag and hides the badge, the only place it is hidden.
					Data.setupstr("0");
					if(update_new_message.getVisibility()==View.VISIBLE){
						update_new_message.setVisibility(View.GONE);
					}
					CustomDialog.Builder builder= new CustomDialog.Builder(MeFragment.this.Meview.getContext());
					try {
						builder.setTitle("检查版本").
								setMessage("当前您使用的版本为："+HttpUtils.getVersionName(MeFragment.this.Meview.getContext())+",已是最新版啦！").
								setPositiveButton("知道啦", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog = builder.create();
					dialog.show();

				}
			}else{
				View view= LayoutInflater.from(Meview.getContext()).inflate(R.layout.toast_message, null);
				TextView error = view.findViewById(R.id.error);
				error.setText("  网络出错，检查失败，稍后再试！");
				Toast toast = new Toast(Meview.getContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(view);
				toast.show();
			}
		}
	}

	//重新登录
	class ReLoginTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params)
		{
			// Posts Reurlstr, which onHiddenChanged set just before calling execute.
			String decisionstr= HttpUtils.sentPostMethod(params[0],"UTF-8",Reurlstr, Meview.getContext(),30*1000);
			return decisionstr;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			String istr,ret[];
			Spanned message= Html.fromHtml(result);
			istr = message.toString().trim();

			// Only a reply starting with "ok", or exactly "0", is acted on. Any other reply leaves
			// the session and the sync time as they were, so the next visit to the tab retries.
			if(istr.indexOf("ok") ==0 || istr.equals("0")) {

				if(istr.equals("0")){

					// "0" means the stored credentials were rejected. The session is cleared in
					// memory and the logged-out UI is shown.
					Data.setloginok("0");
					Data.setName("none");
					Data.setPass("");
					btnLogin.setText("  未登录/点此登录   ");
					yhImageView.setImageResource(R.drawable.ic_disabled);

					View view= LayoutInflater.from(Meview.getContext()).inflate(R.layout.toast_message, null);
					TextView error = view.findViewById(R.id.error);
					error.setText("  您的帐号密码已失效，请重新登录！");
					Toast toast = new Toast(Meview.getContext());
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(view);
					toast.show();
				}else{
					String yhtype = "";
					String yhname = "";
					String yhphoto="";
					String yhweixin="";
					String yhqq="";
					String yhemail="";
					// A limit of -1 keeps trailing empty fields, so the field positions stay
					// fixed. For example "ok|a||" splits into four elements. The code below reads
					// up to ret[14], so it needs at least fifteen fields.
					ret = istr.split("\\|", -1);

					//获取类型
					if (ret[1] != null) {
						yhtype = ret[1];
					}

					//获取呢称
					if (ret[2] != null) {
						try {
							// Name, avatar and contact fields arrive URL-encoded and are decoded
							// as UTF-8. If decoding fails, the field stays "".
							yhname = URLDecoder.decode(ret[2], "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					//获取头像
					if (ret[3] != null) {
						try {
							yhphoto = URLDecoder.decode(ret[3], "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					//获取微信
					if (ret[4] != null) {
						try {
							yhweixin = URLDecoder.decode(ret[4], "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					//获取QQ
					if (ret[5] != null) {
						try {
							yhqq = URLDecoder.decode(ret[5], "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					//获取邮箱
					if (ret[6] != null) {
						try {
							yhemail = URLDecoder.decode(ret[6], "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					String xyyn="";
					if (ret[7] != null) {
						xyyn = ret[7];
					}

					// This local shadows the jgtime field, so the 600-second re-login interval is
					// not changed by the server value. That value only goes to storage and to
					// Data.
					String jgtime="";
					if (ret[9] != null) {
						jgtime = ret[9];
					}

					String jgtimex="";
					if (ret[10] != null) {
						jgtimex = ret[10];
					}

					// Fields 13 and 14 are read without null or bounds handling.
					String ordertim = ret[13];//多久自动收货
					String shopid = ret[14];//店铺id

					//本地保存
					//存到SP缓存
					HttpUtils.saveLoginInfo(Meview.getContext(), Data.getName(), Data.getPass(), yhtype, yhname, yhphoto, yhweixin, yhqq, yhemail, xyyn,
							String.valueOf(System.currentTimeMillis() / 1000), jgtime, jgtimex,ret[13],ret[14]);

					//保存到内存中
					Data.setlogintime(String.valueOf(System.currentTimeMillis() / 1000));
					// Copies the parsed profile into Data so the other screens see the refreshed
					// values.
					Data.setyhlx(yhtype);
					Data.setyhname(yhname);
					Data.setyhphoto(yhphoto);
					Data.setyhweixin(yhweixin);
					Data.setyhqq(yhqq);
					Data.setyhemail(yhemail);
					Data.setyhyn(xyyn);
					Data.setjgtime(jgtime);
					Data.setjgtimex(jgtimex);
					Data.setordertim(ordertim);
					Data.setshopid(shopid);

					// Field 8 is a base64 avatar. "1" or an empty string means the current one is
					// kept.
					if (!ret[8].equals("1") && !ret[8].equals("")) {

						//更新头像(base64编码)
						Data.setheadimgbmp(HttpUtils.base64ToBitmap(ret[8]));
						//保存到SP缓存
						HttpUtils.saveLogimg(Meview.getContext(), HttpUtils.base64ToBitmap(ret[8]));
						Bitmap bitmap = Data.getheadimgbmp();

						if (bitmap != null) {
							yhImageView.setImageBitmap(toRoundBitmap(bitmap));
						}
					}
					// Resetting the sync time means the next re-login happens only after another
					// full interval. This is done only on the "ok" path.
					Data.setwebtime(String.valueOf(System.currentTimeMillis() / 1000));
				}
			}
		}
	}
}
