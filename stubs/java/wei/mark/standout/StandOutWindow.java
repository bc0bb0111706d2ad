// Stand-in for the StandOut library (wei.mark.standout), which no registry serves: only what the app calls.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * A service that shows floating windows. The static calls reach the window class's service
 * through intents, so any component or thread may make them.
 */
public abstract class StandOutWindow extends Service {
	private static final String ACTION_SHOW = "SHOW", ACTION_CLOSE = "CLOSE", ACTION_CLOSE_ALL = "CLOSE_ALL",
			ACTION_SEND_DATA = "SEND_DATA";

	private final Map<Integer, Window> windows = new HashMap<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private WindowManager windowManager;

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(intent(context, cls, id, ACTION_SHOW));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(intent(context, cls, 0, ACTION_CLOSE_ALL));
	}

	public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return intent(context, cls, id, ACTION_CLOSE);
	}

	public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
			Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		context.startService(intent(context, toCls, toId, ACTION_SEND_DATA).putExtra("requestCode", requestCode)
				.putExtra("data", data).putExtra("fromCls", fromCls).putExtra("fromId", fromId));
	}

	private static Intent intent(Context context, Class<?> cls, int id, String action) {
		return new Intent(context, cls).setAction(action).putExtra("id", id);
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	public int getFlags(int id) {
		return 0;
	}

	public String getPersistentNotificationTitle(int id) {
		return getAppName();
	}

	public String getPersistentNotificationMessage(int id) {
		return "";
	}

	public Intent getPersistentNotificationIntent(int id) {
		return null;
	}

	public Animation getCloseAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	}

	public boolean onShow(int id, Window window) {
		return false;
	}

	/** Returning true keeps the window open. */
	public boolean onClose(int id, Window window) {
		return false;
	}

	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
	}

	public boolean onKeyEvent(int id, Window window, KeyEvent event) {
		return false;
	}

	public boolean onTouchHandleMove(int id, Window window, View view, MotionEvent event) {
		return false;
	}

	public boolean onTouchBody(int id, Window window, View view, MotionEvent event) {
		return false;
	}

	public void onMove(int id, Window window, View view, MotionEvent event) {
	}

	/** Grows or shrinks the window by the finger's travel, never below its minimum size. */
	public boolean onTouchHandleResize(int id, Window window, View view, MotionEvent event) {
		StandOutLayoutParams params = window.getLayoutParams();
		int x = (int) event.getRawX(), y = (int) event.getRawY();
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			params.width = Math.max(params.minWidth, params.width + x - window.touchInfo.lastX);
			params.height = Math.max(params.minHeight, params.height + y - window.touchInfo.lastY);
			windowManager.updateViewLayout(window, params);
		}
		window.touchInfo.lastX = x;
		window.touchInfo.lastY = y;
		return true;
	}

	public final Window getWindow(int id) {
		return windows.get(id);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int id = intent.getIntExtra("id", 0);
		String action = intent.getAction();
		if (ACTION_SHOW.equals(action)) {
			show(id);
		} else if (ACTION_CLOSE.equals(action)) {
			close(id);
		} else if (ACTION_CLOSE_ALL.equals(action)) {
			// Closes every open window of this class; the StandOut library first asks onCloseAll,
			// which can cancel, but this class has no such call.
			for (int open : new ArrayList<>(windows.keySet())) close(open);
		} else if (windows.containsKey(id)) {
			onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
					(Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"), intent.getIntExtra("fromId", 0));
		}
		if (windows.isEmpty()) stopSelf();
		return START_NOT_STICKY;
	}

	private void show(int id) {
		Window window = windows.get(id);
		if (window != null) {
			window.setVisibility(View.VISIBLE);
			return;
		}
		window = new Window(this, id);
		createAndAttachView(id, window);
		StandOutLayoutParams params = getParams(id, window);
		if (Utils.isSet(window.flags, StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE))
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		window.setLayoutParams(params);
		window.edit().setPosition(params.x, params.y);
		windowManager.addView(window, params);
		windows.put(id, window);
		startForeground(id + 1, notification(id));
		// The value onShow returns is ignored here, after the window is already added, unlike the
		// StandOut library, where returning true cancels the show.
		onShow(id, window);
	}

	private Notification notification(int id) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel("standout", getAppName(), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "standout");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(getAppIcon()).setContentTitle(getPersistentNotificationTitle(id))
				.setContentText(getPersistentNotificationMessage(id));
		Intent tap = getPersistentNotificationIntent(id);
		if (tap != null)
			builder.setContentIntent(PendingIntent.getService(this, id, tap,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return builder.build();
	}

	/** Callable from any thread; the window closes on the main thread. */
	public final void close(final int id) {
		handler.post(new Runnable() {
			public void run() {
				final Window window = windows.get(id);
				if (window == null || onClose(id, window)) return;
				windows.remove(id);
				Animation animation = getCloseAnimation(id);
				long duration = 0;
				if (animation != null) {
					window.getChildAt(0).startAnimation(animation);
					duration = animation.getDuration();
				}
				handler.postDelayed(new Runnable() {
					public void run() {
						windowManager.removeView(window);
						if (windows.isEmpty()) stopSelf();
					}
				}, duration);
			}
		});
	}

	@Override
	public void onDestroy() {
		for (Map.Entry<Integer, Window> open : windows.entrySet()) {
			onClose(open.getKey(), open.getValue());
			windowManager.removeView(open.getValue());
		}
		windows.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static class StandOutLayoutParams extends WindowManager.LayoutParams {
		/** How far in px a touch travels before it counts as a move. */
		public int threshold = 10;
		public int minWidth, minHeight;

		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
			this(id, w, h, xpos, ypos, 0, 0);
		}

		/** An x or y of Integer.MAX_VALUE is the right or bottom edge, Integer.MIN_VALUE the centre. */
		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight) {
			super(w, h, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE, FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			x = xpos;
			y = ypos;
			this.minWidth = minWidth;
			this.minHeight = minHeight;
		}
	}
}
