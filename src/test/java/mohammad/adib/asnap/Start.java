/*
 * Runs the app once, with a second of device time after launch, and prints the front activity's
 * view tree from its content view. Each level is indented two more spaces, with resource entry
 * names and TextView text. It then prints each Icon or RegionWindow with id 0 or 1 that is open,
 * with its position and size in px. closeAll then ends the windows' threads.
 */
package mohammad.adib.asnap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wei.mark.standout.ui.Window;

/**
 * The start (see README): launches the app as the launcher does, hands on what it starts and
 * prints what shows: the screen in front and each floating window that is up. It taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Device device = new Device();
		device.launch();
		device.run(1000);
		if (device.activities.isEmpty()) {
			System.out.println("Screen in front: none");
		} else {
			// The last entry in Device's list is the most recently started activity still alive.
			Activity front = device.activities.get(device.activities.size() - 1).get();
			System.out.println("Screen in front: " + front.getClass().getSimpleName());
			print(front.findViewById(android.R.id.content), "  ");
		}
		// Only ids 0 and 1 are looked up; a window under any other id is not printed.
		for (int id = 0; id < 2; id++) {
			print(device.window(Icon.class, id), "Icon", id);
			print(device.window(RegionWindow.class, id), "RegionWindow", id);
		}
		device.closeAll();
	}

	private static void print(Window window, String name, int id) {
		if (window != null)
			System.out.println("Floating window: " + name + " " + id + " at " + window.getLayoutParams().x + ","
					+ window.getLayoutParams().y + ", " + window.getLayoutParams().width + "x" + window.getLayoutParams().height + " px");
	}

	private static void print(View view, String indent) {
		// A view without an id prints no name, since getResourceEntryName needs a resource id.
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
