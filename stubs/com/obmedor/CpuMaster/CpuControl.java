/*
 * Stand-in for the CPU control library (not available here): works on the kernel's cpufreq files
 * through JNILIB.
 */
package com.obmedor.CpuMaster;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CpuControl {
	/** The maximum and minimum files can be read and written. */
	public static boolean isAvailable() {
		File max = JNILIB.file(JNILIB.CPUFREQ + "scaling_max_freq");
		File min = JNILIB.file(JNILIB.CPUFREQ + "scaling_min_freq");
		return max.canRead() && max.canWrite() && min.canRead() && min.canWrite();
	}

	/** The CPU's steps in kHz, in the kernel's order; empty when it lists none. */
	public static List<Integer> getFrequencies() {
		List<Integer> steps = new ArrayList<Integer>();
		for (String step : CpuFrequency.getAvailableFrequencies()) {
			steps.add(Integer.valueOf(step));
		}
		return steps;
	}
}
