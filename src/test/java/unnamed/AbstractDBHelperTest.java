/*
 * Checks that onDowngrade from 4 to 2 leaves the schema empty, and that onUpgrade from 2 to 4
 * creates the version 3 and 4 tables with ads' pkg index, but not version 2's apps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractDBHelperTest {

	@Test
	public void upgradeCreatesTheTablesOfTheNewVersionsAndDowngradeNone() {
		DbExample.Helper helper = new DbExample.Helper();
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.onDowngrade(db, 4, 2);
		assertEquals("", DbExample.schema(db));

		helper.onUpgrade(db, 2, 4);
		assertEquals("table ads\nindex ads_pkg_index\ntable clicks\n", DbExample.schema(db));
		helper.close();
	}
}
