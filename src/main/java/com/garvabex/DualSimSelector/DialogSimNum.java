/*
 * Shows a bottom panel for an outgoing number so the user can pick SIM slot 0 or 1, or picks the
 * slot by itself from a saved per-number choice or a prefix list, then places the call. onCreate
 * reads the number from the intent, loads the contact photo and wires the buttons. Every choice
 * goes through checkPermission, which starts hideView and then calls Call. Call broadcasts the
 * slot to a fixed receiver, saves or clears the per-number choice, and picks a dial path by API
 * level: a direct ACTION_CALL, NewCall (below API 21) or NewCall21 (TelecomManager phone
 * accounts). Static fields hold the latest instance and device flags that are found once, so
 * static helpers such as getTelManager need onCreate to have run first.
 */
package com.garvabex.DualSimSelector;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import test.SimStateListener;
import test.SimAccountHelper;

public class DialogSimNum extends Activity {

    /**
     * Set in onCreate to the newest instance; static helpers such as getTelManager and NewCall
     * rely on context being set.
     */
    static Activity activity;
    LinearLayout btn_sim_one, btn_sim_two, margin_layout;
    static Context context;
    SharedPreferences prefs;
    LinearLayout move_view;
    RelativeLayout dialog_fon;
    TextView sim_name, sim_number;
    String number;
    ImageView im_sim1, im_sim2, btn_save_number;
    /**
     * Toggled by the save button. When true, Call stores the chosen slot under the number's key;
     * when false, Call writes -1 there, so the next launch does not dial by itself.
     */
    boolean save_sim_number = false;
    /**
     * Slot taken from the prefix list; -1 means no entry matched. When several entries match, the
     * last one in list order wins.
     */
    int list_sim = -1;
    /**
     * Written by retrieveContactPhoto with the id of the last matching row; the photo click opens
     * this contact. If nothing matches, it keeps its earlier value, or 0.
     */
    static long contactID;
    /**
     * Filled lazily by getTelManager and shared by every instance for the life of the process.
     */
    private static TelephonyManager telephonyManager;
    /**
     * These device flags are worked out once in NewCall under simClassesResolved. When
     * displayPrefixMatch is true, all six brand flags are false.
     */
    private static boolean displayPrefixMatch;
    private static boolean brandRequiresUssd;
    private static boolean brandSkipsVariantExtra;
    private static boolean brandAddsBooleanExtra;
    private static boolean brandUsesGvgVariant;
    private static boolean brandFlagP;
    private static boolean brandFlagQ;
    private static boolean simClassesResolved;
    /**
     * Set to the first candidate class in NewCall that loads and is an enum, or left null when
     * none qualify.
     */
    private static Class<?> simVariantEnumClass;
    /**
     * Reflective method cached by NewCall's USSD path; it stays null after a failed lookup, so the
     * next call tries again.
     */
    private static Method ussdMethod;
    private static Parcelable parcelable;

    /**
     * Sets the push_left_null transition on every start so the panel appears without the default
     * activity animation.
     */
    public void onStart(){
        super.onStart();
        overridePendingTransition(R.anim.push_left_null, R.anim.push_left_null);
    }


    /**
     * Read once when the class loads.
     */
    private static final String BRAND = android.os.Build.BRAND;
    private static final String MANUFACTURER = android.os.Build.MANUFACTURER;
    private static final String MODEL = android.os.Build.MODEL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sim_num);
        context = this;
        activity = this;
        prefs = Global.getPrefs(context);
        // Closes the main screen if one is held, so only this panel stays in the task.
        if(MainActivity.activity != null)
            MainActivity.activity.finish();

        Calendar calendar = Calendar.getInstance();
        int thisDay = calendar.get(Calendar.DAY_OF_YEAR);
        // The server check runs at most once per day-of-year value unless the purchase state
        // equals FERST_ALL_TRUE. For example, day 45 against a stored 44 starts ServerLoad; a
        // stored 45 skips it.
        if (!Global.getBuy(context).equals(PrefsName.FERST_ALL_TRUE) && thisDay != Global.getPrefs(context).getInt(PrefsName.LAST_CHECK_DAY, 0)) {
            new ServerLoad(context).execute();
        }

        dialog_fon = findViewById(R.id.dialog_fon);
        // The backdrop starts fully transparent; showView fades it toward a dim black.
        dialog_fon.setBackgroundColor(Color.parseColor("#00000000"));

        move_view = findViewById(R.id.move_view);
        move_view.setBackgroundColor(Global.getPrefs(context).getInt(PrefsName.SIM_FON_COLOR, PrefsName.SIM_FON_COLOR_DEFAULT));

        // The panel starts hidden and appears only through showView, which runs when no slot is
        // picked automatically.
        move_view.setVisibility(View.GONE);
        Point real = Global.getRealScreenSize(context);
        int res = Global.getScreenResolution(context);
        int bottomMargin = 0;
        // When the real screen height is larger than the usable height, the gap becomes a bottom
        // margin. For example, 2340 and 2214 give a margin of 126 px.
        if(real.y > res){
            bottomMargin = real.y - res;
            margin_layout = findViewById(R.id.margin_layout);
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            margin.setMargins(0, 0, 0, bottomMargin);
            margin_layout.setLayoutParams(margin);
        }

        sim_name = findViewById(R.id.sim_name);
        sim_name.setTextColor(Global.getPrefs(context).getInt(PrefsName.SIM_TEXT_COLOR, PrefsName.SIM_TEXT_COLOR_DEFAULT));
        sim_number = findViewById(R.id.sim_number);
        sim_number.setTextColor(Global.getPrefs(context).getInt(PrefsName.SIM_TEXT_COLOR, PrefsName.SIM_TEXT_COLOR_DEFAULT));

        im_sim1 = findViewById(R.id.im_sim1);
        im_sim2 = findViewById(R.id.im_sim2);

        im_sim1.setImageDrawable(Global.getSim_1_Color(context));
        im_sim2.setImageDrawable(Global.getSim_2_Color(context));

        btn_save_number = findViewById(R.id.btn_save_number);
        
        Intent intent = getIntent();
        number = intent.getStringExtra(PrefsName.DIALOG_NUMBER);
        // number may be null. The stored copy turns the %23 escape back into #.
        if(number != null)
        Global.getPrefs(context).edit().putString(PrefsName.LAST_NUMBER, number.replaceAll("%23", "#")).apply();

        RoundedImageView img = findViewById(R.id.contact_image);
        // Besides returning the bitmap, this lookup updates the static contactID that the click
        // handler below uses.
        Bitmap icon = retrieveContactPhoto(context, number);
        img.setImageBitmap(icon);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactID)));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        Drawable drawable = context.getResources().getDrawable(R.drawable.btn_save_number_backgraund);
        if(drawable != null) {
            drawable.setColorFilter(Global.getPrefs(context).getInt(PrefsName.SIM_TEXT_COLOR, PrefsName.SIM_TEXT_COLOR_DEFAULT), PorterDuff.Mode.SRC_ATOP);
            btn_save_number.setImageDrawable(drawable);
        }
        btn_save_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips save_sim_number and swaps the icon, tinted with the SIM text
                // color; Call reads the final state.
                if(!save_sim_number) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.btn_save_number);
                    if (drawable != null) {
                        drawable.setColorFilter(Global.getPrefs(context).getInt(PrefsName.SIM_TEXT_COLOR, PrefsName.SIM_TEXT_COLOR_DEFAULT), PorterDuff.Mode.SRC_ATOP);
                        btn_save_number.setImageDrawable(drawable);
                    }
                    save_sim_number = true;
                }else{
                    Drawable drawable = context.getResources().getDrawable(R.drawable.btn_save_number_backgraund);
                    if(drawable != null) {
                        drawable.setColorFilter(Global.getPrefs(context).getInt(PrefsName.SIM_TEXT_COLOR, PrefsName.SIM_TEXT_COLOR_DEFAULT), PorterDuff.Mode.SRC_ATOP);
                        btn_save_number.setImageDrawable(drawable);
                    }
                    save_sim_number = false;
                }
            }

        });

        String name = intent.getStringExtra(PrefsName.DIALOG_TITLE);
        // When a title is present, number must be non-null, because replaceAll is called on it.
        if (name != null && !"".equals(name)) {
            sim_name.setText(name);
            sim_number.setText(number.replaceAll("%23", "#"));
        }

        // Tapping the backdrop closes the activity through hideView, the same as the back key.
        dialog_fon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideView(move_view);
            }
        });

        // The two buttons pass slot indexes 0 and 1, which Call maps to SIM_VARIANT values.
        btn_sim_one = findViewById(R.id.btn_sim1);
        btn_sim_one.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPermission(0);
            }
        });

        btn_sim_two = findViewById(R.id.btn_sim2);
        btn_sim_two.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPermission(1);
            }
        });
        // The preference key is the raw number string, the same key Call writes. Any value other
        // than -1 means a saved slot, and that slot is dialed without showing the panel. If number
        // is null and this check fails, nothing is shown or dialed.
        if(Global.getPrefs(context).getInt(number, -1) != -1) {
            save_sim_number = true;
            final int def_sim = Global.getPrefs(context).getInt(number, -1);
            if (def_sim != -1) {
                // With NEXT_ABORT set, the current call is ended before the new one is placed.
                if(Global.getPrefs(context).getBoolean(PrefsName.NEXT_ABORT, false))
                    endCall();

                // The dial runs 500 ms later on the main thread instead of at once inside
                // onCreate.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        checkPermission(def_sim);
                    }
                }, 500);
            }
        } else if (number != null) {
            // Each list entry's number is used as a prefix. For example, an entry "+7" with slot 1
            // matches "+79121234567" and sets list_sim to 1. This branch runs only when the stored
            // value is -1, so a match always sets save_sim_number to false.
            ArrayList<ItemAutoSim> list = LoadSaveList.LoadList(context);
            list_sim = -1;
            for(int i = 0; i < list.size(); i++) {
                int length = list.get(i).getNumber().length();
                if(number.length() >= length){
                    String s_num = number.substring(0,length);
                    if(s_num.equals(list.get(i).getNumber())){
                        if (Global.getPrefs(context).getInt(number, -1) != -1) {
                            save_sim_number = true;
                        } else {
                            save_sim_number = false;
                        }
                        Log.e("tttt", s_num + " - |" + list.get(i).getNumber() + "| " + list.get(i).getSim());
                        list_sim = list.get(i).getSim();
                    }
                }
            }

            if(Global.getPrefs(context).getBoolean(PrefsName.NEXT_ABORT, false))
                endCall();

            // With no prefix match, the panel slides in so the user can choose.
            if(list_sim != -1) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        checkPermission(list_sim);
                    }
                }, 500);
            } else {
                showView(move_view);
            }
        }
    }

    /**
     * SIM_DIALOG_SHOW is written with commit, so it is on disk before dialing. On API 23 and newer
     * a missing CALL_PHONE permission only starts the request and does not dial; the user must tap
     * again after granting it.
     */
    private void checkPermission(int simNum) {
        Global.getPrefs(context).edit().putInt(PrefsName.SIM_DIALOG_SHOW, 1).commit();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkIfAlreadyhavePermissionCall())
                requestForCallPermission();
            else {
                hideView(move_view);
                Call(number, simNum);
            }
        } else {
            hideView(move_view);
            Call(number, simNum);
        }
    }

    /**
     * Uses reflection to get the "phone" binder and call endCall on it. getService is static, so
     * the object passed as its receiver is ignored. Any failure on the way is caught and logged,
     * and no call is ended.
     */
    public static void endCall(){
        Log.e("TEST_END", "FINGER");
        try {
            Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
            // The first nested class of the interface is taken as its stub, so this depends on the
            // order getClasses returns.
            Class<?> stubClass = telephonyClass.getClasses()[0];
            Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
            Class<?> ServiceManagerNative = Class.forName("android.os.ServiceManagerNative");

            Method getService = ServiceManager.getMethod("getService", String.class);
            Method asInterface = ServiceManagerNative.getMethod("asInterface", IBinder.class);

            Binder binder = new Binder();
            binder.attachInterface(null, "fake");

            Object telephonyService = asInterface.invoke(null, binder);
            IBinder phoneService = (IBinder) getService.invoke(telephonyService, "phone");
            Method stubAsInterface = stubClass.getMethod("asInterface", IBinder.class);
            Object telephony = stubAsInterface.invoke(null, phoneService);
            Method call =  telephonyClass.getMethod("endCall");
            call.invoke(telephony);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error:", "FATAL ERROR: could not connect to telephony subsystem");
            Log.e("Error:", "Exception object: " + e);
        }

    }

    /**
     * Request code 1 is the only code onRequestPermissionsResult handles.
     */
    private void requestForCallPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
    }

    /**
     * Returns true only when CALL_PHONE is granted.
     */
    private boolean checkIfAlreadyhavePermissionCall() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the number through PhoneLookup and returns the contact's photo, or the default
     * user_p bitmap when there is no match, no photo, or the query fails. If the query throws
     * SecurityException, it also starts MainActivity in a new task with CLEAR_TOP and then returns
     * the default bitmap.
     */
    public static Bitmap retrieveContactPhoto(Context context, String number) {
        String contactId = null;
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{Contacts.DISPLAY_NAME, Contacts._ID};


        Cursor cursor = null;

        try {
            cursor =
                    contentResolver.query(
                            uri,
                            projection,
                            null,
                            null,
                            null);
        } catch (SecurityException ex){
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        // The default is decoded on every call, even when a contact photo will replace it.
        Bitmap photo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.user_p);

        if (cursor != null) {
            // When several rows match, the last row's id wins, for both the local string and the
            // static contactID.
            while (cursor.moveToNext()) {
                contactId =
                        cursor.getString(cursor.getColumnIndexOrThrow(Contacts._ID));
                contactID =
                        cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID));
            }
            cursor.close();
            if(contactId != null) {
                try {
                    // The stream is only read when the contact has a photo; a null stream keeps
                    // the default bitmap.
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
                    if (input != null) {
                        photo = BitmapFactory.decodeStream(input);
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return photo;
    }

    /**
     * Waits for a layout pass so getHeight returns the real height. It then moves the panel one
     * full height down and slides it up over 300 ms, fading the backdrop from transparent to
     * #99000000 over 250 ms. The listener removes itself, so this runs once. Below JELLY_BEAN
     * nothing happens and the panel stays hidden.
     */
    private void showView(final View v){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int h = v.getHeight();
                    v.setTranslationY(h);
                    v.setVisibility(View.GONE);

                    v.animate().translationYBy(-h).setDuration(300L).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            int startColor = Color.parseColor("#00000000");
                            int endColor = Color.parseColor("#99000000");
                            ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), startColor,
                                    endColor);
                            colorAnim.setDuration(250L);
                            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    dialog_fon.setBackgroundColor((int) animator.getAnimatedValue());
                                }
                            });
                            colorAnim.start();
                            // The panel becomes visible only when the slide starts, so it is never
                            // drawn at its starting position.
                            v.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.clearAnimation();
                        }
                    }).start();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Every path ends the activity. A visible panel slides down by its height over 300 ms while
     * the backdrop fades from #90000000 to transparent, and the activity finishes when the slide
     * ends. A hidden panel, or a device below JELLY_BEAN, finishes at once. checkPermission calls
     * Call right after this, so the call starts while the slide is still running.
     */
    private void hideView(final View v){
        if(!(v.getVisibility() == View.GONE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int h = v.getHeight();
                v.setTranslationY(0);
                v.animate().translationYBy(h).setDuration(300L).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        int startColor = Color.parseColor("#90000000");
                        int endColor = Color.parseColor("#00000000");
                        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), startColor,
                                endColor);
                        colorAnim.setDuration(250L);
                        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                dialog_fon.setBackgroundColor((int) animator.getAnimatedValue());
                            }
                        });
                        colorAnim.start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        overridePendingTransition(R.anim.push_left_null, R.anim.push_left_null);
                        v.setVisibility(View.GONE);
                        v.clearAnimation();
                        // From LOLLIPOP on, the task is removed too, so the panel does not stay in
                        // the recent-apps list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            finishAndRemoveTask();
                        } else {
                            finish();
                        }
                    }
                }).start();
            } else {
                finish();
                overridePendingTransition(R.anim.push_left_null, R.anim.push_left_null);
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }

    }

    /**
     * Back runs the same closing animation as tapping the backdrop, instead of the default finish.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideView(move_view);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when the named class can be loaded on this device.
     */
    public static boolean isSupportedDualSim() {
        try {
            Class.forName("com.mediatek.telephony.TelephonyManagerEx");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Order matters here: first the broadcast, then saving the choice, then dialing.
     * SIM_VARIANT.values()[num] turns the slot index into a variant. The intent is explicit and
     * includes stopped packages, so the named receiver gets it even when its app is stopped.
     */
    private void Call(String number, int num) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("android.intent.action.DUAL_SIM_SELECTOR_CALL");
        intentBroadcast.putExtra("DUAL_SIM_SELECTOR_CALL", num);
        intentBroadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intentBroadcast.setComponent(new ComponentName(
                "v.d.d.answercall",
                "v.d.d.answercall.DualSimCallReceiver"));
        this.sendBroadcast(intentBroadcast);
        //send broadcast with the number of sim

        if(save_sim_number) {
            // Same key that onCreate reads, so the next launch for this number dials this slot at
            // once.
            Global.getPrefs(context).edit().putInt(number, num).apply();
            ArrayList<ItemAutoSim> autoSims = LoadSaveListAutoSimSet.LoadList(context);
            boolean has = false;
            // Matches on the exact number only. An existing entry keeps its old slot string; only
            // the preference above is updated.
            for(int i = 0; i < autoSims.size(); i++){
                if(autoSims.get(i).getNumber().equals(number)){
                    has = true;
                }
            }
            if(!has)
                autoSims.add(new ItemAutoSim(number, String.valueOf(num)));
            LoadSaveListAutoSimSet.SaveList(context, autoSims);
        } else {
            // Writing -1 clears any saved slot, so the next launch offers the choice again.
            Global.getPrefs(context).edit().putInt(number, -1).apply();
        }

        // num comes from a button (0 or 1) or from a stored preference. A value outside the enum's
        // range throws ArrayIndexOutOfBoundsException here, before any call is placed.
        SIM_VARIANT simVariant = SIM_VARIANT.values()[num];
        Log.e("NUMBER", "|" + number + "|");
        Log.e("NUMBER", "|" + number + "|");
        Pair<SIM_VARIANT, String> simVarPair = Pair.create(simVariant, number);


        String deviceName = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;
        Log.d("SIM_DETECT", "deviceName: " + deviceName + " deviceMan:" + manufacturer);
        // The check is true when the lowercased manufacturer is a substring of the literal, which
        // includes an empty manufacturer.
        boolean isSamsung = "samsung".contains(manufacturer.toLowerCase());
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && isSamsung) {
            Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // # must be sent as %23 in a tel URI. The three slot extras all carry the 0-based
            // index.
            Uri uri = Uri.parse("tel:" + simVarPair.second.replaceAll("#", "%23"));
            intent.setData(uri);
            intent.putExtra("sim_id", num);
            intent.putExtra("com.android.phone.extra.slot", num);
            intent.putExtra("simSlot", num);
            context.startActivity(intent);
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The final else-if below is always true when reached, so API 21 and newer always use
            // NewCall21.
            NewCall(context, simVarPair.second, simVarPair.first);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NewCall21(context, simVarPair.second, simVarPair.first);
            }
        }

    /**
     * SIM1 maps to 0 and SIM2 to 1; every other variant maps to 2.
     */
    public static int getNumberSim(SIM_VARIANT var){
        return var == SIM_VARIANT.SIM1 ? 0 : (var == SIM_VARIANT.SIM2 ? 1 : 2);
    }

    /**
     * A null DISPLAY value gives an empty string, which never matches NewCall's prefix check.
     */
    public static String getShiftedDisplay(){
        String device = android.os.Build.DISPLAY;
        if(device == null){
            device = "";
        } else {

            // The lowercased DISPLAY value is shifted up rather than down so that it can be
            // compared directly with the literal in NewCall, which is kept in the shifted-up form.
            device = getNewString(device.toLowerCase(), true);
        }
        return device;
    }

    public static String getShiftedManufacturer(){
        // The lowercased manufacturer is also shifted up, so the TextUtils.equals checks in
        // NewCall compare shifted forms on both sides.
        return getNewString(MANUFACTURER.toLowerCase(), true);
    }

    /**
     * Returns null when the class cannot be loaded, so callers must check for null.
     */
    public static Class<?> getClassFromName(String name){
        Class<?> c = null;
        try {
            c = Class.forName(name);
        } catch (Exception e) {
            // class not available on this device
        }
        return c;
    }

    /**
     * Newer than KITKAT_WATCH means API 21 or newer; the same pattern holds for the 22 and 23
     * helpers.
     */
    public static boolean issdkInt21(){
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH);
    }

    /**
     * True on API 23 and newer.
     */
    public static boolean issdkInt23(){
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * For example, "*100#" is true, while "*#" is false because it has only two characters.
     */
    public static boolean isUSSD(String number){
        return number != null && (number.length() > 2 && number.startsWith("*") && number.endsWith("#"));
    }

    /**
     * Needs the static context from onCreate; after the first call the cached manager is returned
     * even for later instances.
     */
    public static TelephonyManager getTelManager(){
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /**
     * True on API 22 and newer.
     */
    public static boolean issdkInt22(){
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Chooses a SIM through TelecomManager. A phone account is attached only when there is more
     * than one call-capable account and the index fits. For example, with two accounts SIM2 gives
     * index 1 and uses the second handle, while SIM3 gives 2 and falls back to the default
     * account. A SecurityException starts a permission request, which needs context to be an
     * Activity, as it is when Call passes this instance. The method always returns true.
     */
    public boolean NewCall21(Context context, String number, SIM_VARIANT variant){
        Uri uri;
        if(number == null){
            // For a null number, the URI scheme string comes from getNewString shifted down.
            uri = Uri.fromParts(getNewString("yrlfhpdlo", false), "", null);
        } else{
            uri = Uri.parse("tel:" + number.replaceAll("#", "%23"));
        }
        Log.e("TEST_SIM", uri.toString());

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        int numberInt =  (variant == SIM_VARIANT.SIM1 ? 0 : (variant == SIM_VARIANT.SIM2 ? 1 : 2));

        try {
            TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
            List<PhoneAccountHandle> phoneAccountsList = telecomManager.getCallCapablePhoneAccounts();
            if (phoneAccountsList != null) {
                int accountCount = phoneAccountsList.size();
                if (accountCount > 1 && numberInt < accountCount) {
                    PhoneAccountHandle phoneAccountHandle = phoneAccountsList.get(numberInt);
                    Log.e("TEST_SIM", (phoneAccountHandle.getId().toString() + " - sim:" + numberInt));

                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ignored) {
        } catch (SecurityException exception) {
            // Uses request code 1, the same code onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Permission GRANTED!", Toast.LENGTH_SHORT).show();
                }
                 else {
                    Toast.makeText(context, "Permission denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Dial path below API 21. It builds the intent, works out the device flags once, and tries a
     * reflective USSD call. It then either uses a SimAccountHelper account with its own set of
     * extras, or falls back to a second set of extras. It always returns true, even when the USSD
     * call fails and the intent is used.
     */
    public static boolean NewCall(Context context, String number, SIM_VARIANT variant){
        Uri uri;
        if(number == null){
            uri = Uri.fromParts(getNewString("yrlfhpdlo", false), "", null);
        } else{
            uri = Uri.parse("tel:" + number.replaceAll("#", "%23"));
        }
        Log.e("DialogSim", uri.toString());

        // The action name is produced by getNewString shifting down.
        Intent intent = new Intent(getNewString("dqgurlg1lqwhqw1dfwlrq1FDOO", false));

        // numberSim and numberInt always hold the same 0, 1 or 2 mapping.
        int numberSim = getNumberSim(variant);
        int numberInt =  (variant == SIM_VARIANT.SIM1 ? 0 : (variant == SIM_VARIANT.SIM2 ? 1 : 2));

        // Runs once per process; the static flags and class are reused by later calls.
        if (!simClassesResolved)
        {
            String displayString = getShiftedDisplay();

            String localManufacturer = getShiftedManufacturer();
            // When displayPrefixMatch is true, each brand flag below is false. The manufacturer is
            // compared in its shifted-up form against the literals.
            displayPrefixMatch = displayString.startsWith(getNewString("fpb", false));
            brandRequiresUssd = (!displayPrefixMatch) && (TextUtils.equals(localManufacturer, "kwf"));
            brandSkipsVariantExtra = (!displayPrefixMatch) && (TextUtils.equals(localManufacturer, "vdpvxqj"));
            brandAddsBooleanExtra = (!displayPrefixMatch) && (TextUtils.equals(localManufacturer, "ojh"));
            brandUsesGvgVariant = (!displayPrefixMatch) && (TextUtils.equals(localManufacturer, "dvxv"));
            brandFlagP = (!displayPrefixMatch) && (TextUtils.equals(localManufacturer, "kxdzhl"));
            brandFlagQ = (!displayPrefixMatch) && (TextUtils.equals(localManufacturer, "qrnld"));
            String[] localCandidates = new String[2];

            // Two candidate class names; the loop keeps the first that loads and is an enum, and
            // nulls the field otherwise.
            localCandidates[0] = getNewString("frp1dqgurlg1lqwhuqdo1whohskrq|1SkrqhFrqvwdqwv'VlpLg", false);
            localCandidates[1] = getNewString("frp1dqgurlg1lqwhuqdo1whohskrq|1ULOFrqvwdqwv'VlpFdugLG", false);

            for (int k = 0; k < localCandidates.length; k++)
            {
                simVariantEnumClass = getClassFromName(localCandidates[k]);
                if ((simVariantEnumClass != null) && (simVariantEnumClass.isEnum())) {
                    break;
                }
                simVariantEnumClass = null;
            }
            simClassesResolved = true;
        }

        // The reflective USSD call runs only below API 21, with brandRequiresUssd set and a
        // USSD-shaped number. On success it returns without starting the intent; on any failure it
        // falls through to the normal intent.
        if (!issdkInt21() && brandRequiresUssd && isUSSD(number))
        {
            if(ussdMethod == null) {
                try {
                    ussdMethod = getTelManager().getClass().getMethod(getNewString("fdooH{w", false), String.class, int.class);
                    ussdMethod.setAccessible(true);
                } catch (Exception e) {
                    Log.e("sim_card_error", e.toString());
                }
            }
            if(ussdMethod != null) {
                try {
                    ussdMethod.invoke(getTelManager(), number, numberSim);
                    return true;
                } catch (Exception e) {
                    Log.e("sim_card_error", e.toString());
                }
            }

        }
        intent.setData(uri);

        // -1 means no account was found for this SIM index.
        long accountId = -1L;
        int simNumValue;
        // If an account with this SIM index is found, it is made active and the intent is started
        // inside this block. Otherwise the code falls through with simNumValue: 1 when the helper
        // is unavailable or returns no ids, or the id count after a full loop with no match. For
        // example, two ids and no match leave 2.
        if (SimAccountHelper.isAvailable())
        {
            long[] accountIds = SimAccountHelper.getAccountIds();
            if (accountIds != null) {
                for (simNumValue = 0; simNumValue < accountIds.length; simNumValue++)
                {
                    if (numberInt == SimAccountHelper.getSimIndex(accountIds[simNumValue]))
                    {
                        accountId = accountIds[simNumValue];
                        break;
                    }
                }
            } else {
                simNumValue = 1;
            }
            if (accountId >= 0L)
            {
                // The previous active state is read before setActiveAccount. If the switch took
                // effect and the helper was active before, it is set inactive.
                boolean isActive = SimAccountHelper.isActive();
                SimAccountHelper.setActiveAccount(accountId);
                if ((SimAccountHelper.getActiveAccount() == accountId) && (isActive)) {
                    SimAccountHelper.setActive(false);
                }
                // Every key is shifted down and gets the 0-based index; some are replaced below by
                // later putExtra calls with the same key.
                for (String key : extraKeys)
                {
                    intent.putExtra(getNewString(key, false), numberSim);
                }
                String simNumKey = getNewString("vlpqxp", false);
                // Starts at 3 and is changed to 1 or 2 for SIM1 or SIM2 in the branch that uses
                // it.
                int slotValue = 3;
                // This key string also appears in extraKeys, so this 1-based value replaces the
                // 0-based one from the loop: SIM1 gives 1, SIM2 gives 2, anything else 3.
                intent.putExtra(simNumKey, variant == SIM_VARIANT.SIM1 ? 1 : (variant == SIM_VARIANT.SIM2 ? 2 : 3));
                if (!brandSkipsVariantExtra) {
                    intent.putExtra(getNewString("vlpVorwbH{w", false), numberSim);
                }
                if (brandRequiresUssd) {
                    intent.putExtra(getNewString("skrqhbw|sh", false), numberSim);
                    if ((accountId >= 0L) && (issdkInt21())) {
                        // This key is also in extraKeys; on API 21 and newer its int index is
                        // replaced by the long account id.
                        intent.putExtra(getNewString("vxevfulswlrq", false),  accountId);
                    }
                }

                // numberInt is always 0 to 2, so the lookup stays inside the three-element array.
                intent.putExtra(getNewString("qhwprgh", false), simExtraValues[numberInt]);
                intent.putExtra(getNewString("odxqfkbiurpbgldohu", false), true);
                intent.putExtra(getNewString("iurpGldohu", false), true);
                intent.putExtra(getNewString("lvbvlsbfdoo", false), false);
                intent.putExtra(getNewString("lvbywbfdoo", false), false);

                intent.putExtra(getNewString("ZLOObFKRRVHbVLP", false), false);

                intent.putExtra(getNewString("frp1dqgurlg1skrqh1irufh1vorw", false), true);
                intent.putExtra(getNewString("QRWbQHHGbVLPFDUGbVHOHFWLRQ", false), true);
                intent.putExtra(getNewString("pVxeFkrrvhg", false), true);

                // SIM3 gets only its own flag; the per-brand extras below apply to the other
                // variants.
                if (variant == SIM_VARIANT.SIM3)
                {
                    intent.putExtra(getNewString("dqgurlg1skrqh1h{wud1vorw6", false), true);

                } else {

                    if (variant == SIM_VARIANT.SIM2)
                    {
                        intent.putExtra(getNewString("dqgurlg1skrqh1h{wud1vorw5", false), 1);
                    }
                    if (brandAddsBooleanExtra) {
                        intent.putExtra(getNewString("vxeZlwkrxwFrvwVdyh", false), true);
                    }
                    if (brandUsesGvgVariant)
                    {
                        String extraKey = getNewString("frp1shndoo1skrqh1h{wud1GVGVbFDOObSROLF\\", false);
                        if (variant == SIM_VARIANT.SIM1) {
                            slotValue = 1;
                        } else if (variant == SIM_VARIANT.SIM2) {
                            slotValue = 2;
                        }
                        intent.putExtra(extraKey, slotValue);
                        if (variant == SIM_VARIANT.SIM2)
                        {
                            intent.putExtra(getNewString("frp1shndoo1skrqh1h{wud1GVGVbFDOObIURPbVORWb5", false), true);
                            intent.putExtra(getNewString("h{wudbdvxvbgldobxvhbgxdovlp", false), numberSim);
                        }
                    }
                    else if ((brandFlagP) || (brandFlagQ))
                    {
                        intent.putExtra(getNewString("Eoxhwrrwk", false), "true");

                    }
                }

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                return true;
            }
        } else {
            // Helper unavailable: simNumValue 1 is used in the fallback extras below.
            simNumValue = 1;
        }
        String simNumKey = getNewString("vlpqxp", false);

        for (String key : extraKeys)
        {
            intent.putExtra(getNewString(key, false), numberSim);
        }
        // In the fallback path this key carries simNumValue rather than the variant. For example,
        // with the helper unavailable, SIM2 still gets 1, replacing the loop's 0-based value.
        intent.putExtra(simNumKey, simNumValue);
        if (!brandSkipsVariantExtra) {
            intent.putExtra(getNewString("vlpVorwbH{w", false), numberSim);
        }
        if (brandRequiresUssd) {
            intent.putExtra(getNewString("skrqhbw|sh", false), numberSim);
        }
        intent.putExtra(getNewString("qhwprgh", false), simExtraValues[numberInt]);
        intent.putExtra(getNewString("odxqfkbiurpbgldohu", false), true);
        intent.putExtra(getNewString("iurpGldohu", false), true);
        intent.putExtra(getNewString("lvbvlsbfdoo", false), false);
        intent.putExtra(getNewString("lvbywbfdoo", false), false);
        intent.putExtra(getNewString("ZLOObFKRRVHbVLP", false), false);

        intent.putExtra(getNewString("frp1dqgurlg1skrqh1irufh1vorw", false), true);
        intent.putExtra(getNewString("QRWbQHHGbVLPFDUGbVHOHFWLRQ", false), true);
        intent.putExtra(getNewString("pVxeFkrrvhg", false), true);
        if (variant != SIM_VARIANT.SIM3)
        {
            if (variant == SIM_VARIANT.SIM2)
            {
                intent.putExtra(getNewString("dqgurlg1skrqh1h{wud1vorw5", false), 1);
            }
            if (brandAddsBooleanExtra) {
                intent.putExtra(getNewString("vxeZlwkrxwFrvwVdyh", false), true);
            }
            if (brandUsesGvgVariant)
            {
                // Here the policy key carries simNumValue, where the account path used the
                // variant-based slotValue.
                intent.putExtra(getNewString("frp1shndoo1skrqh1h{wud1GVGVbFDOObSROLF\\", false), simNumValue);
                if (variant == SIM_VARIANT.SIM2)
                {
                    intent.putExtra(getNewString("frp1shndoo1skrqh1h{wud1GVGVbFDOObIURPbVORWb5", false), true);

                    intent.putExtra(getNewString("h{wudbdvxvbgldobxvhbgxdovlp", false), numberSim);
                }
            }
            else
                {
                    intent.putExtra(getNewString("Eoxhwrrwk", false), "true");
                }
        }
        else
            {
                intent.putExtra(getNewString("dqgurlg1skrqh1h{wud1vorw6", false), true);

        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
        return true;
    }


    /**
     * Indexed by SIM index 0 to 2 and put under one extra key in both paths of NewCall.
     */
    private static final int[] simExtraValues = {43035243, 38840939, 5286507};
    /**
     * Static HashSet, so a listener registered twice is stored once and stays for the life of the
     * process.
     */
    private static final HashSet<SimStateListener> listenerSet = new HashSet<>();
    /**
     * Kept in shifted-up form; each key is passed through getNewString(key, false) before use, and
     * every key receives the 0-based SIM index.
     */
    public static final String[] extraKeys = new String[] {"frp1dqgurlg1skrqh1GldolqjPrgh", "frp1dqgurlg1skrqh1h{wud1vorw", "skrqhbw|sh", "vlpLg", "vlpqxp", "vlpVorw", "vxevfulswlrq", "Vxevfulswlrq", "skrqhblg", "olqnLG", "skrqh", "vorw", "vorwblg", "OdvwSkrqhLg", "frp1dvxvwhn1skrqh1Gldohu", "h{wudbdvxvbgldobxvhbgxdovlp", "qhwzrunbdffhvvbprghblg", "vlpbvxevfulswlrq", "vlpQxp", "VORWbLG", "vxeblg", "vxeLg", "vxevfulehublg", "VxevfulehuLg", "w|shbfdoo", "vorwLg"};

    public static void registerListener(SimStateListener listener){
        listenerSet.add(listener);
    }

    /**
     * Shifts each character code by +3 (bSignUp) or -3 and casts it to a byte, keeping only the
     * low 8 bits, then builds a String with the default charset. For example, "a" shifted up gives
     * "d", and "d" shifted down gives "a". A null or empty input is returned as it is.
     */
    public static String getNewString(String variableString, boolean bSignUp) {
        String rtn = "";
        if(!TextUtils.isEmpty(variableString)) {
            byte[] byteStr = new byte[variableString.length()];
            int i = 0;
            for (int len = variableString.length(); i < len; i++) {
                byteStr[i] = (byte) (variableString.charAt(i) + (bSignUp ? 3 : -3));
            }
            rtn = new String(byteStr);
        } else {
            rtn = variableString;
        }
        return rtn;
    }


}
