package alvetor.unicontel.soundplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Folder picker opened by MainActivityPlay for PICK_FOLDERS. It walks folders from the saved one;
 * the button chooses the shown folder, and in search mode ("search" extra) a tap on an audio file
 * picks that file. Both write their choice to MainActivityPlay.PREFS_NAME and finish; back writes
 * nothing.
 */
public class ListFolder extends Activity {
    public SharedPreferences mPreferences = null;
    private FileArrayAdapter adapter = null;
    private List<Albumb> mdir = new ArrayList<Albumb>();
    private String _strFolder = "/";
    private boolean _bSearch = false;
    // Index of the first audio file in the list, so a file's position among the files is known.
    private int mnFirstFile = 0;
    private TextView txtPath = null;
    private CheckBox checkSubFolders = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_folder);
        _bSearch = getIntent().getBooleanExtra("search", false);
        mPreferences = getSharedPreferences(MainActivityPlay.PREFS_NAME, MODE_PRIVATE);
        // Same default as MainActivityPlay.GetPreferences.
        File exDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        _strFolder = mPreferences.getString("SelectedFolder", exDir != null ? exDir.getAbsolutePath() : "/");
        // A saved folder that no longer exists makes the picker start at the root instead.
        if (!new File(_strFolder).exists()) {
            _strFolder = "/";
        }

        txtPath = (TextView) findViewById(R.id.textViewPath);
        checkSubFolders = (CheckBox) findViewById(R.id.checkBoxSubFolders);
        checkSubFolders.setChecked(mPreferences.getBoolean("SubFolders", false));

        adapter = new FileArrayAdapter(null, this, R.layout.select_folder_adaptor, mdir);
        ListView listFolders = (ListView) findViewById(R.id.listViewFolders);
        listFolders.setAdapter(adapter);
        listFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Albumb o = adapter.getItem(position);
                if (o.getType() == Albumb.DEF_DIR_FILE) {
                    // A file row's index among the files is its position minus the rows above it;
                    // with "..", one folder and two files, the second file at position 3 gives 1.
                    SetPreferences(true, o.getPath(), position - mnFirstFile);
                    finish();
                } else {
                    // Folder and ".." rows both refill in place, so _strFolder always names the
                    // shown folder.
                    fill(new File(o.getPath()));
                }
            }
        });
        fill(new File(_strFolder));
    }

    /**
     * Click handler of the button that chooses the shown folder.
     */
    public void onSelectClicked(View v) {
        SetPreferences(false, null, 0);
        finish();
    }

    /**
     * Lists ".." where the folder has a parent, then its subfolders and, in search mode, its audio
     * files, each group sorted by name.
     */
    private void fill(File folder) {
        // Set before listing, so the button saves the shown folder even when it cannot be read.
        _strFolder = folder.getAbsolutePath();
        txtPath.setText(_strFolder);
        List<Albumb> dirs = new ArrayList<Albumb>();
        List<Albumb> files = new ArrayList<Albumb>();
        // listFiles gives null for an unreadable folder; the list then holds only "..".
        File[] list = folder.listFiles();
        if (list != null) {
            for (final File f : list) {
                final String str = f.getName();
                // Matched on the lower-cased name, so ".MP3" counts as well as ".mp3".
                final String lower = str.toLowerCase(Locale.getDefault());
                if (f.isDirectory()) {
                    dirs.add(new Albumb(str, f.getPath(), null, f.getAbsolutePath(), Albumb.DEF_DIR_NORM));
                } else if (_bSearch && (lower.endsWith(".mp3") || lower.endsWith(".ogg") || lower.endsWith(".wav"))) {
                    files.add(new Albumb(str, f.getPath(), null, f.getAbsolutePath(), Albumb.DEF_DIR_FILE));
                }
            }
        }
        Collections.sort(dirs);
        Collections.sort(files);
        adapter.clear();
        // The root has no parent, so it gets no ".." row.
        File parent = folder.getParentFile();
        if (parent != null) {
            adapter.add(new Albumb("..", parent.getPath(), null, parent.getAbsolutePath(), Albumb.DEF_DIR_ROOT));
        }
        adapter.addAll(dirs);
        // Counted after ".." and the folders, just before the files are added.
        mnFirstFile = adapter.getCount();
        adapter.addAll(files);
    }

    /**
     * The folder and the subfolder box are always saved; SelectedFile and LastPlayedFile only
     * change when a file was tapped. commit writes synchronously, so the values are stored before
     * the picker finishes.
     */
    public void SetPreferences(boolean bFileClicked, String strFile, int nFile) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("SelectedFolder", _strFolder);
        editor.putBoolean("SubFolders", checkSubFolders.isChecked());
        editor.putBoolean("FileClicked", bFileClicked);
        if (bFileClicked) {
            editor.putString("SelectedFile", strFile);
            editor.putInt("LastPlayedFile", nFile);
        }
        editor.commit();
    }
}
