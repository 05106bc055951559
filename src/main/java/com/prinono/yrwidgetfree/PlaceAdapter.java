/*
 * Backs a list of SearchPlace results, inflating one placerow view per position that shows the
 * name and a line reading type, "in", location and country. Each built view is kept in an array
 * sized from the list at construction and returned on later calls, so convertView is never reused
 * and the list should not grow afterwards.
 */
package com.prinono.yrwidgetfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaceAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<SearchPlace> placeList;

	/**
	 * Holds one built row per position; each slot stays null until getView first builds that row.
	 */
	private View[] view;

	public PlaceAdapter(Context context, ArrayList<SearchPlace> places)
	{
		this.context = context;
		this.placeList = places;

		view = new View[places.size()];
	}

	@Override
	public int getCount() {
		return placeList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return placeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (view[position] == null)
		{
			SearchPlace place = placeList.get(position);

			View newView = LayoutInflater.from(context).inflate(R.layout.placerow, parent, false);

			TextView tv = newView.findViewById(R.id.tvName);
			tv.setText(place.Name);

			tv = newView.findViewById(R.id.tvLocation);
			tv.setText(place.Type + " " + context.getResources().getString(R.string.in) + " " + place.Location + ", " + place.Country);

			view[position] = newView;
		}

		return view[position];
	}
}
