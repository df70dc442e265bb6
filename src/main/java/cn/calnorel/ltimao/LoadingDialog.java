/*
 * Shows a loading dialog from dialog_loading with one message line that touches outside it cannot
 * cancel; setMessage returns the dialog for chaining, and the public static loadingdialog field
 * can hold one shared instance.
 */
package cn.calnorel.ltimao;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

//加载中提示框
public class LoadingDialog extends Dialog {

	public static LoadingDialog loadingdialog;

	private TextView msgText;

	public LoadingDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		setContentView(R.layout.dialog_loading);
		setCanceledOnTouchOutside(false);
		msgText = findViewById(R.id.loading_msg);
	}

	public LoadingDialog setMessage(String message) {
		msgText.setText(message);
		return this;
	}
}
