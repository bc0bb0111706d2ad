/*
 * Tests the launcher activity. A first launch shows a tutorial with an animated done button and
 * makes the temp folder. Ticking the box before done saves key as true. Left unticked, done saves
 * key as false, and the next launch shows the tutorial again. Once key is true, a launch only
 * shows the icon window and finishes, without making the folder.
 */
package mohammad.adib.asnap;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Device device = new Device();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void closeWindows() {
		device.closeAll();
	}

	@Test
	public void firstLaunchShowsTutorialThenIcon() {
		device.launch();
		Activity main = device.activities.get(0).get();
		assertNotNull(main.findViewById(R.id.done).getAnimation());
		// The first launch makes the temp folder that captures are written into.
		assertTrue(new File(MainActivity.path + "temp/").isDirectory());

		((CheckBox) main.findViewById(R.id.checkBox)).setChecked(true);
		main.findViewById(R.id.done).performClick();
		device.run(100);

		assertTrue(prefs.getBoolean("key", false));
		assertNotNull(device.window(Icon.class, 1));
		// Done finishes the activity, which Device then tears down.
		assertTrue(device.activities.isEmpty());
	}

	@Test
	public void untickedBoxShowsTutorialAgain() {
		device.launch();
		device.activities.get(0).get().findViewById(R.id.done).performClick();
		device.run(100);
		assertFalse(prefs.getBoolean("key", true));

		device.launch();
		assertNotNull(device.activities.get(0).get().findViewById(R.id.done));
	}

	@Test
	public void laterLaunchShowsIconAndFinishes() {
		prefs.edit().putBoolean("key", true).commit();
		// The folder is removed first, so the test sees that this launch makes none.
		Device.removeTemp();
		device.launch();

		assertTrue(device.activities.isEmpty());
		assertFalse(new File(MainActivity.path + "temp/").exists());
		assertNotNull(device.window(Icon.class, 1));
	}
}
