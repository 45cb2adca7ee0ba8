package org.dmfs.icalendaradapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.MimeDirFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.property.values.RfcMode;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.AlarmEntity;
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

	private final static String TASK = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VTODO\r\nUID:todo1\r\n"
		+ "DTSTART;TZID=America/New_York:20240305T090000\r\nDUE;TZID=America/New_York:20240306T170000\r\nSTATUS:IN-PROCESS\r\nPRIORITY:3\r\n"
		+ "PERCENT-COMPLETE:40\r\nCATEGORIES:Work,Home\r\nCLASS:PRIVATE\r\nSUMMARY:Write report\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";


	private static VCalendar parse(String text) throws Exception
	{
		return (VCalendar) MimeDirFactory.parse(new MimeDirParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", 29), 93);
	}


	private static List<MimeDirComponent> events(VCalendar cal)
	{
		return new ArrayList<MimeDirComponent>(cal.getComponents(VEvent.class));
	}


	private static String text(MimeDirComponent c, String name)
	{
		return ((TextEntity) c.getEntity(name)).getText();
	}


	private static Time time(MimeDirComponent c, String name) throws MimeDirValueException
	{
		return ((DateTimeEntity) c.getEntity(name)).getTime();
	}


	/**
	 * Written text must have CRLF line ends and lines of at most 75 octets.
	 */
	private static void assertWellFormed(String text)
	{
		for (String line : text.split("\r\n"))
		{
			assertTrue(line, line.getBytes(StandardCharsets.UTF_8).length <= 75 && !line.contains("\n"));
		}
	}


	@Test
	public void eventResource() throws Exception
	{
		VCalendar cal = parse(EVENTS);
		List<MimeDirComponent> events = events(cal);
		assertEquals(3, events.size());
		VEvent master = (VEvent) events.get(0);

		Time start = time(master, "DTSTART");
		assertEquals("Europe/Berlin", start.timezone);
		assertFalse(start.allDay);
		assertEquals(1704704400000L, start.toMillis(false));
		assertEquals(1704704400000L + 5400000L, time(master, "DTEND").toMillis(false));
		assertEquals("FREQ=WEEKLY;COUNT=10;BYDAY=MO",
			new RecurrenceRule(((UnescapedTextEntity) master.getEntity("RRULE")).getUnescapedText(), RfcMode.RFC5545_STRICT).toString());
		List<Time> exdates = ((DateTimeListEntity) master.getEntity("EXDATE")).getTimes();
		assertEquals(Arrays.asList(1705309200000L, 1705914000000L), Arrays.asList(exdates.get(0).toMillis(false), exdates.get(1).toMillis(false)));
		assertEquals("Team meeting, weekly", text(master, "SUMMARY"));
		assertEquals("Line one\nLine two; folded here", text(master, "DESCRIPTION"));

		MimeDirComponent alarm = master.getComponents(VAlarm.class).iterator().next();
		AlarmAdapter alarmAdapter = new AlarmAdapter(master, (VAlarm) alarm, 5, start.toMillis(false), start.toMillis(false) + 5400000);
		assertEquals(1, alarmAdapter.getMethod());
		assertEquals(15, alarmAdapter.getMinutes());

		AttendeeAdapter bob = new AttendeeAdapter(master, master.getEntities("ATTENDEE").get(1), 5);
		assertEquals("bob@example.org", bob.getEmail());
		assertEquals("Bob, Jr.", bob.getName());
		assertEquals(Integer.valueOf(2), bob.getType());
		assertEquals(Integer.valueOf(4), bob.getStatus());
		assertEquals(Integer.valueOf(1), new AttendeeAdapter(master, master.getEntities("ATTENDEE").get(0), 5).getStatus());

		assertEquals(1706518800000L, time(events.get(1), "RECURRENCE-ID").toMillis(false));
		assertEquals("PT1H", text(events.get(1), "DURATION"));
		Time allDay = time(events.get(2), "DTSTART");
		assertTrue(allDay.allDay);
		assertEquals("UTC", allDay.timezone);
		assertEquals(1709251200000L, allDay.toMillis(false));

		// change fields, an alarm and an attendee, write, read again
		master.setEntity(VEvent.createEntity("", "SUMMARY", "New; title, with \\ and\nnewline and a long text: äöü äöü äöü äöü äöü äöü äöü äöü"));
		Time newStart = new Time("America/New_York");
		newStart.set(0, 30, 8, 10, 0, 2024);
		master.setEntity(VEvent.createEntity("", "DTSTART", newStart));
		master.addEntity(VEvent.createEntity("", "EXDATE", Arrays.asList(newStart)));
		bob.markDeleted();
		bob.commitAttendee();
		alarmAdapter.removeRequested = true;
		alarmAdapter.commitAlarm();
		SyncEntity local = new AlarmEntityStub(2, 60);
		AlarmAdapter newAlarm = new AlarmAdapter(local, master);
		newAlarm.commitAlarm();
		Time allDayEnd = new Time("UTC");
		allDayEnd.set(5, 2, 2024);
		events.get(2).setEntity(VEvent.createEntity("", "DTEND", allDayEnd));

		String written = cal.toString();
		assertWellFormed(written);
		assertTrue(written, written.contains("DTSTART;TZID=America/New_York:20240110T083000\r\n"));
		assertTrue(written, written.contains("DTEND;VALUE=DATE:20240305\r\n"));
		assertTrue(written, written.contains("X-CUSTOM;X-P=\"a:b\":kept\\,as is\r\n"));

		VCalendar again = parse(written);
		// the VTIMEZONE and the three events
		assertEquals(4, again.getComponents(MimeDirComponent.class).size());
		VEvent master2 = (VEvent) events(again).get(0);
		assertEquals(text(master, "SUMMARY"), text(master2, "SUMMARY"));
		assertEquals(newStart.toMillis(false), time(master2, "DTSTART").toMillis(false));
		assertEquals(newStart.toMillis(false), ((DateTimeListEntity) master2.getEntities("EXDATE").get(1)).getTimes().get(0).toMillis(false));
		assertEquals(1, master2.getEntities("ATTENDEE").size());
		VAlarm alarm2 = (VAlarm) master2.getComponents(VAlarm.class).iterator().next();
		AlarmAdapter reread = new AlarmAdapter(master2, alarm2, 5, newStart.toMillis(false), newStart.toMillis(false));
		assertEquals(newAlarm.getKey(), reread.getKey());
		assertEquals("org.dmfs.sync.entities.calendar.SyncAlarm2x60", reread.getKey());
		assertEquals("kept\\,as is", text(master2, "X-CUSTOM"));
		assertEquals("a:b", master2.getEntity("X-CUSTOM").getParameter("X-P"));
		assertTrue(time(events(again).get(2), "DTEND").allDay);
	}


	@Test
	public void taskResource() throws Exception
	{
		VCalendar cal = parse(TASK);
		VTodo todo = (VTodo) cal.getComponents(VTodo.class).iterator().next();
		Time due = time(todo, "DUE");
		assertEquals("America/New_York", due.timezone);
		assertEquals(17, due.hour);
		assertEquals(1709762400000L, due.toMillis(false));
		assertEquals(1709647200000L, time(todo, "DTSTART").toMillis(false));
		assertEquals("IN-PROCESS", text(todo, "STATUS"));
		assertEquals("3", text(todo, "PRIORITY"));
		assertEquals("40", text(todo, "PERCENT-COMPLETE"));
		assertEquals("Work,Home", text(todo, "CATEGORIES"));
		assertEquals("PRIVATE", text(todo, "CLASS"));

		todo.setEntity(VEvent.createEntity("", "STATUS", "COMPLETED"));
		todo.setEntity(VEvent.createEntity("", "PERCENT-COMPLETE", "100"));
		Time completed = new Time("Europe/Berlin");
		completed.set(0, 0, 12, 7, 2, 2024);
		todo.setEntity(VEvent.createEntity("", "COMPLETED", completed));
		String written = cal.toString();
		assertWellFormed(written);
		assertTrue(written, written.contains("COMPLETED:20240307T110000Z\r\n"));

		VTodo todo2 = (VTodo) parse(written).getComponents(VTodo.class).iterator().next();
		assertEquals("COMPLETED", text(todo2, "STATUS"));
		assertEquals("100", text(todo2, "PERCENT-COMPLETE"));
		assertEquals("Work,Home", text(todo2, "CATEGORIES"));
		assertEquals(due.toMillis(false), time(todo2, "DUE").toMillis(false));
		assertEquals(completed.toMillis(false), time(todo2, "COMPLETED").toMillis(false));
	}


	@Test
	public void malformedResource() throws Exception
	{
		VCalendar cal = parse("BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:2024-01-08 10:00\nRRULE:FREQ=WEEKLY;BYDAY=XX;COUNT=0\nEND:VEVENT\nEND:VCALENDAR\n");
		MimeDirComponent event = events(cal).get(0);
		try
		{
			time(event, "DTSTART");
			fail("broken DTSTART accepted");
		}
		catch (MimeDirValueException e)
		{
			// expected
		}
		String rule = ((UnescapedTextEntity) event.getEntity("RRULE")).getUnescapedText();
		try
		{
			new RecurrenceRule(rule, RfcMode.RFC5545_STRICT);
			fail("invalid RRULE accepted");
		}
		catch (InvalidRecurrenceRuleException e)
		{
			// expected
		}
		assertEquals("FREQ=WEEKLY", new RecurrenceRule(rule, RfcMode.RFC2445_LAX).toString());
		try
		{
			new AlarmAdapter((VEvent) event, new VAlarm(), 5, 0, 0);
			fail("alarm without ACTION accepted");
		}
		catch (IllegalArgumentException e)
		{
			// expected
		}
		assertNull(MimeDirFactory.parse(new MimeDirParser(new ByteArrayInputStream(new byte[0]), "UTF-8", 29), 93));
	}


	/**
	 * A reminder of the local calendar side.
	 */
	private final static class AlarmEntityStub implements AlarmEntity
	{
		private final int method;
		private final int minutes;


		AlarmEntityStub(int method, int minutes)
		{
			this.method = method;
			this.minutes = minutes;
		}


		public int getMethod()
		{
			return method;
		}


		public int getMinutes()
		{
			return minutes;
		}


		public String getKey()
		{
			return null;
		}


		public String getParentId()
		{
			return null;
		}


		public boolean isDefaultFlag(int flag)
		{
			return false;
		}


		public String getSyncId()
		{
			return null;
		}


		public int getSyncState()
		{
			return 5;
		}


		public void copyFrom(SyncEntity entity)
		{
		}


		public boolean isSameValue(SyncEntity entity)
		{
			return false;
		}


		public boolean isSameEntity(SyncEntity entity)
		{
			return false;
		}


		public boolean isUnchanged()
		{
			return true;
		}
	}
}
