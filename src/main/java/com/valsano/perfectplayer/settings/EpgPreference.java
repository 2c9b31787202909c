/*
 * Edits one numbered EPG source slot in the settings: a URL or file path, a format choice, a
 * download priority and a time shift. Nothing goes to shared preferences; on OK, onDialogClosed
 * builds an EpgSource and adds, updates or removes it through the EPG store and the
 * EpgPreferenceManager given to setManager. A null epgInfo marks an empty slot that becomes a new
 * source once a URL is entered. The slot number comes from the numeric suffix of the key the
 * manager assigns.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistSyncThread;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.util.LogoFileUtils;

import java.util.ArrayList;
import java.util.List;

public class EpgPreference extends DialogPreference {
  private static final String TAG = EpgPreference.class.getSimpleName();
  private Context context = null;
  private View view = null;
  private EditText urlEdit = null;
  private ImageButton folderButton = null;
  private RadioButton xmlTvButton = null;
  private RadioButton jtvButton = null;
  private Spinner downloadSpinner = null;
  private Spinner shiftSpinner = null;
  private EpgSource epgInfo = null;
  private View.OnClickListener folderClickListener = null;
  private EpgPreferenceManager manager = null;

  public EpgPreference(Context context) {
    this(context, null);
  }

  public EpgPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setPersistent(false);  // Values are saved through the EPG store, not shared preferences
  }

  public EpgSource getEpgInfo() {
    return epgInfo;
  }

  /**
   * Must be set before the dialog view is created, since onCreateDialogView attaches it to the
   * folder button.
   */
  public void setFolderClickListener(View.OnClickListener listener) {
    folderClickListener = listener;
  }

  public void setEpgInfo(EpgSource epgInfo) {
    this.epgInfo = epgInfo;

    // The summary shows the source URL or path, or a generic hint for an empty slot.
    String summary = (epgInfo != null && !TextUtils.isEmpty(epgInfo.sourceName)) ? epgInfo.sourceName : MainActivity.appContext.getString(R.string.pref_general_summary_epg);
    setSummary(summary);
  }

  public void setManager(EpgPreferenceManager manager) {
    this.manager = manager;
  }

  public void setUrl(String url) {
    urlEdit.setText(url);
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    urlEdit.setText(epgInfo == null ? null : epgInfo.sourceName);

    // Type 2 selects JTV; any other type, and an empty slot, selects XMLTV, matching the 1 or 2
    // written back on close.
    if (epgInfo != null && epgInfo.type == 2)
      jtvButton.setChecked(true);
    else
      xmlTvButton.setChecked(true);

    if (epgInfo == null) {
      downloadSpinner.setSelection(0);
    } else {
      // Priorities 1 to 4 map to spinner positions 0 to 3, and an unknown priority shows position
      // 1, i.e. priority 2; onDialogClosed applies the reverse mapping.
      switch (epgInfo.priority) {
        case 1:
          downloadSpinner.setSelection(0);
          break;
        case 2:
          downloadSpinner.setSelection(1);
          break;
        case 3:
          downloadSpinner.setSelection(2);
          break;
        case 4:
          downloadSpinner.setSelection(3);
          break;
        default:
          downloadSpinner.setSelection(1);
          break;
      }
    }

    // The shift list runs from -12 to +12, so position is shift plus 12; e.g. a shift of -3
    // selects position 9, and an empty slot selects 12, a shift of 0.
    shiftSpinner.setSelection(epgInfo == null ? 12 : epgInfo.shift + 12);
  }

  @SuppressLint("InflateParams")
  @Override
  protected View onCreateDialogView() {
    // A fresh view is inflated on each opening, so the view fields are reassigned every time and
    // onBindDialogView fills them afterwards.
    view = LayoutInflater.from(context).inflate(R.layout.epg_preference, null);
    urlEdit = (EditText) view.findViewById(R.id.etEpgUrl);
    folderButton = (ImageButton) view.findViewById(R.id.ibFolder);
    xmlTvButton = (RadioButton) view.findViewById(R.id.rbXMLTV);
    jtvButton = (RadioButton) view.findViewById(R.id.rbJTV);
    downloadSpinner = (Spinner) view.findViewById(R.id.sDownloadCase);
    shiftSpinner = (Spinner) view.findViewById(R.id.sEPGShift);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.weight = 1000f;
    urlEdit.setLayoutParams(params);
    urlEdit.measure(0, 0);
    final int height = urlEdit.getMeasuredHeight();
    urlEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Pressing down in the URL field moves focus straight to the XMLTV radio button; every
        // other key is left to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            xmlTvButton.requestFocus();
            return true;
          }
        }
        return false;
      }
    });


    params = new LinearLayout.LayoutParams(height, height);
    params.weight = 1f;
    int padding = height / 10;
    folderButton.setPadding(padding, padding, padding, padding);
    folderButton.setLayoutParams(params);
    folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    folderButton.setImageResource(R.drawable.ic_folder2);
    folderButton.setOnClickListener(folderClickListener);

    // These four entries must stay in the order the priority mapping in onBindDialogView and
    // onDialogClosed expects.
    List<String> items = new ArrayList<>(4);
    items.add(MainActivity.instance.getString(R.string.epg_download_if_no_data));
    items.add(MainActivity.instance.getString(R.string.epg_download_at_each_update));
    items.add(MainActivity.instance.getString(R.string.epg_download_once_a_day));
    items.add(MainActivity.instance.getString(R.string.epg_download_once_a_week));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    downloadSpinner.setAdapter(adapter);

    items = new ArrayList<>();
    // Builds 25 labels from -12 to +12, with positive values prefixed by a plus sign, e.g. "-12",
    // "0", "+5".
    for (int i = -12; i < 13; i++) {
      items.add(i > 0 ? "+" + i : Integer.toString(i));
    }
    adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    shiftSpinner.setAdapter(adapter);

    return view;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      EpgSource newEpg = new EpgSource();
      String key = getKey();
      // The slot number is the digits after the last underscore of the key; e.g. "pref_key_epg_3"
      // gives numPref 3 and userId "3", while a non-numeric suffix is only logged.
      int index = (key == null) ? -1 : key.lastIndexOf('_');

      if (index != -1 && (index + 1) < key.length()) {
        try {
          int numPref = Integer.parseInt(key.substring(index + 1));
          newEpg.userId = Integer.toString(numPref);
          newEpg.numPref = numPref;
        }
        catch (Exception e) {
          Log.e(TAG, e.getMessage(), e);
        }
      }

      newEpg.sourceName = urlEdit.getText().toString().trim();

      if (LogoFileUtils.isAbsolutePath(newEpg.sourceName)) {
        MainActivity.instance.hasStoragePermission();
      }

      newEpg.type = xmlTvButton.isChecked() ? 1 : 2;

      int selectedItemPosition = downloadSpinner.getSelectedItemPosition();
      // Reverse of the bind mapping: position 0 gives priority 1, 1 gives 2, 2 gives 3 and 3 gives
      // 4.
      newEpg.priority = selectedItemPosition == 1 ? 2 : selectedItemPosition == 2 ? 3 : selectedItemPosition == 3 ? 4 : 1;
      newEpg.shift = shiftSpinner.getSelectedItemPosition() - 12;

      // Filling an empty slot first appends the next empty slot at numPref plus 1, then stores the
      // source to get its id, and finally adopts it here.
      if (epgInfo == null && !TextUtils.isEmpty(newEpg.sourceName)) {
        manager.addEpg(newEpg.numPref + 1, null);
        newEpg.id = PlaylistSyncThread.epgStore.addSource(newEpg);
        setEpgInfo(newEpg);
        manager.refresh();
      }
      else if (epgInfo != null) {
        // Clearing the URL of an existing source removes its slot; the manager shifts later
        // sources down and deletes this one in the background.
        if (TextUtils.isEmpty(newEpg.sourceName)) {
          manager.removeEpg(newEpg.numPref, epgInfo.id);
          manager.refresh();
        }
        else {
          // Keeping the stored id makes the update target the same record, and the store is only
          // written when the edited source differs.
          newEpg.id = epgInfo.id;

          if (!newEpg.equals(epgInfo)) {
            PlaylistSyncThread.epgStore.updateSource(newEpg);
            setEpgInfo(newEpg);
            manager.refresh();
          }
        }
      }
    }

    ((ViewGroup)view).removeAllViews();
  }
}
