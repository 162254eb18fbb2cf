/*
 * Fills ListView rows from a list of llData records using the list_row_data layout, writing eight
 * texts per row: species name, info line, sex, age, plumage, timestamp and two indicator texts.
 * Row views are recycled through the ViewHolder stored in each view's tag. The eight findViewById
 * lookups therefore happen only when a row is first inflated.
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
import org.cydeto.adapter_model.llData;

public class ArrayAdapter_data extends BaseAdapter {
	/**
	 * Caches the eight TextViews of one inflated row; it is attached as the row's tag and read
	 * back when the row is reused.
	 */
	static class ViewHolder {
		TextView soortnaamView;
		TextView SexView;
		TextView AgeView;
		TextView PlumageView;
		TextView DateView;
		TextView infolineView;
		TextView indicator_remarksView;
		TextView indicator_groupView;
		
	}
	private ArrayList<llData> listData;
	private LayoutInflater layoutInflater;
	
	public ArrayAdapter_data(Context context, ArrayList<llData> listData) {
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
		// The position doubles as the id, so an item's id changes whenever the list is reordered.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A null convertView means no row can be reused, so a new one is inflated and its views
		// are looked up once.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_row_data, null);
			holder = new ViewHolder();
			
			holder.soortnaamView = (TextView) convertView.findViewById(R.id.soortnaam);
			holder.infolineView = (TextView) convertView.findViewById(R.id.inforegeltext);
			holder.SexView = (TextView) convertView.findViewById(R.id.sex);
			holder.AgeView = (TextView) convertView.findViewById(R.id.age);
			holder.PlumageView = (TextView) convertView.findViewById(R.id.plumage);
			holder.DateView = (TextView) convertView.findViewById(R.id.timestamp);
			holder.indicator_remarksView = (TextView) convertView.findViewById(R.id.indicator_remarks);
			holder.indicator_groupView = (TextView) convertView.findViewById(R.id.indicator_group);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		// Every field is set on each call, because a reused row still shows the texts of the
		// record it displayed before.
		holder.soortnaamView.setText(listData.get(position).getSoortnaam());
		holder.infolineView.setText(listData.get(position).getInforegel());
		holder.SexView.setText(listData.get(position).getSex());
		holder.AgeView.setText(listData.get(position).getAge());
		holder.PlumageView.setText(listData.get(position).getPlumage());
		holder.DateView.setText(listData.get(position).getDate());
		holder.indicator_remarksView.setText(listData.get(position).getIndicator_remarks());
		holder.indicator_groupView.setText(listData.get(position).getIndicator_group());
		return convertView;
	}
	
}
