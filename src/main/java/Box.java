public class Box
{
	int x;
	int y;
	int exitX;
	int exitY;
	int stage;

	/**
	 * -1 means the walker stays in stage; otherwise it goes on from (exitX, exitY) in exitStage.
	 */
	int exitStage = -1;

	public Box(int x, int y, int stage)
	{
		this.x = x;
		this.y = y;
		this.stage = stage;
		this.exitStage = -1;
	}

	/**
	 * Makes a door a waypoint: walk to its far side, then come out at the door.
	 */
	public Box(Hazard h)
	{
		this(h.fromX, h.fromY, h.fromIndex);
		this.exitX = h.posX;
		this.exitY = h.posY;
		this.exitStage = h.groupId;
	}
}
