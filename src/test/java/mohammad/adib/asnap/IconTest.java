/*
 * Tests the floating icon, the Icon window with id 1. It checks where the icon is placed from the
 * saved corner preference and after an orientation change. It checks how a tap, a small drag, a
 * fling and a long press are told apart, and that the icon's notification closes it. Touches go
 * straight into the icon's first child view. Waits use Device.runUntil, since the icon's work
 * takes real time. Positions follow a 320 by 470 px screen and a 40 px icon, and each test closes
 * every window afterwards.
 */
package mohammad.adib.asnap;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class IconTest {
	private final Device device = new Device();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The icon's corner is stored in these default preferences under corner.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void closeWindows() {
		device.closeAll();
	}

	/** Shows the icon as MainActivity does, and waits until it has snapped to its corner. */
	private Window showIcon(int x, int y) {
		// Waits for the position as well as the window, as the icon moves to its corner after it
		// is shown.
		StandOutWindow.show(app, Icon.class, 1);
		assertTrue(device.runUntil(() -> device.window(Icon.class, 1) != null
				&& device.window(Icon.class, 1).getLayoutParams().x == x && device.window(Icon.class, 1).getLayoutParams().y == y));
		return device.window(Icon.class, 1);
	}

	private boolean previewOpen() {
		// True only when the first activity is the preview, not just any activity.
		return !device.activities.isEmpty() && device.activities.get(0).get() instanceof DialogActivity;
	}

	@Test
	public void iconAtSavedCornerClosedByItsNotification() throws Exception {
		// commit, not apply, so the value is written before the icon reads it.
		prefs.edit().putInt("corner", 3).commit();
		// Corner 3 is the bottom left: x 0, and y the screen height 470 less the icon's 40 px,
		// which gives 430.
		Window icon = showIcon(0, 470 - 40);
		assertEquals(40, icon.getLayoutParams().width);
		// A region window of another class is opened too, and the notification must end both
		// services.
		StandOutWindow.show(app, RegionWindow.class, 0);
		device.run(100);

		// The icon's service runs in the foreground with the notification StandOutWindow builds
		// from its title and message.
		Notification notification = shadowOf(device.services.get(Icon.class).get()).getLastForegroundNotification();
		assertEquals("aSNAP active", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tap to dismiss", notification.extras.getString(Notification.EXTRA_TEXT));
		// The tap intent queues a close on the service, which runUntil keeps delivering until no
		// service is left.
		notification.contentIntent.send();
		assertTrue(device.runUntil(device.services::isEmpty));
	}

	@Test
	public void orientationChangeSnapsIconToCorner() {
		Window icon = showIcon(0, 0);
		// Moves the window off its corner directly; commit applies the new layout.
		icon.edit().setPosition(100, 100).commit();
		// Turning the device must bring the icon back to the top left, where showIcon found it.
		RuntimeEnvironment.setQualifiers("+land");
		assertTrue(device.runUntil(() -> icon.getLayoutParams().x == 0 && icon.getLayoutParams().y == 0));
	}

	@Test
	public void tapCapturesScreenAndOpensPreview() {
		// The temp folder must exist for the capture to be written.
		new File(MainActivity.path + "temp/").mkdirs();
		Window icon = showIcon(0, 0);
		Device.touch(icon.getChildAt(0), ACTION_DOWN, 20, 20);
		Device.touch(icon.getChildAt(0), ACTION_UP, 20, 20);

		assertTrue(device.runUntil(this::previewOpen));
		// A tap gives a 40 ms vibration.
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The screenshot is the full screen height, 470 px.
		assertEquals(470, BitmapFactory.decodeFile(MainActivity.path + "temp/screenshot.png").getHeight());
		assertEquals(View.GONE, icon.getVisibility());
	}

	@Test
	public void dragWithin10dpIsATap() throws InterruptedException {
		new File(MainActivity.path + "temp/").mkdirs();
		View icon = showIcon(0, 0).getChildAt(0);
		// The finger moves exactly 10 px in x before lifting, and this still counts as a tap.
		Device.touch(icon, ACTION_DOWN, 20, 20);
		Thread.sleep(50);
		Device.touch(icon, ACTION_MOVE, 30, 20);
		Device.touch(icon, ACTION_MOVE, 30, 20);
		Device.touch(icon, ACTION_UP, 30, 20);

		assertTrue(device.runUntil(this::previewOpen));
	}

	/**
	 * Four moves of step px on each axis, then a lift at the last point: with step 8 from 20, 20
	 * the finger ends at 52, 52.
	 */
	private void drag(Window window, int fromX, int fromY, int step) throws InterruptedException {
		View view = window.getChildAt(0);
		Device.touch(view, ACTION_DOWN, fromX, fromY);
		Thread.sleep(50);
		for (int i = 1; i <= 4; i++)
			Device.touch(view, ACTION_MOVE, fromX + i * step, fromY + i * step);
		Device.touch(view, ACTION_UP, fromX + 4 * step, fromY + 4 * step);
	}

	@Test
	public void dragFlingsIconToCornerOfLastMove() throws InterruptedException {
		Window icon = showIcon(0, 0);
		// Long enough for the icon's polling loops to be compiled.
		Thread.sleep(2000);
		drag(icon, 20, 20, 8);
		// A drag down and to the right flings the icon to the bottom right, x 320 - 40 and y 470 -
		// 40, and its view animates.
		assertTrue(device.runUntil(() -> icon.getLayoutParams().x == 320 - 40 && icon.getLayoutParams().y == 470 - 40
				&& !shadowOf(icon.getChildAt(0)).getAnimations().isEmpty()));
		// The bottom right is saved as corner 4.
		assertEquals(4, prefs.getInt("corner", 0));

		// Dragging up and to the left, with step -8 from 300, 450 to 268, 418, flings the icon to
		// the top left, saved as corner 2.
		drag(icon, 300, 450, -8);
		assertTrue(device.runUntil(() -> icon.getLayoutParams().x == 0 && icon.getLayoutParams().y == 0));
		assertEquals(2, prefs.getInt("corner", 0));
		// Neither drag opens the preview.
		assertFalse(previewOpen());
	}

	@Test
	public void longPressOpensRegionWindowAndHidesIcon() {
		Window icon = showIcon(0, 0);
		// The finger stays down with no lift, so this is a long press; the icon hides before the
		// finger is lifted.
		Device.touch(icon.getChildAt(0), ACTION_DOWN, 20, 20);
		assertTrue(device.runUntil(() -> icon.getVisibility() == View.GONE));
		Device.touch(icon.getChildAt(0), ACTION_UP, 20, 20);
		// The half second delivers the region window's show.
		device.run(500);

		Window region = device.window(RegionWindow.class, 0);
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The region opens at 200 by 200 px, centred: x is (320 - 200) / 2 = 60 and y is (470 -
		// 200) / 2 = 135.
		assertEquals(200, region.getLayoutParams().width);
		assertEquals(200, region.getLayoutParams().height);
		assertEquals((320 - 200) / 2, region.getLayoutParams().x);
		assertEquals((470 - 200) / 2, region.getLayoutParams().y);
		assertEquals("Select Region\nTap to screenshot", ((TextView) region.findViewById(R.id.textView2)).getText().toString());
		assertFalse(previewOpen());
	}
}
