/*
 * Lists the purchasable sales plans stored in Realm as colored cards, and shows the user's
 * remaining download credit and plan expiry from shared preferences. loadLayout binds the views
 * and calls updateCreditLayout, which rebuilds the plan cards and the credit panel. onResume and
 * pull-to-refresh fetch fresh credits through ApiService, save them with
 * UserClient.saveUserCredits, and then call updateCreditLayout again. Tapping a card checks the
 * user's profile, asks the server for a payment link for that plan and opens it.
 */
package com.bridenia.View.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.SalesPlanTypeRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilPersianNormalize;
import com.bridenia.View.activities.UserProfileActivity;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class SalesPlanListFragment extends Fragment {
    private static final String TAG = "SalesPlanListFragment";

    private LinearLayout options_layout;
    private TextView noCreditLbl;
    private TextView creditLbl1;
    private TextView creditLbl2;
    private ImageView giftBoxImg;
    private View creditLayout;
    /**
     * Pairs of card background and stroke colors. Plan cards cycle through them by position, so
     * the eighth plan reuses the first pair.
     */
    private String[][] colors = {
            {"#ffc780", "#FF6D00"},
            {"#ff9e80", "#BF360C"},
            {"#faaec8", "#C51162"},
            {"#88cec8", "#00796B"},
            {"#70cef9", "#0288D1"},
            {"#8c62fe", "#6200EA"},
            {"#7086fe", "#1A237E"},
    };

    public SalesPlanListFragment() {
        // Required empty public constructor
    }

    public static SalesPlanListFragment newInstance() {
        return new SalesPlanListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sales_plan_list, container, false);

        loadLayout(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //get user credit from server
        new ApiService(getContext()).getUserCredit((flag, response) -> {
            if (flag){
                //save data in shared preference
                UserClient.saveUserCredits(getContext(),response);

                //update credit layout, unless the user has left the screen meanwhile
                if (isAdded())
                    updateCreditLayout();
            }
        });
    }

    private void loadLayout(View view) {
        // loadLayout runs again on every pull-to-refresh, which re-finds the views, re-registers
        // this listener and rebuilds the plan cards.
        options_layout = view.findViewById(R.id.plans_list_layout);
        SwipeRefreshLayout swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_planList_layout);
        swipe_refresh_layout.setOnRefreshListener(() -> {
            // Re-running loadLayout on the current view resets the labels and rebuilds the plan
            // list from Realm before the new credits arrive.
            loadLayout(requireView());

                    //get user credit from server
            new ApiService(getContext()).getUserCredit((flag, response) -> {
                if (flag){
                    //save data in shared preference
                    UserClient.saveUserCredits(getContext(),response);

                    //update credit layout, unless the user has left the screen meanwhile
                    if (isAdded())
                        updateCreditLayout();
                }
            });
        });

        noCreditLbl = view.findViewById(R.id.no_credit_label);
        noCreditLbl.setTypeface(noCreditLbl.getTypeface(), Typeface.BOLD);
        giftBoxImg = view.findViewById(R.id.gift_box_img);
        // The no-credit image and label start visible; updateCreditLayout hides them only when a
        // valid plan is found.
        giftBoxImg.setVisibility(View.VISIBLE);
        noCreditLbl.setVisibility(View.VISIBLE);

        creditLbl1 = view.findViewById(R.id.credit_label);
        creditLbl1.setTypeface(creditLbl1.getTypeface(), Typeface.BOLD);
        creditLbl1.setShadowLayer(6, 3, 3, Color.parseColor("#FF9E80"));

        TextView creditLbl0 = view.findViewById(R.id.credit_label0);
        creditLbl0.setTypeface(creditLbl0.getTypeface(), Typeface.BOLD);

        creditLbl2 = view.findViewById(R.id.credit_label2);
        creditLbl2.setTypeface(creditLbl2.getTypeface(), Typeface.BOLD);

        TextView txtPlanHeader = view.findViewById(R.id.plan_declare_header);
        txtPlanHeader.setTypeface(txtPlanHeader.getTypeface(), Typeface.BOLD);

        creditLayout = view.findViewById(R.id.credit_layout);
        // This runs while onCreateView is still executing, when getView() is still null. So this
        // first call sets up the credit panel but adds no plan cards; the cards appear on later
        // calls from a successful credit fetch or a refresh.
        updateCreditLayout();

        AppCompatTextView lbl_plan_list_desc = view.findViewById(R.id.plan_list_desc);
        lbl_plan_list_desc.setTypeface(lbl_plan_list_desc.getTypeface(), Typeface.BOLD);

        // Stops the refresh spinner. loadLayout runs synchronously, so the spinner stops before
        // the credit request started by the refresh listener returns.
        swipe_refresh_layout.setRefreshing(false);
    }

    /**
     * Rebuilds the plan cards from Realm, then decides whether the credit panel is shown. An
     * exception while reading Realm or building cards is logged and reported to Crashlytics, and
     * the credit panel is still updated afterwards.
     */
    private void updateCreditLayout() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Plans are sorted by description descending, and by price ascending among equal
            // descriptions.
            RealmResults<SalesPlanTypeRO> salesPlanTypesRO = realm.where(SalesPlanTypeRO.class).
                    sort(new String[]{"description", "price"},
                            new Sort[]{Sort.DESCENDING, Sort.ASCENDING})
                    .findAll();

            // Clearing first keeps repeated calls from stacking duplicate cards.
            options_layout.removeAllViews();
            for (int i = 0; i < salesPlanTypesRO.size(); i++) {
                if (salesPlanTypesRO.get(i) != null) {
                    View view = getView();
                    if (view != null){
                        // i % colors.length picks the palette; with seven pairs, index 9 uses pair
                        // 2.
                        AddPlanItem(view, salesPlanTypesRO.get(i), colors[i%colors.length]);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "loadLayout", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        if (creditLayout != null) {
            //hide credit layout
            creditLayout.setVisibility(View.GONE);

            //get shared preference
            SharedPreferences preferences = requireContext().getSharedPreferences(Constant.PreferencesKey, Context.MODE_PRIVATE);
            //PlanLimit variable-> user remaining credits
            int planLimit = preferences.getInt("PlanLimit", 0);
            //PlanExpiration variable-> user sales plan expiration date
            long planExpiration = preferences.getLong("PlanExpiration", 0);
            //get current date time
            long a_day = new Date().getTime();

            // The panel shows only if the stored expiry is still in the future and the limit is
            // non-zero. Missing preferences default to 0, so a user with no stored plan sees the
            // no-credit view.
            if (planExpiration > a_day && planLimit != 0) {
                //user has valid plan
                //set no credit layout visibility to GONE
                giftBoxImg.setVisibility(View.GONE);
                noCreditLbl.setVisibility(View.GONE);

                //set remain credit value in first line text
                creditLbl1.setText(planLimit + "");

                // Splits the remaining milliseconds into whole days and leftover hours; 86,400,000
                // ms per day fits in an int before the long division. Example: 90,000,000 ms gives
                // 1 day and 1 hour, shown as 2 days, while 7,200,000 ms gives 0 days, shown as 2
                // hours.
                long spareTime = planExpiration - a_day;
                long diffInDays = spareTime / (1000 * 60 * 60 * 24);
                long diffInHours = (spareTime % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);

                // Integer division drops the partial day, so one is added to the day count. When
                // less than a day remains, the hour count is shown instead.
                if (diffInDays > 0) {
                    creditLbl2.setText("سخنرانی تا حدود " + (diffInDays + 1) + " روز دیگر");
                } else {
                    creditLbl2.setText("سخنرانی تا حدود " + diffInHours + " ساعت دیگر");
                }

                //set credit layout visibility to VISIBLE
                creditLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates one plan card into options_layout and colors it with the given background and
     * stroke pair. It fills in the name, usage description and formatted price, then attaches the
     * purchase click handler. view is the fragment root, and options_layout is looked up again
     * from it.
     */
    private void AddPlanItem(View view, SalesPlanTypeRO salesPlan, String[] colors) {
        LayoutInflater inflater = (LayoutInflater) view.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options_layout = view.findViewById(R.id.plans_list_layout);
        // A null plan or a missing inflater service skips the card without any message.
        if (salesPlan == null || inflater == null) return;
        View current = inflater.inflate(R.layout.layout_sales_plan_item, options_layout, false);
        //style the card element
        MaterialCardView card = current.findViewById(R.id.card_media_item);
        card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(colors[0])));
        card.setStrokeColor(ColorStateList.valueOf(Color.parseColor(colors[1])));

        AppCompatTextView mainLable = current.findViewById(R.id.main_label);
        mainLable.setText(salesPlan.getSalesPlanTypeName());
        mainLable.setTypeface(mainLable.getTypeface(), Typeface.BOLD);
        AppCompatTextView descLable = current.findViewById(R.id.desc_label);
        descLable.setText("اعتبار دانلود " + salesPlan.getUsageServicesCount() + " سخنرانی در طی " + salesPlan.getDurationByDays() + " روز از لحظه خرید");

        AppCompatTextView priceLable = current.findViewById(R.id.price_label);
        priceLable.setText(UtilPersianNormalize.normalizePriceWithThousandsSeparator(salesPlan.getPrice()));
        priceLable.setTypeface(priceLable.getTypeface(), Typeface.BOLD);


        // The plan id is captured now, so the click handler sends the id of the plan this card was
        // built for.
        int finalI = salesPlan.getId();
        current.setOnClickListener(v -> {
            // Purchasing requires the profile's required fields. Otherwise a snackbar offers a
            // shortcut to UserProfileActivity, and no request is made.
            if (!UtilMedia.isUserFillNecessaryInfo(getContext())) {
                Snackbar.make(view, "لطفاً ابتدا مشخصات الزامی حساب کاربری خود را پر کنید", Snackbar.LENGTH_LONG)
                        .setAction("باشه", v1 -> {
                            //navigate to user profile activity
                            startActivity(new Intent(getContext(), UserProfileActivity.class));
                        }).show();
                return;
            }

            // A non-cancelable progress dialog blocks further taps until the server replies. The
            // callback dismisses it first, whatever the outcome.
            ProgressDialog progressDoalog = new ProgressDialog(getContext());
            progressDoalog.setMessage("لطفاً چند لحظه تا ارتباط با درگاه بانکی صبر کنید...");
            progressDoalog.setCancelable(false);
            progressDoalog.setInverseBackgroundForced(false);
            progressDoalog.show();

            ApiService api = new ApiService(getContext());
            // Sends the request with a null middle argument and the plan id; the reply is expected
            // to carry a link field.
            api.sendSalesPlanRequest((success, resData) -> {
                progressDoalog.dismiss();
                // Only a successful reply that contains link opens it with ACTION_VIEW. Any other
                // reply shows an error snackbar and logs the raw response, or null, to
                // Crashlytics.
                if (success & resData != null && resData.has("link")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(resData.getString("link"))));

                    } catch (Exception ex) {
                        // A malformed link, or no app able to open it, is logged and reported
                        // instead of crashing the fragment.
                        Log.e(TAG, "sendSalesPlanRequest", ex);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                } else {
                    Snackbar.make(view, "خطا در برقراری ارتباط با درگاه بانکی", Snackbar.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().log("error in 'sendSalesPlanRequest' : " +
                            (resData != null ? resData.toString() : "null"));
                }
            }, null, finalI);
        });

        options_layout.addView(current);

    }
}
