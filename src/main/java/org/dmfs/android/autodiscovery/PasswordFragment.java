/*
 * Asks for the password of an account name given through setAccountName. On submit it builds a
 * PendingAccount with a user-credentials secret and auth token and hands it to an AccountCallbacks
 * listener, preferring the parent fragment over the activity. mAccount and mSetupLaunched carry
 * @Retain for RetentionFragment. mSetupLaunched lets the submit button act only once.
 */
package org.dmfs.android.autodiscovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.retentionmagic.RetentionFragment;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.android.ui.PasswordEdit;

public final class PasswordFragment extends RetentionFragment implements View.OnClickListener
{
    /**
     * Set through setAccountName; SetupActivity calls it right after constructing the fragment.
     */
    @Retain
    private String mAccount;

    private PasswordEdit passwordEdit;

    @Retain
    private boolean mSetupLaunched;


    public PasswordFragment()
    {
        mSetupLaunched = false;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.passwordLayout, container, false);
        this.passwordEdit = (PasswordEdit) view.findViewById(ViewIds.input);
        view.findViewById(ViewIds.submitButton).setOnClickListener(this);
        return view;
    }


    public final PasswordFragment setAccountName(String accountname)
    {
        mAccount = accountname;
        return this;
    }


    @Override
    public final void onClick(View view)
    {
        // The flag is set before the listener is looked up, so later taps are ignored even when no
        // listener is found.
        if (isAdded() && !mSetupLaunched)
        {
            mSetupLaunched = true;

            String password = passwordEdit.getText();

            AccountCallbacks listener = null;
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof AccountCallbacks)
            {
                // if we have a parent and it can handle the intent, use it
                listener = (AccountCallbacks) parent;
            }
            else
            {
                // use the activity that called us as listener
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof AccountCallbacks)
                {
                    listener = (AccountCallbacks) activity;
                }
            }
            if (listener != null)
            {
                // The same password feeds both the secret and the auth token; 'password:' is the
                // same string AccountNameFragment passes for manual setup.
                PendingAccount account = new PendingAccount(mAccount).setCredentials("password:", new UserCredentialsSecret(getActivity(), mAccount, password, null), new UserCredentialsAuthToken(getActivity(), mAccount, password, null));
                listener.startDiscovery(account);
            }
        }
    }
}
