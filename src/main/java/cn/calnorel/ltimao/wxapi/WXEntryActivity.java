/*
 * Receives WeChat SDK callbacks, turns each response into a WeiXin event on the default EventBus
 * and then closes itself. onCreate and onNewIntent both hand the incoming intent to the same
 * IWXAPI, so a callback that reaches an instance already running is handled too. Requests coming
 * from WeChat are accepted and ignored.
 */
package cn.calnorel.ltimao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.calnorel.ltimao.bean.WeiXin;
import cn.calnorel.ltimao.utils.Constant;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

//微信登录、分享、支付回调
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APPID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() pointing at the newest callback for any later reader.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only the auth response carries a code; share and pay send an empty one. Any other type
		// posts nothing but still finishes the activity.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {//登录
			EventBus.getDefault().post(new WeiXin(1, resp.errCode, ((SendAuth.Resp) resp).code));
		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {//分享
			EventBus.getDefault().post(new WeiXin(2, resp.errCode, ""));
		} else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {//支付
			EventBus.getDefault().post(new WeiXin(3, resp.errCode, ""));
		}
		finish();
	}
}
