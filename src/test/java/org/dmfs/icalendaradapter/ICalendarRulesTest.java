/*
 * Checks the lower-level pieces the iCalendar adapters rest on, one test each: RecurrenceRule in
 * its four RfcMode values, Duration parsing and formatting, lenient MimeDir parsing and line
 * folding, TZID handling with the provider text form of DateTimeListEntity, and conversion of
 * alarm triggers to minutes. The tests share no state.
 */
package org.dmfs.icalendaradapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.format.Time;

import external.android.provider.Duration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.property.values.RfcMode;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the iCalendar jobs rest on: recurrence rule modes, durations, lenient parsing, folding,
 * time zones, alarm triggers and the provider form of date lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ICalendarRulesTest
{
	private static MimeDirComponent parse(String text) throws Exception
	{
		// Unlike the other test's parse, this returns the top component uncast, which may be a
		// bare VEVENT.
		return MimeDirFactory.parse(new MimeDirParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", 29), 93);
	}


	private static void assertInvalid(String rule, RfcMode mode)
	{
		try
		{
			new RecurrenceRule(rule, mode);
			fail(rule + " accepted in " + mode);
		}
		catch (InvalidRecurrenceRuleException e)
		{
			// expected
		}
	}


	@Test
	public void recurrenceRuleModes() throws Exception
	{
		// Each rule breaks strict RFC 2445 differently: no FREQ, COUNT together with UNTIL, month
		// 13, an unknown part, a repeated COUNT, interval 0, a bad weekday, an unknown frequency
		// and second 60.
		for (String rule : new String[] { "COUNT=3", "FREQ=DAILY;COUNT=3;UNTIL=20240101", "FREQ=MONTHLY;BYMONTH=13", "FREQ=DAILY;FOO=1",
			"FREQ=DAILY;COUNT=2;COUNT=3", "FREQ=DAILY;INTERVAL=0", "FREQ=WEEKLY;BYDAY=1XX", "FREQ=FORTNIGHTLY", "FREQ=DAILY;BYSECOND=60" })
		{
			assertInvalid(rule, RfcMode.RFC2445_STRICT);
		}
		// RFC 5545 allows second 60, so the strict 5545 mode keeps the rule unchanged.
		assertEquals("FREQ=DAILY;BYSECOND=60", new RecurrenceRule("FREQ=DAILY;BYSECOND=60", RfcMode.RFC5545_STRICT).toString());
		// Even the lax mode rejects a rule without FREQ.
		assertInvalid("COUNT=3;BYMONTH=13", RfcMode.RFC5545_LAX);
		// The lax mode accepts lowercase, spaces and empty parts, drops the out-of-range BYMONTH
		// and the unknown FOO, and keeps the X- part, uppercased.
		assertEquals("FREQ=DAILY;INTERVAL=2;X-NAME=V", new RecurrenceRule("freq=daily; interval=2;bymonth=13;foo=1;x-name=v;;", RfcMode.RFC5545_LAX)
			.toString());
		// In lax 2445 mode, UNTIL is dropped when COUNT is also given.
		assertEquals("FREQ=MONTHLY;COUNT=3;BYDAY=-1FR,2MO", new RecurrenceRule("FREQ=MONTHLY;COUNT=3;UNTIL=20240101;BYDAY=-1FR,2MO", RfcMode.RFC2445_LAX)
			.toString());
		RecurrenceRule rule = new RecurrenceRule("WKST=SU;BYDAY=MO;UNTIL=20240101T000000Z;FREQ=WEEKLY", RfcMode.RFC5545_STRICT);
		// Parts are written in a fixed order, FREQ, UNTIL, BYDAY and then WKST, whatever order
		// they were read in.
		assertEquals("FREQ=WEEKLY;UNTIL=20240101T000000Z;BYDAY=MO;WKST=SU", rule.toString());
		rule.setUntil(null);
		assertEquals("FREQ=WEEKLY;BYDAY=MO;WKST=SU", rule.toString());
	}


	@Test
	public void durations() throws Exception
	{
		Duration d = new Duration();
		d.parse("PT1H30M");
		// 1 hour 30 minutes is 5400000 ms.
		assertEquals(5400000, d.getMillis());
		d.parse("-P1W", false);
		// The second argument false is the strict form; one week negated is -7 × 86400000.
		assertEquals(-604800000, d.getMillis());
		// These fail strict parsing: lowercase, a lone P, a lone PT, hours without T, a trailing T
		// and a missing P.
		for (String invalid : new String[] { "pt15m", "P", "PT", "P1H", "P1DT", "1H" })
		{
			try
			{
				d.parse(invalid, false);
				fail(invalid + " accepted");
			}
			catch (ParseException e)
			{
				// expected
			}
		}
		// With true, the leading space and the lowercase letters are tolerated.
		d.parse(" pt15m", true);
		assertEquals(900000, d.getMillis());
		d.parse("P1D2H", true);
		// Leniently, the missing T is tolerated: 1 day plus 2 hours gives 26 × 3600000 = 93600000.
		assertEquals(93600000, d.getMillis());
		String[] texts = { "PT0S", "P1D", "PT1H30M", "-PT15M", "P1DT1H", "PT1S" };
		// Formatting uses weeks only where shown, so 90000000 ms, which is 25 hours, prints as
		// P1DT1H and zero as PT0S.
		long[] millis = { 0, 86400000, 5400000, -900000, 90000000, 1000 };
		for (int i = 0; i < texts.length; ++i)
		{
			d.setMillis(millis[i]);
			assertEquals(texts[i], d.toString());
		}
	}


	@Test
	public void lenientParsingAndFolding() throws Exception
	{
		// This text has junk before BEGIN, a lowercase begin, a bare CR line end, a group prefix
		// item1., parameters quoting ; and :, a value holding colons, a stray END:VTODO, an alarm
		// closed by END:VEVENT and no final END lines, and all of it must still parse.
		MimeDirComponent cal = parse("X-BEFORE:ignored\r\nbegin:vcalendar\rBEGIN:VEVENT\nitem1.X-FOO;X-Q=\"a;b:c\";X-R=x,y:v:1;2\n"
			+ "SUMMARY:one\nEND:VTODO\nBEGIN:VALARM\nACTION:DISPLAY\nEND:VEVENT\nBEGIN:VEVENT\nSUMMARY:two\n");
		List<MimeDirComponent> events = new java.util.ArrayList<MimeDirComponent>(cal.getComponents(VEvent.class));
		assertEquals(2, events.size());
		assertEquals(1, events.get(0).getComponents(VAlarm.class).size());
		// The value starts after the first colon outside quotes, so the colon and semicolon in it
		// stay.
		assertEquals("v:1;2", ((TextEntity) events.get(0).getEntity("X-FOO")).getText());
		assertEquals("a;b:c", events.get(0).getEntity("X-FOO").getParameter("X-Q"));
		assertEquals("two", ((TextEntity) events.get(1).getEntity("SUMMARY")).getText());

		// A euro sign plus 60 copies of ä , ; \ makes a line far past 75 octets with multibyte
		// characters and text that needs escaping.
		StringBuilder long_ = new StringBuilder("€");
		for (int i = 0; i < 60; ++i)
		{
			long_.append("ä,;\\");
		}
		events.get(1).setEntity(VEvent.createEntity(null, "SUMMARY", long_.toString()));
		String written = cal.toString();
		// The junk line is gone, the header is uppercased, and the group and parameters are
		// written back as read with CRLF.
		assertTrue(written, written.startsWith("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nitem1.X-FOO;X-Q=\"a;b:c\";X-R=x,y:v:1;2\r\n"));
		for (String line : written.split("\r\n"))
		{
			assertTrue(line, line.getBytes(StandardCharsets.UTF_8).length <= 75);
		}
		MimeDirComponent again = parse(written);
		// The folded and escaped summary of the second event must read back identical.
		assertEquals(long_.toString(), ((TextEntity) again.getComponents(VEvent.class).toArray(new MimeDirComponent[2])[1].getEntity("SUMMARY")).getText());
	}


	@Test
	public void timeZonesAndDateLists() throws Exception
	{
		// A TZID with a path prefix reduces to the zone ID at its end. DTEND has no TZID, DUE
		// names an unknown zone, and EXDATE is a PERIOD.
		MimeDirComponent event = parse("BEGIN:VEVENT\nDTSTART;TZID=/example.org/20050126_1/Europe/Berlin:20240108T100000\nDTEND:20240108T110000\n"
			+ "DUE;TZID=Nowhere/Unknown:20240108T100000\nEXDATE;VALUE=PERIOD:20240108T100000Z/PT1H\nEND:VEVENT\n");
		assertEquals("Europe/Berlin", ((DateTimeEntity) event.getEntity("DTSTART")).getTime().timezone);
		// A time without TZID takes the JVM's default zone.
		assertEquals(TimeZone.getDefault().getID(), ((DateTimeEntity) event.getEntity("DTEND")).getTime().timezone);
		assertEquals("Nowhere/Unknown", ((DateTimeEntity) event.getEntity("DUE")).getTime().timezone);
		// Only the PERIOD start is kept: 2024-01-08 10:00Z.
		assertEquals(1704708000000L, ((DateTimeListEntity) event.getEntity("EXDATE")).getTimes().get(0).toMillis(false));

		Time allDay = new Time("UTC");
		allDay.allDay = true;
		// This set overload takes day, zero-based month and year, so it is 1 March 2024.
		allDay.set(1, 2, 2024);
		Time berlin = ((DateTimeEntity) event.getEntity("DTSTART")).getTime();
		// With UTC as the target, the all-day value prints as a bare date and 10:00 Berlin
		// converts to 09:00Z.
		assertEquals("20240301,20240108T090000Z", DateTimeListEntity.format(Arrays.asList(allDay, berlin), "UTC"));
		// When the list's zone matches the target, the zone ID is prefixed and local time is kept.
		assertEquals("Europe/Berlin;20240108T100000", DateTimeListEntity.format(Arrays.asList(berlin), "Europe/Berlin"));
		List<Time> times = DateTimeListEntity.parse("Europe/Berlin;20240108T100000,bad,20240301", "UTC");
		// The unreadable entry is skipped, leaving two times, and the date-only one comes back
		// all-day.
		assertEquals(2, times.size());
		assertEquals(berlin.toMillis(false), times.get(0).toMillis(false));
		assertTrue(times.get(1).allDay);
		assertNull(DateTimeListEntity.parse(null, "UTC"));
		assertNull(DateTimeListEntity.format(null, "UTC"));
	}


	@Test
	public void alarmTriggers() throws Exception
	{
		VCalendar cal = (VCalendar) parse("BEGIN:VCALENDAR\nBEGIN:VEVENT\nBEGIN:VALARM\nACTION:EMAIL\nTRIGGER;RELATED=END:-PT30M\nEND:VALARM\n"
			+ "BEGIN:VALARM\nACTION:AUDIO\nTRIGGER;VALUE=DATE-TIME:20240108T080000Z\nEND:VALARM\nBEGIN:VALARM\nACTION:DISPLAY\nTRIGGER:soon\n"
			+ "END:VALARM\nEND:VEVENT\nEND:VCALENDAR\n");
		VEvent event = (VEvent) cal.getComponents(VEvent.class).iterator().next();
		VAlarm[] alarms = event.getComponents(VAlarm.class).toArray(new VAlarm[3]);
		// 2024-01-08 09:00Z; the constructor takes the event start and end in millis.
		long start = 1704704400000L;
		AlarmAdapter email = new AlarmAdapter(event, alarms[0], 5, start, start + 3600000);
		assertEquals(2, email.getMethod());
		// RELATED=END with -PT30M on a one-hour event fires 30 minutes after start, so the minutes
		// before start are -30.
		assertEquals(-30, email.getMinutes());
		// The absolute trigger at 08:00Z is one hour before the 09:00Z start, giving 60.
		assertEquals(60, new AlarmAdapter(event, alarms[1], 5, start, start).getMinutes());
		try
		{
			new AlarmAdapter(event, alarms[2], 5, start, start);
			fail("invalid trigger accepted");
		}
		catch (IllegalArgumentException e)
		{
			// expected
		}
	}
}
