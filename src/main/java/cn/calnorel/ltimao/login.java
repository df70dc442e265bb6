/*
 * Login screen that fills in saved credentials, checks the account and password fields, and posts
 * them on a LoginTask background task. The request body is the URL-encoded string
 * account|password||version held in urlstr, which the login button or onActivityResult sets just
 * before starting the task. LoginTask reads a pipe-separated reply. A leading "ok" means success:
 * its fields are saved through HttpUtils.saveLoginInfo, copied into the static Data holders and
 * returned to the caller as statestr "loginok". A reply of "0" opens an error dialog, and anything
 * else shows a network-failure toast. Other controls clear a field, show or hide wxLoginLayout, or
 * call MainActivity.login() and finish.
 */
package cn.calnorel.ltimao;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import http.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import publicdata.Data;

public class login extends Activity {
	/**
	 * Version name read through HttpUtils.getVersionName and appended to every login request;
	 * being static, it keeps its earlier value, empty at first, if that lookup throws.
	 */
	static String version = "";
	Button dlbutton1,dlbutton2;
	TextView dleditText1,dleditText2,wxLoginText,wxCancelText,backTitle;
	LinearLayout grLinearLayout2,grLinearLayout3;
	RelativeLayout wxLoginLayout;
	ImageView dlimageView1,dlimageView2;
	/**
	 * Folder for the saved avatar image; onCreate replaces this default with the app's files
	 * directory plus a trailing slash before any image can be written.
	 */
	String path = "/sdcard/myHead/";//sd路径
    /**
     * Encoded request body read by LoginTask.doInBackground; it must be assigned before each task
     * is executed.
     */
    String urlstr;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);    
		//设置通知栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.topbjcolor);
        }
        // On Lollipop and later, the translucent flag added just above is cleared again and the
        // bar is drawn transparent with the layout extending beneath it, so only KitKat to
        // pre-Lollipop keeps the translucent status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	         Window window=this.getWindow();
        	         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
        	         window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE       
        	                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);  
        	         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  
        	         window.setStatusBarColor(Color.TRANSPARENT); 
        	        
        	     } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
        	         getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
  	       }
        try {
			version=HttpUtils.getVersionName(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		path = this.getFilesDir().getPath()+"/";
        dleditText1=this.findViewById(R.id.dleditText1);
        dleditText2=this.findViewById(R.id.dleditText2);
        wxLoginText=this.findViewById(R.id.grTextView2);
        // This text and grLinearLayout2 share one action: call MainActivity.login() and finish
        // without calling setResult, so the caller gets RESULT_CANCELED.
        wxLoginText.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	MainActivity.login();
            	finish();
            }
        });
        grLinearLayout2=this.findViewById(R.id.grLinearLayout2);
        grLinearLayout2.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	MainActivity.login();
            	finish();
            }
        });
        wxCancelText=this.findViewById(R.id.grTextView3);
        wxCancelText.setOnClickListener(new OnClickListener(){
        	//关闭微信登录
            @Override
            public void onClick(View v) {
            	// wxLoginLayout is assigned further down in onCreate, so it is already set by the
            	// time any click reaches this listener.
            	wxLoginLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
        });
        grLinearLayout3=this.findViewById(R.id.grLinearLayout3);
        grLinearLayout3.setOnClickListener(new OnClickListener(){
        	//关闭微信登录
            @Override
            public void onClick(View v) {
            	wxLoginLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
        });
        wxLoginLayout=this.findViewById(R.id.wxlogin);
        // Fills the fields from the "config" preferences keys usernamex and passwordx; an empty
        // stored value leaves its field as the layout set it.
        SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
	    String dln = sp.getString("usernamex","");
	    String dlx = sp.getString("passwordx", "");
	    if(!dln.equals("")){
	    dleditText1.setText(dln);
	    }
	    if(!dlx.equals("")){
		    dleditText2.setText(dlx);
		    }
	    backTitle=this.findViewById(R.id.login_memu_title);
        backTitle.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
		    // The back title returns RESULT_OK with statestr "no", which the caller can tell apart
		    // from "loginok".
		    Intent intent = new Intent();
	        intent.putExtra("statestr","no");
	        setResult(RESULT_OK, intent);
		    finish();  
		    }
	    });
        dlbutton1=this.findViewById(R.id.dlbutton1);
        dlbutton1.setOnClickListener(new OnClickListener() { 
            @Override
            public void onClick(View v) { 
	          //如果输入框内容为空
	          if(dleditText1.getText().toString().trim().equals(""))
	           {//显示提示信息
	        	// Each validation message inflates the same toast layout, puts the text in its
	        	// error TextView and shows it centered for a short time.
	        	View toastRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message,null);
	            TextView cont = toastRoot.findViewById(R.id.error);
				cont.setText("  请输入帐号!");
				Toast mytoast = new Toast(getApplicationContext());
				mytoast.setGravity(Gravity.CENTER, 0, 0);
				mytoast.setDuration(Toast.LENGTH_SHORT);
				mytoast.setView(toastRoot);
				mytoast.show();		
	           }else if(dleditText1.getText().toString().trim().equals(Data.getzxname()))
		       {//显示提示信息
		        View toastRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message,null);
		        TextView cont = toastRoot.findViewById(R.id.error);
			    cont.setText("  抱歉，此账号不存在，请更换其他账号!");
				Toast mytoast = new Toast(getApplicationContext());
				mytoast.setGravity(Gravity.CENTER, 0, 0);
				mytoast.setDuration(Toast.LENGTH_SHORT);
				mytoast.setView(toastRoot);
				mytoast.show();		
		       }
	          else if(dleditText2.getText().toString().trim().equals(""))
	           {//显示提示信息
		        View toastRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message,null);
		        TextView cont = toastRoot.findViewById(R.id.error);
			    cont.setText("  请输入密码!");
				Toast mytoast = new Toast(getApplicationContext());
				mytoast.setGravity(Gravity.CENTER, 0, 0);
				mytoast.setDuration(Toast.LENGTH_SHORT);
				mytoast.setView(toastRoot);
				mytoast.show();		
	           }else{ 
	        	  // Trimmed fields are joined as account|password||version and then URL-encoded;
	        	  // for example account u1, password p1 and version 2.0 give u1|p1||2.0 before
	        	  // encoding.
	        	  urlstr=HttpUtils.toURLEncoded(dleditText1.getText().toString().trim()
	                       +"|"+dleditText2.getText().toString().trim()+"||"+version);          
	        	  // The target URL is the indexurl string resource followed directly by dlurl.
	        	  new LoginTask().execute(getString(R.string.indexurl)+getString(R.string.dlurl));
	          }   
            }    
        }); 
        dlbutton2=this.findViewById(R.id.dlbutton2);
        dlbutton2.setOnClickListener(new OnClickListener() { 
	          public void onClick(View v) {  
	        	  //开启微信登录通道
            	  wxLoginLayout.setVisibility(RelativeLayout.VISIBLE);
	          
	          }    
        });  
        dlimageView1=this.findViewById(R.id.dlimageView1);
        dlimageView1.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
		    // The two icons only clear their own field; the values stored in preferences stay as
		    // they were.
		    dleditText1.setText("");	        
		    }
	    });
        dlimageView2=this.findViewById(R.id.dlimageView2);
        dlimageView2.setOnClickListener(new OnClickListener() {
		    @Override
			public void onClick(View v) {
		    dleditText2.setText("");	        
		    }
	    });
	}
	/**
	 * Writes the bitmap as a JPEG at quality 100 to path + Data.getName() + ".jpg", creating the
	 * folder first. If the file cannot be opened, the error is only logged and nothing is written.
	 * It is called after Data.setName in onPostExecute, so the file takes the name of the account
	 * just entered.
	 */
	private void setPicToView(Bitmap mBitmap) {
		FileOutputStream b = null;
		File file = new File(path);
		file.mkdirs();// 创建文件夹

		String fileName = path + Data.getName()+".jpg";// 图片名字

		try {
			b = new FileOutputStream(fileName);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				// 关闭流
				if (b != null) {
					b.flush();
					b.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Handles a RESULT_OK result for request code 1 whose statestr starts with "reguser", laid out
	 * as reguser|account|password. The two values fill the fields and a login starts at once, with
	 * the same body format as the login button; for example "reguser|u1|p1" splits into reguser,
	 * u1 and p1.
	 */
	@Override
	 public void onActivityResult(int requestCode, int resultCode,
	   Intent data) {
	 super.onActivityResult(requestCode, resultCode, data);
	 if (requestCode == 1 && resultCode == RESULT_OK  && data.getStringExtra("statestr").indexOf("reguser")== 0){
	   String[] datas = data.getStringExtra("statestr").split("\\|");    
	   dleditText1.setText(datas[1]);
	   dleditText2.setText(datas[2]);
	   
	   urlstr=HttpUtils.toURLEncoded(dleditText1.getText().toString().trim()
          +"|"+dleditText2.getText().toString().trim()+"||"+version);          
	   new LoginTask().execute(getString(R.string.indexurl)+getString(R.string.dlurl));
     }
	}
	
	/**
	 * Runs one login POST: it shows a loading dialog first, sends the request on a background
	 * thread, then parses the reply back on the UI thread.
	 */
	class LoginTask extends AsyncTask<String, Void, String>
	{
	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        
	        // The dialog is stored in the static LoadingDialog.loadingdialog so that onPostExecute
	        // dismisses the same instance.
	        LoadingDialog.loadingdialog = new LoadingDialog(login.this);
	        LoadingDialog.loadingdialog.setMessage("正在登录...").show();
	    }
		@Override
		protected String doInBackground(String... params)
		{
			// Posts urlstr as the body to params[0] with charset UTF-8 and 30000 as the last
			// argument; the returned text is passed to onPostExecute.
			return HttpUtils.sentPostMethod(params[0],"UTF-8",urlstr,login.this,30000);
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The reply goes through Html.fromHtml and is later trimmed, so markup or surrounding
			// whitespace does not affect the prefix and equality tests.
			Spanned h = Html.fromHtml(result);
			LoadingDialog.loadingdialog.dismiss();
			
            // Only a reply that starts with "ok" or is exactly "0" is handled as a server answer;
            // any other text falls through to the network-failure toast.
            if(h.toString().trim().indexOf("ok")== 0||h.toString().trim().equals("0")){
	            if (h.toString().trim().equals("0")) {
				      CustomDialog.Builder builder = new CustomDialog.Builder(login.this);
				      builder.setTitle("登录错误").setMessage("登录不存在，返回重新输入哟!").setPositiveButton("知道啦",
				        new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dia,int which) {	          
						  dia.dismiss();
					    }
				      });
				      // dialog is the activity field declared at the end of the class, replaced
				      // each time a "0" reply arrives.
				      dialog = builder.create();
		    	      dialog.show(); 
		    	      
	                } else {
	                	   String stateres = h.toString().trim();
	                	   String userType = "";
	                	   String userName = "";
	                	   String photo = "";
	                	   String weixin = "";
	                	   String qq = "";
	                	   String userYn = "";
	                	   String email = "";
	                	   String jgtime = "";
	                	   String jgtimex = "";
	                	   String ordertim = "";
	                	   String shopid = "";
	                	   // A limit of -1 keeps trailing empty fields, so blank final fields do
	                	   // not shift the indexes read below. Fields read: 1 user type, 2 name, 3
	                	   // photo, 4 weixin, 5 qq, 6 email, 7 userYn, 8 avatar data or "1", 9
	                	   // jgtime, 10 jgtimex, 13 ordertim, 14 shopid; fields 11 and 12 are not
	                	   // read.
	                	   String[] data  = stateres.split("\\|", -1); 
	                       if(data[1] != null){
	                       	userType = data[1];
	                       }
	                       if(data[2] != null){
	                       	try {
	                       		// Fields 2 to 6 are URL-decoded as UTF-8; a decoding exception is
	                       		// only logged and that value stays an empty string.
	                       		userName = URLDecoder.decode(data[2], "UTF-8");
	   						} catch (UnsupportedEncodingException e) {
	   							e.printStackTrace();
	   						}
	                       }
	                       if(data[3] != null){
	                       	try {
	                       		photo = URLDecoder.decode(data[3], "UTF-8");
	   						} catch (UnsupportedEncodingException e) {
	   							e.printStackTrace();
	   						}
	                       }
	                       if(data[4] != null){
	                       	try {
	                       		weixin = URLDecoder.decode(data[4], "UTF-8");
	   						} catch (UnsupportedEncodingException e) {
	   							e.printStackTrace();
	   						}
	                       }
	                       if(data[5] != null){
	                       	try {
	                       		qq = URLDecoder.decode(data[5], "UTF-8");
	   						} catch (UnsupportedEncodingException e) {
	   							e.printStackTrace();
	   						}
	                       }
	                       if(data[6] != null){
	                       	try {
	                       		email = URLDecoder.decode(data[6], "UTF-8");
	   						} catch (UnsupportedEncodingException e) {
	   							e.printStackTrace();
	   						}
	                       }
	                       if(data[7] != null){
	                       	userYn = data[7];
	                       }
	                       if(data[9] != null){
	                       	jgtime = data[9];
	                       }
	                       if(data[10] != null){
	                       	jgtimex = data[10];
	                       }
	                       if(data[13] != null){
	                       	ordertim = data[13];
	                       }
	                       if(data[14] != null){
	                       	shopid = data[14];
	                       }
			   		       // Saves both entered fields and the parsed values, with login time as
			   		       // the current time in whole seconds, so 1700000123456 ms becomes
			   		       // "1700000123"; fields 9, 10, 13 and 14 are passed straight from the
			   		       // array.
			   		       HttpUtils.saveLoginInfo(login.this, dleditText1.getText().toString(),dleditText2.getText().toString(),userType,userName,photo,weixin,qq,email,userYn,String.valueOf(System.currentTimeMillis() / 1000),data[9],data[10],data[13],data[14]);	         
				   		   // The same values, including a login time computed again here, are also
				   		   // put into the static Data holder.
				   		   Data.setName(dleditText1.getText().toString());
				   	       Data.setPass(dleditText2.getText().toString());
				   	       Data.setlogintime(String.valueOf(System.currentTimeMillis() / 1000));
				   	       Data.setyhlx(userType);
				   	      Data.setyhname(userName);
				   	      Data.setyhphoto(photo);
				   	      Data.setyhweixin(weixin);
				   	      Data.setyhqq(qq);
				   	      Data.setyhemail(email);
				   	       Data.setyhyn(userYn);
				   	       Data.setjgtime(jgtime);
				   	       Data.setjgtimex(jgtimex);
				   	       Data.setordertim(ordertim);
				   	       Data.setshopid(shopid);
				   	       // When field 8 is "1" no image is decoded; any other value is turned
				   	       // into a bitmap by HttpUtils.base64ToBitmap and saved through
				   	       // setPicToView, whose file name uses the Data.setName value set above.
				   	       if(!data[8].equals("1")){
				   	    	Bitmap mp = HttpUtils.base64ToBitmap(data[8]);
				   	    	setPicToView(mp);
				   	       }
				   	    
			   		       // Success returns statestr "loginok" to the caller and closes this
			   		       // screen.
			   		       Intent in = new Intent();
			   		       in.putExtra("statestr","loginok");
	          			   setResult(RESULT_OK, in);
	          			   finish();  
	                }
            }else{
            	//显示提示信息
            	View toastRoot = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message,null);
            	TextView cont = toastRoot.findViewById(R.id.error);
            	cont.setText("  网络出错，登录失败，稍后再试!");
        		Toast mytoast = new Toast(getApplicationContext());
        		mytoast.setGravity(Gravity.CENTER, 0, 0);
        		mytoast.setDuration(Toast.LENGTH_SHORT);
        		mytoast.setView(toastRoot);
        		mytoast.show();		
            }
		}
	}

	/**
	 * Error dialog built in onPostExecute when the reply is "0".
	 */
	private CustomDialog dialog;

}
