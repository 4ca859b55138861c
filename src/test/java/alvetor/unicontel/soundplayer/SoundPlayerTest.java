/*
 * Robolectric tests that drive the player's main screen, its bound ServicePlay, the ListFolder
 * picker, the Properties settings screen and the broadcasts the player listens for, much as a user
 * or the system would, then check the service's fields and the shown views. setUp builds a
 * temporary music folder with a.mp3 and b.wav, a c.txt that must never be listed, and sub/d.ogg.
 * It registers each audio file with ShadowMediaPlayer as 10 seconds long, saves the folder as
 * SelectedFolder and grants storage access. Each test calls launch, or start then waitFilled,
 * which creates the service, routes bindService to it, sets up the activity and waits for the
 * service's list. Playback time and timers advance only when a test runs the main looper with idle
 * or idleFor.
 */
package alvetor.unicontel.soundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    /**
     * Granted in setUp for every test and denied again only in the permission test, so both lists
     * stay the same.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A fresh folder per test, deleted afterwards, so files made in one test never appear in
     * another's list.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File music;
    private File a, b, d;
    /**
     * Kept so stateIsKeptAcrossStarts can destroy the service and let it save its state before a
     * second launch.
     */
    private ServiceController<ServicePlay> serviceController;
    private ServicePlay service;
    private ActivityController<MainActivityPlay> controller;
    private MainActivityPlay main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric has no brightness settings; the screen saving reads them.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // Layout: a.mp3, b.wav, c.txt, sub/d.ogg; names() must give "a.mp3 b.wav" without the text
        // file and, unless subfolders are on, without d.ogg.
        music = tmp.newFolder("music");
        a = audio(music, "a.mp3");
        b = audio(music, "b.wav");
        new File(music, "c.txt").createNewFile();
        File sub = new File(music, "sub");
        sub.mkdir();
        d = audio(sub, "d.ogg");
        // commit writes at once, so the main screen reads this folder when it starts.
        prefs().edit().putString("SelectedFolder", music.getPath()).commit();
        shadowOf(app).grantPermissions(STORAGE);
    }

    private static File audio(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        // MediaInfo(10000, 0) is a 10000 ms duration with no preparation delay, which is why the
        // time reads "00:10" and a track ends after 10 seconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return f;
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, as ListFolder uses, so the tests read and write the same
        // preferences as the app.
        return app.getSharedPreferences(MainActivityPlay.PREFS_NAME, 0);
    }

    /** Starts the main screen and waits for the list. */
    private void launch() {
        start();
        waitFilled();
    }

    /** Starts the main screen as the launcher does, with a new service to bind. */
    private void start() {
        // The service exists first and its binder is given to the shadow application, so the
        // activity's bind connects to this instance and tests can read its fields directly.
        serviceController = Robolectric.buildService(ServicePlay.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServicePlay.class), service.onBind(null));
        // setup() runs the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivityPlay.class).setup();
        main = controller.get();
    }

    /** The list fills on a background thread; its rows arrive through the main looper. */
    private void waitFilled() {
        idle();
        // The fill runs on a real background thread that looper idling cannot drive, so this waits
        // up to 500 rounds of 10 ms, about 5 real seconds, idling each time so posted rows arrive.
        for (int i = 0; i < 500 && !service.bIsFilled; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Delivers anything posted after bIsFilled turned true.
        idle();
    }

    private static void idle() {
        // Runs every main looper task already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper clock ahead, running each task due on the way, e.g. the once-a-second
        // time updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /** A press a person can make: the button must be shown and enabled. */
    private void press(int id) {
        View v = view(id);
        // isShown also checks parent visibility, so a button hidden with GONE fails here instead
        // of being clicked.
        assertTrue("shown " + v, v.isShown());
        assertTrue("enabled " + v, v.isEnabled());
        v.performClick();
        // Lets work the click posted finish before the test asserts.
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean playing() {
        // A released player (null) counts as not playing.
        return service.mMediaPlayer != null && service.mMediaPlayer.isPlaying();
    }

    private String names() {
        StringBuilder s = new StringBuilder();
        // Names joined by spaces and trimmed, e.g. "a.mp3 b.wav"; an empty list gives "".
        for (int i = 0; i < service.adapter.getCount(); i++) s.append(service.adapter.getItem(i).getName()).append(' ');
        return s.toString().trim();
    }

    // Job 1
    @Test
    public void startAsksForPermissionThenListsTheSavedFolderSorted() {
        // Denied before start so the main screen must ask for access.
        shadowOf(app).denyPermissions(STORAGE);
        // The first scan is held back, so the grant comes while it still runs.
        PausedExecutorService scans = new PausedExecutorService();
        // AsyncTask jobs now wait in this executor, so the scan queued at start runs only at
        // runAll below.
        ShadowPausedAsyncTask.overrideExecutor(scans);
        start();
        assertEquals(main.getString(R.string.waitPermission), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull(asked);

        // The system answers for each permission asked for.
        shadowOf(app).grantPermissions(STORAGE);
        // After the grant, checkSelfPermission returns PERMISSION_GRANTED for each, which is what
        // the system would report.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = main.checkSelfPermission(asked.requestedPermissions[i]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        // Runs the held scan now that access exists.
        scans.runAll();
        waitFilled();
        assertEquals(main.getString(R.string.permissionGranted), ShadowToast.getTextOfLatestToast());
        // c.txt fails the audio filter and d.ogg is left out because SubFolders defaults to false.
        assertEquals("a.mp3 b.wav", names());
        assertEquals(a.getPath(), text(R.id.TextFile));
    }

    @Test
    public void startWithAGoneFolderFallsBackToRoot() {
        // This path is never created, so the saved folder does not exist.
        prefs().edit().putString("SelectedFolder", music.getPath() + "/gone").commit();
        launch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.pathnotexist)));
        assertEquals("/", text(R.id.textViewFolder));
    }

    @Test
    public void startWithSubFoldersListsThemToo() {
        // With subfolders on, d.ogg from sub joins the list and sorts after b.wav.
        prefs().edit().putBoolean("SubFolders", true).commit();
        launch();
        assertEquals("a.mp3 b.wav d.ogg", names());
        assertEquals(music.getPath() + "/..", text(R.id.textViewFolder));
    }

    // Job 2
    @Test
    public void playPauseAndGoOnToTheNextTrackUntilTheListEnds() {
        launch();
        press(R.id.butPlay);
        assertTrue(playing());
        assertEquals(View.GONE, view(R.id.butPlay).getVisibility());
        // 10000 ms shows as 00:10.
        assertEquals("00:00/00:10", text(R.id.TextTime));
        idleFor(2000);
        assertEquals("00:02/00:10", text(R.id.TextTime));
        // Progress is on a 0 to 1000 scale of the track: 2000 of 10000 ms gives 200, so the range
        // allows for up to 999 ms of drift.
        int progress = ((SeekBar) view(R.id.seekBarPlay)).getProgress();
        assertTrue(progress >= 200 && progress < 300);

        press(R.id.butPause);
        assertFalse(playing());
        assertEquals(View.GONE, view(R.id.butPause).getVisibility());
        press(R.id.butPlay);
        assertTrue(playing());
        // Resumed within the second: the time still shows once a second.
        final int[] shown = {0};
        ((TextView) view(R.id.TextTime)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown[0]++;
            }
        });
        // The watcher only counts updates after the resume; 2500 ms gives exactly two.
        idleFor(2500);
        assertEquals(2, shown[0]);

        // a.mp3 has played 2000 + 2500 + 6500 = 11000 ms, past its 10000 ms, so b.wav is current
        // and playing.
        idleFor(6500);
        assertEquals(1, service.nCurrentFile);
        assertEquals(b.getPath(), text(R.id.TextFile));
        assertTrue(playing());

        // 11000 ms more passes b.wav's end; the list ends, the selection goes back to index 0 and
        // play is shown again.
        idleFor(11000);
        assertFalse(playing());
        assertEquals(0, service.nCurrentFile);
        assertTrue(view(R.id.butPlay).isShown());
    }

    // Job 3
    @Test
    public void nextPreviousAndRandomKeepThePlayState() {
        launch();
        // Next while stopped moves the selection without starting playback.
        press(R.id.butNext);
        assertEquals(1, service.nCurrentFile);
        assertEquals(b.getPath(), text(R.id.TextFile));
        assertFalse(playing());

        press(R.id.butPlay);
        // Previous while playing keeps playing on the new file.
        press(R.id.butPrev);
        assertEquals(0, service.nCurrentFile);
        assertEquals(a.getPath(), text(R.id.TextFile));
        assertTrue(playing());

        press(R.id.butPause);
        press(R.id.butRandom);
        assertTrue(view(R.id.butRandom).isSelected());
        press(R.id.butPlay);
        // With two files and random on, the next file from index 0 is expected to be index 1.
        press(R.id.butNext);
        assertEquals(1, service.nCurrentFile);
        assertTrue(playing());
    }

    /** ShadowMediaPlayer keeps no playback parameters; this one does. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedPlayer extends ShadowMediaPlayer {
        /**
         * Starts at default parameters; the setter stores what the service passes, so getSpeed
         * reads the last speed set.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    // Job 4
    @Test
    @Config(shadows = ShadowSpeedPlayer.class)
    public void speedCyclesWhilePlaying() {
        launch();
        // The speed button stays hidden until playback starts.
        assertFalse(view(R.id.butSpeed).isShown());
        press(R.id.butPlay);
        // Each press steps the speed 1.0 to 1.25 to 1.5 and back to 1.0, with the label "x" plus
        // the speed.
        float[] speeds = {1.25f, 1.5f, 1.0f};
        String[] labels = {"x1.25", "x1.5", "x1.0"};
        for (int i = 0; i < speeds.length; i++) {
            press(R.id.butSpeed);
            assertEquals(labels[i], text(R.id.butSpeed));
            assertEquals(speeds[i], service.mMediaPlayer.getPlaybackParams().getSpeed(), 0);
        }
    }

    // Job 5
    @Test
    public void seekMovesThePlayerOrPreparesThePausedFile() {
        launch();
        SeekBar seek = (SeekBar) view(R.id.seekBarPlay);
        press(R.id.butPlay);
        seek.setProgress(500);
        // setProgress alone does not seek; the stop-tracking callback, as when a finger lifts,
        // does: 500 of 1000 gives 5000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(5000, service.mMediaPlayer.getCurrentPosition());
        assertTrue(playing());

        press(R.id.butPause);
        seek.setProgress(250);
        // While paused the position is still set, 250 of 1000 giving 2500 ms, and the time shows
        // whole seconds, 00:02.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(2500, service.mMediaPlayer.getCurrentPosition());
        assertEquals("00:02/00:10", text(R.id.TextTime));
        assertFalse(playing());
        press(R.id.butPlay);
        // Within 100 ms: play resumes from the seek position instead of the start.
        assertEquals(2500, service.mMediaPlayer.getCurrentPosition(), 100);
    }

    // Job 6
    @Test
    public void doubleTapOrLongPressPicksARow() {
        launch();
        ListView list = (ListView) view(R.id.listViewFiles);
        // A single tap on row 1 does not change the current file; the second tap does.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(0, service.nCurrentFile);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(1, service.nCurrentFile);
        assertEquals(b.getPath(), text(R.id.TextFile));

        // A long press on row 0 picks it at once.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        assertEquals(0, service.nCurrentFile);
        assertEquals(a.getPath(), text(R.id.TextFile));
    }

    /** Opens the picker the way the main screen started it. */
    private ActivityController<ListFolder> picker(Intent started) {
        // The main screen's intent must target ListFolder; building with it passes its "search"
        // extra through.
        assertEquals(ListFolder.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ListFolder.class, started).setup();
    }

    private static void tap(ListFolder picker, String name) {
        ListView list = (ListView) picker.findViewById(R.id.listViewFolders);
        // Looks rows up by name because ".." and folders come first, so a file's position depends
        // on the folder.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Albumb) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void returnFrom(Intent started) {
        // ListFolder finishes without setResult, so 0 (RESULT_CANCELED) is what it would deliver;
        // the choice reaches the main screen only through the preferences it wrote.
        shadowOf(main).receiveResult(started, 0, null);
        waitFilled();
    }

    // Job 7
    @Test
    public void choosingAFolderRefillsTheList() {
        launch();
        view(R.id.linearLayoutSelectedFolder).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The default true means this passes only when the extra is present and false.
        assertFalse(started.getBooleanExtra("search", true));
        ListFolder picker = picker(started).get();
        // The picker opens at the saved folder.
        assertEquals(music.getPath(), ((TextView) picker.findViewById(R.id.textViewPath)).getText().toString());
        // "sub" is a folder row, so the tap refills the picker with sub and the select button then
        // saves it.
        tap(picker, "sub");
        picker.onSelectClicked(null);
        assertTrue(picker.isFinishing());
        returnFrom(started);
        assertEquals("d.ogg", names());
        assertEquals(d.getParent(), text(R.id.textViewFolder));

        view(R.id.linearLayoutSelectedFolder).performClick();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        picker = picker(started).get();
        // ".." moves back to the music folder before the subfolder box is checked.
        tap(picker, "..");
        ((CheckBox) picker.findViewById(R.id.checkBoxSubFolders)).setChecked(true);
        picker.onSelectClicked(null);
        returnFrom(started);
        assertEquals("a.mp3 b.wav d.ogg", names());
    }

    // Job 8
    @Test
    public void findingAFilePlaysItAfterTheRefill() {
        launch();
        press(R.id.butFind);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("search", false));
        ListFolder picker = picker(started).get();
        ListView list = (ListView) picker.findViewById(R.id.listViewFolders);
        // c.txt fails the extension filter; ".." is present because the temporary folder has a
        // parent.
        assertEquals(4, list.getCount()); // .., sub, a.mp3, b.wav
        tap(picker, "sub");
        // d.ogg is a file row: in sub the rows are ".." then d.ogg, so mnFirstFile is 1 and the
        // saved LastPlayedFile is 1 - 1 = 0.
        tap(picker, "d.ogg");
        assertTrue(picker.isFinishing());
        returnFrom(started);
        assertEquals(d.getPath(), text(R.id.TextFile));
        // After the refill the main screen plays the found file.
        assertTrue(playing());
    }

    // Job 9
    @Test
    public void settingsSetTheScreenSaving() throws Exception {
        launch();
        int[] radios = {R.id.radioButton2, R.id.radioButton1, R.id.radioButton3};
        for (int radio : radios) {
            // A menu key down and up opens the settings screen.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Properties.class.getName(), started.getComponent().getClassName());
            ActivityController<Properties> settings = Robolectric.buildActivity(Properties.class, started).setup();
            // The first time, radioButton3 is checked by default.
            if (radio == radios[0]) assertTrue(((RadioButton) settings.get().findViewById(R.id.radioButton3)).isChecked());
            settings.get().findViewById(radio).performClick();
            // Runs the settings screen's pause and stop before its result is handed back.
            settings.pause().stop();
            shadowOf(main).receiveResult(started, 8, null);
            boolean keptOn = (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            // The screen is kept on for radioButton1 and radioButton2, not for radioButton3.
            assertEquals(radio != R.id.radioButton3, keptOn);
            if (radio == R.id.radioButton2) {
                assertEquals(0.04f, dimmed(), 0);
                touch();
                // 100 / 255 comes from the SCREEN_BRIGHTNESS of 100 set in setUp.
                assertEquals(100 / 255f, brightness(), 0.001f);

                // With automatic brightness, a touch gives the level back to the system.
                controller.stop();
                Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
                controller.restart();
                assertEquals(0.04f, dimmed(), 0);
                touch();
                assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
            }
        }
        // radioButton3 was picked last, and is saved as SaveMode 2.
        assertEquals(2, prefs().getInt("SaveMode", -1));
    }

    private float brightness() {
        return main.getWindow().getAttributes().screenBrightness;
    }

    /** The dimming thread looks once a real second at the idle time. */
    private float dimmed() throws InterruptedException {
        // Moves the looper clock 31 s ahead, then gives the thread up to 30 × 100 ms of real time
        // to dim.
        idleFor(31000);
        for (int i = 0; i < 30 && brightness() != 0.04f; i++) {
            Thread.sleep(100);
            idle();
        }
        return brightness();
    }

    private void touch() {
        View screen = view(R.id.linearLayoutMain);
        // A down event at 0,0 goes straight to the main layout's touch listener.
        shadowOf(screen).getOnTouchListener().onTouch(screen, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    // Job 10
    @Test
    public void playbackGoesOnWhenTheScreenCloses() {
        launch();
        press(R.id.butPlay);
        // Robolectric lists each bind among the started services too: one more is the real start.
        assertEquals(shadowOf(app).getBoundServiceConnections().size() + 1, shadowOf(app).getAllStartedServices().size());
        assertEquals(ServicePlay.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.pause().stop().destroy();
        idle();
        // With the screen gone, the service's foreground notification shows the file path and
        // opens the main screen when tapped.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(a.getPath(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivityPlay.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(playing());
    }

    private void mediaButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Only ACTION_DOWN events are acted on by MediaButtonIntentReceiver.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(intent);
        idle();
    }

    // Job 11
    @Test
    public void mediaButtonsPlayPauseAndSkip() {
        launch();
        press(R.id.butPlay);
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        // 600 ms passes the 500 ms CLICK_DELAY, so the single press is sent as one click:
        // play/pause.
        idleFor(600);
        assertFalse(playing());
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        idleFor(600);
        assertTrue(playing());

        for (int clicks = 2; clicks <= 3; clicks++) {
            // Two quick presses skip to index 1; three go back to index 0; playback continues.
            for (int i = 0; i < clicks; i++) mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
            idleFor(600);
            assertEquals(clicks == 2 ? 1 : 0, service.nCurrentFile);
            assertTrue(playing());
        }
        // The next key sends its click at once, so no wait past CLICK_DELAY is needed.
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, service.nCurrentFile);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, service.nCurrentFile);
        assertTrue(playing());

        // Next on the last file ends the list: the selection goes back to the first and stops.
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, service.nCurrentFile);
        assertFalse(playing());
    }

    // Job 12
    @Test
    public void unpluggingOrBluetoothDisconnectPauses() {
        launch();
        press(R.id.butPlay);
        // A plug event with state 1 leaves playback alone; state 0 pauses and shows play.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(playing());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(playing());
        assertTrue(view(R.id.butPlay).isShown());

        press(R.id.butPlay);
        // A Bluetooth disconnect also pauses.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertFalse(playing());
    }

    @Test
    public void audioFocusPausesResumesAndReleases() {
        launch();
        press(R.id.butPlay);
        // A transient loss pauses and a later gain resumes, but only when it was playing before
        // the loss.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());

        press(R.id.butPause);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());

        press(R.id.butPlay);
        // A permanent loss releases the player entirely.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(service.mMediaPlayer);
    }

    // Job 13
    @Test
    public void stateIsKeptAcrossStarts() {
        launch();
        press(R.id.butNext);
        press(R.id.butRandom);
        press(R.id.butPlay);
        idleFor(3000);
        controller.pause().stop().destroy();
        // Destroying the service saves the elapsed time; 3000 ms of play gives at least 3000.
        serviceController.destroy();
        int elapsed = prefs().getInt("ElapsedTime", 0);
        assertTrue(elapsed >= 3000);

        // A new service and activity read the saved file, time and random state.
        launch();
        assertEquals(1, service.nCurrentFile);
        assertEquals(b.getPath(), text(R.id.TextFile));
        assertEquals("00:03/00:10", text(R.id.TextTime));
        assertTrue(view(R.id.butRandom).isSelected());
        press(R.id.butPlay);
        // Playback resumes within 100 ms of the saved time.
        assertEquals(elapsed, service.mMediaPlayer.getCurrentPosition(), 100);
    }
}
