/*
 * Tests the preview activity that a tap on the icon opens. Before each test an Icon window with id
 * 1 is shown. Tapping it writes the capture to temp/screenshot.png under MainActivity.path and
 * brings up the preview. The save, share and delete buttons and the back key are then checked
 * against the file system, broadcasts, toasts and the icon's visibility. Every test ends with
 * Device.closeAll, which also removes the capture.
 */
package mohammad.adib.asnap;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
	private final Device device = new Device();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file the preview shows; tests check whether it exists to see what each button did.
	 */
	private final File capture = new File(MainActivity.path + "temp/screenshot.png");
	private Window icon;

	@Before
	public void showIcon() {
		StandOutWindow.show(app, Icon.class, 1);
		// The window appears only after Device delivers the show intent, so the test waits for it.
		assertTrue(device.runUntil(() -> device.window(Icon.class, 1) != null));
		icon = device.window(Icon.class, 1);
	}

	@After
	public void closeWindows() {
		device.closeAll();
	}

	/** Taps the icon, as a user does, and returns the preview once it is in front. */
	private Activity tapIcon() {
		// A down and an up at the same point, with no move between, count as a tap.
		Device.touch(icon.getChildAt(0), ACTION_DOWN, 20, 20);
		Device.touch(icon.getChildAt(0), ACTION_UP, 20, 20);
		// The capture takes real time, so the wait uses runUntil; run(100) then lets the new
		// activity settle before index 0 is read.
		assertTrue(device.runUntil(() -> !device.activities.isEmpty()));
		device.run(100);
		return device.activities.get(0).get();
	}

	private Activity capture() {
		// The capture is written into the temp folder, which the previous teardown removed, so it
		// is made again before the tap.
		capture.getParentFile().mkdirs();
		Activity preview = tapIcon();
		assertTrue(capture.exists());
		assertNotNull(((ImageView) preview.findViewById(R.id.preview)).getDrawable());
		// The icon stays GONE while the preview is up.
		assertEquals(View.GONE, icon.getVisibility());
		return preview;
	}

	@Test
	public void saveMovesCaptureToGallery() {
		capture().findViewById(R.id.saveButton).performClick();
		device.run(100);

		assertTrue(device.activities.isEmpty());
		assertFalse(capture.exists());
		// Saved names are IMG_ followed by an eight-digit and a six-digit group, so a pattern
		// finds the one file without knowing the time.
		String[] saved = new File(MainActivity.path).list((dir, name) -> name.matches("IMG_\\d{8}_\\d{6}\\.png"));
		assertEquals(1, saved.length);
		// The first broadcast is expected to be the media scan of the saved file.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(scan.getData().getPath().endsWith(saved[0]));
		assertEquals("Saved and added to gallery", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, icon.getVisibility());
		// The saved file lies outside temp, so closeAll would not remove it.
		new File(MainActivity.path, saved[0]).delete();
	}

	@Test
	public void shareSendsCaptureThroughChooserAndStays() {
		Activity preview = capture();
		preview.findViewById(R.id.shareButton).performClick();
		device.run(100);

		// The chooser intent has no component, so Device keeps it in others; its EXTRA_INTENT
		// holds the wrapped send intent.
		Intent send = device.others.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(capture), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Sharing leaves the preview open and the capture in place.
		assertFalse(preview.isFinishing());
		assertTrue(capture.exists());
	}

	@Test
	public void discardAndBackDeleteCapture() {
		// Delete closes the preview, removes the file and shows the icon again, which the second
		// capture below needs.
		capture().findViewById(R.id.deleteButton).performClick();
		device.run(100);
		assertTrue(device.activities.isEmpty());
		assertFalse(capture.exists());
		assertEquals(View.VISIBLE, icon.getVisibility());

		// Only a key-down back is dispatched, and it must discard the capture just like the delete
		// button.
		capture().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.run(100);
		assertTrue(device.activities.isEmpty());
		assertFalse(capture.exists());
	}

	@Test
	public void noCaptureShowsRootImageAndDisablesButtons() {
		// With no temp folder the tap leaves no capture file behind.
		Device.removeTemp();
		Activity preview = tapIcon();

		// getCreatedFromResId tells which resource the drawable was loaded from.
		assertEquals(R.drawable.root, shadowOf(((ImageView) preview.findViewById(R.id.preview)).getDrawable()).getCreatedFromResId());
		assertFalse(preview.findViewById(R.id.saveButton).isEnabled());
		assertFalse(preview.findViewById(R.id.shareButton).isEnabled());
		assertFalse(preview.findViewById(R.id.deleteButton).isEnabled());
	}
}
