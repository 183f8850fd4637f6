/*
 * Hides or shows the soft keyboard through InputMethodManager and silently swallows any exception.
 */
package com.mirivik.contractor.sync;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
	
	public static void hideKeyboard(Activity activity){
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				// Needs the focused view's window token. With nothing focused, getCurrentFocus
				// returns null and the exception is swallowed.
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}catch (Exception e) {
		}
	}
	
	public static void showKeyboard(Context context,View view){
		if(view==null)
			return;
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view,0);
		}catch (Exception e) {
		}
	}
}
