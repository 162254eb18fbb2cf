package org.cydeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.cydeto.data.Download;
import org.cydeto.instellingen.Instelscherm;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Login, logout and download against the stand-in server, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends WithServer {

	/**
	 * This is the preference file that the settings screen and Screens.setting write, so the
	 * values the app stored can be read back here.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("org.cydeto_preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void rightLoginStoresTheUserDownloadsLanguagesAndOpensHome() {
		Start start = Screens.login("anna", "kievit");
		assertEquals("OK", prefs().getString("loginsuccessKey", ""));
		assertEquals("11", prefs().getString("userid_key", ""));
		assertEquals("Anna Visser", prefs().getString("fullname_key", ""));
		assertEquals(64, prefs().getString("password_key", "").length());
		assertEquals(2, Screens.count("cydeto", "select * from tbltaal"));
		assertTrue(start.isFinishing());
		Screens.next(start, Home.class);
	}

	@Test
	public void aTestDeviceAlsoWritesItsLogToTheDailyFile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The test creates an empty cydeto.testdevice file in the app's folder before login;
		// afterwards exactly one log file must exist, and it must mention the languages URL.
		assertTrue(new File(F.getCydetoDir(app) + "cydeto.testdevice").createNewFile());
		Screens.next(Screens.login("anna", "kievit"), Home.class);
		File[] logs = new File(F.getDir(app, "log")).listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("thisUrl : " + Constants.URL_download_talen));
	}

	@Test
	public void wrongLoginShowsLoginFailedAndStays() {
		Start start = Screens.login("anna", "wrong");
		// The default "x" tells a stored empty string from an absent key: a refused login writes
		// "", while the offline case must write nothing at all.
		assertEquals("", prefs().getString("loginsuccessKey", "x"));
		assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void offlineLoginOnlyToasts() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app must not reach the server, so only a toast shows and no
		// screen opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		Start start = Screens.login("anna", "kievit");
		assertEquals("No connection", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("loginsuccessKey"));
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void loggedInStartGoesToHomeAtOnce() {
		Screens.login("anna", "kievit");
		// Once loginsuccessKey says OK, a fresh Start finishes at once and starts Home.
		Start again = Screens.open(Start.class, new Intent());
		assertTrue(again.isFinishing());
		Screens.next(again, Home.class);
	}

	@Test
	public void logoutFromSettingsBlanksTheLogin() {
		Screens.login("anna", "kievit");
		Instelscherm settings = Screens.open(Instelscherm.class, new Intent());
		Preference logout = settings.findPreference("logout_key");
		// The listener is called directly, as a click on the preference would call it.
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		Screens.next(settings, Logout.class);
		assertEquals("", prefs().getString("loginsuccessKey", "x"));
		assertEquals("", prefs().getString("username_key", "x"));
		assertEquals("", prefs().getString("password_key", "x"));
		assertFalse(Screens.open(Start.class, new Intent()).isFinishing());
	}

	@Test
	public void downloadFillsEveryTableInTheChosenLanguage() {
		Download download = Screens.next(Screens.next(Screens.login("anna", "kievit"), Home.class), Download.class);
		Spinner talen = download.findViewById(R.id.spTalen);
		assertEquals(2, talen.getCount());
		talen.setSelection(1);
		Screens.download(download);
		ArrayList<String> fouten = shadowOf(download).getResultIntent().getStringArrayListExtra("fouten");
		// fouten holds one entry per list that failed, so an empty list means every endpoint
		// answered.
		assertEquals(new ArrayList<String>(), fouten);
		assertEquals(4, Screens.count("cydeto", "select * from tbltelpost"));
		assertEquals(8, Screens.count("cydeto", "select * from tblsoort"));
		assertEquals(27, Screens.count("cydeto", "select * from tbltelpostsoort"));
		assertEquals(2, Screens.count("cydeto", "select * from tbltaal"));
		assertEquals(51, Screens.count("cydeto", "select * from tblcodes where taalid = 2"));
		assertEquals(3, Screens.count("cydeto", "select * from extra_vragen"));
		assertEquals(2, Screens.count("cydeto", "select * from extra_antwoorden"));
		assertEquals(3, Screens.count("cydeto", "select * from tbllocations"));
		assertEquals(2, Screens.count("cydeto", "select * from tblheight"));
		assertEquals(6, Screens.count("cydeto", "select * from tblprotocolinfo"));
		assertEquals(3, Screens.count("cydeto", "select * from tblprotocolspecies"));
		// Species and post texts arrive in the chosen language.
		assertEquals("Buizerd", Screens.value("cydeto", "select soortnaam from tblsoort where soortid = 1"));
		assertEquals("Noord", Screens.value("cydeto", "select r1 from tbltelpost where telpostid = 1"));
	}

	/** Restarts the stand-in on a copy of its data with one file replaced by text, or left out when text is null. */
	private void serveChangedData(String name, String text) throws Exception {
		// The old server must stop first, because the new one binds the same port.
		server.stop();
		String data = System.getProperty("cydeto.stub.data");
		File dir = Files.createTempDirectory("standin").toFile();
		for (File f : new File(data).listFiles())
			if (!f.getName().equals(name))
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		if (text != null)
			Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
		// The property only steers this one start; restoring it in finally keeps later starts on
		// the normal data, even when start throws.
		System.setProperty("cydeto.stub.data", dir.getPath());
		try {
			// The new server goes into the field, so WithServer's @After stops it.
			server = StandInServer.start();
		} finally {
			System.setProperty("cydeto.stub.data", data);
		}
	}

	@Test
	public void downloadStoresMoreThanFiveHundredPosts() throws Exception {
		JSONArray rows = new JSONArray();
		// Builds 600 rows in the shape of the sites file, so the download must store more than 500
		// posts.
		for (int i = 1; i <= 600; i++)
			rows.put(new JSONObject().put("telpostid", i).put("telpostnaam", "Post " + i).put("r1", "").put("r2", "")
					.put("typetelpost", 1).put("protocolid", 1));
		serveChangedData("sites.json", new JSONObject().put("rows", rows).toString());
		Download download = Screens.loginAndDownload();
		assertEquals(new ArrayList<String>(), shadowOf(download).getResultIntent().getStringArrayListExtra("fouten"));
		assertEquals(600, Screens.count("cydeto", "select * from tbltelpost"));
	}

	@Test
	public void aFailedListIsNamedUnderFoutenAndTheOthersStillCome() throws Exception {
		serveChangedData("site_heights.json", null);
		Download download = Screens.loginAndDownload();
		ArrayList<String> fouten = shadowOf(download).getResultIntent().getStringArrayListExtra("fouten");
		assertEquals(1, fouten.size());
		assertTrue(fouten.get(0), fouten.get(0).startsWith("Heights: "));
		assertEquals(8, Screens.count("cydeto", "select * from tblsoort"));
		assertEquals(0, Screens.count("cydeto", "select * from tblheight"));
	}

	@Test
	public void aFailedSpeciesListIsNamedAndStoresNoBlankSpecies() throws Exception {
		serveChangedData("species.json", null);
		Download download = Screens.loginAndDownload();
		ArrayList<String> fouten = shadowOf(download).getResultIntent().getStringArrayListExtra("fouten");
		assertEquals(1, fouten.size());
		assertTrue(fouten.get(0), fouten.get(0).startsWith("Species: "));
		// A failed species list must not leave rows whose soortid is null or empty.
		assertEquals(0, Screens.count("cydeto", "select * from tblsoort where ifnull(soortid, '') = ''"));
	}

	@Test
	public void downloadWithAStoredPasswordTheServerRefusesLogsOut() {
		Home home = Screens.next(Screens.login("anna", "kievit"), Home.class);
		prefs().edit().putString("password_key", "stale").commit();
		Download download = Screens.next(home, Download.class);
		Screens.idleUntil(() -> "Invalid login".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the Download button stays disabled and the screen opens Logout, which
		// blanks the login.
		assertFalse(download.findViewById(R.id.btDownload).isEnabled());
		Screens.next(download, Logout.class);
		assertEquals("", prefs().getString("loginsuccessKey", "x"));
	}
}
