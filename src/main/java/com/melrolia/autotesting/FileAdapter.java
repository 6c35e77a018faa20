/*
 * Binds the editable list of run entries to rows that each have a check box, a name and up/down
 * buttons. Every edit changes the list object the activity passed in, in place, and then calls
 * saveRecord on that activity. Listeners are attached once per inflated row and find their entry
 * through view tags that getView rebinds on every call, so recycled rows act on the entry they now
 * show. While the reboot-tracking property is above zero, rows and their controls are disabled, so
 * the list cannot change during a run.
 */
package com.melrolia.autotesting;

import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class FileAdapter extends ArrayAdapter<ListItemRecord> {
    private LayoutInflater mInflater;
    private List<ListItemRecord> recordList;
    private AutoTestingMain mContext;
    public FileAdapter(AutoTestingMain context, List<ListItemRecord> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        this.recordList = objects;
        mContext = context;
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public ListItemRecord getItem(int position) {

        return recordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int pos) {
        return !(SystemProperties.getInt(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, 0) > 0);
    }

    private class ViewHolder {
        CheckBox cb;
        TextView text;
        protected Button up;
        protected Button down;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = null;
        if (convertView == null) {
            currentView = mInflater.inflate(R.layout.file_row, null);
            final ViewHolder holder = new ViewHolder();
            holder.cb = (CheckBox) currentView.findViewById(R.id.execute_checkbox_id);
            holder.text = (TextView) currentView.findViewById(R.id.file_text_id);
            holder.up = (Button) currentView.findViewById(R.id.buttonUp_id);
            holder.down = (Button) currentView.findViewById(R.id.buttonDown_id);
            holder.up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag, not a captured position, tells which entry this row now shows.
                    // Example: for [A, B, C] and C, index 2 is removed and reinserted at 1, giving
                    // [A, C, B]; the first entry stays put.
                    ListItemRecord element = (ListItemRecord) holder.up.getTag();
                    int position = recordList.indexOf(element);
                    if (position != 0) {
                        recordList.add(position - 1, recordList.remove(position));
                        notifyDataSetChanged();
                        mContext.saveRecord();
                    }
                }

            });

            holder.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListItemRecord element = (ListItemRecord) holder.down.getTag();
                    int position = recordList.indexOf(element);
                    // The last entry cannot move further down.
                    if (position != recordList.size() - 1) {
                        recordList.add(position + 1, recordList.remove(position));
                        notifyDataSetChanged();
                        mContext.saveRecord();
                    }
                }

            });

            // This listener also fires when getView calls setChecked with a changed state; because
            // the tags are updated first, the value goes to the entry being shown.
            holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    ListItemRecord element = (ListItemRecord) holder.cb.getTag();
                    element.setItemChecked(buttonView.isChecked());
                    mContext.saveRecord();

                }
            });
            holder.cb.setTag(recordList.get(position));
            holder.up.setTag(recordList.get(position));
            holder.down.setTag(recordList.get(position));
            currentView.setTag(holder);
        } else {
            // A recycled row keeps its listeners; only the tags are pointed at the entry for this
            // position.
            currentView = convertView;
            ((ViewHolder) currentView.getTag()).cb.setTag(recordList.get(position));
            ((ViewHolder) currentView.getTag()).up.setTag(recordList.get(position));
            ((ViewHolder) currentView.getTag()).down.setTag(recordList.get(position));
        }
        ViewHolder holder = (ViewHolder) currentView.getTag();
        holder.text.setText("  " + recordList.get(position).getItemName());
        // This must follow the tag update above, or a fired check listener would write this state
        // into the row's previous entry.
        holder.cb.setChecked(recordList.get(position).getItemChecked());
        // The check box label is the run count, left-padded to four characters.
        holder.cb.setText(recordList.get(position).getStrRunTimes());

        final boolean isEnabled = SystemProperties.getInt(AutoTestingMain.SYS_PROP_MONKEY_REBOOT, 0)==0;
        holder.cb.setEnabled(isEnabled);
        holder.up.setEnabled(isEnabled);
        holder.down.setEnabled(isEnabled);
        return currentView;
    }
}
