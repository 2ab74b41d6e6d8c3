package com.zentatec.forevermapngtrial.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;

/** Fragment for the OSM About screens */
public class OSMAboutFragment extends Fragment {

	/** The title of the page */
	private TextView title;

	/** The image of the page */
	private ImageView image;

	/** The description of the page */
	private TextView description;

	/** The page number */
	private int screenNumber;

	/** The containing frame layout */
	private FrameLayout frameLayout;

	/**
	 * Constructor
	 * 
	 * @param position The position of the page.
	 */
	public OSMAboutFragment(int position) {
		// Selects which of the five pages (0 to 4) setPage fills in. The arguments keep it for the
		// fragment that the framework rebuilds through the no-argument constructor.
		screenNumber = position;
		Bundle arguments = new Bundle();
		arguments.putInt("screenNumber", position);
		setArguments(arguments);
	}

	/** No argument constructor */
	public OSMAboutFragment() {
		
	}

	/**
	 * Wraps the inflated page in a fresh FrameLayout and returns the wrapper. This keeps the
	 * fragment's root view the same while onConfigurationChanged swaps the page inside it. A
	 * fragment rebuilt through the no-argument constructor takes its page from the arguments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			screenNumber = getArguments().getInt("screenNumber");
		}
		/** The layout for the page */
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.osm_about_fragment, container, false);
		title = (TextView) rootView.findViewById(R.id.osm_title_text);
		image = (ImageView) rootView.findViewById(R.id.osm_image);
		description = (TextView) rootView.findViewById(R.id.osm_description_text);
		// The view fields must be bound before setPage runs, which writes into them.
		frameLayout = new FrameLayout(getActivity());
		/** Set the fragment's configuration */
		setPage();
		// The page was inflated with attachToRoot false, so it is only attached here.
		frameLayout.addView(rootView);
		return  frameLayout;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Drops the old page and inflates the layout again, so resources for the new configuration
		// are picked up. The fields are re-bound to the new views before setPage fills them.
		frameLayout.removeAllViews();
		/** The new layout for the current orientation */
		View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.osm_about_fragment, null);
		title = (TextView) view.findViewById(R.id.osm_title_text);
		image = (ImageView) view.findViewById(R.id.osm_image);
		description = (TextView) view.findViewById(R.id.osm_description_text);
		/** Set the fragment's configuration */
		setPage();
		frameLayout.addView(view);
	}

	/** Set the fragment's configuration */
	private void setPage() {
		// Numbers outside 0 to 4 match no case and leave the views as the layout defines them.
		switch (screenNumber) {
			case 0:
				title.setText(getString(R.string.osm_about_title_1));
				image.setImageResource(R.drawable.osm_local_knowledge);
				description.setText(getString(R.string.osm_about_text_1));
				break;
			case 1:
				title.setText(getString(R.string.osm_about_title_2));
				image.setImageResource(R.drawable.osm_community_driven);
				description.setText(getString(R.string.osm_about_text_2));
				break;
			case 2:
				title.setText(getString(R.string.osm_about_title_3));
				image.setImageResource(R.drawable.osm_open_data);
				description.setText(getString(R.string.osm_about_text_3));
				break;
			case 3:
				title.setText(getString(R.string.osm_about_title_4));
				image.setImageResource(R.drawable.osm_contributors);
				description.setText(getString(R.string.osm_about_text_4));
				break;
			case 4:
				title.setText(getString(R.string.osm_about_title_5));
				image.setImageResource(R.drawable.osm_extra_info);
				description.setText(getString(R.string.osm_about_text_5));
				break;
		}
	}

}
