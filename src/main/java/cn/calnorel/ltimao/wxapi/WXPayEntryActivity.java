package cn.calnorel.ltimao.wxapi;

//微信支付回调：与登录、分享同一处理
public class WXPayEntryActivity extends WXEntryActivity {
}
