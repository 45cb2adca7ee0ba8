/*
 * Holds the ordered list of field adapters shown for tasks: title, description, start, due, status
 * and priority, the same for every account type. Equality and hash code depend only on the account
 * type.
 */
package org.dmfs.tasks.model;

import java.util.Arrays;
import java.util.List;

/**
 * The fields that tasks of an account type have, in the order they are shown.
 */
public final class Model
{
	private final String mAccountType;

	private final List<FieldAdapter<?>> mFields;


	public Model(String accountType)
	{
		mAccountType = accountType;
		mFields = Arrays.<FieldAdapter<?>> asList(TaskFieldAdapters.TITLE, TaskFieldAdapters.DESCRIPTION, TaskFieldAdapters.DTSTART,
			TaskFieldAdapters.DUE, TaskFieldAdapters.STATUS, TaskFieldAdapters.PRIORITY);
	}


	public String getAccountType()
	{
		return mAccountType;
	}


	public List<FieldAdapter<?>> getFields()
	{
		return mFields;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof Model && mAccountType.equals(((Model) o).mAccountType);
	}


	@Override
	public int hashCode()
	{
		return mAccountType.hashCode();
	}
}
