/*
 * Shows the signed-in user's name, WeChat, QQ and email from Data and returns a statestr to the
 * caller: refreshok on back, logoutok after logout. Logout resets the session fields in Data, then
 * removes the login keys from the config preferences before finishing.
 */
package cn.calnorel.ltimao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import publicdata.Data;

//个人中心
public class ZiMe extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zime);
		((TextView) findViewById(R.id.zime_name)).setText(Data.getyhname());
		((TextView) findViewById(R.id.zime_weixin)).setText(Data.getyhweixin());
		((TextView) findViewById(R.id.zime_qq)).setText(Data.getyhqq());
		((TextView) findViewById(R.id.zime_email)).setText(Data.getyhemail());
		findViewById(R.id.zime_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back("refreshok");
			}
		});
		findViewById(R.id.zime_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}

	//退出登录：清除内存和SP中的登录信息(保留 usernamex/passwordx 供登录页填写)
	private void logout() {
		// These are the same signed-out values the session starts with: "none" names, "0" flags
		// and empty strings.
		Data.setName("none");
		Data.setPass("");
		Data.setloginok("0");
		Data.setyhname("none");
		Data.setyhlx("0");
		Data.setheadimgbmp(null);
		Data.setheadimg("");
		Data.setyhphoto("");
		Data.setyhweixin("");
		Data.setyhqq("");
		Data.setyhemail("");
		Data.setordertim("0");
		Data.setorderstr("0");
		Data.setshopid("0");
		// bmp holds the avatar that HttpUtils.saveLogimg writes, so removing it drops the stored
		// picture as well.
		SharedPreferences.Editor edit = getSharedPreferences("config", MODE_PRIVATE).edit();
		String[] keys = {"username", "password", "yhlx", "yhname", "yhphoto", "yhweixin", "yhqq", "yhemail", "yhyn",
				"logintime", "jgtime", "jgtimex", "ordertimer", "shopid", "bmp"};
		for (String key : keys) {
			edit.remove(key);
		}
		// commit() writes synchronously, so the keys are gone before back() finishes and the
		// caller reacts to logoutok.
		edit.commit();
		back("logoutok");
	}

	private void back(String state) {
		Intent intent = new Intent();
		intent.putExtra("statestr", state);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		back("refreshok");
	}
}
