/*
 * Preference that edits a memory-leak threshold percentage with a seek bar in a dialog. The value
 * lives in the shared preferences held statically by AutoTestingMain under "ml_threshold_key",
 * defaulting to 25, so that field must be set before this preference is built. The summary shows
 * the stored value, and only a positive dialog close writes a new one.
 */
package com.melrolia.autotesting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class MLDialogPreference extends DialogPreference {
    
    TextView mlTextView;
    SeekBar mlbar;
    Context mContext;
    SharedPreferences prefs;
    int mProgress;
    
    public MLDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.ml_threshold);
        mContext = context;
        prefs = AutoTestingMain.prefs;
        mProgress = prefs.getInt("ml_threshold_key", 25);
        String str = String.format(mContext.getResources().getString(R.string.ml_threshold_summary), mProgress);
        setSummary(str  );
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult){
            mProgress = mlbar.getProgress();
            // commit writes synchronously, so the new value is stored before the summary is
            // refreshed.
            prefs.edit().putInt("ml_threshold_key", mProgress).commit();
            String str = String.format(mContext.getResources().getString(R.string.ml_threshold_summary), mProgress);
            setSummary(str  );
        }
    }

    @Override
    protected View onCreateDialogView() {
            LayoutInflater mInflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.ml_threshold, null);
            mlTextView = (TextView)view.findViewById(R.id.ml_textView);
            mlbar = (SeekBar)view.findViewById(R.id.ml_bar);
            // The value is re-read on each opening, so a drag from a cancelled dialog is not shown
            // again.
            mProgress = prefs.getInt("ml_threshold_key", 25);
            mlbar.setProgress(mProgress);
            mlTextView.setText("  Memory Leak Threshold:" + mProgress + "%" );
            mlbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the bar live; nothing is saved until the dialog
                    // closes with a positive result.
                    mlTextView.setText("  Memory Leak Threshold:" + progress + "%" );
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                
            });
            
            return view;
        }

}
