/*
 * Base for value types whose text is a comma-separated list. parse splits the string and passes
 * each piece to the subclass's parseItem, and write joins the items' toString results with commas.
 */
package org.dmfs.property.values;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

abstract class ListValueType extends ValueType
{
	/**
	 * Parse a list.
	 */
	private Collection parseList(String pListString, boolean pStrictParsing) throws ParseException
	{
		String[] unparsedList = pListString.split(",");
		List parsedList = new ArrayList();

		for (String singleUnparsedItem : unparsedList)
		{
			try
			{
				// In lax mode an item that throws any exception is dropped. For example, "a,,b"
				// gives two items if parseItem rejects the empty piece. In strict mode the failure
				// aborts the whole list.
				Object singleParsedItem = parseItem(singleUnparsedItem, pStrictParsing);
				parsedList.add(singleParsedItem);
			}
			catch (ParseException e)
			{
				if (pStrictParsing)
					throw e;
			}
			catch (Exception e)
			{
				if (pStrictParsing)
					throw new ParseException("could not parse list '" + pListString + "'", e);
			}
		}

		// An empty result is an error in both modes, including lax input whose items were all
		// dropped.
		if (parsedList.size() > 0)
		{
			return parsedList;
		}
		else
		{
			throw new ParseException("empty lists are not allowed");
		}
	}


	abstract Object parseItem(String pItemString, boolean pStrictParsing) throws ParseException;


	@Override
	public final Object parse(String pValueString, boolean pStrictParsing) throws ParseException
	{
		return parseList(pValueString, pStrictParsing);
	}


	@Override
	public final void write(StringWriter pValueWriter, Object pValue)
	{
		// pValue must be a Collection, such as the one parse returns.
		Iterator items = ((Collection) pValue).iterator();

		boolean first = true;
		while (items.hasNext())
		{
			if (first)
			{
				first = false;
			}
			else
			{
				pValueWriter.append(",");
			}
			pValueWriter.append(items.next().toString());
		}
	}
}
