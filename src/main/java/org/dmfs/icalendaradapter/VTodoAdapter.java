/*
 * Bridges an iCalendar VTODO component and a list of typed sync fields, so a task can be compared
 * with and exchanged through a sync engine. Reading is lazy: getChildren and hasRecurrenceId (and
 * through it getKey and getTitle) call loadFromTodo. loadFromTodo parses the VTODO's properties
 * once into string, time, int, boolean and time-list fields, and repairs some recurrence rules and
 * date mismatches on the way. Writing goes the other way: addChild and copyFrom wrap incoming
 * fields, and readProperty rebuilds the managed properties from them, bumps SEQUENCE and DTSTAMP,
 * or takes the VTODO out of its calendar after markRemoved. The status value, the changed flag and
 * the shared entities list tie these steps together, and an adapter built from a sync entity
 * starts in status 6 and is never parsed from its VTODO.
 */
package org.dmfs.icalendaradapter;

import android.text.TextUtils;
import android.text.format.Time;

import external.android.provider.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.calendarsync.SyncBooleanField;
import org.dmfs.calendarsync.SyncListField;
import org.dmfs.calendarsync.SyncStringField;
import org.dmfs.calendarsync.SyncTimeField;
import org.dmfs.calendarsync.SyncIntField;
import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.sync.SyncException;
import org.dmfs.util.StringUtils;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.VisitException;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.BooleanFieldEntity;
import org.dmfs.visit.entity.types.IntFieldEntity;
import org.dmfs.visit.entity.types.ListFieldEntity;
import org.dmfs.visit.entity.types.StringFieldEntity;
import org.dmfs.visit.entity.types.SyncClassEntity;
import org.dmfs.visit.entity.types.TimeFieldEntity;

/**
 * Vtodo wrapper that integrates with calendarsync
 */
public final class VTodoAdapter extends EntityAdapter implements SyncClassEntity
{
	/**
	 * Matches a mailto: prefix in any letter case and captures the rest, e.g. "MAILTO:x" gives
	 * "x".
	 */
	private static final Pattern mailtoPattern = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
	/***
	 * parts and sections of the rule that might cause problems on some servers / devices
	 */
	private static final Pattern byMonthDayPattern = Pattern
		.compile(";[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=3[2-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[4-9][0-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[0-9]{3,}");
	/**
	 * Finds a rule part with nothing after its equals sign, either before the next semicolon or at
	 * the end, e.g. "FREQ=DAILY;BYDAY=".
	 */
	private static final Pattern emptyValuePattern = Pattern.compile("=;|=$");
	/**
	 * Matches a COUNT made only of zeros, either followed by a semicolon or as the last part of
	 * the rule.
	 */
	private static final Pattern zeroCountPattern = Pattern.compile("[Cc][Oo][Uu][Nn][Tt]=0+;|;[Cc][Oo][Uu][Nn][Tt]=0+$");
	/**
	 * Only checks that FREQ= is followed by one of these letters, so both FREQ=DAILY and
	 * FREQ=weekly match.
	 */
	private static final Pattern freqPattern = Pattern.compile("[Ff][Rr][Ee][Qq]=[SMHDWYsmhdwy]");


	/**
	 * Set by loadFromTodo so the VTODO is parsed into fields at most once per adapter.
	 */
	private boolean parsed = false;

	private final List<SyncEntity> pendingEntries = new ArrayList<SyncEntity>();

	/**
	 * Sync state returned by getSyncState. It is set to 6 by the sync-entity constructor and after
	 * readProperty commits, set to 1 by markPending, and compared against 4 in readProperty.
	 */
	private int status = 5;
	private SyncClassEntity syncClass = null;
	/***
	 * the calendar where this vTodo lives in
	 */
	private VCalendar calendar = null;

	private VTodo todo = null;

	private String source = null;
	/**
	 * Label that isSameValue compares to tell whether a stored copy is current; it is filled from
	 * the calendar when it is empty at parse time.
	 */
	private String etag = null;

	/**
	 * Set by markRemoved; the next readProperty removes the VTODO from its calendar instead of
	 * writing any fields.
	 */
	private boolean removeRequested = false;



	/**
	 * True when fields were added, deleted or copied in since the last readProperty; readProperty
	 * also ORs in each child's own changed flag.
	 */
	private boolean changed = false;

	/**
	 * Public, so callers read it directly; readProperty updates it from the ORGANIZER field but
	 * never writes it back into the VTODO.
	 */
	public String organizer = null;

	/**
	 * A non-null value marks this VTODO as an override of one occurrence, and it makes getKey and
	 * getTitle append the time in millis.
	 */
	private Time recurrenceId = null;

	/**
	 * When true, readProperty switches the start time to UTC before writing DTSTART.
	 */
	private boolean utcStart = false;

	/**
	 * Taken from the first DTSTART or DUE seen while parsing, and overwritten by the all-day
	 * repair when start gives way to due.
	 */
	public String timezone;

	/***
	 * create a new VTodoAdapter from a SyncEntity + a calendar.
	 * 
	 * @param syncClass
	 *            the entity to store to the database
	 * @param parent
	 *            the vCalendar that should contain the vTodo
	 * @throws InstantiationException
	 */
	public VTodoAdapter(SyncEntity syncClass, VCalendar parent) throws IOException, InstantiationException, DavException, DavResponseException,
		EventException, VisitException, MimeDirException, MimeDirParseException, MimeDirValueException, SyncException
	{
		// Only a SyncClassEntity carries a key and children; anything else is refused before the
		// calendar is touched.
		if (!(syncClass instanceof SyncClassEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		this.source = ((SyncClassEntity) syncClass).getKey();
		this.calendar = parent;
		if (todo == null)
		{
			todo = (VTodo) ComponentFactory.createComponent("VTODO");
			changed = true;
		}
		calendar.addComponent(todo);
		// Status 6 keeps loadFromTodo from parsing this new component, so the fields come only
		// from copyFrom below, and readProperty will report the adapter for saving.
		status = 6;
		copyFrom(syncClass);
		Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "create VEvent from SyncClass status: " + status);
	}

	/***
	 * create a vTodo wrapper for an existing vTodo
	 * 
	 * @param parent
	 *            the vCalendar that contains the vTodo
	 * @param todo
	 *            the wrapped vTodo
	 * @param source
	 *            the source of the vTodo
	 * @param etag
	 *            the etag of the vTodo
	 * @param status
	 *            the sync status
	 */
	public VTodoAdapter(VCalendar parent, VTodo todo, String source, String etag, int status)
	{
		// Nothing is parsed here; loadFromTodo runs on the first getChildren or hasRecurrenceId
		// call.
		this.source = source;

		this.etag = etag;

		this.calendar = parent;

		this.todo = todo;

		this.status = status;
		Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "create Vtodo from source: " + this.source + " status: " + this.status + " etag: "
			+ etag);
	}

	/***
	 * parses the properties of the vTodo into sync values, once.
	 */
	private void loadFromTodo() throws EventException, MimeDirValueException, SyncException
	{
		// Skips parsing for adapters built from a sync entity (status 6), after isUnchanged has
		// dropped the VTODO, and on every call after the first.
		if (todo != null && status != 6 && !parsed)
		{
			if (TextUtils.isEmpty(etag))
			{
				// Falls back to the etag of the enclosing calendar resource.
				etag = calendar.getEtag();
			}

			// Set before the loop, so a call that throws part way (an invalid RRULE or a
			// non-numeric number) is not retried by later calls and leaves only the fields set so
			// far.
			parsed = true;

			Time start = null, completed = null, due = null;
			String duration = null;
			// Stays at the default unless a CLASS of PRIVATE, PUBLIC or CONFIDENTIAL is found; any
			// other CLASS value still stores this default.
			Integer privacy = Tasks.CLASSIFICATION_DEFAULT;
			int vstatus = 0;
			boolean pinned = false;

			ArrayList<Time> exdates = null;
			ArrayList<Time> rdates = null;
			ArrayList<String> rrules = null;

			// Each property is matched by name in any case and cast to the entity type its name
			// implies, so one of another type fails the cast. Unlisted properties stay in the
			// VTODO untouched, even through commits.
			for (MimeDirEntity property : todo.getAllEntities())
			{
				if ("DTSTART".equalsIgnoreCase(property.getName()))
				{
					start = ((DateTimeEntity) property).getTime();
					setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
					// Only the first DTSTART or DUE decides the time zone, so DTSTART wins when it
					// comes first.
					if (timezone == null)
					{
						timezone = start.timezone;
						setText("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}

				}
				else if ("DUE".equalsIgnoreCase(property.getName()))
				{
					due = ((DateTimeEntity) property).getTime();
					setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", due);
					if (timezone == null)
					{
						timezone = due.timezone;
						setText("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
					}

				}

				else if ("CREATED".equalsIgnoreCase(property.getName()))
				{
					setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", ((DateTimeEntity) property).getTime());

				}
				else if ("COMPLETED".equalsIgnoreCase(property.getName()))
				{
					completed = ((DateTimeEntity) property).getTime();
					setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);

				}
				else if ("LAST-MODIFIED".equalsIgnoreCase(property.getName()))
				{
					setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", ((DateTimeEntity) property).getTime());

				}

				else if ("DURATION".equalsIgnoreCase(property.getName()))
				{
					// Kept aside and stored only if a DTSTART exists, see below.
					duration = new String(((TextEntity) property).getText());

				}
				else if ("DESCRIPTION".equalsIgnoreCase(property.getName()))
				{
					setText("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) property).getText()));
				}
				else if ("UID".equalsIgnoreCase(property.getName()))
				{
					uid = new String(((TextEntity) property).getText());
				}
				else if ("EXDATE".equalsIgnoreCase(property.getName()))
				{
					if (exdates == null)
					{
						exdates = new ArrayList<Time>();
					}
					// Several EXDATE properties are merged into one list, in the order they
					// appear.
					exdates.addAll(((DateTimeListEntity) property).getTimes());
				}
				else if ("RECURRENCE-ID".equalsIgnoreCase(property.getName()))
				{
					recurrenceId = ((DateTimeEntity) property).getTime();
					setTime("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				}
				else if ("SUMMARY".equalsIgnoreCase(property.getName()))
				{
					setText("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) property).getText()));
				}

				else if ("RRULE".equalsIgnoreCase(property.getName()))
				{
					// Spaces are dropped and the first negative COUNT part is removed, e.g.
					// "FREQ=DAILY;COUNT=-1;INTERVAL=2" becomes "FREQ=DAILY;;INTERVAL=2", which the
					// next step collapses to a single semicolon.
					String s = new String(((UnescapedTextEntity) property).getUnescapedText().replaceAll(" ", "")
						.replaceFirst("\\b[Cc][Oo][Uu][Nn][Tt]=-\\d+", ""));

					if (s.contains(";;"))
					{
						Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "old rule: " + s);
						s = s.replaceAll(";;+", ";");
						Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "new rule: " + s);
					}
					// Strips a leading RRULE: when the value holds the whole content line; only
					// the upper-case spelling is matched.
					if (s.startsWith("RRULE:"))
					{
						s = s.substring("RRULE:".length());
					}
					// A rule is dropped without notice if it has six characters or fewer, lacks a
					// FREQ part, contains '#', has an empty part, or has a ;BYMONTHDAY whose first
					// value is 32 or above.
					if (s.length() > 5 && freqPattern.matcher(s).find() && !s.contains("#") && !byMonthDayPattern.matcher(s).find()
						&& !emptyValuePattern.matcher(s).find())
					{
						// also check for an invalid count
						Matcher matcher = zeroCountPattern.matcher(s);
						// A zero COUNT either aborts parsing with EventException when broken
						// events are reported, or is cut out. For example "FREQ=DAILY;COUNT=0"
						// becomes "FREQ=DAILY", and "FREQ=DAILY;COUNT=00;INTERVAL=2" becomes
						// "FREQ=DAILY;INTERVAL=2".
						if (matcher.find())
						{
							if (SyncAdapter.reportBrokenEvents)
							{
								throw (new EventException("invalid RRULE '" + s + "' in '" + source + "'"));
							}
							else
							{
								Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "removing zero count in '" + s + "'");
								s = matcher.replaceFirst("");
								Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "fixed RRULE '" + s + "'");
							}
						}

						if (rrules == null)
						{
							rrules = new ArrayList<String>();
						}

						rrules.add(s);
					}
				}
				else if ("RDATE".equalsIgnoreCase(property.getName()))
				{
					if (rdates == null)
					{
						rdates = new ArrayList<Time>();
					}
					// Several RDATE properties are merged into one list, in order.
					rdates.addAll(((DateTimeListEntity) property).getTimes());
				}
				else if ("LOCATION".equalsIgnoreCase(property.getName()))
				{
					setText("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) property).getText()));
				}
				else if ("ORGANIZER".equalsIgnoreCase(property.getName()))
				{
					// The raw value comes first, a non-empty EMAIL parameter overrides it, and
					// then a mailto: prefix is stripped.
					organizer = new String(((TextEntity) property).getText());
					String emailOrganizer = ((TextEntity) property).getParameter("EMAIL");
					if (!TextUtils.isEmpty(emailOrganizer))
					{
						organizer = emailOrganizer;
					}
					Matcher mailtoMatcher = mailtoPattern.matcher(organizer);
					if (mailtoMatcher.find())
					{
						organizer = mailtoMatcher.group(1);
					}
					Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "loaded organizer: " + organizer);
					setText("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
				}
				else if ("CLASS".equalsIgnoreCase(property.getName()))
				{
					// Maps CLASS to 0 for public, 1 for private and 2 for confidential;
					// readProperty maps these numbers back the same way.
					if ("PRIVATE".equalsIgnoreCase(((TextEntity) property).getText()))
					{
						privacy = 1;
					}
					else if ("PUBLIC".equalsIgnoreCase(((TextEntity) property).getText()))
					{
						privacy = 0;
					}
					else if ("CONFIDENTIAL".equalsIgnoreCase(((TextEntity) property).getText()))
					{
						privacy = 2;
					}
					setInt("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
				}

				else if ("STATUS".equalsIgnoreCase(property.getName()))
				{
					// Maps STATUS to 0 needs-action, 1 in-process, 2 completed and 3 cancelled. An
					// unknown value keeps the previous one, or 0, and the result is stored only
					// after the loop.
					if ("IN-PROCESS".equalsIgnoreCase(((TextEntity) property).getText()))
					{
						vstatus = 1;
					}
					else if ("NEEDS-ACTION".equalsIgnoreCase(((TextEntity) property).getText()))
					{
						vstatus = 0;
					}
					else if ("CANCELLED".equalsIgnoreCase(((TextEntity) property).getText()))
					{
						vstatus = 3;
					}
					else if ("COMPLETED".equalsIgnoreCase(((TextEntity) property).getText()))
					{
						vstatus = 2;
					}
				}

				else if ("PERCENT-COMPLETE".equalsIgnoreCase(property.getName()))
				{
					// Clamped to 0..100, e.g. 150 gives 100; a non-numeric value throws
					// NumberFormatException out of the parse.
					setInt("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE",
						Math.max(0, Math.min(100, Integer.parseInt(((TextEntity) property).getText()))));
				}

				else if ("PRIORITY".equalsIgnoreCase(property.getName()))
				{
					// Clamped to 0..9, e.g. 12 gives 9 and -1 gives 0.
					setInt("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY",
						Math.max(0, Math.min(9, Integer.parseInt(((TextEntity) property).getText()))));
				}

				else if ("X-PINNED".equalsIgnoreCase(property.getName()))
				{
					// Only the text true, in any case, pins the task; anything else gives false.
					pinned = Boolean.parseBoolean(((TextEntity) property).getText());
				}

			}

			// hotfix: ensure the allday flag matches on the dates
			if (due != null && start != null && due.allDay != start.allDay)
			{
				// prefer the allday flag from due
				if (due.allDay)
				{
					// Due wins: start keeps its date but drops its time of day and becomes an
					// all-day value held in UTC.
					start.set(start.monthDay, start.month, start.year);
					start.timezone = Time.TIMEZONE_UTC;
					start.normalize(false);
				}
				else
				{
					// Start was all-day: it becomes a timed value in due's zone, and that zone
					// also becomes the task's zone.
					start.allDay = false;
					start.timezone = due.timezone;
					timezone = due.timezone;
					start.normalize(false);
				}
				Logger.error("org.dmfs.icalendaradapter.VTodoAdapter",
					"all day flags don't match, fixed dates: due: " + due
						+ " start: " + start);
			}
			// hotfix: due < dtstart
			if (due != null && start != null && due.before(start))
			{
				// Start is moved onto due, e.g. a start of 10:00 with a due of 09:00 gives a start
				// of 09:00. This runs after the all-day repair, so both values are of the same
				// kind.
				start.set(due);
				Logger.error("org.dmfs.icalendaradapter.VTodoAdapter",
					"due was < dtstart, changed to due: " + due + " start: "
						+ start);
			}

			// Always stored, so an unpinned task still gets an x-pinned field holding false.
			setBoolean("x-pinned", pinned);
			// A DURATION without a DTSTART is dropped.
			if (start != null && duration != null)
			{
				setText("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", duration);
			}

			if (exdates != null)
			{
				setTimeList("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
			}
			if (rdates != null)
			{
				setTimeList("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
			}

			if (rrules != null)
			{
				// Several RRULEs are joined with newlines into one text field, and readProperty
				// splits them again.
				setText("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", StringUtils.join("\n", rrules));
			}

			// Local current time; a COMPLETED at or after it leaves the parsed STATUS in place.
			Time now = new Time();
			now.setToNow();

			// a completion date in the past marks the task as completed
			setInt("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", (completed != null && completed.before(now)) ? 2 : vstatus);

		}
	}

	/***
	 * Sets the UID of the vTodo.
	 * 
	 * @param string
	 *            the new UID
	 */
	@Override
	public final void setUid(String string) throws MimeDirParseException
	{
		// Without a wrapped VTODO the call does nothing; otherwise any old UID property is
		// replaced and the field is kept in step.
		if (todo != null)
		{
			todo.setEntity(VEvent.createEntity("", "UID", string));
			uid = string;
		}
	}



	/**
	 * The etag serves as the label that isSameValue compares.
	 */
	@Override
	public final String getLabel()
	{
		return etag;
	}

	@Override
	public final void setParameter(String name, String value)
	{
		// not used by this adapter
		return;
	}

	@Override
	public final void setValues(List values)
	{
		// not used by this adapter
		return;
	}

	/**
	 * Marks the adapter changed and wraps each child of the original through addChild. The
	 * original must also be a MimeDirContext, or the cast throws ClassCastException; a
	 * non-SyncClassEntity is refused with IOException.
	 */
	@Override
	public final void copyFrom(SyncEntity original) throws IOException, DavException, DavResponseException, EventException, VisitException,
		MimeDirParseException, MimeDirValueException, SyncException
	{
		// copy all child nodes of the given entity into this tree.
		if (original instanceof SyncClassEntity)
		{
			changed = true;
			for (SyncEntity child : ((MimeDirContext) original).getChildren())
			{
				addChild(child);
			}
		}
		else
		{
			throw new IOException("incompatible syncclass");
		}
	}

	/**
	 * True only for the flag values 0 and 1, e.g. 1 gives true and 3 gives false.
	 */
	@Override
	public final boolean isDefaultFlag(int flag)
	{
		return ((flag & 1) == flag);
	}

	/**
	 * Writes pending changes back into the vTodo, or removes it from its calendar if requested.
	 */
	@Override
	public final boolean readProperty(MimeDirProperty output) throws MimeDirParseException
	{

		// Removal wins over any field changes; changed is still true from markRemoved, so the call
		// reports a change.
		if (removeRequested)
		{
			// remove the vTodo from its calendar
			if (calendar != null && todo != null)
			{
				calendar.removeComponent(todo);
			}
			removeRequested = false;
		}
		else if (status != 4)
		{

			// check if this item is new or contains changes
			for (SyncEntity child : entities)
			{
				if (child instanceof SyncStringField)
				{
					changed |= ((SyncStringField) child).changed;
				}
				else if (child instanceof SyncIntField)
				{
					changed |= ((SyncIntField) child).changed;
				}
				else if (child instanceof SyncBooleanField)
				{
					changed |= ((SyncBooleanField) child).changed;
				}
				else if (child instanceof SyncTimeField)
				{
					changed |= ((SyncTimeField) child).changed;
				}
				else if (child instanceof SyncListField)
				{
					changed |= ((SyncListField) child).changed;
				}
			}

			if (changed)
			{
				Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "committing VEvent " + source);

				// Every managed property is removed first and then re-added from the fields below,
				// so a field that was deleted or left empty drops its property. UID, ORGANIZER and
				// other unlisted properties stay as they are.
				todo.removeEntities("SUMMARY");
				todo.removeEntities("DESCRIPTION");
				todo.removeEntities("CLASS");
				todo.removeEntities("DTSTART");
				todo.removeEntities("DURATION");
				todo.removeEntities("DUE");
				todo.removeEntities("LOCATION");
				todo.removeEntities("RECURRENCE-ID");
				todo.removeEntities("STATUS");
				todo.removeEntities("PERCENT-COMPLETE");
				todo.removeEntities("COMPLETED");
				todo.removeEntities("CREATED");
				todo.removeEntities("LAST-MODIFIED");
				todo.removeEntities("PRIORITY");

				todo.removeEntities("RRULE");
				todo.removeEntities("EXDATE");
				todo.removeEntities("RDATE");

				todo.removeEntities("X-PINNED");

				for (SyncEntity child : entities)
				{
					// Each child's changed flag is cleared after writing, so the next readProperty
					// sees it as unchanged unless it is modified again. Inside this loop the local
					// name source hides the source field.
					if (child instanceof SyncStringField)
					{
						SyncStringField source = (SyncStringField) child;
						if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(source.key))
						{
							if (!TextUtils.isEmpty(source.value))
							{
								todo.addEntity(VEvent.createEntity("", "DESCRIPTION", source.value == null ? "" : source.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(source.key))
						{
							if (!TextUtils.isEmpty(source.value))
							{
								todo.addEntity(VEvent.createEntity("", "SUMMARY", source.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(source.key))
						{
							if (!TextUtils.isEmpty(source.value))
							{
								if (TextUtils.isEmpty(organizer) || !organizer.equals(source.value))
								{
									organizer = source.value;
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(source.key))
						{
							if (!TextUtils.isEmpty(source.value))
							{
								todo.addEntity(VEvent.createEntity("", "LOCATION", source.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(source.key))
						{
							if (!TextUtils.isEmpty(source.value))
							{
								todo.addEntity(VEvent.createEntity("", "DURATION", source.value));
							}
						}

						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(source.key))
						{
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(source.key))
						{
							if (!TextUtils.isEmpty(source.value))
							{
								// Values are upper-cased with a fixed English locale, so the
								// letter i does not change under locales such as Turkish; each
								// line becomes its own RRULE.
								for (String s : source.value.toUpperCase(Locale.ENGLISH).split("\n"))
								{
									todo.addEntity(VEvent.createEntity("", "RRULE", s));
								}
							}
						}
						source.changed = false;
					}

					else if (child instanceof SyncTimeField)
					{
						SyncTimeField source = (SyncTimeField) child;
						if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(source.key))
						{
							// time refers to the same object as source.value, so switching it to
							// UTC also changes the stored field value that is written next.
							Time time = source.value;

							if (utcStart)
							{
								time.switchTimezone(Time.TIMEZONE_UTC);
							}

							todo.addEntity(VEvent.createEntity("", "DTSTART", source.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(source.key))
						{
							todo.addEntity(VEvent.createEntity("", "DUE", source.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(source.key))
						{
							todo.addEntity(VEvent.createEntity("", "COMPLETED", source.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(source.key))
						{
							todo.addEntity(VEvent.createEntity("", "CREATED", source.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(source.key))
						{
							todo.addEntity(VEvent.createEntity("", "LAST-MODIFIED", source.value));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(source.key))
						{
							// RECURRENCE-ID is not written here; it is only remembered, and it is
							// written in UTC after the loop.
							recurrenceId = source.value;
						}
						source.changed = false;
					}

					else if (child instanceof SyncListField)
					{
						SyncListField source = (SyncListField) child;
						if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(source.key))
						{
							// Each time becomes a separate RDATE property holding one value, e.g.
							// three times give three RDATE lines.
							if (source.value != null && source.value.size() > 0)
							{
								for (Time t : (List<Time>) source.value)
								{
									ArrayList<Time> times = new ArrayList<Time>();
									times.add(t);
									todo.addEntity(VEvent.createEntity("", "RDATE", times));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(source.key))
						{
							if (source.value != null && source.value.size() > 0)
							{
								for (Time t : (List<Time>) source.value)
								{
									ArrayList<Time> times = new ArrayList<Time>();
									times.add(t);
									todo.addEntity(VEvent.createEntity("", "EXDATE", times));
								}
							}
						}
						source.changed = false;
					}

					else if (child instanceof SyncIntField)
					{
						SyncIntField source = (SyncIntField) child;
						if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(source.key))
						{
							String privacy;
							// Only 0, 1 and 2 write a CLASS; any other value leaves CLASS out.
							switch (source.value)
							{
								case 0:
								{
									privacy = "PUBLIC";
									break;
								}
								case 1:
								{
									privacy = "PRIVATE";
									break;
								}

								case 2:
								{
									privacy = "CONFIDENTIAL";
									break;
								}
								default:
									privacy = "";
							}
							if (!TextUtils.isEmpty(privacy))
							{
								todo.addEntity(VEvent.createEntity("", "CLASS", privacy));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(source.key))
						{
							// Values outside 0..3 write no STATUS property.
							final int status = source.value;
							Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "event status is " + status);
							String statusstring = "";
							switch (status)
							{
								case 0:
									statusstring = "NEEDS-ACTION";
									break;
								case 1:
									statusstring = "IN-PROCESS";
									break;
								case 2:
									statusstring = "COMPLETED";
									break;
								case 3:
									statusstring = "CANCELLED";
									break;
								default:
									break;
							}

							if (!TextUtils.isEmpty(statusstring))
							{
								todo.addEntity(VEvent.createEntity("", "STATUS", statusstring));
							}
						}

						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(source.key))
						{
							// Written as given; clamping happens only when parsing.
							todo.addEntity(VEvent.createEntity("", "PERCENT-COMPLETE", Integer.toString(source.value)));
						}

						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(source.key))
						{
							todo.addEntity(VEvent.createEntity("", "PRIORITY", Integer.toString(source.value)));
						}
						source.changed = false;
					}
					else if (child instanceof SyncBooleanField)
					{
						SyncBooleanField source = (SyncBooleanField) child;
						if ("x-pinned".equals(source.key))
						{
							// Only a true value writes X-PINNED, so unpinning just removes the
							// property.
							if (source.value)
							{
								todo.addEntity(VEvent.createEntity("", "X-PINNED", Boolean.toString(source.value)));
							}
						}
						source.changed = false;
					}
					else
					{
						Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "!!!!!!!!!!!!!!!!!!!!!!!!!unknown entity type " + child.getKey());
					}

				}

				// always refresh this, it represents the last write operation
				Time now = new Time(Time.TIMEZONE_UTC);
				now.setToNow();

				// setEntity replaces any earlier DTSTAMP, so it always holds the time of the
				// latest commit.
				todo.setEntity(VEvent.createEntity("", "DTSTAMP", now));

				// Here source is the field again, and only an adapter with a source gets its
				// SEQUENCE raised, e.g. 3 becomes 4.
				if (source != null)
				{
					// increase the sequence number
					int sequence = 0;
					MimeDirEntity seqProperty = todo.getEntity("SEQUENCE");
					if (seqProperty != null)
					{
						try
						{
							sequence = Integer.parseInt(((TextEntity) seqProperty).getText());
						}
						catch (Exception e)
						{
							// if this fails, we can just log the exception
							e.printStackTrace();
						}
					}
					// if we found no sequence or parsing has been incorrect, it's our first sequence, set it to 1
					todo.setEntity(VEvent.createEntity("", "SEQUENCE", Integer.toString(sequence + 1)));
				}

				// hasRecurrenceId may parse first. Switching to UTC keeps the same instant, so the
				// millis that getKey appends stay the same.
				if (hasRecurrenceId() && recurrenceId != null)
				{
					// vtodo is a recurrence-exception of some recurring task
					if (!recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
					{
						recurrenceId.switchTimezone(Time.TIMEZONE_UTC);
					}

					todo.setEntity(VEvent.createEntity("", "RECURRENCE-ID", recurrenceId));
				}
				// After a commit the status stays 6, so every later call returns true.
				status = 6;
			}

		}
		boolean ret = changed;
		changed = false;
		// the vTodo needs to be saved if it had pending changes or has been committed
		return ret || status == 6;
	}

	/***
	 * Returns the time zone of this task, or null for all-day tasks.
	 * 
	 * @return the TimeZone id as a string
	 */
	@Override
	public final String getTimezone()
	{
		// The last TIMEZONE field wins, but an IS_ALLDAY field set to true returns null at once,
		// wherever it sits in the list; with no TIMEZONE field the result is null too.
		String timezone = null;

		for (SyncEntity child : entities)
		{
			if (child instanceof SyncStringField)
			{
				SyncStringField source = (SyncStringField) child;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(source.key))
				{
					timezone = source.value;
				}
			}
			else if (child instanceof SyncBooleanField)
			{
				SyncBooleanField source = (SyncBooleanField) child;
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(source.key) && source.value)
				{
					return null;
				}
			}
		}
		return timezone;
	}



	/**
	 * True when flags uses only the bits 1 and 4, that is for 0, 1, 4 and 5; 2 gives false.
	 */
	@Override
	public final boolean hasFlag(int flags)
	{
		return ((flags & 5) == flags);
	}

	/**
	 * Only a base in sync state 1 with the same key can match, and then only if its label equals
	 * this etag; two null etags count as equal.
	 */
	@Override
	public final boolean isSameValue(SyncEntity base)
	{
		if (base.getSyncState() == 1 && isSameEntity(base))
		{
			return (TextUtils.equals(etag, ((SyncClassEntity) base).getLabel()));
		}
		return false;
	}



	/**
	 * Compares keys, so a recurrence override (source@millis) never matches its master (source).
	 */
	@Override
	public final boolean isSameEntity(SyncEntity entry)
	{
		return entry instanceof SyncClassEntity && TextUtils.equals(getKey(), entry.getKey());
	}

	/**
	 * Parses the VTODO on the first call, so the array holds the parsed properties plus any added
	 * fields.
	 */
	@Override
	public final SyncEntity[] getChildren() throws EventException, MimeDirValueException, SyncException
	{
		loadFromTodo();
		return entities.toArray(new SyncEntity[entities.size()]);
	}



	@Override
	public final String getParentId()
	{
		return null;
	}

	/**
	 * Each wrapper is appended to the shared list and marks the adapter changed, so the next
	 * readProperty rewrites the VTODO.
	 */
	@Override
	public final SyncEntity addChild(SyncEntity child)
	{
		SyncEntity res = null;
		// The first matching type decides the wrapper. Int fields become SyncIntField. Children of
		// any other type are not added, and null is returned.
		if (child instanceof BooleanFieldEntity)
		{
			res = new SyncBooleanField(child);
			entities.add(res);
			changed = true;
		}
		else if (child instanceof TimeFieldEntity)
		{
			res = new SyncTimeField(child);
			entities.add(res);
			changed = true;
		}
		else if (child instanceof StringFieldEntity)
		{
			res = new SyncStringField(child);
			entities.add(res);
			changed = true;
		}
		else if (child instanceof ListFieldEntity)
		{
			res = new SyncListField(child);
			entities.add(res);
			changed = true;
		}
		else if (child instanceof IntFieldEntity)
		{
			res = new SyncIntField(child);
			entities.add(res);
			changed = true;
		}
		return res;
	}



	/**
	 * Calling hasRecurrenceId may parse the VTODO first; an override's key is the source, an @ and
	 * the recurrence time in millis.
	 */
	@Override
	public final String getKey()
	{
		if (hasRecurrenceId())
		{
			Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "VTODO " + source + "@" + recurrenceId.toMillis(false));
			return source + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return source;
		}
	}



	/**
	 * Only looks up the first child that is the same entity and returns it, or null when none
	 * matches; the list is left unchanged, and deleteChild does the removal.
	 */
	@Override
	public final SyncEntity removeChild(SyncEntity entity)
	{
		for (SyncEntity child : entities)
		{
			if (child.isSameEntity(entity))
			{
				return child;
			}
		}
		return null;
	}



	@Override
	public final int getSyncState()
	{
		return status;
	}



	/**
	 * Any non-null child marks the adapter changed, even one not in the list; null changes
	 * nothing.
	 */
	@Override
	public final void deleteChild(SyncEntity child)
	{
		if (entities.contains(child))
		{
			entities.remove(child);
		}

		changed |= child != null;

	}



	/**
	 * Every child is asked in turn, because &= does not short-circuit.
	 */
	@Override
	public final boolean isUnchanged()
	{
		boolean unchanged = !removeRequested && !changed && status != 6;

		for (SyncEntity item : entities)
		{
			unchanged &= item.isUnchanged();
		}
		// release this objects references for GC purpose
		if (unchanged)
		{
			todo = null;
			calendar = null;
		}
		return unchanged;
	}



	/**
	 * Gives the same text as getKey.
	 */
	@Override
	public final String getTitle()
	{
		if (hasRecurrenceId())
		{
			Logger.debug("org.dmfs.icalendaradapter.VTodoAdapter", "VTodo " + source + "@" + recurrenceId.toMillis(false));
			return source + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return source;
		}
	}

	/**
	 * Parsing errors are printed and swallowed here, so the answer then rests on what was parsed
	 * before the failure.
	 */
	@Override
	public final boolean hasRecurrenceId()
	{
		try
		{
			loadFromTodo();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		return (recurrenceId != null);
	}

	/**
	 * marks this vTodo as to be deleted
	 */
	public final void markRemoved()
	{
		// Setting changed as well makes readProperty report the removal.
		this.removeRequested = true;
		this.changed = true;
	}

	/**
	 * Status becomes 1 only when nothing is pending; an adapter with changes keeps its status.
	 */
	@Override
	public final void markPending()
	{
		if (!changed)
		{
			status = 1;
		}
	}

	/**
	 * The key without any recurrence suffix.
	 */
	@Override
	public final String getSource()
	{
		return source;
	}
}
