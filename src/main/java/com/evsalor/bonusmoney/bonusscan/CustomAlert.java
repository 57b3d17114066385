/*
 * Coordinates one loading dialog with ordinary alerts through static state, so an alert requested
 * during loading appears only after the loading dialog is gone. showLoadingAlert and
 * closeLoadingAlert request state changes, the dialog's show and dismiss listeners report actual
 * ones, and the synchronized changeAlertState reconciles both. For example, if closeLoadingAlert
 * runs before the dialog has appeared, the state becomes NEED_CLOSE, so the later onShow dismisses
 * it at once, and its onDismiss then shows any pending alert.
 */
package com.evsalor.bonusmoney.bonusscan;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class CustomAlert {

    // Состояние окна загрузки: алерт, вызванный во время загрузки, показывается только после её закрытия
    protected enum AlertState {
        PREPARE_TO_SHOW,
        SHOWING,
        ABSENCE,
        NEED_CLOSE
    }

    /**
     * Pending alert held until the loading dialog closes; only the most recent request is kept.
     */
    private static AlertDialog alertDialog = null;
    private static ProgressDialog loadingDialog = null;
    private static AlertState state = AlertState.ABSENCE;

    public static void showAlert(String title, String message, final AppCompatActivity activity) {

        // Discards any earlier pending alert so only this one can appear later.
        alertDialog = null;

        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setTitle(title);
        if(message != null) alert.setMessage(message);

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ок", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showAlert(alert);
    }

    /**
     * Shown at once even during loading, and clears any pending alert; the positive button closes
     * it and then runs outAction on the UI thread.
     */
    public static void showExitAlert(String title, final Runnable outAction, final AppCompatActivity activity) {

        alertDialog = null;

        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setTitle(title);

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Выйти", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.runOnUiThread(outAction);
            }
        });

        alert.show();
    }

    /**
     * Shows immediately only when no loading dialog exists; in every other state the alert becomes
     * the pending one.
     */
    private static void showAlert(AlertDialog dialog) {
        if(state == AlertState.ABSENCE) dialog.show();
        else CustomAlert.alertDialog = dialog;
    }

    public static void showLoadingAlert(final AppCompatActivity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Loading...");
        // Closes the dialog and also stops the current JsonServer request, ignoring any error from
        // stopping.
        dialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeLoadingAlert(activity);
                try {
                    JsonServer.stopLoad();
                } catch (Exception e){}
            }
        });

        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                changeAlertState(AlertState.SHOWING);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                changeAlertState(AlertState.ABSENCE);
            }
        });

        loadingDialog = dialog;

        // A new loading round drops any alert still waiting from before.
        alertDialog = null;

        changeAlertState(AlertState.PREPARE_TO_SHOW);
    }

    public static void closeLoadingAlert(final AppCompatActivity activity) {
        changeAlertState(AlertState.NEED_CLOSE);
    }

    /**
     * Requests that match no branch, such as PREPARE_TO_SHOW while a dialog is SHOWING, leave the
     * state unchanged.
     */
    private static synchronized void changeAlertState(AlertState toState) {

        // Reached from onDismiss: any pending alert is shown, and errors while showing it are
        // ignored.
        if(toState == AlertState.ABSENCE) {
            state = AlertState.ABSENCE;
            try {
                if (alertDialog != null) alertDialog.show();
            } catch (Exception e) {}
        }
        else if(toState == AlertState.NEED_CLOSE && state == AlertState.ABSENCE) {
            // окно загрузки не показано, закрывать нечего
        }
        else if(toState == AlertState.NEED_CLOSE && state == AlertState.SHOWING) {
            state = AlertState.NEED_CLOSE;
            loadingDialog.dismiss();
        }
        else if(toState == AlertState.NEED_CLOSE && state == AlertState.PREPARE_TO_SHOW) {
            // The dialog was asked to show but has not appeared yet, so the close is deferred
            // until onShow arrives.
            state = AlertState.NEED_CLOSE;
        }
        else if(toState == AlertState.PREPARE_TO_SHOW && state == AlertState.ABSENCE) {
            // Only a dialog-free state starts a new loading dialog.
            state = AlertState.PREPARE_TO_SHOW;
            loadingDialog.show();
        }
        else if(toState == AlertState.SHOWING && state == AlertState.NEED_CLOSE) {
            // Completes a deferred close: the dialog appeared after a close was requested, so it
            // is dismissed right away.
            state = AlertState.SHOWING;
            loadingDialog.dismiss();
        }
        else if(toState == AlertState.SHOWING) {
            state = AlertState.SHOWING;
        }

    }
}
