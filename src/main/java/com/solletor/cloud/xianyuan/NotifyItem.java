/*
 * Holds one reminder and its binary record. writeTo and readFrom use the same field order: int id,
 * string title, string text, int repeat count, 8-byte nextTime, int interval, string sound path,
 * with ints and strings encoded by StreamUtils. startTime is not part of the record;
 * ReminderManager sets it to the alarm time so isDue can match the firing alarm, and uses
 * computeNextTime and consumeRepeat to schedule and count down repeats.
 */
package com.solletor.cloud.xianyuan;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public final class NotifyItem {
	private int id = 0;
	private String title = "";
	private String text = "";

	private int repeatCount = 0;
	private long nextTime = 0L;
	private int interval = 0;

	private String soundPath = "";

	/**
	 * Lives only in memory: a freshly loaded item has 0 until scheduleNext sets it.
	 */
	private long startTime = 0L;
	
	/**
	 * Returns false for a null stream or on any exception, in which case part of the record may
	 * already be written.
	 */
	public final boolean writeTo(OutputStream output){
		boolean ret = false;
		try {
			if(output != null)
			{
				StreamUtils.writeInt(output, id);
				StreamUtils.writeString(output, title);
				StreamUtils.writeString(output, text);
				StreamUtils.writeInt(output, repeatCount);
				// 8-byte little-endian time value
				output.write(new byte[] { (byte) (nextTime >> 0),
						(byte) (nextTime >> 8), (byte) (nextTime >> 16),
						(byte) (nextTime >> 24), (byte) (nextTime >> 32),
						(byte) (nextTime >> 40), (byte) (nextTime >> 48),
						(byte) (nextTime >> 56) });
				StreamUtils.writeInt(output, interval);
				StreamUtils.writeString(output, soundPath);
				ret = true;
			}				
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Missing bytes read as defaults: an int as 0, nextTime as 0 when fewer than 8 bytes remain,
	 * and a string as null, which also happens for an empty string since its length is 0.
	 */
	public final boolean readFrom(InputStream input) {
		boolean ret = false;
		try {
			if(input != null)
			{
				id = StreamUtils.readInt(input);
				title = StreamUtils.readString(input);
				text = StreamUtils.readString(input);
				repeatCount = StreamUtils.readInt(input);
				// 8-byte little-endian time value
				long time = 0L;
				if (input.available() >= 8) {
					byte[] data = new byte[8];
					input.read(data);
					time = ((long) (data[7] & 0xff) << 56)
							| ((long) (data[6] & 0xff) << 48)
							| ((long) (data[5] & 0xff) << 40)
							| ((long) (data[4] & 0xff) << 32)
							| ((long) (data[3] & 0xff) << 24)
							| ((long) (data[2] & 0xff) << 16)
							| ((long) (data[1] & 0xff) << 8)
							| ((long) (data[0] & 0xff) << 0);
				}
				nextTime = time;
				interval = StreamUtils.readInt(input);
				soundPath = StreamUtils.readString(input);
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public final int getId() {
		return id;
	}

	/**
	 * True when timeNow lies within 100000 ms of startTime on either side: start 5000000 and now
	 * 5060000 give 60000, so the item is due.
	 */
	public final boolean isDue(long timeNow) {
		long difference = timeNow - startTime;

		Log.d("Notify", "des num: " + difference);
		Log.d("Notify", "current time:  " + timeNow);
		Log.d("Notify", "start times:  " + startTime);

		if (difference >= 0 && difference <= 100000)
			return true;
		if (difference <= 0 && difference >= -100000)
			return true;

		return false;
	}

	public final String getTitle() {
		return title;
	}

	public final void setNextTime(long newNextTime) {
		nextTime = newNextTime;
	}

	public final String getText() {
		return text;
	}

	public final void setStartTime(long newStartTime) {
		startTime = newStartTime;
	}

	public final int getInterval() {
		return interval;
	}

	public final String getSoundPath() {
		return soundPath;
	}

	/**
	 * Counts down first, so a count of 1 becomes 0 and returns true, meaning no repeats remain.
	 */
	public final boolean consumeRepeat() {
		--this.repeatCount;
		Log.d("Notify", "repeat times: " + repeatCount);
		return this.repeatCount <= 0;
	}

	/**
	 * Returns 0 to mean drop the item. A future nextTime is returned as is. A past nextTime gives
	 * the first time after now on its own schedule: now 1000, nextTime 700 and interval 200 give
	 * 1000 + 200 - 300 % 200 = 1100. Without a positive interval, the result is timeNow.
	 */
	public final long computeNextTime(long timeNow) {
		if (repeatCount > 0) {
			if (nextTime >= timeNow) {
				return nextTime;
			}
			if (interval > 0) {
				return timeNow + interval - (timeNow - nextTime) % interval;
			}
		} else {
			return 0L;
		}
		return timeNow;
	}
}
