/*
 * Robolectric tests for small Unity-facing utilities, all run with a Unity host activity started.
 * They cover a saved device id with its fallbacks, a three-letter language code, a locale taken
 * from the network country, and a share call that starts a chooser around a PNG send.
 */
package com.caltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.caltatro.instagramplugin.SharePlugin;
import com.caltatro.util.DeviceInfo;
import com.caltatro.util.LocaleDetector;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class UtilPluginsTest {
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		// DeviceInfo and LocaleDetector take no context argument, so each test needs this host
		// started first.
		activity = Host.startUnity().get();
	}

	@Test
	public void deviceIdIsSavedAndFallsBackToAndroidId() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The first id read is saved, so a later change of the telephony id does not change the
		// result.
		shadowOf(telephony).setDeviceId("356938035643809");
		String id = DeviceInfo.GetUUID();
		assertEquals("356938035643809", id);
		shadowOf(telephony).setDeviceId("changed");
		assertEquals(id, DeviceInfo.GetUUID());

		// Clearing the preferences file drops the saved id. With no telephony id either, the next
		// call falls back to ANDROID_ID.
		activity.getSharedPreferences("device_id.xml", 0).edit().clear().commit();
		shadowOf(telephony).setDeviceId(null);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", DeviceInfo.GetUUID());
	}

	@Test
	public void deviceIdWithoutPhoneStateOrAndroidIdFallsBackToARandomId() {
		// With phone state denied and this particular ANDROID_ID rejected, GetUUID still returns a
		// non-null id different from it.
		shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String id = DeviceInfo.GetUUID();
		assertNotNull(id);
		assertNotEquals("9774d56d682e549c", id);
	}

	@Test
	public void languageIsThreeLettersAndLocaleIsTheNetworkCountry() {
		Locale.setDefault(Locale.FRANCE);
		// The default locale's three-letter code is used, so France gives "fra".
		assertEquals("fra", LocaleDetector.GetLanguage());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
		// GetLocale reports the network country ISO rather than the default locale's country.
		assertEquals("in", LocaleDetector.GetLocale());
	}

	@Test
	public void shareStartsAChooserAroundAPngSend() {
		// The file need not exist. The stream extra is just the file URI built from its path.
		File png = new File(activity.getFilesDir(), "shot.png");
		SharePlugin.InstagramShareImage(UnityPlayer.currentActivity, png.getPath());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
