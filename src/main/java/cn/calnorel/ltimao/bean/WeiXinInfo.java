/*
 * A read-only holder for a WeChat user profile. It has no setters or constructor arguments, so
 * values arrive only when something writes the private fields directly; any field never written
 * stays null.
 */
package cn.calnorel.ltimao.bean;

//微信 sns/userinfo 返回的JSON，字段名与JSON一致
public class WeiXinInfo {
    private String openid;
    private String nickname;
    private String province;
    private String city;
    private String headimgurl;
    private String unionid;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }
}
