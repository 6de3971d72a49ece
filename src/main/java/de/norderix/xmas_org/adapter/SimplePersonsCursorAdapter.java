/*
 * Shows each row of a person cursor as a list item with the person's picture, name, status icons
 * and remaining budget. The cursor must carry the person columns plus the gift count _co and price
 * sum _sum, the columns that PersonHelper.getPersonsAndPrices selects. newView only inflates the
 * item layout. bindView then fills that layout from the current row and from the checked flags
 * kept in the default shared preferences.
 */
package de.norderix.xmas_org.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.norderix.xmas_org.EditPerson;
import de.norderix.xmas_org.R;
import de.norderix.xmas_org.helper.PersonHelper;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SimplePersonsCursorAdapter extends SimpleCursorAdapter{

	private final Context context;
	
	public SimplePersonsCursorAdapter(Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//inflate the view of a person
		LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.personitem, null);
		return v;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View v, Context context, Cursor c) {
		// A person with no matching gifts gets NULL here from the outer join, and an SQLite cursor
		// reads NULL as 0, which shows the no-gifts icon.
		int anzahl = c.getInt(c.getColumnIndex("_co"));
		if (anzahl > 0)
			v.findViewById(R.id.personitem_imageViewNoGifts).setVisibility(View.INVISIBLE);
		else
			v.findViewById(R.id.personitem_imageViewNoGifts).setVisibility(View.VISIBLE);
		
		long id = PersonHelper.getId(c);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The checked flag comes from preferences for this person id and the current calendar
		// year, not from the cursor.
		boolean checked = EditPerson.isPersonCheckedForYear(id, GregorianCalendar.getInstance().get(Calendar.YEAR), sp);
		if (checked)
			v.findViewById(R.id.personitem_imageViewChecked).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.personitem_imageViewChecked).setVisibility(View.INVISIBLE);
		
		String name = PersonHelper.getName(c);
		double budget = PersonHelper.getBudget(c);
		Bitmap image = PersonHelper.getPic(c);
		double prices = c.getDouble(c.getColumnIndex("_sum"));
		
		if(image != null){
			ImageView iv = (ImageView)v.findViewById(R.id.personitem_imageViewPerson);
			iv.setImageBitmap(image);			
		} 
		else
		{
			((ImageView)v.findViewById(R.id.personitem_imageViewPerson)).setImageResource(R.drawable.x_mas_smiley);	
		}
		
		TextView nameView = (TextView)v.findViewById(R.id.personitem_textViewPerson);
		TextView budgetView = (TextView)v.findViewById(R.id.personitem_textViewBudget);
		
		// set name
		nameView.setText(name);
		
		// set text color
		if(prices > budget)
			budgetView.setTextColor(Color.RED);
		else if(prices < budget)
			budgetView.setTextColor(Color.BLACK);
		else
			budgetView.setTextColor(Color.GREEN);
		
		// set budget and sum
		budgetView.setText(DecimalFormat.getCurrencyInstance().format(budget - prices));
	}

}
