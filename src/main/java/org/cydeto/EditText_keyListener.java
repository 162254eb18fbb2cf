/*
 * A clearable text field that passes each key event to a single registered KeyImeChange listener
 * before the input method handles it.
 */
package org.cydeto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.droidparts.widget.ClearableEditText;

public class EditText_keyListener extends ClearableEditText {
	private KeyImeChange keyImeChangeListener;

	public EditText_keyListener(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public interface KeyImeChange {
		public void onKeyIme(int keyCode, KeyEvent event);
	}

	public void setKeyImeChangeListener(KeyImeChange listener) {
		keyImeChangeListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyImeChangeListener != null) {
			keyImeChangeListener.onKeyIme(keyCode, event);
		}
		// Returning false lets normal key handling go on after the listener has run.
		return false;
	}
}
