/*
 * Edits one person record in the "persons" table: onCreate loads name, budget and image when an id
 * arrives in the intent, otherwise sets up a blank form. onClick handles three views: OK validates
 * and inserts or updates the row, Delete asks for confirmation and then removes the row and
 * unassigns its gifts, and the image button opens a gallery or camera chooser. The picked image
 * returns through onActivityResult and is held only in the ImageView until OK compresses it into
 * the row. personId is shared by all of these, and -1 marks a new person. The static helpers keep
 * a per-year checked flag for a person in SharedPreferences.
 */
package de.norderix.xmas_org;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.tools.BitmapScaler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class EditPerson extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * -1 means a new person; it stays -1 until the first successful insert replaces it with the
	 * new row id.
	 */
	private long personId = -1;
	private ImageView imageView;
	private EditText budgetView;
	private AutoCompleteTextView nameView;
	private XmasDatabase xmasDatabase;
	
	/**
	 * Shared by onCreate for display formatting and replaced with a fresh instance in onClick
	 * before parsing.
	 */
	private NumberFormat nf = NumberFormat.getNumberInstance();
	/**
	 * Request codes let onActivityResult tell the two image sources apart; any distinct values
	 * work.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int GALLERY_PIC_REQUEST = 1338;

	private SQLiteDatabase readableDB = null;
	private SQLiteDatabase writeableDB = null;

	/**
	 * Preference keys are built as prefix + year + "_" + id, so person 7 in year Y is stored under
	 * "checked_Y_7", one flag per person and year.
	 */
	public static final String CHECKED_PREFIX = "checked_";
	
	/**
	 * Returns false when no flag has been stored for that person and year.
	 */
	public static boolean isPersonCheckedForYear(long personId, int year, SharedPreferences sp){
		return sp.getBoolean(EditPerson.CHECKED_PREFIX+year+"_"+personId, false);
	}
	
	/**
	 * commit() writes synchronously, so a following isPersonCheckedForYear on the same
	 * SharedPreferences already sees the value.
	 */
	public static void setPersonCheckedForYear(long personId, int year, SharedPreferences sp, boolean checked){
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(EditPerson.CHECKED_PREFIX+year+"_"+personId, checked);
		edit.commit();
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the layout is
        // inflated with the default theme.
        setTheme(XmasOrganizerActivity.SELECTED_DIALOG_THEME);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editperson);

		// The Person id
		personId = getIntent().getLongExtra("personId", -1);
		TextView currencyView = (TextView) findViewById(R.id.editperson_textViewCurrency);
		currencyView.setText(DecimalFormat.getCurrencyInstance().getCurrency().getSymbol());

		// setup listeners
		findViewById(R.id.buttonOk).setOnClickListener(this);
		findViewById(R.id.buttonDelete).setOnClickListener(this);

		// A new person has no row yet, so deleting makes no sense and the button is hidden.
		if (personId == -1) {
			findViewById(R.id.buttonDelete).setVisibility(View.GONE);
		}

		imageView = (ImageView) findViewById(R.id.imageButtonPerson);
		imageView.setOnClickListener(this);

		budgetView = (EditText) findViewById(R.id.editTextBudget);
		// Returning true marks every editor action as consumed, so pressing the keyboard action
		// only hides the keyboard and never triggers its default behavior.
		budgetView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Close the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(budgetView.getWindowToken(), 0);
						return true;
					}
				});
		
		xmasDatabase = XmasDatabase.getInstance(this);
		readableDB = xmasDatabase.getReadableDatabase();
		writeableDB = xmasDatabase.getWritableDatabase();

		// The query matches on the primary key, so the loop body runs at most once; if no row
		// matches, the fields stay empty.
		if (personId != -1) {
			setTitle(getString(R.string.editPerson));
			Cursor cursor = readableDB.query("persons",
					new String[] { "_id", "name", "budget",
							"image" }, "_id = ?", new String[] { "" + personId }, null, null, null);

			while (cursor.moveToNext()) {
				String name = cursor.getString(1);
				double budget = cursor.getDouble(2);
				byte[] data = cursor.getBlob(3);
				nameView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewName);
				nameView.setText(name);
				
				// format budget value
				nf.setMaximumFractionDigits(2);
				nf.setMinimumFractionDigits(2);
				budgetView.setText(nf.format(budget));

				// A null blob means no image was stored, and the layout's default image stays in
				// place.
				if (data != null)
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(data,
							0, data.length));
			}

			cursor.close();
		} else {
			setTitle(getString(R.string.new_person_title));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOk:
			// Check if a name is given
			nameView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewName);
			// An empty name aborts the save; the activity stays open so the user can correct it.
			if (nameView.getText().length() == 0) {
				// No name given
				Toast.makeText(this, getString(R.string.nameEmpty),
						Toast.LENGTH_SHORT).show();
				return;
			}

			budgetView = (EditText) findViewById(R.id.editTextBudget);

			xmasDatabase = XmasDatabase.getInstance(this);

			// create the person
			ContentValues values = new ContentValues();
			values.put("name", nameView.getText().toString());
			// A blank or unparseable budget is stored as 0.0, because a ParseException leaves this
			// default untouched.
			Double budget = 0.0;
			if (budgetView.getText().toString() != null
					&& budgetView.getText().toString().length() != 0) {
				String s = budgetView.getText().toString();
				try {
					// A fresh number instance parses with the same locale rules used to display
					// the value, so "12,50" in a comma locale reads back as 12.5.
					nf = NumberFormat.getNumberInstance();
					budget = nf.parse(s).doubleValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			values.put("budget", budget);

			BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();

			byte[] bdata = null;
			// The ImageView content is stored as PNG bytes after scaling with 150. Without this
			// branch the "image" column is not included, so an update leaves any stored image
			// unchanged.
			if (bd.getBitmap() != null) {
				// convert the Bitmap-data to a png
				Bitmap bmp = BitmapScaler.scaleImage(bd.getBitmap(), 150);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 50, baos); // quality is ignored for png
				bdata = baos.toByteArray();
				values.put("image", bdata);
			}

			try {
				// open database in writing mode
				xmasDatabase = XmasDatabase.getInstance(this);
				readableDB = xmasDatabase.getReadableDatabase();
				writeableDB = xmasDatabase.getWritableDatabase();

				// A new person is inserted and the returned row id is kept; an existing one is
				// updated by id. In both cases RESULT_OK tells the caller to refresh.
				if (personId == -1) {
					// insert an entirely new person
					personId = writeableDB.insertOrThrow("persons", null, values);
				} else {
					// update existing person
					writeableDB.update("persons", values, "_id = ?", new String[] { "" + personId });
				}

				setResult(RESULT_OK);
				finish();
			} catch (SQLiteConstraintException ex) {
				Toast.makeText(
						this,
						getString(R.string.namePersonAlready) + " "
								+ nameView.getText().toString() + ".",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.buttonDelete:
			// Deletion runs only after the Yes button in the confirmation dialog; No just closes
			// the dialog.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        switch (which){
	    	        case DialogInterface.BUTTON_POSITIVE:
	    	            //Yes button clicked
	    	        	writeableDB.delete("persons", "_id = " + personId, null);
	    	        	
	    	        	// set all possible gift-assignments to none
	    	        	ContentValues cv = new ContentValues();
	    	        	// Gifts of the deleted person get person -1, the value GiftsOverview
	    	        	// treats as not assigned, so no gift keeps pointing at a removed row.
	    	        	cv.put("person", -1);
	    	        	writeableDB.update("gifts", cv, "person = " + personId, null);
	    	        	
	    	        	// Result code 42 differs from RESULT_OK, so the caller can tell a deletion
	    	        	// apart from a save.
	    	        	setResult(42);
	    	        	dialog.dismiss();
	    	            EditPerson.this.finish();
	    	            break;

	    	        case DialogInterface.BUTTON_NEGATIVE:
	    	            //No button clicked
	    	            break;
	    	        }
	    	    }
	    	};

	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getString(R.string.sure))
	    	    .setPositiveButton(R.string.yes, dialogClickListener)
	    	    .setNegativeButton(R.string.no, dialogClickListener).show();
			break;
		case R.id.imageButtonPerson:

			final CharSequence[] items = {
					getString(R.string.fromgallery),
					getString(R.string.fromcamera) };
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getString(R.string.imageTitle));
			builder2.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Item indexes follow the order of the items array: 0 is the gallery and 1 is
					// the camera.
					if (item == 0) {
						Intent intent = new Intent();
						// Show only images, no videos or anything else
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, GALLERY_PIC_REQUEST);
					} else if (item == 1) {
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(
								android.provider.MediaStore.EXTRA_VIDEO_QUALITY,
								0);
						startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
					}
				}
			});
			builder2.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks or results without an intent leave the current image unchanged.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == CAMERA_PIC_REQUEST && data.getExtras() != null) {
				// we came from the camera, get the image & show it
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				imageView.setImageBitmap(BitmapScaler.scaleImage(bm, 250));
			}
			if (requestCode == GALLERY_PIC_REQUEST) {
				// we came from the gallery, get the image & show it
				Uri selectedImageUri = data.getData();
				try {
					Bitmap bm = MediaStore.Images.Media.getBitmap(
							getContentResolver(), selectedImageUri);
					imageView.setImageBitmap(BitmapScaler.scaleImage(bm, 250));
					// The full-size decoded bitmap is released once its scaled copy is shown, to
					// free memory before any further picks.
					bm.recycle();
				} catch (OutOfMemoryError e){
					Toast.makeText(this, getString(R.string.out_of_memory), Toast.LENGTH_SHORT).show();
				} catch (FileNotFoundException e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
