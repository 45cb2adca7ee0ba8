/*
 * Adapts one iCalendar VEVENT inside a VCalendar to the sync framework's child-entity model,
 * turning its properties into typed sync fields and back. Reading is lazy: getChildren,
 * hasRecurrenceId and getKey start loadEvent, which walks the VEVENT's properties and fills
 * string, time, boolean, int and list fields plus attendee, alarm and attachment children, fixing
 * all-day dates along the way. Writing happens in readProperty: once any child changed or
 * copyFrom/addChild added one, a fixed set of VEVENT properties is removed and rebuilt from the
 * fields, followed by timestamps, ORGANIZER, SEQUENCE and RECURRENCE-ID. The entity list, the
 * dirty flag and the numeric sync state are shared by both paths. State 6 means the event must be
 * posted, and it also stops any further parsing.
 */
package org.dmfs.icalendaradapter;

import android.text.TextUtils;
import android.text.format.Time;

import external.android.provider.Duration;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.calendarsync.LinkedAttachment;
import org.dmfs.calendarsync.ManagedAttachment;
import org.dmfs.calendarsync.SyncBooleanField;
import org.dmfs.calendarsync.SyncListField;
import org.dmfs.calendarsync.SyncStringField;
import org.dmfs.calendarsync.SyncTimeField;
import org.dmfs.calendarsync.SyncIntField;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.ICalendarTime;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.property.values.RfcMode;
import org.dmfs.sync.SyncException;
import org.dmfs.util.StringUtils;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.VisitException;
import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.AlarmEntity;
import org.dmfs.visit.entity.types.AttendeeEntity;
import org.dmfs.visit.entity.types.BooleanFieldEntity;
import org.dmfs.visit.entity.calendar.ChildEntity;
import org.dmfs.visit.entity.types.IntFieldEntity;
import org.dmfs.visit.entity.types.ListFieldEntity;
import org.dmfs.visit.entity.types.StringFieldEntity;
import org.dmfs.visit.entity.types.TimeFieldEntity;

/**
 * Builds on EntityAdapter, whose inherited entity list, uid, allDay and set helpers hold the sync
 * values; this class adds the VEVENT parsing and writing around them.
 */
public final class VEventAdapter extends EntityAdapter implements ChildEntity
{
    /**
     * Fixed marker time, parsed once when the class loads. It becomes the recurrence id of a
     * cancelled event that has no recurrence data, and readProperty recognises it again so that no
     * RECURRENCE-ID is written for it.
     */
    private final static Time EPOCH = new Time("UTC");
    static
    {
        EPOCH.parse("19720523T231447Z");
    }

    /**
     * Matches a mailto: prefix in any letter case; group 1 is everything after the colon.
     */
    private final static Pattern MAILTO_PATTERN = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

    /**
     * Set before parsing begins, so loadEvent runs at most once per adapter, even when it throws
     * part way.
     */
    private boolean loaded = false;

    /**
     * Attendee adapters, also held in entities. They are kept apart so hasOtherAttendee scans only
     * attendees; deleteChild removes an attendee from here but leaves it in entities.
     */
    private final List attendees = new ArrayList();

    /**
     * Sync state code, 5 at first. State 6 is set when the event is built or committed here and
     * makes readProperty return true; 4 skips committing; markPending sets 1, and isSameValue
     * expects 1 on the other side.
     */
    private int state = 5;

    private VCalendar calendar = null;

    private VEvent event = null;

    /**
     * Resource key. getKey appends the recurrence id in milliseconds for exception instances,
     * while getSource returns it bare; a null key makes readProperty write CREATED instead of
     * raising SEQUENCE.
     */
    private String key = null;

    /**
     * Returned by getLabel and compared in isSameValue; when empty at load time it is taken from
     * the calendar.
     */
    private String etag = null;

    /**
     * Copied from DTSTART during loading; getTimezone reads the TIMEZONE field instead of this
     * field.
     */
    public String timezone;

    /**
     * Set by markRemoved and consumed by the next readProperty, which removes the VEVENT from the
     * calendar.
     */
    private boolean deleteRequested = false;

    /**
     * True while there are changes not yet written into the VEVENT; readProperty ORs child changes
     * into it and clears it on return.
     */
    private boolean dirty = false;

    /**
     * Organizer address without the mailto prefix, taken from loading or from the ORGANIZER field
     * at commit; readProperty adds the prefix back when the address contains @.
     */
    public String organizer = null;

    /**
     * A non-null value marks this adapter as an exception instance. It may be the EPOCH object
     * itself for cancelled events that do not recur.
     */
    private Time recurrenceId = null;

    /**
     * When true, start, end and a computed DTEND are switched to UTC before they are written.
     */
    private boolean floatingToUtc = false;

    /**
     * Only ChildEntity sources are accepted. The new empty VEVENT is attached to the calendar
     * before merging, and state 6 keeps loadEvent from parsing it.
     */
    public VEventAdapter(final SyncEntity syncEntity, final VCalendar calendar) throws IOException, InstantiationException,
            DavException, DavResponseException, EventException, VisitException, MimeDirException,
            MimeDirParseException, MimeDirValueException, SyncException
    {
        if (!(syncEntity instanceof ChildEntity))
        {
            throw new IOException("incompatible syncClass");
        }
        this.key = ((ChildEntity) syncEntity).getKey();
        this.calendar = calendar;

        if (this.event == null)
        {
            this.event = (VEvent) ComponentFactory.createComponent("VEVENT");
            this.dirty = true;
        }
        // The VEVENT joins the calendar before copyFrom, so the alarm and attendee adapters built
        // there are tied to a component the calendar already holds.
        calendar.addComponent(this.event);
        this.state = 6;
        this.copyFrom(syncEntity);
    }

    /**
     * Wraps a VEVENT that the calendar already holds. Nothing is read until getChildren,
     * hasRecurrenceId or getKey calls loadEvent.
     */
    public VEventAdapter(final VCalendar calendar, final VEvent event, final String key, String etag, final int state)
    {
        this.key = key;
        this.etag = etag;
        this.calendar = calendar;
        this.event = event;
        this.state = state;
    }

    /**
     * Forces an all-day time onto UTC midnight and returns the same, changed object. Times that
     * are not all-day, and all-day times already at 00:00:00 UTC, pass through untouched.
     */
    private static Time fixAllDay(Time t)
    {
        if (t.allDay && (t.hour != 0 || t.minute != 0 || t.second != 0 || !"UTC".equals(t.timezone)))
        {
            Logger.error(
                    "org.dmfs.icalendaradapter.VEventAdapter",
                    StringUtils.join("  ", new String[] { "invalid allday event ", "hour:", Integer.toString(t.hour), "minute:",
                            Integer.toString(t.minute), "seconds:", Integer.toString(t.second), "tz:", t.timezone }));
            if (t.hour != 0 || t.minute != 0 || t.second != 0)
            {
                // A time in another zone is first converted to UTC. allDay is cleared around
                // switchTimezone and restored afterwards.
                if (!"UTC".equals(t.timezone))
                {
                    t.allDay = false;
                    Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "switching " + t.format2445() + " from " + t.timezone + " to UTC");
                    t.switchTimezone("UTC");
                    Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "time is now " + t.format2445());
                    t.allDay = true;
                }

                // Rounds a clock time that is still not midnight to a whole day. For example,
                // 14:30 on the 5th becomes midnight on the 6th and 09:00 on the 5th stays on the
                // 5th; normalize carries the 31st plus one into the next month.
                if (t.hour != 0 || t.minute != 0 || t.second != 0)
                {
                    // next is true when the hour is 12 or later, and also for 11:15. Any other
                    // time before noon keeps its date.
                    boolean next = !(t.hour + 12 < 24 && (t.hour != 11 || t.minute != 15));
                    t.hour = 0;
                    t.minute = 0;
                    t.second = 0;
                    t.set(t.monthDay + (next ? 1 : 0), t.month, t.year);
                    t.normalize(true);
                }
            }
            // An all-day time whose only problem was a zone other than UTC keeps its date fields
            // and is relabelled UTC without conversion.
            t.timezone = "UTC";
            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday event " + t.format2445());
        }
        return t;
    }

    /**
     * Turns each EXDATE or RDATE entry that is not all-day into an all-day UTC date so the list
     * matches an all-day event. Entries that are already all-day are skipped.
     */
    private static void fixExceptions(List exdates, String timezone)
    {
        for (Time date : (List<Time>) exdates)
        {
            if (!date.allDay)
            {
                // An entry at exactly 00:00:00 is taken as a plain date and only relabelled below.
                if (date.hour != 0 || date.minute != 0 || date.second != 0)
                {
                    String previousTimezone = date.timezone;
                    // Converting to the event's zone first lets a UTC instant that falls on local
                    // midnight keep the local date. For example, 23:00Z with an event zone one
                    // hour ahead becomes 00:00 on the next day, and that day is kept.
                    date.switchTimezone(timezone);
                    if (date.hour != 0 || date.minute != 0 || date.second != 0)
                    {
                        // Still not midnight in the event's zone, so the entry falls back to UTC
                        // and is rounded by the same rule as fixAllDay.
                        date.switchTimezone("UTC");
                        final boolean next = !(date.hour + 12 < 24 && (date.hour != 11 || date.minute != 15));
                        date.hour = 0;
                        date.minute = 0;
                        date.second = 0;
                        date.set(date.monthDay + (next ? 1 : 0), date.month, date.year);
                        date.normalize(true);
                    }
                }
                // The relabelling does no conversion, so the entry keeps whatever date fields the
                // steps above left.
                date.allDay = true;
                date.timezone = "UTC";
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday exception " + date.format2445());
            }
        }
    }

    /**
     * True when some attendee that is not in sync state 4 and not marked for removal has a
     * reference other than the given organizer. A null organizer always gives false.
     */
    private boolean hasOtherAttendee(final String organizer)
    {
        for (AttendeeAdapter a : (List<AttendeeAdapter>) this.attendees)
        {
            if (a != null && a.getSyncState() != 4 && !a.removeRequested && organizer != null
                    && !organizer.equals(a.getReference()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the sync fields and child adapters from the VEVENT's properties. Skipped with no
     * event, in state 6, or after a first run.
     */
    private void loadEvent()
    {
        // any exception of the loader is passed on unchecked
        try
        {
            // Events built in this process (state 6) are never parsed from the VEVENT; their
            // values come only from copyFrom.
            if (this.event == null || this.state == 6 || this.loaded)
            {
                return;
            }
            // An empty etag is filled from the enclosing calendar so getLabel and isSameValue have
            // a value.
            if (TextUtils.isEmpty(this.etag))
            {
                this.etag = this.calendar.getEtag();
            }
            this.loaded = true;
            this.attendees.clear();

            // Running values for STATUS and CLASS. Each occurrence writes the field again, and an
            // unknown value re-sends the previous one, or the default 1 or 0.
            int status = 1; // confirmed
            int privacy = 0; // default
            boolean startPopulated = false;
            List rdates = null;
            List exdates = null;
            List rrules = null;
            Time start = null;
            Time end = null;
            // Properties are matched by name without regard to case, and names not listed here are
            // ignored. Each branch casts to the entity type the parser is expected to give for
            // that property.
            for (Object f : this.event.getAllEntities())
            {
                if ("DTSTART".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    // DTSTART sets allDay and the timezone for the whole event; the EXDATE/RDATE
                    // fix-ups and the alarm times below rely on start, which the check after the
                    // loop makes sure is set.
                    start = ((DateTimeEntity) f).getTime();
                    setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
                    this.allDay = start.allDay;
                    setBoolean("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", this.allDay);
                    this.timezone = start.timezone;
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", this.timezone);
                    startPopulated = true;
                }
                else if ("DTEND".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    end = ((DateTimeEntity) f).getTime();
                    setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:END", end);
                }
                else if ("DURATION".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    // DURATION is kept as raw text and only parsed when readProperty writes the
                    // event back.
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", new String(((TextEntity) f).getText()));
                }
                else if ("DESCRIPTION".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) f).getText()));
                }
                else if ("UID".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    this.uid = new String(((TextEntity) f).getText());
                }
                else if ("EXDATE".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    if (exdates == null)
                    {
                        exdates = new ArrayList();
                    }
                    // EXDATE and RDATE may occur several times and carry several values each. All
                    // of them are gathered first so the all-day fix-up and setTimeList see one
                    // list.
                    exdates.addAll(((DateTimeListEntity) f).getTimes());
                }
                else if ("RECURRENCE-ID".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {

                    // An explicit RECURRENCE-ID marks this VEVENT as an exception instance; it
                    // also stops RRULE and RDATE fields from being set below.
                    this.recurrenceId = ((DateTimeEntity) f).getTime();
                    setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", this.recurrenceId);
                    setBoolean("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", this.recurrenceId.allDay);
                }
                else if ("SUMMARY".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) f).getText()));
                }
                else if ("RRULE".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    // Spaces are stripped and an optional RRULE: prefix is removed, so "RRULE:
                    // FREQ=DAILY" becomes "FREQ=DAILY".
                    String r = new String(((UnescapedTextEntity) f).getUnescapedText().replaceAll(" ", ""));
                    if (r.startsWith("RRULE:"))
                    {
                        r = r.substring(6);
                    }
                    try
                    {
                        // Parsed strictly when broken events are reported and loosely otherwise. A
                        // parse failure then either aborts loading with EventException or drops
                        // just this rule.
                        RecurrenceRule rrule = new RecurrenceRule(r, SyncAdapter.reportBrokenEvents ? RfcMode.RFC5545_STRICT
                                : RfcMode.RFC2445_LAX);
                        // The rule is stored as RecurrenceRule.toString gives it after UNTIL is
                        // set back to its own value, not as the raw text.
                        rrule.setUntil(rrule.getUntil());

                        if (rrules == null)
                        {
                            rrules = new ArrayList();
                        }
                        rrules.add(rrule.toString());
                    }
                    catch (InvalidRecurrenceRuleException e)
                    {
                        if (SyncAdapter.reportBrokenEvents)
                        {
                            throw new EventException("invalid RRULE '" + r + "' in '" + this.key + "'", e);
                        }
                        Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid RRULE '" + r + "' in '" + this.key + "'");
                    }
                }
                else if ("RDATE".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    if (rdates == null)
                    {
                        rdates = new ArrayList();
                    }
                    rdates.addAll(((DateTimeListEntity) f).getTimes());
                }
                else if ("EXRULE".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", new String(((UnescapedTextEntity) f).getUnescapedText()));
                }
                else if ("LOCATION".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) f).getText()));
                }
                else if ("ORGANIZER".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    this.organizer = new String(((TextEntity) f).getText());
                    // A non-empty EMAIL parameter wins over the property value, then a mailto:
                    // prefix is cut off in any case, so "MAILTO:x" is stored as "x".
                    final String emailParam = ((TextEntity) f).getParameter("EMAIL");
                    if (!TextUtils.isEmpty(emailParam))
                    {
                        this.organizer = emailParam;
                    }
                    Matcher m = MAILTO_PATTERN.matcher(this.organizer);
                    if (m.find())
                    {
                        this.organizer = m.group(1);
                    }
                    Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "loaded organizer: " + this.organizer);
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", this.organizer);
                }
                else if ("TRANSP".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    // TRANSPARENT maps to visibility 1; OPAQUE or any other text maps to 0.
                    setInt("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", "TRANSPARENT".equalsIgnoreCase(((TextEntity) f).getText()) ? 1 : 0);
                }
                else if ("CLASS".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    // CLASS maps PRIVATE to 2, PUBLIC to 3 and CONFIDENTIAL to 1; readProperty
                    // maps these back the same way.
                    if ("PRIVATE".equalsIgnoreCase(((TextEntity) f).getText()))
                    {
                        privacy = 2;
                    }
                    else if ("PUBLIC".equalsIgnoreCase(((TextEntity) f).getText()))
                    {
                        privacy = 3;
                    }
                    else if ("CONFIDENTIAL".equalsIgnoreCase(((TextEntity) f).getText()))
                    {
                        privacy = 1;
                    }

                    setInt("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
                }
                else if ("STATUS".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    // STATUS maps TENTATIVE to 0, CONFIRMED to 1 and CANCELLED to 2; the final
                    // status also decides the EPOCH fallback below.
                    if ("TENTATIVE".equalsIgnoreCase(((TextEntity) f).getText()))
                    {
                        status = 0;
                    }
                    else if ("CONFIRMED".equalsIgnoreCase(((TextEntity) f).getText()))
                    {
                        status = 1;
                    }
                    else if ("CANCELLED".equalsIgnoreCase(((TextEntity) f).getText()))
                    {
                        status = 2;
                    }
                    setInt("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
                }
                else if ("ATTENDEE".equalsIgnoreCase(((MimeDirEntity) f).getName()) && SyncAdapter.syncAttendees)
                {
                    // Attendees are only read when attendee sync is on. Each adapter gets the
                    // current state and is added to both entities and attendees.
                    final AttendeeAdapter attendee = new AttendeeAdapter(this.event, (MimeDirEntity) f, this.state);
                    this.entities.add(attendee);
                    this.attendees.add(attendee);
                }
                else if ("ATTACH".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    try
                    {
                        // An ATTACH is tried as a managed attachment first and as a linked one if
                        // that constructor rejects it. When both reject it, it is dropped and only
                        // the first exception is logged.
                        ManagedAttachment a = new ManagedAttachment((MimeDirEntity) f);
                        entities.add(a);
                    }
                    catch (IllegalArgumentException e)
                    {
                        try
                        {
                            LinkedAttachment a = new LinkedAttachment((MimeDirEntity) f);
                            entities.add(a);
                        }
                        catch (IllegalArgumentException e2)
                        {
                            Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "could not instanciate attachment", e);
                        }
                    }
                }
                else if ("UID".equalsIgnoreCase(((MimeDirEntity) f).getName()))
                {
                    this.uid = new String(((TextEntity) f).getText());
                }
            }
            // Without DTSTART the event cannot be used; the plain Exception leaves through
            // sneakyThrow.
            if (!startPopulated)
            {
                throw new Exception("invalid event or exception found in " + this.key);
            }
            if (exdates != null)
            {
                // For all-day events, exception dates are turned into UTC dates using the start's
                // zone.
                if (this.allDay)
                {
                    fixExceptions(exdates, start.timezone);
                }
                setTimeList("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
            }

            // When RDATE and RRULE occur together, each rule with neither COUNT nor UTC UNTIL gets
            // a fixed far UNTIL appended. readProperty strips exactly that suffix before writing
            // the rule back.
            if (rdates != null && rrules != null)
            {
                Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "Workaround for Android issue #46546 triggered");

                for (int i = 0, size = rrules.size(); i < size; ++i)
                {
                    // Upper-cased with Locale.ENGLISH so the contains checks match however the
                    // text was written and whatever the default locale is.
                    String rrule = ((String) rrules.get(i)).toUpperCase(Locale.ENGLISH);
                    if (!rrule.contains(";COUNT=") && !rrule.contains(";UNTIL="))
                    {
                        rrules.set(i, rrule + ";UNTIL=20370215T172315Z");
                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "changed RRULE " + rrule + " to " + rrule + ";UNTIL=20370215T172315Z");
                    }
                }
            }
            // workaround for #46546: ensure RRULEs have an end (arbitrary like COUNT or UNTIL) if RDATEs are also present
            // don't create RRULE and RDATE if the event is a recurrence
            if (this.recurrenceId == null)
            {
                // RDATE and RRULE fields are set only for a master event, never for an exception
                // instance.
                if (rdates != null)
                {
                    if (this.allDay)
                    {
                        fixExceptions(rdates, start.timezone);
                    }
                    setTimeList("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
                }
                if (rrules != null)
                {
                    // Several rules go into one field joined by newlines; readProperty splits them
                    // on newline again.
                    setText("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", StringUtils.join("\n", rrules));
                }
            }
            // a cancelled event without any recurrence data is treated as an exception
            if (this.recurrenceId == null && rrules == null && rdates == null && status == 2)
            {
                // use the fixed marker time as recurrence id
                this.recurrenceId = EPOCH;
                // The EPOCH object itself is stored, so getKey appends its millisecond value and
                // readProperty can compare against it.
                setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", this.recurrenceId);
                setBoolean("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", this.recurrenceId.allDay);
            }

            // add alarms
            Set alarms = this.event.getComponents(VAlarm.class);
            // Each VALARM child becomes an AlarmAdapter; alarms that its constructor rejects are
            // logged and skipped without failing the event.
            if (alarms != null)
            {
                for (MimeDirComponent alarm : (Set<MimeDirComponent>) alarms)
                {
                    try
                    {
                        // Start and end are passed in milliseconds; without DTEND the end equals
                        // the start, which gives a zero-length span.
                        AlarmAdapter alert = new AlarmAdapter(this.event, (VAlarm) alarm, this.state, start.toMillis(false), end != null ? end
                                .toMillis(false) : start.toMillis(false));
                        this.entities.add(alert);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e.getMessage());
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Every failure is rethrown unwrapped to whichever caller started the lazy load
            // (getChildren, hasRecurrenceId, getKey). This includes the checked EventException and
            // the plain Exception for a missing DTSTART.
            throw sneakyThrow(t);
        }
    }

    /**
     * The label that isSameValue compares is the etag.
     */
    @Override
    public String getLabel()
    {
        return this.etag;
    }

    @Override
    public void setUid(final String uid) throws MimeDirParseException
    {
        // Without an event, neither the UID property nor the uid field changes.
        if (this.event != null)
        {
            this.event.setEntity(VEvent.createEntity("", "UID", uid));
            this.uid = uid;
        }
    }

    @Override
    public void setParameter(final String name, final String value)
    {
        // nothing to do here
    }

    @Override
    public void setValues(final List exceptions)
    {
        // nothing to do here
    }

    /**
     * Takes all fields from another event entity by appending its children.
     */
    @Override
    public void copyFrom(final SyncEntity syncEntity) throws IOException, DavException, DavResponseException,
            EventException, VisitException, MimeDirParseException, MimeDirValueException, SyncException
    {
        if (!(syncEntity instanceof ChildEntity))
        {
            throw new IOException("incompatible syncclass");
        }

        // Marked dirty even with no children. Children are appended through addChild without
        // looking for an existing child with the same key.
        this.dirty = true;
        // The source is read through MimeDirContext.getChildren, so it must be one as well as a
        // ChildEntity; each child goes through addChild's type checks.
        SyncEntity[] children = ((MimeDirContext) syncEntity).getChildren();
        for (SyncEntity e : children)
        {
            this.addChild(e);
        }
    }

    /**
     * True only for masks 0 and 1. For example, 1 & 1 = 1 passes, while 3 & 1 = 1 differs from 3
     * and fails.
     */
    @Override
    public boolean isDefaultFlag(int modificationMask)
    {
        return (modificationMask & 1) == modificationMask;
    }

    /**
     * Writes pending changes into the VEVENT and reports whether the calendar resource has to be
     * posted. The resolver argument is not used.
     */
    @Override
    public boolean readProperty(MimeDirProperty resolver) throws InstantiationException,
            MimeDirException, MimeDirParseException, MimeDirFormatException
    {
        // A deletion only removes the VEVENT from the calendar, and the calendar is then reported
        // as to be saved.
        if (this.deleteRequested)
        {
            if (this.calendar != null && this.event != null)
            {
                this.calendar.removeComponent(this.event);
            }
            // Cleared so a second call does not try to remove the VEVENT again; the return value
            // below is still true because dirty was set by markRemoved.
            this.deleteRequested = false;
        }
        else if (this.state != 4)
        {
            // This pass only works out whether anything changed.
            for (SyncEntity e : this.entities)
            {
                if (e instanceof AlarmAdapter)
                {
                    this.dirty |= (((AlarmAdapter) e).changed || ((AlarmAdapter) e).removeRequested);
                }
                else if (e instanceof AttendeeAdapter)
                {
                    this.dirty |= (((AttendeeAdapter) e).changed || ((AttendeeAdapter) e).removeRequested);
                }
                else if (e instanceof SyncStringField)
                {
                    this.dirty |= ((SyncStringField) e).changed;
                }
                else if (e instanceof SyncIntField)
                {
                    this.dirty |= ((SyncIntField) e).changed;
                }
                else if (e instanceof SyncBooleanField)
                {
                    this.dirty |= ((SyncBooleanField) e).changed;
                }
                else if (e instanceof SyncTimeField)
                {
                    this.dirty |= ((SyncTimeField) e).changed;

                }
                else if (e instanceof SyncListField)
                {
                    this.dirty |= ((SyncListField) e).changed;
                }
            }

            // Properties that are not removed below, such as UID, ATTENDEE and unknown ones,
            // survive the rewrite; ORGANIZER, SEQUENCE and timestamps are replaced later with
            // setEntity.
            if (this.dirty)
            {
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "committing VEvent " + this.key);

                // remove old values before writing back
                this.event.removeEntities("SUMMARY");
                this.event.removeEntities("DESCRIPTION");
                this.event.removeEntities("CLASS");
                this.event.removeEntities("EXDATE");
                this.event.removeEntities("EXRULE");
                this.event.removeEntities("RDATE");
                this.event.removeEntities("RRULE");
                this.event.removeEntities("DTSTART");
                this.event.removeEntities("DURATION");
                this.event.removeEntities("DTEND");
                this.event.removeEntities("LOCATION");
                this.event.removeEntities("RECURRENCE-ID");
                this.event.removeEntities("STATUS");
                this.event.removeEntities("TRANSP");

                // Values collected during the field loop and used after it, because DTEND or
                // DURATION, TRANSP and ORGANIZER each depend on more than one field.
                Time end = null, start = null;
                String duration = null;
                boolean organizerDirty = false;
                int status = 1;
                int visibility = 0;

                for (SyncEntity e : this.entities)
                {
                    if (e instanceof AlarmAdapter)
                    {
                        ((AlarmAdapter) e).commitAlarm();
                    }
                    else if (e instanceof AttendeeAdapter)
                    {
                        ((AttendeeAdapter) e).commitAttendee();
                    }
                    else if (e instanceof SyncStringField)
                    {
                        SyncStringField f = (SyncStringField) e;
                        // An empty text writes no property. Since the property was removed above,
                        // clearing a field removes it from the event.
                        if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(f.key))
                        {
                            if (!TextUtils.isEmpty(f.value))
                            {
                                this.event.addEntity(VEvent.createEntity("", "DESCRIPTION", f.value == null ? "" : f.value));
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(f.key))
                        {
                            if (!TextUtils.isEmpty(f.value))
                            {
                                this.event.addEntity(VEvent.createEntity("", "SUMMARY", f.value));
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(f.key))
                        {
                            // The organizer is only recorded here; it is written after the loop,
                            // once the attendees are known.
                            if (!TextUtils.isEmpty(f.value))
                            {
                                if (TextUtils.isEmpty(this.organizer) || !this.organizer.equals(f.value))
                                {
                                    this.organizer = f.value;
                                    organizerDirty = true;
                                }
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(f.key))
                        {
                            if (!TextUtils.isEmpty(f.value))
                            {
                                this.event.addEntity(VEvent.createEntity("", "LOCATION", f.value));
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(f.key))
                        {
                            if (!TextUtils.isEmpty(f.value))
                            {
                                this.event.addEntity(VEvent.createEntity("", "EXRULE", f.value));
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(f.key))
                        {
                            // Kept until after the loop because turning it into DTEND needs the
                            // start time.
                            duration = f.value;
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(f.key))
                        {
                            // nothing to do here
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(f.key))
                        {
                            if (!TextUtils.isEmpty(f.value))
                            {
                                // Multiple rules arrive newline-joined. Each one loses either
                                // fixed workaround UNTIL suffix and becomes its own RRULE
                                // property.
                                String[] rrules = f.value.toUpperCase(Locale.ENGLISH).split("\n");
                                for (String r : rrules)
                                {
                                    if (r.contains(";UNTIL=20370215T172315Z"))
                                    {
                                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + r);
                                        r = r.replace(";UNTIL=20370215T172315Z", "");
                                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + r);
                                    }
                                    else if (r.contains(";UNTIL=21130215T172315Z"))
                                    {
                                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + r);
                                        r = r.replace(";UNTIL=21130215T172315Z", "");
                                        Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + r);
                                    }
                                    this.event.addEntity(VEvent.createEntity("", "RRULE", r));
                                }
                            }
                        }
                        // changed is cleared for every string field, whether or not its key was
                        // recognised.
                        f.changed = false;
                    }
                    else if (e instanceof SyncTimeField)
                    {
                        SyncTimeField f = (SyncTimeField) e;
                        if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(f.key))
                        {
                            // fixAllDay returns its argument, so start and f.value are one object
                            // and the UTC switch also reaches the DTSTART written below.
                            start = fixAllDay(f.value);
                            if (this.floatingToUtc)
                            {
                                start.switchTimezone("UTC");
                            }
                            this.event.addEntity(VEvent.createEntity("", "DTSTART", f.value));
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(f.key))
                        {
                            // Only fixed here; DTEND is written after the loop, unless a DURATION
                            // field exists.
                            end = fixAllDay(f.value);
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(f.key))
                        {
                            // the recurrence id is written after all other properties
                            this.recurrenceId = fixAllDay(f.value);
                        }
                        f.changed = false;
                    }
                    else if (e instanceof SyncListField)
                    {
                        SyncListField f = (SyncListField) e;
                        if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(f.key))
                        {
                            // Each date becomes its own RDATE or EXDATE property with a single
                            // value.
                            if (f.value != null && f.value.size() > 0)
                            {
                                for (Time t : (List<Time>) f.value)
                                {
                                    final List<Time> l = new ArrayList();
                                    l.add(t);
                                    this.event.addEntity(VEvent.createEntity("", "RDATE", l));
                                }
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(f.key))
                        {
                            if (f.value != null && f.value.size() > 0)
                            {
                                for (Time t : (List<Time>) f.value)
                                {
                                    final List<Time> l = new ArrayList();
                                    l.add(t);
                                    this.event.addEntity(VEvent.createEntity("", "EXDATE", l));
                                }
                            }
                        }
                        f.changed = false;
                    }
                    else if (e instanceof SyncBooleanField)
                    {
                        SyncBooleanField f = (SyncBooleanField) e;
                        // IS_ALLDAY updates the inherited allDay flag; IS_ORIG_ALLDAY is accepted
                        // and ignored.
                        if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(f.key))
                        {
                            this.allDay = f.value;
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(f.key))
                        {
                        }
                        f.changed = false;
                    }
                    else if (e instanceof SyncIntField)
                    {
                        SyncIntField f = (SyncIntField) e;
                        // Inverse of the CLASS mapping in loadEvent: 1 CONFIDENTIAL, 2 PRIVATE, 3
                        // PUBLIC.
                        if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(f.key))
                        {
                            String value = "";
                            switch (f.value)
                            {
                            case 1:
                                value = "CONFIDENTIAL";
                                break;

                            case 2:
                                value = "PRIVATE";
                                break;

                            case 3:
                                value = "PUBLIC";
                                break;
                            }
                            // CLASS was removed above, so only the first privacy item writes a
                            // CLASS. Value 0 or any unknown value writes none.
                            if (!TextUtils.isEmpty(value) && this.event.getEntities("CLASS").size() == 0)
                            {
                                this.event.addEntity(VEvent.createEntity("", "CLASS", value));
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(f.key))
                        {
                            // The status is kept for the cancelled-means-transparent rule after
                            // the loop.
                            status = f.value;
                            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "event status is " + status);
                            String value = "";
                            switch (status)
                            {
                            case 2:
                                value = "CANCELLED";
                                break;

                            // Value 3 is also written as CONFIRMED. Unknown values write no
                            // STATUS but are still kept for the cancelled/transparent check.
                            case 1:
                            case 3:
                                value = "CONFIRMED";
                                break;

                            case 0:
                                value = "TENTATIVE";
                                break;
                            }
                            if (!TextUtils.isEmpty(value))
                            {
                                this.event.addEntity(VEvent.createEntity("", "STATUS", value));
                            }
                        }
                        else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(f.key))
                        {
                            // The visibility is kept so the cancelled check after the loop knows
                            // whether TRANSPARENT was already written.
                            visibility = f.value;
                            // Only value 1 gives TRANSPARENT; every other value gives OPAQUE.
                            this.event.addEntity(VEvent.createEntity("", "TRANSP", visibility == 1 ? "TRANSPARENT" : "OPAQUE"));
                        }

                        f.changed = false;
                    }
                }

                // cancelled events are transparent
                if (status == 2 && visibility != 1)
                {
                    // setEntity replaces any TRANSP from the loop, so a cancelled event always
                    // ends up TRANSPARENT.
                    this.event.setEntity(VEvent.createEntity("", "TRANSP", "TRANSPARENT"));
                }

                // write DTEND or DURATION
                if (duration != null)
                {
                    // A DURATION field wins over END: it is written either as a computed DTEND or
                    // as a DURATION.
                    Duration parsedDuration = new Duration();
                    try
                    {
                        // Strict parsing when broken events are reported; a failure then throws,
                        // and otherwise it is logged and the event is written with no end at all.
                        parsedDuration.parse(duration, !SyncAdapter.reportBrokenEvents);
                        parsedDuration.setMillis(parsedDuration.getMillis());
                        if (SyncAdapter.enforceDtend)
                        {
                            // Needs a START field, since start comes only from there. For example,
                            // start 10:00 plus PT1H30M gives DTEND 11:30 in the start's zone; an
                            // all-day start gives a UTC midnight.
                            Time dtEnd = new ICalendarTime(start.timezone);
                            dtEnd.set(start.toMillis(false) + parsedDuration.getMillis());
                            // make sure allday events end at midnight
                            if (start.allDay)
                            {
                                dtEnd.switchTimezone("UTC");
                                dtEnd.allDay = true;
                                dtEnd.hour = 0;
                                dtEnd.second = 0;
                                dtEnd.minute = 0;
                            }
                            else if (this.floatingToUtc)
                            {
                                dtEnd.switchTimezone("UTC");
                            }
                            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "created DTEND " + dtEnd.format2445());
                            this.event.addEntity(VEvent.createEntity("", "DTEND", dtEnd));
                        }
                        else
                        {
                            // Without the DTEND setting, the parsed duration is written back in
                            // its re-serialised form.
                            String d = parsedDuration.toString();
                            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "recreated duration " + d);
                            this.event.addEntity(VEvent.createEntity("", "DURATION", d));
                        }
                    }
                    catch (ParseException e)
                    {
                        if (SyncAdapter.reportBrokenEvents)
                        {
                            throw new IllegalArgumentException("can not parse DURATION string in " + this.key, e);
                        }
                        Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "can not parse DURATION string in " + this.key, e);
                    }
                }
                else if (end != null)
                {
                    // Only reached without a DURATION field, so DTEND comes from the END field.
                    if (this.floatingToUtc)
                    {
                        end.switchTimezone("UTC");
                    }
                    // make sure the event duration is positive
                    if (end.before(start))
                    {
                        // An end before the start is replaced. For example, start 10:00 with end
                        // 09:00 gives end 11:00, and an all-day start on the 5th gives midnight on
                        // the 6th; normalize(true) handles month ends.
                        end.set(start);
                        if (end.allDay)
                        {
                            end.monthDay += 1;
                            end.yearDay += 1;
                            end.second = 0;
                            end.minute = 0;
                            end.hour = 0;
                        }
                        else
                        {
                            end.hour += 1;
                        }
                        end.normalize(true);
                    }

                    this.event.addEntity(VEvent.createEntity("", "DTEND", end));
                }

                // One instant is used for LAST-MODIFIED, DTSTAMP and CREATED so they agree.
                final ICalendarTime now = new ICalendarTime("UTC");
                now.setToNow();
                this.event.setEntity(VEvent.createEntity("", "LAST-MODIFIED", now));
                this.event.setEntity(VEvent.createEntity("", "DTSTAMP", now));

                // set ORGANIZER only if there is an attendee other than the organizer
                if (SyncAdapter.syncAttendees && (organizerDirty || this.event.getEntities("ORGANIZER").size() == 0)
                        && hasOtherAttendee(this.organizer))
                {
                    // Addresses containing @ get a mailto: prefix, so "x@y" is written as
                    // "mailto:x@y"; other values are written as they are.
                    Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "saving organizer: mailto:" + (this.organizer.contains("@") ? "mailto:" + this.organizer : this.organizer));
                    VCalendarEntity organizerEntity = VEvent.createEntity("", "ORGANIZER", this.organizer.contains("@") ? "mailto:" + this.organizer
                            : this.organizer);
                    this.event.setEntity(organizerEntity);
                    // With the DTEND setting on, the plain address is repeated in an EMAIL
                    // parameter.
                    if (SyncAdapter.enforceDtend && this.organizer.contains("@"))
                    {
                        organizerEntity.setParameter("EMAIL", this.organizer);
                    }
                }
                // drop a single attendee if there is no attendee other than the organizer
                else if (SyncAdapter.syncAttendees && this.event.getEntities("ATTENDEE").size() == 1 && !hasOtherAttendee(this.organizer))
                {
                    // A single ATTENDEE with no attendee other than the organizer is removed so
                    // the event is not written as a meeting.
                    this.event.removeEntities("ATTENDEE");
                }

                // A null key is taken as a new resource, which gets CREATED; a known resource gets
                // its SEQUENCE raised instead.
                if (this.key == null)
                {
                    this.event.setEntity(VEvent.createEntity("", "CREATED", now));
                }
                else
                {
                    // For example, SEQUENCE 3 is written back as 4. A missing or unparsable value
                    // counts as 0 and is written as 1, and nothing is written when DTEND is
                    // enforced.
                    int sequence = 0;

                    MimeDirEntity sequenceProperty = this.event.getEntity("SEQUENCE");
                    if (sequenceProperty != null)
                    {
                        try
                        {
                            sequence = Integer.parseInt(((TextEntity) sequenceProperty).getText());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (!SyncAdapter.enforceDtend)
                    {
                        this.event.setEntity(VEvent.createEntity("", "SEQUENCE", Integer.toString(sequence + 1)));
                    }
                }

                // hasRecurrenceId may run loadEvent first. The UTC switch changes the stored Time
                // itself, so later getKey calls see the UTC value.
                if (this.hasRecurrenceId() && recurrenceId != null)
                {
                    if (!recurrenceId.timezone.equals("UTC"))
                    {
                        // recurrence ids are written in UTC
                        recurrenceId.switchTimezone("UTC");
                    }
                    this.event.setEntity(VEvent.createEntity("", "RECURRENCE-ID", recurrenceId));

                    // the marker recurrence id is not written back
                    if (Time.compare(recurrenceId, EPOCH) == 0)
                    {
                        this.event.removeEntities("RECURRENCE-ID");
                    }
                }

                // State 6 makes this commit return true, and it also makes later loadEvent calls
                // skip parsing and keeps isUnchanged false.
                this.state = 6;
            }
        }

        // A commit or a new event (state 6) keeps reporting true on every later call, even though
        // dirty is cleared here.
        boolean needsToBePosted = this.dirty || this.state == 6;
        this.dirty = false;
        return needsToBePosted;
    }

    /**
     * Returns the last TIMEZONE field's value, but null as soon as an IS_ALLDAY field is true,
     * because all-day events use no zone.
     */
    @Override
    public final String getTimezone()
    {
        String timezone = null;
        for (SyncEntity e : this.entities)
        {
            if (e instanceof SyncStringField)
            {
                SyncStringField f = (SyncStringField) e;
                if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(f.key))
                {
                    timezone = f.value;
                }
            }

            else if (e instanceof SyncBooleanField)
            {
                SyncBooleanField f = (SyncBooleanField) e;
                if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(f.key))
                {
                    if (f.value)
                    {
                        timezone = null;
                        break;
                    }
                }
            }
        }
        return timezone;
    }

    /**
     * True for masks made only of bits 1 and 4: 0, 1, 4 and 5. For example, 4 & 5 = 4 passes,
     * while 2 & 5 = 0 fails.
     */
    @Override
    public boolean hasFlag(int modificationMask)
    {
        return (modificationMask & 5) == modificationMask;
    }

    /**
     * Moves to state 1 only while nothing is left uncommitted; a dirty adapter keeps its state.
     */
    @Override
    public void markPending()
    {
        if (!this.dirty)
        {
            this.state = 1;
        }
    }

    /**
     * Children are only complete after loading, so the load runs first and any load failure
     * surfaces here.
     */
    @Override
    public SyncEntity[] getChildren()
    {
        // immediately load event before returning children
        this.loadEvent();
        return this.entities.toArray(new SyncEntity[this.entities.size()]);
    }

    @Override
    public boolean isSameValue(final SyncEntity syncClass)
    {
        // isSameEntity checks for ChildEntity first, so the cast is only reached for event entities.
        // The other side must be in state 1 with the same key and etag.
        return syncClass.getSyncState() == 1 && this.isSameEntity(syncClass)
                && TextUtils.equals(this.etag, ((ChildEntity) syncClass).getLabel());
    }

    /**
     * Compares through getKey, so exception instances match only with the same recurrence suffix,
     * and the comparison may trigger loading.
     */
    @Override
    public boolean isSameEntity(final SyncEntity syncClass)
    {
        return (syncClass instanceof ChildEntity && TextUtils.equals(this.getKey(), syncClass.getKey()));
    }

    @Override
    public String getParentId()
    {
        return null;
    }

    /**
     * Wraps a framework child in the adapter for its type and marks the event dirty. The first
     * matching type wins, and an unknown type returns null with nothing changed.
     */
    @Override
    public SyncEntity addChild(SyncEntity child) throws IOException
    {
        SyncEntity e = null;
        if (child instanceof AlarmEntity)
        {
            e = new AlarmAdapter(child, this.event);
            this.entities.add(e);
            dirty = true;
        }
        else if (child instanceof AttendeeEntity)
        {
            e = new AttendeeAdapter(child, this.event);
            this.entities.add(e);
            this.attendees.add(e);
            this.dirty = true;
        }
        else if (child instanceof BooleanFieldEntity)
        {
            e = new SyncBooleanField(child);
            entities.add(e);
            this.dirty = true;
        }
        else if (child instanceof TimeFieldEntity)
        {
            e = new SyncTimeField(child);
            this.entities.add(e);
            this.dirty = true;
        }
        else if (child instanceof StringFieldEntity)
        {
            e = new SyncStringField(child);
            this.entities.add(e);
            this.dirty = true;
        }
        else if (child instanceof ListFieldEntity)
        {
            e = new SyncListField(child);
            this.entities.add(e);
            this.dirty = true;
        }
        else if (child instanceof IntFieldEntity)
        {
            e = new SyncIntField(child);
            this.entities.add(e);
            this.dirty = true;
        }
        return e;
    }

    /**
     * For example, key "k" with a recurrence id at 1000 ms gives "k@1000". The hasRecurrenceId
     * call may run loadEvent first.
     */
    @Override
    public String getKey()
    {
        return hasRecurrenceId() ? key + "@" + this.recurrenceId.toMillis(false) : this.key;
    }

    /**
     * Returns the first child for which isSameEntity holds, or null when none matches; the entity
     * list is not changed here.
     */
    @Override
    public SyncEntity removeChild(SyncEntity child)
    {
        SyncEntity entity = null;
        for (SyncEntity e : this.entities)
        {
            if (e.isSameEntity(child))
            {
                entity = e;
                break;
            }
        }
        return entity;
    }

    @Override
    public int getSyncState()
    {
        return this.state;
    }

    /**
     * Alarms are only flagged so readProperty can act on removeRequested, and attendees are marked
     * deleted and dropped from attendees while staying in entities; other fields are removed
     * outright. Any non-null child marks the event dirty, even one not found.
     */
    @Override
    public void deleteChild(SyncEntity child)
    {
        if (this.entities.contains(child))
        {
            if (child instanceof AlarmAdapter)
            {
                AlarmAdapter f = (AlarmAdapter) child;
                Logger.verbose("org.dmfs.sync.entities.calendar.SyncAlarm", "mark VAlarm for removal");
                f.removeRequested = true;
            }
            else if (child instanceof AttendeeAdapter)
            {
                ((AttendeeAdapter) child).markDeleted();
                this.attendees.remove(child);
            }
            else
            {
                this.entities.remove(child);
            }
        }
        this.dirty |= (child != null);
    }

    /**
     * Done only without a pending delete, with dirty false, outside state 6 and with every child
     * unchanged. Then the event and calendar references are dropped, and later loadEvent calls
     * return at once.
     */
    @Override
    public boolean isUnchanged()
    {
        boolean isDone = !this.deleteRequested && !this.dirty && this.state != 6;

        for (SyncEntity e : this.entities)
        {
            isDone &= e.isUnchanged();
        }

        // delete all references
        if (isDone)
        {
            this.event = null;
            this.calendar = null;
        }

        return isDone;
    }

    /**
     * The next readProperty removes the VEVENT from the calendar and reports the calendar as
     * needing to be saved.
     */
    public void markRemoved()
    {
        this.deleteRequested = true;
        this.dirty = true;
    }

    /**
     * Same text as getKey. If loading throws an Exception, it is printed and the bare key is
     * returned.
     */
    @Override
    public String getTitle()
    {
        try
        {
            if (this.hasRecurrenceId())
            {
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "VEvent " + key + "@" + this.recurrenceId.toMillis(false));
                return key + "@" + this.recurrenceId.toMillis(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Loading runs first because RECURRENCE-ID is only known after parsing, or after the
     * cancelled-event fallback.
     */
    @Override
    public boolean hasRecurrenceId()
    {
        loadEvent();
        return this.recurrenceId != null;
    }

    /**
     * The bare resource key, without the recurrence suffix that getKey adds.
     */
    @Override
    public String getSource()
    {
        return this.key;
    }

    @Override
    public String getUid()
    {
        return this.uid;
    }

    /**
     * Turns the recurrence id into an all-day UTC date and flags the original instance as all-day.
     */
    public void normalizeRecurrenceId()
    {
        if (this.recurrenceId != null)
        {
            Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "original recurrenceid: " + new Date(this.recurrenceId.toMillis(false)).toGMTString() + "  " + this.recurrenceId.timezone);
            // The flag is set whichever branch below runs, even when the time is left unchanged.
            this.setBoolean("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);
            if (!this.recurrenceId.allDay && this.recurrenceId.timezone != null && !this.recurrenceId.timezone.equals("UTC"))
            {
                // A zone other than UTC keeps its local date with no rounding; for example, 23:00
                // on the 5th in any zone becomes the 5th. Time.set(day, month, year) also sets
                // allDay.
                int m = this.recurrenceId.month;
                int d = this.recurrenceId.monthDay;
                int y = this.recurrenceId.year;

                this.recurrenceId.clear("UTC");
                this.recurrenceId.set(d, m, y);

                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(this.recurrenceId.toMillis(false)).toGMTString());
            }
            else if (!this.recurrenceId.allDay && (this.recurrenceId.hour != 0 || this.recurrenceId.minute != 0 || this.recurrenceId.second != 0))
            {
                int m = this.recurrenceId.month;
                int d = this.recurrenceId.monthDay;
                // In UTC (or with no zone), only hours after 12 move to the next day: 13:00 on the
                // 5th becomes the 6th, and 12:30 stays on the 5th.
                d += this.recurrenceId.hour > 12 ? 1 : 0;
                int y = this.recurrenceId.year;

                this.recurrenceId.clear("UTC");
                this.recurrenceId.set(d, m, y);
                // Carries a day past month end into the next month, e.g. the 31st plus one.
                this.recurrenceId.normalize(false);
                Logger.verbose("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(this.recurrenceId.toMillis(false)).toGMTString());
            }
            else
            {
                // Already all-day, or at midnight: only the flag is set.
                this.recurrenceId.allDay = true;
            }
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked ones included, is rethrown
     * without being declared; the RuntimeException return type lets callers write throw
     * sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
