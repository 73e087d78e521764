/*
 * Menu tree node holding a label, optional sub-items that make it a submenu, optional option
 * strings chosen by an index, and a hidden flag. The option index is private and is read or
 * changed only through the static helpers, which take the item as an argument. The increment and
 * decrement helpers return the value from before the change, and none of them checks the bounds.
 */
import java.util.Vector;

public class MenuItem
{
	public String label;
	public String[] options;
	public MenuItem[] subItems;


	private boolean hidden;
	private int optionIndex;

	public MenuItem(String label)
	{
		this.label = label;
	}

	public MenuItem(String label, MenuItem[] subItems)
	{
		this.label = label;
		this.subItems = subItems;
	}

	public MenuItem(String label, String[] options)
	{
		this.label = label;
		this.options = options;
	}

	public MenuItem(String label, String[] options, MenuItem[] subItems)
	{
		this.label = label;
		this.options = options;
		this.subItems = subItems;
	}


	public void setHidden(boolean value)
	{
		hidden = value;
	}

	/**
	 * Copies the vector's elements into a new options array, casting each one to String, and sets
	 * the index to position. A caller passing size - 1 for an empty vector leaves the index at -1.
	 */
	public void setOptions(Vector v, int position)
	{
		options = new String[v.size()];
		for (int i = 0; i < v.size(); i++) options[i] = (String)v.elementAt(i);

		this.optionIndex = position;
	}


	public boolean isHidden()
	{
		return hidden;
	}

	public static int getOptionIndex(MenuItem menuItem) {
		return menuItem.optionIndex;
	}

	public static int decrementOptionIndex(MenuItem menuItem) {
		return menuItem.optionIndex--;
	}

	public static int setOptionIndex(MenuItem menuItem, int optionIndex) {
		menuItem.optionIndex = optionIndex;
		return optionIndex;
	}

	public static int incrementOptionIndex(MenuItem menuItem) {
		return menuItem.optionIndex++;
	}
}
