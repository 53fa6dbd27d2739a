/*
 * Stand-in for the CPU control library (not available here): reads the kernel's cpufreq files
 * through JNILIB.
 */
package com.obmedor.CpuMaster;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CpuFrequency {
	/** The kernel lets the CPU maximum be set. */
	public static boolean isScalingSupported() {
		return JNILIB.file(JNILIB.CPUFREQ + "scaling_max_freq").exists();
	}

	/** The steps in kHz from scaling_available_frequencies, in its order; empty without it. */
	public static List<String> getAvailableFrequencies() {
		try {
			String steps = JNILIB.read(JNILIB.CPUFREQ + "scaling_available_frequencies");
			if (!steps.isEmpty()) {
				return new ArrayList<String>(Arrays.asList(steps.split("\\s+")));
			}
		} catch (Exception e) {
		}
		return new ArrayList<String>();
	}

	/** A label in MHz for each step in kHz, in the same order. */
	public static List<String> getFrequencyLabels(Context context, List<String> frequencies) {
		List<String> labels = new ArrayList<String>();
		for (String frequency : frequencies) {
			labels.add(Integer.parseInt(frequency) / 1000 + " MHz");
		}
		return labels;
	}
}
