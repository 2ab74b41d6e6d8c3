package com.zentatec.ngx.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zentatec.ngx.search.SKAddress;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

/**
 * Utility class containing various methods
 * 
 * 
 */
public final class SKLibUtils {

	private SKLibUtils() {

	}

	private static final String TAG = "ZentatecDemoUtils";

	/*
	 * get address in one line
	 */
	public static String getAddressInOneLine(SKAddress address) {
		// Null address gives null; an address with every part empty gives an empty string.
		String newAddress = null;

		if (address != null) {
			String street = address.getStreet();
			String number = address.getNumber();
			String city = address.getCity();
			String state = address.getState();
			String country = address.getCountryName();

			// Parts are joined with a comma and no space, in street, number, city, state, country
			// order, e.g. street "Main" and city "Town" give "Main,Town".
			StringBuilder paramBuild = new StringBuilder();
			if (street != null && !street.equals("")) {
				paramBuild.append(street);
				paramBuild.append(",");
			}
			if (number != null && !number.equals("")) {
				paramBuild.append(number);
				paramBuild.append(",");
			}
			if (city != null && !city.equals("")) {
				paramBuild.append(city);
				paramBuild.append(",");
			}
			if (state != null && !state.equals("")) {
				paramBuild.append(state);
				paramBuild.append(",");
			}
			if (country != null && !country.equals("")) {
				paramBuild.append(country);
				paramBuild.append(",");
			}
			newAddress = paramBuild.toString();
			if (newAddress.endsWith(","))
				newAddress = newAddress.substring(0, newAddress.length() - 1);

		}
		return newAddress;
	}

	/**
	 * Gets the number of cores available in this device, across all processors
	 * 
	 * @return The number of cores, or 1 if failed to get result
	 */
	private static int getNumberOfCores() {
		// Any failure, including a null result from listFiles on an unreadable directory, falls
		// back to 1 core.
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new FileFilter() {

				// The pattern allows a single digit only, so at most ten cores (cpu0 to cpu9) are
				// counted.
				public boolean accept(File pathname) {
					// Check if filename is "cpu", followed by a single digit
					// number
					if (Pattern.matches("cpu[0-9]", pathname.getName())) {
						return true;
					}
					return false;
				}

			});

			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/**
	 * 
	 * @return -used for picking up the proxy settings from the device by reading the http.proxyHost and http.proxyPort system properties.
	 */
	public static String getProxy() {
		String proxy = null;
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");

		// An empty host counts as no proxy, and the method returns null; a missing or empty port
		// defaults to 80.
		if (host != null && !host.equals("")) {

			if (port != null && !port.equals("")) {
				SKLogging.writeLog(TAG, "found proxy: " + host + ":" + port, SKLogging.LOG_DEBUG);
				proxy = host + ":" + port;
			} else {
				SKLogging.writeLog(TAG, "found proxy: " + host + ":80", SKLogging.LOG_DEBUG);
				proxy = host + ":80";
			}

		} else {
			SKLogging.writeLog(TAG, "found NO proxy", SKLogging.LOG_DEBUG);
		}

		return proxy;

	}

	/**
	 * @return -used for determining the type of device:<br>
	 * 
	 *         -1-> undetermined<br>
	 *         1-> HIGH<br>
	 *         2-> MEDIUM<br>
	 *         3-> LOW<br>
	 * 
	 */
	public static byte getStyleDetailForDevice() {
		float freq = 0;
		byte type = -1;

		// In MHz, or -1 when the file cannot be read; -1 passes the "<= 850" and "<= 1000" tests,
		// so such devices come out LOW with one core and MEDIUM with several.
		int cpuMaxFreq = readCPUDeviceInfo();

		int cpuCore = getNumberOfCores();

		// Model lists are checked before frequency, so a listed model wins over its clock. With
		// one core the result is always LOW or MEDIUM.
		if (cpuCore == 1) {
			if (isLowDeviceFamily() || cpuMaxFreq <= 850) {

				SKLogging.writeLog(TAG, " DEVICE TYPE LOW", SKLogging.LOG_DEBUG);
				type = 3;

			} else if (isMediumDeviceFamily() || cpuMaxFreq > 850) {
				SKLogging.writeLog(TAG, "DEVICE TYPE  MEDIUM", SKLogging.LOG_DEBUG);
				type = 2;

			}

		} else if (cpuCore >= 2) {
			// With several cores, 1512 MHz and a model on no list give HIGH; 1000 MHz gives
			// MEDIUM.
			if (isMediumDeviceFamily() || cpuMaxFreq <= 1000) {
				SKLogging.writeLog(TAG, "DEVICE TYPE  MEDIUM", SKLogging.LOG_DEBUG);
				type = 2;
			} else if (isHighDeviceFamily() || cpuMaxFreq > 1000) {
				SKLogging.writeLog(TAG, "DEVICE TYPE  HIGH", SKLogging.LOG_DEBUG);
				type = 1;
			}

		} else {

			// Reached only when no cpuN entries were counted; the current clock is used instead of
			// the maximum.
			freq = readCPURealTimeInfo();

			if (freq <= 800) {
				SKLogging.writeLog(TAG, "DEVICE TYPE  LOW", SKLogging.LOG_DEBUG);
				type = 3;

			} else if (freq <= 1000) {
				SKLogging.writeLog(TAG, "DEVICE TYPE  MEDIUM", SKLogging.LOG_DEBUG);
				type = 2;
			} else if (freq > 1000) {
				SKLogging.writeLog(TAG, "DEVICE TYPE  HIGH", SKLogging.LOG_DEBUG);
				type = 1;
			}

		}

		SKLogging.writeLog(TAG, "Return calculated device type " + type, SKLogging.LOG_DEBUG);

		return type;

	}

	/**
	 * 
	 * @param context
	 * @return true if the Do not keep activities option from Development settings is ON, otherwise false
	 */
	public static boolean isDestroyActivitySettingOn(Context context) {
		boolean destroyActivitiesActivated = false;

		// if the destroy activities setting is activated...
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0) {

			destroyActivitiesActivated = true;
		}
		return destroyActivitiesActivated;
	}

	/**
	 * LOW devices list
	 */
	private static final String[] LOW_DEVICES = { "NOOKcolor", "HTC One V", "ST26i", "ST21i" };

	/**
	 * HIGH devices list
	 */
	private static final String[] HIGH_DEVICES = { "Nexus 7", "Galaxy Nexus", "GT-I9300", "GT-P3113", "GT-P3113" };

	/**
	 * MEDIUM devices list
	 */
	private static final String[] MEDIUM_DEVICES = { "BNTV250", "BNTV250A", "Kindle Fire", "KFOT", "HTC Desire C" };

	/*
	 * Function that determines if the device is part of the HIGH_DEVICES
	 */
	private static boolean isHighDeviceFamily() {
		boolean highDeviceFamily = false;
		for (String deviceMake : HIGH_DEVICES) {
			// Build.MODEL must equal an entry exactly, including case and spaces.
			if (Build.MODEL.equals(deviceMake)) {
				highDeviceFamily = true;
				break;
			}
		}
		return highDeviceFamily;
	}

	/*
	 * Function that determines if the device is part of the LOW_DEVICES
	 */
	private static boolean isLowDeviceFamily() {
		boolean lowDeviceFamily = false;
		for (String deviceMake : LOW_DEVICES) {
			if (Build.MODEL.equals(deviceMake)) {
				lowDeviceFamily = true;
				break;
			}
		}
		return lowDeviceFamily;
	}

	/*
	 * Function that determines if the device is part of the MEDIUM_DEVICES
	 */
	private static boolean isMediumDeviceFamily() {

		boolean mediumDeviceFamily = false;
		for (String deviceMake : MEDIUM_DEVICES) {
			if (Build.MODEL.equals(deviceMake)) {
				mediumDeviceFamily = true;
				break;
			}
		}
		return mediumDeviceFamily;
	}

	/**
	 * reads info about CPU based on max core frequency 
	 * cpuinfo_max_freq -> Hardware limit of maximum CPU frequency, in KHz.
	 * @return
	 */
	private static int readCPUDeviceInfo() {
		int frequency = -1;
		RandomAccessFile reader = null;

		try {
			reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			String load = null;

			while ((load = reader.readLine()) != null) {

				// get the frequency
				if (Integer.parseInt(load) > 0) {
					// The file holds kHz, so 1500000 becomes 1500 MHz; the largest positive value
					// across lines is kept.
					int tmpFreq = Integer.parseInt(load) / 1000;

					if (tmpFreq > frequency) {
						frequency = tmpFreq;
					}
				}

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SKLogging.writeLog(TAG, " File is not found  /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", SKLogging.LOG_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return frequency;

	}

	/**
	 * reads real time info about CPU based on scaling_cur_freq
	 * scaling_cur_freq -> Frequency that the CPU is running at currently
	 * @return
	 */
	private static float readCPURealTimeInfo() {
		ProcessBuilder cmd;
		String result = "";

		String[] filesToRead = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq" };
		Process process = null;
		try {
			// Reads the file by running cat as a separate process; an IOException leaves result
			// empty and the method returns 0.
			cmd = new ProcessBuilder(filesToRead);

			process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		float freq = 0;

		if (!result.equals("")) {
			// Only the first line is parsed. The value is in kHz, so 998400 becomes 998.4 MHz.
			result = result.substring(0, result.indexOf('\n'));
			if (!result.equals("")) {
				freq = Float.parseFloat(result);
			}

		}

		return freq / 1000;

	}

	/** Method used to replace comma-below diacritics with their cedilla forms
	 * 
	 * @param string
	 * @return
	 */

	public static String replaceUnicodes(String string) {

		// Only these four letters are changed; a null string is not accepted.
		return string.replace("ț", "ţ").replace("Ț", "Ţ").replace("Ș", "Ş").replace("ș", "ş");
	}
}
