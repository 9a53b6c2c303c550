/*
 * Lets the user edit their profile fields and picture, then sends the changes to the server with
 * Volley. Once the configuration loader delivers, the fields are filled from its profile and a
 * text snapshot is taken. The update button compares the form with that snapshot and then sends
 * the profile, uploads the picture, does both, or only validates. Picture edits arrive through the
 * PictureDialog listener, which stores a recompressed bitmap and sets photoUpdated. Field errors
 * returned by the server are mapped back onto the inputs through mFieldMap, and field text is kept
 * across state saves in the activity's Intent extras.
 */
package com.samsung.galaxylife;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;
import com.samsung.galaxylife.api.s3o.UpdateProfilePictureRequest;
import com.samsung.galaxylife.api.s3o.UpdateProfileRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.GA;
import com.samsung.galaxylife.fragments.PictureDialog;
import com.samsung.galaxylife.fragments.ProgressDialogFragment;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.models.S3OProfile;
import com.samsung.galaxylife.util.ActionBarUtil;
import com.samsung.galaxylife.util.FormUtils;
import com.samsung.galaxylife.util.PermissionUtil;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.galaxylife.util.UIManipulation.UtilsUI;
import com.samsung.lib.s3o.S3O;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends BaseGLActivity implements View.OnClickListener, PictureDialog.Listener {

	private static final String TAG = "ProfileEditActivity";
	/**
	 * Keys shared by the intent extras, the change snapshot and mFieldMap; in mFieldMap they must
	 * match the field names in the server's JSON error body.
	 */
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	private static final String ADDRESS_LINE_1 = "address_line_1";
	private static final String BIRTH_DATE = "birthDate";
	private static final String PHONE_NUMBER = "phone_number";
	private static final String ADDRESS = "address";
	private static final String GENDER = "gender";
	private static final int LOADER_CONFIG = 1;
	/**
	 * Size handed to PictureDialog.createInstance for cropping the chosen picture.
	 */
	private static final int CROP_DIMENSIONS = 256;

	private GLConfiguration mConfig;

	/**
	 * Maps server error keys to the inputs that show them; ADDRESS maps to null and has no input
	 * of its own.
	 */
	private Map<String, EditText> mFieldMap;

	private EditText mFirstNameInput;

	private EditText mLastNameInput;

	private EditText mBirthdayInput;

	private EditText mPhoneInput;

	private EditText mAddressInput;

	private RadioButton mMaleRadioBtn;

	private RadioButton mFemRadioBtn;

	/**
	 * True until the first configuration delivery; that delivery fills the fields from the
	 * profile, and any later delivery restores them from the Intent extras.
	 */
	private boolean firstTimeLoad = true;

	private ImageView mProfilePicture;

	private ProgressDialogFragment progressDialogFragment;

	/**
	 * Set when a new picture is chosen; saveAndFinish reads it to decide whether a picture upload
	 * runs, and updateProfile's success listener reads it to decide whether that listener finishes
	 * the activity.
	 */
	private boolean photoUpdated;

	/**
	 * JPEG-recompressed picture waiting to be uploaded; only meaningful while photoUpdated is
	 * true.
	 */
	private Bitmap pictureBitmap;

	private Tracker gaTracker;

	/**
	 * Snapshot of the field text taken once the profile fills the fields. isChangedForm compares
	 * the current text against it.
	 */
	private Map<String, String> initFieldMap;

	/**
	 * Birth date sent with the profile; null until the profile supplies one or the user picks one.
	 */
	private Calendar mBirthDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ActionBarUtil.ActionBarBuilder(this).setArrow(R.drawable.btn_back).setTitle(R.string.edit_profile).build();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The layout must be set before FontManager and setupFields look up views by id.
		setContentView(R.layout.activity_profile_edit);
		FontManager.setTypeface(this,
				"fonts/Roboto-Light.ttf",
				R.id.editTextName,
				R.id.editTextLastName,
				R.id.editTextBirthday,
				R.id.editTextPhone,
				R.id.editTextAddress,
				R.id.update_button);
		FontManager.setTypeface(this,
				"fonts/Roboto-Bold.ttf",
				R.id.txtGender,
				R.id.nameTextView,
				R.id.lastNameTextView,
				R.id.birthdayTextView,
				R.id.phoneTextView,
				R.id.addressTextView);
		
		gaTracker = ((MainApplication) getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
		gaTracker.setScreenName("Profile Edit Screen");

		findViewById(R.id.update_button).setOnClickListener(this);

		// The views must exist before the loader starts, since onConfigurationLoaded writes into
		// them.
		setupFields();

		initConfigurationLoader(LOADER_CONFIG);

		photoUpdated = false;
	}

	@Override
	protected void onStop() {
		// Flags the GLConfigurationHolder to refresh the data.
		GLConfigurationHolder.getInstance(this).forceRefresh(this);
		super.onStop();
	}

	@Override
	protected void onConfigurationLoaded(GLConfiguration config) {
		// Stored before anything else; onClick ignores taps on update and on the picture while
		// this is null.
		mConfig = config;
		if (firstTimeLoad) {
			populateFields(config.getProfile());
			// The snapshot is taken right after populating, so isChangedForm reports no change
			// until the user edits something.
			recordInitializedField();
			firstTimeLoad = false;
		} else {
			// Restore the field values stored in onSaveInstanceState.
			Intent intent = getIntent();

			// A missing extra gives null, which leaves the input empty.
			setText(intent, mFirstNameInput, FIRST_NAME);
			setText(intent, mLastNameInput, LAST_NAME);
			setText(intent, mBirthdayInput, BIRTH_DATE);
			setText(intent, mPhoneInput, PHONE_NUMBER);
			setText(intent, mAddressInput, ADDRESS);

			// GENDER_UNKNOWN when no gender was saved, which clears both radio buttons.
			int gender = intent.getIntExtra(GENDER, S3OProfile.GENDER_UNKNOWN);

			showGender(gender);
		}
	}

	@Override
	protected void onConfigurationError(GLConfigurationLoader configurationLoader, Exception exception) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes into the activity's own Intent rather than outState; onConfigurationLoaded reads
		// the values back from there.
		Intent intent = getIntent();
		putText(intent, mFirstNameInput, FIRST_NAME);
		putText(intent, mLastNameInput, LAST_NAME);
		putText(intent, mBirthdayInput, BIRTH_DATE);
		putText(intent, mPhoneInput, PHONE_NUMBER);
		putText(intent, mAddressInput, ADDRESS);
		intent.putExtra(GENDER, getSelectedGender());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private static void putText(Intent intent, TextView textView, String key) {
		intent.putExtra(key, textView.getText().toString());
	}

	private static void setText(Intent intent, TextView textView, String key) {
		textView.setText(intent.getStringExtra(key));
	}

	@Override
	protected String getScreen() {
		return TAG;
	}

	@Override
	public void onPictureChanged(PictureDialog dialog, Bitmap pictureBitmap) {
		if (pictureBitmap != null) {
			// The parameter is reassigned locally; only this.pictureBitmap keeps the final result.
			pictureBitmap = UtilsUI.resizeProfilePicture(pictureBitmap);
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// Compressing at JPEG quality 50 and decoding back means the preview and the later
			// upload both use the compressed image.
			pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, blob);

			byte[] imageBytes = blob.toByteArray();
			this.pictureBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			UtilsUI.loadProfilePictureBitmap(mProfilePicture, this.pictureBitmap);
			photoUpdated = true;
		}
		// Dismissed in both cases, so a null bitmap just closes the dialog without marking a
		// change.
		dialog.dismiss();
	}

	private void updateProfilePicture(final Bitmap bitmap) {
		// Shown while the upload runs; both listeners dismiss it.
		progressDialogFragment = ProgressDialogFragment.newInstance();
		progressDialogFragment.show(getSupportFragmentManager(), "errordialog");
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				// Profile data is saved before parsing; a JSONException is only printed, and the
				// dialog still closes and the activity still finishes.
				UpdateProfileRequest.saveProfileData(ProfileEditActivity.this, response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					S3OProfile s3oProfile = S3OProfile.fromJSONObject(jsonObject);
					// Keeps the in-memory profile's picture URL in step with the server's reply.
					mConfig.getProfile().setProfileImageUrl(s3oProfile.getProfileImageUrl());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (progressDialogFragment != null)
					progressDialogFragment.dismiss();
				// Picture-only and combined saves both end here, because updateProfile's listener
				// does not finish while photoUpdated is true.
				finish();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleErrorResponse(error);
				if (progressDialogFragment != null)
					progressDialogFragment.dismiss();
				// The activity stays open after a failed upload, so the user can press update
				// again.
				Toast.makeText(ProfileEditActivity.this, "Couldn't update profile picture", Toast.LENGTH_LONG).show();

				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Couldn't update profile picture", error);
				}
			}
		};

		UpdateProfilePictureRequest request =
				new UpdateProfilePictureRequest(getChinchillaUrl(), mConfig.getAccount(), UUID.randomUUID().toString() + ".jpg", bitmap, listener, errorListener);
		requestQueue().add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.update_button:
				if (mConfig != null) {
					saveAndFinish(mConfig);
				}
				break;
			case R.id.img_profile:
				if (mConfig != null) {
					// Request code 1 must match the case in onRequestPermissionsResult.
					int storagePermissionCheck = ContextCompat.checkSelfPermission(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// When permission is already granted the picture dialog opens at once;
					// otherwise it opens from onRequestPermissionsResult after the grant.
					if (storagePermissionCheck == PackageManager.PERMISSION_GRANTED) {
						PictureDialog.createInstance(mConfig, CROP_DIMENSIONS).show(getFragmentManager(), "dialog");
					} else {
						ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								1);
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If verifyPermissions fails, the settings alert is shown and no picture dialog
				// opens.
				if (PermissionUtil.verifyPermissions(grantResults)) {
					// mConfig is not rechecked here; this request only starts from onClick after
					// mConfig was seen to be non-null.
					PictureDialog.createInstance(mConfig, CROP_DIMENSIONS).show(getFragmentManager(), "dialog");
				} else {
					PermissionUtil.showPermissionSettingAlert(this, permissions, false);
				}

				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// A cancel event is logged only on back presses; a save that passes validation logs an
		// Update event instead.
		GA.gaTrackEvent(gaTracker, "Profile", "Cancel", "", GA.NA, GA.TYPE.EVENT);
	}

	private void setupFields() {
		// The four text inputs go through FormUtils with NOT_EMPTY; the birthday input is fetched
		// directly and is not passed to validateInputs.
		mFirstNameInput = (EditText) FormUtils.findInputById(this, R.id.editTextName, FormUtils.NOT_EMPTY);
		mLastNameInput = (EditText) FormUtils.findInputById(this, R.id.editTextLastName, FormUtils.NOT_EMPTY);
		mPhoneInput = (EditText) FormUtils.findInputById(this, R.id.editTextPhone, FormUtils.NOT_EMPTY);

		mAddressInput = (EditText) FormUtils.findInputById(this, R.id.editTextAddress, FormUtils.NOT_EMPTY);

		mBirthdayInput = (EditText) findViewById(R.id.editTextBirthday);

		mMaleRadioBtn = (RadioButton) findViewById(R.id.radio_male);

		mFemRadioBtn = (RadioButton) findViewById(R.id.radio_female);

		mProfilePicture = (ImageView) findViewById(R.id.img_profile);
		mProfilePicture.setOnClickListener(this);

		// Keys follow the server's error JSON, not the layout ids; birthday and gender have no
		// entry, so server errors for them land on no field.
		mFieldMap = new HashMap<>();

		mFieldMap.put(FIRST_NAME, mFirstNameInput);
		mFieldMap.put(LAST_NAME, mLastNameInput);
		mFieldMap.put(ADDRESS_LINE_1, mAddressInput);
		mFieldMap.put(ADDRESS, null);
		mFieldMap.put(PHONE_NUMBER, mPhoneInput);
	}

	private void populateFields(S3OProfile profile) {
		mFirstNameInput.setText(profile.getFirstName());
		mLastNameInput.setText(profile.getLastName());
		mPhoneInput.setText(profile.getPhone());
		// Requires the profile's address to be non-null; the send methods write to the same
		// address object.
		mAddressInput.setText(profile.getAddress().getAddressLine1());
		UtilsUI.loadProfilePictureBitmap(mProfilePicture, profile);
		showGender(profile.getGender());
		showBirthday(profile);
	}

	private void showGender(int gender) {

		// Any value other than female or male, including GENDER_UNKNOWN, clears both buttons.
		switch (gender) {
			case S3OProfile.GENDER_FEMALE:
				mMaleRadioBtn.setChecked(false);
				mFemRadioBtn.setChecked(true);
				break;
			case S3OProfile.GENDER_MALE:
				mMaleRadioBtn.setChecked(true);
				mFemRadioBtn.setChecked(false);
				break;
			default:
				mMaleRadioBtn.setChecked(false);
				mFemRadioBtn.setChecked(false);
				break;
		}

	}

	private void showBirthday(S3OProfile profile) {
		final Calendar dateOfBirth = profile.getDateOfBirth();
		// A missing date empties the input and leaves mBirthDate as it was, so the date sent stays
		// null unless the user picks one.
		if (dateOfBirth == null) {
			mBirthdayInput.setText(null);
		} else {
			mBirthDate = dateOfBirth;
			mBirthdayInput.setText(FormUtils.formatDate(dateOfBirth));
		}

		// Not focusable, so a tap opens the date picker instead of the keyboard.
		mBirthdayInput.setFocusable(false);
		mBirthdayInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Seeds the picker with the date captured when this listener was set, not with a
				// date picked later.
				showDatePickerDialog(dateOfBirth);
			}
		});
	}

	private void showDatePickerDialog(@Nullable Calendar calendar) {
		if (calendar == null) {
			// Today is the starting point when there is no date.
			calendar = Calendar.getInstance();
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(
				this,
				new DatePickerListener(),
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		// Caps the picker at the current moment, so a future birth date cannot be chosen.
		datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

		datePickerDialog.show();
	}

	/**
	 * Stores the picked date in mBirthDate and shows it formatted; nothing is sent until update is
	 * pressed.
	 */
	private class DatePickerListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			// set(year, month, day) keeps the current time of day; monthOfYear is zero-based as
			// DatePicker supplies it, e.g. 0 for January.
			calendar.set(year, monthOfYear, dayOfMonth);
			mBirthDate = calendar;
			mBirthdayInput.setText(FormUtils.formatDate(calendar));
		}
	}

	/**
	 * The mConfig parameter shadows the field; onClick passes the loaded configuration.
	 */
	private void saveAndFinish(@NonNull GLConfiguration mConfig) {
		// Picture only uploads the picture; fields only sends the profile; both send both; neither
		// only runs validation, so empty inputs show their errors and nothing is sent.
		boolean changed = isChangedForm();
		if (photoUpdated && !changed) {
			updateProfilePicture(pictureBitmap);
		} else if (!photoUpdated && changed) {
			validateAndSendForm(mConfig);
		} else if (photoUpdated && changed) {
			validateAndSendFormWithImage(mConfig);
		} else if (!photoUpdated && !changed) {
			FormUtils.validateInputs(mFirstNameInput, mLastNameInput, mPhoneInput, mAddressInput);
		}
	}

	private void validateAndSendForm(@NonNull GLConfiguration mConfig) {

		// Nothing is sent unless all four text inputs pass validateInputs.
		if (FormUtils.validateInputs(mFirstNameInput, mLastNameInput, mPhoneInput, mAddressInput)) {
			// Edits the configuration's profile object in place before sending it.
			final S3OProfile s3OProfile = mConfig.getProfile();
			GA.gaTrackEvent(gaTracker, "Profile", "Update", "", GA.NA, GA.TYPE.EVENT);
			s3OProfile.setGender(getSelectedGender());
			s3OProfile.setFirstName(mFirstNameInput.getText().toString());
			s3OProfile.setLastName(mLastNameInput.getText().toString());
			s3OProfile.setDateOfBirth(mBirthDate);
			s3OProfile.setPhone(mPhoneInput.getText().toString());

			S3OProfile.Address address = s3OProfile.getAddress();
			address.setAddressLine1(mAddressInput.getText().toString());

			// An empty country code is replaced with "XXX" before the profile is sent.
			if (TextUtils.isEmpty(address.getCountryCode())) {
				address.setCountryCode("XXX");
			}

			try {
				updateProfile(s3OProfile, mConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes the same edits and sends the same profile request as validateAndSendForm, then starts
	 * the picture upload.
	 */
	private void validateAndSendFormWithImage(@NonNull GLConfiguration mConfig) {

		if (FormUtils.validateInputs(mFirstNameInput, mLastNameInput, mPhoneInput, mAddressInput)) {
			final S3OProfile s3OProfile = mConfig.getProfile();
			GA.gaTrackEvent(gaTracker, "Profile", "Update", "", GA.NA, GA.TYPE.EVENT);
			s3OProfile.setGender(getSelectedGender());
			s3OProfile.setFirstName(mFirstNameInput.getText().toString());
			s3OProfile.setLastName(mLastNameInput.getText().toString());
			s3OProfile.setDateOfBirth(mBirthDate);
			s3OProfile.setPhone(mPhoneInput.getText().toString());

			S3OProfile.Address address = s3OProfile.getAddress();
			address.setAddressLine1(mAddressInput.getText().toString());

			if (TextUtils.isEmpty(address.getCountryCode())) {
				address.setCountryCode("XXX");
			}

			try {
				updateProfile(s3OProfile, mConfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Queued after the profile request even if updateProfile threw; the picture listener
			// is what finishes the activity.
			updateProfilePicture(pictureBitmap);
		}
	}


	private void updateProfile(S3OProfile s3OProfile, GLConfiguration mConfig) {

		UpdateProfileRequest updateProfileRequest =
				new UpdateProfileRequest(getChinchillaUrl(),
						mConfig.getAccount(), s3OProfile,
						// response Listener
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								UpdateProfileRequest.saveProfileData(ProfileEditActivity.this, response);
								if (!photoUpdated) {
									finish();
								}

							}
						},
						// error Listener
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								handleErrorResponse(error);
								// The generic toast appears only when the error body put no
								// message on any field.
								if (!inputError(error.networkResponse)) {
									Toast.makeText(ProfileEditActivity.this, "Error saving profile", Toast.LENGTH_LONG)
											.show();
								}
							}
						});

		requestQueue().add(updateProfileRequest);
	}

	private RequestQueue requestQueue() {
		return RequestUtil.getRequestQueue(this);
	}

	/**
	 * Base URL used by both the profile request and the picture upload.
	 */
	private String getChinchillaUrl() {
		return S3O.getConfiguration(this).getChinchillaUrl();
	}

	/**
	 * Parses the given networkResponse and tries to set errors to the fields.
	 *
	 * @param networkResponse The networkResponse to be parsed.
	 * @return True - an error was set on at least one field, False - otherwise.
	 */
	private boolean inputError(NetworkResponse networkResponse) {
		boolean handled = false;
		// A null networkResponse, or a body that is not a JSON object, yields false.
		if (networkResponse != null) {
			final String dataString;
			try {
				// Decoded with the platform default charset. Example: {"first_name":["Required"]}
				// puts "Required" on the first-name input and returns true.
				dataString = new String(networkResponse.data);
				final JSONObject jsonObject = new JSONObject(dataString);
				handled = tryParseInputError(jsonObject);
			} catch (JSONException e) {
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * Tries to parse the given jsonObject into the mFieldMap field and returns true/false
	 * whether it was successful or not.
	 *
	 * @param jsonObject The object to parse.
	 * @return True - error happened at fields, False- otherwise.
	 * @throws JSONException If there was an error parsing the object.
	 */
	private boolean tryParseInputError(JSONObject jsonObject) throws JSONException {
		boolean inputError = false;
		// HashMap key order is unspecified, so the order in which fields are checked is
		// unspecified too.
		final Set<String> fields = mFieldMap.keySet();
		for (String field : fields) {
			if (jsonObject.has(field)) {
				final Object object = jsonObject.get(field);
				if (object instanceof JSONArray) {
					// Once any field has reported an error, the result stays true.
					if (inputError || setInputError((JSONArray) object, field)) {
						inputError = true;
					} else {
						inputError = false;
					}
				} else if (object instanceof JSONObject) {
					// A nested object is searched with the same keys, e.g.
					// {"address":{"address_line_1":["Too long"]}} marks the address input.
					if (inputError || tryParseInputError((JSONObject) object)) {
						inputError = true;
					} else {
						inputError = false;
					}
				}
			}

		}

		return inputError;
	}

	/**
	 * Sets the first element in the given array as the error of the mFieldMap's key field.
	 *
	 * @param array The array to be checked if there is error in the array.
	 * @param key   The key of the corresponding EditText field to set the error on.
	 * @return True - if error happened at one of the fields, False - otherwise.
	 * @throws JSONException If there was error parsing the object.
	 */
	private boolean setInputError(JSONArray array, String key) throws JSONException {
		boolean handled = false;
		// An empty array sets nothing and returns false; otherwise only the first message is
		// shown.
		if (array.length() > 0) {
			final String error = array.getString(0);
			mFieldMap.get(key).setError(error);
			handled = true;
		}
		return handled;
	}

	private int getSelectedGender() {

		// Male wins if both buttons are checked; with neither checked the result is
		// GENDER_UNKNOWN.
		return mMaleRadioBtn.isChecked() ? S3OProfile.GENDER_MALE :
				(mFemRadioBtn.isChecked() ? S3OProfile.GENDER_FEMALE : S3OProfile.GENDER_UNKNOWN);

	}

	private void recordInitializedField() {

		initFieldMap = new HashMap<>();
		initFieldMap.put(FIRST_NAME, mFirstNameInput.getText().toString());
		initFieldMap.put(LAST_NAME, mLastNameInput.getText().toString());
		initFieldMap.put(ADDRESS_LINE_1, mAddressInput.getText().toString());
		initFieldMap.put(ADDRESS, null);
		initFieldMap.put(PHONE_NUMBER, mPhoneInput.getText().toString());
		// Gender is stored as its decimal string so isChangedForm can compare it with
		// String.equals like the text fields.
		initFieldMap.put(GENDER, Integer.toString(getSelectedGender()));
		initFieldMap.put(BIRTH_DATE, mBirthdayInput.getText().toString());
	}

	private boolean isChangedForm() {
		// Needs recordInitializedField to have run; onClick only gets here once mConfig is set,
		// which happens on the same first load. Text is compared exactly, so typing a character
		// and deleting it again counts as unchanged, while an added trailing space counts as a
		// change.
		if (!initFieldMap.get(FIRST_NAME).equals(mFirstNameInput.getText().toString()) ||
				!initFieldMap.get(LAST_NAME).equals(mLastNameInput.getText().toString()) ||
				!initFieldMap.get(ADDRESS_LINE_1).equals(mAddressInput.getText().toString()) ||
				!initFieldMap.get(PHONE_NUMBER).equals(mPhoneInput.getText().toString()) ||
				!initFieldMap.get(GENDER).equals(Integer.toString(getSelectedGender())) ||
				!initFieldMap.get(BIRTH_DATE).equals(mBirthdayInput.getText().toString())
				) {
			return true;
		}
		return false;
	}

	private void handleErrorResponse(VolleyError error) {
		// Inside the anonymous Volley error listeners, a bare onErrorResponse call would resolve
		// to the listener's own method, so they reach the base activity's handler through this.
		super.onErrorResponse(error);
	}
}
