package org.dmfs.dav.webdav;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.builder.UriObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;

/**
 * Builders of common WebDAV values.
 */
public final class ValueBuilders
{
	private ValueBuilders()
	{
	}

	/**
	 * Builds a URI from the text of a DAV:href.
	 */
	public final static ObjectBuilder ADDRESS = UriObjectBuilder.INSTANCE;

	/**
	 * Builds the set of the names of the child elements, e.g. of DAV:resourcetype.
	 */
	public final static ObjectBuilder ELEMENT_NAMES = new AbstractBuilder()
	{
		@Override
		public Object reset(DataKey key, Object previous, ParserContext context)
		{
			return new HashSet<QualifiedName>();
		}


		@SuppressWarnings("unchecked")
		@Override
		public Object merge(Object object, DataKey childKey, Object childValue, ParserContext context)
		{
			((Set<QualifiedName>) object).add(childKey.name);
			return object;
		}
	};

	/**
	 * Builds the set of the names of all privileges in a privilege set, e.g. DAV:current-user-privilege-set or DAV:supported-privilege-set.
	 */
	public final static ObjectBuilder PRIVILEGES = namesIn(QualifiedName.get("DAV:", "privilege"));

	/**
	 * Builds the set of the names of the reports in DAV:supported-report-set.
	 */
	public final static ObjectBuilder REPORTS = namesIn(QualifiedName.get("DAV:", "report"));


	/**
	 * Builds the set of the names of the child elements of all elements of the given name, at any depth.
	 */
	private static ObjectBuilder namesIn(final QualifiedName container)
	{
		return new AbstractBuilder()
		{
			@Override
			public DataKey getChildKey(DataKey key, QualifiedName name, ParserContext context)
			{
				return new DataKey(name, container.equals(name) ? ELEMENT_NAMES : this, key.context);
			}


			@Override
			public Object reset(DataKey key, Object previous, ParserContext context)
			{
				return new HashSet<QualifiedName>();
			}


			@SuppressWarnings("unchecked")
			@Override
			public Object merge(Object object, DataKey childKey, Object childValue, ParserContext context)
			{
				((Set<QualifiedName>) object).addAll((Set<QualifiedName>) childValue);
				return object;
			}
		};
	}
}
