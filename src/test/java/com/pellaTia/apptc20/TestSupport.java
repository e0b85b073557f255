package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.stubs.StandInBackend;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in backend and idling the main looper until a result shows. */
public class TestSupport {

	/** Starts the stand-in backend once and reloads its data files. */
	public static void startBackend() {
		StandInBackend.start();
		StandInBackend.reset();
	}

	/** The organiser changes the stand-in's data, as its editor would. */
	public static void modifica(String richiesta) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.indirizzo) + richiesta).openConnection();
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();
	}

	/** Lets the time of the next data update check (CentraleNotificheDatiCambiati) pass. */
	public static void prossimoControllo() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CentraleNotificheDatiCambiati.INTERVALLO_CONTROLLO + 1000));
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

	/**
	 * Waits until no work of the app runs in the background (AsyncTasks, its own threads) and the
	 * main looper has run what that work posted (two checks in a row); each test calls it when it ends, so that none of
	 * it reaches the next test. FileProvider's folders, kept from the first test that used it, are
	 * forgotten too: each test has folders of its own.
	 */
	public static void fineLavori() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiete = {0};
		idleUntil(() -> (quiete[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !threadDellApp()
				&& shadowOf(Looper.getMainLooper()).isIdle() ? quiete[0] + 1 : 0) >= 2);
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/** Whether a thread other than this one is running the app's code. */
	private static boolean threadDellApp() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("com.pellaTia.") && !frame.getClassName().startsWith("com.pellaTia.stubs."))
						return true;
		return false;
	}
}
