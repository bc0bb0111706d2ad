/*
 * Shows a floating, draggable and pinch-resizable square that marks a screen region, and captures
 * that region when the square is tapped without being dragged. A tap fades the square out, hides
 * it, runs screencap through su on a worker thread, vibrates and closes the window. onClose then
 * crops the saved full-screen PNG to the window's on-screen bounds, writes it back to the same
 * file and opens DialogActivity. The taken flag links these steps: onShow clears it, a tap sets
 * it, and onClose crops only when it is set. Icon is sent code 1 on show and 0 on close.
 */
package mohammad.adib.asnap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.Utils;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class RegionWindow extends StandOutWindow
	{

		/**
		 * taken blocks all further dragging once a capture starts and tells onClose to crop; down
		 * is true from ACTION_DOWN until ACTION_UP.
		 */
		public boolean	taken, down;
		/**
		 * Set once the finger has travelled more than 4 dp from the first touch; an ACTION_UP with
		 * this still false counts as a tap.
		 */
		private boolean	moved;

		@Override
		public String getAppName()
			{
				return "RegionWindow";
			}

		@Override
		public int getAppIcon()
			{
				return android.R.drawable.ic_menu_close_clear_cancel;
			}

		@Override
		public void createAndAttachView(final int id, FrameLayout frame)
			{
				// create a new layout from region.xml
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				final View v = inflater.inflate(R.layout.region, frame, true);
				((TextView) v.findViewById(R.id.textView2)).setText("Select Region\nTap to screenshot");
				v.findViewById(R.id.corner_r4).setOnTouchListener(new View.OnTouchListener()
					{

						public boolean onTouch(View v, MotionEvent event)
							{
								// Only the corner_r4 view sends touches to the library's resize
								// handler, so dragging that corner resizes the window while the
								// rest of the body moves it.
								return onTouchHandleResize(id, RegionWindow.this.getWindow(id), v, event);
							}
					});

				// fade out the hint text, then fade in the image
				Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				anim.setDuration(1500);
				// The hint stays fully visible for 1 s and then fades over 1.5 s, so it is gone at
				// 2.5 s.
				anim.setStartOffset(1000);
				anim.setAnimationListener(new Animation.AnimationListener()
					{

						public void onAnimationEnd(Animation animation)
							{
								v.findViewById(R.id.textView2).setVisibility(View.GONE);
							}

						public void onAnimationRepeat(Animation animation)
							{
							}

						public void onAnimationStart(Animation animation)
							{
							}
					});
				v.findViewById(R.id.textView2).startAnimation(anim);

				Animation anim2 = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				anim2.setDuration(1000);
				// The image begins fading in at 2 s, overlapping the last 0.5 s of the hint's
				// fade.
				anim2.setStartOffset(2000);
				v.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				v.findViewById(R.id.imageView1).startAnimation(anim2);
			}

		private int pxFromDp(float dp)
			{
				// For example, a density of 2.0 turns 200 dp into 400 px; fractional pixels are
				// truncated.
				return (int) (dp * getResources().getDisplayMetrics().density);
			}

		@Override
		public StandOutLayoutParams getParams(int id, Window window)
			{
				// The window starts as a 200 dp square, and the last two arguments set its minimum
				// size to 60 dp.
				return new StandOutLayoutParams(id, pxFromDp(200), pxFromDp(200), Integer.MIN_VALUE, Integer.MIN_VALUE, pxFromDp(60), pxFromDp(60));
			}

		@Override
		public boolean onTouchHandleMove(final int id, final Window window, View view, MotionEvent event)
			{
				// After a capture starts, every touch is swallowed, so a second tap cannot start
				// another capture.
				if (taken)
					{
					return true;
					}
				StandOutLayoutParams params = window.getLayoutParams();
				// These totals are read before this event updates lastX and lastY, so during
				// ACTION_MOVE they lag one event behind.
				int totalDeltaX = window.touchInfo.lastX - window.touchInfo.firstX;
				int totalDeltaY = window.touchInfo.lastY - window.touchInfo.firstY;

				switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							window.touchInfo.lastX = (int) event.getRawX();
							window.touchInfo.lastY = (int) event.getRawY();
							window.touchInfo.firstX = window.touchInfo.lastX;
							window.touchInfo.firstY = window.touchInfo.lastY;
							down = true;
							moved = false;

							break;
						case MotionEvent.ACTION_UP:

							// move/resize ended
							window.touchInfo.moving = false;
							down = false;
							if (moved)
								break;

							// a tap without moving takes the screenshot
							taken = true;
							Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
							anim.setDuration(100);
							anim.setAnimationListener(new Animation.AnimationListener()
								{

									public void onAnimationEnd(Animation animation)
										{
											final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
											// The window is hidden before screencap runs, so the
											// overlay does not appear in the image.
											window.setVisibility(View.GONE);

											new Thread(new Runnable()
												{
													public void run()
														{

															// sendShellCommand blocks until the su process
															// exits, which is why this runs off the UI thread;
															// close(id) then leads to onClose, which crops the
															// saved file.
															Log.d("Screenshot", Shell.sendShellCommand(new String[]
																{ "su", "-c", "screencap -p " + MainActivity.path + "temp/screenshot.png" }));
															v.vibrate(40);

															close(id);
														}
												}).start();
										}

									public void onAnimationRepeat(Animation animation)
										{
										}

									public void onAnimationStart(Animation animation)
										{
										}

								});

							window.getChildAt(0).startAnimation(anim);

							break;

						case MotionEvent.ACTION_MOVE:
							// Deltas are measured from the previous event, so the window follows
							// the finger step by step.
							int deltaX = (int) event.getRawX() - window.touchInfo.lastX;
							int deltaY = (int) event.getRawY() - window.touchInfo.lastY;
							window.touchInfo.lastX = (int) event.getRawX();
							window.touchInfo.lastY = (int) event.getRawY();

							if (!window.touchInfo.moving)
								{
									// Until the finger has moved threshold pixels from where it
									// first touched, ACTION_MOVE does nothing, so small jitter
									// neither moves the window nor counts as a drag.
									if (Math.abs(totalDeltaX) >= params.threshold || Math.abs(totalDeltaY) >= params.threshold)
										{
											window.touchInfo.moving = true;
										}
									else
										break;
								}

							if (Utils.isSet(window.flags, StandOutFlags.FLAG_BODY_MOVE_ENABLE))
								{
									// Multi-finger events, such as a pinch resize, do not shift
									// the position.
									if (event.getPointerCount() == 1)
										{
											// move
											params.x += deltaX;
											params.y += deltaY;
										}
									// This 4 dp limit is separate from params.threshold; at
									// density 2.0 it is 8 px.
									if (Math.abs(totalDeltaX) > pxFromDp(4) || Math.abs(totalDeltaY) > pxFromDp(4))
										{
											moved = true;
										}

									window.edit().setPosition(params.x, params.y).commit();
								}
							break;
					}

				onMove(id, window, view, event);
				return true;
			}

		@Override
		public Animation getCloseAnimation(int id)
			{
				// no animation
				return null;
			}

		@Override
		public int getFlags(int id)
			{
				return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
						| StandOutFlags.FLAG_BODY_MOVE_ENABLE | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;

			}

		@Override
		public boolean onKeyEvent(final int id, Window window, KeyEvent event)
			{

				boolean consumed = true;
				// Only releasing the back key is consumed, and it closes the window; every other
				// key event passes on.
				if (event.getAction() == KeyEvent.ACTION_UP)
					{
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
							{
								close(id);
							}
						else
							{
							consumed = false;

							}
					}
				else
					{
					consumed = false;
					}

				return consumed;
			}

		@Override
		public boolean onShow(int id, Window window)
			{
				Bundle data = new Bundle();
				// Cleared on each showing, so closing a fresh window with back does not crop an
				// old screenshot.
				taken = false;
				sendData(RegionWindow.this, Icon.class, 1, 1, data, RegionWindow.class, id);
				return false;
			}

		@Override
		public boolean onClose(int id, Window window)
			{
				// Only a capture taken in this showing is cropped; back or the notification just
				// closes.
				if (taken)
				try
					{
						// crop the full screenshot to the selected region
						Bitmap bitmap = BitmapFactory.decodeFile(getPath());
						int[] loc = new int[2];
						window.getLocationOnScreen(loc);

						// The window's screen position and size are used directly as the pixel
						// crop rectangle. If the file is missing or the rectangle extends past the
						// bitmap, the outer catch skips the crop and the dialog.
						Bitmap cropped = Bitmap.createBitmap(bitmap, loc[0], loc[1], window.getWidth(), window.getHeight());

						FileOutputStream fos;
						try
							{
								// The crop overwrites the full screenshot in place; PNG is
								// lossless, so the quality value of 70 has no effect.
								fos = new FileOutputStream(getPath());
								cropped.compress(Bitmap.CompressFormat.PNG, 70, fos);
								fos.flush();
								fos.close();
							}
						catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
						catch (Exception e)
							{
								e.printStackTrace();
							}

						// The dialog still opens when writing fails, because the inner catches
						// swallow those errors.
						Intent i = new Intent(this, DialogActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(i);
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}

				// This is sent on every close, whether or not a capture was taken.
				sendData(RegionWindow.this, Icon.class, 1, 0, new Bundle(), RegionWindow.class, id);

				return false;
			}

		private String getPath()
			{
				// This must match the screencap target built in onTouchHandleMove, or the crop
				// will read the wrong file.
				return MainActivity.path + "temp/screenshot.png";
			}

		@Override
		public String getPersistentNotificationMessage(int id)
			{
				return "";
			}

		@Override
		public Intent getPersistentNotificationIntent(int id)
			{
				// Tapping the notification closes the window, which runs onClose like the back key
				// does.
				return StandOutWindow.getCloseIntent(this, RegionWindow.class, id);
			}

	}
