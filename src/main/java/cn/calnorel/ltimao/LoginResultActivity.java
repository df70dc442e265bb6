/*
 * Activity that finishes at once, returning RESULT_OK with a "statestr" extra of "login" to the
 * activity that started it.
 */
package cn.calnorel.ltimao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginResultActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
        intent.putExtra("statestr","login");
        setResult(RESULT_OK, intent);
		finish();

	}
}
