/*
 * Shows Albumb entries as rows with an icon, a name and a date, and highlights one selected row.
 * It fills that list by scanning a folder tree on a background thread. setNewFolder cancels any
 * running scan, resets state and starts a MyTask. The task publishes each audio file it finds, and
 * the main-thread callback appends it to the shared items list and notifies the activity set by
 * setMain. setMain must be called before setNewFolder, because each task captures the activity
 * when it is created.
 */
package alvetor.unicontel.soundplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileArrayAdapter extends ArrayAdapter<Albumb> {
    /**
     * -1 means no row is highlighted. getView compares this value with each row's position.
     */
    private int mSelectedItem = -1;
    private Context c;
    private int id;
    private List<Albumb> items;
    /**
     * getView uses an entry's type code directly as the index into this array.
     */
    private Drawable[] images = new Drawable[5];//0 - up, 1 - normal folder, 2 - open folder, 3 - SD folder, 4 - audio file
    private boolean bIncludeSubFolders = false;
    private String strSelectedFile = "";
    /**
     * Counts the audio files found by the current scan. The background thread writes it,
     * onPostExecute reads it, and setNewFolder resets it.
     */
    private long mnFiles = 0;
    /**
     * Handed to each new MyTask. If it is null, the scan runs without activity callbacks.
     */
    private MainActivityPlay mactiv = null;

    private final int crYell = Color.rgb(255,199,66);
    private final int crText = Color.rgb(0,0,0);

    public void setMain(MainActivityPlay m) {
        mactiv = m;
    }

    /**
     * The given list becomes both this adapter's items and ArrayAdapter's backing store. Icons are
     * looked up by name among the app's drawable resources.
     */
    public FileArrayAdapter(ServicePlay serv, Context context, int textViewResourceId, List<Albumb> objects) {
        super(context, textViewResourceId, objects);
        c = context;
        id = textViewResourceId;
        items = objects;
        String packageName = c.getPackageName();
        int resID;
        resID = c.getResources().getIdentifier("drawable/folder_up_icon_my" , null, packageName);
        images[0] = c.getResources().getDrawable(resID);
        resID = c.getResources().getIdentifier("drawable/folder_norm_icon_my", null, packageName);
        images[1] = c.getResources().getDrawable(resID);
        resID = c.getResources().getIdentifier("drawable/folder_open_icon_my", null, packageName);
        images[2] = c.getResources().getDrawable(resID);
        resID = c.getResources().getIdentifier("drawable/file_audio_icon_my", null, packageName);
        images[4] = c.getResources().getDrawable(resID);
        resID = c.getResources().getIdentifier("drawable/folder_normsd_icon_my", null, packageName);
        images[3] = c.getResources().getDrawable(resID);
    }
    public Albumb getItem(int i) {
        // Returns null for an index past the end instead of throwing.
        if (i < items.size()) return items.get(i); else return null;
    }
    public int getItemsCount() {
        if (items == null) return 0; else return items.size();
    }
    /**
     * Clearing the backing list directly does not notify views, so setNewFolder calls
     * notifyDataSetChanged afterwards.
     */
    private void ClearItems() {
        if (items.size() > 0) items.clear();
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates the row layout only when the list does not hand back a recycled row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(id, null);
        }
        final Albumb o = items.get(position);
        if (o != null) {
            TextView t1 = (TextView) v.findViewById(R.id.TextView01);
            TextView t2 = (TextView) v.findViewById(R.id.TextView02);
            ImageView imgV = (ImageView) v.findViewById(R.id.folder_icon_my);
            int ntp = o.getType();
            if (ntp >= -1 && ntp <= Albumb.DEF_DIR_FILE) imgV.setImageDrawable(images[ntp]);
            if (t1 != null) {
                t1.setText(o.getName());
                t1.setTextColor(crText);
            }
            if (t2 != null) {
                t2.setText(o.getData());
                t2.setTextColor(crText);
            }
            // Both branches set a color, because a recycled row would otherwise keep the previous
            // row's highlight.
            if (position == mSelectedItem) v.setBackgroundColor(crYell);
            else v.setBackgroundColor(0xffffffff);
        }
        return v;
    }
    public void SetSelectedItem(int item) {
        // Redraws the list only when the selection actually changes.
        if (mSelectedItem != item) {
            mSelectedItem = item;
            notifyDataSetChanged();
        }
    }
    public final int MAX_LEVEL = 5;
    /**
     * Cancels a scan still running, resets selection and counters, empties the list, then starts a
     * background scan that adds files one at a time.
     */
    public void setNewFolder(String dir, boolean bIncSub) {
        try {
            // Cancelling first makes the old task's queued progress updates see isCancelled and
            // drop themselves, so they are not added to the new list.
            Cancel();
            bIncludeSubFolders = bIncSub;
            strSelectedFile = "";
            mSelectedItem = -1;
            mnFiles = 0;
            ClearItems();
            notifyDataSetChanged();
            setNotifyOnChange(true);
            fillAsync(dir);
        } catch (final Exception e1) {
            // Any failure while resetting or starting the scan is shown as a short toast with the
            // exception message.
            final String msg = e1.getMessage();
            Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void Cancel() {
        try {
            // cancel(true) may also interrupt the background thread. The scan loop checks
            // isCancelled before each file as well.
            if (taskAsync != null) taskAsync.cancel(true);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }
    void ReleaseTask() {
        Cancel();
        // Dropping the reference lets a later setNewFolder create a fresh task, since an AsyncTask
        // can run only once.
        taskAsync = null;
    }

    public MyTask taskAsync = null;
    private class MyTask extends AsyncTask<String, Albumb, Long> {
        private MainActivityPlay mactivity = null;
        MyTask(MainActivityPlay a) {
            mactivity = a;
        }
        protected Long doInBackground(String... value) {
            // Only the first argument is used, as the root folder. The returned 0 is not the file
            // count; onPostExecute reads mnFiles instead.
            fillRecursive(new File(value[0]));
            return 0L;
        }

        protected void onProgressUpdate(Albumb... values) {
            // A cancelled scan's files still queued belong to the old folder.
            if (isCancelled()) return;
            items.add(values[0]);
            notifyDataSetChanged();
            // Passes the new row's index and path, so the activity can act on a file as soon as
            // its row appears.
            if (mactivity != null) mactivity.StartSelectionFile(items.size() - 1, values[0].getPath());
        }

        protected void onPostExecute(Long result) {
            // AsyncTask calls this only for a scan that was not cancelled. Clearing taskAsync
            // marks the scan as finished.
            if (mactivity != null) mactivity.LastFilled(mnFiles);
            taskAsync = null;
        }
        private void fillRecursive(final File mFolder){
            // Stops on a null folder or once more than 10000 files are counted. A null listing
            // covers unreadable folders.
            if (mFolder != null && mnFiles <= 10000) {
                File[] files = mFolder.listFiles();
                if (files == null || files.length < 1) return;
                // Sorting by path makes entries appear in alphabetical order within each folder.
                Arrays.sort(files);
                final DateFormat df = DateFormat.getDateTimeInstance();
                try {
                    for (final File f : files) {
                        if (isCancelled()) break;
                        // Without bIncludeSubFolders, folders fall into the else branch and are
                        // normally dropped by the extension test.
                        if (f.isDirectory() && bIncludeSubFolders) {
                            if (!f.getAbsolutePath().equalsIgnoreCase("/proc") && !f.getAbsolutePath().equalsIgnoreCase("/sys")) {
                                fillRecursive(new File(f.getAbsolutePath()));
                            }
                        } else {
                            // When 10001 files are already counted, the next file ends this
                            // folder's loop. Parent folders stop descending through the check at
                            // the top of fillRecursive.
                            if (mnFiles >= 10001) {
                                // Runs on the background thread, so the Toast is shown from the
                                // main one.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(c, "More then 10000 files", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            }
                            final String str = f.getName();
                            String data;
                            // The extension test is case-insensitive, so TRACK.MP3 matches too.
                            if (str.toLowerCase(Locale.getDefault()).endsWith(".mp3") ||
                                    str.toLowerCase(Locale.getDefault()).endsWith(".ogg") || str.toLowerCase(Locale.getDefault()).endsWith(".wav")) {
                                data = df.format(new Date(f.lastModified()));
                                // Remembers the path of the first audio file this scan finds.
                                if (mnFiles == 0) strSelectedFile = f.getPath();
                                mnFiles++;
                                // The entry gets the file name as its name, the formatted
                                // modification time as its date text and the absolute path as its
                                // path, and it is typed DEF_DIR_FILE.
                                publishProgress(new Albumb(str, f.getPath(), data, f.getAbsolutePath(), Albumb.DEF_DIR_FILE));
                            }
                        }
                    }
                } catch (final Exception e) {
                    // An exception ends the walk of this folder only. Files already published stay
                    // in the list.
                    e.printStackTrace();
                }
            }
        }
    }
    private void fillAsync(final String dir) {
        // The task reports to whichever activity setMain stored at this moment.
        taskAsync = new MyTask(mactiv);
        taskAsync.execute(dir);
    }

}
