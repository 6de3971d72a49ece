/*
 * Lets the user create, view, edit or delete one gift row. onCreate reads the giftId, personId and
 * editable extras, opens the shared writable database, fills the person and place autocompletes
 * from it, and either loads the existing gift into the form or pre-fills the recipient of a new
 * one. onClick handles the picture button, OK and Delete; OK turns the form back into a
 * ContentValues row, creating a persons row when the typed recipient is unknown, then inserts or
 * updates and finishes with RESULT_OK. onActivityResult puts a scaled camera or gallery image into
 * the image view, and OK later reads it back from there as PNG bytes.
 */
package de.norderix.xmas_org;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.norderix.xmas_org.entities.XmasDatabase;
import de.norderix.xmas_org.helper.GiftHelper;
import de.norderix.xmas_org.helper.GiftHelper.State;
import de.norderix.xmas_org.helper.PersonHelper;
import de.norderix.xmas_org.tools.BitmapScaler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class EditGift extends SherlockActivity implements View.OnClickListener {
  /**
   * Row id of the gift being edited; -1, also the default when the extra is missing, means a new
   * gift, which hides Delete and makes OK insert instead of update.
   */
  private long giftId = -1;
  /**
   * Recipient to pre-fill for a new gift; -1 means none, and it is only read when giftId is -1.
   */
  private long personId = -1;
  private TextView nameView;
  private ImageView imageView;
  private AutoCompleteTextView personView;
  private EditText priceView;
  private AutoCompleteTextView placeView;
  /**
   * Default-locale number format, used to show the loaded price with two fraction digits and, on
   * OK, to parse the price field back, so in a German locale "12,50" reads as 12.5.
   */
  private NumberFormat nf = NumberFormat.getNumberInstance();

  /**
   * Shared writable handle opened in onCreate; the name loaders, the save and the delete all use
   * it, so it must be set before loadPersonNames and loadPlacesNames run.
   */
  private SQLiteDatabase writeableDB = null;
  /**
   * Request codes that let onActivityResult tell a camera result from a gallery result.
   */
  private static final int CAMERA_PIC_REQUEST = 1237;
  private static final int GALLERY_PIC_REQUEST = 1238;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so it applies to the views inflated from the layout.
    setTheme(XmasOrganizerActivity.SELECTED_DIALOG_THEME);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editgift);
    this.giftId = getIntent().getLongExtra("giftId", -1);
    this.personId = getIntent().getLongExtra("personId", -1);
    // Defaults to true, so the form is editable unless the caller passes false.
    boolean editable = getIntent().getBooleanExtra("editable", true);
    this.imageView = (ImageView) findViewById(R.id.editgift_imageButtonGift);
    this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    this.personView = (AutoCompleteTextView) findViewById(R.id.editgift_autocompletetextviewPerson);
    this.placeView = (AutoCompleteTextView) findViewById(R.id.editgift_edittextplace);

    // a click on OK causes the gift to be saved and exits the activity
    findViewById(R.id.buttonOk).setOnClickListener(this);
    // the delete button causes a confirm request and deletes the gift finished this activity
    findViewById(R.id.buttonDelete).setOnClickListener(this);

    if (this.giftId == -1) {
      // in a new created gift there is not need to remove the gift
      findViewById(R.id.buttonDelete).setVisibility(View.GONE);
    }
    // Read-only mode hides OK and the state radios and disables the inputs; Delete still shows for
    // an existing gift.
    if (!editable) {
      findViewById(R.id.buttonOk).setVisibility(View.GONE);
      this.imageView.setEnabled(false);
      this.personView.setEnabled(false);
      this.placeView.setEnabled(false);
      findViewById(R.id.editgift_autoCompleteTextViewName).setEnabled(false);
      findViewById(R.id.editgift_edittextprice).setEnabled(false);
      findViewById(R.id.editgift_imageButtonGift).setEnabled(false);
      findViewById(R.id.radioBought).setVisibility(View.INVISIBLE);
      findViewById(R.id.radioIdea).setVisibility(View.INVISIBLE);
      findViewById(R.id.radioOrdered).setVisibility(View.INVISIBLE);
      findViewById(R.id.radioWrapped).setVisibility(View.INVISIBLE);
    }

    TextView currencyView = (TextView) findViewById(R.id.editgift_textViewPriceCurrency);
    // Shows the default locale's currency symbol next to the price; the price itself is stored as
    // a plain number.
    currencyView.setText(DecimalFormat.getCurrencyInstance().getCurrency().getSymbol());

    // Opened here because the autocomplete lists below are loaded through this handle.
    writeableDB = XmasDatabase.getInstance(this).getWritableDatabase();

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, loadPersonNames());
    this.personView.setAdapter(adapter);
    // Suggestions appear after a single typed character.
    this.personView.setThreshold(1);

    adapter = new ArrayAdapter<String>(this, R.layout.list_item, loadPlacesNames());
    this.placeView.setAdapter(adapter);
    this.placeView.setThreshold(1);
    // The keyboard action on the place field only hides the soft keyboard; returning true consumes
    // the event.
    this.placeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(placeView.getWindowToken(), 0);
        return true;
      }
    });
    ((EditText) findViewById(R.id.editgift_edittextyear)).setText("" + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR));

    // The image view acts as a button: clicks reach onClick, which offers gallery or camera.
    this.imageView.setOnClickListener(this);

    if (giftId != -1) {
      // if we edit a gift, we load it and set the view to its content
      setTitle(getString(R.string.editGift));

      // load gift
      Cursor cursor = GiftHelper.getGifts(writeableDB, "_id = " + giftId, null, null, null, null);
      // The query selects by _id, so at most one row is expected; an unknown id leaves the form
      // empty under the edit title.
      while (cursor.moveToNext()) {
        String name = GiftHelper.getName(cursor);
        String place = GiftHelper.getPlace(cursor);
        double price = GiftHelper.getPrice(cursor);

        // These fields are only assigned here for an existing gift; for a new gift only priceView
        // is set, and onClick looks them all up again before saving.
        nameView = (AutoCompleteTextView) findViewById(R.id.editgift_autoCompleteTextViewName);
        priceView = (EditText) findViewById(R.id.editgift_edittextprice);
        placeView = (AutoCompleteTextView) findViewById(R.id.editgift_edittextplace);

        // Maps the stored state to its radio button, so the form shows the gift's current
        // progress.
        State s = GiftHelper.getState(cursor);
        switch (s) {
        case idea:
          ((RadioButton) findViewById(R.id.radioIdea)).setChecked(true);
          break;
        case ordered:
          ((RadioButton) findViewById(R.id.radioOrdered)).setChecked(true);
          break;
        case bought:
          ((RadioButton) findViewById(R.id.radioBought)).setChecked(true);
          break;
        case wrapped:
          ((RadioButton) findViewById(R.id.radioWrapped)).setChecked(true);
          break;
        }
        nameView.setText(name);
        // Two fixed fraction digits, so a stored price of 5 shows as 5.00, or 5,00 depending on
        // locale.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        priceView.setText(nf.format(price));
        placeView.setText(place);
        ((EditText) findViewById(R.id.editgift_edittextyear)).setText("" + GiftHelper.getYear(cursor));

        // load the gift image
        imageView.setImageBitmap(GiftHelper.getPic(cursor));
        // load the name of the recipient
        String personName = GiftHelper.getPersonName(writeableDB, cursor);
        // When the helper finds no recipient name the person field stays empty.
        if (personName != null) {
        	personView.setText(personName);
        }
      }
      cursor.close();
    } else {
      // create a new gift
      setTitle(getString(R.string.createNewGift));
      this.priceView = (EditText) findViewById(R.id.editgift_edittextprice);
      // Only a new gift opened for a known person gets its recipient pre-filled; a missing person
      // row leaves the field empty.
      if (personId != -1) {
        // load recipient of the new gift and set the recipients name
        Cursor particularPerson = PersonHelper.getPersons(writeableDB, "_id = " + personId, null, null, null, null);
        if (particularPerson.moveToNext()) {
          String name = PersonHelper.getName(particularPerson);
          personView.setText(name);
        }
        particularPerson.close();
      }
    }
  }

  /**
   * Returns every person name sorted by the name column for the recipient autocomplete; an empty
   * table gives an empty array.
   */
  private String[] loadPersonNames() {
    // load all persons from XmasDatabase
    Cursor persons = PersonHelper.getPersons(writeableDB, null, null, null, null, "name");
    ArrayList<String> sResult = new ArrayList<String>();
    // put names into list
    while (persons.moveToNext()) {
      sResult.add(PersonHelper.getName(persons));
    }
    persons.close();

    // convert list to array and return it
    return sResult.toArray(new String[] {});
  }

  /**
   * Returns the first column of each row from GiftHelper.getPlaces as place suggestions; no rows
   * give an empty array.
   */
  private String[] loadPlacesNames() {
    // load all places from XmasDatabase
    Cursor places = GiftHelper.getPlaces(writeableDB);
    ArrayList<String> sResult = new ArrayList<String>();
    // put names into list
    while (places.moveToNext()) {
      sResult.add(places.getString(0));
    }
    places.close();

    // convert list to array and return it
    return sResult.toArray(new String[] {});
  }

  /**
   * Dispatches by view id: the image view opens the picture source chooser, OK validates and
   * saves, Delete asks for confirmation.
   */
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.editgift_imageButtonGift:
      // request image from gallery or camera
      final CharSequence[] items = { getString(R.string.fromgallery), getString(R.string.fromcamera) };
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.imageTitle));
      builder.setItems(items, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int item) {
          // start new Intent to request an image from gallery
          if (item == 0) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, GALLERY_PIC_REQUEST);
          } else if (item == 1) {
            // start new Intent to request an image from camera
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, CAMERA_PIC_REQUEST);
          }
        }
      });
      builder.show();
      break;
    case R.id.buttonOk:
      // check if gift name is provided
      this.nameView = (TextView) findViewById(R.id.editgift_autoCompleteTextViewName);
      // An empty name stops the save with a toast and leaves the activity open.
      if (nameView.getText().length() == 0) {
        Toast.makeText(this, getString(R.string.nameEmpty), Toast.LENGTH_SHORT).show();
        break;
      }

      // save gift into XmasDatabase
      this.priceView = (EditText) findViewById(R.id.editgift_edittextprice);
      this.placeView = (AutoCompleteTextView) findViewById(R.id.editgift_edittextplace);
      personView = (AutoCompleteTextView) findViewById(R.id.editgift_autocompletetextviewPerson);

      // state stays null if no radio button is checked, and intForState decides what is stored for
      // that.
      State state = null;
      switch (((RadioGroup)findViewById(R.id.radioGroupState)).getCheckedRadioButtonId()) {
      case R.id.radioIdea:
    	  state = State.idea;
    	  break;
      case R.id.radioOrdered:
    	  state = State.ordered;
    	  break;
      case R.id.radioBought:
    	  state = State.bought;
    	  break;
      case R.id.radioWrapped:
    	  state = State.wrapped;
    	  break;
      }
      
      ContentValues cValues = new ContentValues();
      cValues.put("name", nameView.getText().toString());
      cValues.put("place", placeView.getText().toString());
      cValues.put("bought", GiftHelper.intForState(state));
      // An empty or unparseable year is stored as the current year, the one a new gift starts with.
      int year = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
      try {
        year = Integer.valueOf(((EditText) findViewById(R.id.editgift_edittextyear)).getText().toString());
      } catch (NumberFormatException e) {
        // The error is only logged; year keeps the current year set above.
        e.printStackTrace();
      }
      cValues.put("year", year);

      // The price defaults to 0.0, so an empty field or text that does not start with a number is
      // stored as 0; parse reads a leading number, so "12abc" gives 12.
      Double price = new Double(0.0);
      if (priceView.getText().toString() != null && priceView.getText().toString().length() != 0) {
        String s = priceView.getText().toString();
        try {
          nf = NumberFormat.getNumberInstance();
          price = nf.parse(s).doubleValue();
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
      cValues.put("price", price);
      // The shown drawable is the image source: its bitmap is shrunk through BitmapScaler with 150
      // and stored as PNG bytes, a lossless format on which the quality value 50 has no effect.
      BitmapDrawable bd = (BitmapDrawable) this.imageView.getDrawable();
      if (bd.getBitmap() != null) {
        Bitmap bmp = BitmapScaler.scaleImage(bd.getBitmap(), 150);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
        byte[] bdata = baos.toByteArray();
        cValues.put("image", bdata);
        bmp.recycle();
      }

      // check if the person already exists in XmasDatabase
      String personName = personView.getText().toString();
      // A typed recipient is looked up by name; a negative id means not found, so a new persons
      // row is inserted and its id used. An empty field stores -1 as the person.
      if (personName.length() > 0) {
        long pid = PersonHelper.findPersonByName(writeableDB, personName);
        if (pid >= 0) {
          cValues.put("person", pid);
        } else {
          // create new person in XmasDatabase
          ContentValues cv = new ContentValues();
          cv.put("name", personName);
          cValues.put("person", writeableDB.insertOrThrow("persons", null, cv));
        }
      } else {
        cValues.put("person", -1);
      }
      // A constraint failure is reported as an existing gift name and keeps the activity open so
      // the user can change it.
      try {
        if (giftId == -1) {
          // its a new gift so save it in XmasDatabase
          writeableDB.insertOrThrow("gifts", null, cValues);
        } else {
          // update the gift in XmasDatabase
          writeableDB.update("gifts", cValues, "_id = ?", new String[] { "" + giftId });
        }
        // RESULT_OK is set only after the insert or update succeeded.
        setResult(SherlockActivity.RESULT_OK);
        finish();
      } catch (SQLiteConstraintException e) {
        Toast.makeText(this, getString(R.string.nameGiftAlready) + " " + nameView.getText().toString() + ".", Toast.LENGTH_SHORT).show();
      }

      break;
    case R.id.buttonDelete:

      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Only the positive button deletes and finishes; No simply closes the dialog.
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // delete gift from XmasDatabase and exist the activity
            writeableDB.delete("gifts", "_id = " + giftId, null);
            dialog.dismiss();
            finish();
            break;
          }
        }
      };
      builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.sure)).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled requests or missing data leave the current image unchanged.
    if (resultCode == SherlockActivity.RESULT_OK && data != null) {
      if (requestCode == CAMERA_PIC_REQUEST) {
        if (data.getExtras() != null) {
          // The camera returns its picture as a bitmap under the data extra, which is scaled with
          // 250 before display.
          Bitmap bm = (Bitmap) data.getExtras().get("data");
          this.imageView.setImageBitmap(BitmapScaler.scaleImage(bm, 250));
        }
      }
      if (requestCode == GALLERY_PIC_REQUEST) {
        Uri selectedImageUri = data.getData();
        try {
          // Gallery images can be full size, so an OutOfMemoryError while loading or scaling is
          // caught and shown as a toast instead of crashing the activity.
          Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
          this.imageView.setImageBitmap(BitmapScaler.scaleImage(bm, 250));
          bm.recycle();
        } catch (OutOfMemoryError err) {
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
