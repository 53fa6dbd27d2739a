/*
 * Stand-in for the CPU control library's native calls (not available here): reads and writes the
 * kernel's files itself, under the folder that the system property sysfs.root names (default /sys).
 */
package com.obmedor.CpuMaster;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

public final class JNILIB {
	static final String CPUFREQ = "devices/system/cpu/cpu0/cpufreq/";

	static File file(String path) {
		return new File(System.getProperty("sysfs.root", "/sys"), path);
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(file(path).toPath())).trim();
	}

	private static int readInt(String path) {
		try {
			return Integer.parseInt(read(path));
		} catch (Exception e) {
			return -1;
		}
	}

	private static boolean write(String path, int value) {
		try (FileWriter writer = new FileWriter(file(path))) {
			writer.write(String.valueOf(value));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The CPU maximum in kHz; 0 when it can't be read. */
	public static int getMaxSet() {
		return Math.max(readInt(CPUFREQ + "scaling_max_freq"), 0);
	}

	/** The CPU minimum in kHz; 0 when it can't be read. */
	public static int getMinSet() {
		return Math.max(readInt(CPUFREQ + "scaling_min_freq"), 0);
	}

	public static boolean writeMax(int freq) {
		return write(CPUFREQ + "scaling_max_freq", freq);
	}

	public static boolean writeMin(int freq) {
		return write(CPUFREQ + "scaling_min_freq", freq);
	}

	/** The battery level in percent; -1 when it can't be read. */
	public static int getBatteryLevel() {
		return readInt("class/power_supply/battery/capacity");
	}
}
