/* Stand-in for android-wheel's AbstractWheelTextAdapter: makes a WheelView row from a layout (or a plain TextView) and puts the item's text in it. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	/** No layout or no text view id: the row is a TextView made in code. */
	public static final int NO_RESOURCE = 0;

	protected final Context context;
	private final int itemResourceId;
	private int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	/** The id of the TextView inside the item layout that shows the text. */
	public void setItemTextResource(int itemTextResource) {
		itemTextResourceId = itemTextResource;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** The row for index: convertView when given, else a new one, with the item's text set. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null && itemResourceId != NO_RESOURCE) {
			view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
		} else if (view == null) {
			TextView text = new TextView(context);
			text.setGravity(Gravity.CENTER);
			text.setSingleLine();
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			text.setPadding(pad, pad, pad, pad);
			view = text;
		}
		// No index check here; android-wheel's getItem gives null for an index outside the items.
		TextView text = (TextView) (itemTextResourceId == NO_RESOURCE ? view : view.findViewById(itemTextResourceId));
		text.setText(getItemText(index));
		return view;
	}
}
