/*
 * Adds a single occupant slot to Walker. A GameThing can be attached only while the slot is empty
 * and detached only by passing that same object; clear empties the slot unconditionally. The
 * constructor places the sprite at the given reference point, records that point as the start, and
 * leaves the walker animating in place rather than moving.
 */
import javax.microedition.lcdui.Image;

/**

A SlotSprite is a walker that can hold one game thing.

*/

public class SlotSprite extends Walker {

    /**
     * Null means the slot is free; at most one GameThing is held at a time.
     */
    public GameThing occupant = null; //references contained thing
    int slotCount = 1; //indicates total number of possible slots in this sprite

    //Constructor
    //See Sprite documentation for description of parameters
    public SlotSprite(Image image, 
                      int frameWidth, int frameHeight,
                      int refPixelX, int refPixelY,
                      int collisionOffsetX, int collisionOffsetY,
                      int collisionWidth, int collisionHeight)
        throws IllegalArgumentException, NullPointerException{
        
        // Walker defines the collision box and puts the reference pixel at its bottom centre; the
        // position set next is therefore that bottom-centre point.
        super(image, frameWidth, frameHeight, collisionOffsetX, collisionOffsetY, collisionWidth, collisionHeight);

        this.setRefPixelPosition(refPixelX, refPixelY);
        // Records the spawn point so it can be used as the start of movement.
        this.startX = refPixelX;
        this.startY = refPixelY;
        // The Walker constructor left this false. Setting it here makes advance and updateFrame
        // keep the sprite in place until setDirection switches it back to walking.
        this.animating = true;
    }

    //Attach a thing to this sprite.  An attached thing is considered occupied
    //and there is no way to have two things occupy the same slot
    //@param thing The thing to attach
    //@return True if it was possible to be attached, else false
    public boolean attach(GameThing thing) 
        throws NullPointerException {
        if (thing == null)
            throw new NullPointerException();
        
        // A second attach while occupied returns false and keeps the first thing.
        if (this.occupant == null) {
            this.occupant = thing;
            return true;
        } else
            return false;

    }

    //Detach a specific thing from this sprite
    //@param thing The thing to detach
    //@return True if the detach was successful, false if detach not possible
    public boolean detach(GameThing thing)
        throws NullPointerException, RuntimeException {

        //Reference to thing cannot be null
        if (thing == null)
            throw new NullPointerException();

        // Matches by reference, not equals; passing any other object returns false and leaves the
        // slot unchanged.
        if (this.occupant == thing) {
            this.occupant = null;
            return true;
        } else
            return false;
    }

    //Clear this Slot of any occupants
    public void clear() {
        // Unlike detach, empties the slot whatever it holds.
        this.occupant = null;
    }
}
