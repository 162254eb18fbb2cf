package org.cydeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Opens the launcher activity the manifest names (MAIN/LAUNCHER), as a device would, and prints
 * what its screen shows. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithServer {

	/** With -Dlogin=USER:PASSWORD it also logs in on the screen and prints the screen that opens. */
	@Test
	public void launcherShowsLoginScreen() throws Exception {
		Activity start = launch();
		assertEquals(Start.class, start.getClass());
		assertNotNull(start.findViewById(R.id.editText1));
		assertNotNull(start.findViewById(R.id.editText2));
		assertEquals("Login", ((TextView) start.findViewById(R.id.btLogin)).getText().toString());
		print(start);
		String login = System.getProperty("login");
		if (login != null) {
			((EditText) start.findViewById(R.id.editText1)).setText(login.split(":", 2)[0]);
			((EditText) start.findViewById(R.id.editText2)).setText(login.split(":", 2)[1]);
			start.findViewById(R.id.btLogin).performClick();
			print(Screens.next(start, Home.class));
		}
	}

	/** The activity the launcher intent resolves to, created, started and resumed. */
	static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.cydeto");
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, launcher).setup().get();
	}

	/** Prints the title and every visible text on the screen. */
	static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle());
		print(a.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String text = tv.getText().toString();
			if (text.isEmpty() && tv.getHint() != null)
				text = "[" + tv.getHint() + "]";
			if (!text.isEmpty())
				System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
