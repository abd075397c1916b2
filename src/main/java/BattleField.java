/*
 * Holds one room's hazards, placed markers, walkers, depth-ordered units with attached children,
 * and overlays, answers collision and placement queries against them, and draws them all in one
 * pass. The static floor and wall layers and marker sprites are built only by the first
 * construction, then reused by every instance; paint resets their animated tiles from this
 * instance's floorTile and wallTile each frame. paint calls updateCamera, draws floor, wall,
 * border, hazards, overlays, markers and link lines, then merges walkers, sorted by reference Y,
 * with units, which addUnit keeps sorted by getY. Every wall marker shares the one segment in
 * GameData.things[101]: addMarker places it and adds it to units, removeMarker takes it out.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class BattleField
{

/**
 * Hazards grown by doubling in addEntry; only slots 0 through entryTop are read by entryHit and
 * paint.
 */
Hazard[] entries;
Vector walkers;
/**
 * Kept in ascending getY order by addUnit, which is also the order paint draws them in.
 */
Vector units;
Vector overlays;
public int scrollX, scrollY;
public int width, height;

/**
 * Shared by every instance and created only while floor is still null, so later rooms reuse the
 * same layers.
 */
public static TiledLayer floor, wall;
public int floorTile, wallTile;

/**
 * One sprite per marker kind 0 to 2; KIND_WALL has no sprite and is drawn as a line instead.
 */
static Sprite[] markerSprites = new Sprite[3];

public static final int KIND_SPIKE = 0;
public static final int KIND_BLADE = 1;
public static final int KIND_ARROW = 2;
public static final int KIND_WALL = 3;

/**
 * Parallel arrays indexed by marker index; a kind of -1 marks a removed slot, and lastIndex is the
 * highest index ever filled.
 */
public int[] markerX, markerY, markerKinds;
public int lastIndex = 0;
public static final int[] delays = { 150, 500, 100, 300};
public static final int[] radii = { 5, 30, 10, 15 };

public int stageIndex;

/**
 * attached maps a child unit to its parent, and childMap maps a parent to its Vector of children
 * in Y order.
 */
public Hashtable attached = null;
public Hashtable childMap = null;
/**
 * Scratch fields reused by attachChild, detachChild and paint; paint nulls them after its unit
 * pass.
 */
Object tmp;
Vector childList;

GameThing selected;


public static final int MAX_ITEMS = 100;

public static final int PADDING = 10;
public static final int SCREEN_WIDTH = 350;
public static final int MARGIN_LEFT= 10;
public static final int SCREEN_HEIGHT = 350;
public static final int MARGIN_TOP = 15;
public static final int FLOOR_HEIGHT = 375;
public static final int GAP_A = 10;
public static final int DOOR_Y = 230;
public static final int GAP_B = 15;
public static final int CEILING_Y = 130;
public static final int GAP_C = 10;
public static final int BOTTOM_Y = 175;
public static final int GAP_D = 10;

/**
 * World coordinate shown at the view origin, recomputed by updateCamera on every paint.
 */
int cameraX, cameraY;
public int entryTop = 0;

/**
 * If any image load throws, the catch prints it and the assignments after that point in the try
 * are skipped, so stageIndex, width, height and the tile fields stay zero.
 */
public BattleField(int id,int w,int h, int fTl, int wTl) throws IllegalArgumentException,NullPointerException {

	try {
	if( floor == null ) {

		// 64 by 64 cells of 16 pixels; with every cell set to animated tile -1, the whole floor
		// shows whatever tile paint assigns to -1.
		floor = new TiledLayer( 64, 64, Image.createImage( "/g/7.png" ), 16, 16 );
		for( int i = 0; i < 5; i++ )
			floor.createAnimatedTile(i);
		// One row of 16 cells, each 32 by 48 pixels, so the wall strip is 512 pixels wide and 48
		// tall.
		wall = new TiledLayer( 16, 1, Image.createImage( "/g/6.png" ), 32, 48 );
		floor.fillCells( 0, 0, floor.getColumns(), floor.getRows(), -1 );
		for( int i = 0; i < 6; i++ )
			wall.createAnimatedTile(i);
		// Wall cells alternate between animated tiles -1 and -2, which paint maps to wallTile and
		// wallTile + 1.
		for( int i = 0; i < wall.getColumns(); i++ )
			wall.setCell(i,0,i%2==0?-1:-2 );
		
		markerSprites[0] = new Sprite( Image.createImage( "/g/12.png" ) );
		// Centring the reference pixel lets setRefPixelPosition put a marker's centre on its
		// stored coordinates.
		markerSprites[0].defineReferencePixel( markerSprites[0].getWidth() / 2, markerSprites[0].getHeight() / 2 );
		markerSprites[1] = new Sprite( Image.createImage( "/g/13.png" ) );
		markerSprites[1].defineReferencePixel( markerSprites[1].getWidth() / 2, markerSprites[1].getHeight() / 2 );
		markerSprites[2] = new Sprite( Image.createImage( "/g/02.png" ) );
		markerSprites[2].defineReferencePixel( markerSprites[2].getWidth() / 2, markerSprites[2].getHeight() / 2 );
		

		
	}
	floor.setPosition(0,0);
	wall.setPosition(0,0);
	
	stageIndex = id;
	width = w;
	height = h;
	
	floorTile = fTl;
	wallTile = wTl;
	}
	catch( Exception ex ) { System.out.println("Exception setting up floors and walls: " + ex.toString()); }
	
	
}

public void setScroll(int x, int y) {
	scrollX = x;
	scrollY = y;
}
	

/**
 * Returns null rather than an empty Vector when nothing overlaps; only collidable units count,
 * tested by bounding box.
 */
public Vector collidingUnits(Sprite object) {
	if( units == null ) return null;
	int size = units.size();
	Vector result = null;
	GameThing unit;
	for( int i = 0; i < size; i++ ) {
		unit = (GameThing)units.elementAt(i);
		if( unit.collidable && unit.renderSprite().collidesWith(object,false) ) {
			if( result == null ) result = new Vector();
		result.addElement( unit );
	}
		
	}
	return result;
	
}

/**
 * Returns the first live marker index from 0 to lastIndex that the object touches, or -1 when
 * there is none.
 */
public int markerHit(Sprite object) {

    if( markerKinds == null ) return -1;
    for( int i = 0; i <= lastIndex; i++ ) {
        if( markerKinds[i] == -1 ) continue;
        if( markerKinds[i] == KIND_WALL ) {
        // Wall markers test a box around the segment with 3 pixels of slack; with offsetY 0 the Y
        // range is posY - 3 to posY + 3, and with offsetY -50 it is posY - 3 to posY + 53.
        if( object.getRefPixelX() >= GameData.things[101].posX - 3 &&
                object.getRefPixelY() >= GameData.things[101].posY - 3 &&
                object.getRefPixelX() <= GameData.things[101].posX + GameData.things[101].offsetX + 3 &&
                object.getRefPixelY() <= GameData.things[101].posY - GameData.things[101].offsetY + 3 )
                return i;
                // Skipping past the sprite test is needed because markerSprites has no entry for
                // index KIND_WALL.
                continue;
        }
        // The one sprite per kind is moved to each marker in turn before testing it.
        markerSprites[markerKinds[i]].setRefPixelPosition(markerX[i],markerY[i]);
        if( object.collidesWith( markerSprites[markerKinds[i]], false ) )
            return i;
    }
    
    return -1;
        
    
}
	
	
public Vector overlappingWalkers(Walker object) {
	
	// Returns null when the object is dead, when there are no walkers, or when it is the only one;
	// the object itself and dead walkers are never in the result.
	if( walkers == null || object.dead ) return null;
	int size = walkers.size();
	if( size < 2 ) return null;
	Vector result = null;
    Walker check;
	for( int i = 0; i < size; i++ ) {
		check = (Walker)walkers.elementAt(i);
		if( check == object ) continue;
		if( check.collidesWith( object, false ) ) {
            if( check.dead ) continue;
			if( result == null )
                result = new Vector();
			result.addElement( check );
		}
		
	}
	return result;
	
}

public boolean canPlace(Sprite object) {
	
	// The sprite must lie fully inside 0..width and 0..height and must not touch any wall cell,
	// all of which hold animated tiles.
	if( object.getX() < 0 || object.getY() < 0  || object.getX() + object.getWidth() > width || object.getY() + object.getHeight() > height ) return false;
	return ! object.collidesWith( wall, false );
		
}
	
/**
 * Each axis is handled alone: if the room plus 2 * PADDING exceeds the screen, the camera follows
 * the object clamped to the edges, otherwise it centres the room. With screenWidth 240, width 400:
 * refX below 100 gives -20, above 300 gives 180, and in between refX - 120. With width 200 the
 * room fits and cameraX is -20.
 */
public void updateCamera(Sprite object) {

    if( width + BattleField.PADDING * 2 > MainMidlet.screenWidth ) {
        if( object.getRefPixelX() < MainMidlet.screenWidth / 2 - BattleField.PADDING * 2 ) cameraX = - BattleField.PADDING * 2;
        else if( object.getRefPixelX() > width - ( MainMidlet.screenWidth / 2 - BattleField.PADDING * 2 ) )
            cameraX = width - ( MainMidlet.screenWidth - BattleField.PADDING * 2 );
        else
            cameraX = object.getRefPixelX() - MainMidlet.screenWidth / 2;
        }
        else {
            cameraX = - ( MainMidlet.screenWidth - width ) / 2;
        }
    if( height + BattleField.PADDING * 2 > MainMidlet.screenHeight ) {
        if( object.getRefPixelY() < MainMidlet.screenHeight / 2 - BattleField.PADDING * 2  ) cameraY = - BattleField.PADDING * 2;
        else if( object.getRefPixelY() > height - ( MainMidlet.screenHeight / 2 - BattleField.PADDING * 2 ) )
        cameraY = height - ( MainMidlet.screenHeight - BattleField.PADDING * 2 );
        else
            cameraY = object.getRefPixelY() - MainMidlet.screenHeight / 2;
        }
        else {
            cameraY = - ( MainMidlet.screenHeight - height ) / 2;
        }

}	

/**
 * Stores the hazard in the first empty slot, doubling the array when it is full. entryTop becomes
 * the index just filled, and entryHit and paint read slots 0 through entryTop.
 */
public void addEntry(Hazard entry) throws NullPointerException {
	if( entry == null ) throw new NullPointerException();
    int index = 0;
    if( entries == null ) {
    	entryTop = 0;
    	entries = new Hazard[1];
    }
	while( index < entries.length && entries[index] != null ) index++;
	// Example: with a full array of length 1, index reaches 1, the array grows to 2, and the
	// hazard lands in slot 1.
	if( index == entries.length ) {
		entryTop++;
		Hazard[] temp = new Hazard[entries.length*2];
		System.arraycopy(entries,0,temp,0,entries.length);
		entries = temp;
	}
	entries[index] = entry;
	entryTop = index;

}

/**
 * Indexes only grow: removed slots are marked -1 but never reused, so the arrays double whenever
 * lastIndex passes their end, for instance from 2 to 4 on the third marker. Returns the new
 * marker's index.
 */
public int addMarker( int kind, int x, int y ) {
    if( markerX == null ) {
        lastIndex = 0;
        markerX = new int[1];
        markerY = new int[1];
        markerKinds = new int[1];
    }
    else {
        lastIndex++;
        if( lastIndex > markerX.length - 1 ) {
            int[] temp = new int[markerX.length*2];
            int[] temp2 = new int[markerY.length*2];
            int[] temp3 = new int[markerKinds.length*2];
            System.arraycopy(markerX,0,temp,0,markerX.length);
            System.arraycopy(markerY,0,temp2,0,markerY.length);
            System.arraycopy(markerKinds,0,temp3,0,markerKinds.length);
            markerX = temp;
            markerY = temp2;
            markerKinds = temp3;
        }
        
    }
    markerKinds[lastIndex] = kind;
    markerX[lastIndex] = x;
    markerY[lastIndex] = y;

    // Directions 0 and 2 give a 50-pixel segment along X (offsetX 50, offsetY 0), and 1 and 3 give
    // one running 50 pixels down in Y (offsetY -50, so the end is posY + 50).
    if( kind == KIND_WALL ) {

        // Orient the wall segment according to the current walker's direction
        switch( GameData.currentWalker.direction ) {
            case 0 :
GameData.things[101].posX = x - 25;
GameData.things[101].offsetX = 50;
GameData.things[101].posY = y - 10;
GameData.things[101].offsetY = 0;
                break;
            case 1 :
GameData.things[101].posX = x + 10;
GameData.things[101].offsetX = 10;
GameData.things[101].posY = y - 25;
GameData.things[101].offsetY = -50;
                break;
            case 2 :
GameData.things[101].posX = x - 25;
GameData.things[101].offsetX = 50;
GameData.things[101].posY = y - 0;
GameData.things[101].offsetY = 0;
                break;
            case 3 :
GameData.things[101].posX = x - 10;
GameData.things[101].offsetX = 10;
GameData.things[101].posY = y - 25;
GameData.things[101].offsetY = -50;
                break;
       }
        // Keep the segment inside the room
        if( GameData.things[101].posX < 6 ) {
          GameData.things[101].posX = 6;
        }
        if( GameData.things[101].posX + GameData.things[101].offsetX > width - 6 ) {
            GameData.things[101].posX = width - GameData.things[101].offsetX - 6 ;
        }
        // The top limit is the wall strip height less GAP_D, 48 - 10 = 38 with the loaded strip.
        if( GameData.things[101].posY < wall.getHeight() - BattleField.GAP_D ) {
            GameData.things[101].posY = wall.getHeight() - BattleField.GAP_D;
        }
        // Example: vertical segment, height 300, posY 260: the end 310 exceeds 290, so posY
        // becomes 300 - 50 - 10 = 240 and the end sits at 290.
        if( GameData.things[101].posY - GameData.things[101].offsetY > height - BattleField.GAP_D ) {
            GameData.things[101].posY = height + GameData.things[101].offsetY - BattleField.GAP_D ;
        }


// An earlier wall marker here goes with its segment, so the segment stands in units once.
for( int i = 0; i < lastIndex; i++ )
    if( markerKinds[i] == KIND_WALL ) removeMarker(i, false, false, 0);
// addUnit slots the segment into units by its Y, so it is depth-ordered with the other units.
this.addUnit(GameData.things[101]);
GameData.things[101].setPoseSprite(lastIndex);
    }
    return lastIndex;

}

/**
 * With relative set, other live markers of the same kind whose Manhattan distance from which is
 * below maxDist are cleared; with and set, every kind within that distance is cleared. Example:
 * maxDist 20, markers at (100,100) and (110,105) are 15 apart, so the second is cleared. With
 * maxDist 0 only which itself goes.
 */
public void removeMarker(int which, boolean relative, boolean and, int maxDist) {
    boolean wall = markerKinds[which] == KIND_WALL;
    if( relative || and ) {
        for( int i = 0; i < markerKinds.length; i++ ) {
            if( markerKinds[i] == -1 ) continue;
            if( ! and && ( markerKinds[which] != markerKinds[i] || which == i ) ) continue;
            if( maxDist > Math.abs(markerX[which] - markerX[i]) + Math.abs(markerY[which] - markerY[i]) ) {
                if( markerKinds[i] == KIND_WALL ) wall = true;
                markerKinds[i] = -1;
            }
        }
    }
    // Removing a wall marker, the given one or one cleared above, also takes the shared segment
    // out of the units and resets its pendingCode.
    if( wall ) {
this.removeUnit(GameData.things[101]);
GameData.things[101].pendingCode = -1;
    }
    
    markerKinds[which] = -1;
    
}


/**
 * Reads slots 0 through entryTop without a null check; addEntry fills the first free slot, so
 * those slots are filled.
 */
public Hazard entryHit(Sprite object) {
    if( entries == null ) return null;
	for( int i = 0; i <=  entryTop; i++ )
        if( entries[i].getSprite().collidesWith( object, false ) ) return entries[i];
	return null;
	
}

/**
 * Overlays are drawn after hazards and before markers, walkers and units, so these sit under them.
 */
public void addOverlay(GameThing unit) {
       if( overlays == null ) overlays = new Vector();
       overlays.addElement(unit);

}

public void addWalker(Walker object) throws NullPointerException {
	if( object == null ) throw new NullPointerException();
	if( walkers == null ) walkers = new Vector(1);
    // The walker gets a back-reference to this field.
    object.stage = this;
    walkers.addElement(object);
	
}

/**
 * Only units and overlays release their sprites; walkers and hazards are left as they are.
 */
public void unloadSprites() {
    if( units != null )
for( int j = 0; j < units.size(); j++ ) {
    ((GameThing)units.elementAt(j)).unloadSprite();
}
    

if( overlays != null )
for( int j = 0; j < overlays.size(); j++ ) {
    ((GameThing)overlays.elementAt(j)).unloadSprite();
}

}


/**
 * Keeps units sorted by getY, placing the new unit ahead of the first unit lower on screen; units
 * with equal Y keep insertion order. This order is the paint order used by paint. Always returns
 * true.
 */
public boolean addUnit(GameThing unit) throws NullPointerException {
	if( unit == null ) throw new NullPointerException();
	if( units != null ) {
        boolean added = false;
        for( int i = 0; i < this.units.size(); i++ ) {
            // Strict > puts a new unit after others with equal Y; with Y values 10, 20, 20, 40, a
            // new unit at 20 goes in at index 3.
            if( ((GameThing)units.elementAt(i)).getY() > unit.getY() ) {
                added = true;
                units.insertElementAt(unit,i);
                break;
            }          
        }
        if( ! added ) units.addElement(unit);
        return true;
    }
	else {
		units = new Vector(1);
		units.addElement(unit);
		return true;
		
	}
	
}

/**
 * Measures Manhattan distance between sprite centres and keeps a unit if it is within distance
 * plus an eighth of its width plus height; a 16 by 16 unit with distance 30 is kept up to 34. The
 * result is sorted nearest first and is empty, not null, when nothing matches.
 */
public Vector unitsNear(Sprite object, int distance, boolean blockersOnly, boolean activeOnly) {
	
	Vector result = new Vector();
    int tmp = 0;
    int x = object.getX() + object.getWidth()/2;
    int y = object.getY() + object.getHeight()/2;
    if( units != null ) {
        int size = units.size();
        GameThing unit;
        Sprite sprite;
        for( int i = 0; i < size; i++ ) {
            unit = (GameThing)units.elementAt(i);
            sprite = unit.renderSprite();
            tmp = 1;
            if( blockersOnly && ! unit.blocking ) tmp = 0;
            if( activeOnly && ! unit.active ) tmp = 0;
            if( tmp == 1 ) {
                int tmpX = sprite.getX() + sprite.getWidth()/2;
                int tmpY = sprite.getY() + sprite.getHeight()/2;
                // sortKey is overwritten on each unit that passes the filters, since
                // sortUnitsByDistance reads it.
                unit.sortKey = Math.abs( tmpX - x ) + Math.abs( tmpY - y );
                if( unit.sortKey > distance + ( sprite.getWidth() + sprite.getHeight() )/8 ) tmp = 0;
            }
            if( tmp == 1 ) result.addElement(unit);
        }		
        sortUnitsByDistance(result);
    
    }
	return result;
	
}

/**
 * Records which parent each child belongs to and keeps each parent's children in Y order, so
 * paint draws them right after their parent.
 */
public void attachChild( GameThing unit, GameThing parent ) {
    if( attached == null ) { attached = new Hashtable(); childMap = new Hashtable(); }
    attached.put( unit, parent );
    tmp = childMap.get(parent);
    if( tmp == null ) {
        childList = new Vector();
        childMap.put(parent,childList);
    }
    else {
        childList = (Vector)tmp;
    }
    boolean added = false;
    for( int i = 0; i < childList.size(); i++ ) {
        if( ((GameThing)childList.elementAt(i)).getY() > unit.getY() ) {
            added = true;
            childList.insertElementAt(unit,i);
            break;
        }          
    }
    if( ! added ) childList.addElement(unit);
}

/**
 * Needs attachChild to have run first, since attached is dereferenced without a check.
 */
public void detachChild( GameThing unit, GameThing parent ) {
    attached.remove( unit );
    tmp = childMap.get(parent);
    if( tmp != null ) {
        childList = (Vector)tmp;
        childList.removeElement(unit);
    }
}

	
/**
 * Also detaches the unit if it is a child; the unit's own children stay in childMap. Returns false
 * on every path.
 */
public boolean removeUnit(GameThing unit) throws NullPointerException, RuntimeException {

	if( unit == null ) throw new NullPointerException();
    
    if( attached != null ) {
        GameThing master = (GameThing)attached.get(unit);
        if( master != null ) {
     detachChild(unit,master);
                }
    }
	units.removeElement(unit);
	return false;
}

public boolean removeWalker(Walker object) throws NullPointerException, RuntimeException {
	if( object == null ) throw new NullPointerException();

	walkers.removeElement(object);
	return false;
	
}


public void setSelected(GameThing obj) {
    selected = obj;
}

/**
 * Selection sort by reference Y, smallest first; taking the first minimum and shifting the rest
 * keeps equal walkers in their order.
 */
public static void sortWalkersByY(Vector walkers) {
    int size = walkers.size();
    if( size <= 1 ) return;
    Sprite lowest;

    for( int i = 0; i < size - 1; i++ ) {
        lowest = (Walker)walkers.elementAt(i);
        for( int j = i + 1; j < size; j++ ) {
            if( lowest.getRefPixelY() > ((Walker)walkers.elementAt(j)).getRefPixelY() ) lowest = (Walker)walkers.elementAt(j);
            
        }
        if( lowest != walkers.elementAt(i) ) {
            walkers.removeElement(lowest);
            walkers.insertElementAt(lowest,i);
            
        }
        
    }
    
}

/**
 * Leaves entries, entryTop and lastIndex alone; the next addMarker restarts at index 0 because
 * markerX is null.
 */
public void clear() {
selected = null;
units = null;
childMap = null;
attached = null;
overlays = null;
walkers = null;
markerKinds = null;
markerX = null;
markerY = null;
}

/**
 * Same selection sort as sortWalkersByY, on sortKey, nearest first.
 */
public static void sortUnitsByDistance(Vector target) {
	int size = target.size();
	if( size <= 1 ) return;
	GameThing lowest;
	
	for( int i = 0; i < size - 1; i++ ) {
		lowest = (GameThing)target.elementAt(i);
		for( int j = i + 1; j < size; j++ ) {
			if( lowest.sortKey > ((GameThing)target.elementAt(j)).sortKey ) lowest = (GameThing)target.elementAt(j);
			
		}
		if( lowest != target.elementAt(i) ) {
			target.removeElement(lowest);
			target.insertElementAt(lowest,i);
			
		}
		
	}
	
}

/**
 * The walkers Vector must exist by now, since it is sorted and sized without a null check.
 */
public void paint(Sprite camera, Graphics g, int x, int y) {
	
    // Reset every frame because the layers are static and another room may have set different
    // tiles.
    floor.setAnimatedTile(-1,floorTile);
    wall.setAnimatedTile(-1,wallTile);
    wall.setAnimatedTile(-2,wallTile + 1);

    g.setClip(0,0,MainMidlet.screenWidth,MainMidlet.viewHeight);
    g.setColor(0x000000);
    g.fillRect(0,0,MainMidlet.screenWidth,MainMidlet.viewHeight);

    updateCamera(camera);

    // Shifts into world space so room origin (0,0) lands at (x - cameraX, y - cameraY), clipped to
    // the room.
    g.translate(x - cameraX, y - cameraY);
    g.setClip(0,0,width,height);
		floor.paint(g);
		wall.paint(g);
    g.setClip(-4,-4,width+8,height+8);
    g.translate(-(x - cameraX), -(y - cameraY));
    g.setClip(0,0,MainMidlet.screenWidth,MainMidlet.viewHeight);
    // Four one-pixel rings are drawn in screen space just outside the room edges.
    g.setColor(0xb0b0b0);
    g.drawRect(x - cameraX - 1, y - cameraY - 1,width + 1, height+ 1);
    g.setColor(0x404040);
    g.drawRect(x - cameraX - 2, y - cameraY - 2,width + 3, height+ 3);
    g.drawRect(x - cameraX - 3, y - cameraY - 3,width + 5, height+ 5);
    g.setColor(0x909090);
    g.drawRect(x - cameraX - 4, y - cameraY - 4,width + 7, height+ 7);

    // Back into world space for the room's contents.
    g.translate(x - cameraX, y - cameraY);
		if( entries != null ) for( int i = 0; i <= entryTop; i++ ) {
            entries[i].getSprite().paint(g);

        }
		if( overlays != null ) {
		for( int i = 0; i < overlays.size(); i++ ) {
			((GameThing)overlays.elementAt(i)).renderSprite().paint(g);
		}
	}
            if( markerKinds != null ) {
        for( int i = 0; i <= lastIndex; i++ ) {
            if( markerKinds[i] == -1 ) continue;
        // Drawn from (posX, posY) to (posX + offsetX, posY - offsetY), the same segment markerHit
        // tests against.
        if( markerKinds[i] == KIND_WALL ) {
          g.setColor(0xffffff);
          g.drawLine( GameData.things[101].posX, GameData.things[101].posY, GameData.things[101].posX + GameData.things[101].offsetX, GameData.things[101].posY - GameData.things[101].offsetY );
          continue;
        }

            markerSprites[markerKinds[i]].setRefPixelPosition(markerX[i],markerY[i]);
		markerSprites[markerKinds[i]].paint(g);
                
            }
        }
    
    // Links are read as a closed ring: prev starts at the last entry. A one-element entry refers
    // to a node, and a longer one holds a stage index and a point. A line is drawn only for pairs
    // that belong to this stage.
    if( GameData.difficulty < 2 ) {
        //Draw lines between entry nodes
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0xaaaaaa);
        int prev = GameData.links[0].length - 1;
        for( int i = 0; i < GameData.links[0].length; i++ ) {
            if( GameData.links[0][prev].length == 1 ) {
                if( GameData.nodes[GameData.links[0][prev][0]].groupId == stageIndex ) {
                    if( GameData.links[0][i].length == 1 ) {
                        if( GameData.nodes[GameData.links[0][i][0]].fromIndex == stageIndex )
                            g.drawLine(GameData.nodes[GameData.links[0][prev][0]].posX,GameData.nodes[GameData.links[0][prev][0]].posY,GameData.nodes[GameData.links[0][i][0]].fromX,GameData.nodes[GameData.links[0][i][0]].fromY);
                    }
                    else if( GameData.links[0][i][0] == stageIndex )
                    g.drawLine(GameData.nodes[GameData.links[0][prev][0]].posX,
                            GameData.nodes[GameData.links[0][prev][0]].posY,
                        GameData.links[0][i][1],
                        GameData.links[0][i][2]);
                }
            }
            else if( GameData.links[0][prev][0] == stageIndex ) {
                if( GameData.links[0][i].length == 1 ) {
                    if( GameData.nodes[GameData.links[0][i][0]].fromIndex == stageIndex )
                        g.drawLine(GameData.links[0][prev][1],GameData.links[0][prev][2],GameData.nodes[GameData.links[0][i][0]].fromX,GameData.nodes[GameData.links[0][i][0]].fromY);
                }
                else {
                    if( GameData.links[0][i][0] == stageIndex )
                        g.drawLine(GameData.links[0][prev][1],GameData.links[0][prev][2],GameData.links[0][i][1],GameData.links[0][i][2]);
                }
            }
            prev = i;
        }
        g.setStrokeStyle(Graphics.SOLID);
    }

    // Walkers must be in Y order for the merge below. Example: walkers at Y 50 and 120, units at
    // 80 and 200 draw as walker 50, unit 80, walker 120, unit 200.
    sortWalkersByY( walkers );

    int walkerId = 0;
    int unitId = 0;
    int walkersSize = walkers.size();
    if( units != null ) {

        int size = units.size();
    GameThing unit;
    Sprite sprite;
    Walker walker = null;

    for( ; unitId < size; unitId++ ) {
        unit = (GameThing)units.elementAt(unitId);
    sprite = unit.renderSprite();
    if( walkerId < walkersSize )
    walker = (Walker)walkers.elementAt(walkerId);
        // Paint walkers that appear above sprite
        while( walkerId < walkersSize && walker.getRefPixelY() < unit.getY() ) {

            walker.getSprite().paint(g);

            // The path sprite is set 4 pixels below the walker's top, at its left edge when
            // pathFrame is 1 and its right edge otherwise.
            if( walker.hasPathSprite && ! walker.dead && GameData.gameState != 12 ) {

            if( walker.pathFrame == 1 )
                walker.pathSprite.setRefPixelPosition( walker.getX(), walker.getY() + 4 );
            else
            walker.pathSprite.setRefPixelPosition( walker.getX()  + walker.getWidth(), walker.getY() + 4 );
            walker.pathSprite.paint(g);
        }

            if( ++walkerId < walkersSize ) {
                walker = (Walker)walkers.elementAt(walkerId);
            }
        }

    // Once any child is attached, child units are skipped at their own place in units and drawn
    // right after their parent from childMap.
    if( attached != null ) {
        if( attached.get(unit) == null ) {
            drawSelection(g, unit, sprite);
        sprite.paint(g);
        if( unit.showsEffect ) {
            sprite = unit.renderEffect();
            sprite.paint(g);
            if( unit.usesAltImage ) sprite = unit.renderSprite();
        }
        tmp = childMap.get(unit);
        if( tmp != null ) {
            childList = (Vector)tmp;
            for( int i = 0; i < childList.size(); i++ ) {
                unit = (GameThing)childList.elementAt(i);
        sprite = unit.renderSprite();
        drawSelection(g, unit, sprite);
        sprite.paint(g);
        if( unit.showsEffect) {
            sprite = unit.renderEffect();
            sprite.paint(g);
            if( unit.usesAltImage ) sprite = unit.renderSprite();
        }
    }
            
        }


    }


    }
    else {
        drawSelection(g, unit, sprite);
        sprite.paint(g);
        if( unit.showsEffect ) {
            sprite = unit.renderEffect();
            sprite.paint(g);
            if( unit.usesAltImage ) sprite = unit.renderSprite();
        }
    }
        
    }
        // Drops the scratch references so they don't keep the last child list alive.
        childList = null;
        tmp = null;

            }


        // Paint remaining walkers
    if( walkerId < walkersSize ) {
        for( ; walkerId < walkersSize; walkerId++ ) {
            Walker walker = (Walker)walkers.elementAt(walkerId);
            walker.getSprite().paint(g);
            if( walker.hasPathSprite && ! walker.dead && GameData.gameState != 12 ) {

            if( walker.pathFrame == 1 )
                walker.pathSprite.setRefPixelPosition( walker.getX(), walker.getY() + 4 );
            else
            walker.pathSprite.setRefPixelPosition( walker.getX()  + walker.getWidth(), walker.getY() + 4 );
            walker.pathSprite.paint(g);
        }
            
        }
    }
    g.translate(-(x - cameraX), -(y - cameraY));


}

/**
 * The four corner sprites frame the selected unit, from getScreenX to getScreenX + getWidth across
 * and the sprite's top to bottom down. Callers draw the unit's sprite afterwards, over the
 * corners.
 */
private void drawSelection(Graphics g, GameThing unit, Sprite sprite) {
    if( unit == selected ) {
                    GameData.corners[0].setRefPixelPosition(unit.getScreenX(),sprite.getY());
                    GameData.corners[0].paint(g);

                    GameData.corners[1].setRefPixelPosition(unit.getScreenX()+unit.getWidth(),sprite.getY());
                    GameData.corners[1].paint(g);

                    GameData.corners[2].setRefPixelPosition(unit.getScreenX(),sprite.getY()+sprite.getHeight());
                    GameData.corners[2].paint(g);

                    GameData.corners[3].setRefPixelPosition(unit.getScreenX()+unit.getWidth(),sprite.getY()+sprite.getHeight());
                    GameData.corners[3].paint(g);
                }
    }
 
    
}
