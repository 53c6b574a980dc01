package com.brinotra.activity.dining;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brinotra.activity.R;

import java.util.ArrayList;

/**
 * Cells of the party-size grid: one label ("1".."11", "12 +") per cell.
 */
public class PeopleAdapter extends ArrayAdapter<String> {

	public PeopleAdapter(ArrayList<String> labels, Context context) {
		super(context, R.layout.dining_people_number_item, R.id.dining_people_number_data, labels);
	}
}
