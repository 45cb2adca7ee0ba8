/*
 * Reads one VALARM of a VEVENT into a reminder method and a lead time in minutes, and writes
 * changes back into the same VEVENT. The first constructor parses an existing alarm. The second
 * builds one from a local entity, with state 6 and changed set, but with no VALARM yet. Edits stay
 * in the fields until commitAlarm removes, rewrites or adds the VALARM. Matching against other
 * alarm entities goes through the key, which is built from method and minutes.
 */
package org.dmfs.icalendaradapter;

import android.text.format.Time;
import android.util.TimeFormatException;

import external.android.provider.Duration;

import java.text.ParseException;

import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.AlarmEntity;

/**
 * One VALARM of a VEVENT as a reminder: method 1 (alert) for DISPLAY and AUDIO alarms, 2 for EMAIL
 * alarms, and the minutes before the start of the event.
 */
public final class AlarmAdapter implements AlarmEntity
{
	private final VEvent event;

	/**
	 * The VALARM, null until a new alarm is written.
	 */
	private VAlarm alarm;

	private int method;
	private int minutes;
	private int state;

	/**
	 * Set by copyFrom and cleared after a rewrite; with removeRequested it drives isUnchanged and
	 * commitAlarm.
	 */
	boolean changed = false;
	boolean removeRequested = false;


	/**
	 * @throws IllegalArgumentException
	 *             for an alarm without a usable ACTION or TRIGGER.
	 */
	public AlarmAdapter(VEvent event, VAlarm alarm, int state, long startMillis, long endMillis)
	{
		this.event = event;
		this.alarm = alarm;
		this.state = state;
		MimeDirEntity action = alarm.getEntity("ACTION");
		MimeDirEntity trigger = alarm.getEntity("TRIGGER");
		// A missing ACTION reads as empty text, which the checks below reject as unsupported.
		String actionValue = action == null ? "" : ((TextEntity) action).getText().trim();
		if ("DISPLAY".equalsIgnoreCase(actionValue) || "AUDIO".equalsIgnoreCase(actionValue))
		{
			method = 1;
		}
		else if ("EMAIL".equalsIgnoreCase(actionValue))
		{
			method = 2;
		}
		else
		{
			throw new IllegalArgumentException("unsupported alarm action '" + actionValue + "'");
		}
		if (trigger == null)
		{
			throw new IllegalArgumentException("alarm without trigger");
		}
		String value = ((TextEntity) trigger).getText().trim();
		try
		{
			long triggerMillis;
			if ("DATE-TIME".equalsIgnoreCase(trigger.getParameter("VALUE")))
			{
				Time t = new Time(Time.TIMEZONE_UTC);
				t.parse(value);
				triggerMillis = t.toMillis(false);
			}
			else
			{
				Duration d = new Duration();
				d.parse(value, true);
				// A relative trigger counts from the start unless RELATED=END. The duration is
				// signed, so -PT15M gives the start minus 900000 ms.
				triggerMillis = ("END".equalsIgnoreCase(trigger.getParameter("RELATED")) ? endMillis : startMillis) + d.getMillis();
			}
			// Lead time before the start, truncated toward zero. A trigger 15 minutes before the
			// start gives 15; a trigger after the start gives a negative value.
			minutes = (int) ((startMillis - triggerMillis) / 60000);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("invalid alarm trigger '" + value + "'", e);
		}
		catch (TimeFormatException e)
		{
			throw new IllegalArgumentException("invalid alarm trigger '" + value + "'", e);
		}
	}


	public AlarmAdapter(SyncEntity local, VEvent event)
	{
		this.event = event;
		copyFrom(local);
		state = 6;
	}


	/**
	 * Removes, rewrites or adds the VALARM.
	 */
	void commitAlarm() throws InstantiationException, MimeDirParseException
	{
		// Removal wins over a pending change; removing with no VALARM does nothing.
		if (removeRequested)
		{
			if (alarm != null)
			{
				event.removeComponent(alarm);
				alarm = null;
			}
		}
		else if (changed)
		{
			if (alarm != null)
			{
				event.removeComponent(alarm);
			}
			// A fresh VALARM replaces the old one, so the old one's other properties are dropped
			// and an AUDIO alarm is written back as DISPLAY.
			alarm = (VAlarm) ComponentFactory.createComponent("VALARM");
			alarm.addEntity(VEvent.createEntity("", "ACTION", method == 2 ? "EMAIL" : "DISPLAY"));
			Duration trigger = new Duration();
			// Reverses the constructor's arithmetic: minutes 15 gives -900000 ms, a trigger before
			// the start.
			trigger.setMillis(-minutes * 60000L);
			alarm.addEntity(VEvent.createEntity("", "TRIGGER", trigger.toString()));
			alarm.addEntity(VEvent.createEntity("", "DESCRIPTION", "Reminder"));
			if (method == 2)
			{
				alarm.addEntity(VEvent.createEntity("", "SUMMARY", "Reminder"));
			}
			event.addComponent(alarm);
			changed = false;
		}
	}


	@Override
	public String getKey()
	{
		// Method and minutes together identify the alarm. Method 1 with 15 minutes gives the
		// suffix 1x15, so changing the lead time changes the key.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + method + "x" + minutes;
	}


	@Override
	public String getParentId()
	{
		return null;
	}


	@Override
	public boolean isDefaultFlag(int flag)
	{
		return flag == 0;
	}


	@Override
	public String getSyncId()
	{
		return null;
	}


	@Override
	public int getSyncState()
	{
		return state;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		if (entity instanceof AlarmEntity)
		{
			method = ((AlarmEntity) entity).getMethod();
			minutes = ((AlarmEntity) entity).getMinutes();
			changed = true;
		}
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameEntity(entity) && ((AlarmEntity) entity).getMethod() == method;
	}


	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof AlarmEntity && getKey().equals(entity.getKey());
	}


	@Override
	public boolean isUnchanged()
	{
		return !changed && !removeRequested;
	}


	@Override
	public int getMethod()
	{
		return method;
	}


	@Override
	public int getMinutes()
	{
		return minutes;
	}
}
