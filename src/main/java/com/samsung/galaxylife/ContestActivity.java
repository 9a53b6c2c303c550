/*
 * Shows a single contest, collects an entry for it and posts that entry to the server. Loading
 * runs in a chain: onCreate starts the configuration loader, onConfigurationLoaded starts the
 * contest loader, and a successful contest load calls setupContest to fill the form. That setup
 * reads mConfig and mContest, so it must not run before both are assigned. Every tap on the upload
 * area or the submit button goes through the shared onClick. onClick checks login state,
 * validateInputs checks the form, and a confirmation dialog leads to submitContest. The request
 * then answers through onResponse or onErrorResponse, and a success or an HTTP 409 ends in the
 * thank-you screen.
 */
package com.samsung.galaxylife;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.samsung.galaxylife.api.contests.ContestEntryRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.NetworkChecking;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.fragments.PictureDialog;
import com.samsung.galaxylife.loaders.ContestLoader;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.models.Contest;
import com.samsung.galaxylife.models.ContestEntry;
import com.samsung.galaxylife.models.S3OProfile;
import com.samsung.galaxylife.util.ActionBarUtil;
import com.samsung.galaxylife.util.ExpandableTextView;
import com.samsung.galaxylife.util.FormUtils;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.PermissionUtil;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.lib.s3o.S3OAccountManager;
import com.samsung.lib.s3osamsung.S3OSamsungActivity;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Volley listener and error listener, its own click handler for the upload
 * and submit views, and the picture-chosen callback for PictureDialog.
 */
public class ContestActivity extends BaseGLActivity implements PictureDialog.Listener, Response.Listener<JSONObject>,
        Response.ErrorListener, View.OnClickListener {
    protected static final String TAG = "ContestActivity";
    /**
     * The contest id always travels as a string extra; maybeThankYou parses it back with
     * Long.parseLong.
     */
    private static final String EXTRA_CONTEST_ID = "contest";
    /**
     * Loader ids for the configuration loader and the contest loader, used as the first arguments
     * to initConfigurationLoader and initLoader.
     */
    private static final int LOADER_CONFIG = 1, LOADER_CONTEST = 2;
    /**
     * Passed unchanged to PictureDialog.createInstance on both routes to the picker: when
     * permission is already held, and after it is granted.
     */
    private static final int CROP_DIMENSIONS = 612;
    private EditText mFirstNameInput, mLastNameInput, mPhoneInput, mEmailEditText, mBirthdayInput;
    private EditText mCaptionInput;
    private CheckBox mCheckbox1;
    private RadioButton mMaleRadioBtn, mFemRadioBtn;
    /**
     * Only first name, last name and phone can go in here, and only those the contest asks for;
     * validateInputs checks this list.
     */
    private ArrayList<EditText> mVisibleProfileFields;
    private LinearLayout mProfileFieldsOverlay;
    private LinearLayout mExpandableLayout;
    private ImageView mUploadedImage, mImageUploadIcon, mCloseBtn;
    private TextView mImageUploadInstructions, mImageUploadInstructions2, mSubmitTextView, mAgreeText;
    private ExpandableTextView mExpandableText;
    private TextView readMoreTextView;
    private TextView readMoreBtn;
    private ImageButton imageButton;
    /**
     * Holds the read-more toggle state; it flips on each read-more tap and picks the next label.
     */
    private boolean mExpanded = false;
    /**
     * Set in onStart and handed to the view tracking in onPause, which works out how long the
     * contest was on screen.
     */
    private long mStart;
    private Contest mContest;
    /**
     * Stays null until a birth date is shown from the profile or picked in the dialog; buildEntry
     * copies it into the profile as it stands.
     */
    private Calendar mBirthDate;
    private GLConfiguration mConfig;
    private S3OAccountManager mAccountManager;
    private ProgressDialog mProgressDialog;
    private View mImageContainer, mCaptionContainer;
    private TextView mCaptionLengthTextView;
    private ConfirmationDialog mContestSubmitDialog;

    /**
     * Converts the numeric id into the string form that the other overload stores.
     */
    public static Intent newIntent(Context context, long contestId) {
        return newIntent(context, String.valueOf(contestId));
    }

    public static Intent newIntent(Context context, String contestId) {
        final Intent intent = new Intent(context, ContestActivity.class);
        intent.putExtra(EXTRA_CONTEST_ID, contestId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the loader chain; the contest itself is only requested from
        // onConfigurationLoaded.
        initConfigurationLoader(LOADER_CONFIG);

        // Initialize the S3O account manager
        mAccountManager = S3OAccountManager.get(this);

        setContentView(R.layout.activity_contest);

        FontManager.setTypeface(this, "fonts/Roboto-Bold.ttf", R.id.contest_title);
        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf", R.id.expandable_text,
                R.id.contest_upload_instructions_1, R.id.contest_upload_instructions_2, R.id.contest_upload_instructions_3,
                R.id.fNameEditText, R.id.lNameEditText, R.id.emailEditText, R.id.phoneEditText, R.id.birthdayEditText,
                R.id.radio_male, R.id.radio_female, R.id.contest_agree_text_1, R.id.contest_submit, R.id.captionEditText,
                R.id.captionLengthTextView);

        mProfileFieldsOverlay = (LinearLayout) findViewById(R.id.contest_profile_overlay);
        // The overlay covers the profile fields for guests; a tap on it goes to onClick, which
        // asks for a login while the account is anonymous.
        mProfileFieldsOverlay.setOnClickListener(this);

        mSubmitTextView = (TextView) findViewById(R.id.contest_submit);
        mSubmitTextView.setOnClickListener(this);

        mAgreeText = (TextView) findViewById(R.id.contest_agree_text_1);
        mExpandableLayout = (LinearLayout) findViewById(R.id.contest_brand_text);

        mExpandableText = (ExpandableTextView) findViewById(R.id.expand_text_view);
        // The brand text collapses to four lines until the user expands it.
        mExpandableText.setMaxCollapsedLines(4);

        readMoreTextView = (TextView) findViewById(R.id.expandable_text);
        readMoreTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        readMoreBtn = (TextView) findViewById(R.id.read_more);
        imageButton = (ImageButton) findViewById(R.id.expand_collapse);

        mUploadedImage = (ImageView) findViewById(R.id.uploaded_image);

        mCheckbox1 = (CheckBox) findViewById(R.id.contest_terms_checkbox_1);
        mCheckbox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null to setError clears the error, so checking the box removes any
                // warning left by an earlier submit attempt.
                String error = null;
                if (!mCheckbox1.isChecked()) {
                    error = getString(R.string.contest_terms_checkbox_error);
                }
                mAgreeText.setError(error);
            }
        });

        mMaleRadioBtn = (RadioButton) findViewById(R.id.radio_male);
        mFemRadioBtn = (RadioButton) findViewById(R.id.radio_female);
        // The same listener serves both buttons, so each one recolors itself whenever it gains or
        // loses its checked state.
        mMaleRadioBtn.setOnCheckedChangeListener(checkedListener);
        mFemRadioBtn.setOnCheckedChangeListener(checkedListener);

        mCloseBtn = (ImageView) findViewById(R.id.closeBtn);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This undoes onPictureChanged. Once the bitmap is null the view has no drawable,
                // so validateEntry rejects a photo_upload entry until a new picture is chosen.
                mCloseBtn.setVisibility(View.GONE);
                mUploadedImage.setVisibility(View.GONE);
                mUploadedImage.setImageBitmap(null);
                mImageUploadIcon.setVisibility(View.VISIBLE);
                mImageUploadInstructions.setVisibility(View.VISIBLE);
                mImageUploadInstructions2.setVisibility(View.VISIBLE);
            }
        });

        TextView settingsTextView = (TextView) findViewById(R.id.contest_upload_instructions_3);
        settingsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mConfig is assigned only when the configuration loads. A tap before that point
                // is treated like a guest tap.
                if (mConfig == null || mConfig.getAccount().anonymous) {
                    // Guests are asked to log in first
                    mAccountManager.addLoginAccount(ContestActivity.this, ContestActivity.this, null);
                } else {
                    Intent intent = new Intent(ContestActivity.this, ProfileEditActivity.class);
                    startActivity(intent);
                }
            }
        });

        String settingsText = getString(R.string.contest_image_upload_description_3);
        // The HTML anchor only makes the inserted words render as a link; the tap itself is
        // handled by the click listener set on the whole TextView above.
        String settings = "<a href=null>" + getString(R.string.contest_image_upload_description_4) + "</a>";
        // MessageFormat puts the linked text in place of the {0} placeholder in the description
        // string before the HTML is parsed.
        settingsTextView.setText(Html.fromHtml(MessageFormat.format(settingsText, settings)));

        new ActionBarUtil.ActionBarBuilder(this).setBackground(R.drawable.background_actionbar).build();

        // FormUtils attaches the rule named in the third argument to each of these inputs.
        // validateInputs later checks them through FormUtils.validateInputs.
        mFirstNameInput = (EditText) FormUtils.findInputById(this, R.id.fNameEditText, FormUtils.NOT_EMPTY);
        mLastNameInput = (EditText) FormUtils.findInputById(this, R.id.lNameEditText, FormUtils.NOT_EMPTY);
        mEmailEditText = (EditText) FormUtils.findInputById(this, R.id.emailEditText, FormUtils.NOT_EMPTY);
        mPhoneInput = (EditText) FormUtils.findInputById(this, R.id.phoneEditText, FormUtils.NUMERIC);
        // No rule is attached to the birthday field; it is filled only by showBirthday and the
        // date picker.
        mBirthdayInput = (EditText) findViewById(R.id.birthdayEditText);
        mImageContainer = findViewById(R.id.contest_image_upload);
        mCaptionLengthTextView = (TextView) findViewById(R.id.captionLengthTextView);
        // The caption has a not-empty rule. Its length limit is checked separately in
        // validateEntry against the contest's character limit.
        mCaptionInput = (EditText) FormUtils.findInputById(this, R.id.captionEditText, FormUtils.NOT_EMPTY);
        mCaptionInput.addTextChangedListener(mTextWatcher);
        mCaptionContainer = findViewById(R.id.captionContainer);
    }

    @Override
    protected String getScreen() {
        return TAG;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Track the start time.
        mStart = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        // Tracking runs only once a contest has loaded and the required permission is available. A
        // pause before the contest loads records nothing.
        if (mContest != null && PermissionUtil.isRequiredPermissionAvailable(this)) {
            LocalyticsUtil.trackViewContest(mContest, mStart);
            AppboyUtil.trackViewContest(this, mContest);
        }
        super.onPause();
    }

    /**
     * The first placeholder is the current caption length and the second is the limit. Both are
     * formatted as numbers for the locale, so a limit of 1000 may show with a grouping separator.
     */
    private String mCaptionLengthFormat = "{0} / {1}";
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, 12 typed characters against a contest limit of 250 display "12 / 250
            // characters".
            int captionLength = s.toString().length();
            // This fallback is used only while no contest has loaded yet; after that, the
            // contest's own limit is shown.
            int captionMax = 1000;
            if (mContest != null) {
                captionMax = mContest.getCharacterLimit();
            }

            String message = MessageFormat.format(mCaptionLengthFormat, captionLength, captionMax);

            mCaptionLengthTextView.setText(message + " characters");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void submitContest() {
        // The progress dialog stays up until onResponse or onErrorResponse dismisses it.
        showProgressDialog();

        RequestQueue queue = RequestUtil.getRequestQueue(this);
        // The activity is passed as both listener and error listener, so exactly one of onResponse
        // or onErrorResponse handles the outcome.
        queue.add(new ContestEntryRequest(mConfig, this, mContest.getId(), buildEntry(), this, this));
    }

    private ContestEntry buildEntry() {
        // The cast relies on onPictureChanged having set a bitmap. For caption and text contests
        // with no picture chosen, the drawable is null and the entry carries null.
        BitmapDrawable drawable = (BitmapDrawable) mUploadedImage.getDrawable();
        // The form values are written into the configuration's profile object itself, not into a
        // new profile, before it is attached to the entry.
        S3OProfile profile = mConfig.getProfile();
        profile.setFirstName(mFirstNameInput.getText().toString());
        profile.setLastName(mLastNameInput.getText().toString());
        profile.setPhone(mPhoneInput.getText().toString());
        profile.setDateOfBirth(mBirthDate);
        profile.setGender(getSelectedGender());

        return new ContestEntry(mContest.getId(), mContest.getSubmissionType(), mCaptionInput.getText().toString(), drawable, profile);
    }

    private void showProgressDialog() {
        dismissProgressDialog();
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.getWindow().setBackgroundDrawable(colorDrawable);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.gl_loading_message));
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base class runs its own error handling first; this method then only closes the
        // progress dialog and checks the status.
        super.onErrorResponse(error);
        Log.d(TAG, "Unable to post entry.");

        dismissProgressDialog();

        NetworkResponse response = error.networkResponse;
        if (response != null) {
            switch (response.statusCode) {
                // The server reports an entry that already exists with 409, so the user goes to
                // the thank-you screen as if the submission had succeeded. Any other status, or no
                // response at all, leaves the form open for another attempt.
                case 409:
                    thankYou();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d(TAG, "Uploaded entry.");

        dismissProgressDialog();

        // Both analytics events run before thankYou, because thankYou finishes this activity.
        LocalyticsUtil.trackContestSubmitted(mContest);
        AppboyUtil.trackContestSubmitted(this, mContest);

        thankYou();
    }

    /**
     * Handles a failed contest load. With no network response, or with any status other than 409,
     * the activity finishes. A 409 carries the contest in its body and leads to the thank-you
     * screen instead.
     */
    private void maybeThankYou(NetworkResponse response) {
        // Show the thank you activity if the user has already submitted for this contest.
        if (response == null) {
            finish();
            return;
        }

        switch (response.statusCode) {
            // A 404 means the contest is not found, so the notification stored under this id is
            // deleted before the activity finishes.
            case 404:
                String id = getIntent().getStringExtra(EXTRA_CONTEST_ID);
                NotificationObject.deleteNotification(this, Long.parseLong(id));
                break;
            case 409:
                // The raw response bytes are decoded with the platform's default charset before
                // JSON parsing.
                String responseBody = new String(response.data);
                tryThankYou(responseBody);
                // The return skips the finish below, because tryThankYou either finishes through
                // thankYou or, on a parse failure, leaves the activity open.
                return;
        }

        finish();
    }

    private void tryThankYou(String responseBody) {
        try {
            JSONObject body = new JSONObject(responseBody);
            // The "message" field holds a JSON document encoded as a string, so it is parsed a
            // second time to build the contest.
            JSONObject message = new JSONObject(body.getString("message"));
            // mContest must be set before thankYou, because the thank-you intent is built from it.
            mContest = Contest.FACTORY.fromJsonObject(message);
            thankYou();
        } catch (JSONException exception) {
            Log.e(TAG, "Failed to parse networkResponse.");
        }
    }

    private void thankYou() {
        // The finish call that follows removes this form from the back stack, so Back from the
        // thank-you screen does not return to a finished entry.
        Intent intent = ContestsThankYouActivity.newIntent(this, mContest, mConfig);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves right away. Cancelling only closes the dialog, and confirming calls
        // the base behaviour that closes the activity.
        ConfirmationDialog dialog = new ConfirmationDialog.Builder(this)
                .setLayout(R.layout.dialog_contest)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The qualified super call is needed here; a plain onBackPressed call
                        // would show this dialog again.
                        ContestActivity.super.onBackPressed();
                    }
                })
                .build();

        dialog.show();
    }

    /**
     * Swaps the upload prompts for the chosen picture and its close button, and stores the bitmap
     * that buildEntry and validateEntry read.
     */
    @Override
    public void onPictureChanged(PictureDialog dialog, Bitmap avatar) {
        //Image upload elements.
        mImageUploadIcon.setVisibility(View.GONE);
        mImageUploadInstructions.setVisibility(View.GONE);
        mImageUploadInstructions2.setVisibility(View.GONE);

        //Uploaded Image
        mCloseBtn.setVisibility(View.VISIBLE);
        mUploadedImage.setVisibility(View.VISIBLE);
        mUploadedImage.setImageBitmap(avatar);
        dialog.dismiss();
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
        // mConfig has to be set before loadContest, because the loader callbacks capture it and
        // setupContest reads its profile.
        mConfig = config;
        // For a signed-in account the overlay over the profile fields is removed, so the fields
        // become usable. For a guest it stays in place and routes taps to the login flow.
        if (!mConfig.getAccount().anonymous) {
            mProfileFieldsOverlay.setVisibility(View.GONE);
        }
        loadContest();
    }

    private void loadContest() {
        // initLoader reuses an existing loader with this id if there is one; otherwise it creates
        // one through ContestLoaderCallbacks.onCreateLoader.
        getLoaderManager().initLoader(LOADER_CONTEST, ContestLoader.createArguments(
                getIntent().getStringExtra(EXTRA_CONTEST_ID)), new ContestLoaderCallbacks(mConfig));
    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception error) {
        // A failed configuration only logs the error. The contest is never requested, so the form
        // stays empty.
        Log.e(TAG, "Failed to load config.");
    }

    private void loadImage(int resId, String url) {
        ImageView image = (ImageView) findViewById(resId);
        // An empty or null URL hides the image view instead of leaving an empty frame; a non-empty
        // one shows the placeholder until Picasso finishes.
        if (TextUtils.isEmpty(url)) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Picasso.with(this).load(url).placeholder(R.drawable.hero_placeholder).into(image);
        }
    }

    /**
     * Only non-empty profile values are written, and the field is then locked. A blank profile
     * value leaves the field empty and editable.
     */
    private static void setText(EditText input, String text) {
        if (!TextUtils.isEmpty(text)) {
            input.clearFocus();
            input.setText(text);
            input.setEnabled(false);
        }
    }

    private void setupContest(final Contest contest) {
        // The profile field names are split on commas exactly as sent and are not trimmed, so each
        // name must match the keys below character for character.
        List<String> profileFields = Arrays.asList(contest.getProfileFields().split(","));

        mVisibleProfileFields = new ArrayList<>();

        // Show / hide the relevant profile fields based on the profileFields attribute:
        // [gender, date_of_birth, first_name, last_name, phone].
        HashMap<String, EditText> namesToEditText = new HashMap<String, EditText>();
        namesToEditText.put("first_name", mFirstNameInput);
        namesToEditText.put("last_name", mLastNameInput);
        namesToEditText.put("phone", mPhoneInput);
        for (String field : profileFields) {
            if (namesToEditText.containsKey(field)) {
                EditText input = namesToEditText.get(field);
                input.setVisibility(View.VISIBLE);
                mVisibleProfileFields.add(input);
            }
        }

        // This needs mConfig from onConfigurationLoaded, which always runs before the contest
        // loader is started.
        S3OProfile profile = mConfig.getProfile();

        if (profileFields.contains("gender")) {
            RadioGroup genderRadioGroup = (RadioGroup) findViewById(R.id.radio_group_gender);
            genderRadioGroup.setVisibility(View.VISIBLE);
            showGender(profile);
        }

        if (profileFields.contains("date_of_birth")) {
            mBirthdayInput.setVisibility(View.VISIBLE);
            showBirthday(profile);
        }

        // Email is always filled from the profile, but it is never added to mVisibleProfileFields.
        setText(mEmailEditText, profile.getEmail());
        setText(mFirstNameInput, profile.getFirstName());
        setText(mLastNameInput, profile.getLastName());
        setText(mPhoneInput, profile.getPhone());

        loadImage(R.id.contest_brand_image, contest.getBrandImage());
        loadImage(R.id.contest_brand_logo, contest.getBrandLogo());
        loadImage(R.id.contest_main_image, contest.getMainImage());

        // The upload views are looked up here, not in onCreate, so they only take clicks once a
        // contest has loaded.
        mImageUploadIcon = (ImageView) findViewById(R.id.upload_image_icon);
        mImageUploadIcon.setOnClickListener(this);

        mImageUploadInstructions = (TextView) findViewById(R.id.contest_upload_instructions_1);
        mImageUploadInstructions.setOnClickListener(this);

        mImageUploadInstructions2 = (TextView) findViewById(R.id.contest_upload_instructions_2);
        mImageUploadInstructions2.setOnClickListener(this);

        // The brand block and its divider appear only when the contest has brand text; otherwise
        // they keep their layout visibility.
        String brandText = contest.getBrandText();
        if (!TextUtils.isEmpty(brandText)) {
            mExpandableText.setText(Html.fromHtml(brandText));
            readMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mExpandableLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.hr).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.contest_title)).setText(Html.fromHtml(contest.getTitle()));
        setUpMainTextWebView(contest.getMainText());

        // As in onCreate, the anchor only styles the terms text as a link; the click listener
        // below opens the terms screen.
        String cTerms = "<a href=null>" + getString(R.string.contest_terms) + "</a>";
        String termsCheckbox1Text = getString(R.string.contest_terms_checkbox_1);
        String terms = MessageFormat.format(termsCheckbox1Text, cTerms);
        mAgreeText.setText(Html.fromHtml(terms));
        mAgreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contest parameter is final so that this listener can open the terms of the
                // contest it was set up with.
                Intent intent = TermsActivity.newInstance(ContestActivity.this, contest.getId(),
                        contest.getTitle(), contest.getTerms(), "contest");
                startActivity(intent);
            }
        });

        // This reads the field mContest, so onLoadSuccess must assign it before calling
        // setupContest; the label shows the real limit even before any typing.
        String message = MessageFormat.format(mCaptionLengthFormat, mCaptionInput.getText().length(), mContest.getCharacterLimit());
        mCaptionLengthTextView.setText(message + " characters");

        // A submission type not listed here leaves both containers with their layout visibility.
        switch (mContest.getSubmissionType()) {
            case "photo_upload":
                // A photo upload takes only a picture, so the caption area is hidden and
                // validateEntry checks only for an image.
                mCaptionContainer.setVisibility(View.GONE);
                mImageContainer.setVisibility(View.VISIBLE);
                break;
            case "photo_caption":
                loadImage(R.id.captionImageView, mContest.getContestImage());
                // The caption container starts invisible, not gone, so the input has been laid out
                // and getHeight is its full height here.
                int imageViewHeight = mCaptionInput.getHeight();
                mCaptionInput.getLayoutParams().height = imageViewHeight / 2;
                mCaptionContainer.setVisibility(View.VISIBLE);
                mImageContainer.setVisibility(View.GONE);
                break;
            case "text_submission":
                // A text submission shows the caption area without a contest image; validateEntry
                // checks it like a photo caption.
                mCaptionContainer.setVisibility(View.VISIBLE);
                mImageContainer.setVisibility(View.GONE);
                break;
        }
    }

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked buttons get white text and unchecked ones black. Because both buttons sit in
            // one radio group, checking one recolors both.
            if (isChecked)
                buttonView.setTextColor(getResources().getColor(R.color.white));
            else buttonView.setTextColor(getResources().getColor(R.color.black));

        }
    };

    private void showGender(S3OProfile profile) {
        // 2 = male, 1 = female
        mMaleRadioBtn.setChecked(S3OProfile.GENDER_MALE == profile.getGender());
        mFemRadioBtn.setChecked(S3OProfile.GENDER_FEMALE == profile.getGender());
    }

    private int getSelectedGender() {
        // Male wins if both buttons were somehow checked. When neither is checked, the unknown
        // value is saved into the profile.
        return (mMaleRadioBtn.isChecked()) ? S3OProfile.GENDER_MALE :
                (mFemRadioBtn.isChecked()) ? S3OProfile.GENDER_FEMALE : S3OProfile.GENDER_UNKNOWN;
    }

    private void showBirthday(S3OProfile profile) {

        final Calendar dateOfBirth = profile.getDateOfBirth();

        // A missing date clears the field and leaves mBirthDate as it was.
        if (dateOfBirth == null) {
            mBirthdayInput.setText(null);
        } else {
            mBirthdayInput.setText(FormUtils.formatDate(dateOfBirth));
            mBirthDate = dateOfBirth;
        }
        // Making the field not focusable stops the keyboard from opening, so a date can only come
        // from the picker.
        mBirthdayInput.setFocusable(false);
        mBirthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the date read from the profile when this listener was set
                // up, not at a date picked since then.
                showDatePickerDialog(dateOfBirth);

            }
        });
    }

    private void showDatePickerDialog(@Nullable Calendar date) {
        // With no date, the picker opens at today's date.
        if (date == null) {
            date = Calendar.getInstance();
        }
        DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerListener(),
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }


    /**
     * Stores the picked date as the birth date and shows it in the birthday input.
     */
    private class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // getInstance starts from the current moment, and set replaces only year, month and
            // day, so the time of day stays as now. The month is zero-based both in the picker and
            // in Calendar, so it passes through unchanged.
            Calendar date = Calendar.getInstance();
            date.set(year, monthOfYear, dayOfMonth);
            mBirthDate = date;
            mBirthdayInput.setText(FormUtils.formatDate(date));
        }
    }

    @Override
    public void onClick(View v) {
        // There are three cases. An anonymous account, or no configuration yet, goes to login. A
        // signed-in account without a Samsung login goes to that login screen. Only a fully
        // logged-in user reaches the switch.
        if (mConfig != null && !mConfig.getAccount().anonymous) {
            if (!PrefUtils.hasS3OLoggedIn(ContestActivity.this)) {
                // The request code is the one that BaseGLFragment defines for the Samsung login
                // flow.
                S3OSamsungActivity.launch(ContestActivity.this, BaseGLFragment.RC_S3O_SAMSUNG);
            } else {
                switch (v.getId()) {
                    case R.id.upload_image_icon:
                    case R.id.contest_upload_instructions_1:
                    case R.id.contest_upload_instructions_2:
                        choosePhoto();
                        break;
                    case R.id.contest_submit:
                        // Offline taps show a toast without validating, so no field errors are
                        // shown for a request that could not be sent anyway.
                        if (NetworkChecking.noInternet(this)) {
                            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
                        } else {
                            validateInputs();
                        }
                        break;
                }
            }
        } else {
            mAccountManager.addLoginAccount(this, ContestActivity.this, null);
        }
    }

    private void choosePhoto() {
        // Picking a photo needs write access to external storage. Without it, the permission is
        // requested and the picker opens from onRequestPermissionsResult.
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            PictureDialog.createInstance(mConfig, CROP_DIMENSIONS).show(getFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denial shows the alert that leads to the permission settings; no picker opens.
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    PictureDialog.createInstance(mConfig, CROP_DIMENSIONS).show(getFragmentManager(), "dialog");
                } else {
                    PermissionUtil.showPermissionSettingAlert(this, permissions, false);
                }

                break;

            default:
                break;
        }
    }

    private void validateInputs() {
        // All three checks run even after one fails, so the user sees every error at once and not
        // one per tap.
        boolean cancel = false;

        if (!validateEntry()) {
            cancel = true;
        }

        if (!mCheckbox1.isChecked()) {
            cancel = true;
            mAgreeText.setError(getString(R.string.contest_terms_checkbox_error));
        }

        final int count = mVisibleProfileFields.size();
        // The list is copied into an array because FormUtils.validateInputs takes an array of text
        // views; an empty list gives an empty array.
        final TextView[] fields = mVisibleProfileFields.toArray(new EditText[count]);
        if (!FormUtils.validateInputs(fields)) {
            cancel = true;
        }

        if (!cancel) {
            mContestSubmitDialog = new ConfirmationDialog.Builder(this)
                    .setLayout(R.layout.dialog_contest_confirmation)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The network is checked again here, because the connection may drop
                            // while the dialog is open. Offline, the dialog stays open so the user
                            // can retry.
                            if (NetworkChecking.noInternet(ContestActivity.this)) {
                                Toast.makeText(ContestActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
                            } else {
                                // The dialog is closed before the request starts, so the progress
                                // dialog shown by submitContest is not stacked under it.
                                dialog.dismiss();
                                submitContest();
                            }
                        }
                    })
                    .build();

            mContestSubmitDialog.show();
        }
    }

    private boolean validateEntry() {
        boolean validResult = true;

        // Requires mContest to be loaded; the submission type decides whether the image or the
        // caption is checked.
        switch (mContest.getSubmissionType()) {
            case "photo_upload":
                // An image counts as present only while the view holds a drawable; the close
                // button clears it again.
                if (mUploadedImage == null || mUploadedImage.getDrawable() == null) {
                    Toast.makeText(ContestActivity.this, R.string.contest_image_upload_error, Toast.LENGTH_LONG).show();
                    validResult = false;
                    break;
                }
                break;
            case "photo_caption":
            case "text_submission":
                // The empty-caption check runs first, so an empty caption reports the not-empty
                // error and not the length error.
                if (!FormUtils.validateInputs(mCaptionInput)) {
                    validResult = false;
                    break;
                }

                int maxCaptionLength = mContest.getCharacterLimit();
                int actualCaptionLength = mCaptionInput.getText().length();
                // For example, with a limit of 250 a 250-character caption passes and a
                // 251-character caption gets the error, formatted with 250.
                if (actualCaptionLength > maxCaptionLength) {
                    mCaptionInput.setError(MessageFormat.format(getString(R.string.contest_caption_error), maxCaptionLength));
                    validResult = false;
                    break;
                }
                break;
        }

        return validResult;
    }

    private class ContestLoaderCallbacks extends RequestLoader.Callbacks<Contest> {
        /**
         * This is a copy of the configuration that was passed in when the loader was set up; it is
         * the one handed to the ContestLoader.
         */
        private final GLConfiguration mConfig;

        public ContestLoaderCallbacks(final GLConfiguration config) {
            mConfig = config;
        }

        @Override
        public RequestLoader<Contest> onCreateLoader(final int id, final Bundle args) {
            return new ContestLoader(ContestActivity.this, mConfig, args);
        }

        @Override
        public void onLoadSuccess(final RequestLoader<Contest> loader, final Contest contest) {
            Log.d(TAG, "Contests loaded.");

            // mContest must be assigned before setupContest runs, because setupContest reads the
            // field as well as its parameter.
            mContest = contest;
            setupContest(contest);
        }

        @Override
        public void onLoadError(final RequestLoader<Contest> loader, final Exception error) {
            Log.d(TAG, "Failed to load contest.");
            Toast.makeText(ContestActivity.this, R.string.contest_availability_error, Toast.LENGTH_LONG).show();

            // The toast appears first. maybeThankYou then decides from the HTTP status whether to
            // close or to show the thank-you screen.
            maybeThankYou(loader.getNetworkResponse());
        }
    }

    private void setUpMainTextWebView(String mainText) {
        WebView mainTextWebView = (WebView) findViewById(R.id.contest_main_text);

        // The contest text is wrapped in a page that loads the bundled Roboto Light font from the
        // app assets and justifies the body text.
        String setFontTag = "<html><head><style type=\"text/css\">@font-face {font-family: robotoLight;" +
                "src: url(\"file:///android_asset/fonts/Roboto-Light.ttf\")}" +
                "body {font-family: robotoLight;" +
                "font-size: medium;" +
                "text-align: justify;" +
                "}" +
                "</style></head>" +
                "<body>";

        String setFontCloseTag = "</body></html>";

        String mainTextString = setFontTag + mainText + setFontCloseTag;

        mainTextWebView.getSettings().setDefaultFontSize(14);
        // With a null base URL the text is loaded as a data page; the font file is still reached
        // through its own asset URL.
        mainTextWebView.loadDataWithBaseURL(null, mainTextString, "text/html", "UTF-8", null);
        mainTextWebView.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            // Returning true consumes the long press, so the
                                            // WebView does not start its text selection; the next
                                            // line also turns off the vibration for it.
                                            return true;
                                        }
                                    }
        );
        mainTextWebView.setHapticFeedbackEnabled(false);
    }

    private void setupReadMore() {
        // The read-more label shows or hides along with the expand button of the expandable text.
        readMoreBtn.setVisibility(imageButton.getVisibility());

        readMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the action of the next tap: read less once expanded, read more
                // once collapsed.
                readMoreBtn.setText(mExpanded ? R.string.privilege_read_more : R.string.privilege_read_less);
                mExpanded = !mExpanded;
                // The real expand or collapse is left to the expand button's own click handling.
                imageButton.callOnClick();
            }
        });
    }
}
