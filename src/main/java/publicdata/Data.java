package publicdata;

import android.graphics.Bitmap;

/**
 * Process-wide mutable state held in static fields, so every caller shares one copy and it lasts
 * only as long as the process. There is no synchronization, so a write from one thread is not
 * guaranteed to be seen by another.
 */
public class Data {
	 /**
	  * Every String field starts non-null, so readers can compare or parse it without a null check
	  * until a setter stores null.
	  */
	 private static String Name = "none"; 
	 private static String Pass = ""; 
	 /**
	  * Flags and counters are kept as strings with "0" as the reset value, so callers must parse
	  * them and compare with equals rather than ==.
	  */
	 private static String yhlx = "0";
	 private static String yhname = "none";
	 private static String zxname = "";
	 private static String yhphoto = "";
	 private static String yhweixin = "";
	 private static String headimg = "";
	 /**
	  * The only field with no initial value: it stays null until setheadimgbmp is called, so
	  * readers must handle null.
	  */
	 private static Bitmap headimgbmp;
	 private static String yhqq = "";
	 private static String yhemail = "";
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
	  * Unlike the "0" defaults, these two start at "300" and "3600". Callers that parse them get
	  * numbers, with "3600" being twelve times "300".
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
    
    public static void setSubPageUrl(String url) {
    	subPageUrl = url;
    }
 
    public static String getName() {
        return Name;
    }
 
    public static void setName(String A) {
    	Name = A;
    }
    
    public static String getPass() {
        return Pass;
    }
 
    /**
     * Stores the value exactly as given, with no copying or checking. Any later write replaces it
     * for all callers.
     */
    public static void setPass(String A) {
    	Pass = A;
    }
    
    public static String getyhlx() {
        return yhlx;
    }
 
    public static void setyhlx(String A) {
    	yhlx = A;
    }
    
    public static String getyhname() {
        return yhname;
    }
 
    public static void setyhname(String A) {
    	yhname = A;
    }
    
    public static String getzxname() {
        return zxname;
    }
 
    public static void setzxname(String A) {
    	zxname = A;
    }
    
    public static String getyhphoto() {
        return yhphoto;
    }
 
    public static void setyhphoto(String A) {
    	yhphoto = A;
    }
    
    public static String getyhweixin() {
        return yhweixin;
    }
 
    public static void setyhweixin(String A) {
    	yhweixin = A;
    }
    
    public static String getheadimg() {
        return headimg;
    }
 
    public static void setheadimg(String A) {
    	headimg = A;
    }
    
    public static Bitmap getheadimgbmp() {
        return headimgbmp;
    }
 
    /**
     * Keeps a reference to the caller's Bitmap, not a copy, so recycling it elsewhere affects
     * every reader.
     */
    public static void setheadimgbmp(Bitmap A) {
    	headimgbmp = A;
    }
    
    public static String getyhqq() {
        return yhqq;
    }
 
    public static void setyhqq(String A) {
    	yhqq = A;
    }
    
    public static String getyhemail() {
        return yhemail;
    }
 
    public static void setyhemail(String A) {
    	yhemail = A;
    }
    
    public static String getyhyn() {
        return yhyn;
    }
 
    public static void setyhyn(String A) {
    	yhyn = A;
    }
    
    public static String getfb() {
        return fb;
    }
 
    public static void setfb(String A) {
    	fb = A;
    }
    
    public static String getrefresh() {
        return refresh;
    }
 
    public static void setrefresh(String A) {
    	refresh = A;
    }
    
    public static String getrefreshx() {
        return refreshx;
    }
 
    public static void setrefreshx(String A) {
    	refreshx = A;
    }
    
    public static String getrefreshy() {
        return refreshy;
    }
 
    public static void setrefreshy(String A) {
    	refreshy = A;
    }
    
    public static String getloginok() {
        return loginok;
    }
 
    public static void setloginok(String A) {
    	loginok = A;
    }
   
    public static String getlogintime() {
        return logintime;
    }
 
    public static void setlogintime(String A) {
    	logintime = A;
    }
    
    public static String getwebtime() {
        return webtime;
    }
 
    public static void setwebtime(String A) {
    	webtime = A;
    }
    
    public static String getcarttime() {
        return carttime;
    }
 
    public static void setcarttime(String A) {
    	carttime = A;
    }
    
    public static String getmetime() {
        return metime;
    }
 
    public static void setmetime(String A) {
    	metime = A;
    }
    
    public static String getmsgstr() {
        return msgstr;
    }
 
    public static void setmsgstr(String A) {
    	msgstr = A;
    }

    public static String getupstr() {
        return upstr;
    }
 
    public static void setupstr(String A) {
    	upstr = A;
    }
    
    public static String getordertim() {
        return ordertim;
    }
 
    public static void setordertim(String A) {
    	ordertim = A;
    }
  
    public static String getorderstr() {
        return orderstr;
    }
 
    public static void setorderstr(String A) {
    	orderstr = A;
    }
    
    public static String getshopid() {
        return shopid;
    }
 
    public static void setshopid(String A) {
    	shopid = A;
    }
    
    public static String getjgtime() {
        return jgtime;
    }
 
    public static void setjgtime(String A) {
    	jgtime = A;
    }
    
    public static String getjgtimex() {
        return jgtimex;
    }
 
    public static void setjgtimex(String A) {
    	jgtimex = A;
    }
}
