/*
 * Runs a dialpad screen: a twelve-key grid and a delete key edit a number field, the call key
 * checks the text and hands it to CallLauncher, and a country picker writes a "+code" prefix. Two
 * text watchers react to each edit. The first matches a typed "+" or "00" prefix against
 * CountryData to show a flag and name. The second enables the options button and, past three
 * characters, starts a RateFetchTask that shows the rate in a popup. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, lets other components clear the field, toggle
 * the call button or start a call.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.ProgressView;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallLauncher;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

/**
 * Holds the view references found in onCreate, the preferences read by normalizeNumber, the last
 * error dialog built, and the suppressTextWatch flag that the country picker result and the first
 * text watcher share.
 */
public class XDialpadActivity extends BaseActivity {
    /**
     * The rate endpoint sits under the dialer service's base address, read at each request: the
     * service sets that address at start and again when the switch names another server.
     */
    private static String checkRateUrl() {
        return DialerService.baseUrl + "/api/checkRate.jsp";
    }
    private static Fragment fragment = null;
    /**
     * Static, so every instance sees it; onCreate replaces it each time, and onDestroy clears it
     * only while it still belongs to the instance being destroyed.
     */
    public static PopupWindow ratePopupWindow;
    /**
     * Shared the same way as the rate popup; the contact button toggles it, and optionsShowing
     * tracks that toggle.
     */
    public static PopupWindow optionsPopupWindow;
    NumberView dialedNumberView;
    ImageView callButton;
    /**
     * Used to perform delayed/asynch processing pertaining to this view
     */
    private Handler handler;
    private ImageView contactButton;
    private ImageView dialpadDeleteButton;
    private ImageView dialpadBackButton;
    private TextView sendImAction;
    private TextView addToContactAction;
    private TextView goToContactAction;
    /**
     * Displays the visual indicator when fetching current rate
     */
    ProgressView progressView;
    /**
     * Displays the current rate for number being dialed
     */
    TextView rateView;
    /**
     * Displays the string "cents/minute"
     */
    TextView centsPerMinView;
    /**
     * Set in onCreate from the application's private preferences; the rate lookup passes it to
     * normalizeNumber, which reads the user's country code from it.
     */
    public SharedPreferences preferences;
    ImageView countryFlagView;
    TextView countryNameView;
    /**
     * Holds the most recent dialog built through DialogProvider; each dismiss listener closes
     * whatever this field holds when it fires, which is its own dialog as long as no newer one has
     * replaced it.
     */
    Dialog dialog;
    private LinearLayout selectedCountryLayout;
    /**
     * Request code for CountrySelectionActivity; onActivityResult reads a country only when the
     * result carries this code.
     */
    private int countryRequestCode = 110;
    /**
     * True after the contact button has opened the options popup, so the next click dismisses it
     * instead; onResume sets it back to false.
     */
    private boolean optionsShowing;
    /**
     * Read once in onCreate and sent as the first parameter of every rate request.
     */
    private String userName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad);

        // Created on the main thread, so the runnables posted to it (popup dismissal, rate
        // display) run there.
        handler = new Handler();

        // Registered before any view lookup and paired with the unregister in onDestroy.
        mDialpadReceiver = new DialpadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mDialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        preferences = this.getApplicationContext().getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);

        LayoutInflater layoutInflater = LayoutInflater.from(XDialpadActivity.this);

        View popupView = layoutInflater.inflate(R.layout.popup_rate_window_layout, null);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 100 dp converted to pixels for the current screen density, so the popup keeps the same
        // physical height on every device.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ratePopupWindow = new PopupWindow(popupView, width, height);
        ratePopupWindow.setOutsideTouchable(true);
        ratePopupWindow.setTouchable(true);
        // A background drawable is set so that touches outside the popup can dismiss it together
        // with setOutsideTouchable.
        ratePopupWindow.setBackgroundDrawable(new BitmapDrawable());

        countryFlagView = findViewById(R.id.country_flag_imageview);
        countryNameView = findViewById(R.id.country_name_textview);


        // The options popup is 200 dp wide, converted to pixels, and as tall as its content.
        int widthOptions = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        int heightOptions = ViewGroup.LayoutParams.WRAP_CONTENT;
        View optionsView = layoutInflater.inflate(R.layout.popup_dialpad_options_layout, null);
        optionsPopupWindow = new PopupWindow(optionsView, widthOptions, heightOptions);
        optionsPopupWindow.setOutsideTouchable(true);
        optionsPopupWindow.setTouchable(true);
        optionsPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        // These rate views belong to the popup's layout, not the activity's, so they are looked up
        // on popupView.
        rateView = popupView.findViewById(R.id.rate);
        centsPerMinView = popupView.findViewById(R.id.cents_per_min);
        progressView = popupView.findViewById(R.id.progressBar);

        dialedNumberView = (NumberView) findViewById(R.id.dialedNumber);

        dialedNumberView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Matches "+" followed by one to three digits (lengths 2 to 4); for "+44" the code
                // "44" is looked up. Text matching neither prefix rule clears suppressTextWatch,
                // so the "+code" written by onActivityResult while the flag is set skips the
                // lookup and resets the flag in the same change.
                if (s.toString().startsWith("+") && (s.length() > 1) && (s.length() < 5)
                        && !suppressTextWatch) {
                    String code = s.toString().substring(1);
                    Country country = CountryData.countriesByDialCode.get(code);
                    if (country != null) {
                        countryFlagView.setImageResource(country.flagResId);
                        countryFlagView.setVisibility(View.VISIBLE);
                        countryNameView.setText(country.name);
                    }
                } else if (s.toString().startsWith("00") && (s.length() > 2) && (s.length() < 6)
                        && !suppressTextWatch) {
                    // The "00" form allows one more character for its two-digit prefix, so "0044"
                    // also gives code "44". An unknown code leaves the flag and name as they were.
                    String code = s.toString().substring(2);
                    Country country = CountryData.countriesByDialCode.get(code);
                    if (country != null) {
                        countryFlagView.setImageResource(country.flagResId);
                        countryFlagView.setVisibility(View.VISIBLE);
                        countryNameView.setText(country.name);
                    }
                } else suppressTextWatch = false;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        userName = UserSession.getUserName();

        // Initiate buttons click handling
        TableLayout rl = (TableLayout) findViewById(R.id.tableLayout);

        // The counter walks the grid row by row, left to right, so the n-th cell gets the n-th
        // keypad label (1 to 9, then *, 0, #); cells past the twelfth keep their layout text but
        // still get listeners.
        int counter = 1;
        for (int i = 0; i < rl.getChildCount(); i++) {
            TableRow row = (TableRow) rl.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {

                View childlayout = row.getChildAt(j);

                TextView numText = (TextView) childlayout.findViewById(R.id.textNumber);
                TextView letText = (TextView) childlayout.findViewById(R.id.textLetter);

                switch (counter) {
                    case 1:
                        numText.setText("1");
                        letText.setText(getString(R.string.sixSpace));
                        break;
                    case 2:
                        numText.setText("2");
                        letText.setText("ABC");
                        break;
                    case 3:
                        numText.setText("3");
                        letText.setText("DEF ");
                        break;
                    case 4:
                        numText.setText("4");
                        letText.setText("GHI ");
                        break;
                    case 5:
                        numText.setText("5");
                        letText.setText("JKL");
                        break;
                    case 6:
                        numText.setText("6");
                        letText.setText("MNO ");
                        break;
                    case 7:
                        numText.setText("7");
                        letText.setText("PQRS");
                        break;
                    case 8:
                        numText.setText("8");
                        letText.setText("TUV");
                        break;
                    case 9:
                        numText.setText("9");
                        letText.setText("WXYZ");
                        break;
                    case 10:
                        numText.setText("*");
                        letText.setText("");
                        break;
                    case 11:
                        numText.setText("0");
                        letText.setText("+");
                        break;
                    case 12:
                        numText.setText("#");
                        letText.setText("");
                        break;
                    default:
                        break;
                }
                // The handler reads the label back from the tapped cell, so the text set in the
                // switch above is exactly what gets inserted.
                childlayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView digit = (TextView) v.findViewById(R.id.textNumber);
                        if (digit != null) {
                            appendDigit(digit.getText().toString());
                            dialedNumberView.requestFocus();
                        }
                    }
                });

                // A long press inserts the same label, except that "0" becomes "+", the sign
                // printed under it; returning true consumes the press, so no click follows.
                childlayout.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        TextView digit = (TextView) v.findViewById(R.id.textNumber);
                        if (digit != null) {
                            String t = digit.getText().toString();

                            if (t.equals("0"))
                                t = "+";
                            appendDigit(t);
                            dialedNumberView.requestFocus();
                        }
                        return true;
                    }
                });

                counter++;
            }
        }


        selectedCountryLayout = findViewById(R.id.ll_selected_country);
        selectedCountryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(XDialpadActivity.this, CountrySelectionActivity.class);
                // The chosen country comes back through onActivityResult under this request code.
                startActivityForResult(intent, countryRequestCode);
            }
        });

        dialpadDeleteButton = (ImageView) findViewById(R.id.bDialPadBack);

        dialpadDeleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Emptying the field runs the second watcher's empty branch, which disables the
                // options button, hides the rate popup and resets the country display.
                setDialedNumber("");
                return true;
            }
        });
        dialpadDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the selected span, or one character when nothing is selected; see
                // deleteDigit.
                deleteDigit();
            }
        });


        callButton = (ImageView) findViewById(R.id.imageButtonCall);
        callButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = dialedNumberView.getText().toString();
                // An empty field places no call. It recalls the last dialed number into the field
                // so that a second press calls it, or shows an error dialog when there is none.
                if (TextUtils.isEmpty(number)) {
                    String lastNumber = DataHelper.getInstance(XDialpadActivity.this).getLastDialedNumber();
                    if (lastNumber.length() != 0) {
                        setDialedNumber(lastNumber);
                    } else {
                        String title = getString(R.string.numberNotFound);
                        String message = getString(R.string.notLastDialedNumber);
                        dialog = null;
                        DialogProvider.DialogBuilder builder =
                                DialogProvider.builder(XDialpadActivity.this);
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.title = title;
                        builder.message = message;
                        builder.leftClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        };

                        dialog = builder.build();
                        dialog.show();
                    }
                    return;
                }
                try {
                    // Valid means the text does not start with "#", a "*" code ends with "#", the
                    // length is 3 to 15, and "#" appears only as the last character. "*123#"
                    // passes; "12#3" fails because its first "#" is at index 2, not 3; "*12" fails
                    // for lack of a closing "#"; "12" fails on length.
                    boolean numberValid = (!number.startsWith("#") &&
                            ((!number.startsWith("*")) || number.endsWith("#")) &&
                            (number.length() >= 3) && (number.length() <= 15)) && ((!number.contains
                            ("#")) || (number.indexOf
                            ('#') == number.length() - 1));

                    if (numberValid) {
                        if (number.length() > 22) {
                            String message = getString(R.string.dialed_number_too_long);
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    XDialpadActivity.this);
                            builder.setMessage(message);
                            builder.getContext();
                            final AlertDialog dialog = builder.create();
                            Log.d("RateFragment", "Showing alert dialog: " + message);
                            dialog.show();
                            return;
                        }
                        if (number.length() == 0) {
                            String lastNumber = DataHelper.getInstance(XDialpadActivity.this).getLastDialedNumber();
                            if (lastNumber.length() != 0) {
                                setDialedNumber(lastNumber);
                            }
                            return;
                        }

                        // The field text goes to CallLauncher as typed; the normalization used for
                        // rate lookups is not applied here.
                        CallLauncher.startCall(XDialpadActivity.this, number, true);
                    } else {
                        String title = getString(R.string.invalidNumber);
                        String message = getString(R.string.makeSureNumberIsCorrect);
                        dialog = null;
                        DialogProvider.DialogBuilder builder =
                                DialogProvider.builder(XDialpadActivity.this);
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.title = title;
                        builder.message = message;
                        builder.leftClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                dialog.dismiss();

                            }
                        };

                        dialog = builder.build();
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception thrown while checking or launching shows the same
                    // invalid-number dialog as a failed check.
                    String title = getString(R.string.invalidNumber);
                    String message = getString(R.string.makeSureNumberIsCorrect);
                    dialog = null;
                    DialogProvider.DialogBuilder builder =
                            DialogProvider.builder(XDialpadActivity.this);
                    builder.type = DialogProvider.DialogType.ERROR;
                    builder.title = title;
                    builder.message = message;
                    builder.leftClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    };

                    dialog = builder.build();
                    dialog.show();
                }
            }
        });
        dialpadBackButton = (ImageView) findViewById(R.id.dialpad_back);
        dialpadBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contactButton = (ImageView) findViewById(R.id.buttonContact);
        // Stays disabled until the field holds text; the second watcher sets it on every edit.
        contactButton.setEnabled(false);
        contactButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!optionsShowing) {
                    // The popup is placed by screen coordinates: its top-left corner goes at the
                    // contact button's right edge and top, both from getViewRect.
                    optionsPopupWindow.showAtLocation(dialedNumberView, Gravity.TOP | Gravity.LEFT,
                            getViewRect(contactButton).right,
                            getViewRect(contactButton).top);
                    optionsShowing = true;
                } else {
                    optionsPopupWindow.dismiss();
                    optionsShowing = false;
                }
            }
        });
        contactButton.setOnLongClickListener(null);

        dialedNumberView.requestFocus();
        dialedNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    dialedNumberView.getText();
                    reset();
                    // A rate is fetched only when the field has more than three characters. Each
                    // such edit starts a new task with the number passed through normalizeNumber,
                    // so "0044 20" is sent as "4420".
                    if (s.length() > 0) {
                        contactButton.setEnabled(true);
                        if (s.length() > 3) {
                            // Fetch the rate for this number in another thread
                            new RateFetchTask().execute(userName, normalizeNumber(preferences, s.toString()));
                        }
                    } else {
                        // An empty field returns the screen to its idle state: options disabled,
                        // rate popup gone, and the country display back to its prompt.
                        contactButton.setEnabled(false);
                        if (ratePopupWindow != null) ratePopupWindow.dismiss();
                        countryFlagView.setVisibility(View.GONE);
                        countryNameView.setText(getString(R.string.pick_a_country));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });


        // Starting with an empty text runs both watchers, so the first screen matches a cleared
        // field.
        setDialedNumber("");

        addToContactAction = (TextView) optionsView.findViewById(R.id.add_to_contact_action);
        addToContactAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialedNumberView.getText().length() > 0) {
                    String numberDialed = dialedNumberView
                            .getText().toString();
                    // Opens the system's new-contact editor with the dialed text pre-filled as the
                    // phone number; nothing happens while the field is empty.
                    Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, numberDialed);
                    startActivity(addContactIntent);
                }
            }
        });
        goToContactAction = (TextView) optionsView.findViewById(R.id.go_to_contact_action);
        goToContactAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only writes the dialed text to the app log.
                AppLog.log(dialedNumberView.getText().toString()
                        + " functionality is not clearLock.");
            }
        });
        sendImAction = (TextView) optionsView.findViewById(R.id.send_im_action);
        sendImAction.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String enterredNumber = dialedNumberView.getText().toString();

                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                // The user's own country code supplies both the prefix given to NumberFormatter
                // and the region that libphonenumber parses with.
                String regionCode = phoneNumberUtil.getRegionCodeForCountryCode(UserSession.getCountryCode());

                try {
                    String actualNumber = NumberFormatter.formatWithCountryCode(enterredNumber,
                            UserSession.getCountryCode());

                    // The leading "+" makes the parser read the number as international, not as
                    // local to the region.
                    actualNumber = "+" + actualNumber;
                    PhoneNumber phoneNumber = phoneNumberUtil.parse(actualNumber, regionCode);

                    // Only a number that libphonenumber judges valid becomes an IM request. Its
                    // digits alone, e.g. "+44 20" to "4420", are the key for the stored IM id,
                    // which is broadcast under "startims".
                    if (phoneNumberUtil.isValidNumber(phoneNumber)) {

                        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        actualNumber = actualNumber.replaceAll("\\D", "");
                        i.putExtra("startims",
                                DataHelper.getInstance(XDialpadActivity.this).getImId(
                                        actualNumber));
                        LocalBroadcastManager.getInstance(XDialpadActivity.this).sendBroadcast(i);

                    } else {
                        String title = getString(R.string.invalidNumber);
                        String message = getString(R.string.makeSureNumberIsCorrectIM);
                        dialog = null;
                        DialogProvider.DialogBuilder builder =
                                DialogProvider.builder(XDialpadActivity.this);
                        builder.type = DialogProvider.DialogType.ERROR;
                        builder.title = title;
                        builder.message = message;
                        builder.leftClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                dialog.dismiss();

                            }
                        };

                        dialog = builder.build();
                        dialog.show();
                    }
                } catch (Exception e) {
                    // A parse failure ends here and shows the same IM error as an invalid number.
                    e.printStackTrace();
                    String title = getString(R.string.invalidNumber);
                    String message = getString(R.string.makeSureNumberIsCorrectIM);
                    dialog = null;
                    DialogProvider.DialogBuilder builder =
                            DialogProvider.builder(XDialpadActivity.this);
                    builder.type = DialogProvider.DialogType.ERROR;
                    builder.title = title;
                    builder.message = message;
                    builder.leftClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                            dialog.dismiss();

                        }
                    };

                    dialog = builder.build();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDialpadReceiver);
        // Clears the shared popup only when its content was built with this activity, so
        // destroying an older instance leaves popups that a newer one owns in place.
        if (ratePopupWindow != null && ratePopupWindow.getContentView().getContext() == this) {
            ratePopupWindow.dismiss();
            ratePopupWindow = null;
        }
        if (optionsPopupWindow != null && optionsPopupWindow.getContentView().getContext() == this) {
            optionsPopupWindow.dismiss();
            optionsPopupWindow = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The options popup is dismissed just below, so the toggle state starts closed as well.
        optionsShowing = false;
        // Dismissal is posted rather than done inline, so it runs after this lifecycle callback
        // has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ratePopupWindow != null) ratePopupWindow.dismiss();
                if (optionsPopupWindow != null) optionsPopupWindow.dismiss();
            }
        });

        // Hides the soft keyboard for whatever view holds focus on return; digits come from the
        // keypad grid instead.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Replaces the whole text and puts the cursor at its end, so "123" leaves the cursor at 3;
     * both text watchers run on the change.
     */
    public final synchronized void setDialedNumber(String s) {
        dialedNumberView.setText(s);
        dialedNumberView.setSelection(s.length());

    }

    /**
     * NumberView decides where the digit goes and how it is inserted.
     */
    final synchronized void appendDigit(String digit) {
        dialedNumberView.insertDigit(digit);
    }

    /**
     * With a selection, the selected span is cut. For "12345" with a selection from 3 back to 1,
     * selStart 1 and selEnd 3 give lhs "1" and rhs "45", so the new text is "145" with the cursor
     * at 1. Min and max cover a selection made backwards. Without a selection, NumberView's
     * backspace removes a character.
     */
    private synchronized void deleteDigit() {
        if (dialedNumberView.getSelectionStart()
                != dialedNumberView.getSelectionEnd()) {
            int selStart = Math.min(dialedNumberView.getSelectionStart(), dialedNumberView.getSelectionEnd());
            int selEnd = Math.max(dialedNumberView.getSelectionStart(), dialedNumberView.getSelectionEnd());
            String lhs = dialedNumberView.getText().toString().substring(0, selEnd)
                    .substring(0, selStart);
            String rhs = dialedNumberView.getText().toString().substring(selEnd);
            // Setting lhs and then appending rhs runs the text watchers twice, the first time with
            // the shortened text alone.
            dialedNumberView.setText(lhs);
            dialedNumberView.append(rhs);
            dialedNumberView.setSelection(selStart);
        } else {
            dialedNumberView.backspace();
        }
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view; a view at (40,
     * 300) sized 100 by 50 gives left 40, top 300, right 140 and bottom 350.
     */
    public static Rect getViewRect(View v) {
        if (v == null)
            return null;
        Rect rect = null;
        int[] location = new int[2];

        try {
            v.getLocationOnScreen(location);
            rect = new Rect();
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + v.getWidth();
            rect.bottom = rect.top + v.getHeight();
        } catch (NullPointerException e) {
            return rect;
        }
        return rect;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Posted for the same reason as in onResume, so it runs after onPause has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ratePopupWindow != null) ratePopupWindow.dismiss();
                if (optionsPopupWindow != null) optionsPopupWindow.dismiss();
            }
        });
    }

    /**
     * Set by onActivityResult just before it writes "+code"; the first watcher skips its country
     * lookup on that change and clears the flag.
     */
    boolean suppressTextWatch = false;

    static void reset() {
    }

    /**
     * Reduces the text to digits and rewrites its prefix: "00" or "011" is dropped, and one
     * leading "0" is replaced by the stored user country code. The "00" and "011" tests come first
     * because those numbers also start with "0". For example, "+1 (555) 010" gives "1555010", "011
     * 44 20" gives "4420", and "020" with stored code "44" gives "4420".
     */
    public static String normalizeNumber(SharedPreferences pref, String number) {
        String phoneNumber = number.replaceAll("\\D", "");
        Log.i("SalamDialer", "Number to call: " + phoneNumber);
        if (phoneNumber.startsWith("00")) {
            Log.i("SalamDialer", "Number to call starts with: 00");
            phoneNumber = phoneNumber.substring(2);
        } else if (phoneNumber.startsWith("011")) {
            Log.i("SalamDialer", "Number to call starts with: 011");
            phoneNumber = phoneNumber.substring(3);
        } else if (phoneNumber.startsWith("0")) {
            // When no code is stored, only the leading zero is dropped.
            String countryCode = pref.getString("user_country_code", "");
            Log.i("SalamDialer", "Number to call starts with: 0 appending country code: " + countryCode);
            phoneNumber = countryCode + phoneNumber.substring(1);
        }
        return phoneNumber;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code leaves the field as it is; the keyboard is
        // still hidden below.
        if (resultCode == Activity.RESULT_OK && requestCode == countryRequestCode) {
            Country country = data.getParcelableExtra("KEY_COUNTRY");
            if (country != null) {
                suppressTextWatch = true;
                countryFlagView.setImageResource(country.flagResId);
                countryFlagView.setVisibility(View.VISIBLE);
                countryNameView.setText(country.name);
                // Replaces the whole number with the country prefix, so dial code "44" gives "+44"
                // with the cursor after it.
                dialedNumberView.setText("+" + country.dialCode);
                dialedNumberView.setSelection(dialedNumberView.getText().length());
            }
        }

        // Runs 50 ms later on a new main-thread handler and hides the keyboard for the view that
        // has focus at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = XDialpadActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }, 50);
    }

    /**
     * Runs one rate lookup: doInBackground makes the HTTP request off the main thread, and
     * onPostExecute shows or hides the rate popup with the reply. Callers pass the user name and
     * the normalized number, in that order.
     */
    public final class RateFetchTask extends AsyncTask<String, Void, String> {

        /**
         * Sends the rate request for the dialed number
         *
         * @param data user name (data[0]) and dialed number (data[1])
         */
        private static String fetchRate(String... data) {
            // Returns the trimmed response body on HTTP 200. It returns null for any other status
            // or any exception, and the finally block disconnects the connection in every case.
            HttpURLConnection connection = null;
            RequestUtil.initialize();
            String buffer = null;
            try {
                URL url = new URL(checkRateUrl());
                connection = (HttpURLConnection) url.openConnection();
                // Allows 20 seconds to connect and 20 seconds for each read.
                connection.setConnectTimeout(20000);
                //set the  read timeout to 20 seconds
                connection.setReadTimeout(20000);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("username", data[0]);
                params.put("dialedNumber", data[1]);

                // RequestUtil form-encodes the two parameters. The byte length of the result is
                // fixed below for streaming, so the body written must be exactly this text.
                String postData = RequestUtil.buildRequestBody(params, "XDialpadActivity");

                connection.setDoOutput(true);
                connection.setRequestMethod("GET");
                connection.setFixedLengthStreamingMode(postData.getBytes().length);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                //send the request body
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(postData);
                out.close();

                int responseCode = connection.getResponseCode();
                Log.d("XRateActivity", "HTTP status code " + responseCode);

                if (responseCode == 200) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    String str;
                    StringBuilder result = new StringBuilder();
                    // Lines are joined without separators, so a reply of several lines becomes one
                    // string before it is trimmed.
                    while ((str = reader.readLine()) != null) {
                        result.append(str);
                    }
                    reader.close();
                    buffer = result.toString().trim();
                    Log.d("XDialpadActivity", "Response before parsing " + buffer);
                } else {
                    Log.e("XDialpadActivity", "HTTP status code is not http ok!!!. status code : " + responseCode);
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
            return buffer;

        }

        @Override
        protected String doInBackground(String[] data) {

            return fetchRate(data);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute already runs on the main thread; the post only defers the update to a
            // later pass of the message loop.
            handler.post(new Runnable() {
                        public void run() {
                            // A null result, from a failed request or a status other than 200,
                            // hides the popup and blanks the rate.
                            if (result != null) {
                                String reply = result.trim();

                                try {
                                    // Checks the field as it is now, not as it was when the
                                    // request was sent; a field cut to one character or fewer
                                    // hides the popup instead.
                                    if (dialedNumberView.getText().length() > 1) {

                                        double rate = 0;
                                        // whether the rate is in dollars
                                        boolean isInDollar = false;

                                        if (!ratePopupWindow.isShowing()) {
                                            // Centered horizontally, with a y offset of the
                                            // field's screen top minus twice its height minus 60
                                            // pixels; a field at top 400 with height 80 gives 400
                                            // - 160 - 60 = 180.
                                            ratePopupWindow.showAtLocation(dialedNumberView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getViewRect(dialedNumberView).top - dialedNumberView.getHeight() * 2 - 60);
                                        }

                                        // parse the string
                                        rate = Double.parseDouble(reply);

                                        // check if the rate is at least 1.0
                                        // dollar
                                        if (rate >= 1.0d) {
                                            // then the output is in dollar
                                            isInDollar = true;
                                        } else {
                                            // convert the rate into cents
                                            rate = rate * 100;
                                        }
                                        // format the rate
                                        reply = String.format("%.2f", rate);

                                        // The reply was parsed as a dollar amount. Values of 1.0
                                        // or more stay in dollars; smaller ones are multiplied by
                                        // 100 and shown in cents, both with two decimals. "0.045"
                                        // shows "4.50" cents per minute and "1.2" shows "1.20"
                                        // dollars per minute, while a non-numeric reply throws
                                        // before this point and the catch below hides the popup
                                        // just shown.
                                        progressView.clearAnimation();
                                        progressView.setVisibility(View.GONE);
                                        rateView.setVisibility(View.VISIBLE);
                                        rateView.setText(reply);
                                        if (isInDollar) {
                                            centsPerMinView.setText(R.string.dollar_per_min_dash);
                                        } else {
                                            centsPerMinView.setText(R.string.cents_per_min_dash);
                                        }
                                    } else {
                                        ratePopupWindow.dismiss();
                                    }

                                } catch (Exception e) {
                                    // if any exceptional case occurs, then
                                    // dismiss the box and show nothing
                                    try {
                                        // Any failure, including a non-numeric reply, closes the
                                        // popup and blanks the rate text.
                                        ratePopupWindow.dismiss();
                                        rateView.setVisibility(View.VISIBLE);
                                        rateView.setText("");
                                        progressView.clearAnimation();
                                        progressView.setVisibility(View.GONE);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            } else {
                                //dismiss the pop up window
                                if (ratePopupWindow != null) ratePopupWindow.dismiss();
                                rateView.setVisibility(View.VISIBLE);
                                rateView.setText("");
                                progressView.clearAnimation();
                                progressView.setVisibility(View.GONE);
                            }
                        }
                    }

            );

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Before the request starts, the progress indicator is hidden and the rate view shown,
            // so the previous rate stays visible until a reply replaces it.
            rateView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);

        }
    }

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private DialpadReceiver mDialpadReceiver;

    private class DialpadReceiver extends BroadcastReceiver {
        private DialpadReceiver() {
        }

        /**
         * Tests the extras keys in a fixed order and acts only on the first one present:
         * reset_text, update_number, enable_call_button, then startcall. An intent without extras
         * is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                    // Clearing the text runs both watchers, which return the screen to its idle
                    // state.
                    dialedNumberView.setText("");
                } else if (b.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    // nothing to update
                } else if (b.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                    // The boolean stored under the same key decides whether the call button is
                    // enabled.
                    XDialpadActivity.this.callButton.setEnabled(b.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
                } else if (b.containsKey("startcall")) {
                    String number = b.getString("startcall");
                    // A number sent this way skips the call button's validity rules; only one
                    // longer than 22 characters is refused, with an alert.
                    if (number.length() > 22) {
                        String message = XDialpadActivity.this.getString(R.string.dialed_number_too_long);
                        AlertDialog.Builder builder = new AlertDialog.Builder(XDialpadActivity.this);
                        builder.setMessage(message);
                        builder.getContext();
                        final AlertDialog dialog = builder.create();
                        Log.d("RateFragment", "Showing alert dialog: " + message);
                        dialog.show();
                        return;
                    } else if (number.length() == 0) {
                        // An empty number works like pressing call on an empty field: the last
                        // dialed number is put in the field and no call is made.
                        String lastNumber = DataHelper.getInstance(XDialpadActivity.this).getLastDialedNumber();
                        if (!(lastNumber.length() == 0)) {
                            setDialedNumber(lastNumber);
                        }
                        return;
                    } else {
                        CallLauncher.startCall(XDialpadActivity.this, number, true);
                        return;
                    }
                }
            }
        }
    }

}
