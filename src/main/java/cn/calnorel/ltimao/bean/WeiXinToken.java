/*
 * A read-only holder for a WeChat access-token reply that exposes only the token, the openid and
 * the error pair; errcode and expires_in stay 0 when never set.
 */
package cn.calnorel.ltimao.bean;

//微信 oauth2/access_token 返回的JSON，字段名与JSON一致
public class WeiXinToken {
    private String access_token;
    private int expires_in;
    private String refresh_token;
    private String openid;
    private String scope;
    private String unionid;
    private int errcode;
    private String errmsg;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
