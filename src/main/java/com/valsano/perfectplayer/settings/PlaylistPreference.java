/*
 * Provides the dialog row for one playlist slot: it shows the slot's entry as its summary, lets
 * the user edit URL, name, format and a checkbox, and writes the result back through the playlist
 * store and its PlaylistManager. setManager has to be called before a dialog closes with OK, and
 * setFolderClickListener before the dialog view is created, since onCreateDialogView wires that
 * listener in. onCreateDialogView inflates and sizes the controls, onBindDialogView fills them
 * from the current entry, and onDialogClosed turns them into a new entry that adds, removes or
 * updates the stored playlist.
 */
package com.valsano.perfectplayer.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.model.PlaylistEntry;
import com.valsano.perfectplayer.util.LogoFileUtils;

public class PlaylistPreference extends DialogPreference {
    private static final String TAG = EpgPreference.class.getSimpleName();
    private Context context = null;
    private View view = null;
    private EditText urlField = null;
    private ImageButton folderButton = null;
    private RadioButton m3uRadio = null;
    private RadioButton xcRadio = null;
    private RadioButton xspfRadio = null;
    private CheckBox vodCheck = null;
    private EditText nameField = null;
    private PlaylistEntry playlist = null;
    private View.OnClickListener folderClickListener = null;
    private PlaylistManager manager = null;

    public PlaylistPreference(Context context) {
        this(context, null);
    }

    public PlaylistPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Not persistent: the state lives in the playlist entry and the store, not in shared
        // preferences.
        this.setPersistent(false);
    }

    public String getDisplayName() {
        // Falls back to the URL when the name is empty, and gives null for a slot with no entry.
        return playlist == null ? null : (TextUtils.isEmpty(playlist.name) ? playlist.url : playlist.name);
    }

    public void setFolderClickListener(View.OnClickListener folderClickListener) {
        this.folderClickListener = folderClickListener;
    }

    public void setPlaylist(PlaylistEntry playlist) {
        this.playlist = playlist;
        // Empty slots and entries with neither name nor URL show a fixed placeholder string.
        setSummary(playlist == null || TextUtils.isEmpty(getDisplayName()) ? MainActivity.appContext.getString(R.string.pref_general_summary_epg) : getDisplayName());
    }

    public void setManager(PlaylistManager manager) {
        this.manager = manager;
    }

    public void setUrl(String url) {
        // Only usable after onCreateDialogView has set urlField.
        urlField.setText(url);
    }

    public PlaylistEntry getPlaylist() {
        return playlist;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Fields are refilled from the entry on each bind; type 2 selects the XC radio, 3 the XSPF
        // radio, and any other type or an empty slot the M3U radio.
        urlField.setText(playlist == null ? null : playlist.url);
        ((playlist != null ? (playlist.type == 2 ? xcRadio : (playlist.type == 3 ? xspfRadio : m3uRadio)) : m3uRadio)).setChecked(true);
        // The checkbox mirrors the entry's disabled flag.
        vodCheck.setChecked(playlist != null && playlist.disabled);
        nameField.setText(playlist != null ? playlist.name : null);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        // A fresh view is inflated for each dialog, and its fields are rebound each time.
        view = LayoutInflater.from(context).inflate(R.layout.playlist_preference, null);
        LinearLayout.LayoutParams layoutParams1, layoutParams2;
        urlField = view.findViewById(R.id.etPlaylistUrl);
        folderButton = view.findViewById(R.id.ibFolder);
        m3uRadio = view.findViewById(R.id.rbM3U);
        xcRadio = view.findViewById(R.id.rbXC);
        xspfRadio = view.findViewById(R.id.rbXSPF);
        vodCheck = view.findViewById(R.id.cbVOD);
        nameField = view.findViewById(R.id.etName);

        ((RadioGroup) view.findViewById(R.id.rgPlaylistFormat)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The checkbox is greyed out while XC is chosen, matching onDialogClosed, which
                // never sets disabled for XC.
                vodCheck.setEnabled(!xcRadio.isChecked());
            }
        });

        layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The URL field takes nearly all the row width; its measured height then sizes the folder
        // button.
        layoutParams1.weight = 1000;
        urlField.setLayoutParams(layoutParams1);
        urlField.measure(0, 0);
        final int comboHeight = urlField.getMeasuredHeight();

        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent event) {
                // Only key-down presses are handled; D-pad down moves focus to the M3U radio, and
                // every other key keeps its default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                switch (i) {
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        m3uRadio.requestFocus();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // The folder button is a square as tall as the URL field
        layoutParams2 = new LinearLayout.LayoutParams(comboHeight, comboHeight);
        layoutParams2.weight = 1;
        // Padding is a tenth of the height, e.g. 12 pixels on each side for a 120-pixel field.
        folderButton.setPadding(comboHeight / 10, comboHeight / 10, comboHeight / 10, comboHeight / 10);
        folderButton.setLayoutParams(layoutParams2);
        folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        folderButton.setImageResource(R.drawable.ic_folder2);
        // Uses the listener set before this view was created; a later setFolderClickListener does
        // not reach a view already built.
        folderButton.setOnClickListener(folderClickListener);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Cancel leaves the entry and the store untouched.
        if (positiveResult) {
            PlaylistEntry playlistEntry = new PlaylistEntry();
            // The playlist position is the numeric suffix of the preference key
            String key = getKey();
            // For the key pref_key_playlist_3 this gives position 3; a non-numeric suffix is
            // logged and position keeps its default.
            int pos = key == null ? -1 : key.lastIndexOf('_');
            if (pos != -1 && (pos + 1) < key.length()) {
                try {
                    playlistEntry.position = Integer.parseInt(key.substring(pos + 1));
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            playlistEntry.name = nameField.getText().toString().trim();
            // A blank name is stored as null so getDisplayName falls back to the URL.
            if (TextUtils.isEmpty(playlistEntry.name)) {
                playlistEntry.name = null;
            }
            playlistEntry.url = urlField.getText().toString().trim();
            if (com.valsano.perfectplayer.util.LogoFileUtils.isAbsolutePath(playlistEntry.url)) {
                MainActivity instance = MainActivity.instance;
                instance.hasStoragePermission();
            }
            // Format codes: XC 2, XSPF 3, otherwise 1.
            playlistEntry.type = xcRadio.isChecked() ? 2 : (!xspfRadio.isChecked() ? 1 : 3);
            // disabled is always false for XC, whatever the checkbox shows.
            playlistEntry.disabled = !xcRadio.isChecked() && vodCheck.isChecked();
            // A new entry starts visible; an edited one keeps its visibility.
            playlistEntry.visible = playlist == null || playlist.visible;

            // A URL entered in the empty slot makes it a real playlist and first appends a fresh
            // empty slot after it, so filling slot 4 adds slot 5; the store's return value becomes
            // lastUpdate. An empty slot left blank changes nothing.
            if (playlist == null && !TextUtils.isEmpty(playlistEntry.url)) {
                manager.addPlaylist(playlistEntry.position + 1, null);
                playlistEntry.lastUpdate = PlaylistSyncThread.playlistStore.addPlaylist(playlistEntry);
                setPlaylist(playlistEntry);
                manager.refresh();
            } else if (playlist != null) {
                if (TextUtils.isEmpty(playlistEntry.url)) {
                    // Clearing the URL of an existing playlist removes its slot, passing the
                    // stored lastUpdate for the deletion.
                    manager.removePlaylist(playlistEntry.position, playlist.lastUpdate);
                    manager.refresh();
                } else {
                    // Copying lastUpdate leaves only the dialog's fields to differ from the old
                    // entry; the store is written only when the two are not equal.
                    playlistEntry.lastUpdate = playlist.lastUpdate;
                    if (!playlistEntry.equals(playlist)) {
                        PlaylistSyncThread.playlistStore.updatePlaylist(playlistEntry);
                        setPlaylist(playlistEntry);
                        manager.refresh();
                    }
                }
            }
        }

        ((ViewGroup) view).removeAllViews();
    }
}
