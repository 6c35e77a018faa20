/*
 * Lets the user edit three integers in a dialog: a delay in milliseconds, a timeout in seconds and
 * a threshold percentage, all kept in AutoTestingMain.prefs, which must be set before this
 * preference is built. The constructor reads the stored values to build the summary.
 * onCreateDialogView inflates the layout, loads the stored values into three seek bars and their
 * labels, and attaches listeners that round the delay and timeout and keep the labels current.
 * When the dialog closes with a positive result, the bar values are saved under their keys and the
 * summary is rebuilt.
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

public class PRDialogPreference extends DialogPreference {

	TextView prDelayTextView, prTimeoutTextView, prThresholdTextView;
	SeekBar delayBar, timeoutBar, thresholdBar;
	Context mContext;
	SharedPreferences prefs;
	int mDelayProgress, mTimeoutProgress, mThresholdProgress;
	
	public PRDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pr_option);
		mContext = context;
		prefs = AutoTestingMain.prefs;
		mDelayProgress = prefs.getInt("pr_delay_key", 1000);
		mTimeoutProgress = prefs.getInt("pr_timeout_key", 10);
		mThresholdProgress = prefs.getInt("pr_threshold_key", 90);
		// The delay is shown in seconds, so the default 1000 becomes 1.0; the format arguments are
		// threshold, delay and timeout, in that order.
		String summaryStr = String.format(mContext.getResources().getString(R.string.pr_option_summary), mThresholdProgress, mDelayProgress/1000.0, mTimeoutProgress);
		setSummary(summaryStr);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A cancelled dialog leaves the stored values and the summary as they were.
		if(positiveResult) {
			// The bars hold values already snapped by the listeners, except where the user never
			// moved a bar.
			mDelayProgress = delayBar.getProgress();
			mTimeoutProgress = timeoutBar.getProgress();
			mThresholdProgress = thresholdBar.getProgress();
			// Each key is written with its own synchronous commit.
			prefs.edit().putInt("pr_delay_key", mDelayProgress).commit();
			prefs.edit().putInt("pr_timeout_key", mTimeoutProgress).commit();
			prefs.edit().putInt("pr_threshold_key", mThresholdProgress).commit();
			String summaryStr = String.format(mContext.getResources().getString(R.string.pr_option_summary), mThresholdProgress, mDelayProgress/1000.0, mTimeoutProgress);
			setSummary(summaryStr);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.pr_option, null);
		prDelayTextView = (TextView)layout.findViewById(R.id.pr_delay_textView);
		prTimeoutTextView = (TextView)layout.findViewById(R.id.pr_timeout_textView);
		prThresholdTextView = (TextView)layout.findViewById(R.id.pr_threshold_textView);
		delayBar = (SeekBar)layout.findViewById(R.id.pr_delay_bar);
		timeoutBar = (SeekBar)layout.findViewById(R.id.pr_timeout_bar);
		thresholdBar = (SeekBar)layout.findViewById(R.id.pr_threshold_bar);
		// Values are read again so each opening of the dialog shows what was last saved, not what
		// the constructor saw.
		mDelayProgress = prefs.getInt("pr_delay_key", 1000);
		mTimeoutProgress = prefs.getInt("pr_timeout_key", 10);
		mThresholdProgress = prefs.getInt("pr_threshold_key", 90);
		// The listeners are attached further down, so these initial values are shown as stored,
		// without snapping.
		delayBar.setProgress(mDelayProgress);
		timeoutBar.setProgress(mTimeoutProgress);
		thresholdBar.setProgress(mThresholdProgress);
		prDelayTextView.setText("  delay : "+mDelayProgress/1000.0+"s");
		prTimeoutTextView.setText("  timeout : "+mTimeoutProgress+"s");
		prThresholdTextView.setText("  threshold : "+mThresholdProgress+"%");
		
		delayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// snap to steps of 100 ms, at least 100 ms
				if(progress < 100) {
					progress = 100;
				}
				// For example, 1250 becomes 1200, and the label shows 1200/100/10.0 = 1.2s.
				progress = progress/100*100;
				prDelayTextView.setText("  delay : "+progress/100/10.0+"s");
				// Setting the snapped value can call this listener again, but a value already on a
				// step stays unchanged, so the calls stop.
				seekBar.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}});
		
		timeoutBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// snap to steps of 5 s, at least 5 s
				if(progress < 5) {
					progress = 5;
				}
				// For example, 13 becomes 10 and 3 becomes 5.
				progress = progress/5*5;
				seekBar.setProgress(progress);
				prTimeoutTextView.setText("  timeout : "+progress+"s");
			}
		});
		
		thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The threshold is not snapped, so every bar value is shown and saved as it is.
				prThresholdTextView.setText("  threshold : "+progress+"%");
				
			}
		});
		
		return layout;
	}
	

}
