/*
 * Turns a list of llSoortknoppen entries into one button per grid cell, labelled with the entry's
 * name and sized from a text size in dip given to the constructor. Each button's tag encodes the
 * species id: "btSpecies" followed by the id, or "btOtherSpecies" for id 0. These are the two tag
 * forms that onClick in DataEntrySoortkies dispatches on.
 */
package org.cydeto.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

import org.cydeto.F;
import org.cydeto.R;
import org.cydeto.adapter_model.llSoortknoppen;

public class ArrayAdapter_soortknoppen extends BaseAdapter {
	static class ViewHolder {
		Button button;
	}
	/**
	 * Default of 12 dip; the only constructor always overwrites it.
	 */
	private int textsizebtn=12;
	private ArrayList<llSoortknoppen> listData;
	private LayoutInflater layoutInflater;
	
	public ArrayAdapter_soortknoppen(Context context, ArrayList<llSoortknoppen> listData, int textsizebtn) {
		this.listData = listData;
		this.textsizebtn = textsizebtn;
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
			convertView = layoutInflater.inflate(R.layout.grid_item_soortknop, null);
			holder = new ViewHolder();
			
			holder.button = (Button) convertView.findViewById(R.id.soortknop);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		Integer soortid = listData.get(position).getSoortid();
		// Id 0 marks the closing "..." entry that DataEntrySoortkies appends after the species.
		if (soortid==0) {
			holder.button.setTag("btOtherSpecies");
		}
		else {
			holder.button.setTag("btSpecies"+listData.get(position).getSoortid());
		}
		holder.button.setText(listData.get(position).getNaam());
		// The height is twice the text size passed through F.dpToPx; with 12 dip text this is
		// F.dpToPx(24).
		holder.button.setHeight(F.dpToPx(2*textsizebtn));
		holder.button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsizebtn);
		return convertView;
	}
	
}
