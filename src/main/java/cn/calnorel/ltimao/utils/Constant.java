/*
 * Holds the WeChat credentials; WXEntryActivity passes WECHAT_APPID to WXAPIFactory.createWXAPI.
 */
package cn.calnorel.ltimao.utils;

public class Constant {
    //占位值，不是真实的微信 AppID/AppSecret，发布前换成自己在微信开放平台申请的
    public static final String WECHAT_APPID = "wx0000000000000000";
    public static final String WECHAT_SECRET = "00000000000000000000000000000000";
}
