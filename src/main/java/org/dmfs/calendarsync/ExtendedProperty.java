package org.dmfs.calendarsync;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.logging.Logger;
import org.dmfs.visit.entity.SyncEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for extended properties.
 */
public abstract class ExtendedProperty implements SyncEntity
{
	private int state = 5;
	protected long rowId = -1;
	/**
	 * Flag indicating whether the property is marked to be deleted from the provider
	 */
	protected boolean pendingRemoval = false;
	/**
	 * Flag indicating whether the value has been modified
	 */
	protected boolean modified = false;
	protected Map values;


	/**
	 * Creates an empty extended property.
	 */
	protected ExtendedProperty()
	{
		values = new HashMap(8);
		state = 5;
	}


	protected ExtendedProperty(Cursor p)
	{
		rowId = p.getLong(p.getColumnIndex("_id"));
		if (!TextUtils.equals(p.getString(p.getColumnIndex("name")), getTypeName()))
			throw new IllegalArgumentException("invalid property type " + p.getString(p.getColumnIndex("name")) + " for "
				+ getClass().getCanonicalName());
		try
		{
			values = PropertyParser.parse(new JSONObject(p.getString(p.getColumnIndex("value"))));
			// State comes from markers. Without "_s" the state is 2; "_s" together with "_m" gives
			// 3; "_s" alone gives 1. "_s" is the value getKey() returns.
			this.state = values.containsKey("_s") ? (values.containsKey("_m") ? 3 : 1) : 2;
			// the modified marker is not part of the value
			values.remove("_m");
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("invalid extended property " + p.getString(p.getColumnIndex("name")), e);
		}
	}


	public ExtendedProperty(SyncEntity newBie)
	{
		if (!isSameType(newBie))
			throw new IllegalArgumentException("invalid entity type " + newBie);
		copyFrom(newBie);
		// The state is set after copyFrom(). The type check above guarantees that copyFrom() copies the
		// values.
		state = 6;
	}


	public static ExtendedProperty fromCursor(Cursor p)
	{
		String attrName = p.getString(p.getColumnIndex("name"));
		if("ManagedAttachment".equals(attrName))
			return new ManagedAttachment(p);
		if("InlineAttachment".equals(attrName))
			return new InlineAttachment(p);
		if("LinkedAttachment".equals(attrName))
			return new LinkedAttachment(p);
		// Unknown property names give null.
		return null;
	}


	private boolean isSameType(SyncEntity entity)
	{
		return (entity instanceof ExtendedProperty && TextUtils.equals(getTypeName(), ((ExtendedProperty)entity).getTypeName()));
	}


	public final String getLabel()
	{
		return null;
	}


	public final void save(EventEditor trx)
	{
		// Deletion wins over the other branches. After an insert, rowId becomes -2, which neither
		// matches -1 nor is >= 0, so a second save() does nothing.
		if (pendingRemoval && rowId >= 0)
		{
			// property was marked to be deleted
			Logger.info("ExtendedAttribute", "removing ext attr " + getTypeName());
			trx.deleteExtra(rowId);
			pendingRemoval = false;
			modified = false;
		}
		else if (rowId == -1)
		{
			// is a new property
			Logger.info("ExtendedAttribute", "storing ext attr " + getTypeName());
			trx.insertExtra(getTypeName(), new JSONObject(values).toString());
			rowId = -2;
		}
		else if (modified && rowId >= 0)
		{
			// existing property with a modified value
			Logger.info("ExtendedAttribute", "updating ext attr " + getTypeName());
			// The modified marker is removed before the value is written.
			values.remove("_m");
			trx.updateExtra(rowId, getTypeName(), new JSONObject(values).toString());
			modified = false;
		}
	}


	@Override
	public final void copyFrom(SyncEntity newBie)
	{
		if (isSameType(newBie)) {
			// A new map is created, so later puts or removes on either property do not affect the
			// other.
			values = new HashMap(((ExtendedProperty) newBie).values);
		}
	}


	@Override
	public final boolean isDefaultFlag(int flags)
	{
		return false;
	}


	@Override
	public final boolean isSameValue(SyncEntity other)
	{
		// The whole map is compared, including the "_s" source entry.
		return (isSameEntity(other) && values.equals(((ExtendedProperty)other).values));
	}


	public abstract String getTypeName();


	@Override
	public final boolean isSameEntity(SyncEntity other)
	{
		return (isSameType(other) && TextUtils.equals(getKey(), other.getKey()));
	}


	@Override
	public final String getParentId()
	{
		return null;
	}


	@Override
	public final String getKey()
	{
		return (String) values.get("_s");
	}


	@Override
	public final String getSyncId()
	{
		return null;
	}


	@Override
	public final int getSyncState()
	{
		return state;
	}


	@Override
	public final boolean isUnchanged()
	{
		return false;
	}


	public final void markForRemoval()
	{
		this.pendingRemoval = true;
	}
}
