package org.dmfs.mimedir;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A BEGIN/END block of a MIME-DIR stream with its properties and sub-components, both in
 * document order.
 */
public class MimeDirComponent
{
	private final String name;
	private final List<MimeDirEntity> entities = new ArrayList<MimeDirEntity>();
	private final List<MimeDirComponent> components = new ArrayList<MimeDirComponent>();


	public MimeDirComponent(String name)
	{
		this.name = name.toUpperCase(Locale.ENGLISH);
	}


	public String getName()
	{
		return name;
	}


	public List<MimeDirEntity> getAllEntities()
	{
		return new ArrayList<MimeDirEntity>(entities);
	}


	public List<MimeDirEntity> getEntities(String name)
	{
		List<MimeDirEntity> result = new ArrayList<MimeDirEntity>();
		for (MimeDirEntity e : entities)
		{
			if (e.getName().equalsIgnoreCase(name))
			{
				result.add(e);
			}
		}
		return result;
	}


	/**
	 * Returns the first property of that name, or null.
	 */
	public MimeDirEntity getEntity(String name)
	{
		List<MimeDirEntity> list = getEntities(name);
		return list.isEmpty() ? null : list.get(0);
	}


	public void addEntity(MimeDirEntity entity)
	{
		entities.add(entity);
	}


	/**
	 * Replaces all properties of the entity's name by the entity.
	 */
	public void setEntity(MimeDirEntity entity)
	{
		removeEntities(entity.getName());
		entities.add(entity);
	}


	public void removeEntities(String name)
	{
		for (Iterator<MimeDirEntity> i = entities.iterator(); i.hasNext();)
		{
			if (i.next().getName().equalsIgnoreCase(name))
			{
				i.remove();
			}
		}
	}


	public void removeEntity(MimeDirEntity entity)
	{
		entities.remove(entity);
	}


	/**
	 * Returns the sub-components of the given class (empty if there are none), all of them for a null class.
	 */
	public Set<MimeDirComponent> getComponents(Class<?> type)
	{
		Set<MimeDirComponent> result = new LinkedHashSet<MimeDirComponent>();
		for (MimeDirComponent c : components)
		{
			if (type == null || type.isInstance(c))
			{
				result.add(c);
			}
		}
		return result;
	}


	public void addComponent(MimeDirComponent component)
	{
		components.add(component);
	}


	public void removeComponent(MimeDirComponent component)
	{
		components.remove(component);
	}


	private void write(StringBuilder out)
	{
		out.append("BEGIN:").append(name).append("\r\n");
		for (MimeDirEntity e : entities)
		{
			e.write(out);
		}
		for (MimeDirComponent c : components)
		{
			c.write(out);
		}
		out.append("END:").append(name).append("\r\n");
	}


	/**
	 * Returns the component as MIME-DIR text with CRLF line ends and folded lines.
	 */
	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder(1024);
		write(out);
		return out.toString();
	}
}
