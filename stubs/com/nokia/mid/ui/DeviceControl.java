package com.nokia.mid.ui;

/**
 * Stand-in for the handset vendor's vibration API, which MicroEmulator lacks.
 * It only reports the call on standard output, so a run shows when the handset
 * would vibrate.
 */
public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl.startVibra(" + frequency + ", "
				+ duration + ")");
	}

}
