package org.dmfs.visit;

import java.io.IOException;

import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.icalendaradapter.EventException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.sync.SyncException;

/**
 * A <code>ValueVisitable</code> implementation that visits the <code>ValueVisitor</code> passing the index and a position. It simply wraps an integer index and
 * passes it to the <code>ValueVisitor</code>.
 * 
 */
public final class IndexVisitable implements ValueVisitable
{

	/**
	 * The index is fixed at construction, while the position varies with each accept call.
	 */
	private final int index;


	public IndexVisitable(int index)
	{
		this.index = index;
	}


	@Override
	public final void accept(int position, ValueVisitor visitor) throws IOException, InstantiationException, DavException, DavResponseException,
		EventException, VisitException, MimeDirException, MimeDirParseException, MimeDirFormatException, MimeDirValueException, SyncException
	{
		// Passes the caller's position and this fixed index unchanged. Any exception from the
		// visitor propagates, because nothing is caught here.
		visitor.visit(position, index);
	}
}
