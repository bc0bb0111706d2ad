/*
 * Shows the screenshot captured to the temp path and lets the user save, share or discard it.
 * While the dialog is in front it sends request code 1 to the floating Icon window (id 1), which
 * hides it, and on pause or destroy it sends code 0, which shows it again. The temp file is
 * deleted on back press and in onDestroy, so any exit that did not move the file away discards the
 * capture.
 */
package mohammad.adib.asnap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import wei.mark.standout.StandOutWindow;

public class DialogActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.dialog);

		// Request code 1 sets the Icon window to GONE in Icon.onReceiveData, so the icon stays
		// hidden while the preview is up.
		StandOutWindow.sendData(this, Icon.class, 1,1,new Bundle(),RegionWindow.class, -2);
	
		Bitmap bitmap = BitmapFactory.decodeFile(getPath());
		
		ImageView myImageView = (ImageView) findViewById(R.id.preview);
		
		myImageView.setImageBitmap(bitmap);
		
		// A missing file means the capture produced no output, so the placeholder image is shown
		// and every action is disabled, leaving back as the only way out.
		if(!new File(getPath()).exists())
		{
			myImageView.setImageDrawable(getResources().getDrawable(R.drawable.root));
			
			findViewById(R.id.saveButton).setEnabled(false);
			findViewById(R.id.shareButton).setEnabled(false);
			findViewById(R.id.deleteButton).setEnabled(false);
		}
		else
		{
			//Save
			findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
				    
					    try
					    {
					    	// The name has the form IMG_yyyyMMdd_HHmmss.png and uses US formatting
					    	// so the digits are ASCII.
					    	String name="/IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())+".png";
					        // Renaming moves the capture out of temp, so the delete in onDestroy
					        // then finds nothing to remove. Any failure is swallowed and the
					        // dialog still closes.
					        new File(getPath()).renameTo(new File(MainActivity.path+name));
							galleryAddPic(Uri.fromFile(new File(MainActivity.path+name)));
					    }
					    catch(Exception e){ }
				    
				    finish();
				}});
			
			//Share intent
			findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener(){
	
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					try {
						Intent shareIntent = new Intent();  
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getPath())));
						shareIntent.setType("image/png");
						// The shared Uri points at the temp file, which stays in place until this
						// dialog is destroyed.
						startActivity(Intent.createChooser(shareIntent, "Share Screenshot").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					} catch (Exception e) {
						Toast.makeText(DialogActivity.this, "Share failed", Toast.LENGTH_SHORT).show();
					}
				}});
			
			//Delete
			findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// Discarding needs only finish, because onDestroy deletes the temp file.
					finish();
				}});
		}
	}

	private void galleryAddPic(Uri uri) {
	    // The media scanner broadcast makes the moved file show up in the gallery.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    mediaScanIntent.setData(uri);
	    this.sendBroadcast(mediaScanIntent);
	    Toast.makeText(this, "Saved and added to gallery", Toast.LENGTH_SHORT).show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	       
	    	// Back deletes the capture before closing. Other keys fall through to the default
	    	// handling.
	    	new File(getPath()).delete();
	        finish();
	        handled = true;
	    }
	    return handled || super.onKeyDown(keyCode, event);
	}
	
	private String getPath()
	{
		return MainActivity.path+"temp/screenshot.png";
	}
	
	protected void onPause() {
		super.onPause();
		// Code 0 brings the Icon window back whenever the dialog leaves the foreground.
		StandOutWindow.sendData(this, Icon.class, 1, 0,new Bundle(),RegionWindow.class, -2);
	}
	
	protected void onDestroy() {
		super.onDestroy();		
		try {
			new File(getPath()).delete();
		} catch (Exception e) {}
		StandOutWindow.sendData(this, Icon.class, 1, 0,new Bundle(),RegionWindow.class, -2);
	}

}
