/*
 * Plain holder for a column's name, position, length and scale; only name and position have
 * setters, while length and scale are public fields that callers assign directly.
 */
package dratalix.mongodbcloud.adapter.schematool;

/**
 * Name, position, length and scale of a column.
 */
public class ColumnInfo {
	static String revision = "$Revision: #1 $";
	
	private String name;
	protected int position;	
	public int length;
	public int scale;

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLength() {
		return length;
	}

	public int getScale() {
		return scale;
	}

}
