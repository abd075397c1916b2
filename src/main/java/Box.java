public class Box
{
	int index;
	int count;
	int first;
	int last;
	int limit;

	/**
	 * -1 means nothing is selected.
	 */
	int selected = -1;

	public Box(int index, int count, int limit)
	{
		this.index = index;
		this.count = count;
		this.limit = limit;
		this.selected = -1;
	}

	/**
	 * Copies every field from the Hazard, including its selection.
	 */
	public Box(Hazard h)
	{
		this(h.duration, h.extra, h.fromIndex);
		this.first = h.posX;
		this.last = h.posY;
		this.selected = h.groupId;
	}
}
