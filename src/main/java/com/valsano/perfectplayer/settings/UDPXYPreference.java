/*
 * Stores one "address:port" string, edited in a dialog with separate address and port fields.
 * setValue splits the string at its last colon to fill the fields, and on OK the fields are
 * checked and joined again, with null stored when either part is missing or the port is invalid.
 */
package com.valsano.perfectplayer.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lotus.live.R;
import com.valsano.perfectplayer.MainActivity;

import java.util.StringTokenizer;

public class UDPXYPreference extends DialogPreference {
  private Context context = null;
  private View view = null;
  private EditText addressEdit = null;
  private EditText portEdit = null;
  private String value = null;
  private String address = null;
  private String port = null;

  public UDPXYPreference(Context context) {
    this(context, null);
  }

  public UDPXYPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    boolean oldValue = shouldDisableDependents();
    this.value = value;

    if (this.value != null) {
      int index = this.value.lastIndexOf(':');

      if (index < 0 || index >= this.value.length() - 1) {
        address = null;
        port = null;
      }
      else {
        address = this.value.substring(0, index);
        port = this.value.substring(index + 1);
      }
    }
    else {
      address = null;
      port = null;
    }

    persistString(this.value);
    boolean newValue = shouldDisableDependents();
    if (newValue != oldValue)
      notifyDependencyChange(newValue);
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);
    addressEdit.setText(address);
    portEdit.setText(port);
  }

  @SuppressLint("InflateParams")
  @Override
  protected View onCreateDialogView() {
    view = LayoutInflater.from(context).inflate(R.layout.udpxy_preference, null);
    addressEdit = (EditText) view.findViewById(R.id.etAddress);
    portEdit = (EditText) view.findViewById(R.id.etPort);

    // The summary string is split on colons to supply the address hint and, if present, the port
    // hint.
    StringTokenizer st = new StringTokenizer(MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server), ":");

    if (st.hasMoreTokens()) {
      addressEdit.setHint(st.nextToken());
    }

    if (st.hasMoreTokens()) {
      portEdit.setHint(st.nextToken());
    }

    return view;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      String value = null;

      String address = addressEdit.getText().toString().trim();
      String port = portEdit.getText().toString().trim();
      try {
        // A non-numeric port or one outside 0 to 65535, e.g. "70000", becomes empty, which then
        // leaves value null.
        int portNum = Integer.parseInt(port);
        if (portNum < 0 || portNum > 65535)
          port = "";
      }
      catch (Exception e) {
        port = "";
      }

      // Both parts are required; otherwise null is passed on, clearing the stored setting and both
      // fields.
      if (address.length() != 0 && port.length() != 0)
        value = address + ":" + port;

      if (callChangeListener(value))
        setValue(value);
    }
    // Aside from receiving ultimate user choice, we must do some cleaning
    ((ViewGroup)view).removeAllViews();

    notifyChanged();
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // No XML default is read, so without a persisted value the preference starts as null.
    if (restoreValue)
      setValue(getPersistedString(null));
    else
      setValue(null);
  }
}
