/*
 * Bottom sheet for choosing how a BrowseFragment lists its items. When the view state is restored,
 * it reads the view mode, the article setting and the sort mode for the target's current Uri from
 * AppSettings and marks the matching controls. Clicks on the three view-mode buttons, the article
 * button and the sort list are sent back to the target BrowseFragment. onStart opens the sheet
 * fully expanded.
 */
package app.bitmap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.browser.BrowseFragment;
import com.galdenor.cdisplay.settings.AppSettings;

import app.comics.UriUtils;

public class SortSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener 
{
	/**
	 * Stays null unless the current Uri is cacheable.
	 */
	private SortAdapter adapter = null;
	private ListView listView;
	
	/**
	 * One row of the sort list, holding the sort mode id it stands for and its icon and title
	 * resources.
	 */
	private static class SortItem
	{
		int itemId;
		int iconRes;
		int titleRes;
		
		public SortItem(int itemId, int iconRes, int titleRes)
		{
			this.itemId = itemId;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
		}
		
		public View createView(View convertView, ViewGroup parent)
		{
			View view = convertView;
			// A recycled row is reused when the ListView offers one. Otherwise bookmark_list_item
			// is inflated without attaching it, because the ListView adds the row itself.
			if ( view == null )
			{
				UriUtils.setup(parent.getContext());
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_list_item, parent, false);
			}
			
			bind(view);
			
			return view;
		}
		
		public void bind(View view)
		{
			// The row layout must contain views with android.R.id.icon and android.R.id.title, or
			// these lookups return null.
			ImageView image = view.findViewById(android.R.id.icon);
			TextView text = view.findViewById(android.R.id.title);
			
			image.setImageResource(iconRes);
			text.setText(titleRes);
		}
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.sort_sheet_view, container, false);
		listView = view.findViewById(android.R.id.list);
		return view;
    }
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		View view = getView();
		final FragmentActivity activity = getActivity();
		// The target must be a BrowseFragment, since any other target fails this cast.
		final BrowseFragment browser = (BrowseFragment) getTargetFragment();
		
		if ( view != null )
		{
			// All setup is skipped when the activity or target is missing, which leaves the
			// controls unset and unwired.
			if ( activity != null && browser != null )
			{
				MaterialButton button1 = view.findViewById(R.id.item_sort_order3);
				MaterialButton button2 = view.findViewById(R.id.item_sort_order1);
				MaterialButton button3 = view.findViewById(R.id.item_sort_order2);
				
				// View modes map to buttons out of id order: 0 to item_sort_order1, 1 to
				// item_sort_order2, and 2 to item_sort_order3. onClick reverses the same mapping,
				// and any other value leaves all three unchecked.
				int viewMode = AppSettings.getViewMode(activity, browser.getCurrentUri());
				switch ( viewMode )
				{
					case 0:
						button2.setChecked(true);
						break;
						
					case 1:
						button3.setChecked(true);
						break;
						
					case 2:
						button1.setChecked(true);
						break;
				}
				
				button1.setOnClickListener(this);
				button2.setOnClickListener(this);
				button3.setOnClickListener(this);
				
				MaterialButton button = view.findViewById(R.id.item_use_art);
				// The button shows isSortUsingArticle, but onClick sends its clicks to
				// setFavoritesOnly.
				button.setChecked(AppSettings.isSortUsingArticle(getContext()));
				button.setOnClickListener(this);
				
				// The sort list is filled only for cacheable Uris. For other Uris it has no
				// adapter, shows nothing and takes no clicks.
				if ( UriUtils.isCacheable(browser.getCurrentUri()) )
				{
					listView.setOnItemClickListener(this);
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					adapter = new SortAdapter(activity);
					listView.setAdapter(adapter);

					int sortMode = AppSettings.getSortMode(activity, browser.getCurrentUri());
					// Checks the row whose itemId equals the saved sort mode, and checks none if
					// nothing matches. Example: a saved mode of 5 checks row 5.
					for ( int i = 0; i < adapter.getCount(); ++i )
					{
						SortItem item = (SortItem) adapter.getItem(i);
						if ( item != null && item.itemId == sortMode )
						{
							listView.setItemChecked(i, true);
							break;
						}
					}
				}
			}
		}
		
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The sheet behavior lives on the parent of this fragment's view, so requireView() must
		// have a view here.
		BottomSheetBehavior behavior = BottomSheetBehavior.from((View) requireView().getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}
	
	public void onClick(View view)
	{
		BrowseFragment browser = (BrowseFragment) getTargetFragment();
		if ( browser != null )
		{
			// Each view-mode id maps to the mode that onViewStateRestored checks for that button;
			// other ids are ignored.
			switch ( view.getId() )
			{
				case R.id.item_sort_order1:
					browser.setViewMode(0);
					break;

				case R.id.item_sort_order2:
					browser.setViewMode(1);
					break;

				case R.id.item_sort_order3:
					browser.setViewMode(2);
					break;
					
				case R.id.item_use_art:
					// Passes the button's current checked state on to the target fragment.
					browser.setFavoritesOnly(((MaterialButton) view).isChecked());
					break;
			}
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		BrowseFragment browser = (BrowseFragment) getTargetFragment(); 	
		if ( browser != null )
			browser.changeSortMode((int) id);
	}

	private class SortAdapter extends ArrayAdapter
	{
		public SortAdapter(Context context) 
		{
			// Resource 0 is never inflated, because getView is overridden and builds its rows
			// through SortItem.
			super(context, 0);
			populate();
		}
		
		public void populate() 
		{
			// Ids 0 to 8 are added in order, so each row's position equals its id. onItemClick and
			// the check loop rely on this.
			add(new SortItem(0, R.drawable.ic_sort_asc, R.string.title_sort_back));
			add(new SortItem(1, R.drawable.ic_sort_desc, R.string.title_sort_back_desc));
			add(new SortItem(2, R.drawable.ic_sort_asc, R.string.title_sort_path));
			add(new SortItem(3, R.drawable.ic_sort_desc, R.string.title_sort_path_desc));
			add(new SortItem(4, R.drawable.ic_sort_asc, R.string.title_sort_series));
			add(new SortItem(5, R.drawable.ic_sort_desc, R.string.title_sort_series_desc));
			add(new SortItem(6, R.drawable.ic_sort_asc, R.string.title_sort_filename));
			add(new SortItem(7, R.drawable.ic_sort_desc, R.string.title_sort_filename_desc));
			add(new SortItem(8, R.drawable.ic_fields_sort, R.string.title_sort_input));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SortItem item = (SortItem) getItem(position);
			return item.createView(convertView, parent);
		}
	}
}
