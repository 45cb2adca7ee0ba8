/*
 * Parses iCalendar text into a VCalendar, wraps its VEVENT and VTODO components in VEventAdapter
 * and VTodoAdapter, and compares the keyed field values the adapters expose through getChildren.
 * An edit builds a fresh field with the adapter's key, asks removeChild for the adapter's own
 * child with that key and calls copyFrom on it; readProperty(null) then writes the result into a
 * calendar. The written text is checked for CRLF line ends and the 75-octet limit, then parsed
 * again and its fields are compared with the edited ones. SyncAdapter.syncAttendees and
 * reportBrokenEvents are static switches that some tests turn on, and resetSettings sets both back
 * to false after each test.
 */
package org.dmfs.icalendaradapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.calendarsync.SyncBooleanField;
import org.dmfs.calendarsync.SyncListField;
import org.dmfs.calendarsync.SyncStringField;
import org.dmfs.calendarsync.SyncTimeField;
import org.dmfs.calendarsync.SyncIntField;
import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.entity.SyncEntity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Event and task resources read into the values the calendar and task sides use, changed, written
 * and read again.
 */
@RunWith(RobolectricTestRunner.class)
public class ICalendarJobsTest
{
	/**
	 * Three VEVENTs share one Europe/Berlin VTIMEZONE. The first is a weekly series with a
	 * lowercase RRULE, two EXDATEs, escaped text, attendees with a quoted CN and an uppercase
	 * MAILTO, an unknown X- property and a VALARM. The second overrides one instance of the same
	 * UID by RECURRENCE-ID and uses DURATION instead of DTEND. The third is an all-day DATE event.
	 * Lines end in bare LF, and the line starting with two spaces continues the DESCRIPTION, with
	 * one space removed when unfolded.
	 */
	private final static String EVENTS = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//Test//EN\nBEGIN:VTIMEZONE\nTZID:Europe/Berlin\nBEGIN:STANDARD\n"
		+ "DTSTART:19701025T030000\nTZOFFSETFROM:+0200\nTZOFFSETTO:+0100\nEND:STANDARD\nEND:VTIMEZONE\nBEGIN:VEVENT\nUID:ev1@example.org\n"
		+ "DTSTART;TZID=Europe/Berlin:20240108T100000\nDTEND;TZID=Europe/Berlin:20240108T113000\nRRULE:freq=weekly;byday=MO;count=10\n"
		+ "EXDATE;TZID=Europe/Berlin:20240115T100000,20240122T100000\nSUMMARY:Team meeting\\, weekly\nDESCRIPTION:Line one\\nLine two; folded\n"
		+ "  here\nORGANIZER;CN=Boss:mailto:boss@example.org\nATTENDEE;CN=Ann;PARTSTAT=ACCEPTED;ROLE=REQ-PARTICIPANT:mailto:ann@example.org\n"
		+ "ATTENDEE;CN=\"Bob, Jr.\";PARTSTAT=TENTATIVE;ROLE=OPT-PARTICIPANT:MAILTO:bob@example.org\nX-CUSTOM;X-P=\"a:b\":kept\\,as is\n"
		+ "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER:-PT15M\nDESCRIPTION:Reminder\nEND:VALARM\nEND:VEVENT\nBEGIN:VEVENT\nUID:ev1@example.org\n"
		+ "RECURRENCE-ID;TZID=Europe/Berlin:20240129T100000\nDTSTART;TZID=Europe/Berlin:20240129T140000\nDURATION:PT1H\nSUMMARY:Moved\n"
		+ "END:VEVENT\nBEGIN:VEVENT\nUID:ev2@example.org\nDTSTART;VALUE=DATE:20240301\nDTEND;VALUE=DATE:20240302\nSUMMARY:All day\n"
		+ "END:VEVENT\nEND:VCALENDAR\n";

	/**
	 * Unlike EVENTS, this text uses CRLF line ends, and its VTODO times are in America/New_York
	 * with no VTIMEZONE block.
	 */
	private final static String TASK = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VTODO\r\nUID:todo1\r\n"
		+ "DTSTART;TZID=America/New_York:20240305T090000\r\nDUE;TZID=America/New_York:20240306T170000\r\nSTATUS:IN-PROCESS\r\nPRIORITY:3\r\n"
		+ "PERCENT-COMPLETE:40\r\nCATEGORIES:Work,Home\r\nCLASS:PRIVATE\r\nSUMMARY:Write report\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";


	/**
	 * Every child key the adapters produce starts with this prefix except x-pinned. fields strips
	 * it, and edits prepend it so removeChild can match the adapter's child by key.
	 */
	private final static String P = "org.dmfs.sync.entities.calendar.";


	private static VCalendar parse(String text) throws Exception
	{
		// The cast assumes the outermost component is VCALENDAR; on empty input the factory
		// returns null, as malformedResource checks.
		return (VCalendar) MimeDirFactory.parse(new MimeDirParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", 29), 93);
	}


	/**
	 * The VEVENTs of the calendar as the resource source wraps them.
	 */
	private static List<VEventAdapter> events(VCalendar cal)
	{
		List<VEventAdapter> events = new ArrayList<VEventAdapter>();
		for (MimeDirComponent event : cal.getComponents(VEvent.class))
		{
			// All events get the same path and label, so the recurrence override is told apart
			// only by its key, which appends the RECURRENCE-ID millis.
			events.add(new VEventAdapter(cal, (VEvent) event, "/c/ev1.ics", "e1", 5));
		}
		return events;
	}


	private static String time(Time t)
	{
		// toMillis(false) gives epoch millis, and all-day values get a trailing d. For example, 1
		// March 2024 all-day in UTC gives 1709251200000d.
		return t.toMillis(false) + (t.allDay ? "d" : "");
	}


	/**
	 * The children of an adapter as the calendar side reads them, by key without the common prefix.
	 */
	private static Map<String, Object> fields(MimeDirContext adapter) throws Exception
	{
		// The TreeMap sorts the keys, so the toString comparisons below see a fixed order whatever
		// order the children come in.
		Map<String, Object> fields = new TreeMap<String, Object>();
		for (SyncEntity child : adapter.getChildren())
		{
			// Children of other types, such as alarms, map to null, so only their key is checked,
			// as in SyncAlarm1x15=null.
			Object value = null;
			if (child instanceof SyncStringField)
			{
				value = ((SyncStringField) child).value;
			}
			else if (child instanceof SyncBooleanField)
			{
				value = ((SyncBooleanField) child).value;
			}
			else if (child instanceof SyncIntField)
			{
				value = ((SyncIntField) child).value;
			}
			else if (child instanceof SyncTimeField)
			{
				value = time(((SyncTimeField) child).value);
			}
			else if (child instanceof SyncListField)
			{
				List<String> times = new ArrayList<String>();
				for (Object t : ((SyncListField) child).value)
				{
					times.add(time((Time) t));
				}
				value = times;
			}
			else if (child instanceof AttendeeAdapter)
			{
				AttendeeAdapter a = (AttendeeAdapter) child;
				// The first attendee, REQ-PARTICIPANT and ACCEPTED, shows as 1/1; the second,
				// OPT-PARTICIPANT and TENTATIVE, shows as 2/4.
				value = a.getName() + "/" + a.getType() + "/" + a.getStatus();
			}
			// A later child with the same stripped key would replace an earlier one in the map.
			fields.put(child.getKey().replace(P, ""), value);
		}
		return fields;
	}


	/**
	 * Written text must have CRLF line ends and lines of at most 75 octets.
	 */
	private static void assertWellFormed(String text)
	{
		for (String line : text.split("\r\n"))
		{
			// Splitting on CRLF leaves any bare LF inside a piece, which the contains check
			// catches. Length is counted in UTF-8 bytes because the limit is in octets, so 30 'ä'
			// count as 60.
			assertTrue(line, line.getBytes(StandardCharsets.UTF_8).length <= 75 && !line.contains("\n"));
		}
	}


	/**
	 * The switches are static and would otherwise carry over into later tests in the same JVM.
	 */
	@After
	public void resetSettings()
	{
		SyncAdapter.syncAttendees = false;
		SyncAdapter.reportBrokenEvents = false;
	}


	@Test
	public void eventResource() throws Exception
	{
		// Set before the adapters are built, so the expected map holds the two SyncAttendee
		// entries.
		SyncAdapter.syncAttendees = true;
		VCalendar cal = parse(EVENTS);
		// The unknown property, with its quoted colon parameter and escaped comma, must come back
		// byte for byte with a CRLF end.
		assertTrue(cal.toString().contains("X-CUSTOM;X-P=\"a:b\":kept\\,as is\r\n"));
		List<VEventAdapter> events = events(cal);
		// 10:00 Berlin in January is 09:00Z, so START is 1704704400000 and END is 90 minutes later
		// at 1704709800000. Each EXDATE is a further 7 days on. The RRULE is uppercased and its
		// parts reordered, the title and description are unescaped, and the mailto: prefix is
		// removed from the organizer.
		assertEquals("{SyncAlarm1x15=null, SyncAttendeeann@example.org=Ann/1/1, SyncAttendeebob@example.org=Bob, Jr./2/4, SyncBoolValue:IS_ALLDAY=false, "
			+ "SyncTextValue:DESCRIPTION=Line one\nLine two; folded here, SyncTextValue:ORGANIZER=boss@example.org, "
			+ "SyncTextValue:RRULE=FREQ=WEEKLY;COUNT=10;BYDAY=MO, SyncTextValue:TIMEZONE=Europe/Berlin, SyncTextValue:TITLE=Team meeting, weekly, "
			+ "SyncTimeListValue:EXDATE=[1705309200000, 1705914000000], SyncTimeValue:END=1704709800000, SyncTimeValue:START=1704704400000}",
			fields(events.get(0)).toString());
		// The override has no END, and its DURATION stays text. RECURRENCE_ID is 29 January
		// 09:00Z, which is 21 days after the first START; START is four hours later, at 14:00
		// Berlin.
		assertEquals("{SyncBoolValue:IS_ALLDAY=false, SyncBoolValue:IS_ORIG_ALLDAY=false, SyncTextValue:DURATION=PT1H, SyncTextValue:TIMEZONE=Europe/Berlin, "
			+ "SyncTextValue:TITLE=Moved, SyncTimeValue:RECURRENCE_ID=1706518800000, SyncTimeValue:START=1706533200000}", fields(events.get(1)).toString());
		// An all-day event reports TIMEZONE as UTC, and START and END fall on consecutive UTC
		// midnights.
		assertEquals("{SyncBoolValue:IS_ALLDAY=true, SyncTextValue:TIMEZONE=UTC, SyncTextValue:TITLE=All day, SyncTimeValue:END=1709337600000d, "
			+ "SyncTimeValue:START=1709251200000d}", fields(events.get(2)).toString());
		assertEquals("/c/ev1.ics@1706518800000", events.get(1).getKey());
		assertEquals("Europe/Berlin", events.get(0).getTimezone());
		// Even though its TIMEZONE field reads UTC, the all-day event reports a null time zone
		// here.
		assertNull(events.get(2).getTimezone());

		// the calendar side changes the title and the start, the resource source copies the instances into a new resource
		SyncStringField title = new SyncStringField(P + "SyncTextValue:TITLE", "New; title, with \\ and\nnewline and a long text: äöü äöü äöü äöü äöü");
		// The new title mixes a semicolon, a comma, a backslash, a newline and non-ASCII text, so
		// both escaping and folding by octets are exercised.
		events.get(0).removeChild(title).copyFrom(title);
		Time newStart = new Time("Europe/Berlin");
		// Time.set takes second, minute, hour, day, zero-based month and year, so this is 8
		// January 2024 at 09:00 Berlin.
		newStart.set(0, 0, 9, 8, 0, 2024);
		SyncTimeField start = new SyncTimeField(P + "SyncTimeValue:START", newStart);
		events.get(0).removeChild(start).copyFrom(start);
		VCalendar copy = new VCalendar();
		for (VEventAdapter event : events)
		{
			// Each wrapped event, including the two edits, is written into the new empty calendar.
			assertTrue(new VEventAdapter(event, copy).readProperty(null));
		}
		String written = copy.toString();
		assertWellFormed(written);
		List<VEventAdapter> again = events(parse(written));
		for (int i = 0; i < 3; ++i)
		{
			// The events come back in the same order, so each edited field map must equal its
			// reparsed one.
			assertEquals(fields(events.get(i)), fields(again.get(i)));
		}
	}


	@Test
	public void taskResource() throws Exception
	{
		VCalendar cal = parse(TASK);
		VTodoAdapter task = new VTodoAdapter(cal, (VTodo) cal.getComponents(VTodo.class).iterator().next(), "/t/1.ics", "e1", 5);
		// CLASS:PRIVATE reads as PRIVACY 1 and IN-PROCESS as STATUS 1. 09:00 and 17:00 New York in
		// early March are 14:00Z and 22:00Z, before DST begins, which gives the two millis values
		// shown.
		assertEquals("{SyncIntValue:PERCENT_COMPLETE=40, SyncIntValue:PRIORITY=3, SyncIntValue:PRIVACY=1, SyncIntValue:STATUS=1, "
			+ "SyncTextValue:TIMEZONE=America/New_York, SyncTextValue:TITLE=Write report, SyncTimeValue:DUE=1709762400000, "
			+ "SyncTimeValue:START=1709647200000, x-pinned=false}", fields(task).toString());

		SyncIntField status = new SyncIntField(P + "SyncIntValue:STATUS", 2);
		// Same edit pattern as for events; the task is written back into its own calendar, not
		// into a copy.
		task.removeChild(status).copyFrom(status);
		SyncIntField percent = new SyncIntField(P + "SyncIntValue:PERCENT_COMPLETE", 100);
		task.removeChild(percent).copyFrom(percent);
		assertTrue(task.readProperty(null));
		String written = cal.toString();
		assertWellFormed(written);
		// CATEGORIES is not among the fields, yet it must survive the write unchanged.
		assertTrue(written, written.contains("CATEGORIES:Work,Home\r\n"));
		VCalendar again = parse(written);
		assertEquals(fields(task), fields(new VTodoAdapter(again, (VTodo) again.getComponents(VTodo.class).iterator().next(), "/t/1.ics", "e1", 5)));
	}


	@Test
	public void allDayTimesRoundedIntoNextMonth() throws Exception
	{
		// The all-day event loses its DTEND and gains a daily rule with a UTC EXDATE at 15:00 on
		// 31 March.
		VCalendar cal = parse(EVENTS.replace("DTEND;VALUE=DATE:20240302\n", "RRULE:FREQ=DAILY\nEXDATE:20240331T150000Z\n"));
		VEventAdapter event = events(cal).get(2);
		// The children are built before the edit, since removeChild looks up the adapter's
		// existing child.
		event.getChildren();
		Time afternoon = new Time("UTC");
		// Month 2 is March, so this is 31 March 2024 at 15:00 UTC, flagged as all-day.
		afternoon.set(0, 0, 15, 31, 2, 2024);
		afternoon.allDay = true;
		SyncTimeField start = new SyncTimeField(P + "SyncTimeValue:START", afternoon);
		event.removeChild(start).copyFrom(start);
		assertTrue(event.readProperty(null));
		String written = cal.toString();
		// Both afternoon times on 31 March are written as the date 1 April, so the rounding
		// carries into the next month, and the EXDATE switches to the DATE form as well.
		assertTrue(written, written.contains("DTSTART;VALUE=DATE:20240401\r\n") && written.contains("EXDATE;VALUE=DATE:20240401\r\n"));
	}


	@Test
	public void taskDateListEditedAndTaskRemoved() throws Exception
	{
		VCalendar cal = parse(TASK.replace("SUMMARY", "RDATE:20240310T090000Z\r\nSUMMARY"));
		VTodoAdapter task = new VTodoAdapter(cal, (VTodo) cal.getComponents(VTodo.class).iterator().next(), "/t/1.ics", "e1", 5);
		task.getChildren();
		Time date = new Time("UTC");
		// Month 2 is March, so the new list holds the single time 12 March 09:00Z, replacing the
		// parsed 10 March entry.
		date.set(0, 0, 9, 12, 2, 2024);
		List<Time> dates = new ArrayList<Time>();
		dates.add(date);
		SyncListField rdate = new SyncListField(P + "SyncTimeListValue:RDATE", dates);
		task.removeChild(rdate).copyFrom(rdate);
		assertTrue(task.readProperty(null));
		assertTrue(cal.toString(), cal.toString().contains("RDATE:20240312T090000Z\r\n"));

		cal = parse(TASK);
		task = new VTodoAdapter(cal, (VTodo) cal.getComponents(VTodo.class).iterator().next(), "/t/1.ics", "e1", 5);
		// After markRemoved, readProperty takes the VTODO out of its calendar instead of rewriting
		// it.
		task.markRemoved();
		assertTrue(task.readProperty(null));
		assertTrue(cal.getComponents(VTodo.class).isEmpty());
	}


	@Test
	public void malformedResource() throws Exception
	{
		// The calendar has no VERSION. The first DTSTART is not in iCalendar form, and the second
		// event has a bad BYDAY and COUNT=0, plus an alarm without ACTION.
		VCalendar cal = parse("BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:2024-01-08 10:00\nEND:VEVENT\nBEGIN:VEVENT\nDTSTART:20240108T100000Z\n"
			+ "RRULE:FREQ=WEEKLY;BYDAY=XX;COUNT=0\nBEGIN:VALARM\nTRIGGER:-PT5M\nEND:VALARM\nEND:VEVENT\nEND:VCALENDAR\n");
		List<VEventAdapter> events = events(cal);
		try
		{
			// Parsing itself succeeded; the bad DTSTART only fails when the adapter builds its
			// children.
			fields(events.get(0));
			fail("broken DTSTART accepted");
		}
		catch (MimeDirValueException e)
		{
			// expected
		}
		// an invalid rule is read leniently and an alarm without ACTION is skipped, unless broken events are reported
		assertEquals("{SyncBoolValue:IS_ALLDAY=false, SyncTextValue:RRULE=FREQ=WEEKLY, SyncTextValue:TIMEZONE=UTC, SyncTimeValue:START=1704708000000}",
			fields(events.get(1)).toString());
		// Fresh adapters are built after the switch is set, and with it on, the same rule now
		// throws.
		SyncAdapter.reportBrokenEvents = true;
		try
		{
			fields(events(cal).get(1));
			fail("invalid RRULE accepted");
		}
		catch (EventException e)
		{
			// expected
		}
		// Empty input yields null, not an empty calendar.
		assertNull(MimeDirFactory.parse(new MimeDirParser(new ByteArrayInputStream(new byte[0]), "UTF-8", 29), 93));
	}
}
