/*
 * Lets the user choose one of three safe modes with radio buttons and keeps the choice in private
 * shared preferences. onCreate loads the stored mode and checks the matching button. Each click
 * updates mnSafeMode. onPause and onStop write that mode back and set result code 8 for the
 * calling activity.
 */
package alvetor.unicontel.soundplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

public class Properties extends Activity {

	public static final String PREFS_NAME = "SoundPlayerPrefsFile";

	public SharedPreferences mPreferences = null;
	public static final int DEF_NONE_SAFE = 0;
	public static final int DEF_SCREEN_SAFE = 1;
	public static final int DEF_DEVICE_SAFE = 2;
	public int mnSafeMode = DEF_NONE_SAFE;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferences);
		// Set now, because the back key finishes the activity before onPause sets it again.
		setExitCode();
		GetPreferences();
		RadioButton radioBut1 = (RadioButton) findViewById(R.id.radioButton1);
		RadioButton radioBut2 = (RadioButton) findViewById(R.id.radioButton2);
		RadioButton radioBut3 = (RadioButton) findViewById(R.id.radioButton3);
		// Any value other than 0 or 1, including an unexpected stored number, checks the third
		// button.
		if (mnSafeMode == DEF_NONE_SAFE) {
			radioBut1.setChecked(true);
		} else if (mnSafeMode == DEF_SCREEN_SAFE) {
			radioBut2.setChecked(true);
		} else {
			radioBut3.setChecked(true);
		}
	}

	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radioButton1:
			// The mode changes only when the clicked button ends up checked.
			if (checked)
				mnSafeMode = DEF_NONE_SAFE;
			break;
		case R.id.radioButton2:
			if (checked)
				mnSafeMode = DEF_SCREEN_SAFE;
			break;
		case R.id.radioButton3:
			if (checked)
				mnSafeMode = DEF_DEVICE_SAFE;
			break;
		}
	}

	public void onPause() {
		SetPreferences();
		setExitCode();
		super.onPause();
	}

	public void onStop() {
		SetPreferences();
		setExitCode();
		super.onStop();
	}

	public void setExitCode() {
		setResult(8);
	}

	public void GetPreferences() {
		if (mPreferences == null) {
			mPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		}
		if (mPreferences == null)
			return;

		// With no stored value the mode defaults to DEF_DEVICE_SAFE, so the first visit shows the
		// third button checked.
		mnSafeMode = mPreferences.getInt("SaveMode", DEF_DEVICE_SAFE);

	}

	public void SetPreferences() {

		// Nothing is written until GetPreferences has obtained the preferences object.
		if (mPreferences == null)
			return;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("SaveMode", mnSafeMode);
		// commit writes synchronously, so the value is stored before onPause or onStop returns.
		editor.commit();
	}

}
