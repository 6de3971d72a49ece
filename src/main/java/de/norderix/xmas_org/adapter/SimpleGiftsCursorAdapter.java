/*
 * Draws one list row per gift by hand in getView. It reads the cursor given at construction at
 * fixed column positions instead of using the from/to mapping. Each row shows the gift's picture
 * or a fallback image, its name, its price in local currency, a state icon, and a marker for gifts
 * with no person.
 */
package de.norderix.xmas_org.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.norderix.xmas_org.R;
import de.norderix.xmas_org.helper.GiftHelper;

import java.text.DecimalFormat;

public class SimpleGiftsCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Cursor kept from the constructor; getView always reads this one.
	 */
	private Cursor c;

	private Context context;

	public SimpleGiftsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.c = c;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row when the list offers one and inflates giftitem otherwise.
		if (v == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.giftitem, null);
		}
		// Moves the cursor to the requested row before any column is read.
		c.moveToPosition(position);

		// Column 1 is read as the name, 3 as the price and 4 as the picture bytes, so the query
		// must return its columns in that order.
		String name = c.getString(1);
		double price = c.getDouble(3);
		byte[] imageArray = c.getBlob(4);

		// Null or empty bytes fall back to the default picture.
		if (imageArray != null && imageArray.length != 0) {
			ImageView iv = (ImageView) v.findViewById(R.id.giftitem_imageViewGift);
			iv.setImageBitmap(BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length));
		} else {
			((ImageView) v.findViewById(R.id.giftitem_imageViewGift))
					.setImageResource(R.drawable.xmas02);
		}

		TextView nameView = (TextView) v.findViewById(R.id.giftitem_textViewName);
		TextView priceView = (TextView) v.findViewById(R.id.giftitem_textViewPrice);
		ImageView boughtView = (ImageView) v.findViewById(R.id.giftitem_imageViewBought);
		ImageView notAssignedView = (ImageView) v.findViewById(R.id.giftitem_imageViewNotAssigned);

		// GiftHelper chooses the state icon from the current row.
		boughtView.setImageResource(GiftHelper.getImageIdForState(c));

		// A negative person id shows the not-assigned marker.
		if (GiftHelper.getPersonId(c) >= 0) {
			notAssignedView.setVisibility(View.GONE);
		} else {
			notAssignedView.setVisibility(View.VISIBLE);
		}

		nameView.setText(name);
		priceView.setText(DecimalFormat.getCurrencyInstance().format(price));

		return v;
	}

}
