/*
 * Lets the user pick accounts of type com.google that have the service_mail feature, and saves the
 * choice in AccountPrefs. fetchAccounts asks AccountManager asynchronously. The result passes
 * through onAccountsFetched and handleAccounts, which fill the accounts array with names and then
 * call chooseAccount through the adapter. showAccountChooser then either saves a lone entry at
 * once or opens a MultiListDialog, whose dismissal collects every entry that AccountPrefs marks
 * selected. Outcomes routed through the adapter clear the saved accounts first, while those from
 * showAccountChooser and onChooserConfirmed go straight to the listener.
 */
package app.gl.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

public final class AccountChooser {
    private Context context;
    private AccountSelectionListener listener;
    private MultiListDialog dialog;
    /**
     * Holds the entry names for the dialog. It stays empty until a fetch succeeds, so showing the
     * choice before then reports onSelectionMade(false).
     */
    private String[] accounts = new String[0];
    /** Set when the add-account row closed the dialog: that dismissal reports nothing more. */
    private boolean addAccountPicked;

    private final AccountCallbackAdapter callback = new AccountCallbackAdapter(this);
    private final String accountType = "com.google";
    private final String[] features = new String[]{"service_mail"};

    public AccountChooser(Context context, AccountSelectionListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    public static final AccountSelectionListener getListener(AccountChooser chooser) {
        return chooser.listener;
    }

    private final void onAccountsFetched(AccountManagerFuture future) {
        Account[] accounts;
        // getResult throws if the lookup was cancelled or failed. Any such exception is reported
        // as onSelectionMade(false) through the adapter, which also clears the saved accounts.
        try {
            Object obj = future.getResult();
            accounts = (Account[]) obj;
        } catch (Exception e) {
            this.callback.onSelectionMade(false);
            return;
        }

        this.handleAccounts(accounts);
    }

    /**
     * With no accounts, this reports onSelectionMade(true) on API 26 and up, and false below.
     * Otherwise it copies the names in fetch order and tells the adapter they are ready.
     */
    private final void handleAccounts(Account[] accounts) {
        if (accounts == null || accounts.length <= 0) {
            if (Build.VERSION.SDK_INT >= 26) {
                this.callback.onSelectionMade(true);
            } else {
                this.callback.onSelectionMade(false);
            }
        } else {
            int length = accounts.length;
            // Example: two accounts on API 26 give {first, second, add-account label}; below 26
            // they give just {first, second}.
            if (Build.VERSION.SDK_INT >= 26) {
                // One extra entry at the end for the "add account not listed here" item
                String[] array = new String[length + 1];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = "";
                }

                this.accounts = array;
                String addAccountText;
                if (this.context != null) {
                    addAccountText = this.context.getString(R.string.add_account_not_listed_here);
                } else {
                    // Without a context, the last entry stays null.
                    addAccountText = null;
                }
                array[length] = addAccountText;
            } else {
                String[] array = new String[length];
                for (int i = 0; i < length; ++i) {
                    array[i] = "";
                }

                this.accounts = array;
            }

            for (int index = 0; index < length; ++index) {
                this.accounts[index] = accounts[index].name;
            }

            // Goes through the adapter, which calls chooseAccount and so shows the list.
            this.callback.onAccountsReady();
        }
    }

    /**
     * Zero entries report onSelectionMade(false). Exactly one entry is saved and marked selected
     * without a dialog. On API 26 and up, a single fetched account still makes two entries, so the
     * dialog opens; one entry arises only below API 26.
     */
    private final void showAccountChooser() {
        String[] accounts = this.accounts;
        if (accounts == null) {
            AccountSelectionListener list = this.listener;
            list.onSelectionMade(false);
        } else {
            accounts = this.accounts;
            if (accounts.length < 1) {
                AccountSelectionListener list = this.listener;
                list.onSelectionMade(false);
            } else {
                accounts = this.accounts;
                if (accounts.length == 1) {
                    AccountPrefs.INSTANCE.setAccounts(this.accounts[0]);
                    AccountPrefs.INSTANCE.setSelected(this.accounts[0], true);
                    AccountSelectionListener list = this.listener;
                    list.onAccountsReady();
                } else {
                    Context ctx = this.context;
                    // Cleared for each new dialog, so an add-account pick on an earlier dialog
                    // does not silence this one's dismissal.
                    addAccountPicked = false;
                    this.dialog = new MultiListDialog(ctx, (MultiListDialog.ItemListener) (new MultiListDialog.ItemListener() {
                        @Override
                        public void onItemSelected(MultiListDialog dialog, int which, String item) {
                            // Only an item equal to the literal chooseAccount counts as the
                            // add-account pick; this listener ignores other items.
                            if (item.equals("chooseAccount")) {
                                addAccountPicked = true;
                                AccountSelectionListener list = AccountChooser.this.listener;
                                list.onSelectionMade(true);
                            }
                        }

                        @Override
                        public void onClosed(MultiListDialog dialog) {
                        }
                    }), this.accounts);
                    MultiListDialog chooserDialog = this.dialog;
                    chooserDialog.show();
                    chooserDialog = this.dialog;
                    // Every dismissal runs onChooserConfirmed, including cancel and dismissDialog
                    // from a new fetch or choose, except the one of the add-account row.
                    chooserDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (!addAccountPicked) AccountChooser.this.onChooserConfirmed(dialogInterface);
                        }
                    });
                }
            }
        }
    }

    // Stores the selected accounts joined with '%'
    private final void onChooserConfirmed(DialogInterface dialogInterface) {
        // Example: entries {a, b, c} with a and c marked build a%c%, which is saved as a%c after
        // the last % is dropped. If nothing is marked, the result is onSelectionMade(false). Every
        // entry is checked, the add-account label included.
        String savedAccounts = "";
        String[] candidates = this.accounts;
        int count = candidates.length;

        String selectedAccount;
        for (int index = 0; index < count; ++index) {
            selectedAccount = candidates[index];
            if (AccountPrefs.INSTANCE.isSelected(selectedAccount)) {
                savedAccounts = savedAccounts + selectedAccount + "%";
            }
        }

        if (savedAccounts.length() == 0) {
            AccountSelectionListener list = this.listener;
            list.onSelectionMade(false);
        } else {
            selectedAccount = savedAccounts.substring(0, savedAccounts.length() - 1);
            AccountPrefs.INSTANCE.setAccounts(selectedAccount);
            AccountSelectionListener list = this.listener;
            list.onAccountsReady();
        }
    }

    /**
     * Dismisses the most recently built dialog, if any; the reference is kept afterwards.
     */
    public final void dismissDialog() {
        if (this.dialog != null) {
            MultiListDialog chooserDialog = this.dialog;
            chooserDialog.dismiss();
        }

    }

    /**
     * With a null Handler, AccountManager runs the callback on the main thread.
     */
    public final void fetchAccounts() {
        this.dismissDialog();
        AccountManager.get(this.context).getAccountsByTypeAndFeatures(this.accountType, this.features, (AccountManagerCallback) (new AccountManagerCallback() {
            public final void run(AccountManagerFuture future) {
                onAccountsFetched(future);
            }
        }), (Handler) null);
    }

    /**
     * Shows the last fetched list again. The adapter calls this after each successful fetch, and
     * it may also be called without fetching.
     */
    public final void chooseAccount() {
        this.dismissDialog();
        this.showAccountChooser();
    }

   /**
    * pickNewAccount is true when the add-account row was chosen, or when no account exists on API
    * 26 and up. onAccountsReady follows a call to AccountPrefs.setAccounts.
    */
   public static interface AccountSelectionListener {
        public void onSelectionMade(boolean pickNewAccount);

        public void onAccountsReady();
    }
}
