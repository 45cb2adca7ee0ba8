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
 * This interface is implemented by values that have a complex internal structure. A <code>ValueVisitable</code> calls the <code>ValueVisitor</code> to
 * inspect/modify its parts.
 * 
 */
public interface ValueVisitable
{
	/**
	 * Calls the passed {@link ValueVisitor} with the given position.
	 * 
	 * @param position
	 *            The position of the <code>ValueVisitable</code> that is passed to the <code>ValueVisitor</code>.
	 * @param visitor
	 *            The {@link ValueVisitor} that is visiting this <code>ValueVisitable</code>.
	 */
	void accept(int position, ValueVisitor visitor) throws IOException, InstantiationException, DavException, DavResponseException, EventException,
		VisitException, MimeDirException, MimeDirParseException, MimeDirFormatException, MimeDirValueException, SyncException;
}
