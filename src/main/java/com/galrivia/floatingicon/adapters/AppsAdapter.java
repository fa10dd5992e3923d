/*
 * Binds a list of AppEntry objects to rows of icon, label and checkbox, and turns each checkbox
 * change into a write to the entry and a call to AppSelectionListener. Rows are recycled, so each
 * bind first detaches the old checkbox listener, sets the stored state and then attaches a new
 * listener for that row's entry. A tap anywhere on the row toggles the checkbox and so runs the
 * same path as a tap on the checkbox. setApps only swaps the list reference; the view learns of
 * the new list only through a notify call made by the caller.
 */
package com.galrivia.floatingicon.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrivia.floatingicon.AppResources;
import com.galrivia.floatingicon.model.AppEntry;

import java.util.List;

/**
 * List of launchable apps, each row with the app's icon, label and a checkbox saying whether the
 * floating icon is shown over it. The user's changes go to the entry and to the listener, keyed by
 * the entry's label.
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {
    /**
     * Held by reference: checkbox changes write into these same entries through setEnabled, so the
     * caller's list always shows the user's latest choices.
     */
    private List<AppEntry> apps;
    private final AppSelectionListener listener;

    public AppsAdapter(List<AppEntry> apps, AppSelectionListener listener) {
        this.apps = apps;
        this.listener = listener;
    }

    public void setApps(List<AppEntry> apps) {
        this.apps = apps;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.Layouts.app_list_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        // Position indexes the current list directly, so it must match the list the last notify
        // call reported.
        final AppEntry app = apps.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.label.setText(app.getLabel());
        // Detached first, so setting the recycled row's state does not report a user change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(app.isEnabled());
        // The listener is keyed by label, not by package name.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                app.setEnabled(isChecked);
                if (isChecked)
                    listener.onAppSelected(app.getLabel());
                else
                    listener.onAppDeselected(app.getLabel());
            }
        });
        // Toggling the checkbox fires the listener above, so a row click and a checkbox click both
        // end in setEnabled and the same listener call.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.toggle();
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public interface AppSelectionListener {
        void onAppSelected(String appName);

        void onAppDeselected(String appName);
    }

    /**
     * Looks up the three child views once, when the row is created, so binding does no view
     * searches.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final CheckBox checkBox;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(AppResources.Ids.app_icon);
            label = (TextView) itemView.findViewById(AppResources.Ids.app_label);
            checkBox = (CheckBox) itemView.findViewById(AppResources.Ids.app_checkbox);
        }
    }
}
