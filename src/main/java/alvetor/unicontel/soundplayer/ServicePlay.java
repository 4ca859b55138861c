/*
 * Runs audio playback in the background as a bound Android service: one MediaPlayer plays the
 * files listed by a FileArrayAdapter, and an activity attached through setMain mirrors the state
 * in its seek bar, time text and buttons. Play, Pause, Stop, SelectNewFile and SetPlayPosition
 * change player state through the shared flags bPaused, bNewFile and bUserAction and the indices
 * nCurrentFile and nPrevFile. After a start, primarySeekBarProgressUpdater reposts itself each
 * second on a Handler, saves the position to preferences every few ticks, and calls GetNextFile
 * when a track ends. Audio focus changes, headset unplug, Bluetooth disconnect and a hard-button
 * broadcast drive the same methods. With no activity attached, the service runs in the foreground
 * with a notification.
 */
package alvetor.unicontel.soundplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements the focus listener itself, so onAudioFocusChange gets the callbacks for the focus
 * request made in onCreate and abandoned in onDestroy.
 */
public class ServicePlay extends Service implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager mAudioManager;
    ComponentName mRemoteControlResponder;

    /**
     * Null while no activity is attached; every UI update checks it first, and setMain uses its
     * null state to choose between showing and removing the notification.
     */
    public MainActivityPlay mactivity = null;
    public MediaPlayer mMediaPlayer = null;

    public final IBinder myBinder = new MyLocalBinder();

    /**
     * Built in onCreate over mdir; its getCount and getItem define the playlist that nCurrentFile
     * and nPrevFile index into.
     */
    public FileArrayAdapter adapter = null;
    private List<Albumb> mdir = new ArrayList<Albumb>();

    /**
     * Path of the track to open; Play and SetPlayPosition fall back to the adapter entry at
     * nCurrentFile only when this is null or empty.
     */
    public String strSelectedFile = null;
    /**
     * True after Pause or SetPlayPosition, which makes Play resume the prepared player in place
     * instead of resetting it and reopening the file.
     */
    private boolean bPaused = false;
    /**
     * Records whether the last pause or stop came from the user; on focus gain, playback resumes
     * only when this is false, and Play clears it.
     */
    private boolean bUserAction = true;

    /**
     * Track length from getDuration, clamped at zero; it caps nCurPosition and scales positions
     * onto the 0..1000 seek bar range.
     */
    public int mediaFileLengthInMilliseconds = 0;
    /**
     * Set when a track is opened or positioned; while it is true, the first progress tick skips
     * the ogg end check, and that tick then clears it.
     */
    private boolean bNewFile = true;
    /**
     * Position seen on the previous tick; for ogg files, a drop from this value to nCurPosition is
     * treated as the end of the track.
     */
    public int nPrevPosition = 0;
    /**
     * Current position in milliseconds, saved as ElapsedTime by SetPreferencesInService.
     */
    public int nCurPosition = 0;

    /**
     * Shuffle flag set by setRandom; it changes how GetNextFile, GetPrevFile and HaveNextFile
     * choose indices.
     */
    private boolean bRandom = false;
    /**
     * Adapter index of the current track, -1 until one is chosen; nPrevFile holds the index in use
     * before the last GetNextFile or GetPrevFile, and shuffle mode steps back to it.
     */
    public int nCurrentFile = -1;
    public int nPrevFile = -1;
    private Random random = new Random();

    /**
     * Progress ticks are posted here, and removeCallbacksAndMessages(null) cancels the whole tick
     * chain at once.
     */
    private final Handler mHandlerUpdater = new Handler();
    /**
     * Set by FinishPlay so that queued ticks return without touching the released player;
     * initMediaPlayer clears it again.
     */
    private boolean bIsFinished = false;

    /**
     * The same id is passed to startForeground and to cancel, so the notification that was shown
     * is the one removed.
     */
    private int NOTIFICATION = 3212;
    /**
     * Counts progress ticks between preference saves.
     */
    private int nCntUps = 0;

    /**
     * Last speed accepted by setSpeed; Play reapplies it on every start.
     */
    private float _fSpeedSrv = 1;

    public boolean bIsFilled = false;

    /**
     * Acquired when playback starts and released on each pause, stop, finish and track change.
     */
    WifiManager.WifiLock wifiLock = null;
    /**
     * Gates the hard-button receiver; set from the focus request in onCreate and updated by each
     * focus change.
     */
    public boolean audioFocusGranted = false;

    /**
     * Set by openSelectedFile from the file extension, ignoring case; it turns on the
     * position-drop end check.
     */
    private boolean bIsOgg = false;

    SharedPreferences mPreferences = null;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    HeadsetConnectionReceiver mConReceiver = null;
    BlueHeadsetConnectionReceiver mBlueReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // The lock is only created here; Play acquires it when playback starts.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if(wm != null){
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "sound_player");
        }

        // The adapter is handed this service and the mdir list, so the entries it holds are the
        // ones the playback indices point into.
        adapter = new FileArrayAdapter(this, this, R.layout.select_folder_adaptor, mdir);
        bIsFinished = false;

        initMediaPlayer();

        bIsFilled = false;

        mPreferences = getSharedPreferences(MainActivityPlay.PREFS_NAME, MODE_PRIVATE);

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        mRemoteControlResponder = new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getCanonicalName());

        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

        // Focus is requested once, at creation; any result other than granted or failed leaves
        // audioFocusGranted at its initial false.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            audioFocusGranted = true;
        }else if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED){
            audioFocusGranted = false;
        }

        mConReceiver = new HeadsetConnectionReceiver();
        registerReceiver(mConReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mBlueReceiver = new BlueHeadsetConnectionReceiver();
        registerReceiver(mBlueReceiver, intentFilter);

        // Custom action broadcast whose clicks extra picks the command: 1 toggles play and pause,
        // 2 skips forward, 3 skips back, and any other count or a missing extra does nothing.
        IntentFilter filter = new IntentFilter("alvetor.unicontel.soundplayer.hardbutton");
        mHardButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (audioFocusGranted && mMediaPlayer != null) {
                    Bundle b = intent.getExtras();
                    int nClick = 0;
                    if (b != null) {
                        nClick = b.getInt("clicks");
                    }

                    if (nClick == 1) {
                        // Resumes when paused or idle; Play resets and reopens the file unless
                        // bPaused is set.
                        if (bPaused || !mMediaPlayer.isPlaying()) {
                            Play();
                        } else {
                            Pause(true);
                        }
                    } else if (nClick == 2) {
                        // Passing isPlaying keeps an idle player idle, because GetNextFile then
                        // only selects and positions the next file.
                        GetNextFile(mMediaPlayer.isPlaying());
                    } else if (nClick == 3) {
                        GetPrevFile();
                    }
                }
            }
        };

        registerReceiver(mHardButtonReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate before FinishPlay saves the position and
        // releases the player.
        unregisterReceiver(mHardButtonReceiver);

        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        mAudioManager.abandonAudioFocus(this);

        if (mConReceiver != null) {
            unregisterReceiver(mConReceiver);
        }

        if (mBlueReceiver != null) {
            unregisterReceiver(mBlueReceiver);
        }

        FinishPlay();
        bIsFilled = false;

        // stopForeground(true) ends foreground state and drops its notification;
        // removeNotification then cancels the same id through NotificationManager.
        stopForeground(true);
        removeNotification();

        super.onDestroy();
    }

    /**
     * Puts the service in the foreground with a notification that shows the app name and the
     * current file path and opens MainActivityPlay when tapped; each call replaces the previous
     * notification with the same id.
     */
    private void showNotification() {
        CharSequence text = getText(R.string.app_name);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent across calls.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivityPlay.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder.setSmallIcon(R.drawable.icon);
        notificationBuilder.setContentTitle(text);
        notificationBuilder.setContentText(strSelectedFile);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(contentIntent);

        // Show the notification as a foreground service.
        Notification notification = notificationBuilder.build();

        startForeground(NOTIFICATION, notification);
    }

    private void removeNotification() {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(mNM != null) {
            mNM.cancel(NOTIFICATION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    public void setRandom(boolean val) {
        bRandom = val;
    }

    /**
     * Takes effect only from API 23; on older versions, or when the player throws, the stored
     * speed stays as it was, so the next Play reapplies the last accepted value.
     */
    public void setSpeed(float fSpeed) {
        if (mMediaPlayer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(fSpeed));
                    _fSpeedSrv = fSpeed;
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In shuffle mode, any list with two or more entries has a next file; in order, the current
     * index must lie before the last one, so with 5 items index 3 gives true while 4 and -1 give
     * false.
     */
    public boolean HaveNextFile() {
        if (bRandom) {
            return adapter.getCount() > 1;
        } else {
            return nCurrentFile > -1 && nCurrentFile < adapter.getCount() - 1;
        }
    }

    /**
     * A null activity puts the service in the foreground with a notification; a non-null one takes
     * it out of the foreground and cancels the notification.
     */
    public void setMain(MainActivityPlay mactivity){
        this.mactivity = mactivity;
        if (adapter != null) {
            adapter.setMain(mactivity);
        }

        if (this.mactivity == null) {
            showNotification();
        } else {
            stopForeground(true);
            removeNotification();
        }
    }

    public boolean isPaused() {
        return bPaused;
    }

    /**
     * Returns early when already paused and not playing, so repeated pauses from focus loss or
     * headset events do nothing; otherwise it releases the wifi lock and saves the position even
     * when the player is idle.
     */
    public void Pause(boolean bManually) {
        if (bPaused && (mMediaPlayer != null) && !mMediaPlayer.isPlaying()) {
            return;
        }

        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        SetPreferencesInService();
        if ((mMediaPlayer != null)  && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            bPaused = true;
            // onAudioFocusChange reads this flag to decide whether to resume on focus gain.
            bUserAction = bManually;
        }

        try {
            if (mactivity != null) {
                // The previous-file button is offered only once nPrevFile has been set.
                mactivity.setButtonsEnable(true, HaveNextFile(), nPrevFile > -1);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike Pause, this clears bPaused, so the next Play resets and reopens the file from its
     * start; it also cancels the progress ticks and blanks the seek bar and the time text.
     */
    public void Stop(boolean bManually) {
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            bPaused = false;
            bUserAction = bManually;
        }

        try {
            mediaFileLengthInMilliseconds = 0;
            mHandlerUpdater.removeCallbacksAndMessages(null);

            if (mactivity != null) {
                mactivity.seekBarProgress.setSecondaryProgress(0);

                mactivity.txtTime.setText(" ");
                mactivity.seekBarProgress.setProgress(0);

                mactivity.setButtonsEnable(true, HaveNextFile(), nPrevFile > -1);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final teardown: sets bIsFinished so any queued tick returns, releases the adapter task,
     * saves the position and releases the player, leaving mMediaPlayer null until Play or a focus
     * gain calls initMediaPlayer.
     */
    public void FinishPlay(){
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        bIsFinished = true;

        if (adapter != null) {
            adapter.ReleaseTask();
        }

        SetPreferencesInService();

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Nothing is written until a track index exists; apply commits in the background, which keeps
     * the periodic save from the tick cheap.
     */
    public void SetPreferencesInService() {
        if ((mPreferences != null) && nCurrentFile != -1) {
            SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

            try {
                mPreferencesEditor.putInt("LastPlayedFile", nCurrentFile);
                mPreferencesEditor.putInt("ElapsedTime", nCurPosition);
            }catch(Exception e) {
                e.printStackTrace();
            }

            mPreferencesEditor.apply();
        }
    }

    /**
     * Keeps an existing player. The partial wake lock keeps the CPU running during playback with
     * the screen off, and looping is off so a finished track reaches the end-of-track handling in
     * the progress tick.
     */
    private void initMediaPlayer(){
        if (mMediaPlayer != null) {
            return;
        }

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(false);

        bIsFinished = false;
    }

    /**
     * Makes the entry at nPos current; entries of another type or without a path are ignored. The
     * stop, counter reset and tick cancel happen even with no activity, but the file is opened and
     * sought to nStartPosition only when an activity is attached, through SetPlayPosition, which
     * leaves bPaused true so the next Play resumes there.
     */
    public void SelectNewFile(int nPos, int nStartPosition) {
        Albumb obj = adapter.getItem(nPos);
        if(obj != null) {
            int nType = obj.getType();
            // type 4 marks a playable file entry
            if(nType == Albumb.DEF_DIR_FILE && obj.getPath() != null){
                strSelectedFile = obj.getPath();
                if(mMediaPlayer != null){
                    if(mMediaPlayer.isPlaying()){
                        mMediaPlayer.stop();
                    }
                    bPaused = false;
                }

                // nPrevFile is left as is; only GetNextFile and GetPrevFile move it.
                nCurrentFile = nPos;

                mediaFileLengthInMilliseconds = 0;
                mHandlerUpdater.removeCallbacksAndMessages(null);
                nPrevPosition = 0;
                nCurPosition = 0;

                if (mactivity != null) {
                    try {
                        mactivity.txtSongURL.setText(strSelectedFile);

                        mactivity.txtTime.setText(" ");
                        mactivity.seekBarProgress.setProgress(0);
                        mactivity.setButtonsEnable(true, HaveNextFile(), nPrevFile > -1);

                        mactivity.SelectItem(nCurrentFile);

                        SetPlayPosition(nStartPosition);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * One progress tick: a positive nPos comes from Play and is clamped to the track length, while
     * 0 means read the player. The activity is updated only when visible, then the next tick is
     * posted a second later, or, if the player stopped without being paused, the next file is
     * played.
     */
    private void primarySeekBarProgressUpdater(int nPos) {
        if (bIsFinished) {
            return;
        }

        if(mMediaPlayer != null) {
            if(nPos > 0){
                nCurPosition = (nPos > mediaFileLengthInMilliseconds) ? mediaFileLengthInMilliseconds : nPos;
            }else {
                nCurPosition = mMediaPlayer.getCurrentPosition();
            }

            // For ogg files, a position lower than the previous tick, such as 183000 followed by
            // 0, is taken as the end of the track, so the player is stopped and the next file
            // played.
            if(bIsOgg && !bNewFile && (nPrevPosition > nCurPosition)) {
                mMediaPlayer.stop();

                if (mactivity != null) {
                    try {
                        mactivity.setButtonsEnable(true, HaveNextFile(), nPrevFile > -1);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                GetNextFile(true);
                return;
            }

            bNewFile = false;

            try {
                if ((mactivity != null) && mactivity.isVisible) {
                    if(nCurPosition < 0) {
                        nCurPosition = 0;
                    }
                    if(mediaFileLengthInMilliseconds < 0) {
                        mediaFileLengthInMilliseconds = 0;
                    }
                    mactivity.ShowTime(nCurPosition);
                    // Scales the position to the 0..1000 seek bar range: 90000 ms of a 180000 ms
                    // track gives 500.
                    mactivity.seekBarProgress.setProgress((int) (((float) nCurPosition / (float)mediaFileLengthInMilliseconds) * 1000));
                    mactivity.nElapsedTime = nCurPosition;
                }

            }catch(Exception e) {
                e.printStackTrace();
            }

            nPrevPosition = nCurPosition;
            if (mMediaPlayer.isPlaying()) {
                Runnable notification = new Runnable() {
                    @Override
                    public void run() {
                        if (bIsFinished) {
                            return;
                        }
                        primarySeekBarProgressUpdater(0);
                        // nCntUps++ > 5 first holds on the seventh tick after a reset, so the
                        // position is saved about every seven seconds of play.
                        if(nCntUps++ > 5){
                            SetPreferencesInService();
                            nCntUps = 0;
                        }
                    }
                };
                mHandlerUpdater.postDelayed(notification,1000);
            }else if(!bPaused) {
                GetNextFile(true);
            }
        }
    }

    /**
     * Returns the text after the last dot, or the whole name when there is none, because
     * lastIndexOf gives -1 and the substring then starts at 0; a null name reaches the catch and
     * yields an empty string.
     */
    private String getFileExtension(String f) {
        try {
            return f.substring(f.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expects a player in the idle state, which is why both callers reset it first; an IOException
     * is only printed, and a negative duration is clamped to 0.
     */
    protected void openSelectedFile(String fileName){
        String strExt = getFileExtension(fileName);
        bIsOgg = strExt.equalsIgnoreCase("ogg");

        try {
            mMediaPlayer.setDataSource(fileName);
            mMediaPlayer.prepare();
        }catch(IOException e){
            e.printStackTrace();
        }

        mediaFileLengthInMilliseconds = mMediaPlayer.getDuration();
        if(mediaFileLengthInMilliseconds < 0) {
            mediaFileLengthInMilliseconds = 0;
        }
    }

    /**
     * Two paths: when not paused, it resets the player, picks the file (the adapter entry at
     * nCurrentFile, taking index 0 if none was chosen), opens it and starts at 0; when paused, it
     * resumes from the player's position. Both paths then clamp the position, reapply the speed,
     * start, take the wifi lock and begin a new progress chain.
     */
    protected void Play(){
        if(mMediaPlayer == null) {
            initMediaPlayer();
            if((adapter == null) || (mMediaPlayer == null)) {
                return;
            }
        }

        try {
            if (!bPaused) {
                mMediaPlayer.reset();

                if ((strSelectedFile == null) || (strSelectedFile.length() == 0)) {
                    if (nCurrentFile == -1) {
                        if (adapter.getItemsCount() > 0) {
                            nCurrentFile = 0;
                        }
                    }

                    Albumb obj = adapter.getItem(nCurrentFile);
                    if (obj != null) {
                        if (obj.getPath() != null) {
                            strSelectedFile = obj.getPath();
                        }
                    }
                }

                if (strSelectedFile.length() == 0) {
                    return;
                }

                openSelectedFile(strSelectedFile);

                if(mactivity != null) {
                    try {
                        mactivity.AllTime(mediaFileLengthInMilliseconds);
                        if(mediaFileLengthInMilliseconds > 0) {
                            mactivity.ShowTime(mediaFileLengthInMilliseconds);
                        }
                        mactivity.txtSongURL.setText(strSelectedFile);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    // Without an activity, the notification is posted with the newly opened file
                    // name.
                    showNotification();
                }

                bNewFile = true;
                nCurPosition = 0;
                mMediaPlayer.setLooping(false);
            }else{
                nCurPosition = mMediaPlayer.getCurrentPosition();
            }

            bPaused = false;
            bUserAction = false;
            if(nCurPosition < 0) {
                nCurPosition = 0;
            }
            if(nCurPosition > mediaFileLengthInMilliseconds){
                nCurPosition = mediaFileLengthInMilliseconds;
            }
            nPrevPosition = nCurPosition;
            // Reapplies the stored speed on every start, including after a reset.
            setSpeed(_fSpeedSrv);

            mMediaPlayer.start();
            // Held only once playback has started, so an early return leaves it free.
            if(wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            if(mactivity != null) {
                try {
                    mactivity.setButtonsEnable(false, HaveNextFile(), nPrevFile > -1);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // A tick still pending from before a pause or a track change is dropped, so only one
            // progress chain runs.
            mHandlerUpdater.removeCallbacksAndMessages(null);
            // Passing nCurPosition lets the first tick use the known position; when it is 0, the
            // tick reads the player instead.
            primarySeekBarProgressUpdater(nCurPosition);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the current file and seeks to nPosition without starting it, leaving bPaused true so
     * Play resumes there. A value of -1 takes the position from the seek bar: progress 250 on a
     * 200000 ms track gives 200000 * 250 / 1000 = 50000 ms.
     */
    protected void SetPlayPosition(int nPosition) {
        if((mMediaPlayer == null)) {
            return;
        }

        try {
            mMediaPlayer.reset();

            if ((strSelectedFile == null) || (strSelectedFile.length() == 0)) {
                Albumb obj = adapter.getItem(nCurrentFile);
                if(obj != null) {
                    if(obj.getPath() != null) {
                        strSelectedFile = obj.getPath();
                    }
                }
            }

            if((strSelectedFile.length() == 0)) {
                return;
            }

            openSelectedFile(strSelectedFile);

            if (nPosition == -1) {
                // A value of -1 needs an attached activity, because mactivity is read here without
                // a null check.
                int nPos = mactivity.seekBarProgress.getProgress();
                nPosition = (int) (((float) mediaFileLengthInMilliseconds * nPos) / 1000);
                if (nPosition <= 0) {
                    nPosition = 0;
                }
            }

            mMediaPlayer.seekTo(nPosition);
            if(nPosition > 0) {
                bNewFile = true;
            }

            if(mactivity != null) {
                try {
                    mactivity.AllTime(mediaFileLengthInMilliseconds);
                    if(mediaFileLengthInMilliseconds > 0) {
                        nCurPosition = nPosition;
                        mactivity.ShowTime(nCurPosition);
                        mactivity.seekBarProgress.setProgress((int) (((float) nCurPosition / (float)mediaFileLengthInMilliseconds) * 1000));
                        mactivity.nElapsedTime = nCurPosition;
                        mactivity.txtSongURL.setText(strSelectedFile);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }else {
                showNotification();
            }

            bNewFile = true;
            // A previous position of 0 keeps the next ogg check from seeing a drop.
            nPrevPosition = 0;
            nCurPosition = nPosition;
            bPaused = true;
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    BroadcastReceiver mHardButtonReceiver;

    /**
     * Steps back: in order, to nCurrentFile - 1 but never below 0; in shuffle, to nPrevFile,
     * returning at once when there is none. The old current index becomes nPrevFile, so repeated
     * calls in shuffle alternate between two tracks.
     */
    protected void GetPrevFile() {
        if(bRandom && nPrevFile == -1) {
            return;
        }

        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        try {
            // Blocks the calling thread for 100 ms before switching tracks.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(adapter.getCount() < 1) {
            return;
        }
        int nTmpFile = nPrevFile;
        if(!bRandom) {
            nTmpFile = Math.max(0, nCurrentFile - 1);
        }

        Albumb obj = adapter.getItem(nTmpFile);
        if(obj != null) {
            if(obj.getPath() != null) {
                strSelectedFile = obj.getPath();
                nPrevFile = nCurrentFile;
                nCurrentFile = nTmpFile;
                if (mactivity != null) {
                    try {
                        mactivity.SelectItem(nCurrentFile);
                        adapter.SetSelectedItem(nCurrentFile);
                        mactivity.seekBarProgress.setProgress(0);
                        mactivity.nElapsedTime = 0;
                        mactivity.txtTime.setText(" ");
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // If a track is playing, playback continues with the new one; otherwise the new
                // file is only selected and positioned at 0.
                if(mMediaPlayer.isPlaying()){
                    Play();
                }else{
                    SelectNewFile(nCurrentFile, 0);
                }
            }
        }
    }

    /**
     * Chooses the next index and makes it current: in order, the one after the current, wrapping
     * to 0; in shuffle, a random other index. With bMediaEnd true, as at the end of a track, the
     * new file starts even when the player is idle; with false, it is only selected unless
     * something is playing.
     */
    protected void GetNextFile(boolean bMediaEnd) {
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int nCount = adapter.getCount();
        if(nCount < 1) {
            return;
        }

        int nTmpFile;
        if(bRandom) {
            if(nCount > 1) {
                // nextInt(nCount - 1) yields 0..nCount-2; a hit on the current index takes the
                // last index instead, so every other file is equally likely.
                nTmpFile = random.nextInt(nCount - 1);
                if (nTmpFile == nCurrentFile) {
                    nTmpFile = nCount - 1;
                }
                // Wraps an index past the end back to 0.
                if(nTmpFile >= nCount) {
                    nTmpFile = nTmpFile - nCount;
                }
                if(nTmpFile >= nCount) {
                    nTmpFile = nCount - 1;
                }
            }else {
                nTmpFile = 0;
            }
            if(nTmpFile < 0) {
                nTmpFile = 0;
            }
        }else {
            // From -1 this gives 0; from the last index n - 1 it gives n, which wraps to 0.
            nTmpFile = nCurrentFile + 1;
            if(nTmpFile >= nCount) {
                nTmpFile = nTmpFile - nCount;
            }
            if(nTmpFile >= nCount) {
                nTmpFile = nCount - 1;
            }
            if(nTmpFile < 0) {
                nTmpFile = 0;
            }
        }
        Albumb obj = adapter.getItem(nTmpFile);
        if(obj != null) {
            if(obj.getPath() != null) {
                strSelectedFile = obj.getPath();
                nPrevFile = nCurrentFile;
                nCurrentFile = nTmpFile;
                if (mactivity != null) {
                    try {
                        mactivity.SelectItem(nTmpFile);
                        adapter.SetSelectedItem(nCurrentFile);
                        mactivity.seekBarProgress.setProgress(0);
                        mactivity.nElapsedTime = 0;
                        mactivity.txtTime.setText(" ");
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // In sequential mode, wrapping to index 0 means the list has ended: the file is
                // selected, playback stops and the progress timer is cancelled.
                if( !bRandom && (nCurrentFile <= 0)) {
                    if(mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    bPaused = false;

                    mediaFileLengthInMilliseconds = 0;
                    mHandlerUpdater.removeCallbacksAndMessages(null);

                    if (mactivity != null) {
                        try {
                            mactivity.setButtonsEnable(true, HaveNextFile(), nPrevFile > -1);

                            mactivity.seekBarProgress.setProgress(0);
                            mactivity.nElapsedTime = 0;
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                // Otherwise only selects and positions the file, so a pause or stop is kept across
                // the skip.
                if(mMediaPlayer.isPlaying() || bMediaEnd){
                    Play();
                }else {
                    SelectNewFile(nCurrentFile, 0);
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                audioFocusGranted = true;
                // Resumes only playback the service paused itself, since a user pause leaves
                // bUserAction true; a player released by a permanent loss is only recreated here,
                // not started.
                if(!bUserAction) {
                    if (mMediaPlayer == null) {
                        initMediaPlayer();
                    }else if(bPaused){
                        Play();
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                audioFocusGranted = false;
                // Stop keeps the current bUserAction, then FinishPlay releases the player, so a
                // later focus gain recreates it.
                Stop(bUserAction);
                FinishPlay();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback. We don't release the media player because playback is likely to resume
                audioFocusGranted = false;
                Pause(bUserAction);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK - so do nothing
                break;
        }
    }


    /**
     * Tracks the plug state from the state extra of ACTION_HEADSET_PLUG: 1 marks connected, and 0
     * after a connected state pauses playback as a user action, so a focus gain will not resume
     * it. An unplug seen before any plug does nothing.
     */
    public class HeadsetConnectionReceiver extends BroadcastReceiver {
        private boolean _headsetConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("state")){
                if (_headsetConnected && intent.getIntExtra("state", 0) == 0){
                    _headsetConnected = false;
                    // Set before Pause because Pause records bManually only when the player was
                    // actually playing.
                    bUserAction = true;
                    Pause(true);
                }else if (!_headsetConnected && intent.getIntExtra("state", 0) == 1){
                    _headsetConnected = true;
                }
            }
        }
    }

    public class BlueHeadsetConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            // pause when a Bluetooth device disconnects
            if (action.contentEquals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // An ACL disconnect from any Bluetooth device pauses playback as a user action,
                // and bUserAction is set first for the same reason as in the headset receiver.
                bUserAction = true;
                Pause(true);
            }
        }
    }


    /**
     * Returned by onBind, so a client in the same process gets the service object itself through
     * getService.
     */
    class MyLocalBinder extends Binder {
        ServicePlay getService() {
            return ServicePlay.this;
        }
    }
}
