package org.dmfs.visit;

import java.io.IOException;
import java.util.List;

import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.icalendaradapter.EventException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.sync.SyncException;
import org.dmfs.visit.entity.SyncEntity;

/**
 * A context allows access to nested contexts of a given MimeDirProperty.
 * 
 */
public interface MimeDirContext
{
	/**
	 * Returns a String that identifies this Context.
	 */
	String getLabel();


	/**
	 * Set the parameter of this context.
	 * 
	 * @param name
	 *              the name of the parameter
	 * @param value
	 *              a String describing the value for the parameter. Might by null.
	 */
	void setParameter(String name, String value) throws IOException;


	/**
	 * Set the List of values for the context.
	 */
	void setValues(List values);


	/**
	 * Passes the passed MimeDirProperty to the context.
	 */
	boolean readProperty(MimeDirProperty property) throws IOException, InstantiationException, DavException, DavResponseException, MimeDirException,
		MimeDirParseException, MimeDirFormatException;


	/**
	 * Test if the context has the passed flag set.
	 */
	boolean hasFlag(int flag);


	/**
	 * Return the children of this context.
	 */
	SyncEntity[] getChildren() throws IOException, DavException, DavResponseException, EventException, VisitException, MimeDirParseException,
		MimeDirValueException, SyncException;


	/**
	 * Adds a child to this context.
	 */
	SyncEntity addChild(SyncEntity child) throws IOException, InstantiationException, DavException, DavResponseException, EventException,
		VisitException, MimeDirException, MimeDirParseException, MimeDirValueException, SyncException;


	/**
	 * Unlike deleteChild this returns a SyncEntity. Unlike addChild it declares no checked
	 * exceptions, so implementations must handle their failures internally.
	 */
	SyncEntity removeChild(SyncEntity child);


	/**
	 * A child will be deleted.
	 * 
	 * @param child
	 *              the entity that is not supposed to be part of the context any more.
	 */
	void deleteChild(SyncEntity child);


	/**
	 * Return a title for the current entity.
	 */
	String getTitle();
}
