/*
 * Holds values shared across the whole process as static fields, each read and written through a
 * matching static getter and setter with no logic between them. Every value except the bitmap is a
 * String, so callers compare against text such as "0" or parse numbers themselves. Nothing here
 * saves the values, so each field starts from its initializer below whenever the class is loaded.
 * Because all the state is static, a setter called from anywhere changes what every later getter
 * call returns.
 */
package publicdata;

import android.graphics.Bitmap;

public class Data {
	 /**
	  * Name and yhname start as "none" rather than empty. A check for an unset value must
	  * therefore compare these two with "none", and the other fields with "" or "0".
	  */
	 private static String Name = "none"; 
	 private static String Pass = ""; 
	 private static String yhlx = "0";
	 private static String yhname = "none";
	 private static String zxname = "";
	 private static String yhphoto = "";
	 private static String yhweixin = "";
	 private static String headimg = "";
	 /**
	  * This field has no initializer, so getheadimgbmp returns null until setheadimgbmp is called.
	  */
	 private static Bitmap headimgbmp;
	 private static String yhqq = "";
	 private static String yhemail = "";
	 /**
	  * The fields from yhyn to shopid all start as the text "0". A caller that parses one of them,
	  * for example with Integer.parseInt, gets 0 before any setter runs.
	  */
	 private static String yhyn = "0";
	 private static String fb = "0";
	 private static String refresh = "0";
	 private static String refreshx = "0";
	 private static String refreshy = "0";
	 private static String loginok = "0";
	 private static String logintime = "0";
	 private static String webtime = "0";
	 private static String carttime = "0";
	 private static String metime = "0";
	 private static String msgstr = "0";
	 private static String upstr = "0";
	 private static String ordertim = "0";
	 private static String orderstr = "0";
	 private static String shopid = "0";
	 private static String subPageUrl = "";
	 /**
	  * These two are the only fields with non-zero numeric defaults, "300" and "3600". They stay
	  * strings, so parsing and any unit are left to the caller.
	  */
	 private static String jgtime = "300";
	 private static String jgtimex = "3600";

	/**
	 * The page URL that Sparezi opens, set just before it starts. It starts empty
	 * rather than "0".
	 */
	public static String getSubPageUrl() {
        return subPageUrl;
    }
    
    /**
     * Stores the argument as given. Passing null makes later getSubPageUrl calls return null
     * instead of the initial empty string.
     */
    public static void setSubPageUrl(String url) {
    	subPageUrl = url;
    }
 
    public static String getName() {
        return Name;
    }
 
    public static void setName(String value) {
    	Name = value;
    }
    
    public static String getPass() {
        return Pass;
    }
 
    /**
     * Kept in memory as a plain String for as long as the class stays loaded, and returned
     * unchanged by getPass.
     */
    public static void setPass(String value) {
    	Pass = value;
    }
    
    public static String getyhlx() {
        return yhlx;
    }
 
    public static void setyhlx(String value) {
    	yhlx = value;
    }
    
    public static String getyhname() {
        return yhname;
    }
 
    public static void setyhname(String value) {
    	yhname = value;
    }
    
    public static String getzxname() {
        return zxname;
    }
 
    public static void setzxname(String value) {
    	zxname = value;
    }
    
    public static String getyhphoto() {
        return yhphoto;
    }
 
    public static void setyhphoto(String value) {
    	yhphoto = value;
    }
    
    public static String getyhweixin() {
        return yhweixin;
    }
 
    public static void setyhweixin(String value) {
    	yhweixin = value;
    }
    
    public static String getheadimg() {
        return headimg;
    }
 
    public static void setheadimg(String value) {
    	headimg = value;
    }
    
    public static Bitmap getheadimgbmp() {
        return headimgbmp;
    }
 
    /**
     * Keeps the caller's reference itself. Later getheadimgbmp calls return that same Bitmap
     * object and see any change made to it.
     */
    public static void setheadimgbmp(Bitmap value) {
    	headimgbmp = value;
    }
    
    public static String getyhqq() {
        return yhqq;
    }
 
    public static void setyhqq(String value) {
    	yhqq = value;
    }
    
    public static String getyhemail() {
        return yhemail;
    }
 
    public static void setyhemail(String value) {
    	yhemail = value;
    }
    
    public static String getyhyn() {
        return yhyn;
    }
 
    public static void setyhyn(String value) {
    	yhyn = value;
    }
    
    public static String getfb() {
        return fb;
    }
 
    public static void setfb(String value) {
    	fb = value;
    }
    
    public static String getrefresh() {
        return refresh;
    }
 
    /**
     * Like every setter here, this accepts any string without checking it. A non-numeric value
     * only shows up when some caller parses it.
     */
    public static void setrefresh(String value) {
    	refresh = value;
    }
    
    public static String getrefreshx() {
        return refreshx;
    }
 
    public static void setrefreshx(String value) {
    	refreshx = value;
    }
    
    public static String getrefreshy() {
        return refreshy;
    }
 
    public static void setrefreshy(String value) {
    	refreshy = value;
    }
    
    public static String getloginok() {
        return loginok;
    }
 
    public static void setloginok(String value) {
    	loginok = value;
    }
   
    public static String getlogintime() {
        return logintime;
    }
 
    public static void setlogintime(String value) {
    	logintime = value;
    }
    
    public static String getwebtime() {
        return webtime;
    }
 
    public static void setwebtime(String value) {
    	webtime = value;
    }
    
    public static String getcarttime() {
        return carttime;
    }
 
    public static void setcarttime(String value) {
    	carttime = value;
    }
    
    public static String getmetime() {
        return metime;
    }
 
    public static void setmetime(String value) {
    	metime = value;
    }
    
    public static String getmsgstr() {
        return msgstr;
    }
 
    public static void setmsgstr(String value) {
    	msgstr = value;
    }

    public static String getupstr() {
        return upstr;
    }
 
    public static void setupstr(String value) {
    	upstr = value;
    }
    
    public static String getordertim() {
        return ordertim;
    }
 
    public static void setordertim(String value) {
    	ordertim = value;
    }
  
    public static String getorderstr() {
        return orderstr;
    }
 
    public static void setorderstr(String value) {
    	orderstr = value;
    }
    
    public static String getshopid() {
        return shopid;
    }
 
    public static void setshopid(String value) {
    	shopid = value;
    }
    
    public static String getjgtime() {
        return jgtime;
    }
 
    /**
     * Replaces the "300" default for the rest of the run, and nothing in this class restores it.
     */
    public static void setjgtime(String value) {
    	jgtime = value;
    }
    
    public static String getjgtimex() {
        return jgtimex;
    }
 
    /**
     * Replaces the "3600" default in the same way.
     */
    public static void setjgtimex(String value) {
    	jgtimex = value;
    }
}
