package com.mirivo.bgmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.mirivo.bgmaps.Config.GroupName;
import com.mirivo.bgmaps.Config.K_Storage;
import com.mirivo.bgmaps.stub.MapServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests and the start command: the replacement service where the app's
 * settings point, background tasks that can be waited for, and the hand-over between activities
 * that Android does (start for result, deliver the result back).
 */
public final class AppHost {

	public static MapServiceStub service;
	private static Thread holder;
	private static final AtomicInteger running = new AtomicInteger();
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	private AppHost() {}

	/**
	 * Starts the replacement service where the app's setting bgmaps.serviceUrl points. A holder
	 * thread, found by its name, stops it, also for a test in another Robolectric sandbox.
	 */
	public static MapServiceStub serviceUp() throws Exception {
		if (service == null || !holder.isAlive()) {
			serviceDown();
			MapServiceStub s = MapServiceStub.start(URI.create(System.getProperty("bgmaps.serviceUrl")).getPort());
			holder = new Thread(() -> {
				try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { s.stop(); }
			}, "bgmaps-service");
			holder.setDaemon(true);
			holder.start();
			service = s;
		}
		trackTasks();
		return service;
	}

	/** Stops the replacement service: the app's connections are refused. */
	public static void serviceDown() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("bgmaps-service")) { t.interrupt(); t.join(); }
		}
		service = null;
		trackTasks();
	}

	/** AsyncTasks run on real threads that settle() can wait for. */
	private static void trackTasks() {
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			running.incrementAndGet();
			pool.execute(() -> {
				try { command.run(); } finally { running.decrementAndGet(); }
			});
		});
	}

	/** Runs the main looper until no background task runs and nothing is queued, or 30 s pass. */
	public static void settle() {
		waitFor(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper and the background tasks until cond holds (30 s at most). */
	public static boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	/** Creates the activity that `from` started last (for result), as Android would. */
	public static <T extends Activity> T opened(Activity from, Class<T> type) {
		settle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " started, got " + intent);
		T a = create(type, intent);
		settle();
		return a;
	}

	/** Creates an activity with the orientation its manifest entry requests, as Android does. */
	public static <T extends Activity> T create(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), type), 0);
			c.get().setRequestedOrientation(info.screenOrientation);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		return c.setup().get();
	}

	/** Hands a finished activity's result back to the activity that started it. */
	public static void returnTo(Activity parent, Activity child) {
		ShadowActivity sc = shadowOf(child);
		shadowOf(parent).receiveResult(child.getIntent(), sc.getResultCode(), sc.getResultIntent());
		settle();
	}

	public static void type(Activity a, int id, String text) {
		((android.widget.EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		settle();
	}

	/** Launches MainScreen as the launcher does and answers the first-run screens as a new user. */
	public static MainScreen startToMap() throws Exception {
		MainScreen main = launch();
		FirstActivity terms = opened(main, FirstActivity.class);
		click(terms, R.id.btn_Ok);
		returnTo(main, terms);
		NewsActivity news = opened(main, NewsActivity.class);
		click(news, R.id.btn_Ok);
		returnTo(main, news);
		waitFor(() -> BGMapsApp.sInstance.m_Data.IsInited()
				|| main.findViewById(R.id.m_no_net).getVisibility() == View.VISIBLE);
		settle();
		return main;
	}

	/** startToMap where the user last left the map: the position MainScreen saves on pause. */
	public static MainScreen startToMapAt(double x, double y) throws Exception {
		K_Storage saved = new K_Storage();
		saved.PutDouble(GroupName.Map, "MapX:", x);
		saved.PutDouble(GroupName.Map, "MapY:", y);
		return startToMap();
	}

	public static MainScreen launch() {
		if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.mirivo.bgmaps", MainScreen.class.getName());
		MainScreen main = create(MainScreen.class, launcher);
		settle();
		return main;
	}
}
