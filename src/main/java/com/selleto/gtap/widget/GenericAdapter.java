package com.selleto.gtap.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over a list of items. Each row is inflated once from getRootLayoutResId, its views
 * are kept in the holder built by buildViewHolder (stored as the row's tag), and customizeView
 * fills the row, new or recycled, for the item at a position.
 */
public abstract class GenericAdapter<T> extends BaseAdapter {
	private LayoutInflater inflater;
	private List<T> items = new ArrayList<T>();

	public GenericAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	protected abstract int getRootLayoutResId();

	/**
	 * Called once for each new row; the returned holder is handed back to customizeView every
	 * time the row is reused.
	 */
	protected abstract Object buildViewHolder(View row);

	protected abstract void customizeView(View row, Object viewHolder, int position);

	/**
	 * Does not notify: callers call notifyDataSetChanged once the list is filled.
	 */
	public void add(T item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(getRootLayoutResId(), parent, false);
			row.setTag(buildViewHolder(row));
		}
		customizeView(row, row.getTag(), position);
		return row;
	}
}
