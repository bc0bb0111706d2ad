/*
 * Drives the app under Robolectric as a device would. launch and run move the main looper on in 10
 * ms steps, and after every step deliver drains what the app started. Each service class gets one
 * controller in services, each named activity is set up into activities, and intents without a
 * component go to others. Services that stopped themselves are destroyed and finishing activities
 * torn down on every pass. Tests read state back through window, and closeAll with removeTemp
 * undoes what a test left behind.
 */
package mohammad.adib.asnap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

/**
 * Hands each service and activity that the app starts on to Robolectric, as the device would:
 * a started service is created once and gets each start command, a service that stops itself is
 * destroyed, a started activity is set up and a finished one paused and destroyed.
 */
public class Device {
	/**
	 * Keyed by service class, so a second start of the same class reaches the same controller. An
	 * entry leaves only when its service has stopped itself.
	 */
	public final Map<Class<?>, ServiceController<Service>> services = new HashMap<>();
	/**
	 * In start order: Start treats the last one as the screen in front, and tests read index 0.
	 */
	public final List<ActivityController<Activity>> activities = new ArrayList<>();
	/** Started activities that are not the app's, such as the share chooser. */
	public final List<Intent> others = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its queues of started services and activities are what deliver drains.
	 */
	private final ShadowApplication shadowApp = shadowOf(app);

	/** Starts the app as the launcher does. */
	public void launch() {
		// The launch intent names the launcher activity, so handOn builds it.
		// FLAG_ACTIVITY_NEW_TASK is added because the start comes from the application, not from
		// an activity.
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// run(0) takes no step and delivers once, so the launched activity is set up before launch
		// returns.
		run(0);
	}

	/** Lets ms of device time pass in 10 ms steps, handing on what was started meanwhile. */
	public void run(int ms) {
		// ms is rounded up to whole steps: run(15) takes steps at t 0 and 10, so 20 ms pass, and
		// run(0) takes none.
		for (int t = 0; t < ms; t += 10) {
			deliver();
			// idleFor moves the looper clock on, so delayed posts fall due, such as the window
			// removal that waits for a close animation.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// A last delivery catches whatever the final step started.
		deliver();
	}

	/** Runs until the condition holds, for at most 5 s of real time, as the app's threads take real time. */
	public boolean runUntil(BooleanSupplier condition) {
		// The deadline is wall time, not looper time: each run(10) only moves the looper 10 ms,
		// while the app's own threads need real time to finish.
		long end = System.nanoTime() + 5_000_000_000L;
		while (!condition.getAsBoolean()) {
			// Gives false rather than throwing, so callers wrap it in assertTrue.
			if (System.nanoTime() > end) return false;
			run(10);
		}
		return true;
	}

	/** Hands on what was started until nothing more is. */
	private void deliver() {
		// Building or starting one component can start another, so this repeats until neither
		// queue has anything waiting.
		do
			handOn();
		while (shadowApp.peekNextStartedService() != null || shadowApp.peekNextStartedActivity() != null);
	}

	@SuppressWarnings("unchecked")
	private void handOn() {
		try {
			// Idling first runs pending main-thread posts, which may themselves start services or
			// activities.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				ServiceController<Service> service = services.get(cls);
				// Built and created only on the first start of its class, so later starts reach
				// the running service as they would on a device.
				if (service == null) {
					service = Robolectric.buildService((Class<Service>) cls, intent).create();
					services.put(cls, service);
				}
				// withIntent sets the intent that onStartCommand receives; the flags and start id
				// are both 0.
				service.withIntent(intent).startCommand(0, 0);
				// The command's posts, such as a close, run before the stop check, so a service
				// that stopped is gone before the next intent of its class builds a new one.
				shadowOf(Looper.getMainLooper()).idle();
				stopped();
			}
			while ((intent = shadowApp.getNextStartedActivity()) != null) {
				// A chooser or other implicit intent has no component, so it is recorded rather
				// than built.
				if (intent.getComponent() == null) {
					others.add(intent);
				} else {
					Class<?> cls = Class.forName(intent.getComponent().getClassName());
					// setup() takes the activity through create, start and resume, and makes it
					// visible.
					activities.add(Robolectric.buildActivity((Class<Activity>) cls, intent).setup());
				}
			}
			// Removal goes through the iterator so the list can shrink mid-loop; a finished
			// activity is paused, stopped and destroyed as on a device.
			for (Iterator<ActivityController<Activity>> it = activities.iterator(); it.hasNext();) {
				ActivityController<Activity> activity = it.next();
				if (activity.get().isFinishing()) {
					activity.pause().stop().destroy();
					it.remove();
				}
			}
			// Tearing down an activity can stop a service, so the stop check runs again.
			stopped();
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test instead of reaching callers as a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/**
	 * Destroys each service that called stopSelf and drops it from services, through the iterator
	 * so the map can change mid-loop.
	 */
	private void stopped() {
		for (Iterator<ServiceController<Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<Service> service = it.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				it.remove();
			}
		}
	}

	/** Window id of a window class, or null when it is not open. */
	public Window window(Class<? extends StandOutWindow> cls, int id) {
		// Null when no service of that class is running.
		ServiceController<Service> service = services.get(cls);
		return service == null ? null : ((StandOutWindow) service.get()).getWindow(id);
	}

	/** Closes every window, as the icon's notification does, so that the icon's threads end, and removes the capture. */
	public void closeAll() {
		// The close intents are only queued here: run(1000) delivers them and lets the delayed
		// removals and stopSelf calls take effect.
		StandOutWindow.closeAll(app, Icon.class);
		StandOutWindow.closeAll(app, RegionWindow.class);
		run(1000);
		removeTemp();
	}

	/** MainActivity.path is static, so its temp folder outlives a test: this removes it. */
	public static void removeTemp() {
		// The file goes first, as File.delete removes only an empty folder.
		new File(MainActivity.path + "temp/screenshot.png").delete();
		new File(MainActivity.path + "temp/").delete();
	}

	/** A finger at x, y on the screen, given to view. */
	public static void touch(View view, int action, int x, int y) {
		// The event's down and event times are both 0 and it holds no meta keys; it goes straight
		// into view's dispatch.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
}
