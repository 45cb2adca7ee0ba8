/*
 * Reads one ATTENDEE property of a VEVENT into the calendar provider's attendee values and writes
 * changes back into the same VEVENT. The first constructor parses an existing property. The second
 * copies a local entity, with state 6 and no property yet. Edits stay in the fields until
 * commitAttendee either removes the property or replaces it with one built from the fields.
 * Attendees on both sides are matched through the key, which is built from the address.
 */
package org.dmfs.icalendaradapter;

import android.text.TextUtils;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.AttendeeEntity;

/**
 * One ATTENDEE of a VEVENT as an attendee entity, with the values of the calendar provider's
 * attendee columns (type 0 none, 1 required, 2 optional, 3 resource; status 0 none, 1 accepted, 2
 * declined, 3 invited, 4 tentative; relationship 1 attendee).
 */
public final class AttendeeAdapter implements AttendeeEntity
{
	private final VEvent event;

	/**
	 * The ATTENDEE property, null until a new attendee is written.
	 */
	private MimeDirEntity attendee;

	private String email;
	private String name;
	private Integer type;
	private Integer status;
	private Integer relationship = 1;
	private int state;

	boolean changed = false;
	boolean removeRequested = false;


	public AttendeeAdapter(VEvent event, MimeDirEntity attendee, int state)
	{
		this.event = event;
		this.attendee = attendee;
		this.state = state;
		String value = attendee.getParameter("EMAIL");
		if (TextUtils.isEmpty(value))
		{
			value = ((TextEntity) attendee).getText();
		}
		// The address is the EMAIL parameter when it is present, else the value, with a leading
		// mailto: in any case cut off.
		email = value.regionMatches(true, 0, "mailto:", 0, 7) ? value.substring(7) : value;
		name = attendee.getParameter("CN");
		// String.valueOf turns a missing parameter into the text null, which matches no case and
		// so falls through to the defaults.
		String role = String.valueOf(attendee.getParameter("ROLE"));
		String cutype = String.valueOf(attendee.getParameter("CUTYPE"));
		// CUTYPE RESOURCE or ROOM wins over ROLE; with neither parameter the type is 1 (required).
		type = "RESOURCE".equalsIgnoreCase(cutype) || "ROOM".equalsIgnoreCase(cutype) ? 3 : "OPT-PARTICIPANT".equalsIgnoreCase(role) ? 2
			: "NON-PARTICIPANT".equalsIgnoreCase(role) ? 0 : 1;
		String partstat = attendee.getParameter("PARTSTAT");
		// A missing PARTSTAT counts as NEEDS-ACTION (3); an unrecognised value gives 0.
		status = partstat == null || "NEEDS-ACTION".equalsIgnoreCase(partstat) ? 3 : "ACCEPTED".equalsIgnoreCase(partstat) ? 1 : "DECLINED"
			.equalsIgnoreCase(partstat) ? 2 : "TENTATIVE".equalsIgnoreCase(partstat) ? 4 : 0;
	}


	public AttendeeAdapter(SyncEntity local, VEvent event)
	{
		this.event = event;
		copyFrom(local);
		state = 6;
	}


	/**
	 * The address of the attendee, compared with the organizer.
	 */
	String getReference()
	{
		return email;
	}


	void markDeleted()
	{
		removeRequested = true;
	}


	/**
	 * Removes, rewrites or adds the ATTENDEE property. A removed attendee stays marked as removed.
	 */
	void commitAttendee() throws MimeDirParseException
	{
		if (removeRequested)
		{
			if (attendee != null)
			{
				event.removeEntity(attendee);
				attendee = null;
			}
		}
		else if (changed)
		{
			// The property is always built anew from the fields, so parameters other than CN,
			// CUTYPE, ROLE and PARTSTAT, including EMAIL, are not carried over.
			MimeDirEntity a = VEvent.createEntity("", "ATTENDEE", "mailto:" + email);
			if (!TextUtils.isEmpty(name))
			{
				a.setParameter("CN", name);
			}
			// A null value stores no parameter, so only resources get CUTYPE; type 3 is written
			// with ROLE REQ-PARTICIPANT.
			a.setParameter("CUTYPE", type != null && type == 3 ? "RESOURCE" : null);
			a.setParameter("ROLE", type != null && type == 2 ? "OPT-PARTICIPANT" : type != null && type == 0 ? "NON-PARTICIPANT" : "REQ-PARTICIPANT");
			// Status indexes the table. A value outside 0..4 is read as 0, and 0 maps to null, so
			// no PARTSTAT is written.
			a.setParameter("PARTSTAT", status == null ? null : new String[] { null, "ACCEPTED", "DECLINED", "NEEDS-ACTION", "TENTATIVE" }[status < 0
				|| status > 4 ? 0 : status]);
			if (attendee != null)
			{
				// The new property is added at the end, so a rewrite moves this attendee after the
				// others.
				event.removeEntity(attendee);
			}
			event.addEntity(a);
			attendee = a;
			changed = false;
		}
	}


	@Override
	public String getKey()
	{
		// Keyed by address only, so two attendees with the same address share a key and count as
		// the same entity.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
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
		if (entity instanceof AttendeeEntity)
		{
			AttendeeEntity other = (AttendeeEntity) entity;
			email = other.getEmail();
			name = other.getName();
			type = other.getType();
			status = other.getStatus();
			relationship = other.getRelationship();
			changed = true;
		}
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		if (!isSameEntity(entity))
		{
			return false;
		}
		AttendeeEntity other = (AttendeeEntity) entity;
		// Address is already part of the key; relationship is not compared.
		return TextUtils.equals(name, other.getName()) && (type == null ? other.getType() == null : type.equals(other.getType()))
			&& (status == null ? other.getStatus() == null : status.equals(other.getStatus()));
	}


	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof AttendeeEntity && getKey().equals(entity.getKey());
	}


	@Override
	public boolean isUnchanged()
	{
		return !changed && !removeRequested;
	}


	@Override
	public String getEmail()
	{
		return email;
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public Integer getType()
	{
		return type;
	}


	@Override
	public Integer getStatus()
	{
		return status;
	}


	@Override
	public Integer getRelationship()
	{
		return relationship;
	}
}
