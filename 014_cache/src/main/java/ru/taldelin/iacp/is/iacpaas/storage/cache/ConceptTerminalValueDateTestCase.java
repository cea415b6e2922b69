/*
 * Round-trips Date values through the cache's terminal-value setter and getter and asserts that an
 * equal Date comes back. Each test hands an anonymous CreateAndCheck to the inherited
 * createAndCheck. Its create() stores dates and keeps them and their concept ids in fields, and
 * check() reads them back through those fields. The two private helpers build the dates with
 * GregorianCalendar.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Date;
import java.util.GregorianCalendar;

import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class ConceptTerminalValueDateTestCase extends CacheTestHelper {
	public void testCreateAttribute() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			Date d;

			@Override
			protected void create() throws StorageException {
				this.requireInforesourceWithTerminalValueConcept();
				this.d = new Date();
				cache.setConceptTerminalValueValue(trid, tvcid, this.d);
			}

			@Override
			protected void check() throws StorageException {
				Object val = cache.getConceptTerminalValueValue(trid, tvcid);
				assertTrue(val instanceof Date);
				Date dd = (Date) val;
				// The cache must return a different Date instance with the same value, so changing
				// the caller's object cannot alter the stored one.
				assertNotSame("Копия данных, а не ссылка", this.d, dd);
				assertEquals(this.d, dd);
			}
		});
	}

	public void testCreateAttributeMiscYears() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			Date d1, d2, d3, d4, d5;
			long c1, c2, c3, c4, c5;

			@Override
			protected void create() throws StorageException {
				this.requireInforesource();
				// GregorianCalendar months start at 0, so date(1969, 1, 1) is 1 February 1969.
				// That is before the 1970 epoch and gives a negative millisecond value.
				cache.setConceptTerminalValueValue(trid, (c1 = createTermValue()), (d1 = date(1969, 1, 1)));
				cache.setConceptTerminalValueValue(trid, (c2 = createTermValue()), (d2 = date(1899, 1, 1)));
				// Year 1 falls before the Gregorian cutover, where GregorianCalendar counts by
				// Julian rules.
				cache.setConceptTerminalValueValue(trid, (c3 = createTermValue()), (d3 = date(1, 1, 1)));
				// By 2100, seconds since 1970 no longer fit a signed 32-bit int.
				cache.setConceptTerminalValueValue(trid, (c4 = createTermValue()), (d4 = date(2100, 1, 1)));
				// The current time carries milliseconds, and Date.equals compares them exactly, so
				// none may be lost.
				cache.setConceptTerminalValueValue(trid, (c5 = createTermValue()), (d5 = new Date()));
			}

			@Override
			protected void check() throws StorageException {
				assertEquals(d1, cache.getConceptTerminalValueValue(trid, c1));
				assertEquals(d2, cache.getConceptTerminalValueValue(trid, c2));
				assertEquals(d3, cache.getConceptTerminalValueValue(trid, c3));
				assertEquals(d4, cache.getConceptTerminalValueValue(trid, c4));
				assertEquals(d5, cache.getConceptTerminalValueValue(trid, c5));
			}
		});
	}

	public void testCreateAttributeMiscTimes() throws StorageException {
		super.createAndCheck(new CreateAndCheck() {
			Date d1, d2, d3;
			long c1, c2, c3;

			@Override
			protected void create() throws StorageException {
				this.requireInforesource();
				// The calendar is lenient by default, so overflowing fields roll over: hour 25
				// becomes 01:00 on 2 February, minute 61 becomes 11:01, and second 60 becomes
				// 10:01:00. Year 70 is taken as is, not as 1970.
				cache.setConceptTerminalValueValue(trid, (c1 = createTermValue()), (d1 = time(70, 1, 1, 25, 00, 00)));
				cache.setConceptTerminalValueValue(trid, (c2 = createTermValue()), (d2 = time(70, 1, 1, 10, 61, 00)));
				cache.setConceptTerminalValueValue(trid, (c3 = createTermValue()), (d3 = time(70, 1, 1, 10, 00, 60)));
			}

			@Override
			protected void check() throws StorageException {
				assertEquals(d1, cache.getConceptTerminalValueValue(trid, c1));
				assertEquals(d2, cache.getConceptTerminalValueValue(trid, c2));
				assertEquals(d3, cache.getConceptTerminalValueValue(trid, c3));
			}
		});
	}

	private Date date(int year, int month, int dayOfMonth) {
		return new GregorianCalendar(year, month, dayOfMonth).getTime();
	}

	private Date time(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
		return new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second).getTime();
	}
}
