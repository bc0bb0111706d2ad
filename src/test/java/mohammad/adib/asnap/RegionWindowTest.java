/*
 * Tests the region window, RegionWindow with id 0, opened while the icon is hidden, as a long
 * press leaves it. Dragging its body moves it. Dragging its corner_r4 handle resizes it, but never
 * below 60 px. A tap captures just the region into the temp screenshot and opens the preview. Back
 * closes the window without a capture and shows the icon again. Moves and taps are given to the
 * window itself, and each test closes every window afterwards.
 */
package mohammad.adib.asnap;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class RegionWindowTest {
	private final Device device = new Device();
	private final Application app = RuntimeEnvironment.getApplication();
	private Window icon, region;

	/** The icon up, and the region window opened as the icon's long press opens it. */
	@Before
	public void openRegion() {
		StandOutWindow.show(app, Icon.class, 1);
		StandOutWindow.show(app, RegionWindow.class, 0);
		assertTrue(device.runUntil(() -> device.window(Icon.class, 1) != null && device.window(RegionWindow.class, 0) != null
				&& device.window(Icon.class, 1).getVisibility() == View.GONE));
		icon = device.window(Icon.class, 1);
		region = device.window(RegionWindow.class, 0);
	}

	@After
	public void closeWindows() {
		device.closeAll();
	}

	@Test
	public void dragMovesAndCornerResizesDownTo60dp() {
		// The expected position is 60 + 20, 135 + 20. The first move of 10 px stays within the
		// threshold and does not move the window. Only the second move, 20 px on each axis from
		// there, is applied.
		Device.touch(region, ACTION_DOWN, 100, 200);
		Device.touch(region, ACTION_MOVE, 110, 200);
		Device.touch(region, ACTION_MOVE, 130, 220);
		Device.touch(region, ACTION_UP, 130, 220);
		assertEquals(60 + 20, region.getLayoutParams().x);
		assertEquals(135 + 20, region.getLayoutParams().y);

		View corner = region.findViewById(R.id.corner_r4);
		// The size grows by the finger's travel since the last event: from 270, 340 to 290, 350,
		// the 200 by 200 window becomes 220 by 210.
		Device.touch(corner, ACTION_DOWN, 270, 340);
		Device.touch(corner, ACTION_MOVE, 290, 350);
		assertEquals(220, region.getLayoutParams().width);
		assertEquals(210, region.getLayoutParams().height);
		// A move to 0, 0 would take 290 and 350 px off, so both sides stop at the 60 px minimum.
		Device.touch(corner, ACTION_MOVE, 0, 0);
		Device.touch(corner, ACTION_UP, 0, 0);
		assertEquals(60, region.getLayoutParams().width);
		assertEquals(60, region.getLayoutParams().height);
		// Resizing never closes the window.
		device.run(100);
		assertNotNull(device.window(RegionWindow.class, 0));
	}

	@Test
	public void tapCapturesRegionAndOpensPreview() {
		new File(MainActivity.path + "temp/").mkdirs();
		// A tap on the body takes the capture.
		Device.touch(region, ACTION_DOWN, 100, 200);
		Device.touch(region, ACTION_UP, 100, 200);
		assertTrue(device.runUntil(() -> !device.activities.isEmpty()));

		assertTrue(device.activities.get(0).get() instanceof DialogActivity);
		// The region window closes once it has captured.
		assertNull(device.window(RegionWindow.class, 0));
		Bitmap capture = BitmapFactory.decodeFile(MainActivity.path + "temp/screenshot.png");
		// Only the region is kept, 200 by 200 px, and the expected top left colour has red 60 and
		// green 135, the window's x and y.
		assertEquals(200, capture.getWidth());
		assertEquals(200, capture.getHeight());
		assertEquals(Color.rgb(60, 135, 0), capture.getPixel(0, 0));
	}

	@Test
	public void backClosesWithoutCaptureAndShowsIcon() {
		// A key-up back goes to the window, which offers it to the service's onKeyEvent before the
		// frame's own dispatch.
		region.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(device.runUntil(() -> device.window(RegionWindow.class, 0) == null && icon.getVisibility() == View.VISIBLE));
		// The extra half second checks that no preview opens late.
		device.run(500);
		assertTrue(device.activities.isEmpty());
		assertFalse(new File(MainActivity.path + "temp/screenshot.png").exists());
	}
}
