/*
 * Runs SyncVisitor over two in-memory Side objects, one acting as server, then commits and checks
 * each item's outcome. The visitor reads a side's items through getChildren, finds a partner by
 * key with removeChild, creates with addChild and marks deletions with deleteChild.
 * Side.readProperty then settles the side: it keys new items, re-tags the server's changed items
 * and resets their state. hasFlag tells the visitor whether a server listing is complete, which
 * decides whether unlisted device items are dropped.
 */
package org.dmfs.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.visit.entity.SyncEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The engine's rules, on two in-memory sides whose items are a key, an ETag, a state and a value.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncVisitorTest
{
	@Test
	public void syncBringsBothSidesInLine() throws Exception
	{
		// The server listing is complete, so device items it lacks could be dropped.
		Side server = new Side(true, true);
		Side device = new Side(false, false);
		server.put("same", "e1", 1, "A");
		device.put("same", "e1", 1, "A");
		server.put("moved", "e2", 5, "B2");
		device.put("moved", "e1", 1, "B");
		// A null value with this state stands for an item removed on the server.
		server.put("gone", "e1", 4, null);
		device.put("gone", "e1", 1, "C");
		server.put("fresh", "e1", 5, "D");
		server.put("edited", "e1", 5, "F");
		device.put("edited", "e1", 3, "F2");
		server.put("dropped", "e1", 5, "H");
		device.put("dropped", "e1", 4, "H");
		// With no key or ETag, the item has no server partner; put stores it under local5.
		device.put(null, null, 2, "G");

		SyncVisitor visitor = new SyncVisitor(server, device, false, false, new MimeDirProperty());
		// The set size of 100 exceeds the item count, so one visit covers everything and returns
		// true.
		assertTrue(visitor.visit(new IndexVisitable(1), 100));
		visitor.commit();

		assertEquals("A", device.value("same"));
		assertEquals("B2", device.value("moved"));
		assertNull(device.value("gone"));
		assertEquals("D", device.value("fresh"));
		assertEquals("F2", server.value("edited"));
		// After commit, both sides hold the ETag the server assigned on its commit.
		assertEquals(server.items.get("edited").etag, device.items.get("edited").etag);
		assertNull(server.value("dropped"));
		assertNull(device.value("dropped"));
		// the new local item got the href and ETag of its upload
		Item uploaded = server.items.get("newG");
		assertEquals("G", uploaded.value);
		assertEquals(uploaded.etag, device.items.get("newG").etag);
		// The uploaded item keeps its key newG, taken from readProperty on the server, and is
		// reset to state 1.
		assertEquals(1, device.items.get("newG").state);
	}


	@Test
	public void conflictsReadOnlyAndPartialListings() throws Exception
	{
		// both sides changed: the server wins
		Side server = new Side(true, false);
		Side device = new Side(false, false);
		server.put("both", "e2", 5, "server");
		device.put("both", "e1", 3, "device");
		// not listed by a partial (sync-collection) listing: stays
		device.put("quiet", "e1", 1, "Q");
		// read-only: local edits and new items stay on the device
		server.put("ro", "e1", 5, "R");
		device.put("ro", "e1", 3, "R2");
		device.put(null, null, 2, "N");

		// With the third argument true, the run behaves as read-only, as the assertions below
		// show.
		SyncVisitor visitor = new SyncVisitor(server, device, true, false, new MimeDirProperty());
		assertTrue(visitor.visit(new IndexVisitable(1), 100));
		visitor.commit();
		assertEquals("server", device.value("both"));
		assertEquals("Q", device.value("quiet"));
		assertEquals("R", server.value("ro"));
		assertEquals("R2", device.value("ro"));
		// Only both and ro remain on the server, and the device's keyless N was not uploaded.
		assertEquals(2, server.items.size());

		// a complete listing drops what the server no longer has; a run stops after setSize changes
		Side full = new Side(true, true);
		full.put("a", "e1", 5, "A");
		full.put("b", "e1", 5, "B");
		Side local = new Side(false, false);
		local.put("stale", "e1", 1, "S");
		visitor = new SyncVisitor(full, local, false, false, new MimeDirProperty());
		// A set size of 1 stops the run early and visit returns false; the count after commit is
		// two, so the stale item is only checked after the full run.
		assertFalse(visitor.visit(new IndexVisitable(1), 1));
		visitor.commit();
		assertEquals(2, local.items.size());
		assertTrue(visitor.visit(new IndexVisitable(1), 10));
		visitor.commit();
		assertNull(local.value("stale"));
		assertEquals("B", local.value("b"));
	}


	/**
	 * An item: key (href), ETag, state and a value.
	 */
	private final static class Item implements SyncEntity, MimeDirContext
	{
		/**
		 * Keys the item on its side and on the other; it can be null for a local item not yet
		 * uploaded.
		 */
		String key;
		String etag;
		int state;
		String value;
		/**
		 * Set by Side.deleteChild, and such items are left out at the side's commit.
		 */
		boolean deleted;
		/**
		 * Set by copyFrom and setParameter and cleared by Side.readProperty; isUnchanged reports
		 * its inverse.
		 */
		boolean dirty;


		Item(String key, String etag, int state, String value)
		{
			this.key = key;
			this.etag = etag;
			this.state = state;
			this.value = value;
		}


		public String getKey()
		{
			return key;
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
			return key;
		}


		public int getSyncState()
		{
			return state;
		}


		public void copyFrom(SyncEntity entity)
		{
			// The ETag travels with the value, so a downloaded copy carries the server's tag.
			value = ((Item) entity).value;
			etag = ((Item) entity).etag;
			dirty = true;
		}


		public boolean isSameValue(SyncEntity entity)
		{
			// Items match in value when their text is equal, regardless of key or ETag.
			return value.equals(((Item) entity).value);
		}


		public boolean isSameEntity(SyncEntity entity)
		{
			return key.equals(entity.getKey());
		}


		public boolean isUnchanged()
		{
			return !dirty;
		}


		public String getLabel()
		{
			return etag;
		}


		public void setParameter(String name, String value)
		{
			// This is how the visitor hands an uploaded item its new href and ETag on the other
			// side.
			key = name;
			etag = value;
			dirty = true;
		}


		public void setValues(List values)
		{
		}


		public boolean readProperty(MimeDirProperty property)
		{
			return false;
		}


		public boolean hasFlag(int flag)
		{
			return false;
		}


		public SyncEntity[] getChildren()
		{
			return new SyncEntity[0];
		}


		public SyncEntity addChild(SyncEntity child)
		{
			return null;
		}


		public SyncEntity removeChild(SyncEntity child)
		{
			return null;
		}


		public void deleteChild(SyncEntity child)
		{
		}


		public String getTitle()
		{
			return key;
		}
	}


	/**
	 * One side: items by key. On commit the server gives new items an href and changed ones a new ETag; both sides drop deleted items.
	 */
	private final static class Side implements MimeDirContext
	{
		/**
		 * Insertion order is kept, so getChildren returns the items in the order the test put
		 * them.
		 */
		final Map<String, Item> items = new LinkedHashMap<String, Item>();
		private final boolean server;
		private final boolean complete;
		/**
		 * Counts the ETags handed out, giving v1, v2 and so on.
		 */
		private int counter = 0;


		Side(boolean server, boolean complete)
		{
			this.server = server;
			this.complete = complete;
		}


		void put(String key, String etag, int state, String value)
		{
			Item item = new Item(key, etag, state, value);
			// A keyless item is stored under local plus the current size, while its own key stays
			// null.
			items.put(key == null ? "local" + items.size() : key, item);
		}


		String value(String key)
		{
			Item item = items.get(key);
			return item == null ? null : item.value;
		}


		public String getLabel()
		{
			return null;
		}


		public void setParameter(String name, String value)
		{
		}


		public void setValues(List values)
		{
		}


		/**
		 * Rebuilds the map so items keyed during this commit appear under their new keys.
		 */
		public boolean readProperty(MimeDirProperty property)
		{
			Map<String, Item> now = new LinkedHashMap<String, Item>();
			for (Item item : items.values())
			{
				if (item.deleted)
				{
					continue;
				}
				if (item.dirty)
				{
					if (item.key == null)
					{
						// A keyless changed item gets new plus its value as href, as in newG.
						item.key = "new" + item.value;
					}
					if (server)
					{
						item.etag = "v" + ++counter;
					}
					item.dirty = false;
				}
				// Every surviving item, changed or not, ends with state 1.
				item.state = 1;
				now.put(item.key, item);
			}
			items.clear();
			items.putAll(now);
			return true;
		}


		public boolean hasFlag(int flag)
		{
			// True only for a complete side, and only when every bit of flag lies within COMPLETE.
			return complete && (flag & SyncVisitor.COMPLETE) == flag;
		}


		public SyncEntity[] getChildren()
		{
			return items.values().toArray(new SyncEntity[items.size()]);
		}


		public SyncEntity addChild(SyncEntity child)
		{
			// The new item takes the child's key, ETag and value with state 6, and is marked dirty
			// so the next commit keys and tags it.
			Item item = new Item(child.getKey(), ((Item) child).etag, 6, ((Item) child).value);
			item.dirty = true;
			items.put(child.getKey() == null ? "added" + items.size() : child.getKey(), item);
			return item;
		}


		public SyncEntity removeChild(SyncEntity child)
		{
			// A keyless child never finds a partner, so it is always handled as new.
			return child.getKey() == null ? null : items.get(child.getKey());
		}


		public void deleteChild(SyncEntity child)
		{
			((Item) child).deleted = true;
		}


		public String getTitle()
		{
			return "side";
		}
	}
}
