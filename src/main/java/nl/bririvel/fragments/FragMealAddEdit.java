/*
 * A screen for creating a new meal offer or editing an existing one, then posting it as a form to
 * the backend. init reads the operation type and optional meal from the fragment arguments, fills
 * the type and category spinners from the local database, and wires the action bar, the checkbox
 * and the price watcher. In edit mode the form is prefilled from the meal. Typing a price makes
 * afterTextChanged parse it into mPrice and recompute the fee labels. Pressing Done runs
 * sendDataToServer off the UI thread; it validates the fields, posts them and either closes the
 * activity with RESULT_OK or shows an error. Tapping the image opens a picker whose result sets
 * mPickedImage for upload.
 */
package nl.bririvel.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.HttpFormPost;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.database.models.DBFoodCategorie;
import nl.bririvel.database.models.DBFoodType;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Implements the checkbox and text-watcher interfaces itself, so init registers this instance on
 * requestCheck and on the price field.
 */
@EFragment(R.layout.frag_meal_new)
public class FragMealAddEdit extends SherlockFragment implements CompoundButton.OnCheckedChangeListener, TextWatcher {

	                /**
	                 * Argument key for the mode; its int value must be ADDMEAL or EDITMEAL,
	                 * because a missing value reads as 0 and init throws.
	                 */
	                public static final String OPERATIONTYPE = "operation_type";

	                @ViewById
	                EditText name;
	                @ViewById
	                EditText description;
	                @ViewById
	                Spinner type;
	                @ViewById
	                Spinner category;
	                @ViewById
	                EditText price;
	                @ViewById
	                ImageView image;
	                @ViewById
	                ScrollView scrollView;
	                @ViewById
	                EditText requestText;
	                @ViewById
	                CheckBox requestCheck;
	                @ViewById
	TextView bijdrageBririVel;
	                @ViewById
	TextView prijsAfhaler;

	                @ViewById
	TextView labelContrib;
	                @ViewById
	TextView labelFoodie;
	                @ViewById
	TextView changeImage;

	                @Bean
	Utils mUtils;
	                @Pref
	MyPrefs_ mPrefs;

	                /**
	                 * Both adapters hold a "pick a …" placeholder at position 0 followed by
	                 * database names, which is why sendDataToServer rejects position 0.
	                 */
	                private ArrayAdapter<String> mTypesAdapter;
	                private ArrayAdapter<String> mCategoriesAdapter;

	                /**
	                 * Output file handed to the camera each time the picker opens with a camera
	                 * option; onDestroy deletes it.
	                 */
	                File mCapturedImageFile;
	                Uri mCapturedImageURI;

	                /**
	                 * Image that will be uploaded; null means no image field is sent.
	                 */
	                Uri mPickedImage;

	                /**
	                 * Shown by the Done button and dismissed by either showError or finish,
	                 * whichever ends sendDataToServer.
	                 */
	                ProgressDialog progressDialog;

	                /**
	                 * Price last parsed from the price field; 0 when the text does not parse,
	                 * which sendDataToServer treats as a missing price.
	                 */
	                private double mPrice;
	                int operationType;
	                private String currencySymbol;
	                /**
	                 * Mode values start at 1 so that 0 can mean "argument not given".
	                 */
	                public static final int ADDMEAL = 1;
	                public static final int EDITMEAL = 2;

	                /**
	                 * Taken from the arguments under Meal.TAG; required in edit mode, where it
	                 * supplies the prefilled values and the id sent to the server.
	                 */
	                Meal mealToEdit;

	                /**
	                 * Order matters here: operationType must be set before
	                 * setupDoneDiscardActionbar reads it, and the adapters must exist before
	                 * setupViewsForEdit looks up spinner positions.
	                 */
	                @AfterViews
	                void init() {

	                    currencySymbol = mUtils.getCurrencySymbol();

	                    progressDialog = new ProgressDialog(getActivity());
	                    operationType = getArguments().getInt(OPERATIONTYPE, 0);

	                    if (operationType == 0) {
	                        throw new RuntimeException("Cannot instantiate fragment without an operation type ( FragMealAddEdit.ADDMEAL or FragMealAddEdit.EDITMEAL )");
	                    }

	                    if (operationType == ADDMEAL) {
	                        getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.new_meal));
	                    }
	                    if (operationType == EDITMEAL) {
	                        getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.edit_meal));
	                    }

	                    // Read in both modes; in add mode it may be null and only edit-mode code
	                    // dereferences it.
	                    mealToEdit = getArguments().getParcelable(Meal.TAG);

	                    if (operationType == EDITMEAL && mealToEdit == null) {
	                        throw new RuntimeException("Cannot edit meal without meal Object");
	                    }

	                    setupDoneDiscardActionbar();

	                    List<DBFoodType> dbTypes = new Select().from(DBFoodType.class).execute();
	                    List<DBFoodCategorie> dbCats = new Select().from(DBFoodCategorie.class).execute();

	                    List<String> types = new ArrayList<String>(dbTypes.size());
	                    // Placeholder goes in first so the database names start at index 1.
	                    types.add(getString(R.string.pick_a_type));
	                    for (DBFoodType t : dbTypes) {
	                        types.add(t.getName());
	                    }

	                    List<String> cats = new ArrayList<String>(dbCats.size());
	                    cats.add(getString(R.string.pick_a_category));
	                    for (DBFoodCategorie c : dbCats) {
	                        cats.add(c.getName());
	                    }

	                    mTypesAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, types);
	                    mTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                    type.setAdapter(mTypesAdapter);

	                    mCategoriesAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, cats);
	                    mCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                    category.setAdapter(mCategoriesAdapter);

	                    requestCheck.setOnCheckedChangeListener(this);

	                    // A zero percentage hides all fee views; afterTextChanged then also skips
	                    // the fee calculation and only updates mPrice.
	                    if (mPrefs.commisionPersentage().get() == 0f) {
	                        bijdrageBririVel.setVisibility(View.GONE);
	                        prijsAfhaler.setVisibility(View.GONE);
	                        labelContrib.setVisibility(View.GONE);
	                        labelFoodie.setVisibility(View.GONE);
	                    }

	                    // Registered before setupViewsForEdit, so the price text that edit mode
	                    // writes into this field also triggers afterTextChanged and fills mPrice.
	                    price.addTextChangedListener(this);

	                    if (operationType == EDITMEAL) {
	                        setupViewsForEdit();
	                    } else {
	                        // In add mode both labels start at the minimum commission until a
	                        // price is typed.
	                        bijdrageBririVel.setText(String.format("%s %.2f", currencySymbol, mPrefs.commissionMin().get()));
	                        prijsAfhaler.setText(String.format("%s %.2f", currencySymbol, mPrefs.commissionMin().get()));
	                    }

	                }

	                /**
	                 * Fills the form from mealToEdit; called only in edit mode after the adapters
	                 * are set.
	                 */
	                private void setupViewsForEdit() {

	                    name.setText(mealToEdit.getTitle());
	                    description.setText(mealToEdit.getDescription());

	                    if (!TextUtils.isEmpty(mealToEdit.getImage())) {
	                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                        Picasso.with(getActivity()).load(mealToEdit.getImage()).into(image);
	                    }

	                    // getPosition matches by label text, so the meal's type and category
	                    // strings must equal names loaded from the database to be preselected.
	                    type.setSelection(mTypesAdapter.getPosition(mealToEdit.getType()));
	                    category.setSelection(mCategoriesAdapter.getPosition(mealToEdit.getCategory()));

	                    // The price EditText is passed as origPrice, so the net amount written
	                    // here passes through afterTextChanged as described in init.
	                    setOriginalPrice(mealToEdit.getPrice(), price, bijdrageBririVel, prijsAfhaler);

	                    requestCheck.setChecked(mealToEdit.getRequest() == 1 ? true : false);

	                }

	                /**
	                 * Splits a gross price into net amount and fee by assuming a 10 % markup, with
	                 * the fee kept between 0.10 and 0.25. For 1.10 the base is about 1.00 and the
	                 * fee 0.10, so the field shows 1.00; for 11.00 the raw fee of about 1.00 is
	                 * cut to 0.25, so the field shows 10.75.
	                 */
	                public void setOriginalPrice(final float price, TextView origPrice, TextView bijdrage, TextView gebruikersPrijs) {
	                    // price is wat de user wil ontvangen, maar we weten alleen wat onze commissie is
	                    // daarmee dus orgineel brutto bedrag bepalen

	                    float originelePrice = price / 1.1f;
	                    double verschil = price - originelePrice;

	                    // A raw fee below 0.10 is raised, e.g. 0.55 gives a raw fee of 0.05, so
	                    // 0.10 is used and the field shows 0.45.
	                    verschil = Math.max(0.10d, verschil);
	                    verschil = Math.min(0.25d, verschil);

	                    origPrice.setText(String.format("%.2f", (price - verschil)));
	                    bijdrage.setText(String.format("%s %.2f", currencySymbol, verschil));
	                    gebruikersPrijs.setText(String.format("%s %.2f", currencySymbol, price));
	                }

	                /**
	                 * Replaces the action bar with a custom Done/Discard view; relies on
	                 * operationType already being set to pick the Done label.
	                 */
	                private void setupDoneDiscardActionbar() {

	                    View customActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_custom_view_done_discard, null);

	                    customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            progressDialog.setMessage(getString(R.string.save_meal));
	                            progressDialog.show();
	                            // sendDataToServer is a background method, so this returns at once
	                            // and the dialog stays up until that method ends.
	                            sendDataToServer();
	                        }
	                    });

	                    customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                            // Finishes without setting a result, so the caller sees the
	                            // platform default RESULT_CANCELED.
	                            getActivity().finish();
	                        }
	                    });

	                    if (operationType == EDITMEAL) {
	                        TextView actionDone = ((TextView) customActionBarView.findViewById(R.id.actionbar_done).findViewById(R.id.text_done));
	                        actionDone.setText(getString(R.string.save));
	                    }

	                    ActionBar actionBar = getSherlockActivity().getSupportActionBar();

	                    // The mask lists custom, title and home, while only custom is in the
	                    // value, so title and home are switched off and the custom view is shown.
	                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
	                            ActionBar.DISPLAY_SHOW_CUSTOM
	                            | ActionBar.DISPLAY_SHOW_TITLE
	                            | ActionBar.DISPLAY_SHOW_HOME);
	                    actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
	                            ActionBar.LayoutParams.FILL_PARENT,
	                            ActionBar.LayoutParams.FILL_PARENT));

	                }

	                /**
	                 * Validates the fields in order name, type, category, price; the first one
	                 * missing shows its message and returns before any request is made. On success
	                 * it builds the form map and posts it to the create or update endpoint chosen
	                 * by operationType.
	                 */
	                @Background
	                void sendDataToServer() {

	                    HashMap<String, String> parameters = new HashMap<String, String>();

	                    if (operationType == EDITMEAL) {
	                        // Only edit requests carry the meal id, which tells the server which
	                        // meal to change.
	                        parameters.put("id", Integer.toString(mealToEdit.getId()));
	                    }

	                    if (TextUtils.isEmpty(name.getText())) {
	                        showError(R.string.empty_meal_name);
	                        return;
	                    }
	                    parameters.put("title", name.getText().toString());

	                    if (type.getSelectedItemPosition() == 0) {
	                        showError(R.string.empty_meal_type);
	                        return;
	                    }
	                    // The selected label is mapped back to the server id through the local
	                    // table.
	                    parameters.put("type", getTypeId((String) type.getSelectedItem()));

	                    if (category.getSelectedItemPosition() == 0) {
	                        showError(R.string.empty_meal_cat);
	                        return;
	                    }
	                    parameters.put("category", getCategoryId((String) category.getSelectedItem()));

	                    // Covers both an empty field and text that did not parse, since
	                    // afterTextChanged sets 0 in both cases.
	                    if (mPrice == 0) {
	                        showError(R.string.empty_meal_price);
	                        return;
	                    }
	                    // The format uses the default locale, which may give a decimal comma; e.g.
	                    // 7.5 becomes "7,50" and is sent as "7.50".
	                    parameters.put("price", String.format("%.2f", mPrice).replace(",", "."));

	                    if (!TextUtils.isEmpty(description.getText())) {
	                        parameters.put("description", description.getText().toString());
	                    }

	                    // Falls back to "EUR" when no currency preference is stored.
	                    parameters.put("currency", mPrefs.currency().getOr("EUR"));
	                    parameters.put("on_request", requestCheck.isChecked() ? "1" : "0");

	                    // The request text is sent only when the checkbox is on and the text is
	                    // not empty.
	                    if (requestCheck.isChecked() && !TextUtils.isEmpty(requestText.getText())) {
	                        parameters.put("request_text", requestText.getText().toString());
	                    }

	                    if (mPickedImage != null) {
	                        // The picked URI is written to disk first and the returned file name
	                        // is what goes into the form.
	                        String fileName = mUtils.saveUriToDisk(mPickedImage);
	                        parameters.put("image", fileName);
	                    }

	                    try {

	                        String url;
	                        if (operationType == EDITMEAL) {
	                            // The access token is passed as a query parameter; edit mode uses
	                            // the update endpoint, add mode the create endpoint.
	                            url = String.format("%s?access_token=%s", ApiCall.MEAL_UPDATE.getUrl(), mPrefs.accessToken().get());
	                        } else {
	                            url = String.format("%s?access_token=%s", ApiCall.MEAL_CREATE.getUrl(), mPrefs.accessToken().get());
	                        }


	                        // Only a post that the server accepted closes the activity with RESULT_OK.
	                        int status = HttpFormPost.execute(new URL(url), parameters);
	                        // Any 2xx status counts as success; other statuses fall through to the
	                        // generic error below.
	                        if (status >= 200 && status < 300) {
	                            finish(operationType == EDITMEAL ? "Maaltijd aangemaakt" : "Aanbieden maaltijd voltooid");
	                            return;
	                        }
	                    } catch (MalformedURLException e) {
	                        // Only a malformed URL is caught here; it also ends in the generic
	                        // error.
	                        e.printStackTrace();
	                    }
	                    // The screen stays open with the form as it was, so the user can try again.
	                    showError(R.string.something_went_wrong);
	                }

	                /**
	                 * Usable from the background thread because toast is posted to the UI thread.
	                 */
	                private void showError(int resId) {
	                    toast(resId);
	                    progressDialog.dismiss();
	                }

	                /**
	                 * Runs on the UI thread because it is reached from the background upload;
	                 * RESULT_OK lets the calling activity know the meal was saved.
	                 */
	                @UiThread
	                void finish(String msg) {
	                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	                    progressDialog.dismiss();
	                    mUtils.hideKeyboard(scrollView);
	                    getActivity().setResult(Activity.RESULT_OK);
	                    getActivity().finish();
	                }

	                /**
	                 * Finds the category row by its display name and returns its server id as
	                 * text; relies on the label coming from the same table.
	                 */
	                private String getCategoryId(String selectedItem) {
	                    DBFoodCategorie c = new Select().from(DBFoodCategorie.class).where("name = ?", selectedItem).executeSingle();

	                    return String.valueOf(c.getCategorieId());

	                }

	                /**
	                 * Same lookup as getCategoryId, for food types.
	                 */
	                private String getTypeId(String selectedItem) {
	                    DBFoodType c = new Select().from(DBFoodType.class).where("name = ?", selectedItem).executeSingle();

	                    return String.valueOf(c.getTypeId());

	                }


	                /**
	                 * Posted to the UI thread so background code can show messages.
	                 */
	                @UiThread
	                void toast(int res) {
	                    Toast.makeText(getActivity(), res, Toast.LENGTH_LONG).show();
	                }

	                /**
	                 * Request code linking doTakePicture to onTakePictureResult.
	                 */
	                private static final int TAKE_IMAGE = 100;

	                /**
	                 * Opens a content picker for images; when a camera app exists, a capture
	                 * intent writing to a new file is offered in the same chooser.
	                 */
	                @Click(R.id.image)
	                void doTakePicture() {

	                    Intent chooseImageIntent = new Intent();
	                    chooseImageIntent.setType("image/*");
	                    chooseImageIntent.setAction(Intent.ACTION_GET_CONTENT);

	                    // is camera available?
	                    if (mUtils.isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE)) {

	                        Intent chooserIntent = Intent.createChooser(chooseImageIntent, "Pick");

	                        Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                        // A fresh output file is made on every open, so mCapturedImageURI
	                        // always points to the latest camera target.
	                        mCapturedImageFile = mUtils.getOutputImageFileUri();
	                        mCapturedImageURI = Uri.fromFile(mCapturedImageFile);
	                        takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
	                        // EXTRA_INITIAL_INTENTS puts the camera option alongside the apps that
	                        // handle the image content request.
	                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takeImageIntent});
	                        startActivityForResult(chooserIntent, TAKE_IMAGE);
	                    } else {
	                        // Without a camera, mCapturedImageFile and mCapturedImageURI keep
	                        // whatever values they already had.
	                        startActivityForResult(chooseImageIntent, TAKE_IMAGE);
	                    }

	                }

	                /**
	                 * Decides which image to use: result data means a picked image, no data means
	                 * the camera wrote to mCapturedImageURI.
	                 */
	                @OnActivityResult(TAKE_IMAGE)
	                void onTakePictureResult(int resultCode, Intent intent) {
	                    if (resultCode == Activity.RESULT_OK) {
	                        // Cleared first so a result with no usable image does not keep an
	                        // older choice.
	                        mPickedImage = null;
	                        // camera levert geen intent of een zonder data, de galerij wel
	                        if ((intent == null || intent.getData() == null) && mCapturedImageURI != null) {
	                            mPickedImage = mCapturedImageURI;
	                        } else if (intent != null && intent.getData() != null) {
	                            mPickedImage = intent.getData();
	                        }

	                        // With no usable image the placeholder is restored and the "change
	                        // image" hint is hidden.
	                        if (mPickedImage == null) {
	                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                            image.setImageResource(R.drawable.placeholder_addimage);
	                            changeImage.setVisibility(View.GONE);
	                        } else {
	                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                            image.setImageURI(mPickedImage);
	                            changeImage.setVisibility(View.VISIBLE);
	                        }

	                    } else {
	                        // Cancelling clears the preview and the picked image, so what is
	                        // uploaded matches what is shown.
	                        mPickedImage = null;
	                        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                        image.setImageResource(R.drawable.placeholder_addimage);
	                        changeImage.setVisibility(View.GONE);
	                    }
	                }

	                /**
	                 * Deletes the most recent camera output file when the fragment goes away.
	                 */
	                @Override
	                public void onDestroy() {
	                    if (mCapturedImageFile != null) {
	                        mCapturedImageFile.delete();
	                    }
	                    super.onDestroy();
	                }

	                /**
	                 * Shows the request text field only while the checkbox is on.
	                 */
	                @Override
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                    requestText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	                    if (isChecked) {
	                        // Scrolls to the bottom so the newly shown request field is in view.
	                        scrollView.smoothScrollTo(0, scrollView.getBottom());
	                    }
	                }

	    /**
	     * Only afterTextChanged is used; this and onTextChanged are required by TextWatcher and do
	     * nothing.
	     */
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {

	    }

	    /**
	     * Parses the price and, when a commission percentage is set, recomputes the fee and the
	     * buyer's total for the two labels.
	     */
	    @Override
	    public void afterTextChanged(Editable s) {
	        try {
	            // Commas are turned into dots so "7,5" parses as 7.5.
	            mPrice = Double.parseDouble(s.toString().replace(",", "."));

	            if (mPrefs.commisionPersentage().get() != 0f) {

	                // The fee is the stored percentage of the price, then clamped to the
	                // preference min and max. For example, 10 % of 10.00 gives 1.00.
	                double verschil = mPrice * mPrefs.commisionPersentage().get() / 100;

	                // The fee is held between the preference minimum and maximum before rounding.
	                verschil = Math.max(mPrefs.commissionMin().get(), verschil);
	                verschil = Math.min(mPrefs.commissionMax().get(), verschil);

	                Log.i("FragMealAddEdit", String.format("%s voor", verschil));
	                // For example, a fee of 1.23 gives 24.6, rounds to 25 and becomes 1.25.
	                verschil = Math.round(verschil * 20d) / 20d; // naar dichtsbijzijnde .05 afronden
	                Log.i("FragMealAddEdit", String.format("%s na", verschil));

	                bijdrageBririVel.setText(String.format("%s %.2f", currencySymbol, verschil));
	                // The buyer's price is the entered price plus the fee, e.g. 10.00 plus 1.00
	                // shows 11.00.
	                prijsAfhaler.setText(String.format("%s %.2f", currencySymbol, mPrice + verschil));

	            }
	        } catch (NumberFormatException e) {
	            // Unparsable text, including an empty field, resets mPrice to 0 so
	            // sendDataToServer reports a missing price, and resets both labels to the minimum
	            // commission.
	            mPrice = 0;
	            bijdrageBririVel.setText(String.format("%s %.2f", currencySymbol, mPrefs.commissionMin().get()));
	            prijsAfhaler.setText(String.format("%s %.2f", currencySymbol, mPrefs.commissionMin().get()));
	        }
	    }
	}
