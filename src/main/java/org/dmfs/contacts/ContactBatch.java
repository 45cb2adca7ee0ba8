package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * A batch of {@link ContentProviderOperation}s for one authority. Operations refer to earlier ones by their position in the batch (back references).
 */
public final class ContactBatch
{
	private final ContentResolver resolver;
	private final String authority;
	private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();


	public ContactBatch(ContentResolver resolver, String authority)
	{
		this.resolver = resolver;
		this.authority = authority;
	}


	public void add(ContentProviderOperation operation)
	{
		operations.add(operation);
	}


	public void replace(int position, ContentProviderOperation operation)
	{
		operations.set(position, operation);
	}


	public int size()
	{
		return operations.size();
	}


	/**
	 * Applies all operations and empties the batch.
	 * 
	 * @return <code>true</code> if there was anything to apply.
	 * @throws IllegalStateException
	 *             if the provider failed, so a failed write fails the sync.
	 */
	public boolean execute()
	{
		if (operations.isEmpty())
		{
			return false;
		}
		try
		{
			resolver.applyBatch(authority, new ArrayList<ContentProviderOperation>(operations));
			return true;
		}
		catch (RemoteException e)
		{
			throw new IllegalStateException("can't apply batch to " + authority, e);
		}
		catch (OperationApplicationException e)
		{
			throw new IllegalStateException("can't apply batch to " + authority, e);
		}
		finally
		{
			operations.clear();
		}
	}


	/**
	 * Same as {@link #execute()}.
	 */
	public boolean commit()
	{
		return execute();
	}
}
