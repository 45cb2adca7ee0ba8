package org.dmfs.visit;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.icalendaradapter.EventException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.sync.SyncException;
import org.dmfs.visit.entity.SyncEntity;

/**
 * The two-way sync engine. It pairs the children of a remote and a local {@link MimeDirContext} by their key and brings each pair in line: a change on one
 * side is copied to the other, new and deleted items are created or deleted on the other side. When both sides changed an item the server wins.
 * <p>
 * Changes are written by {@link #commit()}: first the remote side, then the new href and ETag of every uploaded item is handed to its local copy, then the
 * local side.
 */
public final class SyncVisitor implements ValueVisitor
{
	private final static String TAG = "org.dmfs.visit.SyncVisitor";

	/**
	 * The flag a remote context has set when its children are all items of the collection (not only the changed ones), so a local item without a remote
	 * partner has been deleted on the server.
	 */
	public final static int COMPLETE = 0x20;

	private final MimeDirContext remote;
	private final MimeDirContext local;
	private final boolean noUpload;
	private final boolean revertLocal;
	private final MimeDirProperty descriptor;

	private int limit = Integer.MAX_VALUE;
	private int uncommitted = 0;
	private boolean complete = true;

	/**
	 * Pairs of local item and its remote copy, waiting for the remote's new href and ETag.
	 */
	private final List<SyncEntity[]> uploads = new ArrayList<SyncEntity[]>();


	/**
	 * @param remote
	 *            the server side.
	 * @param local
	 *            the device side.
	 * @param noUpload
	 *            <code>true</code> to send no local change to the server.
	 * @param revertLocal
	 *            <code>true</code> to overwrite local changes with the server's version.
	 * @param descriptor
	 *            what is handed to both sides when they write their changes.
	 */
	public SyncVisitor(MimeDirContext remote, MimeDirContext local, boolean noUpload, boolean revertLocal, MimeDirProperty descriptor)
	{
		this.remote = remote;
		this.local = local;
		this.noUpload = noUpload;
		this.revertLocal = revertLocal;
		this.descriptor = descriptor;
	}


	/**
	 * Commit after every <code>limit</code> changed items.
	 */
	public void setLimit(int limit)
	{
		this.limit = limit > 0 ? limit : Integer.MAX_VALUE;
	}


	/**
	 * Syncs at most <code>setSize</code> changed items.
	 * 
	 * @return <code>true</code> if all items are in sync, <code>false</code> if items are left for another run.
	 */
	public boolean visit(ValueVisitable start, int setSize) throws IOException, InstantiationException, DavException, DavResponseException, EventException,
		VisitException, MimeDirException, MimeDirParseException, MimeDirFormatException, MimeDirValueException, SyncException
	{
		complete = true;
		start.accept(setSize, this);
		return complete;
	}


	/**
	 * Syncs the remote children from the <code>index</code>th (1 based) on, then the local children that had no remote partner, until <code>position</code>
	 * items have been changed.
	 */
	@Override
	public void visit(int position, int index) throws IOException, InstantiationException, DavException, DavResponseException, EventException, VisitException,
		MimeDirException, MimeDirParseException, MimeDirFormatException, MimeDirValueException, SyncException
	{
		int changes = 0;
		Map<SyncEntity, Boolean> paired = new IdentityHashMap<SyncEntity, Boolean>();

		SyncEntity[] remoteChildren = remote.getChildren();
		for (int i = Math.max(index, 1) - 1; i < remoteChildren.length; ++i)
		{
			if (changes >= position)
			{
				complete = false;
				return;
			}
			SyncEntity remoteItem = remoteChildren[i];
			SyncEntity localItem = local.removeChild(remoteItem);
			if (localItem != null)
			{
				paired.put(localItem, Boolean.TRUE);
			}
			if (syncPair(remoteItem, localItem))
			{
				changes = changed(changes);
			}
		}

		boolean remoteComplete = remote.hasFlag(COMPLETE);
		for (SyncEntity localItem : local.getChildren())
		{
			if (paired.containsKey(localItem))
			{
				continue;
			}
			if (changes >= position)
			{
				complete = false;
				return;
			}
			if (syncLocal(localItem, remoteComplete))
			{
				changes = changed(changes);
			}
		}
	}


	private int changed(int changes) throws IOException, InstantiationException, DavException, DavResponseException, MimeDirException,
		MimeDirParseException, MimeDirFormatException
	{
		if (++uncommitted >= limit)
		{
			commit();
		}
		return changes + 1;
	}


	/**
	 * Syncs a remote item that was listed by the server with its local partner (if any).
	 * 
	 * @return <code>true</code> if anything was changed.
	 */
	private boolean syncPair(SyncEntity remoteItem, SyncEntity localItem) throws IOException, InstantiationException, DavException, DavResponseException,
		EventException, VisitException, MimeDirException, MimeDirParseException, MimeDirValueException, SyncException
	{
		if (remoteItem.getSyncState() == 4)
		{
			// deleted on the server
			if (localItem == null)
			{
				return false;
			}
			Logger.verbose(TAG, "deleted on server: " + remoteItem.getKey());
			local.deleteChild(localItem);
			return true;
		}

		if (localItem == null)
		{
			Logger.verbose(TAG, "new on server: " + remoteItem.getKey());
			local.addChild(remoteItem);
			return true;
		}

		int localState = localItem.getSyncState();
		boolean sameVersion = sameVersion(localItem, remoteItem);
		if (localState == 3 || localState == 4)
		{
			if (!sameVersion || revertLocal)
			{
				// changed on both sides, the server wins
				Logger.verbose(TAG, "conflict or revert, taking the server's version of " + remoteItem.getKey());
				localItem.copyFrom(remoteItem);
				return true;
			}
			return upload(localItem, remoteItem);
		}

		if (sameVersion || localItem.isSameValue(remoteItem))
		{
			return false;
		}
		Logger.verbose(TAG, "changed on server: " + remoteItem.getKey());
		localItem.copyFrom(remoteItem);
		return true;
	}


	/**
	 * Syncs a local item the server didn't list.
	 * 
	 * @return <code>true</code> if anything was changed.
	 */
	private boolean syncLocal(SyncEntity localItem, boolean remoteComplete) throws IOException, InstantiationException, DavException,
		DavResponseException, EventException, VisitException, MimeDirException, MimeDirParseException, MimeDirValueException, SyncException
	{
		switch (localItem.getSyncState())
		{
			case 1:
				if (!remoteComplete)
				{
					return false;
				}
				Logger.verbose(TAG, "gone on server: " + localItem.getKey());
				local.deleteChild(localItem);
				return true;

			case 2:
				if (revertLocal)
				{
					local.deleteChild(localItem);
					return true;
				}
				if (noUpload)
				{
					return false;
				}
				Logger.verbose(TAG, "new on device: " + localItem.getKey());
				SyncEntity copy = remote.addChild(localItem);
				if (copy != null)
				{
					uploads.add(new SyncEntity[] { localItem, copy });
				}
				return true;

			case 3:
			case 4:
				if (noUpload && !revertLocal)
				{
					return false;
				}
				SyncEntity remoteItem = remoteComplete ? null : remote.removeChild(localItem);
				if (remoteItem == null)
				{
					// not on the server (any more)
					Logger.verbose(TAG, "gone on server: " + localItem.getKey());
					local.deleteChild(localItem);
					return true;
				}
				if (revertLocal)
				{
					localItem.copyFrom(remoteItem);
					return true;
				}
				return upload(localItem, remoteItem);

			default:
				return false;
		}
	}


	/**
	 * Sends a local change or deletion to the server, unless uploads are off.
	 */
	private boolean upload(SyncEntity localItem, SyncEntity remoteItem) throws IOException, DavException, DavResponseException, EventException,
		VisitException, MimeDirException, SyncException
	{
		if (noUpload)
		{
			return false;
		}
		if (localItem.getSyncState() == 4)
		{
			Logger.verbose(TAG, "deleted on device: " + localItem.getKey());
			remote.deleteChild(remoteItem);
			local.deleteChild(localItem);
		}
		else
		{
			Logger.verbose(TAG, "changed on device: " + localItem.getKey());
			remoteItem.copyFrom(localItem);
			uploads.add(new SyncEntity[] { localItem, remoteItem });
		}
		return true;
	}


	private static boolean sameVersion(SyncEntity localItem, SyncEntity remoteItem)
	{
		return localItem instanceof MimeDirContext && remoteItem instanceof MimeDirContext
			&& TextUtils.equals(((MimeDirContext) localItem).getLabel(), ((MimeDirContext) remoteItem).getLabel());
	}


	/**
	 * Writes the changes: the remote side first, then the new href and ETag of each uploaded item to its local copy, then the local side. An item whose
	 * upload failed (no ETag) keeps its local state, so it is sent again next time.
	 */
	public void commit() throws IOException, InstantiationException, DavException, DavResponseException, MimeDirException, MimeDirParseException,
		MimeDirFormatException
	{
		remote.readProperty(descriptor);
		for (SyncEntity[] upload : uploads)
		{
			if (upload[0] instanceof MimeDirContext && upload[1] instanceof MimeDirContext)
			{
				String etag = ((MimeDirContext) upload[1]).getLabel();
				String href = upload[1].getSyncId() != null ? upload[1].getSyncId() : upload[1].getKey();
				if (etag != null && href != null)
				{
					((MimeDirContext) upload[0]).setParameter(href, etag);
				}
			}
		}
		uploads.clear();
		local.readProperty(descriptor);
		uncommitted = 0;
	}
}
