/*
 * Builds an AbstractDBHelper from anonymous DbTable objects that each give a name, columns and the
 * version that adds them; schema() lists sqlite_master so runs and tests can compare what an
 * upgrade or downgrade created.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priravan.common.persist.dao.AbstractDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The DB part's example: mvn -q test -Dtest=DbExample. Upgrades a helper's database from version 2
 * to 4 and prints the tables and indexes that sqlite_master then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DbExample {

	/**
	 * definition is the whole column clause, name included; indexed asks for an index, which for
	 * ads.pkg comes out as ads_pkg_index.
	 */
	static Column column(String name, String definition, boolean indexed) {
		Column c = new Column();
		c.name = name;
		c.definition = definition;
		c.indexed = indexed;
		return c;
	}

	static DbTable table(final String name, final int version, final Column... columns) {
		return new DbTable() {
			protected String getTableName() {
				return name;
			}

			protected Column[] getColumns() {
				return columns;
			}

			public int getVersion() {
				return version;
			}
		};
	}

	static class Helper extends AbstractDBHelper {
		protected DbTable[] getTables() {
			// An upgrade from 2 to 4 creates ads (version 3) and clicks (version 4) but not apps
			// (version 2), as AbstractDBHelperTest checks.
			return new DbTable[] {
					table("apps", 2, column("id", "id INTEGER PRIMARY KEY", false)),
					table("ads", 3, column("id", "id INTEGER", false),
							column("pkg", "pkg TEXT", true)),
					table("clicks", 4, column("ad", "ad INTEGER", false)) };
		}

		/**
		 * Creates nothing, so a fresh database starts with no tables for the upgrade to fill.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// version 1 has no tables
		}
	}

	static String schema(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		// android_metadata is left out since Android adds it to every database; rows come out
		// ordered by name, each as its type then its name.
		Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE name != ? ORDER BY name",
				new String[] { "android_metadata" });
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(' ').append(c.getString(1)).append('\n');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void run() {
		Helper helper = new Helper();
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.onUpgrade(db, 2, 4);
		System.out.print(schema(db));
		helper.close();
	}
}
