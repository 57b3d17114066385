/*
 * Runs a staff app for a loyalty scheme: the staff member logs in, then looks up a customer by
 * phone number or by a scanned QR code, confirms a bill with points spent, and can show the
 * company's QR code. Each step builds a JSON command, sends it with JsonServer.sendJson, and reads
 * the reply through JsonServer's static getters inside the callback. The saved login and password
 * from CustomData go into every command. One content view holds three overlaid panels, and
 * loadMainView is the reset point: every call re-inflates the layout and binds all listeners
 * again, so any typed text is cleared.
 */
package com.evsalor.bonusmoney.bonusscan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Time;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    static {
        // Runs once when the class is loaded, before onCreate; if the native library cannot be
        // found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("iconv");
    }

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
     * value.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1001;
    /**
     * Bill amount kept while the camera permission dialog is open, so onRequestPermissionsResult
     * can restart the scan with it. The local variables named cash in the listeners hide this
     * field.
     */
    private int cash = 0;

    /**
     * Alias for this, used inside the anonymous listeners and callbacks, where a bare this would
     * mean the inner object.
     */
    private AppCompatActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The persisted registration flag picks the start screen, so a stored login skips the
        // credential prompt on every launch.
        if(CustomData.getBoolean(CustomData.IS_REGISTERED, activity)) {
            loadMainView(null);
        } else {
            loadLogPassEntranceView();
        }
    }

    /**
     * Swaps in the login layout and binds its listener again. It is called both on start and after
     * logout, so it must not depend on views that existed before.
     */
    private void loadLogPassEntranceView() {
        setContentView(R.layout.log_pass_entrance);
        registerToHideKeyboard(findViewById(R.id.layoutLogin));

        ImageButton btnLogin = findViewById(R.id.btnLogin);
        final EditText editTextLogin = findViewById(R.id.editTextLogin);
        final EditText editTextPassword = findViewById(R.id.editTextPassword);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A request is sent only when both fields pass Checker with minimum lengths of 7
                // and 3; otherwise the prompt alert below is shown.
                if(Checker.check(editTextLogin.getText().toString(), Checker.checkMinLength(7)) &&
                   Checker.check(editTextPassword.getText().toString(), Checker.checkMinLength(3))) {

                    JSONObject json = new JSONObject();
                    try {
                        json.put("commandId", Commands.LOGIN)
                                .put("adminLogin", editTextLogin.getText().toString())
                                .put("adminPassword", editTextPassword.getText().toString());

                    } catch (JSONException e) {
                    }
                    // The loading alert stays open until a callback runs, and both callbacks close
                    // it first.
                    CustomAlert.showLoadingAlert(activity);
                    JsonServer.sendJson(json, activity, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            // The literal comes first, so a missing or null value leads to the
                            // wrong-credentials branch instead of an exception.
                            if("Yes".equals(JsonServer.getString("Authentication"))) {
                                // The typed credentials are stored here and sent as adminLogin and
                                // adminPassword in every later command. The admin name fills the
                                // header on the main screen.
                                CustomData.saveBoolean(true, CustomData.IS_REGISTERED, activity);
                                CustomData.saveString(editTextLogin.getText().toString(), CustomData.LOGIN, activity);
                                CustomData.saveString(editTextPassword.getText().toString(), CustomData.PASSWORD, activity);
                                CustomData.saveString(JsonServer.getString("adminName"), CustomData.ADMIN_NAME, activity);


                                loadMainView(null);
                            } else {
                                CustomAlert.showAlert("Неправильный логин и/или пароль", null, activity);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            CustomAlert.showAlert("System error", null, activity);
                        }
                    });
                } else {
                    CustomAlert.showAlert("Введите логин и пароль", null, activity);
                }
            }
        });
    }

    /**
     * A null customerData shows the main panel with its search, scan, QR and last-transaction
     * actions; a non-null value shows the transaction panel filled from that customer. Because
     * setContentView re-inflates the layout, registerToHideKeyboard and every listener must be
     * bound again on each call.
     */
    private void loadMainView(CustomerData customerData) {
        setContentView(R.layout.main);
        registerToHideKeyboard(findViewById(R.id.layoutFullMain));
        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomAlert.showExitAlert("Вы уверены что хотите выйти?", new Runnable() {
                    @Override
                    public void run() {
                        // Exit clears the stored profile and goes back to the login screen, and
                        // only after the user confirms in the exit alert.
                        CustomData.deleteProfile(activity);
                        loadLogPassEntranceView();
                    }
                }, activity);
            }
        });

        if(customerData == null) {
            findViewById(R.id.layoutTransaction).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutQRCode).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textViewAdminName)).setText("Администратор: "+ CustomData.getString(CustomData.ADMIN_NAME, activity));

            final EditText customerLogin = findViewById(R.id.editTextCustomerLogin);
            // Typed digits are reformatted into the "+7 (###) ###-##-##" shape that the mask check
            // on the find button expects.
            customerLogin.addTextChangedListener(new PhoneTextWatcher());

            findViewById(R.id.btnScanQRCard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty or non-numeric bill falls back to 0 and the scan still goes ahead.
                    int cash = 0;
                    try {
                        cash = Integer.parseInt(((EditText)findViewById(R.id.editTextCash)).getText().toString());
                    } catch (Exception e) {
                    }
                    scanQRCard(cash);
                }
            });

            findViewById(R.id.btnFindCustomer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The number must fill the whole mask; a partial entry such as "+7 (912) 34"
                    // stops here without a request.
                    if(!Checker.check(customerLogin.getText().toString(), Checker.checkMask("+7 (###) ###-##-##", '#'))) {
                        CustomAlert.showAlert("Введите номер клиента", null, activity);
                        return;
                    }

                    // A mutable holder lets the parsed bill be set inside the try block while the
                    // reply callback still captures a final reference. An unparsable bill stays 0.
                    final Value<Integer> cash = new Value<>(0);
                    try {
                        cash.set(Integer.parseInt(((EditText)findViewById(R.id.editTextCash)).getText().toString()));
                    } catch (Exception e) {
                    }

                    JSONObject json = new JSONObject();
                    try {
                        // Same command as the scan path, but the customer is identified by phone
                        // number instead of by customerQRCode.
                        json.put("commandId", Commands.CHECK_TRANSACTION)
                                .put("adminLogin", CustomData.getString(CustomData.LOGIN, activity))
                                .put("adminPassword", CustomData.getString(CustomData.PASSWORD, activity))
                                .put("bill", String.valueOf(cash.get()))
                                .put("customerLogin", customerLogin.getText().toString());
                    } catch (JSONException e) {
                    }

                    CustomAlert.showLoadingAlert(activity);
                    JsonServer.sendJson(json, activity, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            if(JsonServer.getString("status").equals("ok")) {
                                // The QR code comes from the reply here because the search was by
                                // phone; the later TRANSACTION command identifies the customer
                                // only by this code.
                                CustomerData customerData = new CustomerData(JsonServer.getString("customerQRCode"),
                                                                             JsonServer.getString("customerLogin"),
                                                                             JsonServer.getString("customerName"),
                                                                             JsonServer.getString("customerSurname"),
                                                                             JsonServer.getInt("markCurrent"),
                                                                             JsonServer.getInt("maxMarkCanSpend"),
                                                                             cash.get());
                                loadMainView(customerData);
                            } else if(JsonServer.getString("status").equals("customerNotExist") ||
                                      JsonServer.getString("status").equals("relationNotExist")) {

                                // Both not-found statuses are handled the same way. The main view
                                // is rebuilt before the alert so the alert appears over the fresh
                                // screen.
                                loadMainView(null);
                                CustomAlert.showAlert("Пользователь не найден", null, activity);
                            } else {
                                loadMainView(null);
                                CustomAlert.showAlert("Error", null, activity);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            loadMainView(null);
                            CustomAlert.showAlert("System error", null, activity);
                        }
                    });
                }
            });


            // Only switches visibility back; nothing is reloaded or re-requested.
            findViewById(R.id.btnBackFromQR).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.layoutTransaction).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutQRCode).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
                }
            });

            findViewById(R.id.btnShowCompanyQRCode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.layoutMain).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutQRCode).setVisibility(View.VISIBLE);

                    // A non-empty stored code is drawn straight away with no request, so the
                    // server is asked only until the first success.
                    String keptQRCode = CustomData.getString(CustomData.COMPANY_QR_CODE, activity);
                    if(!"".equals(keptQRCode)) {
                        setCompanyQrCode(keptQRCode);
                        return;
                    }

                    JSONObject json = new JSONObject();
                    try {
                        json.put("commandId", Commands.GET_COMPANY_QR_CODE)
                                .put("adminLogin", CustomData.getString(CustomData.LOGIN, activity))
                                .put("adminPassword", CustomData.getString(CustomData.PASSWORD, activity));
                    } catch (JSONException e) {
                    }

                    CustomAlert.showLoadingAlert(activity);
                    JsonServer.sendJson(json, activity, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            if(JsonServer.getString("status").equals("ok")) {
                                String companyQRCode = JsonServer.getString("companyQRCode");
                                // Cached so that later taps, even after a restart, take the early
                                // return above.
                                CustomData.saveString(companyQRCode, CustomData.COMPANY_QR_CODE, activity);
                                setCompanyQrCode(companyQRCode);
                            } else {
                                // Rebuilding the main view also hides the QR panel that was made
                                // visible above.
                                loadMainView(null);
                                CustomAlert.showAlert("Error", null, activity);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            loadMainView(null);
                            CustomAlert.showAlert("System error", null, activity);
                        }
                    });
                }
            });

            findViewById(R.id.btnShowLastTransaction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The summary is the string written by the transaction flow; until one is
                    // stored, a note says this admin has made no transactions.
                    if(!"".equals(CustomData.getString(CustomData.LAST_TRANSACTION, activity))) {
                        CustomAlert.showAlert("Последняя транзакция", CustomData.getString(CustomData.LAST_TRANSACTION, activity), activity);
                    } else {
                        CustomAlert.showAlert(null, "Данным администратором еще не проводились транзакции", activity);
                    }
                }
            });

        } else {
            // Transaction panel: the customer's details, the bill from the check step and the
            // points limit.
            findViewById(R.id.layoutMain).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutQRCode).setVisibility(View.INVISIBLE);
            findViewById(R.id.layoutTransaction).setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.textViewPhone)).setText(customerData.customerLogin);
            ((TextView)findViewById(R.id.textViewName)).setText(customerData.customerName+" "+customerData.customerSurname);
            ((TextView)findViewById(R.id.textViewCash)).setText(String.valueOf(customerData.cashBefore));
            ((TextView)findViewById(R.id.textViewMarkCurrent)).setText(String.valueOf(customerData.markCurrent));
            // The limit shown and enforced is the smaller of the points the customer holds and the
            // server's spending cap. For example, markCurrent 50 with maxMarkCanSpend 120 gives
            // 50, and markCurrent 300 with maxMarkCanSpend 120 gives 120.
            int maxMarkCanSpend;
            if(customerData.maxMarkCanSpend > customerData.markCurrent) {
                maxMarkCanSpend = customerData.markCurrent;
            } else {
                maxMarkCanSpend = customerData.maxMarkCanSpend;
            }
            ((TextView)findViewById(R.id.textViewMaxMarkCanSpend)).setText("(не более "+maxMarkCanSpend+" )");

            // Cancel drops the looked-up customer without sending anything.
            findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMainView(null);
                }
            });

            final EditText editTextMarkDecreased = findViewById(R.id.editTextMarkDecreased);
            findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or non-numeric entry becomes 0, which passes the limit check below.
                    int markDecreased = 0;
                    try {
                        markDecreased = Integer.parseInt(editTextMarkDecreased.getText().toString());
                    } catch (Exception e) {
                    }
                    if(markDecreased > maxMarkCanSpend) {
                        CustomAlert.showAlert("Ошибка", "Данное количество баллов невозможно списать, введите меньшее число баллов", activity);
                    } else {
                        // Stored on the customer object so the success message can read it back.
                        customerData.setMarkDecreased(markDecreased);

                        JSONObject json = new JSONObject();
                        try {
                            // The bill sent is cashBefore, captured when the customer was checked;
                            // editing the cash field afterwards has no effect on this request.
                            json.put("commandId", Commands.TRANSACTION)
                                    .put("adminLogin", CustomData.getString(CustomData.LOGIN, activity))
                                    .put("adminPassword", CustomData.getString(CustomData.PASSWORD, activity))
                                    .put("bill", String.valueOf(customerData.cashBefore))
                                    .put("markDecreased", String.valueOf(markDecreased))
                                    .put("customerQRCode", customerData.qrCode);
                        } catch (JSONException e) {
                        }

                        // The first runnable reads the reply and the second shows a system error;
                        // both close the loading alert.
                        CustomAlert.showLoadingAlert(activity);
                        JsonServer.sendJson(json, activity, new Runnable() {
                            @Override
                            public void run() {
                                CustomAlert.closeLoadingAlert(activity);
                                if(JsonServer.getString("status").equals("ok")) {

                                    // The discounted total takes off one currency unit per point.
                                    // For example, a bill of 1000 with 150 points spent gives
                                    // "Итого со скидкой: 850", followed by the points earned as
                                    // reported in the reply.
                                    String msg = "Итого без скидки: " + customerData.cashBefore + " Р \n" +
                                                 "Списанно баллов: " + customerData.markDecreased + " \n\n"+
                                                 "Итого со скидкой: " + (customerData.cashBefore - customerData.markDecreased) + " Р \n" +
                                                 "Начислено баллов: " + JsonServer.getInt("markIncreased");
                                    // java.sql.Time.toString gives only the time of day
                                    // (hh:mm:ss), so the stored summary carries no date.
                                    String lastTransaction = "Время: " + (new Time(System.currentTimeMillis())).toString() + "\n"+
                                                             "Клиент: " + customerData.customerName + " " + customerData.customerSurname + "\n" +
                                                             "Телефон: " + customerData.customerLogin + "\n\n"+
                                                             msg;
                                    // Overwrites the one stored summary shown by the
                                    // last-transaction button; only successful transactions are
                                    // recorded.
                                    CustomData.saveString(lastTransaction, CustomData.LAST_TRANSACTION, activity);
                                    CustomAlert.showAlert("Транзакция проведена!", msg, activity);
                                } else if(JsonServer.getString("status").equals("notTransaction")) {
                                    CustomAlert.showAlert("Невозможно провести нулевую транзакцию", null, activity);
                                } else {
                                    CustomAlert.showAlert("Error", null, activity);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                CustomAlert.closeLoadingAlert(activity);
                                CustomAlert.showAlert("System error", null, activity);
                            }
                        });
                        // Runs straight after sendJson returns, without waiting for the reply, so
                        // the screen goes back to the main panel while the request is still in
                        // flight. The callbacks only show their alert over it.
                        loadMainView(null);
                    }
                }
            });

        }
    }


    /**
     * Hides the loading label, draws the bitmap from GenerateQRCode and lets the ImageView resize
     * to the image.
     */
    private void setCompanyQrCode(String qrCode) {
        findViewById(R.id.textViewQRCodeLoad).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.qrCode)).setImageBitmap(GenerateQRCode.getBitmapQRCode(qrCode));
        findViewById(R.id.qrCode).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.qrCode)).setAdjustViewBounds(true);
    }

    /**
     * If the camera permission is granted, the scanner opens now. Otherwise checkCameraPermission
     * has just asked for it, and the bill is kept in the field so onRequestPermissionsResult can
     * call this method again.
     */
    private void scanQRCard(final int cash) {
        if(checkCameraPermission()) {
            ScanQRCode.scanQRCode(activity, new ScanQRCode.DoAfterScan() {
                @Override
                public void doAfterScan(final String qrCode) {
                    // A null code returns to a fresh main view without sending any request.
                    if(qrCode == null) {
                        loadMainView(null);
                        return;
                    }

                    JSONObject json = new JSONObject();
                    try {
                        // Same check command as the phone search, keyed by the scanned code; on
                        // success that code is reused as the customer's qrCode.
                        json.put("commandId", Commands.CHECK_TRANSACTION)
                                .put("adminLogin", CustomData.getString(CustomData.LOGIN, activity))
                                .put("adminPassword", CustomData.getString(CustomData.PASSWORD, activity))
                                .put("bill", String.valueOf(cash))
                                .put("customerQRCode", qrCode);
                    } catch (JSONException e) {
                    }

                    CustomAlert.showLoadingAlert(activity);
                    JsonServer.sendJson(json, activity, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            if(JsonServer.getString("status").equals("ok")) {
                                CustomerData customerData = new CustomerData(qrCode,
                                                                             JsonServer.getString("customerLogin"),
                                                                             JsonServer.getString("customerName"),
                                                                             JsonServer.getString("customerSurname"),
                                                                             JsonServer.getInt("markCurrent"),
                                                                             JsonServer.getInt("maxMarkCanSpend"),
                                                                             cash);
                                loadMainView(customerData);
                            } else if(JsonServer.getString("status").equals("customerNotExist") ||
                                      JsonServer.getString("status").equals("relationNotExist")) {

                                loadMainView(null);
                                CustomAlert.showAlert("Пользователь не найден", null, activity);
                            } else {
                                loadMainView(null);
                                CustomAlert.showAlert("Error", null, activity);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            CustomAlert.closeLoadingAlert(activity);
                            loadMainView(null);
                            CustomAlert.showAlert("System error", null, activity);
                        }
                    });
                }
            });
        } else {
            // remembered so the scan can resume once the permission is granted
            this.cash = cash;
        }
    }

    /**
     * Has a side effect: when the permission is missing, it opens the system request and returns
     * false straight away. The user's answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        boolean isGranted = false;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * Only a grant for the camera request code restarts the scan, with the stored bill; this time
     * checkSelfPermission passes and the scanner opens. A denial or an empty result only prints a
     * message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanQRCard(cash);
        } else {
            System.out.println("No permission!");
        }
    }

    /**
     * Walks the view tree depth-first. Every view except an EditText gets a touch listener that
     * hides the keyboard, so tapping an input field leaves it open. ViewGroups get the listener
     * and are also searched.
     */
    private void registerToHideKeyboard(View view) {

        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(v);
                    // Returning false leaves the event unconsumed, so clicks and other handlers on
                    // the view still work.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                registerToHideKeyboard(innerView);
            }
        }
    }

    /**
     * Hides the keyboard using the window token of the view that was touched; a null view is
     * ignored.
     */
    private void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
