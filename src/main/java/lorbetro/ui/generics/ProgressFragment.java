package lorbetro.ui.generics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lorbetro.xbt2.R;

/**
 * Fills a screen's container with a progress indicator and a message while a request is pending;
 * the screen replaces it with the result.
 */
public class ProgressFragment extends Fragment
{
	private static final String ARG_MESSAGE = "ARG_MESSAGE";

	public ProgressFragment()
	{
		// Required empty public constructor
	}

	/**
	 * The message goes in the arguments rather than a field, so it is still there when the system
	 * recreates the fragment with the empty constructor.
	 */
	public static ProgressFragment newInstance(String message)
	{
		ProgressFragment fragment = new ProgressFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getArguments() is null unless newInstance() was used, so this view needs the factory.
		View view = inflater.inflate(R.layout.dialog_wait, container, false);
		((TextView) view.findViewById(R.id.txt_info)).setText(getArguments().getString(ARG_MESSAGE));
		return view;
	}
}
