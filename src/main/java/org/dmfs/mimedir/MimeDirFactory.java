package org.dmfs.mimedir;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.icalendar.VCalendarEntity;

/**
 * Builds the component tree of the next top level component of a MIME-DIR stream.
 */
public final class MimeDirFactory
{
	private MimeDirFactory()
	{
	}


	/**
	 * Reads the next top level BEGIN … END block. Lines outside a component and lines without a
	 * colon are skipped; an END closes the open components up to the one of its name (an END of a
	 * component that is not open is ignored); components still open at the end of the stream are
	 * closed.
	 * 
	 * @param flags
	 *            parser options of the callers; parsing is always lenient.
	 * @return the component, or null if the stream holds none.
	 */
	public static MimeDirComponent parse(MimeDirParser parser, int flags) throws InstantiationException, MimeDirException
	{
		Deque<MimeDirComponent> open = new ArrayDeque<MimeDirComponent>();
		MimeDirComponent root = null;
		String line;
		try
		{
			while ((line = parser.nextLine()) != null)
			{
				List<String> parts = split(line);
				if (parts == null)
				{
					continue;
				}
				String value = parts.remove(parts.size() - 1);
				String name = parts.get(0).trim();
				if ("BEGIN".equalsIgnoreCase(name))
				{
					MimeDirComponent component = ComponentFactory.createComponent(value);
					if (open.isEmpty())
					{
						root = component;
					}
					else
					{
						open.peek().addComponent(component);
					}
					open.push(component);
				}
				else if ("END".equalsIgnoreCase(name) && !open.isEmpty())
				{
					String end = value.trim();
					boolean known = false;
					for (MimeDirComponent c : open)
					{
						known |= c.getName().equalsIgnoreCase(end);
					}
					while (known && !open.pop().getName().equalsIgnoreCase(end))
					{
					}
					if (open.isEmpty())
					{
						return root;
					}
				}
				else if (!open.isEmpty() && name.length() > 0)
				{
					int dot = name.lastIndexOf('.');
					MimeDirEntity entity = VCalendarEntity.forName(dot > 0 ? name.substring(0, dot) : null, name.substring(dot + 1));
					for (String param : parts.subList(1, parts.size()))
					{
						int eq = param.indexOf('=');
						if (eq > 0)
						{
							entity.setRawParameter(param.substring(0, eq).trim(), param.substring(eq + 1));
						}
					}
					entity.setRawValue(value);
					open.peek().addEntity(entity);
				}
			}
		}
		catch (IOException e)
		{
			throw new MimeDirParseException("can not read MIME-DIR stream", e);
		}
		return root;
	}


	/**
	 * Splits a content line at the semicolons before the value and at the first colon outside
	 * quotes. The last element is the value. Returns null for a line without a colon.
	 */
	private static List<String> split(String line)
	{
		List<String> result = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < line.length(); ++i)
		{
			char c = line.charAt(i);
			if (c == '"')
			{
				quoted = !quoted;
			}
			else if (!quoted && (c == ';' || c == ':'))
			{
				result.add(line.substring(start, i));
				start = i + 1;
				if (c == ':')
				{
					result.add(line.substring(start));
					return result;
				}
			}
		}
		return null;
	}
}
