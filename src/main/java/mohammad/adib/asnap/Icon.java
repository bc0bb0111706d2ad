/*
 * Runs the floating capture button as a StandOut window: a 40dp icon parked in a screen corner
 * that can be tapped, long-pressed or flung. A tap hides the icon, runs screencap through su into
 * the temp file and opens DialogActivity. A long press shows RegionWindow id 0. While dragging,
 * corner tracks the direction of the latest move. After release, a background loop sends request
 * code 3 to this window, each step speeding up the icon until it leaves the screen margin and
 * snaps to that corner. Fields shared with the worker threads are volatile, and requests arrive
 * through onReceiveData codes 0 to 3.
 */
package mohammad.adib.asnap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.Utils;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class Icon extends StandOutWindow {
	
	/**
	 * Time of the last ACTION_DOWN, read by the long-press thread to time its 500 ms wait.
	 */
	private volatile long downTime;
	private volatile boolean longPressed;
	/**
	 * True between ACTION_DOWN and ACTION_UP; the long-press and fling threads poll it.
	 */
	public volatile boolean down;
	/**
	 * Last orientation seen by the watcher thread. It starts at 0, so the first pass sends a stick
	 * request unless the orientation reads as undefined.
	 */
	private int lastO;
	/**
	 * Set once a drag passes 10dp from the touch start; it separates drags from taps and long
	 * presses.
	 */
	private volatile boolean moved;
	/**
	 * Fling velocity in pixels per step, reset to 0 on down and seeded to 2 on release.
	 */
	private volatile double dx = 0,dy=0;
	
	//1: topright
	//2: topleft
	//3: bottomleft
	//4: bottomright
	private int corner = 2;

	private volatile boolean running = false;
	
	@Override
	public String getAppName() {
		return "aSNAP";
	}

	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public String getPersistentNotificationTitle(int id) {
		return getAppName() + " active";
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				LAYOUT_INFLATER_SERVICE);
		View layout = inflater
				.inflate(R.layout.simple, frame, true);

		layout.findViewById(R.id.ll).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				// Both handlers run on every event, and the event counts as consumed if either
				// returns true. onTouchHandleMove always returns true.
				consumed = (onTouchHandleMove(id, getWindow(id), v, event) || consumed);
				consumed = (onTouchBody(id, getWindow(id), v, event) || consumed);
				return consumed;
			}
			
		});
	}
	
	public boolean onTouchHandleMove(int id, Window window, View view,
			MotionEvent event) {
		StandOutLayoutParams params = window.getLayoutParams();
		// These totals come from the previous event's lastX and lastY, read before this event
		// updates them, so the threshold check lags one event.
		int totalDeltaX = window.touchInfo.lastX - window.touchInfo.firstX;
		int totalDeltaY = window.touchInfo.lastY - window.touchInfo.firstY;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			// record the x and y
			window.touchInfo.lastX = (int) event.getRawX();
			window.touchInfo.lastY = (int) event.getRawY();
			window.touchInfo.firstX = window.touchInfo.lastX;
			window.touchInfo.firstY = window.touchInfo.lastY;
			
			down = true;
			dx=0;
			dy=0;
			//long press
			
			downTime = System.currentTimeMillis();
			// Long-press detector: it spins until 500 ms pass or the finger lifts. If the finger
			// is still down and has not dragged, it vibrates, shows RegionWindow id 0 and sets
			// longPressed so the coming ACTION_UP skips the capture.
			new Thread(new Runnable(){
				public void run(){
					moved=false;
					while(System.currentTimeMillis()-downTime<500&&down)
						;
					if(down&&!moved)
					{
						Vibrator v = (Vibrator) Icon.this
								.getSystemService(Context.VIBRATOR_SERVICE);
						v.vibrate(40);
						Icon.show(Icon.this, RegionWindow.class, 0);
						longPressed = true;
					}
				}
			}).start();
			
			moved = false;

			break;
		}

		case MotionEvent.ACTION_UP: {
			down = false;
			// Seeds the fling at 2 px per axis; the fling thread acts on it only if the gesture
			// moved.
			dx = 2;
			dy = 2;
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			sharedPrefs.edit().putInt("corner",corner).commit();
			// reset the touch info
			window.touchInfo.moving = false;
			Log.d("corner", corner + "");
			// A plain tap, with no drag and no long press, takes the screenshot after a 100 ms
			// fade-out of the icon.
			if(!moved&&!longPressed)
			{
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
				        android.R.anim.fade_out);
				fadeOutAnimation.setDuration(100);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						
						final Vibrator v = (Vibrator) Icon.this
								.getSystemService(Context.VIBRATOR_SERVICE);
						// The window is set GONE before screencap runs so the icon is not in the
						// capture. DialogActivity later sends code 0 to bring it back.
						window.setVisibility(View.GONE);
						new Thread(new Runnable(){
							public void run()
							{
								// The capture runs on a worker thread, and the command output is
								// only logged. If no file is written, DialogActivity shows its
								// placeholder.
								Log.d("Screenshot", Shell.sendShellCommand(new String[] { "su", "-c", "screencap -p "+MainActivity.path+"temp/screenshot.png" }));
								v.vibrate(40);
								Intent intent = new Intent(Icon.this, DialogActivity.class);
								// NEW_TASK is required to start an activity from this service
								// context.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}).start();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationStart(Animation animation) {
						
					}});
				
				window.getChildAt(0).startAnimation(fadeOutAnimation);
				
			}
			// Cleared on every release so the next gesture starts fresh.
			longPressed = false;
			break;
		}
		
		case MotionEvent.ACTION_MOVE: {

			// calculate delta from last point
			int deltaX = (int) event.getRawX() - window.touchInfo.lastX;
			int deltaY = (int) event.getRawY() - window.touchInfo.lastY;

			window.touchInfo.lastX = (int) event.getRawX();
			window.touchInfo.lastY = (int) event.getRawY();

			// Corner follows the direction of the latest move step, with screen y growing
			// downward. For example, deltaX=5, deltaY=-3 gives 1 (top right), and deltaX=-4,
			// deltaY=6 gives 3. A step of zero on both axes falls into 1.
			if(deltaX>=0&&deltaY<=0)
			{
				corner = 1;
			}
			else if(deltaX<=0&&deltaY<=0)
			{
				corner = 2;
			}
			else if(deltaX<=0&&deltaY>=0)
			{
				corner = 3;
			}
			else
			{
				corner = 4;
			}
			// check motion. if we're already moving, or we've moved past
			// the threshold, we're moving.
			if (window.touchInfo.moving
					|| ((Math.abs(totalDeltaX) >= params.threshold || Math
							.abs(totalDeltaY) >= params.threshold))) {

				// set moving to true, means we've moved and will continue
				// to move
				window.touchInfo.moving = true;
				if (Utils.isSet(window.flags,
						StandOutFlags.FLAG_BODY_MOVE_ENABLE)) {
					// update the x and y of the window params. do not
					// make changes on-screen yet.
					if (event.getPointerCount() == 1) {

						params.x += deltaX;
						params.y += deltaY;
					
					}
					
					// Compares the total drag from the touch start, as of the previous event, with
					// 10dp, which is 20 px at density 2.0.
					if(Math.abs(totalDeltaX)>pxFromDp(10) || Math.abs(totalDeltaY)>pxFromDp(10))
					{
						this.moved = true;
					}

					// make changes on-screen.
					window.edit().setPosition(params.x, params.y).commit();
					
				}

			}
			break;
		}
		}
		
		onMove(id,window,view,event);

		return true;
	}
	
	/**
	 * Converts dp to px by the display density and truncates; 40dp at density 1.5 is 60 px.
	 */
	private int pxFromDp(float dp) {
	    return (int) (dp * getResources().getDisplayMetrics().density);
	}
	
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The start position comes from the saved corner, default 2. Integer.MAX_VALUE requests
		// the far right or bottom edge, together with the edge-limits flag from getFlags.
		corner = sharedPrefs.getInt("corner", 2);
		int x=0,y=0;
		switch (corner) {
		case 1:
			x = Integer.MAX_VALUE;
			y = 0;
			break;
		case 2:
			x = 0;
			y = 0;
			break;
		case 3:
			x = 0;
			y = Integer.MAX_VALUE;
			break;
		case 4:
			x = Integer.MAX_VALUE;
			y = Integer.MAX_VALUE;
			break;
		}
		return new StandOutLayoutParams(id, pxFromDp(40), pxFromDp(40), x,y);
	}

	@Override
	public int getFlags(int id) {
		return super.getFlags(id) | StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Tap to dismiss";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		return StandOutWindow.getCloseIntent(this, Icon.class, id);
	}
	
	public boolean onShow(final int id, final Window window) {
		
		running = true;
		
		new Thread(new Runnable(){
			public void run()
			{
				// Polls orientation every 500 ms. On a change it sends code 2 to this window,
				// which re-sticks the icon to its saved corner.
				while(running)
				{
					int o = getResources().getConfiguration().orientation;
					try {
						if(lastO!=o)
						{
							Bundle b = new Bundle();
							b.putInt("id", id);
							sendData(Icon.this, Icon.class, id, 2, b, RegionWindow.class, id);
						}
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
					lastO = o;
				}
			}
		}).start();
		
		new Thread(new Runnable(){
			public void run()
			{
				// Fling loop: it acts only after the release of a real drag while velocity is
				// nonzero. Each step multiplies dx and dy by 1.15, forces their signs toward
				// corner, and sends code 3 every 10 ms. From the seed of 2 the values go 2.3,
				// 2.645, 3.04, which the code 3 handler truncates to moves of 2, 2 and 3 px.
				while(running)
				{
					if(!down && !(dx==0&&dy==0) && moved)
					{
						try
						{
							switch (corner) {
							case 1:
								dx*=1.15;
								dy*=1.15;
								dx = Math.abs(dx);
								dy = -Math.abs(dy);
								break;
							case 2:
								dx*=1.15;
								dy*=1.15;
								dx = -Math.abs(dx);
								dy = -Math.abs(dy);
								break;
							case 3:
								dx*=1.15;
								dy*=1.15;
								dx = -Math.abs(dx);
								dy = Math.abs(dy);
								break;
							case 4:
								dx*=1.15;
								dy*=1.15;
								dx = Math.abs(dx);
								dy = Math.abs(dy);
								break;
							}
							
							Bundle b = new Bundle();
							sendData(Icon.this, Icon.class, id, 3, b, RegionWindow.class, id);
							Thread.sleep(10);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
			return false;
	}
	
	public boolean onClose(int id, Window window) {
		// Stops both polling threads and closes every Icon and RegionWindow window.
		running = false;
		closeAll(this,Icon.class);
		closeAll(this,RegionWindow.class);
		return false;
	}
	
	private void stick(int id)
	{
		// Reads corner from preferences, so the icon snaps to the corner saved at the last
		// release.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		corner = sharedPrefs.getInt("corner", 2);
		Window window = getWindow(id);
		switch (corner) {
		case 1:
			window.edit().setPosition(Integer.MAX_VALUE,0).commit();
			break;
		case 2:
			window.edit().setPosition(0,0).commit();
			break;
		case 3:
			window.edit().setPosition(0,Integer.MAX_VALUE).commit();
			break;
		case 4:
			window.edit().setPosition(Integer.MAX_VALUE,Integer.MAX_VALUE).commit();
			break;
		}
	}

	@Override
	public void onReceiveData(int id, int requestCode, Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
		// Request codes: 0 shows the window, 1 hides it, 2 sticks it to its corner, and 3 advances
		// the fling by one step.
		if (requestCode == 0)
		{
			this.getWindow(id).setVisibility(View.VISIBLE);
		}
		else if(requestCode == 1)
		{
			this.getWindow(id).setVisibility(View.GONE);
		}
		else if(requestCode ==2)
		{
			stick(id);
		}
		else if(requestCode == 3)
		{
			Window window = this.getWindow(id);
			
			WindowManager m = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
			
			int width = m.getDefaultDisplay().getWidth();
			int height = m.getDefaultDisplay().getHeight();
			
			// An axis stops once the next position would leave the screen by more than the 40dp
			// icon size in either direction.
			if(window.getLayoutParams().x+dx>pxFromDp(40)+width || window.getLayoutParams().x+dx < -pxFromDp(40))
			{
				dx = 0;
			}
			if(window.getLayoutParams().y+dy>pxFromDp(40)+height || window.getLayoutParams().y+dy < -pxFromDp(40))
			{
				dy = 0;
			}
			
			
			window.edit().setPosition(window.getLayoutParams().x+(int)dx, window.getLayoutParams().y+(int)dy).commit();
			
			// Once both axes have stopped, the icon snaps to the saved corner and plays the press
			// animation. The fling loop then stops sending because dx and dy are both 0.
			if(dx==0&&dy==0)
			{
				stick(id);
				window.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(this, R.anim.press));
			}
		}
	}

}
