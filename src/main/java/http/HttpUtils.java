/*
 * Static helpers shared across the app. They cover package version lookup and dotted-version
 * comparison, URL encoding and a blocking form POST that reports failure as "404". They also read
 * the signing certificate's SHA1, save login data and the avatar to the config preferences, cut
 * text between markers, read assets and convert between Bitmap and Base64. Several helpers turn
 * exceptions into a fixed fallback ("", "404" or null). The version getters declare theirs
 * instead, and compareVersion lets a non-numeric segment's NumberFormatException through.
 */
package http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class HttpUtils {

	//当前版本名
	public static String getVersionName(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	//当前版本号
	public static int getVersionCode(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	//按点分段逐段比较版本号，a 较新时返回正数
	public static int compareVersion(String a, String b) {
		// A missing segment counts as 0, so "1.2" equals "1.2.0". Example: for "1.10" against
		// "1.9", the second segment gives 10 - 9 = 1, so a is newer. The result is the first
		// non-zero difference, not just its sign.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	//UTF-8 URL编码
	public static String toURLEncoded(String str) {
		// Null and empty input both give "", so callers can append the result without a null
		// check.
		if (str == null || str.equals("")) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	//POST提交，返回内容，出错返回"404"
	public static String sentPostMethod(String url, String encode, String body, Context context, int timeout) {
		// encode is used both for the body bytes and to decode the reply. timeout is in
		// milliseconds and applies separately to connecting and to each read.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write((body == null ? "" : body).getBytes(encode));
			os.close();
			// Any status other than 200, other 2xx codes included, reports "404", the same as a
			// network failure, so callers cannot tell the causes apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "404";
			}
			return new String(readAll(conn.getInputStream()), encode);
		} catch (Exception e) {
			return "404";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}

	//签名证书SHA1，形如 AB:CD:...，取不到返回""
	public static String getCertificateSHA1Fingerprint(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = info.signatures;
			if (signs == null || signs.length == 0) {
				return "";
			}
			// Only the first signature is hashed. Each byte is masked to 0..255 before %02X, so -1
			// prints FF rather than a sign-extended value. The 20 digest bytes give 20 hex pairs
			// joined by 19 colons.
			byte[] sha1 = MessageDigest.getInstance("SHA1").digest(signs[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sha1.length; i++) {
				if (i > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02X", sha1[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	//保存登录信息到SP(config)
	public static void saveLoginInfo(Context context, String username, String password, String yhlx, String yhname, String yhphoto,
			String yhweixin, String yhqq, String yhemail, String yhyn, String logintime, String jgtime, String jgtimex,
			String ordertimer, String shopid) {
		// username and password are also copied to usernamex and passwordx. ZiMe's logout removes
		// the first pair but not the second.
		SharedPreferences.Editor edit = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
		edit.putString("username", username);
		edit.putString("password", password);
		edit.putString("usernamex", username);
		edit.putString("passwordx", password);
		edit.putString("yhlx", yhlx);
		edit.putString("yhname", yhname);
		edit.putString("yhphoto", yhphoto);
		edit.putString("yhweixin", yhweixin);
		edit.putString("yhqq", yhqq);
		edit.putString("yhemail", yhemail);
		edit.putString("yhyn", yhyn);
		edit.putString("logintime", logintime);
		edit.putString("jgtime", jgtime);
		edit.putString("jgtimex", jgtimex);
		edit.putString("ordertimer", ordertimer);
		edit.putString("shopid", shopid);
		edit.commit();
	}

	//取 start 与其后第一个 end 之间的内容，找不到返回""
	public static String getstr(String str, String start, String end) {
		if (str == null) {
			return "";
		}
		// Example: getstr("a[b]c[d]", "[", "]") finds "[" at index 1, starts at 2, finds the first
		// "]" after it at 3 and returns "b"; later pairs are ignored. An empty end yields "".
		int i = str.indexOf(start);
		if (i < 0) {
			return "";
		}
		i += start.length();
		int j = str.indexOf(end, i);
		if (j < 0) {
			return "";
		}
		return str.substring(i, j);
	}

	//读取assets文本
	public static String initAssets(String fileName, Context context) {
		try {
			return new String(readAll(context.getAssets().open(fileName)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static Bitmap base64ToBitmap(String base64Data) {
		try {
			// Bad Base64 throws IllegalArgumentException, which is caught here. Bytes that are not
			// an image make decodeByteArray return null, so callers see null either way.
			byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	//头像存到SP(config)的bmp
	public static void saveLogimg(Context context, Bitmap bitmap) {
		SharedPreferences.Editor edit = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
		// A null bitmap stores "" under bmp rather than removing the key.
		edit.putString("bmp", bitmapToBase64(bitmap));
		edit.commit();
	}
}
