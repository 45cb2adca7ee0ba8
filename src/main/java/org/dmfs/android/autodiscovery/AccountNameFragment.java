/*
 * Shows the account-name step of setup. While the user types, it asks the Discoverer for a service
 * name or domain and updates the hint, starting a HostLookupTask when there is only a domain.
 * Clicks on the hint, the manual-setup link or the next button go to a SetupListener, taken from
 * the parent fragment first and the activity second. Binding to DiscoveryService is made in
 * onAttach and released in onDetach; text edits and lookup results are ignored while bound is
 * false. When the layout has a next button, hints are never updated and only the button's enabled
 * state follows the text.
 */
package org.dmfs.android.autodiscovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.lookup.HostLookupListener;

public final class AccountNameFragment extends Fragment implements TextWatcher, View.OnClickListener, HostLookupListener
{
    /**
     * Not assigned in this class; connection is given a reference to this fragment in the
     * constructor.
     */
    Discoverer discoverer;
    private ServiceConnection connection;
    /**
     * Only set to false here; the text and lookup callbacks do nothing while it is false.
     */
    boolean bound;
    /**
     * Copy of the hint's enabled state from the inflated layout, restored whenever the current
     * name has no match.
     */
    private boolean defaultEnabled;
    private TextView hintView;
    private TextView manualSetupView;
    /**
     * Captured in onCreateView, together with defaultEnabled, before any text is entered.
     */
    private int defaultVisibility;

    private EditText nameEdit;
    private TextView nextButton;


    public AccountNameFragment()
    {
        connection = new NameConnection(this);
        bound = false;
        defaultEnabled = false;
    }


    @Override
    public final void onDetach()
    {
        super.onDetach();
        if (bound)
        {
            // The check keeps unbindService from being called while bound is false.
            getActivity().unbindService(connection);
        }
    }


    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // BIND_AUTO_CREATE starts DiscoveryService if it is not already running. The matching
        // unbind is in onDetach().
        activity.bindService(new Intent(activity, DiscoveryService.class), connection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public final void onHostResolved(String hostname, InetAddress result)
    {
        // A layout with a next button shows no match hints, and discoverer is not used before
        // binding, so the result is dropped in both cases.
        if (nextButton != null || !bound)
        {
            // don't do anything
            return;
        }

        // check if this is related to the current content
        String accountname = nameEdit.getText().toString().trim();
        // Lookups finish asynchronously, so the text may have changed meanwhile; comparing with
        // the domain of the current trimmed text drops results for a host the user has typed past.
        if (!TextUtils.equals(hostname, discoverer.getDomain(accountname)))
        {
            // ignore results not related to the current name
            return;
        }

        // A null address means the host did not resolve, because HostLookupTask turns
        // UnknownHostException into null, so the hint returns to its layout defaults.
        if (result != null)
        {
            hintView.setVisibility(View.VISIBLE);
            hintView.setEnabled(true);
            hintView.setText(getString(StringIds.matchFound, hostname));
        }
        else
        {
            hintView.setVisibility(defaultVisibility);
            hintView.setEnabled(defaultEnabled);
        }
    }


    @Override
    public final void afterTextChanged(Editable editable)
    {
        // Until the service connects, discoverer cannot be used, so edits are ignored.
        if (bound)
        {
            String accountName = editable.toString();

            // A known service name takes priority over a plain domain and is shown at once,
            // without a network lookup.
            String service = discoverer.lookupService(accountName);

            String host = discoverer.getDomain(accountName);

            if (nextButton != null)
            {
                // The length is that of the untrimmed text, so a name of only spaces still enables
                // the button.
                nextButton.setEnabled(accountName.length() > 0);
            }
            else
            {
                if (service != null)
                {
                    hintView.setVisibility(View.VISIBLE);
                    hintView.setEnabled(true);
                    hintView.setText(getString(StringIds.matchPending, service));
                }
                else if (host != null)
                {
                    // A new task is started for each edit; each reports back through
                    // onHostResolved, which discards results whose host no longer matches the
                    // text.
                    HostLookupTask task = new HostLookupTask(this);
                    task.execute(new String[] { host });
                }
                else
                {
                    // Neither a service nor a domain, so the hint goes back to how the layout
                    // defined it.
                    hintView.setVisibility(defaultVisibility);
                    hintView.setEnabled(defaultEnabled);
                }
            }

        }
    }


    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after)
    {
        // not used
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.nameLayout, container, false);
        this.nameEdit = (EditText) view.findViewById(ViewIds.input);
        this.hintView = (TextView) view.findViewById(ViewIds.hint);
        this.hintView.setOnClickListener(this);
        // Read before the text listener is added, so the defaults are never those left behind by a
        // match.
        this.defaultVisibility = hintView.getVisibility();
        this.defaultEnabled = hintView.isEnabled();
        this.manualSetupView = (TextView) view.findViewById(ViewIds.manualSetup);
        this.manualSetupView.setOnClickListener(this);

        nextButton = (TextView) view.findViewById(ViewIds.nextButton);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Added last, after hintView and nextButton are assigned, because afterTextChanged reads
        // both.
        nameEdit.addTextChangedListener(this);

        return view;
    }


    @Override
    public final void onClick(View view)
    {
        if (isAdded())
        {
            Fragment parent = getParentFragment();
            SetupListener listener = null;
            // If neither the parent fragment nor the activity implements SetupListener, the click
            // does nothing.
            if (parent != null && parent instanceof SetupListener)
            {
                // if we have a parent and it can handle the intent, use it
                listener = (SetupListener) parent;
            }
            else
            {
                // use the activity that called us as listener
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof SetupListener)
                {
                    listener = (SetupListener) activity;
                }
            }
            if (listener != null)
            {
                String accountname = nameEdit.getText().toString().trim();
                // Here listener is the SetupListener, and this.discoverer the Discoverer.
                if (view.getId() == ViewIds.hint)
                {
                    listener.onAccountNameEntered(accountname);
                }
                else if (view.getId() == ViewIds.manualSetup)
                {
                    PendingAccount account = new PendingAccount(accountname);
                    // Manual setup passes the trimmed name with an empty password and no URI.
                    account.setCredentials("password:", new UserCredentialsSecret(getActivity(), accountname, "", null), null);
                    // create the next intent
                    listener.onSetupRequested(account, null);
                }
                else if (view.getId() == ViewIds.nextButton)
                {
                    String service = this.discoverer.lookupService(accountname);

                    String host = this.discoverer.getDomain(accountname);

                    // With no service and no domain, setup falls back to manual entry;
                    // SetupActivity.onSetupRequested turns a null URI into a CREATE_ACCOUNT
                    // intent.
                    if (TextUtils.isEmpty(service) && TextUtils.isEmpty(host))
                    {
                        // found no service, create the manual setup intent, missing uri part will start the manual setup activity
                        PendingAccount account = new PendingAccount(accountname);
                        account.setCredentials("password:", new UserCredentialsSecret(getActivity(), accountname, "", null), null);
                        // create the next intent
                        listener.onSetupRequested(account, null);
                    }
                    else
                    {
                        // we have found a service, ask the user if he/she want to enter his/her password now
                        listener.onAccountNameEntered(accountname);
                    }
                }
            }
        }
    }


    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // not used
    }
}
