/*
 * Dialog preference that edits a start and an end time with a TimesPicker and stores both as one
 * int; the summary shows them as HH:MM ~ HH:MM. Confirming the dialog persists the value,
 * refreshes the summary and calls the change listener itself after persisting, so a listener must
 * be set or the call throws.
 */
package com.obmedor.powersaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.obmedor.powersaver.widget.TimesPicker;

public class TimesPreference extends DialogPreference {
  private final Context context;
  private TimesPicker picker = null;
  String summary = "";
  
  public TimesPreference(Context ctxt, AttributeSet attrs) {
    super(ctxt, attrs);
    context = ctxt;
  }
  
  /* value is stored as HHMMHHMM: start time followed by end time */
  public final String formatTimes() {
    int values = getPersistedInt(0);
    // Example: 22300630 gives 22, 30, 6 and 30, shown as 22:30 ~ 06:30.
    int startHour = values / 1000000;
    int startMin = values / 10000 % 100;
    int endHour = values / 100 % 100;
    int endMin = values % 100;
    return String.format("%02d:%02d ~ %02d:%02d", startHour, startMin, endHour, endMin);
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    if(positiveResult) {
      persistInt(picker.getValue());
      setSummary(formatTimes());
      getOnPreferenceChangeListener().onPreferenceChange(this, getPersistedInt(0));
    }
  }
  
  @Override
  protected Object onGetDefaultValue(TypedArray ta,int index) {
    // Without a default attribute the value is 0, which displays as 00:00 ~ 00:00.
    return ta.getInt(index, 0);
  }
  
  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    picker = new TimesPicker(context);
    picker.setValue(getPersistedInt(0));
    picker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    builder.setView(picker);
    builder.setTitle(getTitle());
    super.onPrepareDialogBuilder(builder);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue,Object defaultValue) {
    int values = restorePersistedValue ? getPersistedInt(0) : (Integer)defaultValue;
    // A fresh preference stores its default so later reads see it.
    if(!restorePersistedValue) {
      persistInt(values);
    }
  }
}
