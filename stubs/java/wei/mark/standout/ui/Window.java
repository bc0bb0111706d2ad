// Stand-in for the StandOut library (wei.mark.standout), which no registry serves: only what the app calls.
package wei.mark.standout.ui;

import android.content.Context;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.Utils;
import wei.mark.standout.constants.StandOutFlags;

/** One floating window: the service's layout is inflated into it, and it stands in the WindowManager. */
public class Window extends FrameLayout {
	public final TouchInfo touchInfo = new TouchInfo();
	public int flags;
	private final StandOutWindow service;
	private final int id;

	public Window(StandOutWindow service, int id) {
		super(service);
		this.service = service;
		this.id = id;
		flags = service.getFlags(id);
	}

	@Override
	public StandOutLayoutParams getLayoutParams() {
		return (StandOutLayoutParams) super.getLayoutParams();
	}

	public Editor edit() {
		return new Editor();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = Utils.isSet(flags, StandOutFlags.FLAG_BODY_MOVE_ENABLE)
				&& service.onTouchHandleMove(id, this, this, event);
		return service.onTouchBody(id, this, this, event) || consumed;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return service.onKeyEvent(id, this, event) || super.dispatchKeyEvent(event);
	}

	public static class TouchInfo {
		public int firstX, firstY, lastX, lastY;
		public boolean moving;
	}

	public class Editor {
		private final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		/** Integer.MAX_VALUE stands for the right or bottom edge, Integer.MIN_VALUE for the centre. */
		public Editor setPosition(int x, int y) {
			StandOutLayoutParams params = getLayoutParams();
			Display display = windowManager.getDefaultDisplay();
			params.x = place(x, params.width, display.getWidth());
			params.y = place(y, params.height, display.getHeight());
			return this;
		}

		private int place(int value, int size, int screen) {
			if (value == Integer.MAX_VALUE) return screen - size;
			if (value == Integer.MIN_VALUE) return (screen - size) / 2;
			if (Utils.isSet(flags, StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE))
				return Math.max(0, Math.min(value, screen - size));
			return value;
		}

		public void commit() {
			windowManager.updateViewLayout(Window.this, getLayoutParams());
		}
	}
}
