/*
 * Gathers device facts for the engine's Java side: hardware model, OS release, telephony
 * identifiers and network type, Wi-Fi MAC address, CPU model and serial from /proc/cpuinfo, memory
 * figures from /proc/meminfo, and screen size and orientation. The queries are static, and those
 * needing a Context read the static mContext that the constructor sets. The constructor takes a
 * snapshot of most results into instance fields, which the getters read back. System service
 * lookups throw unchecked when a service is absent; the telephony, Wi-Fi and screen-size queries
 * catch that and fall back to null, -1, an empty string or a zero point.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class Cocos2dxDeviceInfo
{
	/**
	 * Codes returned by getScreenOrientation; that method only ever produces HOME_RIGHT for
	 * landscape or HOME_DOWN.
	 */
	public static final int SCREEN_ORIENTATION_HOME_OVER = 1;
	public static final int SCREEN_ORIENTATION_HOME_RIGHT = 3;
	public static final int SCREEN_ORIENTATION_HOME_LEFT = 2;
	public static final int SCREEN_ORIENTATION_HOME_DOWN = 0;
	public static final int SCREEN_ORIENTATION_UNKNOWN = -1;	
	/**
	 * Codes returned by getCellNetworkType; each mapped constant has the same number as its
	 * TelephonyManager network type (LTE is 13 on both sides), plus 0 for unmapped types and -1
	 * for a failed lookup.
	 */
	public static final int cellnetwork_type_gprs = 1;
	public static final int cellnetwork_type_hsdpa = 8;
	public static final int cellnetwork_type_hsupa = 9;
	public static final int cellnetwork_type_hspa = 10;
	public static final int cellnetwork_type_hspap = 15;
	public static final int cellnetwork_type_edge = 2;
	public static final int cellnetwork_type_umts = 3;
	public static final int cellnetwork_type_evdo_0 = 5;
	public static final int cellnetwork_type_evdo_a = 6;
	public static final int cellnetwork_type_evdo_b = 12;
	public static final int cellnetwork_type_lte = 13;
	public static final int cellnetwork_type_1xrtt = 7;
	public static final int cellnetwork_type_ehrpd = 14;
	public static final int cellnetwork_type_iden = 11;
	public static final int cellnetwork_type_cdma = 4;
	public static final int cellnetwork_type_unknown = 0;
	public static final int cellnetwork_type_error = -1;
	/**
	 * Static, so every instance shares the last Context passed to a constructor; it stays null
	 * until the first construction.
	 */
	private static Context mContext = null;
	/**
	 * Snapshot of the device facts taken once in the constructor; a field holds null or an empty
	 * string where its lookup failed.
	 */
	private String mName;
	private String mModel;
	private String mSystemName;
	private String mSystemVersion;
	private String mSerial;
	private String mMacAddress;
	private String mWifiMacAddress;
	private String mSimCountryCode;
	private String mSimSerial;
	private String mCpuSerial;
	private String mcpuModel;
	
	public Cocos2dxDeviceInfo(Context context){
		// Assigned before any lookup because the telephony, Wi-Fi and MAC queries below reach the
		// system services through this static field.
		mContext = context;
		// Name and model both come from Build.MODEL.
		setmName(getDeviceModel());
		setmModel(getDeviceModel());
		setmSerial(getDeviceSerial());
		setMacAddress(getMacAddress(mContext));
		setmWifiMacAddress(getWifiMacaddress());
		setmSimCountryCode(getSimCountrycode());
		setmSimSerial(getSimSerial());
		setmCpuSerial(getCpuSerial());
		setMcpuModel(getCpuModel());
		setmSystemName("Android");
		setmSystemVersion(getSystemVersion());
	}

	public static final int getCellNetworkType(){
		// This stays -1 only when the lookup throws. Any type without a case reports unknown (0).
		int result = cellnetwork_type_error;
		int celltype = -1;
		try {
			// getTelephonyManager throws unchecked if mContext is null or the service is missing,
			// and the catch below turns that into -1. Example: an LTE connection gives
			// NETWORK_TYPE_LTE, which the switch maps to 13.
			celltype = getTelephonyManager().getNetworkType();
			switch(celltype){
			case (TelephonyManager.NETWORK_TYPE_GPRS):
				result = cellnetwork_type_gprs;
				break;
			case (TelephonyManager.NETWORK_TYPE_EDGE):
				result = cellnetwork_type_edge;
				break;
			case (TelephonyManager.NETWORK_TYPE_UMTS):
				result = cellnetwork_type_umts;
				break;
			case (TelephonyManager.NETWORK_TYPE_CDMA):
				result = cellnetwork_type_cdma;
				break;
			case (TelephonyManager.NETWORK_TYPE_EVDO_0):
				result = cellnetwork_type_evdo_0;
				break;
			case (TelephonyManager.NETWORK_TYPE_EVDO_A):
				result = cellnetwork_type_evdo_a;
				break;
			case (TelephonyManager.NETWORK_TYPE_1xRTT):
				result = cellnetwork_type_1xrtt;
				break;
			case (TelephonyManager.NETWORK_TYPE_HSDPA):
				result = cellnetwork_type_hsdpa;
				break;
			case (TelephonyManager.NETWORK_TYPE_HSUPA):
				result = cellnetwork_type_hsupa;
				break;
			case (TelephonyManager.NETWORK_TYPE_HSPA):
				result = cellnetwork_type_hspa;
				break;
			case (TelephonyManager.NETWORK_TYPE_IDEN):
				result = cellnetwork_type_iden;
				break;
			case (TelephonyManager.NETWORK_TYPE_EVDO_B):
				result = cellnetwork_type_evdo_b;
				break;
			case (TelephonyManager.NETWORK_TYPE_LTE):
				result = cellnetwork_type_lte;
				break;
			case (TelephonyManager.NETWORK_TYPE_EHRPD):
				result = cellnetwork_type_ehrpd;
				break;
			case (TelephonyManager.NETWORK_TYPE_HSPAP):
				result = cellnetwork_type_hspap;
				break;
			default:
				result = cellnetwork_type_unknown;
				break;
			}
		} catch (Exception e) {
			System.out.println("java get cell network type fail!");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Runs cat on /proc/cpuinfo and returns the trimmed text after the first colon of the first
	 * line containing Processor (case-sensitive); "Processor : ARMv7 rev 1 (v7l)" yields "ARMv7
	 * rev 1 (v7l)". Returns null if no line matches or the command fails.
	 */
	public static final String getCpuModel(){
		String result = null;
		LineNumberReader rd = null;
		InputStreamReader isr = null;
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			isr = new InputStreamReader(process.getInputStream());
			rd = new LineNumberReader(isr);
			String info = null;
			while((info = rd.readLine()) != null){
				if(info.indexOf("Processor") >= 0){
					// If the line has no colon, indexOf gives -1, so startIndex is 0 and the whole
					// trimmed line is returned.
					int startIndex = info.indexOf(":") + 1;
					result = info.substring(startIndex, info.length()).trim();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closes the outer reader before the wrapped stream; a failure closing either is
			// logged and leaves the result unchanged.
			try {
				if(rd != null){
					rd.close();
				}
				if(isr != null){
					isr.close();
				}
			} catch (Exception e) {
				System.out.println("java get cpu reader stream close exception!");
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Same scan as getCpuModel but for the first line containing Serial; "Serial : 1234" yields
	 * "1234", and no match gives null.
	 */
	public static String getCpuSerial(){
		String result = null;
		LineNumberReader rd = null;
		InputStreamReader isr = null;
		try {
			Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			isr = new InputStreamReader(process.getInputStream());
			rd = new LineNumberReader(isr);
			String info = null;
			while((info = rd.readLine()) != null){
				if(info.indexOf("Serial") >= 0){
					int startIndex = info.indexOf(":") + 1;
					result = info.substring(startIndex, info.length()).trim();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(rd != null){
					rd.close();
				}
				if(isr != null){
					isr.close();
				}
			} catch (Exception e) {
				System.out.println("java get cpu reader stream close exception!");
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static final String getDeviceModel(){
		return Build.MODEL;
	}
	
	public static final String getDeviceName(){
		return "";
	}
	
	/**
	 * Returns the telephony device id, or null when the manager is unavailable or the call throws;
	 * the catch also covers a null mContext.
	 */
	public static final String getDeviceSerial(){
		String result = null;
		try {
			result = getTelephonyManager().getDeviceId();
		} catch (Exception e) {
			System.out.println("java get device id fail!");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the telephony software version; any failure yields null.
	 */
	public static final String getDeviceSoftwareVersoin(){
		String result = null;
		try {
			result = getTelephonyManager().getDeviceSoftwareVersion();
		} catch (Exception e) {
			System.out.println("java get sim card country code fail!");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Models whose name starts with MI in any letter case get the telephony device id concatenated
	 * with the DeviceUuidFactory value, using the passed context; all other models get
	 * getWifiMacaddress, which reads mContext. The first branch has no catch, so an exception
	 * there reaches the caller.
	 */
	public static final String getMacAddress(Context context){
		String result = "";
		if (Build.MODEL.toUpperCase().startsWith("MI".toUpperCase())){
			TelephonyManager info = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);		
			DeviceUuidFactory factory = new DeviceUuidFactory(context);
			result = info.getDeviceId() + factory.getDeviceUuid();
		}else{
			result = getWifiMacaddress();
		}
		return result;
	}
	
	/**
	 * Returns the MemFree figure from /proc/meminfo as the number before the unit, or -1 when the
	 * file can't be read or has no such line. The loop does not break, so if several lines contain
	 * MemFree, the last one wins.
	 */
	public static final long getMemoryFree(){
		long result = -1;
		BufferedReader br = null;
		FileReader fileReader = null;
		try {
			fileReader = new FileReader("/proc/meminfo");
			br = new BufferedReader(fileReader,8192);
			String mem = null;
			while ((mem = br.readLine()) != null) {
				if(mem.indexOf("MemFree") >= 0){
					int startIndex = mem.indexOf(":") + 1;
					String valueWithK = mem.substring(startIndex, mem.length()).trim();
					// Example: "MemFree:   123456 kB" becomes "123456 kB" after the colon and
					// trim, then splits on whitespace and parses to 123456. Only IOException is
					// caught, so a non-numeric value throws NumberFormatException to the caller.
					result = Long.parseLong(valueWithK.split("\\s+")[0]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(br != null){
					br.close();
				}
				if(fileReader != null){
					fileReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Same parsing as getMemoryFree, applied to the MemTotal line; returns -1 when the file is
	 * unread or the line is absent.
	 */
	public static final long getMemorySize(){
		long result = -1;
		BufferedReader br = null;
		FileReader fileReader = null;
		try {
			fileReader = new FileReader("/proc/meminfo");
			br = new BufferedReader(fileReader,8192);
			String line = null;
			while((line = br.readLine()) != null){
				if(line.indexOf("MemTotal") >= 0){
					int startIndex = line.indexOf(":") + 1;
					String valueWithK = line.substring(startIndex, line.length()).trim();
					result = Long.parseLong(valueWithK.split("\\s+")[0]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(br != null){
					br.close();
				}
				if(fileReader != null){
					fileReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the SIM's country ISO code as the telephony manager reports it, or null on any
	 * failure.
	 */
	public static final String getSimCountrycode(){
		String result = null;
		try {
			result = getTelephonyManager().getSimCountryIso();
		} catch (Exception e) {
			System.out.println("java get sim card country code fail!");
			e.printStackTrace();
		}
		return result;
	}
	
	public static final int getScreenOrientation(){
		// Anything other than landscape is reported as home-down
		int result = SCREEN_ORIENTATION_HOME_DOWN;
		// Reads mContext directly with no catch, so calling this before any instance is
		// constructed throws NullPointerException.
		Configuration conf = mContext.getResources().getConfiguration();
		if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE){
			result = SCREEN_ORIENTATION_HOME_RIGHT;
		}else if(conf.orientation == Configuration.ORIENTATION_PORTRAIT){
			result = SCREEN_ORIENTATION_HOME_DOWN;
		}
		return result;
	}
	
	/**
	 * Returns the width and height in pixels of the default display, read from its DisplayMetrics;
	 * any exception, including a missing window service or a null mContext, yields (0,0).
	 */
	public static final Point getScreensize(){
		Point wh;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			wh = new Point(dm.widthPixels,dm.heightPixels);
		} catch (Exception e) {
			e.printStackTrace();
			wh = new Point(0,0);
		}
		return wh;
	}
	
	/**
	 * Returns the country ISO code of the registered network, or null on failure.
	 */
	public static final String getNetCountrycode(){
		String result = null;
		try {
			result = getTelephonyManager().getNetworkCountryIso();
		} catch (Exception e) {
			System.out.println("java get sim card country code fail!");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike the other telephony queries, a failure here prints only the exception's text, not its
	 * stack trace; the result is then null.
	 */
	public static final String getSimSerial(){
		String result = null;
		try {
			result = getTelephonyManager().getSimSerialNumber();
		} catch (Exception e) {
			System.out.println("java get sim serial fail!");
			System.out.println(e.toString());
		}
		return result;
	}
	
	public static final String getSystemVersion(){
		String result = "";
		// Example: release 4.4.2 on SDK level 19 gives "4.4.2(19)".
		result = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
		return result;
	}
	
	/**
	 * Casts the telephony service from mContext. A null service becomes an Exception that
	 * sneakyThrow rethrows without wrapping, so callers see it unchecked and must catch Exception
	 * themselves; a null mContext reaches callers by the same path as a NullPointerException.
	 */
	private static TelephonyManager getTelephonyManager(){
		try {
			TelephonyManager tM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tM != null){
				return tM;
			}else{
				throw new Exception("Get TelephoneyManager fail!");
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Returns the MAC address from the current connection info; if anything throws, including a
	 * missing Wi-Fi service, the initial empty result is returned.
	 */
	public static final String getWifiMacaddress(){
		String result = "";
		try {
			WifiManager wifi = getWifiManager();
			if(wifi == null){
				throw new Exception("get WifiManager fail!");
			}else{
				boolean wifiState = wifi.isWifiEnabled();
				if(wifiState){
					result = wifi.getConnectionInfo().getMacAddress();
				}else{
					// When Wi-Fi is off, it is switched on just long enough to read the connection
					// info and then switched off again. If the read throws, the switch-off is not
					// reached.
					wifi.setWifiEnabled(true);
					result = wifi.getConnectionInfo().getMacAddress();
					wifi.setWifiEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same pattern as getTelephonyManager, applied to the Wi-Fi service.
	 */
	private static WifiManager getWifiManager(){
		try {
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if(wifi != null){
				return wifi;
			} else {
				throw new Exception("get WifiManager fail!");
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Public and without a catch of its own, so callers such as getScreensize must handle the
	 * unchecked exception raised for a null service or a null mContext.
	 */
	public static final WindowManager getWindowManager(){
		try {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			if(wm != null){
				return wm;
			}else{
				throw new Exception("get WindowManager fail!");
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The getters return the snapshot taken in the constructor and do not query the device again.
	 */
	public String getMcpuModel() {
		return mcpuModel;
	}

	public String getmCpuSerial() {
		return mCpuSerial;
	}

	public String getmModel() {
		return mModel;
	}

	public String getmName() {
		return mName;
	}

	public String getmSerial() {
		return mSerial;
	}

	public String getmSimCountryCode() {
		return mSimCountryCode;
	}

	public String getmSimSerial() {
		return mSimSerial;
	}

	public String getmSystemName() {
		return mSystemName;
	}

	public String getmSystemVersion() {
		return mSystemVersion;
	}

	public String getmWifiMacAddress() {
		return mWifiMacAddress;
	}

	/**
	 * The setters only replace the stored snapshot and have no effect on the static queries, which
	 * always read the device afresh.
	 */
	public void setMacAddress(String mMacAddress) {
		this.mMacAddress = mMacAddress;
	}

	public void setMcpuModel(String mcpuModel) {
		this.mcpuModel = mcpuModel;
	}

	public void setmCpuSerial(String mCpuSerial) {
		this.mCpuSerial = mCpuSerial;
	}

	public void setmModel(String mModel) {
		this.mModel = mModel;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public void setmSerial(String mSerial) {
		this.mSerial = mSerial;
	}

	public void setmSimCountryCode(String mSimCountryCode) {
		this.mSimCountryCode = mSimCountryCode;
	}

	public void setmSimSerial(String mSimSerial) {
		this.mSimSerial = mSimSerial;
	}

	public void setmSystemName(String mSystemName) {
		this.mSystemName = mSystemName;
	}

	public void setmSystemVersion(String mSystemVersion) {
		this.mSystemVersion = mSystemVersion;
	}

	public void setmWifiMacAddress(String mWifiMacAddress) {
		this.mWifiMacAddress = mWifiMacAddress;
	}

	// Rethrows a checked exception unchanged, without declaring or wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original Throwable, checked or
		// not, is thrown as it is. The declared RuntimeException return type only lets callers
		// write "throw sneakyThrow(e)" so the compiler sees that path end.
		throw (T) thrown;
	}
}
