/*
 * Describes one hazard marker on a stage and hands out a positioned sprite for drawing. The
 * constructor stores the group, the far side of a door and type. An arrow is placed just
 * outside one edge of the stage in GameData.stages[groupId], chosen by transform, and its image is
 * rotated to match. getSprite moves the sprite for the current type to posX, posY every time it is
 * called, so the caller always draws the latest position.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Hazard {

    //define static variables for different path parameters
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_ARROW = 1;
    public static final int TYPE_OTHER = 2;

    /**
     * TYPE_PLAIN and TYPE_ARROW each have a sprite; TYPE_OTHER has none, and getSprite returns
     * null for it.
     */
    public int pathType; //indicates used sprite image

    //define dynamic variables for path placement
    public int groupId; //the assigned group Id
    public int fromIndex;
    public int posX; //x position of the sprite
    public int posY; //y     
    public int speed;
    public int counter;

    public int dirty;
    public int delay;
    /**
     * 0 to 3: 0 starts at the top edge, 1 at the right, 2 at the bottom and 3 at the left.
     */
    public int transform; //direction of the arrow

    //other path parameters
    public int fromX; // the far side of a door, in stage fromIndex
    public int fromY;

    boolean ready = true;
    Sprite arrowSprite = null; //image for arrows
    /**
     * Instance fields, so each Hazard loads its own copies of both images in the constructor.
     */
    Sprite plainSprite = null; //image for plain hazards

    //return appropriate sprite / image for this path
    public Sprite getSprite() {

        // Transform 0 rotates 270°, 2 rotates 90° and 3 mirrors. Transform 1 sets nothing, so the
        // arrow keeps the sprite's default TRANS_NONE orientation.
        if (pathType == TYPE_ARROW) {
            switch(this.transform) {
            case 0:
                arrowSprite.setTransform(Sprite.TRANS_ROT270);                
                break;
            case 2:
                arrowSprite.setTransform(Sprite.TRANS_ROT90);
                break; 
            case 3:
                arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                break;
            }
            arrowSprite.setRefPixelPosition(posX, posY);
            return arrowSprite;
        }
	
        if (pathType == TYPE_PLAIN) {
            plainSprite.setRefPixelPosition(posX, posY);
            return plainSprite;
        }
	
        // Any type other than plain or arrow reaches this point, so callers must handle a null
        // sprite.
        System.out.println("No recognized type of Hazard!");	
        return null;
    }

    public Hazard(int groupId, int fromIndex, int posX, int posY,
                  int fromX, int fromY, int transform, int type)    {
	
        try {
            
            //initialize the image sprite if necessary
            if (arrowSprite == null) {
                arrowSprite = new Sprite(Image.createImage("/g/9.png"));
                // The reference point is 17 pixels down the image's left edge; posX and posY are
                // applied to that point.
                arrowSprite.defineCollisionRectangle(-2,3,20,28);                
                arrowSprite.defineReferencePixel(0,17);
		
                // 26 by 27 frames with the reference at (13, 27), the bottom centre, so a plain
                // hazard stands on its posY line. The collision box is one pixel taller than the
                // frame.
                plainSprite = new Sprite(Image.createImage("/g/8.png"), 26, 27);
                plainSprite.defineCollisionRectangle(0,0,plainSprite.getWidth(),plainSprite.getHeight()+1);
                plainSprite.defineReferencePixel(13,27);
            }

            this.pathType = type;
            this.groupId = groupId;
            this.fromIndex = fromIndex;
            
            // A plain hazard keeps the given coordinates, and its transform is forced to 0.
            if (type == TYPE_PLAIN) {
                this.transform = 0; //not used
                this.posX = posX; //x position of the sprite in reference to the level
                this.posY = posY; //y
            } else if (type == TYPE_ARROW) {
                this.transform = transform; //used as the direction indicator
		
                switch(this.transform) {
                case 0:
                    this.posX = posX;
                    // -1 puts the arrow just above the top edge, and the given x is kept.
                    this.posY = -1; 
                    arrowSprite.setTransform(Sprite.TRANS_ROT270);                    
                    break;
                case 1: //starts at the stage width
                    // Uses the width of the stage indexed by groupId; an index outside stages
                    // throws, and the catch below reports it.
                    this.posX = GameData.stages[this.groupId].width; 
                    this.posY = posY;
                    break;
                case 2: //starts at the stage height
                    this.posX = posX;
                    this.posY = GameData.stages[this.groupId].height; 
                    arrowSprite.setTransform(Sprite.TRANS_ROT90);                    
                    break;                    
                case 3:
                    // -1 puts the arrow just left of the left edge, and the given y is kept.
                    this.posX = -1;
                    this.posY = posY; 
                    arrowSprite.setTransform(Sprite.TRANS_MIRROR);                    
                    break;
                }
            }

            this.fromX = fromX;
            this.fromY = fromY;
            
        } catch(Exception e) {
            // An image that fails to load or a bad stage index is only printed. The fields set
            // before the failure are kept, and those after it keep their defaults.
            System.out.println("Exception in Hazard constructor: " + e.toString());
        }	
    }
}
