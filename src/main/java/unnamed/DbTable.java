/*
 * Builds SQL from a subclass's table name and columns: createTable issues CREATE TABLE IF NOT
 * EXISTS with every column definition, then one index per indexed column; getVersion decides when
 * AbstractDBHelper calls it.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public abstract class DbTable {
	
	protected abstract String getTableName();
	protected abstract Column[] getColumns();
	public abstract int getVersion();

	public final void createTable(SQLiteDatabase db){
		StringBuilder sb = new StringBuilder();
		Column[] columns = getColumns();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
		if(columns!=null){
			for(Column c:columns){
				sb.append(c.definition).append(", ");
			}
			// drop the trailing comma
			sb.deleteCharAt(sb.length()-2);
		}
		// Example: table t with "id INTEGER" and "name TEXT" gives "CREATE TABLE IF NOT EXISTS t
		// (id INTEGER, name TEXT )".
		sb.append(")");
		db.execSQL(sb.toString());
		createIndexes(db);
	}
	
	private void createIndexes(SQLiteDatabase db){
		Column[] columns = getColumns();
		if(columns!=null){
			for(Column c:columns){
				if(c.indexed){
					StringBuilder sb = new StringBuilder();
					// Index names take the form "<table>_<column>_index", e.g. "t_name_index"; IF
					// NOT EXISTS lets repeat calls pass.
					sb.append("CREATE INDEX IF NOT EXISTS ").append(getTableName()).append('_').append(c.name).append("_index ON ")
					.append(getTableName()).append("(").append(c.name).append(")");
					db.execSQL(sb.toString());
				}
			}
		}
	}

}
