/*
 * Each test builds a fresh MainActivity under Robolectric, drives it through view ids, and waits
 * by idling the main looper until a screen or alert appears. A new StubServer per test reloads its
 * data, so points changed in one test never reach another. start() must come before any view
 * helper, logIn() leads to the main screen, and nextAlert() reads and dismisses alerts one at a
 * time.
 */
package com.evsalor.bonusmoney.bonusscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/**
 * The app's jobs as a user drives them, MainActivity talking to the stub server over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(443);
    }

    @After
    public void stopServer() {
        // Null when the constructor failed or a test stopped the server without starting another,
        // so stopServer skips it.
        if (server != null) server.stop();
    }

    @Test
    public void startShowsLoginScreenUntilRegistered() {
        start();
        assertNotNull(activity.findViewById(R.id.btnLogin));

        // Values saved through the first activity are read by the second, which then opens on the
        // main screen with the saved name.
        CustomData.saveBoolean(true, "is_registered", activity);
        CustomData.saveString("Ирина Соколова", "admin_name", activity);
        start();
        assertEquals("Администратор: Ирина Соколова", text(R.id.textViewAdminName));
    }

    @Test
    public void logInChecksThePairAndSavesTheProfile() throws Exception {
        start();
        type(R.id.editTextLogin, "zerno");
        type(R.id.editTextPassword, "kofe123");
        click(R.id.btnLogin);
        // The login is refused with a prompt and no loading dialog ever opened, so no request went
        // out.
        assertEquals("Введите логин и пароль|", nextAlert());
        assertTrue(loadingDialogs() == 0);

        type(R.id.editTextLogin, "zerno-admin");
        type(R.id.editTextPassword, "kofe12");
        click(R.id.btnLogin);
        // This pair reaches the stub, which answers that authentication failed.
        assertEquals("Неправильный логин и/или пароль|", nextAlert());

        // With nothing listening the request fails outright, and the app reports it as a system
        // error.
        server.stop();
        server = null;
        type(R.id.editTextPassword, "kofe123");
        click(R.id.btnLogin);
        assertEquals("System error|", nextAlert());

        server = new StubServer(443);
        // The fields still hold the right pair, so a second click against a new server logs in and
        // stores the profile.
        click(R.id.btnLogin);
        waitFor(() -> shown(R.id.textViewAdminName));
        assertEquals("Администратор: Ирина Соколова", text(R.id.textViewAdminName));
        assertTrue(CustomData.getBoolean("is_registered", activity));
        assertEquals("zerno-admin", CustomData.getString("login", activity));
        assertEquals("kofe123", CustomData.getString("password", activity));
    }

    @Test
    public void exitAsksThenDeletesTheProfile() throws Exception {
        logIn();
        click(R.id.btnExit);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shown(R.id.layoutMain));

        click(R.id.btnExit);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Вы уверены что хотите выйти?|", alert());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm button queued on the main looper before the screens are
        // checked.
        idle();
        assertNotNull(activity.findViewById(R.id.btnLogin));
        assertFalse(CustomData.getBoolean("is_registered", activity));
        assertEquals("", CustomData.getString("login", activity));
    }

    @Test
    public void loadingDialogHoldsAlertsAndItsCancelStopsTheRequest() throws Exception {
        start();
        CustomAlert.showLoadingAlert(activity);
        // While the loading dialog shows, a new alert is held back: the latest dialog is still the
        // ProgressDialog, and the alert appears only after closeLoadingAlert.
        CustomAlert.showAlert("Ждёт загрузку", null, activity);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        CustomAlert.closeLoadingAlert(activity);
        assertEquals("Ждёт загрузку|", nextAlert());

        type(R.id.editTextLogin, "zerno-admin");
        type(R.id.editTextPassword, "kofe123");
        // StubServer.handle is synchronized, so holding the server's monitor keeps the request
        // waiting at the stub while the loading dialog's positive button, its cancel, is pressed.
        synchronized (server) {
            click(R.id.btnLogin);
            waitForRequestAtStub();
            ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            loading.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(loading.isShowing());
        }
        // Once the lock is released the stub answers; the pause and the idle give that reply time
        // to act, and nothing may show.
        Thread.sleep(1000);
        idle();
        assertNull(alert());
        assertNull(activity.findViewById(R.id.textViewAdminName));
        assertFalse(CustomData.getBoolean("is_registered", activity));

        // A new request sent while the cancelled one still runs is the only one answered.
        synchronized (server) {
            // Both requests queue behind the lock, the cancelled one with the right password and
            // the new one with a wrong one, so a wrong-pair alert and no admin name mean only the
            // newer reply was acted on.
            click(R.id.btnLogin);
            waitForRequestAtStub();
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            type(R.id.editTextPassword, "kofe12");
            click(R.id.btnLogin);
        }
        assertEquals("Неправильный логин и/или пароль|", nextAlert());
        assertNull(activity.findViewById(R.id.textViewAdminName));
    }

    @Test
    public void findCustomerByPhoneOpensTransactionScreen() throws Exception {
        logIn();
        EditText phone = activity.findViewById(R.id.editTextCustomerLogin);
        // Digits are appended one by one, as from a keyboard, so the phone watcher formats each
        // step into the mask.
        for (char digit : "9123456789".toCharArray()) phone.append(String.valueOf(digit));
        assertEquals("+7 (912) 345-67-89", phone.getText().toString());
        type(R.id.editTextCash, "200");
        click(R.id.btnFindCustomer);
        waitFor(() -> shown(R.id.layoutTransaction));
        assertEquals("+7 (912) 345-67-89", text(R.id.textViewPhone));
        assertEquals("Анна Смирнова", text(R.id.textViewName));
        assertEquals("200", text(R.id.textViewCash));
        assertEquals("120", text(R.id.textViewMarkCurrent));
        // The limit is 60, which is 30 percent of the bill of 200.
        assertEquals("(не более 60 )", text(R.id.textViewMaxMarkCanSpend));

        click(R.id.btnCancel);
        assertTrue(shown(R.id.layoutMain));
        type(R.id.editTextCustomerLogin, "912345");
        click(R.id.btnFindCustomer);
        assertEquals("Введите номер клиента|", nextAlert());
        // The stub serves neither number, and both must give the same not-found alert.
        for (String unknown : new String[] {"9990000000", "9265554411"}) {
            type(R.id.editTextCustomerLogin, unknown);
            click(R.id.btnFindCustomer);
            assertEquals("Пользователь не найден|", nextAlert());
        }
    }

    @Test
    public void transactionSpendsPointsWithinTheLimit() throws Exception {
        logIn();
        find("9123456789", "1000");
        // The limit is 120, the customer's current points, not the 300 that 30 percent of a 1000
        // bill would allow; 121 is one over it.
        assertEquals("(не более 120 )", text(R.id.textViewMaxMarkCanSpend));
        type(R.id.editTextMarkDecreased, "121");
        click(R.id.btnOk);
        assertEquals("Ошибка|Данное количество баллов невозможно списать, введите меньшее число баллов", nextAlert());
        assertTrue(shown(R.id.layoutTransaction));

        type(R.id.editTextMarkDecreased, "100");
        click(R.id.btnOk);
        // Spending 100 leaves 900 to pay, and the 45 earned is 5 percent of that 900.
        assertEquals("Транзакция проведена!|Итого без скидки: 1000 Р \nСписанно баллов: 100 \n\n"
                + "Итого со скидкой: 900 Р \nНачислено баллов: 45", nextAlert());
        assertTrue(shown(R.id.layoutMain));

        find("9123456789", "0");
        // The stub keeps points in memory: 120 − 100 + 45 = 65.
        assertEquals("65", text(R.id.textViewMarkCurrent));
        click(R.id.btnOk);
        assertEquals("Невозможно провести нулевую транзакцию|", nextAlert());
    }

    @Test
    public void lastTransactionIsShownOnceMade() throws Exception {
        logIn();
        click(R.id.btnShowLastTransaction);
        assertEquals("|Данным администратором еще не проводились транзакции", nextAlert());

        find("9031112233", "100");
        click(R.id.btnOk);
        nextAlert();
        click(R.id.btnShowLastTransaction);
        String shown = nextAlert();
        // The time varies, so only the start and the end of the alert are matched; a 100 bill with
        // nothing spent earns 5.
        assertTrue(shown, shown.startsWith("Последняя транзакция|Время: "));
        assertTrue(shown, shown.endsWith("Клиент: Борис Кузнецов\nТелефон: +7 (903) 111-22-33\n\n"
                + "Итого без скидки: 100 Р \nСписанно баллов: 0 \n\nИтого со скидкой: 100 Р \nНачислено баллов: 5"));
    }

    @Test
    public void scanningACardFindsItsCustomerOnceCameraIsAllowed() throws Exception {
        logIn();
        type(R.id.editTextCash, "200");
        click(R.id.btnScanQRCard);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // A denied camera permission opens no scanner.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(ShadowDialog.getLatestDialog() instanceof ScanQRCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ScanQRCode scan = (ScanQRCode) ShadowDialog.getLatestDialog();
        // A blank frame fails to decode, so the scan goes on and the dialog stays open.
        shadowOf(scan.camera).invokePreviewCallback(frame(null));
        assertTrue(scan.isShowing());
        // A frame with the card's code is decoded inside the callback, which releases the camera
        // before returning; the customer lookup comes later, hence the waitFor.
        shadowOf(scan.camera).invokePreviewCallback(frame("card:anna"));
        assertTrue(shadowOf(scan.camera).isReleased());
        waitFor(() -> shown(R.id.layoutTransaction));
        assertEquals("Анна Смирнова", text(R.id.textViewName));
        // Found from the scanned card, with the limit still 30 percent of the 200 bill.
        assertEquals("(не более 60 )", text(R.id.textViewMaxMarkCanSpend));
    }

    @Test
    public void cancelledScanReturnsToMainScreen() throws Exception {
        logIn();
        // With the permission already granted, the click opens the scanner straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btnScanQRCard);
        ScanQRCode scan = (ScanQRCode) ShadowDialog.getLatestDialog();
        // cancel() goes through the scanner's cancel listener, which releases the camera and hands
        // null back, leaving the main screen.
        scan.cancel();
        idle();
        assertTrue(shadowOf(scan.camera).isReleased());
        assertTrue(shown(R.id.layoutMain));
    }

    @Test
    public void companyQRCodeIsLoadedOnceThenKept() throws Exception {
        logIn();
        click(R.id.btnShowCompanyQRCode);
        assertTrue(shown(R.id.textViewQRCodeLoad));
        waitFor(() -> shown(R.id.qrCode));
        // The image is decoded back to text to show that it holds the company's code.
        assertEquals("company:zerno", readQRCode());
        assertEquals("company:zerno", CustomData.getString(CustomData.COMPANY_QR_CODE, activity));

        click(R.id.btnBackFromQR);
        assertTrue(shown(R.id.layoutMain));
        int requests = loadingDialogs();
        click(R.id.btnShowCompanyQRCode);
        assertTrue(shown(R.id.qrCode));
        // No new ProgressDialog on the second show means the saved code was used and no request
        // was sent.
        assertEquals(requests, loadingDialogs());
        assertEquals("company:zerno", readQRCode());
    }

    @Test
    public void wrongAdminPairGetsError() throws Exception {
        start();
        CustomData.saveBoolean(true, "is_registered", activity);
        CustomData.saveString("zerno-admin", "login", activity);
        // The saved pair doesn't match the stub's data, so the lookup and the company code each
        // get its wrong-admin status, shown as a bare Error alert.
        CustomData.saveString("changed", "password", activity);
        start();
        find("9123456789", "100");
        assertEquals("Error|", nextAlert());
        click(R.id.btnShowCompanyQRCode);
        assertEquals("Error|", nextAlert());
        assertTrue(shown(R.id.layoutMain));
    }

    private void start() {
        // setup() takes the activity through create, start and resume; each call builds a new
        // activity and replaces the field.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void logIn() throws Exception {
        start();
        type(R.id.editTextLogin, "zerno-admin");
        type(R.id.editTextPassword, "kofe123");
        click(R.id.btnLogin);
        waitFor(() -> shown(R.id.textViewAdminName));
    }

    /**
     * Looks a customer up by phone with a bill; the reply is left to the caller's checks.
     */
    private void find(String phone, String cash) throws Exception {
        type(R.id.editTextCustomerLogin, phone);
        type(R.id.editTextCash, cash);
        click(R.id.btnFindCustomer);
        // Waits for either outcome, so a failed lookup returns too and its alert is left for the
        // caller.
        waitFor(() -> shown(R.id.layoutTransaction) || alert() != null);
    }

    /**
     * setText fires the field's text watchers, so the phone field is reformatted at once.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        // A view can be absent when its screen isn't the current one; isShown also needs every
        // ancestor to be visible.
        return view != null && view.isShown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper, where the replies' callbacks run, until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms bound the wait at about 10 seconds plus the idling time.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Idles the main looper until the stub's thread waits for the stub's lock, which the test holds,
     * with the request sent.
     */
    private static void waitForRequestAtStub() throws InterruptedException {
        // The stub's handler is synchronized, so its thread, waiting for the monitor the test
        // holds, is BLOCKED with handle on top of its stack.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getState() == Thread.State.BLOCKED
                && thread.getValue().length > 0 && thread.getValue()[0].getMethodName().equals("handle")));
    }

    /**
     * "title|message" of the alert on top, or null while none shows.
     */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends the platform AlertDialog, not the support one tested here, so a
        // loading dialog gives null.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + "|" + message.getText();
    }

    private static String nextAlert() throws InterruptedException {
        waitFor(() -> alert() != null);
        String shown = alert();
        // Dismissed so the next alert() sees the dialog behind it; idling lets any alert that
        // waited behind it show.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        return shown;
    }

    private static int loadingDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) count++;
        }
        return count;
    }

    /**
     * A 640x480 NV21 camera frame showing the text as a QR code, or nothing for null.
     */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full-size luminance plane, then a half-size chroma plane; 128 everywhere is
        // a flat gray with neutral colour.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        if (text == null) return frame;
        // Encoded at the frame's size, which must equal the preview size the scanner reads, with
        // dark modules written as 0 and light ones as 255 into the luminance plane only.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                frame[y * 640 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private String readQRCode() throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
