/*
 * Connects AccountChooser's two stages. When accounts are ready, it makes the owner show its
 * choice. When a selection ends, it clears the stored accounts in AccountPrefs and then passes the
 * flag to the owner's listener, if one is set.
 */
package app.gl.dialog;

public final class AccountCallbackAdapter implements AccountChooser.AccountSelectionListener {
    final AccountChooser owner;

    AccountCallbackAdapter(AccountChooser owner) {
        this.owner = owner;
    }

    @Override
    public void onAccountsReady() {
        owner.chooseAccount();
    }

    @Override
    public void onSelectionMade(boolean pickNewAccount) {
        AccountPrefs.INSTANCE.setAccounts(null);
        AccountChooser.AccountSelectionListener listener = AccountChooser.getListener(owner);
        if (listener != null) {
            listener.onSelectionMade(pickNewAccount);
        }
    }
}
