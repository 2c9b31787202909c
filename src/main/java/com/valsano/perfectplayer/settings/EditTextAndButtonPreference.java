/*
 * Stores one string preference edited in a dialog that places a text field beside an image button,
 * which callers reach through getButton to configure. The layout, field and button are created
 * once and reused on every opening, so onDialogClosed detaches them from their parents before the
 * next onCreateDialogView adds them again.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class EditTextAndButtonPreference extends DialogPreference {
  private LinearLayout layout = null;
  private EditText editText = null;
  private ImageButton button = null;
  private String value = null;

  public EditTextAndButtonPreference(Context context) {
    this(context, null);
  }

  public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    layout = new LinearLayout(getContext());
    // Passing attrs lets attributes declared on the preference in XML, such as input type, apply
    // to the text field.
    editText = new EditText(context, attrs);
    button = new ImageButton(getContext());
  }

  public ImageButton getButton() {
    return button;
  }

  public void setValue(String value) {
    // Dependents are notified only when the disable state actually flips between before and after
    // the change.
    boolean oldValue = shouldDisableDependents();
    this.value = value;
    persistString(this.value);
    boolean newValue = shouldDisableDependents();
    if (newValue != oldValue)
      notifyDependencyChange(newValue);
  }

  public EditText getEditText() {
    return editText;
  }

  public String getValue() {
    return value;
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    editText.setText(getValue());
  }

  @Override
  protected View onCreateDialogView() {
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.addView(editText);
    layout.addView(button);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Weights of 1000 and 1 give nearly all spare width to the text field, while the button is a
    // square matching the field's measured height.
    params.weight = 1000f;
    editText.setLayoutParams(params);
    // Measuring with a zero spec, which is UNSPECIFIED, yields the natural height before layout;
    // e.g. a height of 120 gives a 120 by 120 button, padding 12 and a top padding of 20 on the
    // row.
    editText.measure(0, 0);
    final int height = editText.getMeasuredHeight();

    params = new LinearLayout.LayoutParams(height, height);
    params.weight = 1f;
    int padding = height / 10;
    button.setPadding(padding, padding, padding, padding);
    button.setLayoutParams(params);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);

    layout.setPadding(0, height / 6, 0, 0);

    return layout;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      String value = editText.getText().toString();
      if (callChangeListener(value))
        setValue(value);
    }
    // Aside from receiving ultimate user choice, we must do some cleaning
    ((ViewGroup)editText.getParent()).removeView(editText);
    ((ViewGroup)button.getParent()).removeView(button);
    ((ViewGroup)layout.getParent()).removeView(layout);

    notifyChanged();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // On restore the current value, null at first, is the fallback for the persisted string;
    // otherwise the XML default read by onGetDefaultValue is used.
    setValue(restoreValue ? getPersistedString(this.value) : (String)defaultValue);
  }
}
