/*
 * Moves a sprite either in a straight line in one of four directions (advance) or along a looping
 * list of Box waypoints (updateFrame). Positions are computed from elapsed time since startTime,
 * counted from segStartX/segStartY, so a missed tick does not slow the walker. When an effect is
 * active, updateFrame plays it instead of moving. At its end, the time the effect took is added to
 * startTime so the path resumes where it stopped. A waypoint whose exitStage field is not -1 hands
 * the walker to another stage in GameData.stages. advance saves the old position, which
 * revertPosition, resolveCollision and resolveStage use to step it back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**

Walker extends Sprite with movement along a path of waypoints, direction
changes and timed special effects.

*/

public class Walker 
    extends Sprite 
{    
    
    //helps represent the angle of moevement
    public static final int DIR_UP = 0;
    /**
     * Direction values also index directionFrames; adding 4 gives the in-place animation row.
     */
    public static final int DIR_RIGHT = 1;
    public static final int DIR_DOWN = 2;
    public static final int DIR_LEFT = 3;

    //parent battlefield
    public BattleField stage;

    //current direction of movement (e.g. 0=up)
    public int direction = DIR_DOWN;

    //Motion member variables
    int startX; //from and to points, used to calculate segment translation
    int startY;
    /**
     * Milliseconds per pixel, so a larger value is slower; 100 means 10 pixels per second.
     */
    public int speed = 100; //milliseconds per pixel of movement
    //true while the walker animates in place instead of moving
    public boolean animating = false;

    //Member variables to control the sprite animation
    static final int FRAME_MS = 200; //milliseconds between frame updates
    static final int FRAME_MS_SLOW = 200; //milliseconds between frame updates while moving
    static final int PATH_ANIM_MS = 600; //milliseconds between path sprite frames
    static final int ALT_TOGGLE_MS = 300; //milliseconds between toggles of the alternating effect
    /**
     * Compared against gameTime but refreshed from System.currentTimeMillis, so both clocks must
     * run on the same base.
     */
    long nextFrameTime = 0; //next time to update the sprite (millis since epoch)
    long nextPathFrameTime = 0; //next time to update the path sprite (millis since epoch)
    long startTime = 0; //startTime of the segment movement

    //Member variables for sprite path animations
    //small path arrow to use as a marker (null if no arrow)
    Sprite pathSprite;
    /**
     * Guards every pathSprite use; set only by setPathSprite.
     */
    boolean hasPathSprite = false;

    //Frame sequence for arrow movement
    public static final int[][] pathFrames = {{0,1},{2,3}};

    //Frame sequences per direction {UP, RIGHT, DOWN, LEFT}, then the same while animating in place
    public static final int[][] directionFrames =
    {{0,1},
     {2,3},
     {4,5},
     {6,7},
     {8,9},
     {10,11},
     {12,13},
     {14,15}};

    //Member variables for animating special effects
    public Sprite effectSprite;
    public Sprite altSprite;
    public Sprite bonusSprite;

    //Frame sequences for effects
    public static final int[][] effectFrames =
    {{0,1,2},
     {3,4,5}};
    /**
     * Indexed by the effect sprite's current frame; each value is measured from effectStartTime,
     * not from the previous frame change.
     */
    public static final int[] effectDurations = {600, 800, 1800};
    /**
     * Zero means the active effect has not started yet; updateFrame stamps it on its first pass.
     */
    public long effectStartTime = 0;
    
    public boolean effectActive = false; 
    public int effectType; //kind of effect being played
    /**
     * Passed to stage.removeMarker when the effect ends, then reset to -1.
     */
    public int effectId = -1; //id number of the special effect currently running

    //true once Roland has caught this walker; stages then leave it out
    public boolean dead = false;
    
    /**
     * Saved by advance before it moves, so revertPosition and the resolve methods can tell which
     * axis moved and step back toward it.
     */
    int prevY;
    int prevX;
    int tempX;
    int tempY;
    int spare;
    int savedState;
    long deltaX;
    long deltaY;
    /**
     * The Manhattan distance times speed; for example, a 30 by 10 pixel segment at speed 100 lasts
     * 4000 ms.
     */
    long segmentLength; //duration of the current segment in milliseconds
    int segStartX; //intermediate starting points of a segment
    int segStartY;

    //alt sprite frames
    boolean altToggle = true;
    int effectCount = 0;

    //the next node in the walk
    Box nextNode; 

    //Sequence of waypoints to follow, stored as Box objects.
    public Vector waypoints = null; 
    /**
     * Starts at 1 because loadSegment(0) runs from waypoint 0 toward waypoint 1; it wraps modulo
     * the waypoint count, so the path loops.
     */
    int nodeIndex = 1; //index of the next node to move towards (0 is the starting position)    
    int endX; //save the ending position of the current segment
    int endY;
    private int frameDirection;

    int pathFrame;
    
    //Assign a path animator sprite to this walker
    public void setPathSprite(Sprite pathSprite) {
        // Starts on row 1 of pathFrames, the row used for positive deltaX.
        this.pathSprite = pathSprite;
        this.pathSprite.setFrameSequence(pathFrames[1]);
        this.hasPathSprite = true;
        pathFrame = 1;
    }

    //Constructor
    //See Sprite documentation for description of parameters
    public Walker(Image image, 
                  int frameWidth, int frameHeight,
                  int collisionOffsetX, int collisionOffsetY,
                  int collisionWidth, int collisionHeight
                  )
        throws IllegalArgumentException, NullPointerException{
        
        // The collision box is defined before the reference pixel because the pixel is derived
        // from it. For example, a box at y offset 4 that is 16 by 20 puts the reference point at
        // (8, 24).
        super(image, frameWidth, frameHeight);
        this.defineCollisionRectangle(collisionOffsetX, collisionOffsetY, collisionWidth, collisionHeight);
        this.defineReferencePixel(collisionOffsetX + collisionWidth/2,collisionHeight + collisionOffsetY); //set to bottom center

        //In constructor set sprite towards right        
        setDirection(0L,DIR_RIGHT, false);
    }    

    //method for resetting critical variables on walker
    public void reset() {

        effectActive = false;
        effectStartTime = 0;
        effectId = -1;        
        effectCount = 0;
        nodeIndex = 1; 

        //turn the walker left, then right
        setDirection(0L,DIR_LEFT, false);
        setDirection(0L,DIR_RIGHT, false);
        this.nextFrameTime = 0;
        this.nextPathFrameTime = 0;
        this.startTime = 0;
        loadSegment(0);
    }

    /**
     * inPlace selects the in-place rows (dir + 4) and sets animating. A call with the same direction
     * and mode does nothing. A direction change records the current position as the new segment
     * start. Only when moving is the timer restarted there; switching to in-place zeroes
     * startTime, so the next advance or updateFrame restarts the clock.
     */
    public void setDirection(long currentTime, int dir, boolean inPlace) {

        if ((this.direction == dir) && (animating == inPlace))
            return;

        if (this.direction != dir) {
            this.direction = dir;
            segStartX = this.getRefPixelX();
            segStartY = this.getRefPixelY();
            super.setFrameSequence(directionFrames[dir + (inPlace? 4 : 0)]);
            // Restarting the clock here matters because movement is measured from startTime;
            // without it, the walker would jump by all the time spent in the old direction.
            if (!inPlace) this.startTime = currentTime;
        }
        
        if (this.animating != inPlace) {

            if (this.animating) {
                //stop animating the walker and move
                this.animating = false;
                this.nextFrameTime = currentTime + FRAME_MS;
                this.startTime = currentTime;
                segStartX = this.getRefPixelX();
                segStartY = this.getRefPixelY();

            } else {
                this.animating = true; //stop moving walker and start animating it
                this.nextFrameTime = currentTime + FRAME_MS;
                this.startTime = 0;
            }
            
            //change the walk frames
            super.setFrameSequence(directionFrames[dir + (inPlace? 4 : 0)]);
        }


    } //method to change walker direction

    //method to revert back to previously stored position
    public void revertPosition() {
        // Restores the position saved by the last advance; before any advance, prevX and prevY are
        // 0.
        this.setRefPixelPosition(prevX, prevY);
    }

    /**Push this sprite back until it no longer collides with another sprite*/
    public void resolveCollision(Sprite another) {
            
        tempX = this.getRefPixelX();
        tempY = this.getRefPixelY();
        if (!this.collidesWith(another, false)) {
            return;
        } else if (tempX != prevX) {
            if (tempX > prevX) {
                //decrement x until there is no more collision
                while (this.collidesWith(another, false)) {
                    this.setRefPixelPosition(tempX--, tempY);
                }
            } else {
                //increment x until there is no more collision
                while (this.collidesWith(another, false)) {
                    this.setRefPixelPosition(tempX++, tempY);
                }
            }
        } else {
            //tempX == prevX, and there was a collision
            if (tempY > prevY) {
                //decrement y until there is no more collision
                while (this.collidesWith(another, false)) {
                    this.setRefPixelPosition(tempX, tempY--);
                }
            } else {
                //increment y until there is no more collision
                while (this.collidesWith(another, false)) {
                    this.setRefPixelPosition(tempX, tempY++);
                }
            }
        }
    }
        
    /**
     * Uses the same axis-by-axis step-back as resolveCollision, but repeats until the stage's
     * canPlace accepts the walker instead of testing one sprite.
     */
    public void resolveStage(BattleField another) {

        tempX = this.getRefPixelX();
        tempY = this.getRefPixelY();

        if(another.canPlace(this)) return;
        else if (tempX != prevX) {
            if (tempX > prevX) {
                //decrement x until the stage accepts the position
                while (!another.canPlace(this)) {
                    this.setRefPixelPosition(tempX--, tempY);
                }
            } else {
                //increment x until the stage accepts the position
                while (!another.canPlace(this)) {
                    this.setRefPixelPosition(tempX++, tempY);
                }
            }
        } else {
            //tempX == prevX, and the position was rejected
            if (tempY > prevY) {
                //decrement y until the stage accepts the position
                while (!another.canPlace(this)) {
                    this.setRefPixelPosition(tempX, tempY--);
                }
            } else {
                //increment y until the stage accepts the position
                while (!another.canPlace(this)) {
                    this.setRefPixelPosition(tempX, tempY++);
                }
            }
        }
    }

    /**
     * Moves in a straight line along direction from segStart, one pixel per speed milliseconds of
     * elapsed time. For example, with speed 100 and 350 ms since startTime, pad is 3, so a RIGHT
     * walker ends at segStartX + 3. It returns true only when it moved. Under one pixel (pad 0),
     * or while animating, it returns false and leaves the position as is.
     */
    public boolean advance(long gameTime) {

        //check whether the frame time has passed
        if (gameTime > nextFrameTime) {
            //update the frame sequence
            super.nextFrame();
            nextFrameTime = System.currentTimeMillis() + (animating? FRAME_MS : FRAME_MS_SLOW);
        }

        // The first call after startTime was cleared uses this tick as the start, so that call
        // moves 0 pixels.
        if (this.startTime == 0)
            this.startTime = gameTime;

        this.prevX = this.getRefPixelX();
        this.prevY = this.getRefPixelY();

        if (!animating) {

            int deltaTime = (int)(gameTime - startTime);            
            int pad = deltaTime / speed;

            if (pad == 0)
                return false;

            switch(this.direction) {
            case DIR_UP:
                this.tempX = this.segStartX;
                this.tempY = this.segStartY - pad;
                break;
            case DIR_RIGHT:
                this.tempX = this.segStartX + pad;
                this.tempY = this.segStartY;
                break;
            case DIR_DOWN:
                this.tempX = this.segStartX;
                this.tempY = this.segStartY + pad;
                break;
            case DIR_LEFT:
                this.tempX = this.segStartX - pad;
                this.tempY = this.segStartY;
                break;
            }     
            
            this.setRefPixelPosition(this.tempX, this.tempY);

            return true;
        }        

        return false;
    }

    //method to load the current node into the segment variables
    private void loadSegment(int nodeIndex) {
	
        //reset the initial node's position on the display
        Box startBox = (Box) waypoints.elementAt(nodeIndex);
        this.setRefPixelPosition(startBox.x, startBox.y);
	
        //reset start and end locations and deltas for segment motion
        startX = startBox.x;
        startY = startBox.y;
        
        //the segment starts at the start point
        this.segStartX = startX;
        this.segStartY = startY; 

        Box endBox = (Box) waypoints.elementAt(nodeIndex + 1);
        endX = endBox.x;
        endY = endBox.y;
	
        this.deltaX = endX - startX;
        this.deltaY = endY - startY;
        
        //segment duration in milliseconds
        this.segmentLength = (Math.abs(deltaX) + Math.abs(deltaY)) * speed;
    }

    /**
     * The first call creates the list and registers this walker with the stage named by that first
     * Box's stage; later calls only append.
     */
    public void addWaypoint(Box waypoint) {
	
        //initialize the waypoints vector and add this walker to the game world
        if (waypoints == null) {
            waypoints = new Vector();
            GameData.stages[waypoint.stage].addWalker(this);
        }

        //append the passed Box object
        waypoints.addElement(waypoint);
	
    } //end of addWaypoint method
    
    //method to return the sprite to draw on the screen
    //if there's no special effect, return a frame from the walking animation
    public Sprite getSprite() {
	
        //check to see if there's a special effect active
        if (effectActive) {
            //check to see which type of sprite is being used
            switch(effectType) {
            case 0: //sequenced frames
                effectSprite.setPosition(this.getX() - 10, this.getY());

                return effectSprite;
            case 1:
                if (altToggle) {
                    altSprite.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY());
                    return altSprite;
                } else
                    return this;
            case 2: //sequenced frames that stop animating once they're done....
                effectSprite.setPosition(this.getX() - 10, this.getY());

                return effectSprite;
            }
        }

        //if the game is in state 12 and there's a bonus sprite
        if ((GameData.gameState == 12) && (bonusSprite != null)) {
            this.bonusSprite.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY());
            return this.bonusSprite;
        }

        return this;
    }

    
    /**
     * Runs the active effect, or moves the walker along its waypoint path
     */    
    public void updateFrame(long gameTime) {
        
        try {
            
            if (effectActive) {
                //increment the effect sprite, and reset Walker if effect is completed
                if (effectStartTime == 0) {
                    //set the first startTime
                    effectStartTime = gameTime;
                    effectCount = 0;
                    effectSprite.setFrame(0);
                }

                //if special effect is sequenced frames, which shouldn't be looping...
                if (effectType == 0) {
                
                
                    // For three frames this switches to frame 1 after 600 ms, to frame 2 after 800
                    // ms and back to 0 after 1800 ms; the wrap to 0 ends the effect.
                    if (gameTime > effectStartTime + effectDurations[effectSprite.getFrame()]) {
                    
                        effectSprite.nextFrame();
                        effectCount++;
			
                        //check to see if end of sequence reached, and if so, stop animating effect
                        //make sure walker continues from where it left off
                        if (effectSprite.getFrame() == 0) {
                            effectActive = false;
                            // Pushing startTime forward by the effect's length excludes that time
                            // from path progress, so the walker resumes from where it paused.
                            startTime = startTime + (gameTime - effectStartTime);
                            effectStartTime = 0; //start time to update the frame counter
                            stage.removeMarker(effectId, true, false, 10);
                            effectId = -1;
                        }
                    }
                    return;
                }
		
                if (effectType == 1) {
                    //alternate between two images
                    if (gameTime > effectStartTime + ALT_TOGGLE_MS *(effectCount + 1)) {
                        effectCount++;
                        altToggle = !altToggle;

                        if (effectCount > 6) {
                            effectActive = false;
                            startTime = startTime + (gameTime - effectStartTime);
                            effectStartTime = 0; //use this variable to update the frame counter
                            stage.removeMarker(effectId, true, false, 10);
                            effectId = -1;
                            altToggle = true;
                        }
                    }
                    return;
                }

                // Follows the same timing as type 0, but at the end it also turns
                // GameData.things[101] into a splat timed 10 seconds ahead and adds it to
                // the active objects.
                if (effectType == 2) {
                    //sequenced frames that stop animating when frame reach 0 again
                    if (gameTime > effectStartTime + effectDurations[effectSprite.getFrame()]) {
                        effectSprite.nextFrame();
                        effectCount++;
			
                        //check to see if end of sequence reached, and if so, don't loop
                        //make sure walker continues from where it left off
                        if (effectSprite.getFrame() == 0) {
                            effectActive = false;
                            startTime = startTime + (gameTime - effectStartTime);
                            effectStartTime = 0; //start time to update the frame counter
                            stage.removeMarker(effectId, true, false, 10);
                            GameData.things[101].nextTime = System.currentTimeMillis() + 10000;
                            GameData.things[101].becomeSplat();
                            GameData.activeObjects.addElement(GameData.things[101]);
                            effectId = -1;
                            
                        }
                    }
                    return;
                }
                return;
            }      
	
            //check whether the frame time has passed
            if (gameTime > nextFrameTime) {
                //update the frame sequence
                super.nextFrame();
                nextFrameTime = System.currentTimeMillis() + (animating? FRAME_MS : FRAME_MS_SLOW);
            }
	
            //check whether the path animation time has passed
            if (hasPathSprite && gameTime > nextPathFrameTime) {
                //update the path frame sequence
                pathSprite.nextFrame();
                nextPathFrameTime = System.currentTimeMillis() + PATH_ANIM_MS;
            }

            // The first pass only stamps the start time, so movement begins on the next tick.
            if (this.startTime == 0) {
                //this is the first time in this method
                this.startTime = gameTime;
                return;
            }
	
            if (animating)
                return;
	
            //calculate the x and y offset of the walk
            //depending on ratio of time (gameTime - start) to speed * segmentLength
            //moves towards the endpoint based on the time passed
            //where startTime is the time at which the walker entered the node
	
            int deltaTimeX = 0;
            int deltaTimeY = 0;
	
            // Each axis moves in proportion to elapsed time over segmentLength. For example, with
            // deltaX 30, deltaY -10 and speed 100, segmentLength is 4000, so after 2000 ms the
            // offset is (15, -5). The abs checks skip an axis with no travel.
            if (Math.abs(deltaY) > 0)
                deltaTimeY = (int)((gameTime - startTime) * deltaY / segmentLength);
	
            if (Math.abs(deltaX) > 0)
                deltaTimeX = (int)((gameTime - startTime) * deltaX / segmentLength);
	
            // If both offsets are still below one pixel, nothing moves and the end-of-segment
            // check is skipped until a later tick, unless the time of the segment is up, as it is
            // at once for a segment of no length.
            if ((deltaTimeX != 0) || (deltaTimeY != 0)) {
                //move the character only if >= 1 pixel movement has occurred
                tempX = segStartX + deltaTimeX;
                tempY = segStartY + deltaTimeY;
                this.setRefPixelPosition(tempX, tempY);
            } else if ((gameTime - startTime) <= segmentLength) {
                return;
            }
			
            //check whether the segment is finished
            if ((gameTime - startTime) > segmentLength) {
                //increase the index to look for an exit
                nextNode = (Box) waypoints.elementAt(nodeIndex);
                if (nextNode.exitStage != -1) {
                    
                    //Reset this Walker to the exit point exactly                    
                    this.setRefPixelPosition(nextNode.exitX, nextNode.exitY);
                    
                    //set the start position and the segment start to the same pos
                    segStartX = nextNode.exitX;
                    segStartY = nextNode.exitY;
                    
                    //move the walker to the stage named by the node
                    stage.removeWalker(this);
                    GameData.stages[nextNode.exitStage].addWalker(this);
                    
                    //load the next node in the order for the walker
                    nodeIndex = (nodeIndex + 1) % waypoints.size();
                    nextNode = (Box) waypoints.elementAt(nodeIndex);
                    endX = nextNode.x;
                    endY = nextNode.y;
                    
                    //update the deltas with respect to the segment start position
                    deltaX = endX - segStartX;
                    deltaY = endY - segStartY;
                    
                } else {
                    
                    //move the start point for the next segment to the last segment
                    segStartX = endX;
                    segStartY = endY;
                    
                    //load the next node in the order for the walker
                    nodeIndex = (nodeIndex + 1) % waypoints.size();
                    nextNode = (Box) waypoints.elementAt(nodeIndex);
                    endX = nextNode.x;
                    endY = nextNode.y;
                    
                    //update the deltas with respect to the segment start position
                    deltaX = endX - segStartX;
                    deltaY = endY - segStartY;
                }
                
                //duration of the new segment
                segmentLength = (Math.abs(deltaX) + Math.abs(deltaY)) * speed;
                // This tick starts the new segment, so time past the end of the old one is
                // dropped.
                startTime = gameTime;
                
                //update path sprite animation..
                if (hasPathSprite) {
                    // pathFrame becomes 1 for a rightward segment and DIR_LEFT (3) otherwise,
                    // including purely vertical ones.
                    if (deltaX > 0) {
                        pathSprite.setFrameSequence(pathFrames[1]);
                        pathFrame = 1;
                    } else {
                        pathSprite.setFrameSequence(pathFrames[0]);
                        pathFrame = DIR_LEFT;
                    }
                }
                
                //update the walking animation
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    
                    if (deltaX > 0)
                        //increase Walker x position
                        frameDirection = DIR_RIGHT;
                    else
                        //decrease Walker x position
                        frameDirection = DIR_LEFT;
                } else {
                    
                    if (deltaY > 0)
                        //increase walker y position
                        frameDirection = DIR_DOWN;
                    else
                        frameDirection = DIR_UP;
                }

                super.setFrameSequence(directionFrames[frameDirection]);
            }        
        } catch (Exception e) {
            System.out.println("Exception in updateFrame: " + e.toString());
            e.printStackTrace();
            System.out.println("Stacktrace finished");
        }
        
    }//end of updateFrame method

} //end of Walker class
