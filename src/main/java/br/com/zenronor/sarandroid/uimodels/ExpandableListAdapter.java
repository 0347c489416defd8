/*
 * Backs an ExpandableListView with string groups and string children. A group position selects a
 * header, and that header's text is the key into the child map. Headers must therefore be unique,
 * and each one needs a list in the map. Row views are inflated once and then reused, with only
 * their text reset.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;

import java.util.HashMap;
import java.util.List;

/**
 * Two-level menu: the headers, and for each header the list of children stored under its text.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> listHeader;
	private HashMap<String, List<String>> listChild;

	public ExpandableListAdapter(Context context, List<String> listHeader, HashMap<String, List<String>> listChild) {
		this.context = context;
		this.listHeader = listHeader;
		this.listChild = listChild;
	}

	@Override
	public int getGroupCount() {
		return listHeader.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A header with no entry in the map makes get return null, and this line then throws
		// NullPointerException; getChild fails the same way.
		return listChild.get(listHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listHeader.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listChild.get(listHeader.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so the same child id appears in every group; hasStableIds
		// returning false matches this.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Group and child rows use different layouts, so each inflate here uses its own layout and
		// its own TextView id.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);

		((TextView) convertView.findViewById(R.id.lblListHeader)).setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);

		((TextView) convertView.findViewById(R.id.lblListItem)).setText((String) getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
