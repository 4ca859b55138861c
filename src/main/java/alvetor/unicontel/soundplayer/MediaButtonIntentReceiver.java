package alvetor.unicontel.soundplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Turns media button presses into the "alvetor.unicontel.soundplayer.hardbutton" broadcast that
 * ServicePlay obeys: presses of the headset button within CLICK_DELAY are counted (1 play/pause,
 * 2 next, 3 previous); the next and previous keys send 2 and 3 at once.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    /**
     * Window in milliseconds after the last press before the count is sent.
     */
    static final int CLICK_DELAY = 500;
    // Each press is a new receiver call, so the count and its timer live beyond one onReceive.
    private static int mnClicks = 0;
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down is counted, so one press with its release counts once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        // The delayed send runs after onReceive has returned, so it uses the application context
        // rather than the receiver's.
        final Context app = context.getApplicationContext();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Capped at 3: a fourth quick press still sends 3.
                if (mnClicks < 3) {
                    mnClicks++;
                }
                // Each press restarts the wait, so the count goes out CLICK_DELAY after the last
                // press; presses at 0 and 300 ms send 2 at 800 ms.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Read when the timer fires, then cleared for the next series.
                        sendClicks(app, mnClicks);
                        mnClicks = 0;
                    }
                }, CLICK_DELAY);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // The skip keys bypass counting and act at once.
                sendClicks(app, 2);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                sendClicks(app, 3);
                break;
        }
    }

    private static void sendClicks(Context context, int nClicks) {
        Intent intent = new Intent("alvetor.unicontel.soundplayer.hardbutton");
        intent.putExtra("clicks", nClicks);
        context.sendBroadcast(intent);
    }
}
