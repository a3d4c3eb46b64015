/*
 * Plain holder for one column's name, SQL definition and index flag, read by DbTable.
 */
package unnamed;

public final class Column {
	String name;
	String definition;
	boolean indexed;
}
