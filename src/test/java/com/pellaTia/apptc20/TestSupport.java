package com.pellaTia.apptc20;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pellaTia.stubs.StandInBackend;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in backend and idling the main looper until a result shows. */
public class TestSupport {

	/** Starts the stand-in backend once and reloads its data files. */
	public static void startBackend() {
		StandInBackend.start();
		StandInBackend.reset();
	}

	/** Idles the main looper in short steps (about 10 s at most) until the condition holds. */
	public static boolean idleUntil(BooleanSupplier condizione) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condizione.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condizione.getAsBoolean())
			fail("condition not met within 10 s");
		return true;
	}
}
