package com.fendeno.joyride;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of the Talk page: each comment sits on the left or the right side by its flag, in the
 * colour of its side.
 */
public class DiscussArrayAdapter extends ArrayAdapter<OneComment> {
	private final int resource;

	public DiscussArrayAdapter(Context context, int resource) {
		super(context, resource);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		OneComment item = getItem(position);
		TextView comment = (TextView) row.findViewById(R.id.comment);
		comment.setText(item.comment);
		comment.setBackgroundColor(item.left ? Color.rgb(200, 230, 255) : Color.rgb(210, 245, 200));
		((LinearLayout) row.findViewById(R.id.wrapper)).setGravity(item.left ? Gravity.LEFT : Gravity.RIGHT);
		return row;
	}
}
