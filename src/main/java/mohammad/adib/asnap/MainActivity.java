/*
 * Launches the floating Icon window (id 1) and exits. It shows a tutorial first unless the "key"
 * preference records that the tutorial was dismissed with its checkbox ticked.
 */
package mohammad.adib.asnap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;

import wei.mark.standout.StandOutWindow;

public class MainActivity extends Activity {

/**
 * Root folder for captures; its temp subfolder holds each screenshot until the dialog saves or
 * discards it.
 */
public final static String path = Environment.getExternalStorageDirectory().getPath()+"/aSNAP/";
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
	    super.onCreate(savedInstanceState);
	    // "key" stores the checkbox state from the done button, so an unticked box brings the
	    // tutorial back on the next launch.
	    boolean key = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("key", false);
	    if(!key)
	    {
	    	//Show tutorial
	    	setContentView(R.layout.tutorial);
	    	ImageView done=(ImageView)findViewById(R.id.done);
	    	CheckBox cb=(CheckBox)findViewById(R.id.checkBox);
	    	
	    	Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	    	// fade_out repeated forever in reverse mode over 700 ms makes the done button pulse.
	    	Animation pulse = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	    	pulse.setRepeatCount(Animation.INFINITE);
	    	pulse.setDuration(700);
	    	pulse.setRepeatMode(Animation.REVERSE);
	    	done.startAnimation(pulse);
	    	cb.startAnimation(fadeIn);
	    	done.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean("key", ((CheckBox)findViewById(R.id.checkBox)).isChecked());
					editor.commit();
					// The icon is started only after the tutorial is dismissed, and the activity
					// closes right away.
					StandOutWindow.show(MainActivity.this, Icon.class, 1);
					finish();
				}});
	    	// The temp folder that screencap writes into is created only on the tutorial path.
	    	File dir = new File(MainActivity.path+"temp/");
			dir.mkdirs();
	    }
	    else
	    {
		    StandOutWindow.show(MainActivity.this, Icon.class, 1);
		    finish();
	    }
	}
}
