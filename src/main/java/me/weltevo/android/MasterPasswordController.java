/*
 * Drives the password dialogs that unlock, set, remove and change the master password of a
 * KeyStore2 vault, reporting success or cancellation through an optional PasswordResultCallback.
 * Each handler encodes input as UTF-8 and calls vault.unlock or vault.save; a KeyStoreException2
 * reopens the same dialog with an error message, while an IOException in save is logged and shown
 * as a toast. While an unlock dialog is pending, the controller listens on the vault so that
 * onUnlocked can dismiss the dialog and unregister itself.
 */
package me.weltevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import app.keystore.KeyStore2;
import app.util.Logger2;
import me.weltevo.R;

public class MasterPasswordController implements KeyStore2.KeyStoreListener {
    private final KeyStore2 vault;
    private final Context context;
    /**
     * May be null; every handler checks before calling it.
     */
    PasswordResultCallback callback;
    /**
     * The last unlock dialog shown, kept so onUnlocked can dismiss it.
     */
    private AlertDialog dialog;

    public MasterPasswordController(KeyStore2 vault, Context context) {
        this.vault = vault;
        this.context = context;
    }

    @Override
    public void onUnlocked() {
        // Only the unlock dialog is tracked; a failed dismiss is logged, and the reference is
        // dropped either way.
        if (null != dialog && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger2.logError(1348298997L, "dismiss-mdlg", e);
            }
            dialog = null;
        }
        vault.removeListener(this);
    }

    @Override
    public void onLocked() {
    }

    /**
     * Shows a dialog for changing the master password.
     */
    public void showChangePasswordDialog(String errorMessage) {
        PasswordDialog pwd = new PasswordDialog(context, R.string.newpassword_action_change);
        pwd.setTitle(R.string.newpassword_title_change);
        pwd.setCallback(new PasswordDialog.PasswordDialogCallback() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSubmit(DialogInterface dialog, String currentPassword, String password1, String password2) {
                // The two new-password fields must match before the vault is touched; otherwise
                // the dialog reopens with a mismatch message.
                if (password1.equals(password2)) {
                    try {
                        vault.save(currentPassword.getBytes("utf-8"), password1.getBytes("utf-8"));
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 support is required of every Java platform, so this branch is not
                        // expected to run.
                        throw new RuntimeException(e);
                    } catch (IOException e) {
                        Logger2.logError(88150848112L, "changing-mpw", e);
                        Toast.makeText(context, "Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    } catch (KeyStore2.KeyStoreException2 c) {
                        String msg = context.getString(R.string.newpassword_change_incorrect);
                        showChangePasswordDialog(msg);
                    }
                } else {
                    String msg = context.getString(R.string.newpassword_change_mismatch);
                    showChangePasswordDialog(msg);
                }
            }
        });
        if (errorMessage != null) {
            pwd.setMessage(errorMessage);
        }
        pwd.setCancelable(false);
        // Not cancelable, so back presses and outside taps don't close it; only the buttons end
        // it.
        pwd.show();
    }

    /**
     * Removes this controller as listener from the key store.
     */
    private void relock() {
        vault.removeListener(this);
    }

    /**
     * set true asks only for the new password twice and saves it with no old one; set false asks
     * only for the current password and saves with no new one. The checkbox is resynced to
     * vault.isPasswordProtected() after cancel and after each submit, except when a mismatch
     * reopens the dialog.
     */
    public void showSetPasswordDialog(final CheckBoxPreference checkBox, final boolean set, String errorMessage) {
        int title = set ? R.string.newpassword_title_set : R.string.newpassword_title_remove;
        int action = set ? R.string.newpassword_action_set : R.string.newpassword_action_unset;
        PasswordDialog p = new PasswordDialog(context, action);
        p.setTitle(title);
        p.setCurrentPasswordVisible(!set);
        p.setNewPasswordVisible(set);
        if (errorMessage != null) {
            p.setMessage(errorMessage);
        }
        p.setCallback(new PasswordDialog.PasswordDialogCallback() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkBox.setChecked(vault.isPasswordProtected());
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onSubmit(DialogInterface dialog, String current, String newp1, String newp2) {
                if (set && !newp1.equals(newp2)) {
                    String msg = context.getString(R.string.newpassword_change_mismatch);
                    showSetPasswordDialog(checkBox, set, msg);
                    return;
                }
                try {
                    if (set) {
                        vault.save(null, newp1.getBytes("utf-8"));
                    } else {
                        vault.save(current.getBytes("utf-8"), null);
                    }
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    Logger2.logError(8451144587L, "setting-mpw", e);
                    Toast.makeText(context, "Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } catch (KeyStore2.KeyStoreException2 c) {
                    String msg = context.getString(R.string.newpassword_password_incorrect);
                    showSetPasswordDialog(checkBox, set, msg);
                }
                // Also runs after an IOException or a reopened dialog, so the checkbox reflects
                // the vault rather than the click.
                checkBox.setChecked(vault.isPasswordProtected());
            }
        });
        p.setCancelable(false);
        p.show();
    }

    /**
     * Setup the password-dialog so that the callback gets informed
     * about the dialog result. Returns null when already unlocked
     *
     * @return null, unless status is locked and a dialog was created
     */
    public AlertDialog showUnlockDialog(String errorMessage) {
        // No dialog when already unlocked; callers get null and the callback is not called.
        if (vault.isUnlocked()) return null;
        // Registered before showing, so an unlock reported by the vault while the dialog is open
        // dismisses it via onUnlocked.
        vault.addListener(this);
        PasswordDialog p = new PasswordDialog(context, R.string.newpassword_action_unlock);
        p.setCallback(new PasswordDialog.PasswordDialogCallback() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onResult(false);
                }
                // in theory the listener should be removed already, but just in case
                relock();
            }

            @Override
            public void onSubmit(DialogInterface dialog, String password1, String password2a, String password2b) {
                try {
                    vault.unlock(password1.getBytes("utf-8"));
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new Error(e);
                } catch (KeyStore2.KeyStoreException2 c) {
                    String msg = context.getString(R.string.newpassword_password_incorrect);
                    // A wrong password opens a new unlock dialog with the error message, which
                    // replaces the tracked one.
                    showUnlockDialog(msg);
                } finally {
                    // The listener is removed after every submit, whatever the outcome.
                    relock();
                }
            }
        });
        p.setTitle(R.string.newpassword_title_unlock);
        p.setCurrentPasswordLabel(context.getString(R.string.newpassword_masterpassword));
        p.setNewPasswordVisible(false);
        if (errorMessage != null) {
            p.setMessage(errorMessage);
        }
        p.setCancelable(false);
        // show() builds and displays the dialog; the result is stored for onUnlocked and returned.
        dialog = p.show();
        return dialog;
    }

    public void setCallback(PasswordResultCallback callback) {
        this.callback = callback;
    }

    public interface PasswordResultCallback {

        void onResult(boolean success);
    }
}
