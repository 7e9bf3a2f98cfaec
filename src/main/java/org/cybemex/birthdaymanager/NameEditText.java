/*
 * An edit text that drops its focus when the back key is released before the soft keyboard handles
 * it, then passes the event on unchanged.
 */
package org.cybemex.birthdaymanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class NameEditText extends EditText {

	public NameEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			this.clearFocus();  
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
}
