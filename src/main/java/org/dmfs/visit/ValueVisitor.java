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
 * A <code>ValueVisitor</code> is used to inspect the internal structure of {@link MimeDirProperty} values. A visitor can be used to inspect and/or manipulate
 * the internal structure.
 * 
 */
public interface ValueVisitor
{
	/**
	 * This method is called to inspect/manipulate a complex property value.
	 * 
	 * @param position
	 *            The position of the <code>ValueVisitable</code> corresponding to the current <code>index</code>.
	 * @param index
	 *            The index of the value in the <code>ValueVisitable</code>.
	 */
	void visit(int position, int index) throws IOException, InstantiationException, DavException, DavResponseException, EventException, VisitException,
		MimeDirException, MimeDirParseException, MimeDirFormatException, MimeDirValueException, SyncException;
}
