/*
 * Feeds an expandable list of gifts from the database. The caller supplies the group cursor, and
 * each group's child cursor is queried on demand. Two group shapes are handled, recognised by
 * which columns the group cursor carries: groups per person and purchase state, and groups per
 * shop place. getChildrenCursor picks the matching gift query, bindGroupView fills the title and a
 * price total, and bindChildView draws one gift row with picture, name, price and an unassigned
 * marker.
 */
package de.norderix.xmas_org.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import de.norderix.xmas_org.R;
import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;

import java.text.DecimalFormat;

public class GiftCursorTreeAdapter extends SimpleCursorTreeAdapter {

	/**
	 * Context kept for database access. In the child methods a cursor parameter named c shadows
	 * this field, while bindGroupView, whose cursor is named gc, uses the field.
	 */
	private Context c;

	private int collapsedGroupLayout;

	/**
	 * ORDER BY clause passed unchanged to every child query.
	 */
	private String orderBy;

	public GiftCursorTreeAdapter(Context context, Cursor cursor, int collapsedGroupLayout,
			int expandedGroupLayout, String[] groupFrom, int[] groupTo, int childLayout,
			int lastChildLayout, String[] childFrom, int[] childTo, String orderBy) {
		super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom, groupTo,
				childLayout, lastChildLayout, childFrom, childTo);
		c = context;
		this.collapsedGroupLayout = collapsedGroupLayout;
		this.orderBy = orderBy;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor gc) {
		Cursor cursor = null;
		// A person group needs all three columns. Failing that, a place column makes it a place
		// group. With neither, the method returns null, which the tree adapter treats as a group
		// with no children.
		if (gc.getColumnIndex("person") != -1
				&& gc.getColumnIndex("bought") != -1
				&& gc.getColumnIndex("year") != -1) {
			int stateInt = gc.getInt(gc.getColumnIndex("bought"));
			long personId = gc.getLong(gc.getColumnIndex("person"));
			int year = gc.getInt(gc.getColumnIndex("year"));

			// For the idea state the person's gifts are matched across every year; any other state
			// also filters on the group's year.
			if (stateInt == GiftHelper.intForState(GiftHelper.State.idea)) {
				cursor = GiftHelper.getGifts(XmasDatabase.getInstance(c).getReadableDatabase(),
						"bought = " + stateInt + " AND person = "
								+ personId, null, null, null, orderBy);
			} else {
				cursor = GiftHelper.getGifts(XmasDatabase.getInstance(c).getReadableDatabase(),
						"bought = " + stateInt + " AND person = "
								+ personId + " AND year = " + year, null, null, null,
						orderBy);
			}
		} else if (gc.getColumnIndex("place") != -1) {
			String place = gc.getString(gc.getColumnIndex("place"));
			// Place groups list only ideas for that place. The place is passed as a selection
			// argument rather than joined into the string.
			cursor = GiftHelper.getGifts(XmasDatabase.getInstance(c).getReadableDatabase(),
					"place = ? AND bought = "
							+ GiftHelper.intForState(GiftHelper.State.idea), new String[] { place }, null,
					null, orderBy);
		}
		return cursor;
	}

	@Override
	public View newChildView(Context context, Cursor c, boolean isLastChild, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		// Every child uses the giftitem layout, whatever child layouts were given to the
		// constructor.
		View v = li.inflate(R.layout.giftitem, parent, false);
		return v;
	}

	@Override
	public View newGroupView(Context context, Cursor gc, boolean isExpanded, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		// Groups are inflated from the collapsed layout whether or not they are expanded.
		View v = li.inflate(collapsedGroupLayout, parent, false);
		return v;
	}

	@Override
	protected void bindChildView(View v, Context context, Cursor c, boolean isLastChild) {
		String name = GiftHelper.getName(c);
		Bitmap bm = GiftHelper.getPic(c);

		ImageView imageView = (ImageView) v.findViewById(R.id.giftitem_imageViewGift);
		if (bm != null) {
			imageView.setImageBitmap(bm);
		} else {
			imageView.setImageResource(R.drawable.x_mas_smiley);
		}

		TextView tvName = (TextView) v.findViewById(R.id.giftitem_textViewName);
		TextView tvBudget = (TextView) v.findViewById(R.id.giftitem_textViewPrice);

		// Name and price are set only when the layout has both text views.
		if (tvName != null && tvBudget != null) {
			tvName.setText(name);
			tvBudget.setText(GiftHelper.getFormattedPrice(c));
		}
		// A negative person id marks a gift with no person and shows the not-assigned icon.
		if (GiftHelper.getPersonId(c) >= 0) {
			v.findViewById(R.id.giftitem_imageViewNotAssigned).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.giftitem_imageViewNotAssigned).setVisibility(View.VISIBLE);
		}

		ImageView presentImageView = (ImageView) v.findViewById(R.id.giftitem_imageViewBought);
		// Rows in this list never show the bought icon.
		presentImageView.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void bindGroupView(View v, Context context, Cursor gc, boolean isExpanded) {
		String title = "";
		double prices = 0;

		// For person groups the title is the state's name. The total is the sum of that person's
		// prices in that state and year, computed by GiftHelper.
		if (gc.getColumnIndex("person") != -1
				&& gc.getColumnIndex("bought") != -1) {
			long personId = gc.getLong(gc.getColumnIndex("person"));
			GiftHelper.State s = GiftHelper.stateForInt(gc.getInt(gc.getColumnIndex("bought")));

			title = GiftHelper.nameForState(context, s);
			int year = gc.getInt(gc.getColumnIndex("year"));
			prices = GiftHelper.getSumOfPricesForStatesAndYear(
					XmasDatabase.getInstance(c).getReadableDatabase(), personId, s, year);
			((ImageView) v.findViewById(R.id.groupitem_imageViewPresent))
					.setImageResource(GiftHelper.getImageIdForState(s));
		} 
		// For place groups the title becomes the place, or a fixed unknown label when the place is
		// null or empty. The total comes from the group's price column.
		if (gc.getColumnIndex("place") != -1
				&& gc.getColumnIndex("price") != -1) {
			title = GiftHelper.getPlace(gc);
			if(title == null || title.length() == 0){
				title = context.getString(R.string.purchase_list_unknown);
			}
			prices = GiftHelper.getPrice(gc);
		}
		((TextView) v.findViewById(R.id.groupitem_textView)).setText(title);

		((TextView) v.findViewById(R.id.groupitem_textviewprices)).setText(DecimalFormat
				.getCurrencyInstance().format(prices));

		// Whatever either branch set, the present icon ends up hidden.
		v.findViewById(R.id.groupitem_imageViewPresent).setVisibility(View.GONE);
	}

}
