/*
 * Displays a dialog-themed summary of every person and of the current year's gifts. onCreate loads
 * the layout and calls setSummary, which opens the database and then fills four independent
 * sections: overall budget, spent and left; gift counts and sums per state; counts of persons in
 * total, without a gift this year and over budget; and the person with the highest budget plus the
 * most expensive gift of the year. Each section runs its own queries, building the year filter
 * from the calendar at query time, and closes its cursors before returning.
 */
package de.norderix.xmas_org;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class StatisticsActivity extends SherlockActivity {
	private XmasDatabase xmasDatabase;
    private SQLiteDatabase db;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(XmasOrganizerActivity.SELECTED_DIALOG_THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        setSummary();
    }
    
    private void initDB() {
		// The helper is obtained once, while the writable database is reopened whenever it is
		// missing or closed.
		if (xmasDatabase == null)
			xmasDatabase = XmasDatabase.getInstance(this);
		if (db == null || !db.isOpen())
			db = xmasDatabase.getWritableDatabase();
	}
    
    private void setSummary() {
    	// initDB has to run first because every section method queries db.
    	initDB();
    	setBudget();
    	setGifts();
    	setPersons();
    	setAdditionalInfos();
    }
    
    private void setAdditionalInfos() {
    	TextView highestBudget = (TextView) findViewById(R.id.main2_textViewHighestBudgetVal);
    	TextView mostExpensiveGift = (TextView) findViewById(R.id.main2_textViewMostExpensiveGiftVal);
    	// The dashes stay visible when a query returns no row, for example when there are no
    	// persons or no gifts this year.
    	highestBudget.setText("---------");
    	mostExpensiveGift.setText("---------");
    	// The subquery selects the maximum budget; if several persons share it, only the first
    	// returned row is shown.
    	Cursor cursor = db.query("persons", new String[] { "name", "budget" }, "budget = (SELECT MAX(budget) FROM persons)", null, null, null, null);
    	if (cursor.moveToNext()) {
    		highestBudget.setText(cursor.getString(0) + " (" + DecimalFormat.getCurrencyInstance().format(cursor.getDouble(1)) + ")");
    	}
    	cursor.close();
    	// The year appears both in the subquery and in the outer filter, so the maximum is taken
    	// over this year's gifts and a gift from another year with the same price cannot match.
    	cursor = db.query("gifts", new String[] { "name", "price", "person" }, "price = (SELECT MAX(price) FROM gifts WHERE year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) + ") AND year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR), null, null, null, null);
    	if (cursor.moveToNext()) {
    		String expGiftText = cursor.getString(0) + " (" + DecimalFormat.getCurrencyInstance().format(cursor.getDouble(1));
    		// The owner's name is looked up separately; without a matching person the text closes
    		// with just the price, such as "Train (price)".
    		Cursor personCursor = db.query("persons", new String[] { "name" }, "_id = " + cursor.getLong(2), null, null, null, null);
    		if (personCursor.moveToNext()) {
    			expGiftText += ", " + personCursor.getString(0);
    		}
    		personCursor.close();
    		expGiftText += ")";
    		mostExpensiveGift.setText(expGiftText);
    	}
    	cursor.close();
    	
    }
    
    private void setPersons() {
    	TextView personsView = (TextView) findViewById(R.id.main2_textViewPersonsVal);
    	TextView withoutView = (TextView) findViewById(R.id.main2_textViewPersonsWithoutGiftVal);
    	TextView overView = (TextView) findViewById(R.id.main2_textViewPersonsOverBudgetVal);
    	
    	HashSet<Long> personIds = new HashSet<Long>();
    	int personCount = 0;
    	// COUNT(*) yields a single row, so the loop simply reads that one value.
    	Cursor cursor = db.query("persons", new String[] { "COUNT(*)" }, null, null, null, null, null);
    	while (cursor.moveToNext()) {
    		personCount = cursor.getInt(0);
    	}
    	cursor.close();
    	personsView.setText(""+personCount);
    	
    	// All person ids are collected, then every person with a gift this year is removed; with
    	// persons {1, 2, 3} and gifts only for 1 and 3, one person is reported.
    	cursor = db.query("persons", new String[] { "_id" }, null, null, null, null, null);
    	while (cursor.moveToNext()) {
    		personIds.add(cursor.getLong(0));
    	}
    	cursor.close();
    	
    	HashSet<Long> giftPersonIds = new HashSet<Long>();
    	cursor = db.query("gifts", new String[] { "person" }, "year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR), null, null, null, null);
    	while (cursor.moveToNext()) {
    		giftPersonIds.add(cursor.getLong(0));
    	}
    	cursor.close();
    	
    	personIds.removeAll(giftPersonIds);
    	withoutView.setText(""+personIds.size());
    	
    	// Sums gift prices per person to count those whose total exceeds the budget; a budget of
    	// 40 with gifts of 25 and 20 (45) counts, while an exactly equal total does not.
    	String query = "SELECT persons._id, persons.name, persons.budget, persons.image, SUM(gifts.price) FROM persons LEFT OUTER JOIN gifts ON persons._id = gifts.person WHERE year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR) + " GROUP BY persons._id";
    	cursor = db.rawQuery(query, null);
    
    	int overCount = 0;
    	while(cursor.moveToNext()) {
    		double budget = cursor.getDouble(2);
    		double prices = cursor.getDouble(4);
    		if (budget < prices) {
    			overCount ++;
    		}
    	}
    	cursor.close();
    	overView.setText(""+overCount);
    }
    
    private void setGifts() {
    	int giftCount = 0;
    	double prices = 0.;
    	TextView giftsView = (TextView) findViewById(R.id.main2_textViewGiftsVal);
    	TextView ideaView = (TextView) findViewById(R.id.main2_textViewGiftsIdeaVal);
    	TextView orderedView = (TextView) findViewById(R.id.main2_textViewGiftsOrderedVal);
    	TextView boughtView = (TextView) findViewById(R.id.main2_textViewGiftsBoughtVal);
    	TextView wrappedView = (TextView) findViewById(R.id.main2_textViewGiftsWrappedVal);
    	
    	Cursor cursor = db.query("gifts", new String[] { "COUNT(*)" }, "year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR), null, null, null, null);
    	while (cursor.moveToNext()) {
    		giftCount = cursor.getInt(0);
    	}
    	cursor.close();
    	// Every state starts at zero with a zero amount, because the grouped query below returns
    	// rows only for states that actually have gifts.
    	ideaView.setText("0 (" + DecimalFormat.getCurrencyInstance().format(0) + ")");
    	boughtView.setText("0 (" + DecimalFormat.getCurrencyInstance().format(0) + ")");
    	orderedView.setText("0 (" + DecimalFormat.getCurrencyInstance().format(0) + ")");
    	wrappedView.setText("0 (" + DecimalFormat.getCurrencyInstance().format(0) + ")");
    	
    	// Grouping by the bought column gives one row per state with its count and price sum;
    	// GiftHelper.getState reads the state from each row to pick the matching view.
    	cursor = db.query("gifts", new String[] { "bought", "COUNT(*)", "SUM(price)" }, "year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR), null, "bought", null, null);
    	
    	while (cursor.moveToNext()) {
    		int count = cursor.getInt(1);
    		double sum = cursor.getDouble(2);
    		String text = count + " (" + DecimalFormat.getCurrencyInstance().format(sum) + ")";
    		GiftHelper.State state = GiftHelper.getState(cursor);
    		switch (state) {
			case idea:
				ideaView.setText(text);
				break;
			case ordered:
				orderedView.setText(text);
				break;
			case bought:
				boughtView.setText(text);
				break;
			case wrapped:
				wrappedView.setText(text);
				break;
			default:
				break;
			}
    	}
    	cursor.close();
    	
    	cursor = db.query("gifts", new String[] { "SUM(price)" }, "year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR), null, null, null, null);
    	while(cursor.moveToNext()) {
    		prices = cursor.getDouble(0);
    	}
    	cursor.close();
    	
    	giftsView.setText(giftCount + " (" + DecimalFormat.getCurrencyInstance().format(prices) + ")");
    }
    
    private void setBudget() {
    	TextView budgetView = (TextView) findViewById(R.id.main2_textViewBudgetVal);
    	TextView leftView = (TextView) findViewById(R.id.main2_textViewBudgetLeftVal);
    	// The budget sums every person regardless of year, while spending covers only this year's
    	// gifts.
    	Cursor budgetCursor = db.query("persons", new String[] { "SUM(budget)" }, null, null, null, null, null);
    	Cursor pricesCursor = db.query("gifts", new String[] { "SUM(price)" }, "year=" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR), null, null, null, null);
    	double budget = 0;
    	while(budgetCursor.moveToNext()) {
    		budget = budgetCursor.getDouble(0);
    		budgetView.setText(DecimalFormat.getCurrencyInstance().format(budget));
    	}
    	double spend = 0;
    	while(pricesCursor.moveToNext()) {
    		spend = pricesCursor.getDouble(0);
    		// Left is budget minus spend, for example 300 minus 275.5 gives 24.5; the aggregate
    		// query returns one row, so this runs once.
    		leftView.setText(DecimalFormat.getCurrencyInstance().format(budget - spend));
    	}
    	budgetCursor.close();
    	pricesCursor.close();
    	((TextView) findViewById(R.id.main2_textViewBudgetSpendVal)).setText(DecimalFormat.getCurrencyInstance().format(spend));
    }
}
