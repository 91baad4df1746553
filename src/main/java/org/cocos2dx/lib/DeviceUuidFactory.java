/*
 * Works out the id once per object, in the constructor: a stored preference wins; otherwise one is
 * derived and stored. getDeviceUuid only returns that field.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A device UUID made once, from Settings.Secure.ANDROID_ID or at random where there is none, and
 * kept in the app's shared preferences, so every call and every start gives the same value.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_uuid";
	private final String deviceUuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// nameUUIDFromBytes hashes the id into a name-based UUID, so one ANDROID_ID always
			// gives one value. A null or empty id falls back to a random UUID, which stays stable
			// only through the stored copy.
			UUID uuid = androidId != null && androidId.length() > 0
					? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
					: UUID.randomUUID();
			id = uuid.toString();
			// commit writes synchronously, so the id is on disk before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		deviceUuid = id;
	}

	public String getDeviceUuid() {
		return deviceUuid;
	}
}
