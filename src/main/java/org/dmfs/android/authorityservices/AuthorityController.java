package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorrinia.connect.sync.R;

/**
 * The list of an account's collections: one section per authority that has a user-visible sync adapter for the account type and an
 * {@link AuthorityService}, titled with the provider's label. Tapping a row toggles the collection; the toggles are written when the list pauses.
 */
public final class AuthorityController extends Fragment implements ServiceCallback, ViewBinder, AdapterView.OnItemClickListener
{
	private final static String ARG_ACCOUNT = "account";

	/**
	 * One connection per authority.
	 */
	final List<AuthorityServiceConnection> serviceConnections = new ArrayList<AuthorityServiceConnection>(4);
	private final Map<String, ListDataAdapter> adapters = new HashMap<String, ListDataAdapter>(4);
	private CompositeListAdapter listAdapter;
	private ListView listView;


	public static AuthorityController forAccount(Account account)
	{
		AuthorityController controller = new AuthorityController();
		Bundle args = new Bundle(1);
		args.putParcelable(ARG_ACCOUNT, account);
		controller.setArguments(args);
		return controller;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Account account = getArguments().getParcelable(ARG_ACCOUNT);
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			if (account.type.equals(type.accountType) && type.isUserVisible())
			{
				serviceConnections.add(new AuthorityServiceConnection(this, getActivity(), account, type.authority, this));
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		listView = new ListView(inflater.getContext());
		listAdapter = new CompositeListAdapter(inflater.getContext(), LayoutIds.sectionTitle);
		for (Map.Entry<String, ListDataAdapter> entry : adapters.entrySet())
		{
			listAdapter.addAdapter(entry.getValue(), this, title(entry.getKey()));
		}
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		return listView;
	}


	@Override
	public void onStart()
	{
		super.onStart();
		listView.post(new ConnectRunnable(this));
	}


	@Override
	public void onResume()
	{
		super.onResume();
		if (!ContentResolver.getMasterSyncAutomatically())
		{
			Snackbar.make(listView, R.string.authority_master_sync_off, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.authority_master_sync_on, new SnackbarClickListener(this, listView)).show();
		}
	}


	@Override
	public void onPause()
	{
		super.onPause();
		for (ListDataAdapter adapter : adapters.values())
		{
			adapter.refresh();
		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		for (AuthorityServiceConnection serviceConnection : serviceConnections)
		{
			serviceConnection.unbind();
		}
	}


	/**
	 * Adds the section of an authority when its adapter arrives first; later results change the adapter's cursor, which updates the list.
	 */
	@Override
	public void onResult(String authority, ListDataAdapter adapter)
	{
		if (!adapters.containsKey(authority))
		{
			adapters.put(authority, adapter);
			if (listAdapter != null)
			{
				listAdapter.addAdapter(adapter, this, title(authority));
				// the list reads the number of view types only when it gets its adapter
				listView.setAdapter(listAdapter);
			}
		}
	}


	private String title(String authority)
	{
		String label = ProviderLabels.getProviderLabel(getActivity(), authority);
		return label == null ? authority : label;
	}


	/**
	 * Section titles show just their text.
	 */
	@Override
	public void bindView(View view, int index)
	{
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ListAdapter subAdapter = listAdapter.getSubAdapter(position);
		if (subAdapter instanceof ListDataAdapter)
		{
			((ListDataAdapter) subAdapter).toggle(listAdapter.getSubPosition(position));
		}
	}
}
