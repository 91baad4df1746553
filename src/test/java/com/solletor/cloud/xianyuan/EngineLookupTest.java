/*
 * Tests how the engine's Java side reads the phone: network changes and type, opening a browser,
 * device details, the device id used as MAC address and locale details. Each test first sets
 * Robolectric shadows of the system services to known values. It then calls the app or engine code
 * and compares what comes back, or what was logged under "game".
 */
package com.solletor.cloud.xianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxDeviceInfo;
import org.cocos2dx.lib.Cocos2dxLocaleInfo;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class EngineLookupTest extends AppTest {

	/**
	 * A connected, available NetworkInfo of the given type and subtype, built by the shadow
	 * factory without any real connection.
	 */
	private static NetworkInfo network(int type, int subtype) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
	}

	/**
	 * The active network is set before the broadcast, so it is current when the receiver runs.
	 * Idling the main looper delivers the queued broadcast before connect returns, so the log can
	 * be read right after.
	 */
	private void connect(NetworkInfo network) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkReceiverReportsEachChangeOnce() throws Exception {
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0);
		NetworkInfo lte = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		// Wi-Fi is already active at launch, so the first connect(wifi) below is no change.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		launch();

		connect(wifi);
		connect(lte);
		connect(lte);
		connect(null);
		connect(lte);

		String change = "com.solletor.cloud.NetworkChangeReceiver.nativeNetworkChange(0, 13)";
		// Traced: wifi matches the start and is not reported; the first lte gives (0, 13), which
		// are TYPE_MOBILE and NETWORK_TYPE_LTE; the repeated lte is not reported. The null network
		// logs no change line, yet the lte after it is reported again.
		assertEquals(List.of(change, change),
				gameLog().stream().filter(line -> line.contains("nativeNetworkChange")).toList());
	}

	@Test
	public void gameHelpersAnswerTheEngine() throws Exception {
		GameActivity game = launch().get();
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
		// get_network gives the active network's type, and -1 when there is none.
		assertEquals(ConnectivityManager.TYPE_WIFI, GameActivity.get_network());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(-1, GameActivity.get_network());

		GameActivity.openBrowser("https://example.com/news");
		// openBrowser starts its VIEW intent through the launched game, so that activity's shadow
		// holds it as the next started activity.
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());

		assertTrue(GameActivity.saveDataToRom());
	}

	@Test
	public void deviceInfoReadsThePhone() throws Exception {
		ShadowBuild.setModel("Pixel 8");
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSimCountryIso("cn");
		shadowOf(telephony).setNetworkCountryIso("us");
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

		Cocos2dxDeviceInfo device = new Cocos2dxDeviceInfo(app);

		assertEquals("Pixel 8", device.getmModel());
		// The suffix is fixed at 35, so this holds only when the tests run at SDK level 35.
		assertEquals(Build.VERSION.RELEASE + "(35)", device.getmSystemVersion());
		assertEquals("cn", device.getmSimCountryCode());
		// The SIM and network countries are set to different values above, so this shows
		// getNetCountrycode reads the network country.
		assertEquals("us", Cocos2dxDeviceInfo.getNetCountrycode());
		assertEquals(Cocos2dxDeviceInfo.cellnetwork_type_lte, Cocos2dxDeviceInfo.getCellNetworkType());
		assertEquals("02:11:22:33:44:55", device.getmWifiMacAddress());
		// Compared with the host's own /proc/meminfo: the regex strips every non-digit, so
		// "MemTotal:  16314084 kB" gives 16314084.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).stream()
				.filter(line -> line.startsWith("MemTotal:")).findFirst().get();
		assertEquals(Long.parseLong(memTotal.replaceAll("\\D", "")), Cocos2dxDeviceInfo.getMemorySize());
		assertTrue(Cocos2dxDeviceInfo.getMemoryFree() > 0);
		// The same static call answers differently after each setQualifiers, so the orientation is
		// read live and not kept.
		RuntimeEnvironment.setQualifiers("port");
		assertEquals(Cocos2dxDeviceInfo.SCREEN_ORIENTATION_HOME_DOWN, Cocos2dxDeviceInfo.getScreenOrientation());
		RuntimeEnvironment.setQualifiers("land");
		assertEquals(Cocos2dxDeviceInfo.SCREEN_ORIENTATION_HOME_RIGHT, Cocos2dxDeviceInfo.getScreenOrientation());
	}

	@Test
	public void miPhonesUseTheDeviceIdAndAKeptUuidAsMacAddress() {
		ShadowBuild.setModel("MI 8");
		// getDeviceId needs READ_PHONE_STATE, so the permission is granted before the id is set.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");

		String mac = Cocos2dxDeviceInfo.getMacAddress(app);

		// The device id is followed directly by a UUID string. The second call must give the same
		// string, so the UUID part is not drawn anew on each call.
		assertTrue(mac, mac.matches("860000000000001[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(mac, Cocos2dxDeviceInfo.getMacAddress(app));
	}

	@Test
	public void localeInfoDescribesTheDefaultLocale() {
		Locale.setDefault(Locale.GERMANY);

		// The info is taken when the object is built, so a new Cocos2dxLocaleInfo is made after
		// each setDefault.
		Cocos2dxLocaleInfo locale = new Cocos2dxLocaleInfo();

		assertEquals("Deutschland", locale.getCountry());
		assertEquals("Deutsch", locale.getLanguage());
		// Names come out in the locale's own language, not in English.
		assertEquals("Deutsch (Deutschland)", locale.getDisplayName());
		assertEquals("EUR", locale.getCurrencyCode());
		assertEquals("€", locale.getCurrencySymbol());
		// A language alone, or a region such as Antarctica, has no currency.
		Locale.setDefault(new Locale("de"));
		assertEquals("", new Cocos2dxLocaleInfo().getCurrencyCode());
		Locale.setDefault(new Locale("", "AQ"));
		assertEquals("", new Cocos2dxLocaleInfo().getCurrencySymbol());
	}
}
