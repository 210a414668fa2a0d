/*
 * Shows and edits the signed-in user's profile. loadLayout finds the views and fills the education
 * list from a fixed label-to-code map. It fills the job list from a JSON array kept in shared
 * preferences. loadData then copies the stored UserClient into the fields and keeps it as
 * initUser. fetchData reads a fresh stored copy and overlays the current field values, so
 * hasChange can compare the two. Back, the save button and log-off all finish through
 * onBackPressed, where isBackManually decides whether unsaved edits raise a save prompt.
 */
package com.bridenia.View.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.JobType;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilPersianNormalize;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UserProfileActivity extends BaseActivity{


    private static final String TAG = "UserProfileActivity";
    private TextView header_text;
    private TextInputEditText alias_val;
    private TextInputEditText city_val;
    private AutoCompleteTextView jobDropdown;
    private AutoCompleteTextView eduDropdown;
    private TextInputEditText year_val;
    private RadioButton maleRd;
    private RadioButton femaleRd;
    private RadioButton singleRd;
    private RadioButton marriedRd;
    /**
     * Snapshot of the profile as last loaded or saved; hasChange compares the form against it, and
     * saveChanges replaces it so a second save check finds nothing new.
     */
    private UserClient initUser;
    /**
     * Maps each job name to its id; stays null when the preferences hold no "jobs" entry, and a
     * repeated name keeps only the last id.
     */
    private HashMap<String, Integer> jobIds;
    /**
     * Keys must match the eduList labels in loadLayout exactly, because fetchData looks the
     * selected label up here and loadData searches the values to go from a stored code back to a
     * label.
     */
    private final HashMap<String, String> eduGrades = new HashMap<String, String>() {{
        put("فاقد مدرک تحصیلی", "NoEducation");
        put("دوره ابتدایی", "ElementarySchool");
        put("دوره متوسطه (سیکل)", "HighSchool");
        put("دیپلم", "DiplomaDegree");
        put("کاردانی", "TechnicianDegree");
        put("کارشناسی", "BachelorDegree");
        put("کارشناسی ارشد", "MasterDegree");
        put("دکترای تخصصی", "DoctoralDegree");
        put("پزشکی", "MedicineDoctor");
        put("حوزوی", "Hozavi");
    }};
    /**
     * One-shot flag: when true, the next onBackPressed skips the unsaved-changes prompt and clears
     * the flag again.
     */
    boolean isBackManually = false;
    /**
     * Kept in a field so the dialog's own button handlers can dismiss it before leaving.
     */
    AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle("اطلاعات حساب کاربر");
        // The layout must be set before loadLayout looks up views, and loadLayout must run before
        // loadData, which fills those views and reads jobIds.
        setContentView(R.layout.activity_user_profile);
        loadLayout();
        loadData();
        ActionLogRO.AddOpenPageLog(Constant.TargetIdUserProfile, "حساب کاربری");
    }
    @Override
    public void onBackPressed() {
        // With edits pending, both dialog answers leave the screen; only "yes" saves first.
        // Calling super directly bypasses this override, so the prompt cannot reopen.
        if (!isBackManually && hasChange()){
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                    .setTitle("ذخیره سازی تغییرات")
                    .setMessage("آیا مایل هستید تغییرات اطلاعات پروفایل شما ذخیره شوند؟")
                    .setPositiveButton("بله", (dialog, which) -> {
                        saveChanges();
                        alert.dismiss();
                        super.onBackPressed();
                    })
                    .setNegativeButton("خیر", (dialog, which) -> {
                        alert.dismiss();
                        super.onBackPressed();
                    });
            alert = builder.show();
        }
        else {
            // Reset so that a later plain back press is checked for changes again.
            isBackManually = false;
            super.onBackPressed();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Plays the slide-out transition only when the activity is really closing, not when it is
        // merely paused.
        if (isFinishing()) overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
    private void loadLayout(){

        header_text = findViewById(R.id.user_header_title);
        alias_val = findViewById(R.id.user_name_val);
        city_val = findViewById(R.id.user_city_val);
        maleRd = findViewById(R.id.rd_male);
        femaleRd = findViewById(R.id.rd_female);
        singleRd = findViewById(R.id.rd_single);
        marriedRd = findViewById(R.id.rd_married);
        TextInputLayout year_layout = findViewById(R.id.user_year);
        year_val = findViewById(R.id.user_year_val);
        year_val.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = UtilPersianNormalize.convertEnglishDigit(s.toString());
                // Accepts exactly four digits starting with 12 or 13, so 1200 through 1399 after
                // Persian digits are converted; for example "1375" passes and "1450" shows the
                // error.
                if (!input.matches("1[23]\\d{2}")) {
                    year_layout.setError(UtilPersianNormalize.convertPersianDigit("عدد وارد شده برای سال تولد صحیح نیست."));
                } else {
                    year_layout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final Button saveButton = findViewById(R.id.user_save_btn);
        saveButton.setOnClickListener(v -> {
            // The flag is set before calling onBackPressed so that leaving after the save, or with
            // nothing to save, never shows the prompt.
            if (hasChange()){
                saveChanges();
            }
            isBackManually = true;
            onBackPressed();
        });

        Button exitAccountButton = findViewById(R.id.user_logout_btn);
        exitAccountButton.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("خروج از حساب کاربری")
                    .setMessage("با خروج از حساب کاربری دسترسی شما به محتوای این برنامه قطع می‌شود. آیا می‌خواهید ادامه دهید؟")
                    .setPositiveButton("بله", (dialog, which) -> logoff())
                    .setNegativeButton("خیر", null).show();
        });

        // These labels are the keys of eduGrades, in display order.
        String[] eduList = new String[]{
                "فاقد مدرک تحصیلی",
                "دوره ابتدایی",
                "دوره متوسطه (سیکل)",
                "دیپلم",
                "کاردانی",
                "کارشناسی",
                "کارشناسی ارشد",
                "دکترای تخصصی",
                "پزشکی",
                "حوزوی"};
        ArrayAdapter<String> eduAdapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item, eduList);

        eduDropdown = findViewById(R.id.user_edu_sel);
        // With a threshold of 1, typing a single character starts filtering the list.
        eduDropdown.setThreshold(1);
        eduDropdown.setAdapter(eduAdapter);

        // When the field already holds a choice, the filter is cleared so the full list appears
        // instead of only entries matching that choice.
        eduDropdown.setOnFocusChangeListener((view, b) -> {
            if (!eduDropdown.getText().toString().equals(""))
                eduAdapter.getFilter().filter(null);
            eduDropdown.showDropDown();
        });
        eduDropdown.setOnTouchListener((view, motionEvent) -> {
            if (!eduDropdown.getText().toString().equals(""))
                eduAdapter.getFilter().filter(null);
            // Returning false lets the view's normal touch handling continue, so focus and
            // selection still work.
            return false;
        });

        SetNotEditableTextView(eduDropdown);

        SharedPreferences preferences = getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE);

        if (preferences.contains("jobs")){

            Gson gson = new Gson();

            // The stored JSON is parsed into JobType objects; the names feed the dropdown and the
            // name-to-id pairs feed jobIds.
            JobType[] jobsClient = gson.fromJson(preferences.getString("jobs", "[]"), JobType[].class);

            String[] jobs = new String[jobsClient.length];
            jobIds = new HashMap<>();
            for (int i = 0; i < jobsClient.length; i++){
                jobs[i] = jobsClient[i].getJobTypeName();
                jobIds.put(jobsClient[i].getJobTypeName(), jobsClient[i].getJobTypeId());
            }
            ArrayAdapter<String> jobsAdapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item, jobs);

            jobDropdown = findViewById(R.id.user_job_sel);
            jobDropdown.setThreshold(1);
            jobDropdown.setAdapter(jobsAdapter);

            // An empty job array has nothing to drop down, so the popup is shown only when at
            // least one job exists.
            jobDropdown.setOnFocusChangeListener((view, b) -> {
                if (jobs.length > 0){
                    if (!jobDropdown.getText().toString().equals(""))
                        jobsAdapter.getFilter().filter(null);
                    jobDropdown.showDropDown();
                }
            });
            jobDropdown.setOnTouchListener((view, motionEvent) -> {
                if (jobs.length > 0 && !jobDropdown.getText().toString().equals(""))
                    jobsAdapter.getFilter().filter(null);
                return false;
            });

            SetNotEditableTextView(jobDropdown);
        }
    }
    private void logoff(){
        // Data is synced before the local user and its logs are cleared below.
        UtilMedia.syncData(UserProfileActivity.this);

        isBackManually = true;
        SharedPreferences preferences = getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // The user is replaced with an empty JSON object, and the sign-up and pending-upload flags
        // are reset.
        preferencesEditor.putString("user", "{}");
        preferencesEditor.putBoolean("hasSignedUp", false);
        preferencesEditor.putBoolean("changeUserData", false);
        preferencesEditor.apply();

        // Both tables are cleared in one transaction, and try-with-resources closes the Realm
        // instance; any failure is logged and reported rather than stopping the log-off.
        try (Realm realm = Realm.getDefaultInstance()){
            realm.beginTransaction();
            realm.where(ActionLogRO.class).findAll().deleteAllFromRealm();
            realm.where(TrackListRO.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        }
        catch (Exception e){
            Log.e(TAG, "exitAccountButton.setOnClickListener: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // isBackManually is already true here, so this closes the screen without the
        // unsaved-changes prompt.
        onBackPressed();
    }
    private void loadData(){
        try {
            initUser = UserClient.getUserClient(this);
            if (initUser != null){
                // The title prefix comes from Boolean.TRUE.equals, so a null gender gets the same
                // prefix as false.
                if (initUser.getAliasName() != null && initUser.getAliasName().length() > 0)
                    header_text.setText((Boolean.TRUE.equals(initUser.getMale()) ? "آقای " : "خانم ") + initUser.getAliasName() + " (" + initUser.getPhoneNumber() + ")" );
                else
                    header_text.setText("کاربر محترم با شماره همراه " + initUser.getPhoneNumber());
                header_text.setTypeface(header_text.getTypeface(), Typeface.BOLD);
                alias_val.setText(initUser.getAliasName());
                city_val.setText(initUser.getCity());
                // Only years strictly between 1200 and 1400 are shown; other stored values leave
                // the field empty.
                if (initUser.getBirthYear() != null && initUser.getBirthYear() > 1200  && initUser.getBirthYear() < 1400)
                    year_val.setText(initUser.getBirthYear().toString());
                // A null value counts as false, so female and single are checked by default.
                if (initUser.getMale() != null && initUser.getMale())
                    maleRd.setChecked(true);
                else
                    femaleRd.setChecked(true);
                if (initUser.getMarried() != null && initUser.getMarried())
                    marriedRd.setChecked(true);
                else
                    singleRd.setChecked(true);
                // Searches the map by value to find the label whose code equals the stored degree.
                if (initUser.getEducationalDegree() != null)
                    for (Map.Entry<String, String > entry: eduGrades.entrySet()){
                        if (entry.getValue().equals(initUser.getEducationalDegree()))
                            eduDropdown.setText(entry.getKey());
                    }
                if (initUser.getJobTypeId() != null && jobIds != null)
                    for (Map.Entry<String, Integer> entry: jobIds.entrySet()){
                        if (entry.getValue().equals(initUser.getJobTypeId()))
                            jobDropdown.setText(entry.getKey());
                    }
            }
        }
        catch (Exception e){
            Log.e(TAG, "loadData: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }
    /**
     * Starts from the stored profile rather than initUser, so initUser stays unchanged while the
     * form's values are applied to the copy.
     */
    private UserClient fetchData(){
        UserClient fetchUser = UserClient.getUserClient(this);
        if (fetchUser != null){
            fetchUser.setAliasName(Objects.requireNonNull(alias_val.getText()).toString());
            fetchUser.setCity(Objects.requireNonNull(city_val.getText()).toString());
            String year = Objects.requireNonNull(year_val.getText()).toString();
            // An invalid year leaves the stored birth year as it was instead of clearing it.
            if (UtilPersianNormalize.convertEnglishDigit(year).matches("1[23]\\d{2}"))
                fetchUser.setBirthYear(Integer.parseInt(year));
            fetchUser.setIsMale(maleRd.isChecked());
            fetchUser.setMarried(marriedRd.isChecked());
            String edu = eduDropdown.getText().toString();
            // Text that is not one of the known labels leaves the stored degree untouched.
            if (eduGrades.containsKey(edu)){
                fetchUser.setEducationalDegree(eduGrades.get(edu));
            }
            // the job dropdown only exists when a job list has been stored
            String job = jobDropdown != null ? jobDropdown.getText().toString() : "";
            if (jobIds != null && jobIds.containsKey(job)){
                if (jobIds.get(job) != null)
                    fetchUser.setJobTypeId(jobIds.get(job));
            }
        }
        return fetchUser;
    }
    /**
     * With no loaded profile this always reports a change; otherwise the result depends on
     * UserClient.isEqual between the snapshot and the freshly built copy.
     */
    public boolean hasChange(){
        UserClient fetchUser = this.fetchData();
        return initUser == null || !initUser.isEqual(fetchUser, true);
    }
    public void saveChanges() {
        try {
            UserClient user = this.fetchData();
            if (user != null) {
                // The profile is saved locally first, so the local copy holds the edits whatever
                // the server replies.
                user.saveUserClient(this);
                this.initUser = user;
                ApiService client = new ApiService(this);
                client.sendUserProfile((isSuccessful, result) -> {
                    // A failed upload sets changeUserData in the preferences; log-off resets that
                    // flag to false.
                    if (!isSuccessful){
                        SharedPreferences preferences = getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putBoolean("changeUserData", true);
                        preferencesEditor.apply();
                    }
                }, user);
            }
            // This call runs even when no stored profile was found.
            MyFirebaseMessagingService.SendFcmToken(UserProfileActivity.this, null, null);
        }
        catch (Exception e){
            Log.e(TAG, "saveChanges: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    private static void SetNotEditableTextView(AutoCompleteTextView textView) {
        // Only the soft keyboard is suppressed; the field can still take focus and pick entries
        // from its dropdown.
        textView.setShowSoftInputOnFocus(false);
    }
    private static CharSequence inputFilter(CharSequence source, int start, int end, Spanned dest,
                                            int dstart, int dend) {
        // For a deletion, the source is empty and the text being removed is returned, so it stays
        // in place. For example, removing "ab" with dstart 0 and dend 2 returns "ab". Any
        // insertion returns an empty string, so every edit is refused.
        return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
    }
}
