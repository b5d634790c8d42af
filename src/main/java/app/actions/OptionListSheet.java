/*
 * Base bottom sheet showing a single-choice list of icon-and-title rows. onCreateView inflates the
 * list and hooks up clicks and a touch listener. The first onResume builds the adapter, lets the
 * subclass fill it through populateOptions, then attaches it, and onStart expands the sheet fully.
 * Subclasses override populateOptions and onItemClick, and may only use adapter from the first
 * onResume on.
 */
package app.actions;

import app.comics.UriUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.galdenor.cdisplay.R;

public class OptionListSheet extends BottomSheetDialogFragment implements AdapterView.OnItemClickListener {
    protected ListView listView;
    /**
     * Null until the first onResume, so populateOptions runs once per sheet instance rather than
     * on every resume.
     */
    protected OptionAdapter adapter = null;

    public static boolean dispatchListTouch(OptionListSheet optionsList, View view, MotionEvent motionEvent) {
        return optionsList.handleListTouch(view, motionEvent);
    }

    // Keeps the bottom sheet from taking the gesture while the list can still scroll up.
    private boolean handleListTouch(View view, MotionEvent motionEvent) {
        // Only the down event decides. The framework clears the disallow flag at the end of each
        // gesture, so the check repeats for every gesture.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (listView.canScrollVertically(-1)) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // The list still receives every event, so it can scroll and report clicks.
        return view.onTouchEvent(motionEvent);
    }

    /**
     * Empty here; subclasses add OptionItem rows to adapter.
     */
    public void populateOptions() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.list, container, false);
        listView = rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Single choice lets subclasses mark the current option with setItemChecked.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnTouchListener(new SheetTouchListener(this));
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) {
            adapter = new OptionAdapter(getActivity(), 0);
            // Rows are added before setAdapter, so the list first appears with all of them.
            populateOptions();
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sheet's parent view must carry a BottomSheetBehavior, otherwise
        // BottomSheetBehavior.from throws.
        View parent = (View) requireView().getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The resource id passed to ArrayAdapter is never used, because getView builds each row from
     * its OptionItem.
     */
    protected class OptionAdapter extends ArrayAdapter {
        public OptionAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every item must be an OptionItem, or this cast fails.
            return ((OptionItem) getItem(position)).createView(convertView, parent);
        }
    }

    protected static class OptionItem {
        int titleResId;
        /**
         * Caller-defined code carried by the row; subclasses read it back on click instead of
         * relying on the position.
         */
        int value;
        int iconResId;

        public OptionItem(int value, int iconResId, int stringResId) {
            this.value = value;
            this.iconResId = iconResId;
            this.titleResId = stringResId;
        }

        public View createView(View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a new row only when no recycled one is given.
            if (v == null) {
                UriUtils.setup(parent.getContext());
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item, parent, false);
            }
            // Rebinds every time, since a recycled row still shows its old icon and title.
            bindView(v);
            return v;
        }

        public void bindView(View v) {
            // The dialog_item layout must contain views with the platform icon and title ids.
            ImageView action = v.findViewById(android.R.id.icon);
            TextView actionView = v.findViewById(android.R.id.title);
            action.setImageResource(iconResId);
            actionView.setText(titleResId);
        }

    }

}
