/*
 * Models one game object whose kind flags are picked from its image name in the constructor, whose
 * sprites come from a static cache shared by every instance, and whose behaviour runs in two
 * steps. tick() starts an effect or animation and returns the absolute time when act() is due;
 * act() finishes it and usually returns -1 with nextTime set back to Long.MAX_VALUE.
 * canInteractWith() reads nextTime == Long.MAX_VALUE as "idle". posX/posY is the bottom-centre of
 * the collision box, which is also the sprite's reference pixel, so rendering places the frame
 * from that point.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameThing {

   /**
    * Cleared while an attached thing counts down in tick() and set again by act().
    */
   boolean      blocking     = false;
   boolean      collidable   = true;
   boolean      keepAlive    = false;
   boolean      active       = true;
   boolean      hasOverlay   = false;
   boolean      hasSpawnParams = false;
   boolean      attached     = false;
   boolean      mirrored     = false;

   boolean      sticky       = false;
   /**
    * Selects the first branch of both tick() and act(); set by setSpawnParams() or by the
    * constructor for some image names.
    */
   boolean      timed        = false;

   // Thing attributes and characteristics
   public boolean isGround          = false;
   public boolean isHunter          = false;
   public boolean isTrap            = false;
   public boolean isFollower        = false;
   public boolean isPickup          = false;
   public boolean isPaintable       = false;
   public boolean isTrigger         = false;
   public boolean isHeavy           = false;
   public boolean isTargetable      = false;
   public boolean isMicroExplosive  = false;
   public boolean isBurning         = false;
   public boolean showsEffect       = false;
   public boolean isStain           = false;
   public boolean isBomb            = false;
   public boolean isBombTarget      = false;
   public boolean usesAltImage      = false;
   public boolean isCharacterTarget = false;
   public boolean isCharacter       = false;
   public boolean isSmoke           = false;

   String       imageName    = "";

   public static final int MODE_IDLE    = 0;
   public static final int MODE_ACTIVE  = 1;
   public static final int MODE_FALLING = 2;

   /**
    * Set by setSpawnParams(), but the bomb branch of tick() overwrites it with a marker id that
    * act() later passes to removeMarker().
    */
   int          spawnCode;
   /**
    * Index into GameData.stages; reset() restores it from initialStage.
    */
   int          stageIndex;
   int          initialStage;
   private Sprite overlaySprite = null;
   public Sprite  sprite        = null;
   private Sprite effectSprite  = null;
   /**
    * Static, so every thing showing smoke draws the same Sprite; renderEffect() repositions it on
    * each call.
    */
   public static Sprite smokeSprite = null;

   int          frame        = 0;
   /**
    * Hold the bottom-centre reference point computed in the constructor, not the corner passed in.
    */
   int          initialX;
   int          initialY;
   /**
    * Collision box relative to the frame's top-left; it also fixes the reference pixel in
    * loadSprite().
    */
   int          hitOffsetX;
   int          hitOffsetY;
   int          hitWidth;
   int          hitHeight;
   int          frameHeight;
   int          frameWidth;
   public GameThing       parent       = null;

   int          posX;
   int          posY;
   /**
    * renderEffect() adds offsetX and subtracts offsetY, so a positive offsetY draws the effect
    * higher.
    */
   int          offsetX      = 0;
   int          offsetY      = 0;
   int          tickCount    = 0;
   /**
    * -1 means no code; setPoseSprite() stores its code here and reset() clears it.
    */
   int          pendingCode  = -1;
   /**
    * Defaults to the largest int so the counters in tick() never reach it unless attachTo() or the
    * "09" image sets a limit.
    */
   int          timedLimit   = 0x7fffffff;

   /**
    * Keys are image names, "v*" plus the name for overlays, and "45"/"46" for effect sprites;
    * things with the same image share one Sprite object.
    */
   private static Hashtable spriteCache  = new Hashtable();
   private boolean effectMirrored = false;
   public boolean isHidden = false;
   public int sortKey;
   /**
    * Absolute time of the next act() call; Long.MAX_VALUE means nothing is pending.
    */
   long nextTime = Long.MAX_VALUE;

   // Configure spawning behavior and parameters
   public void setSpawnParams(final int code, final boolean useTimedSpawn) {
      // copy() re-applies these, since the constructor does not take them.
      spawnCode = code;
      hasSpawnParams = true;
      timed = useTimedSpawn;
   }

   // Attach this thing to a parent thing with optional duration limit
   public void attachTo(final GameThing parentThing, final int duration) {
      // The duration becomes timedLimit, which the attached branch of tick() counts up to.
      parent = parentThing;
      timedLimit = duration;
      attached = true;
   }

   // Get a copy of the parent thing
   public GameThing copyParent() {
      // Needs a parent set by attachTo(); the copy is rebuilt through copy(), not shared.
      return parent.copy();
   }

   // Move the thing to specified position
   public void setPosition(final int newX, final int newY) {
      posX = newX;
      posY = newY;
   }

   // Direct getter methods for thing properties
   public int getY() {
      return posY;
   }

   public int getX() {
      return posX;
   }

   public int getWidth() {
      // Heavy things report 18 pixels less than the frame, e.g. a 50-pixel frame gives 32; needs a
      // loaded sprite.
      if (isHeavy) {
         return sprite.getWidth() - 18;
      }
      return sprite.getWidth();
   }

   public int getScreenX() {
      // Only mirrored heavy things shift right by 20, which matches the narrower width reported
      // above.
      if (isHeavy && mirrored) {
         return sprite.getX() + 20;
      }
      return sprite.getX();
   }

   // Set animation frame
   public void setFrame(final int newFrame) {
      frame = newFrame;
   }

   // Create a new instance with same properties
   public GameThing copy() {
      // The constructor adds the collision box to its centre arguments, so the box is taken off
      // initialX/initialY first. Tick and effect state start fresh; only the frame and the spawn
      // parameters are copied afterwards.
      final GameThing result = new GameThing(imageName, stageIndex, frameWidth, frameHeight,
            initialX - hitWidth / 2 - hitOffsetX, initialY - hitHeight - hitOffsetY,
            hitOffsetX, hitOffsetY, hitWidth, hitHeight, sticky, mirrored,
            hasOverlay, collidable, blocking, active, keepAlive);
      if (hasSpawnParams) {
         result.setSpawnParams(spawnCode, timed);
      }
      result.setFrame(frame);
      return result;
   }

   // Main constructor with comprehensive parameter set
   public GameThing(final String name, final int stage, final int width, final int height,
         final int centerX, final int centerY, final int collisionX, final int collisionY,
         final int collisionW, final int collisionH, final boolean stickAttach, final boolean flip,
         final boolean overlayMode, final boolean isCollidable, final boolean blockMovement,
         final boolean clickable, final boolean persistent) {
      imageName = name;
      frameWidth = width;
      frameHeight = height;
      stageIndex = stage;
      hitHeight = collisionH;
      hitOffsetY = collisionY;
      hitOffsetX = collisionX;
      hitWidth = collisionW;
      // Converts the top-left passed in to the box's bottom-centre: centerX 100, collisionW 10,
      // collisionX 2 gives 107; centerY 50, collisionH 20, collisionY 3 gives 73. copy() subtracts
      // the same terms to get back 100 and 50.
      posX = centerX + collisionW / 2 + collisionX;
      posY = centerY + collisionH + collisionY;
      initialX = posX;
      initialY = posY;
      initialStage = stageIndex;
      collidable = isCollidable;
      blocking = blockMovement;
      keepAlive = persistent;
      active = clickable;
      hasOverlay = overlayMode;
      mirrored = flip;

      // Set thing type and offset based on image name
      if (name.equals("f") || name.equals("g")) {
         isGround = true;
         offsetX = 3;
         offsetY = 10;
      } else if (name.equals("h")) {
         isGround = true;
         offsetX = 3;
         offsetY = 10;
      } else if (name.equals("i")) {
         isGround = true;
         offsetX = 0;
         offsetY = 30;
      } else if (name.equals("j")) {
         isHeavy = true;
      } else if (name.equals("08")) {
         isHunter = true;
         isTargetable = true;
      } else if (name.equals("09")) {
         isFollower = true;
         isTargetable = true;
         isBurning = true;
         timed = true;
         // With a limit of 5, tick() waits 10000 four times and 50000 on the fifth call.
         timedLimit = 5;
      } else if (name.equals("10")) {
         isTrigger = true;
         timed = true;
      } else if (name.equals("z")) {
         isTrap = true;
         offsetX = 0;
         offsetY = 24;
      } else if (name.equals("m")) {
         isTrap = true;
         offsetX = 0;
         offsetY = 25;
      } else if (name.equals("07")) {
         isMicroExplosive = true;
      } else if (name.equals("01")) {
         isBurning = true;
         isBombTarget = true;
      } else if (name.equals("00")) {
         timed = true;
         isBombTarget = true;
         isCharacterTarget = true;
      } else if (name.equals("44")) {
         isPickup = true;
         isTargetable = true;
         timed = true;
      } else if (name.equals("d") || name.equals("e")) {
         isPaintable = true;
         offsetX = 0;
         offsetY = 10;
      } else if (name.equals("ba")) {
         isStain = true;
      } else if (name.equals("34") || name.equals("41") || name.equals("o")) {
         isSmoke = true;
         isCharacter = true;
      } else if (name.equals("n")) {
         isSmoke = true;
      } else if (name.equals("11x")) {
         isSmoke = true;
         offsetX = 0;
         offsetY = 20;
      } else if (name.equals("39")) {
         isBomb = true;
      } else if (name.equals("36")) {
         timed = true;
         isBombTarget = true;
      } else if (name.equals("06")) {
         usesAltImage = true;
      }
   }

   // Load sprite images and set collision rectangles
   public void loadSprite() {
      // On a cache miss the sprite is built, given its collision box and bottom-centre reference
      // pixel, and cached, together with any overlay; on a hit only the main sprite is taken and
      // renderOverlay() fetches the overlay later. Exceptions are printed and swallowed, so sprite
      // may stay null.
      try {
         // Check cache first to avoid redundant loads
         if (!spriteCache.containsKey(imageName)) {
            Image img = Image.createImage("/g/" + imageName + ".png");
            sprite = new Sprite(img, frameWidth, frameHeight);
            sprite.defineCollisionRectangle(hitOffsetX, hitOffsetY, hitWidth, hitHeight);
            // The same bottom-centre formula as posX/posY in the constructor, so
            // setRefPixelPosition(posX, posY) puts the frame back at its top-left.
            sprite.defineReferencePixel(hitWidth / 2 + hitOffsetX, hitHeight + hitOffsetY);
            spriteCache.put(imageName, sprite);

            if (hasOverlay) {
               String overlayImage = imageName;
               if (usesAltImage) {
                  overlayImage = "06";
               }
               img = Image.createImage("/v/" + overlayImage + ".png");
               // Gives the overlay as many frames as the main sprite: a 120-pixel overlay over 4
               // raw frames makes 30-pixel frames.
               overlaySprite = new Sprite(img, img.getWidth() / sprite.getRawFrameCount(), img.getHeight());
               spriteCache.put("v*" + imageName, overlaySprite);
            }
         } else {
            sprite = (Sprite)spriteCache.get(imageName);
         }
      } catch (Exception e) {
         System.out.println("Exception loading sprite for thing with imageName " + imageName + ": " + e.toString());
      }
   }

   // Release sprite from memory
   public void unloadSprite() {
      // Things using the alternative image keep their sprites. Removing the cache entry makes the
      // next load read the file again; other things still holding the old Sprite keep it.
      if (!usesAltImage) {
         sprite = null;
         overlaySprite = null;
         spriteCache.remove(imageName);
         if (hasOverlay) {
            spriteCache.remove("v*" + imageName);
         }
      }
   }

   // Return thing to initial state and position
   public void reset() {
      // imageName, frame sizes and effectSprite are left as they are, so a thing changed by
      // becomeSplat() or setPoseSprite() keeps that look.
      stageIndex = initialStage;
      posX = initialX;
      posY = initialY;
      pendingCode = -1;
      frame = 0;
      tickCount = 0;
      showsEffect = false;
      nextTime = Long.MAX_VALUE;
   }

   // Transform thing into splash effect appearance
   public void becomeSplat() {
      // The collision box is not changed, so the cached "06" sprite keeps the box of whichever
      // thing loaded it first.
      imageName = "06";
      frameWidth = 18;
      frameHeight = 13;
      pendingCode = -1;
      sprite = null;
      effectSprite = null;
      showsEffect = false;
      loadSprite();
   }

   // Set thing to display as pose or gesture sprite
   public void setPoseSprite(final int code) {
      // Switches image only once; later calls reuse the loaded "po" sprite and just refresh the
      // code.
      if (!imageName.equals("po")) {
         sprite = null;
         imageName = "po";
         frameWidth = 11;
         frameHeight = 12;
      }
      loadSprite();
      // Relies on loadSprite() having produced a sprite; the new reference pixel is set on the
      // cached object, so all pose things share it.
      sprite.defineReferencePixel(6, 2);
      showsEffect = true;
      // The pose is drawn through the effect path, so renderEffect() applies offsetX/offsetY and
      // effectMirrored to it.
      effectSprite = sprite;
      pendingCode = code;
   }

   // Get current sprite with position and animation applied
   public Sprite renderSprite() {
      // A cleared sprite is taken from the cache or loaded again on demand.
      if (sprite == null) {
         if (!spriteCache.containsKey(imageName)) {
            loadSprite();
         } else {
            sprite = (Sprite)spriteCache.get(imageName);
         }
      }
      // Because the Sprite may be shared, position, frame and transform are set on every call, and
      // the caller should draw it before another thing with the same image is rendered.
      sprite.setRefPixelPosition(posX, posY);
      sprite.setFrame(frame);
      if (mirrored) {
         sprite.setTransform(Sprite.TRANS_MIRROR);
      } else {
         sprite.setTransform(Sprite.TRANS_NONE);
      }
      return sprite;
   }

   // Get effect sprite with position and mirroring applied
   public Sprite renderEffect() {
      // Needs effectSprite set by tick(), showSmoke() or setPoseSprite(); with posY 73 and offsetY
      // 13 the effect's reference pixel sits at y 60.
      effectSprite.setRefPixelPosition(posX + offsetX, posY - offsetY);
      // This uses effectMirrored rather than mirrored, and only the micro-explosive branch of tick()
      // sets it.
      if (effectMirrored) {
         effectSprite.setTransform(Sprite.TRANS_MIRROR);
      } else {
         effectSprite.setTransform(Sprite.TRANS_NONE);
      }
      return effectSprite;
   }

   // Get overlay sprite with animation frame applied
   public Sprite renderOverlay() {
      // The overlay is stored under "v*" plus the image name; if the main image is not cached,
      // loadSprite() builds both.
      if (overlaySprite == null) {
         if (!spriteCache.containsKey(imageName)) {
            loadSprite();
         } else {
            overlaySprite = (Sprite)spriteCache.get("v*" + imageName);
         }
      }
      overlaySprite.setFrame(frame);
      return overlaySprite;
   }

   // Primary logic cycle - returns next scheduled time
   public long tick(final long currentTime) {
      // Flags are tested in a fixed priority order (timed, heavy, ground, paintable, attached,
      // micro-explosive, smoke, bomb, trap) and the first match decides; the result is currentTime
      // plus a delay in currentTime's units.
      if (timed) {
         // Cycle through timed state before resetting
         tickCount++;
         // With timedLimit 5, calls one to four return currentTime+10000; the fifth returns +50000
         // and restarts the count.
         if (tickCount >= timedLimit) {
            tickCount = 0;
            nextTime = currentTime + 50000;
         } else {
            nextTime = currentTime + 10000;
         }
         return nextTime;
      } else if (isHeavy) {
         // Start heavy impact sequence
         nextTime = currentTime + 15000;
         // Frame 1 starts the sequence that act() continues through frames 2, 3 and back to 0.
         frame = 1;
         tickCount = 0;
         return nextTime;
      } else if (isGround) {
         // Activate ground surface effects
         if (!spriteCache.containsKey("46")) {
            try {
               effectSprite = new Sprite(Image.createImage("/g/46.png"));
               effectSprite.defineReferencePixel(10, 6);
               spriteCache.put("46", effectSprite);
            } catch (Exception e) {
               System.out.println("Failed loading coffee stain: " + e.toString());
            }
         } else {
            effectSprite = (Sprite)spriteCache.get("46");
         }
         showsEffect = true;
         nextTime = currentTime + 30000;
         return nextTime;
      } else if (isPaintable) {
         // Activate paint blotch effect
         if (!spriteCache.containsKey("45")) {
            try {
               effectSprite = new Sprite(Image.createImage("/g/45.png"));
               effectSprite.defineReferencePixel(10, 6);
               spriteCache.put("45", effectSprite);
            } catch (Exception e) {
               System.out.println("Failed loading paint blotch: " + e.toString());
            }
         } else {
            effectSprite = (Sprite)spriteCache.get("45");
         }
         showsEffect = true;
         nextTime = currentTime + 30000;
         return nextTime;
      } else if (attached) {
         // Handle thing attachment and detachment timing
         tickCount++;
         // Counts tick() calls against the duration given to attachTo(); the thing stops blocking
         // until act() runs.
         if (tickCount >= timedLimit) {
            frame = 1;
            tickCount = 0;
            nextTime = currentTime + 60000;
         } else {
            nextTime = currentTime + 2000;
         }
         blocking = false;
         return nextTime;
      } else if (isMicroExplosive) {
         // Activate micro explosion effects
         try {
            // A fresh Sprite is created on every call rather than cached, with the mirroring
            // copied into effectMirrored.
            effectSprite = new Sprite(Image.createImage("/g/x7.png"));
            effectSprite.defineReferencePixel(16, 31);
            offsetX = 0;
            offsetY = 0;
            effectMirrored = mirrored;
            effectSprite.setRefPixelPosition(getX(), getY());
            showsEffect = true;
         } catch (Exception e) {
            System.out.println("Failed loading micro explosion: " + e.toString());
         }
         // Zero makes the next act() take its first phase.
         tickCount = 0;
         nextTime = currentTime + 800;
         return nextTime;
      } else if (isSmoke) {
         // Activate smoke cloud effects
         frame = 1;
         if (imageName.equals("11x")) {
            showSmoke();
         }
         nextTime = currentTime + 60000;
         return nextTime;
      } else if (isBomb) {
         // Initialize bomb explosion sequence
         frame = 1;
         // The marker id replaces spawnCode so that act() can remove the same marker.
         spawnCode = GameData.stages[stageIndex].addMarker(BattleField.KIND_BLADE, posX, posY);
         nextTime = currentTime + 40000;
         return nextTime;
      } else if (isTrap) {
         // Configure trap activation state
         frame = 1;
         showSmoke();
         nextTime = currentTime + 25000;
         return nextTime;
      }
      // No branch matched: nothing is scheduled and nextTime is left unchanged.
      return -1L;
   }

   // Load and apply smoke cloud overlay
   public void showSmoke() {
      // Loaded once for all things; later calls only point effectSprite at it.
      if (smokeSprite == null) {
         try {
            smokeSprite = new Sprite(Image.createImage("/g/sm.png"),16,17);
            smokeSprite.defineReferencePixel(8, 17);
         } catch (Exception e) {
            System.out.println("Failed loading smoke cloud: " + e.toString());
         }
      }
      effectSprite = smokeSprite;
      showsEffect = true;
   }

   // Secondary action cycle - returns next action time
   public long act(final long currentTime) {
      // Return timed things to their start and re-link their attached pair
      if (timed) {
         // Puts the thing back at its start and on its stage, then links the partner from the
         // first linkedPairs entry whose first element is this thing; later entries are not
         // checked.
         setPosition(initialX, initialY);
         GameData.stages[stageIndex].addUnit(this);
         for (int i = 0; i < GameData.linkedPairs.length; i++) {
            if (GameData.things[GameData.linkedPairs[i][0]] == this) {
               GameData.stages[GameData.things[GameData.linkedPairs[i][0]].stageIndex].attachChild(GameData.things[GameData.linkedPairs[i][0]], GameData.things[GameData.linkedPairs[i][1]]);
               break;
            }
         }
         nextTime = Long.MAX_VALUE;
         return -1L;
      } else if (isHeavy) {
         // Process heavy impact sequence
         tickCount++;
         // The count runs 1 → frame 2 after 20000, 2 → frame 3 after 15000, 3 → frame 0 and idle;
         // the two tests cannot both match.
         if (tickCount == 1) {
            frame = 2;
            nextTime = currentTime + 20000;
         }
         if (tickCount == 2) {
            frame = 3;
            nextTime = currentTime + 15000;
         } else if (tickCount >= 3) {
            frame = 0;
            nextTime = Long.MAX_VALUE;
            tickCount = 0;
            return -1L;
         }
         return nextTime;
      } else if (attached) {
         // Finalize attachment state
         blocking = true;
         frame = 0;
         nextTime = Long.MAX_VALUE;
         return -1L;
      } else if (isMicroExplosive) {
         // Process explosive sequence
         if (tickCount == 0) {
            tickCount = 1;
            showSmoke();
            offsetX = 0;
            offsetY = 13;
            frame = 1;
            nextTime = currentTime + 30000;
            return nextTime;
         } else {
            frame = 0;
            showsEffect = false;
            effectSprite = null;
            tickCount = 0;
            nextTime = Long.MAX_VALUE;
            return -1L;
         }
      } else if (isGround) {
         showsEffect = false;
         effectSprite = null;
         nextTime = Long.MAX_VALUE;
         return -1L;
      } else if (isPaintable) {
         showsEffect = false;
         effectSprite = null;
         nextTime = Long.MAX_VALUE;
         return -1L;
      } else if (isSmoke) {
         effectSprite = null;
         showsEffect = false;
         frame = 0;
         nextTime = Long.MAX_VALUE;
         return -1L;
      } else if (isBomb) {
         frame = 0;
         GameData.stages[stageIndex].removeMarker(spawnCode, false, false, 0);
         nextTime = Long.MAX_VALUE;
         return -1L;
      } else if (isTrap) {
         frame = 0;
         effectSprite = null;
         showsEffect = false;
         nextTime = Long.MAX_VALUE;
         return -1L;
      }
      return -1L;
   }

   // Check if this thing can interact with another thing
   public boolean canInteractWith(final GameThing other) {
      // Each rule pairs a role flag of this thing with a kind flag of the other and, apart from
      // one case, needs the other to be idle (nextTime at Long.MAX_VALUE); the first match returns
      // true.
      if (isHunter && other.isGround && other.nextTime == Long.MAX_VALUE) {
         return true;
      } else if (isTargetable && other.isHeavy && other.nextTime == Long.MAX_VALUE) {
         return true;
      } else if (isTrigger && ((other.isTrap && other.nextTime == Long.MAX_VALUE) || (other.isHeavy && other.nextTime != Long.MAX_VALUE))) {
         return true;
      } else if (isBurning && other.isMicroExplosive && other.nextTime == Long.MAX_VALUE) {
         return true;
      } else if (isPickup && other.isPaintable && other.nextTime == Long.MAX_VALUE) {
         return true;
      } else if (isStain && other.isSmoke && other.nextTime == Long.MAX_VALUE) {
         return true;
      } else if (isCharacterTarget && other.isCharacter && other.nextTime == Long.MAX_VALUE) {
         return true;
      } else if (isBombTarget && other.isBomb && other.nextTime == Long.MAX_VALUE) {
         return true;
      } else {
         return false;
      }
   }

}
