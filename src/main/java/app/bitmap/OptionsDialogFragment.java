/*
 * Dialog that edits the options of the current selection. show() stores the pinned, not-in-library
 * and no-monitor values as arguments. onCreateDialog builds an AlertDialog around the add_dialog
 * layout and preloads the check boxes from those arguments. The positive button sends the typed
 * name and a flag mask built from the boxes to CDisplayApp's selection state. On dismissal, the
 * target fragment that show() set is used to send its BrowserActivity to navigateTo(1), and the
 * target is then cleared.
 */
package app.bitmap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.galdenor.cdisplay.R;

import app.comics.UriUtils;
import app.content.BrowserActivity;
import app.content.CDisplayApp;

public class OptionsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener 
{
	private CheckBox pinnedBox;
	private CheckBox notInLibBox;
	private CheckBox monitorBox;
	private TextInputEditText nameInput;
	
	/* 1 = pinned, 2 = not in library, 4 = not monitored */
	private int buildFlags()
	{
		// Bits 2 and 4 are set when their boxes are unchecked, not when they are checked. Example:
		// pinned checked, notInLib checked and monitor unchecked gives 1 | 4 = 5.
		int flags = 0;
		  
		if ( pinnedBox.isChecked() )
			flags |= 1;
		
		if ( !notInLibBox.isChecked() )
			flags |= 2;
		
		// monitorBox is read even when onCreateDialog hid it, so its current checked state still
		// decides bit 4.
		if ( !monitorBox.isChecked() )
			flags |= 4;
		
		return flags;
	}
	
	public static void show(Fragment fragment, boolean pinned, boolean notInLib, boolean noMonitor)
	{
		// Create an instance of the dialog fragment and show it
		OptionsDialogFragment dialog = new OptionsDialogFragment();
		// The target set here is read back in onClick and onDismiss, and onDismiss clears it.
		dialog.setTargetFragment(fragment, 0);

		Bundle args = dialog.getArguments();
		if ( args == null )
			args = new Bundle();

		args.putBoolean("pinned", pinned);
		args.putBoolean("notinlib", notInLib);
		args.putBoolean("nomonitor", noMonitor);
		dialog.setArguments(args);
		
		// The fragment must be attached, because getActivity() is dereferenced directly.
		dialog.show(fragment.getActivity().getSupportFragmentManager(), "");
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
		// The negative button uses this same listener, but only the positive button acts here.
		if ( which == DialogInterface.BUTTON_POSITIVE )
		{
			CDisplayApp.getSelectionState().updateLabels(
				nameInput.getText().toString(), buildFlags());
			
			Fragment browser = getTargetFragment();
			if ( browser != null )
			{
				final FragmentActivity activity = browser.getActivity();
				if ( activity instanceof BrowserActivity )
				{
					final BrowserActivity ba = ((BrowserActivity) activity);
				}
			}

			dismiss();
		}
	}

	protected View createContentView() 
    {
		// getView() is used as the inflation root. With a null root, inflate returns the layout's
		// own top view.
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.add_dialog, (ViewGroup) getView());
		
		pinnedBox = content.findViewById(R.id.isPinned);
		notInLibBox = content.findViewById(R.id.isNotInLib);
		monitorBox = content.findViewById(R.id.isMonitored);
		nameInput = content.findViewById(R.id.name_input);
		
		return content;
    }
	
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		UriUtils.setup(getActivity());
		
		// Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.add_location_title)
	           .setPositiveButton(R.string.choose_options_ok, this)
	           .setNegativeButton(R.string.choose_options_cancel, this)
	           .setView(createContentView());
	    
	    // The check box fields are set by this point because createContentView ran inside the
	    // builder chain above. The arguments are expected to come from show().
	    Bundle args = getArguments();
	    
	    pinnedBox.setChecked(args.getBoolean("pinned"));
	    // The box shows the inverse of the notinlib argument, which matches buildFlags setting bit
	    // 2 when this box is unchecked.
	    notInLibBox.setChecked(!args.getBoolean("notinlib"));
	    
	    // The monitor box is offered only when allMediaUris() is true; otherwise it is hidden but
	    // keeps its state.
	    if ( CDisplayApp.getSelectionState().allMediaUris() )
	    {
	    	monitorBox.setVisibility(View.VISIBLE);
	    	monitorBox.setChecked(!args.getBoolean("nomonitor"));
	    }
	    else
	    {
	    	monitorBox.setVisibility(View.GONE);
	    }
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
    }

	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		
		Fragment browser = getTargetFragment();
		if ( browser != null )
		{
			final FragmentActivity activity = browser.getActivity();
			if ( activity instanceof BrowserActivity )
				((BrowserActivity) activity).navigateTo(1);
		}
		
		// Clearing the target means the dialog no longer refers to the browser fragment after it
		// closes.
		setTargetFragment(null, 0);
	}
}
