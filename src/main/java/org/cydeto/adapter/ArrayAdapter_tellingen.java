/*
 * Backs a list view with one row per llTellingen, inflating list_row_tellingen and filling its
 * post-name, date and info-line text views from the item's getters. getView builds a holder only
 * for a newly inflated row and stores it as the row's tag. A recycled row reads that holder back
 * and skips the findViewById lookups.
 */
package org.cydeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cydeto.R;
import org.cydeto.adapter_model.llTellingen;

/**
 * Shows one row per llTellingen: telpost name, date and the info line.
 */
public class ArrayAdapter_tellingen extends BaseAdapter {
	static class ViewHolder {
		TextView telpostnaamView;
		TextView dateView;
		TextView infolineView;
	}
	private ArrayList<llTellingen> listData;
	private LayoutInflater layoutInflater;

	public ArrayAdapter_tellingen(Context context, ArrayList<llTellingen> listData) {
		// The list is kept by reference, not copied, so later changes to it show up in getCount
		// and getView.
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return listData.size();
	}
	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the row position itself, not a key taken from the llTellingen item.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// With a null parent the row is inflated unattached, and its holder is created once
			// here.
			convertView = layoutInflater.inflate(R.layout.list_row_tellingen, null);
			holder = new ViewHolder();

			holder.telpostnaamView = (TextView) convertView.findViewById(R.id.telpostnaam);
			holder.dateView = (TextView) convertView.findViewById(R.id.date);
			holder.infolineView = (TextView) convertView.findViewById(R.id.inforegeltext);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.telpostnaamView.setText(listData.get(position).getTelpostnaam());
		holder.dateView.setText(listData.get(position).getDate());
		holder.infolineView.setText(listData.get(position).getInforegel());

		return convertView;
	}

}
