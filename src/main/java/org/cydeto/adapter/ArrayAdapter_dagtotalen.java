/*
 * Binds a list of llDagtotalen rows to a ListView using the list_row_dagtotalen layout, which has
 * a name view and a count view per row. getView inflates a row only when no recycled view is
 * offered, and caches the row's two TextViews in a ViewHolder stored as the view's tag. Reused
 * rows then skip the findViewById lookups.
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
import org.cydeto.adapter_model.llDagtotalen;

public class ArrayAdapter_dagtotalen extends BaseAdapter {
	static class ViewHolder {
		TextView infolineView;
		TextView AantalView;
	}
	private ArrayList<llDagtotalen> listData;
	private LayoutInflater layoutInflater;
	
	/**
	 * Keeps the caller's list itself, not a copy, so getCount and getView report that list's
	 * current size and order.
	 */
	public ArrayAdapter_dagtotalen(Context context, ArrayList<llDagtotalen> listData) {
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
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_row_dagtotalen, null);
			holder = new ViewHolder();
			
			holder.infolineView = (TextView) convertView.findViewById(R.id.soortnaam);
			holder.AantalView = (TextView) convertView.findViewById(R.id.aantal);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		holder.infolineView.setText(listData.get(position).getInforegel());
		holder.AantalView.setText(listData.get(position).getAantal());
		
		return convertView;
	}
	
}
