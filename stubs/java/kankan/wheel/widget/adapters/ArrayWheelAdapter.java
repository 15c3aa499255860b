/* Stand-in for android-wheel's ArrayWheelAdapter: WheelView rows showing the items of an array as text. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An index outside the array throws here; android-wheel's adapter gives null text for it.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] items;
	private int textSize;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, NO_RESOURCE, NO_RESOURCE);
		this.items = items;
	}

	/** The rows' text size in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getItem(index, convertView, parent);
		if (textSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		return view;
	}
}
