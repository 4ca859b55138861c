/*
 * Front screen of a folder-based music player. It starts and binds ServicePlay, which owns the
 * media player, the list adapter and the current and previous file indexes. The activity wires the
 * list, buttons, seek bar and time labels to that service and hands itself over through setMain.
 * Folder choice and settings come back from the ListFolder and Properties activities through
 * onActivityResult. State is saved to SharedPreferences in onStop and read back in onCreate and
 * after a folder pick. In screen-safe mode a polling thread dims the window after 30 idle seconds,
 * and every touch restores the brightness.
 */
package alvetor.unicontel.soundplayer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class MainActivityPlay extends Activity {
/**
 * Name of the preferences file read by GetPreferences and GetPreferencesSave and written by
 * SetPreferences.
 */
public static final String PREFS_NAME = "SoundPlayerPrefsFile";
public SharedPreferences mPreferences = null;
/**
 * The "previous" copies hold the values used for the last list fill; the PICK_FOLDERS branch
 * compares them with freshly read preferences to decide whether the list must be rebuilt.
 */
private boolean _bIncludeSubFolders = false, _bPreviousSubFolders = false;
private String _strSelectedFolder = "/";
private String _strPreviousFolder = "/"; 
/**
 * Set just before a refill Runnable is posted and cleared when it ends, so a PICK_FOLDERS result
 * that arrives meanwhile returns early.
 */
private boolean _fillProcess = false;
public SeekBar  seekBarProgress;
/**
 * Request code matched in onRequestPermissionsResult; both storage permissions are asked for in
 * one request.
 */
private static final int REQUEST_EXTERNAL_STORAGE = 111;
private static String[] PERMISSIONS_STORAGE = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
};
/**
 * Saved playback offset handed to SelectNewFile by StartSelectionFile; reset to 0 whenever a
 * different folder is filled.
 */
public int nElapsedTime = 0;

private ProgressBar spinner = null;
private ListView listfiles = null;
private Button butPlay = null;
private Button butPause = null;
private Button butRandom = null;
private Button butSpeed = null;
private Button butNext =  null;
private Button butPrev =  null;
public TextView txtSongURL = null;
public TextView txtTime = null;
private TextView txtFolder = null;
private TextView txtFolder2 = null;
private boolean _bRandom = false;
private float _fSpeed = 1.0f;
/**
 * Loaded only by GetPreferences(true); when set, StartSelectionFile matches files by name against
 * _strSelectedFile and LastFilled starts playback once the list is filled.
 */
private boolean _bIsFileClicked = false;
private String _strSelectedFile = "";
/**
 * Total-duration suffix such as "/03:25" built by AllTime and appended by ShowTime.
 */
private String _strAll = "";
private final float LOW_BRIGHT = 0.04f;
/**
 * True means the list still has to be filled by InitFolders or onServiceConnected; results from
 * the settings and folder screens clear it so the onStart that follows does not refill.
 */
private boolean m_bNeedRefill = true;
public final int crYell = Color.rgb(255, 199, 66);
private int nPrevModeB = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL; // 0 - самостоятельный, 1 - автоматически
/**
 * System brightness level scaled to 0..1, captured together with nPrevModeB and restored by
 * setLight.
 */
private float fPrevBright = 1.0f;
/**
 * Volatile because these three are shared with the ThreadBright worker: mbRun ends its loop,
 * mnPretime is the last touch time and bBlack marks the screen as dimmed.
 */
private volatile boolean mbRun = false;
private volatile long mnPretime = SystemClock.uptimeMillis();
private volatile boolean bBlack = false;
/**
 * Read from the "SaveMode" preference: DEF_SCREEN_SAFE enables dimming and keeps the screen on,
 * DEF_NONE_SAFE only keeps it on, and other values clear the keep-on flag.
 */
private int mnSafeMode = Properties.DEF_DEVICE_SAFE;
private int nOrientation = 0;
/**
 * List index saved as "LastPlayedFile" and handed to the service as nCurrentFile before each fill.
 */
private int mnLastPlayedFile = 0;
/**
 * Double-tap state for item clicks: the first tap only stores its time here.
 */
private long mPrevTime = 0;
private boolean mWasClicked = false;
protected static final int RESULT_SETTINGS = 8;
protected static final int PICK_FOLDERS = 7;
private ServicePlay mService = null;
/**
 * True only between onServiceConnected and onServiceDisconnected; service calls check it together
 * with mService.
 */
private boolean isBound = false;
public boolean isVisible = false;
/**
 * Last shown toast, cancelled before the next one so button feedback does not queue up.
 */
public Toast toastobject = null;
/**
 * Progress bar of the row under the finger; non-null while a row is pressed, and at most one row
 * shows it.
 */
private ProgressBar spinnerin = null;
/**
 * True when the index in the preferences differs from the one in memory, or after permissions are
 * granted; it forces a refill after a folder pick even if the folder is unchanged.
 */
private boolean bFileChanged = false;

@Override
protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Starting the service before binding keeps it running after unbindService in onDestroy; binding
  // is asynchronous, so mService stays null until onServiceConnected.
  Intent sp = new Intent(this, ServicePlay.class);
  startService(sp);
  bindService(sp, myConnection, Context.BIND_AUTO_CREATE);
  isVisible = true;

  // Large screens are locked to their current orientation, smaller ones to portrait.
  if (isTablet(this)) {
    nOrientation = getScreenOrientation();
  } else {
    nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  }
  setRequestedOrientation(nOrientation);

  // Capture the user's brightness mode and level before anything dims the screen, so setLight can
  // put them back.
  nPrevModeB = GetBrightMode();
  fPrevBright = getBright();

  // GetPreferences(false) also loads the random flag and elapsed time; copying folder and
  // subfolder flag lets a later pick detect a change.
  GetPreferences(false);
  _strPreviousFolder = _strSelectedFolder;
  _bPreviousSubFolders = _bIncludeSubFolders;

  setContentView(R.layout.activity_main_activity_play);

  txtSongURL = (TextView) findViewById(R.id.TextFile);
  txtTime = (TextView) findViewById(R.id.TextTime);
  txtFolder = (TextView) findViewById(R.id.textViewFolder);
  txtFolder2 = (TextView) findViewById(R.id.textViewFolder2);
  txtSongURL.setText(" ");
  txtTime.setText(" ");

  seekBarProgress = (SeekBar) findViewById(R.id.seekBarPlay);
  // Progress runs from 0 to 999 and is mapped to a position in onStopTrackingTouch.
  seekBarProgress.setMax(999);
  seekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 
@Override
// SeekBar не изменяется внутри взаимодействия.
public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

@Override
public void onStartTrackingTouch(SeekBar seekBar) {
    // Dragging the seek bar counts as activity and undims the screen.
    setLight();
}

@Override
public void onStopTrackingTouch(SeekBar seekBar) {
  if(!isBound || mService == null || mService.mMediaPlayer == null) return;
  if(mService.mMediaPlayer.isPlaying()) {
    // Position = seconds of the file times progress. Example: 200000 ms gives totalDuration 200,
    // and progress 500 gives 100000 ms, the middle of the file.
    int totalDuration = (mService.mediaFileLengthInMilliseconds / 1000);
    int currentPosition = totalDuration * seekBar.getProgress();
    // Both stored positions are set to the target so the service's tracking matches the jump.
    mService.nPrevPosition = currentPosition;
    mService.nCurPosition = currentPosition;
    mService.mMediaPlayer.seekTo(currentPosition);
  } else {
    // When not playing, the service is only told about the change if a file is selected.
    if(mService.nCurrentFile > -1)
      mService.SetPlayPosition(-1);
  }
}

  });

  listfiles = (ListView) findViewById(R.id.listViewFiles);
  listfiles.setLongClickable(true);
  listfiles.setOnTouchListener(new OnTouchListener() {
@Override
public boolean onTouch(View v, MotionEvent event) {
  // On touch-down the pressed row shows its own spinner; a row that already shows one blocks a
  // second.
  if(event.getAction() == MotionEvent.ACTION_DOWN) {
    setLight();
    if(spinnerin != null) return false;

    // locate & return the selected View
    View v2Clicked = selByXY((int)event.getX(), (int)event.getY());
    if(v2Clicked == null) return false;

    spinnerin = (ProgressBar) v2Clicked.findViewById(R.id.progressBar2);
    if(spinnerin == null) return false;
    spinnerin.setVisibility(View.VISIBLE);
  }

  // Lifting the finger always hides the row spinner.
  if(event.getAction() == MotionEvent.ACTION_UP) {
    if(spinnerin != null) {
      spinnerin.setVisibility(View.GONE);
      spinnerin = null;
    }
  }
  // Returning false lets the ListView still handle the click, long click and scroll.
  return false;
}
  });

listfiles.setOnScrollListener(new AbsListView.OnScrollListener() {
@Override
public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                   int totalItemCount) {}

@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
  // Once the touch turns into a scroll drag, the pressed-row spinner is dropped.
  if(spinnerin != null) {
    if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
      spinnerin.setVisibility(View.GONE);
      spinnerin = null;
    }
  }
}

 });

  listfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
@Override
public void onItemClick(AdapterView<?> a, View v, int position, long id) {
if(!isBound || mService == null || mService.adapter == null) return; // not ready
    // Playing by click needs two taps within 4 s: the first only records the time. Example: taps
    // at 0 and 3000 ms play the second tap's row; a second tap after 4000 ms resets, and the next
    // tap starts over.
    if(!mWasClicked) {
      mWasClicked = true;
      mPrevTime = System.currentTimeMillis();
      return;
    }
    mWasClicked = false;
    if(System.currentTimeMillis() - mPrevTime > 4000) return;

    if(spinnerin != null) {
      spinnerin.setVisibility(View.GONE);
      spinnerin = null;
    }

    // Tapping the file already current does nothing.
    if(position == mService.nCurrentFile) return;  //already playing this...
    // The old index is kept as nPrevFile before SelectNewFile starts the new row from offset 0.
    mService.nPrevFile = mService.nCurrentFile;
    mService.adapter.SetSelectedItem(position);
    mService.SelectNewFile(position, 0);
  }
  });

  listfiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
@Override
public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
if(!isBound || mService == null || mService.adapter == null) return false; // not ready
    // A long press plays at once and cancels any pending first tap.
    mWasClicked = false;
    if(spinnerin != null) {
      spinnerin.setVisibility(View.GONE);
      spinnerin = null;
    }

    if(position == mService.nCurrentFile) return false;  //already playing this...
    mService.nPrevFile = mService.nCurrentFile;
    mService.adapter.SetSelectedItem(position);
    mService.SelectNewFile(position, 0);
    return false;
  }
});

  butPrev = (Button) findViewById(R.id.butPrev);
  butRandom = (Button) findViewById(R.id.butRandom);
  butPlay = (Button) findViewById(R.id.butPlay);
  butPause = (Button) findViewById(R.id.butPause);
  butNext = (Button) findViewById(R.id.butNext);
  butSpeed = (Button) findViewById(R.id.butSpeed);
  // From API 23 the speed and random buttons share one place, swapped by setButtonsEnable; below
  // that the speed button is left as the layout sets it.
  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) butSpeed.setVisibility(View.GONE);

  // Transport buttons stay disabled until LastFilled enables them after the list is filled.
  butPlay.setEnabled(false);
  butPause.setVisibility(View.GONE);
  butNext.setEnabled(false);
  butPrev.setEnabled(false);
  butRandom.setSelected(_bRandom);
  // Usually skipped because binding has not completed yet; the random flag is pushed again in
  // onServiceConnected and FillInitFolder.
  if(isBound && mService != null)
    mService.setRandom(_bRandom);

  spinner = (ProgressBar) findViewById(R.id.progressBar1);
  spinner.setVisibility(View.GONE);

  setClickFolderSelection();
  setPushToScreen();
  if(!verifyStoragePermissions(this))
    Toast.makeText(this, getResources().getString(R.string.waitPermission), Toast.LENGTH_SHORT).show();
}

/**
 * bSet true shows the stopped state with Play; false shows Pause while playing. On API 23 and
 * above, speed is visible only while playing and random only while stopped.
 */
public void setButtonsEnable(boolean bSet, boolean bNext, boolean bPrev) {
  butPrev.setEnabled(bPrev);
  butNext.setEnabled(bNext);

  if(bSet) {
    butPause.setVisibility(View.GONE);
    butPlay.setEnabled(true);
    butPlay.setVisibility(View.VISIBLE);
    butPause.setEnabled(false);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      butSpeed.setVisibility(View.GONE);
      butRandom.setVisibility(View.VISIBLE);
    }
  } else {
    butPlay.setVisibility(View.GONE);
    butPlay.setEnabled(false);
    butPause.setEnabled(true);
    butPause.setVisibility(View.VISIBLE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      butSpeed.setVisibility(View.VISIBLE);
      butRandom.setVisibility(View.GONE);
    }
  }
}

/**
 * Returns the visible row whose hit rectangle spans y in the list's coordinates; x is not checked.
 * Edges are inclusive, so a y on a shared border returns the upper row.
 */
public View selByXY(int x, int y) {
    Rect bound_rect = new Rect();
    int total_count = listfiles.getChildCount();
    View child = null;
    for(int i = 0; i < total_count; i++) {
      child = listfiles.getChildAt(i);
      if(child == null) continue;
      child.getHitRect(bound_rect); //get visible scroll bound

      if((bound_rect.top <= y) && (bound_rect.bottom >= y))
        return child;
    }
    return null;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  switch(requestCode) {
  // Back from settings: only the safe mode is reloaded, and the list is not refilled.
  case RESULT_SETTINGS:
    m_bNeedRefill = false;
    GetPreferencesSave();
    setLight();
    mnPretime = SystemClock.uptimeMillis();
    // Starts the dimming thread if screen-safe mode was switched on and it is not running; any
    // other mode stops it through mbRun.
    if(mnSafeMode == Properties.DEF_SCREEN_SAFE) {
      if(!mbRun) {
        mbRun = true;
        ThreadBright();
      }
    } else mbRun = false;

    if((mnSafeMode != Properties.DEF_SCREEN_SAFE) && (mnSafeMode != Properties.DEF_NONE_SAFE)) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    break;
  // Back from the folder picker: GetPreferences(true) also reads the clicked-file name, whatever
  // the result code.
  case PICK_FOLDERS:
    synchronized(this) {
      if(_fillProcess) return;
    }
    GetPreferences(true);
    m_bNeedRefill = false;
    setLight();
    spinner.setVisibility(View.GONE);
    // A refill happens when the folder, the subfolder flag or the stored file index changed.
    if((!_strPreviousFolder.contentEquals(_strSelectedFolder)) || (_bPreviousSubFolders != _bIncludeSubFolders) || bFileChanged) { //----a new folder selected----
      // The index goes back to 0 for a new folder or an index of -1, unless the stored index
      // itself changed, so a picked file's index is kept.
      if((!_strPreviousFolder.contentEquals(_strSelectedFolder) || (mnLastPlayedFile == -1)) && (!bFileChanged))
        mnLastPlayedFile = 0;
      // Playback is stopped before the adapter is cleared.
      if(isBound && mService != null) mService.Stop(true);
      _strPreviousFolder = _strSelectedFolder;
      _bPreviousSubFolders = _bIncludeSubFolders;
      nElapsedTime = 0;
      synchronized(this) {
        _fillProcess = true;
      }
      // Posted to the list so the rebuild runs on the UI thread after the current event; the
      // spinner shown here is hidden by LastFilled.
      listfiles.post(new Runnable() {
@Override
public void run() {
try {
  txtSongURL.setText(" ");
  txtTime.setText(" ");
  if(isBound && mService != null && mService.adapter != null) {
    mService.nPrevFile = -1;
    mService.nCurrentFile = mnLastPlayedFile;
    mService.adapter.clear();
    mService.adapter.notifyDataSetChanged();
  }
  // With subfolders the label gets a "..". Example: "/" becomes "/.." and "/Music" becomes
  // "/Music/..".
  if(_bPreviousSubFolders) {
    if(_strSelectedFolder.equalsIgnoreCase("/")) {
      txtFolder.setText(_strSelectedFolder + "..");
      txtFolder2.setText(_strSelectedFolder + "..");
    } else {
      txtFolder.setText(_strSelectedFolder + "/..");
      txtFolder2.setText(_strSelectedFolder + "/..");
    }
  } else {
    txtFolder.setText(_strSelectedFolder);
    txtFolder2.setText(_strSelectedFolder);
  }
  butPlay.setEnabled(false);
  butPause.setEnabled(false);
  butNext.setEnabled(false);
  butPrev.setEnabled(false);
  if(isBound && mService != null && mService.adapter != null) {
    mService.bIsFilled = false;
    mService.adapter.setNewFolder(_strSelectedFolder, _bIncludeSubFolders);
    spinner.setVisibility(View.VISIBLE);
  }
} catch (Exception e) {}
synchronized(this) {
  _fillProcess = false;
}
}
});
    }
  // PICK_FOLDERS falls through here; both cases end in the super call.
  default:
  }
  super.onActivityResult(requestCode, resultCode, data);
}

/**
 * True for large and extra-large screen layouts.
 */
private boolean isTablet(Context context) {
    return context.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
}

/**
 * Turns the current rotation into a fixed orientation constant, allowing for whether the device is
 * naturally portrait. Example: rotation 90 with width > height means a naturally portrait device,
 * so LANDSCAPE; rotation 0 with width > height means naturally landscape, so LANDSCAPE as well.
 */
private int getScreenOrientation() {
	final int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
	final DisplayMetrics dm = new DisplayMetrics();
	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	final int w = dm.widthPixels;
	final int h = dm.heightPixels;
	int orientation = -1;

	if(((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (h > w) || ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (w > h)) {
		// natural orientation is portrait
		switch(rotation) {
		case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
		case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
		case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
		case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
		default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
		}
	} else {
		// natural orientation is landscape
		switch(rotation) {
		case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
		case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
		case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
		case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
		default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
		}
	}

  return orientation;
}

/**
 * Fills the list from the saved folder. A missing folder falls back to "/", and the previous
 * folder is set to " " so the next pick always counts as a change.
 */
public void FillInitFolder() { // Last saved folder
  try {
    File open = new File(_strSelectedFolder);
    if(!open.exists()) {
      String strTem = getResources().getString(R.string.pathnotexist) + "(" + _strSelectedFolder + ")";
      _strSelectedFolder = "/";
      _strPreviousFolder = " ";
      mnLastPlayedFile = 0;
      nElapsedTime = 0;
      Toast.makeText(this, strTem, Toast.LENGTH_LONG).show();
    }
    if(_bPreviousSubFolders) {
      if(_strSelectedFolder.equalsIgnoreCase("/")) {
        txtFolder.setText(_strSelectedFolder + "..");
        txtFolder2.setText(_strSelectedFolder + "..");
      } else {
        txtFolder.setText(_strSelectedFolder + "/..");
        txtFolder2.setText(_strSelectedFolder + "/..");
      }
    } else {
      txtFolder.setText(_strSelectedFolder);
      txtFolder2.setText(_strSelectedFolder);
    }
    spinner.setVisibility(View.VISIBLE);
    // If the service is not bound yet, m_bNeedRefill is set so onServiceConnected does the fill
    // instead.
    listfiles.post(new Runnable() {
@Override
public void run() {
try {
  if(isBound && mService != null && mService.adapter != null) {
    mService.setRandom(_bRandom);
    mService.nCurrentFile = mnLastPlayedFile;
    mService.adapter.setNewFolder(_strSelectedFolder, _bIncludeSubFolders);
  } else {
    m_bNeedRefill = true;
  }
} catch (Exception e) {}
}
});
  } catch(Exception e) {
    e.printStackTrace();
    m_bNeedRefill = true;
  }
}

/**
 * Each transport button first shows its showToast code; every click, handled or not, ends by
 * undimming the screen.
 */
public void onBtnClicked(View v) {
  switch (v.getId()) {
  case R.id.butPlay:
    {
      showToast(3);
      Plays();
    }
    break;
  case R.id.butPause:
    showToast(2);
    Pause();
    break;
  case R.id.butNext:
    showToast(4);
    Next();
    break;
  case R.id.butPrev:
    showToast(6);
    Previous();
    break;
  case R.id.butRandom:
    Randoms();
    break;
  case R.id.butSpeed:
    setSpeed();
    break;
  case R.id.butFind:
    findFile();
    break;
  default:
    break;
  }
  setLight();
}

/**
 * Pauses playback and opens ListFolder in search mode. The adapter's task is released first, and
 * bFileChanged is reset so only changes read back on return trigger a refill.
 */
public void findFile() {
  if(!verifyStoragePermissions(this)) {
    Toast.makeText(this, getResources().getString(R.string.waitPermission), Toast.LENGTH_SHORT).show();
    return;
  }
  Pause();
  spinner.setVisibility(View.VISIBLE);
  setLight();
  final Intent splashIntent = new Intent();
  splashIntent.setClass(MainActivityPlay.this, ListFolder.class);
  if(isBound && mService != null && mService.adapter != null)
    mService.adapter.ReleaseTask();
  bFileChanged = false;
  splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  splashIntent.putExtra("paused", true);
  splashIntent.putExtra("search", true);
  startActivityForResult(splashIntent, PICK_FOLDERS);
}

/**
 * Example: 3725000 ms gives 3725 s, 62 min and 5 s, then 1 h and 2 min, so "/01:02:05"; under an
 * hour the hour part is left out.
 */
public void AllTime(int nMSec) {
  int nDur = nMSec / 1000;
  int nMinute = nDur / 60;
  int nSecond = nDur - nMinute * 60;
  int nHour = nMinute / 60;
  nMinute = nMinute - nHour * 60;
  if(nHour > 0) {
    _strAll = "/" + String.format(Locale.US, "%02d:%02d:%02d", nHour, nMinute, nSecond);
  } else {
    _strAll = "/" + String.format(Locale.US, "%02d:%02d", nMinute, nSecond);
  }
}
/**
 * The elapsed part chooses its own format. Example: 30 s into a one-hour file shows
 * "00:30/01:02:05". The suffix is whatever AllTime built last.
 */
public void ShowTime(int nMSec) {
  String STime;
  int nDur = nMSec / 1000;
  int nMinute = nDur / 60;
  int nSecond = nDur - nMinute * 60;
  int nHour = nMinute / 60;
  nMinute = nMinute - nHour * 60;
  if(nHour > 0) {
    STime = String.format(Locale.US, "%02d:%02d:%02d", nHour, nMinute, nSecond);
    STime += _strAll;
  } else {
    STime = String.format(Locale.US, "%02d:%02d", nMinute, nSecond);
    STime += _strAll;
  }
  txtTime.setText(STime);
}

/**
 * Posted so the selection and scroll run on the UI thread after the adapter has handled its
 * pending changes.
 */
public void SelectItem(int nPos) {
  listfiles.post(new Runnable() {
@Override
public void run() {
try {
  if(mService != null && mService.adapter != null)
    mService.adapter.SetSelectedItem(nPos);
  ensureVisible(listfiles, nPos);
} catch (Exception e) {}
}
});
}

/**
 * Without a bound service, recreate restarts the activity, which starts and binds the service
 * again.
 */
protected void Plays() {
  if(isBound && mService != null) mService.Play();
  else recreate();
}

protected void Pause() {
  if(isBound && mService != null) mService.Pause(true);
  else setButtonsEnable(true, false, false);
}

protected void Next() {
  if(isBound && mService != null) mService.GetNextFile(false);
}

protected void Previous() {
  if(isBound && mService != null) mService.GetPrevFile();
}

/**
 * Out-of-range positions are ignored. A row above the first visible one is scrolled to the top;
 * one at or past the last visible row is brought near the bottom. Example: first 10, last 19, nPos
 * 25 gives setSelection(17).
 */
public static void ensureVisible(ListView lw, int nPos) {
  if(lw == null) return;
  if((nPos < 0) || (nPos >= lw.getCount())) return;

  int first = lw.getFirstVisiblePosition(), last = lw.getLastVisiblePosition();
  if(nPos < first) lw.setSelection(nPos);
  else if(nPos >= last) lw.setSelection(nPos + 1 - (last-first));
}

protected void Randoms() {
  if(butRandom.isSelected()) {
    butRandom.setSelected(false);
    _bRandom = false;
    showToast(0);
  } else {
    butRandom.setSelected(true);
    _bRandom = true;
    showToast(1);
  }
  if(mService != null) mService.setRandom(_bRandom);
}

/**
 * Cycles 1.0, 1.25, 1.5 and back to 1.0. The exact float compares hold because only these
 * constants are ever assigned.
 */
protected void setSpeed() {
  if(_fSpeed == 1.0f) {
    _fSpeed = 1.25f;
    butSpeed.setText("x1.25");
  } else if(_fSpeed == 1.25f) {
    _fSpeed = 1.5f;
    butSpeed.setText("x1.5");
  } else {
    _fSpeed = 1.0f;
    butSpeed.setText("x1.0");
  }
  if(mService != null) {
    mService.setSpeed(_fSpeed);
    showToast(7);
  }
}

/**
 * Codes 0-7 pick a string resource; any other code shows an empty toast.
 */
public void showToast(int nShow) {
  if(toastobject != null)
    toastobject.cancel();

  String strTem = "";
  switch(nShow) {
  case 0:
    strTem = getResources().getString(R.string.normalorder);
    break;
  case 1:
    strTem = getResources().getString(R.string.randomorder);
    break;
  case 2:
    strTem = getResources().getString(R.string.pause);
    break;
  case 3:
    strTem = getResources().getString(R.string.play);
    break;
  case 4:
    strTem = getResources().getString(R.string.next);
    break;
  case 5:
    strTem = getResources().getString(R.string.exit);
    break;
  case 6:
    strTem = getResources().getString(R.string.previous);
    break;
  case 7:
    strTem = getResources().getString(R.string.changespeed);
    break;
  }
  toastobject = Toast.makeText(MainActivityPlay.this, strTem, Toast.LENGTH_SHORT);
  toastobject.show();
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
  // The hardware menu key opens the settings screen, whose result arrives as RESULT_SETTINGS.
  if(keyCode == KeyEvent.KEYCODE_MENU) {
    final Intent splashIntent = new Intent();
    splashIntent.setClass(MainActivityPlay.this, Properties.class);
    splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivityForResult(splashIntent, RESULT_SETTINGS);
    return true;
  }
  return super.onKeyUp(keyCode, event);
}

public void GetPreferencesSave() {
  if(mPreferences == null) mPreferences = MainActivityPlay.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  if(mPreferences == null) return;
  mnSafeMode = mPreferences.getInt("SaveMode", Properties.DEF_DEVICE_SAFE);
}

/**
 * bOnlySearch true reads the clicked-file keys; false reads random and elapsed time. The default
 * folder is the public Music directory, or "/" if that is unavailable.
 */
public void GetPreferences(boolean bOnlySearch) {
  if(mPreferences == null) mPreferences = MainActivityPlay.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  if(mPreferences == null) return;
  try {
    _bIncludeSubFolders = mPreferences.getBoolean("SubFolders", false);
    String strPStandard = null;
    File exDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    if(exDir != null) strPStandard = exDir.getAbsolutePath();
    if(strPStandard == null) strPStandard = "/";

    _strSelectedFolder = mPreferences.getString("SelectedFolder", strPStandard);
    mnSafeMode = mPreferences.getInt("SaveMode", Properties.DEF_DEVICE_SAFE);
    int nLast = mPreferences.getInt("LastPlayedFile", 0);
    // Compared before being overwritten, so bFileChanged reflects whether the stored index moved.
    bFileChanged = (mnLastPlayedFile != nLast);
    mnLastPlayedFile = nLast;
    if(bOnlySearch) {
      _bIsFileClicked = mPreferences.getBoolean("FileClicked", false);
      if(_bIsFileClicked)
        _strSelectedFile = mPreferences.getString("SelectedFile", "");
    } else {
      _bRandom = mPreferences.getBoolean("Random", false);
      nElapsedTime = mPreferences.getInt("ElapsedTime", 0);
    }
  } catch(Exception e) {
    e.printStackTrace();
  }
}

public void SetPreferences() {
  if(mPreferences == null) return;
  // The service's current index is taken first so the saved index matches what is playing.
  if(isBound && mService != null)
    mnLastPlayedFile = mService.nCurrentFile;

  SharedPreferences.Editor editor = mPreferences.edit();
  try {
    editor.putBoolean("Random", _bRandom);
    editor.putString("SelectedFolder", _strSelectedFolder);

    editor.putInt("LastPlayedFile", mnLastPlayedFile);
    editor.putInt("ElapsedTime", nElapsedTime);

    editor.putBoolean("FileClicked", _bIsFileClicked);
    if(_bIsFileClicked)
      editor.putString("SelectedFile", _strSelectedFile);
  } catch(Exception e) {
    e.printStackTrace();
  }
  // apply writes asynchronously; the in-memory preferences see the change at once.
  editor.apply();
}

/**
 * Saves the current index, lets the service finish, stops it and closes the activity.
 */
protected void Exit() {
  try {
    if(isBound && mService != null) {
      mnLastPlayedFile = mService.nCurrentFile;
      mService.FinishPlay();
    }
    stopService(new Intent(MainActivityPlay.this, ServicePlay.class));
  } catch(Exception e) { }
  finish();  //остановка всего
}


private void InitFolders() {
  // Without storage permission nothing is filled; onRequestPermissionsResult calls this again
  // after a grant.
  if((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
    return;
  }

  if(m_bNeedRefill) {
    m_bNeedRefill = false;
    // If the service kept a filled list, for example across activity recreation, its adapter is
    // reattached instead of scanning again.
    if(isBound && mService != null && mService.bIsFilled && mService.adapter != null) {
      listfiles.setAdapter(mService.adapter);
      mService.setMain(this);
      SelectItem(mService.nCurrentFile);
    } else
      FillInitFolder();
  }

  // Brightness is captured again because the user may have changed it while the activity was
  // stopped.
  nPrevModeB = GetBrightMode();
  fPrevBright = getBright();
  if(mnSafeMode == Properties.DEF_SCREEN_SAFE) {
    mnPretime = SystemClock.uptimeMillis();
    mbRun = true;
    ThreadBright();
  }
  if((mnSafeMode == Properties.DEF_SCREEN_SAFE) || (mnSafeMode == Properties.DEF_NONE_SAFE)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  bBlack = false;
}

@Override
public void onStart() {
    // Runs before super.onStart, so filling and dimming are set up on every return to the
    // foreground.
    InitFolders();
    super.onStart();
}


@Override
public void onStop() {
  // Saves state, stops the dimming loop within one second, drops keep-screen-on and restores
  // brightness so the screen is not left dim.
  SetPreferences();
  mbRun = false;
  Window window = getWindow();
  if(window != null)
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  setLight();
  super.onStop();
}


@Override
public void onPause() {
    isVisible = false;
    super.onPause();
}

@Override
public void onResume() {
    isVisible = true;
    super.onResume();
}

@Override
public void onDestroy() {
  // Only unbinds; the service was also started, so it keeps running.
  disconnectService();
  super.onDestroy();
}

private void disconnectService() {
try {
    unbindService(myConnection);
    if(mService != null) {
      mService.setMain(null);
      mService = null;
    }
} catch(Exception e) { }
}

public void setBlack() {
  // Only screen-safe mode actually dims.
  if(mnSafeMode == Properties.DEF_SCREEN_SAFE) adjustBright(LOW_BRIGHT);
}

public void setLight() {
  // Resets the idle timer so the dimming thread waits another 30 seconds.
  mnPretime = SystemClock.uptimeMillis();
  adjustMode(nPrevModeB);
  // In automatic mode (1) the system sets the level, so only manual mode gets the saved level
  // back; automatic mode drops the window's own level.
  if(nPrevModeB != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
    adjustBright(fPrevBright);
  else
    adjustBright(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);

  bBlack = false;
}

/**
 * Worker that checks once a second and dims after 30 s without touch; it stops when mbRun turns
 * false or the sleep is interrupted.
 */
public void ThreadBright() {
  new Thread(new Runnable() {
public void run() {
  while(mbRun) {
    if(!bBlack) {
      // dim the screen after 30 seconds without touches
      if((SystemClock.uptimeMillis() - mnPretime) > 30000) {
        bBlack = true;
        setBlack();
      }
    }
    try {
      Thread.sleep(1000);
    } catch(Exception e) {break;}
  }
}}).start();
}

/**
 * Any touch-down on the root layout undims; returning false lets child views still get the event.
 */
public void setPushToScreen() {
  LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
  linearLayoutMain.setOnTouchListener(new OnTouchListener() {
@Override
public boolean onTouch(View v, MotionEvent event) {
  if(event.getAction() == MotionEvent.ACTION_DOWN)
    setLight();
  return false;
}
  });
}

/**
 * Returns true only when write access is already granted. Otherwise it shows the rationale toast
 * when due and asks for it once. The result arrives in onRequestPermissionsResult.
 */
public static boolean verifyStoragePermissions(Activity activity) {
  // The rationale toast appears only when the system reports that the user denied before.
  int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  if(permission != PackageManager.PERMISSION_GRANTED) {
    if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      Toast.makeText(activity, activity.getResources().getString(R.string.permissionNot), Toast.LENGTH_LONG).show();
  }

// Check if we have write permission
  if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    // We don't have permission so prompt the user
    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    return false;
  }

  return true;
}

// handle permissions
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  // On a full grant bFileChanged is set and InitFolders fills the list if m_bNeedRefill is still
  // set.
  switch(requestCode) {
  case REQUEST_EXTERNAL_STORAGE:
    //If result array is empty, the operation was cancelled    
    if(grantResults.length < 1) {
      Toast.makeText(this, getResources().getString(R.string.permissionNot), Toast.LENGTH_LONG).show();
      return;
    }
 
    //Every requested permission must be granted
    for(int i : grantResults) {
      if(i != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(this, getResources().getString(R.string.permissionNot), Toast.LENGTH_LONG).show();
        return;
      }
    }

    //We have been granted the permission.
    Toast.makeText(this, getResources().getString(R.string.permissionGranted), Toast.LENGTH_LONG).show();
    bFileChanged = true;
    InitFolders();
    break;
  }
}

//  -------------------------Service---------------------
private ServiceConnection myConnection = new ServiceConnection() {
@Override
public void onServiceDisconnected(ComponentName name) {
    isBound = false;
if(mService != null) {
  mService.setMain(null);
  mService = null;
}
}

@Override
public void onServiceConnected(ComponentName name, IBinder service) {
  // Local binding: the binder hands over the service object directly.
  ServicePlay.MyLocalBinder binder = (ServicePlay.MyLocalBinder) service;
  mService = binder.getService();
  if(mService != null) {
    mService.setMain(MainActivityPlay.this);
    // The adapter is attached at once; filling starts only if nothing else has cleared
    // m_bNeedRefill.
    listfiles.setAdapter(mService.adapter);
    if(m_bNeedRefill) {
      listfiles.post(new Runnable() {
@Override
public void run() {
try {
  mService.setRandom(_bRandom);
  mService.nCurrentFile = mnLastPlayedFile;
  mService.adapter.setNewFolder(_strSelectedFolder, _bIncludeSubFolders);
} catch(Exception e) {
  e.printStackTrace();
}
}
});
    }
  }
  // Set after the fill is posted; the posted Runnable does not check it.
  isBound = true;
}

};
//  -------------------------Service---------------------------

public void setClickFolderSelection() {
  // Touch gives press feedback, yellow with the spinner, and the click opens the folder picker.
  final LinearLayout linearLayoutSelectedFolder = (LinearLayout) findViewById(R.id.linearLayoutSelectedFolder);
  linearLayoutSelectedFolder.setOnTouchListener(new OnTouchListener() {
@Override
public boolean onTouch(View v, MotionEvent event) {
  switch(event.getAction()) {
  case MotionEvent.ACTION_DOWN:
    linearLayoutSelectedFolder.setBackgroundColor(crYell);
    spinner.setVisibility(View.VISIBLE);
    break;
  case MotionEvent.ACTION_UP:
    linearLayoutSelectedFolder.setBackgroundColor(Color.WHITE);
    spinner.setVisibility(View.GONE);
    break;
  case MotionEvent.ACTION_OUTSIDE:
  }
  setLight();
  return false;
}
  });

  linearLayoutSelectedFolder.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(final View v) {
  if(!verifyStoragePermissions(MainActivityPlay.this)) {
    Toast.makeText(MainActivityPlay.this, getResources().getString(R.string.waitPermission), Toast.LENGTH_SHORT).show();
    return;
  }

  spinner.setVisibility(View.VISIBLE);
  setLight();
  final Intent splashIntent = new Intent();
  splashIntent.setClass(MainActivityPlay.this, ListFolder.class);
  if(isBound && mService != null && mService.adapter != null)
    mService.adapter.ReleaseTask();
  bFileChanged = false;
  splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  // The picker is told whether playback is paused; an unbound service counts as paused.
  splashIntent.putExtra("paused", (mService == null) || (mService.isPaused()));
  splashIntent.putExtra("search", false);
  startActivityForResult(splashIntent, PICK_FOLDERS);
}
  });
}

/**
 * Called with a positive value once files are listed. It hides the spinner, enables Next if the
 * service has one and Prev if a previous index exists, marks the list filled and plays a picked
 * file.
 */
public void LastFilled(Long nFile) {
  spinner.setVisibility(View.GONE);
  if(nFile > 0) {
    if(mService != null) {
      if(mService != null && mService.nCurrentFile > -1)
        ensureVisible(listfiles, mService.nCurrentFile);
      setButtonsEnable(true, mService.HaveNextFile(), mService.nPrevFile > -1);
      mService.bIsFilled = true;
      if(_bIsFileClicked) {
        _bIsFileClicked = false;
        Plays();
      }
    }
  }
}

/**
 * Starts the picked file once the service reports a name matching it, ignoring case; without a
 * pick it resumes the saved index. Both start at nElapsedTime and set nPrevFile to the index
 * before.
 */
public void StartSelectionFile(int nFile, String strFile) {
  if(_bIsFileClicked) {
    if(strFile.equalsIgnoreCase(_strSelectedFile)) {
      mService.nPrevFile = mService.nCurrentFile - 1;
      mService.SelectNewFile(nFile, nElapsedTime);
      ensureVisible(listfiles, nFile);
    }
  } else {
    if((mService != null) && (mService.nCurrentFile > -1) && (mService.nCurrentFile == nFile)) {
      mService.nPrevFile = mService.nCurrentFile - 1;
      mService.SelectNewFile(nFile, nElapsedTime);
      ensureVisible(listfiles, nFile);
    }
  }
}

/**
 * Missing setting falls back to automatic mode.
 */
private int GetBrightMode() {
  int nMode;
  try {
    nMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
  } catch(Settings.SettingNotFoundException e) {
    e.printStackTrace();
    nMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
  }

  return nMode;
}

/**
 * Writing the system setting needs API 23 and the WRITE_SETTINGS grant; otherwise it does nothing.
 */
private void adjustMode(int nMode) {
  try {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this))
      Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, nMode);
  } catch (Exception e) { e.printStackTrace(); }
}

/**
 * Posted to the UI thread because ThreadBright calls this from its worker, and window attributes
 * must be changed on the UI thread.
 */
private void adjustBright(final float bright) {
  try {
    runOnUiThread(new Runnable() {
@Override
public void run() {
  // A window brightness override is switched to manual mode first. setLight later restores the
  // saved mode. Dropping the override (a negative level) leaves the mode as it is.
  if(bright >= 0 && GetBrightMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
    adjustMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

  WindowManager.LayoutParams layout = getWindow().getAttributes();
  layout.screenBrightness = bright;
  getWindow().setAttributes(layout);
  }
});
  } catch (Exception e) { e.printStackTrace(); }
}

/**
 * The system level 0..255 is scaled to 0..1 for window brightness; 1 is returned if the setting is
 * missing.
 */
private float getBright() {
float curBrightnessValue = 1;
  try {
    curBrightnessValue = Settings.System.getInt(
            getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
  } catch(Settings.SettingNotFoundException e) {
    e.printStackTrace();
  }
  return curBrightnessValue;
}

/**
 * No options menu is shown; the menu key is handled in onKeyUp.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
  return false;
}

@Override
public boolean onMenuItemSelected(int featureId, MenuItem item) {
  return false;
}
}
