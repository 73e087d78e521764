/*
 * Collects landed objects into a row of equal-width lanes across the buffer and tracks how full
 * each lane is. addToLane sorts an object into a lane by its centre, counts it and raises an
 * overflow flag once any lane holds threshold objects; clearLane empties a lane and hands its
 * objects back to EntityManager's pools. save and load stream the counts first and then each
 * lane's objects.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ObjectBuffer {
	public static int laneCount = 6;
	private static int weightScale = 300;
	/**
	 * A lane holding this many objects counts as overflowing.
	 */
	private int threshold = 4;
	private int height;
	private int baselineY;
	private Sprite background;
	private Sprite[] laneImages;
	private Graphics[] laneGraphics;
	private Image tileImage;
	private Image source;
	public int[] laneCounts = new int[laneCount];
	public Vector[] laneObjects;
	private int laneWidth;
	public int slotHeight;
	private boolean over;
	private final int[] fallDelays = { 1000 };

	public ObjectBuffer(Sprite background) {
		tileImage = background.getImage();
		height = tileImage.getHeight();
		// Half the tile height rounded up, scaled from buffer rows to screen rows; a 45-pixel tile
		// gives 23 before scaling.
		baselineY = (height - height / 2)*RecipeCanvas.screenHeight/RecipeCanvas.bufferHeight;
		source = Image.createImage(RecipeCanvas.bufferWidth, height);
		Graphics sourceGraphics = source.getGraphics();
		// One tile beyond the quotient covers any remainder of the width.
		for (int i = 0; i < RecipeCanvas.bufferWidth / tileImage.getWidth() + 1; i++) {
			sourceGraphics.drawImage(tileImage, i * tileImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		}
		this.background = background;
		laneWidth = RecipeCanvas.bufferWidth / laneCount;
		slotHeight = 217/laneCount;
		laneImages = new Sprite[laneCount];
		laneObjects = new Vector[laneCount];
		laneGraphics = new Graphics[laneCount];
		for (int i = 0; i < laneCount; i++) {
			// Each lane image is one pixel wider than the lane and starts as its own slice of the
			// tiled source, drawn at a negative offset.
			Image buffer = Image.createImage(laneWidth + 1, height);
			laneGraphics[i] = buffer.getGraphics();
			laneImages[i] = new Sprite(buffer);
			laneObjects[i] = new Vector();
			laneGraphics[i].drawImage(source, -i * laneWidth, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void addToLane(GameObject obj) {
		Image objImage = obj.getSprite().getImage();
		int spawnX = GameCanvas.scaleX(obj.position.x);
		int spawnY = GameCanvas.scaleY(obj.position.y);
		int numPoints = GameObject.sizes[obj.typeIndex];
		// Uses the centre of one frame: for a 120-pixel strip of 3 frames at scaled x 75 with
		// lanes 40 wide, (75 + 20) / 40 gives lane 2. An object whose centre falls outside every
		// lane is neither counted nor kept.
		int point = (spawnX + objImage.getWidth() / numPoints / 2) / laneWidth;
		if (0 <= point && point < laneCount) {
			laneCounts[point]++;
			if (laneCounts[point] >= threshold) {
				over = true;
			}
			int loopPoint[]={GameObject.sizes[obj.typeIndex]-1};

			// Restarts the sprite with its last frame index as the only loop point.
			obj.sprite.start(loopPoint, fallDelays, RecipeCanvas.getClock());

			laneObjects[point].addElement(obj);
		}
	}

	public void clearLane(int point) {
		if (0 <= point && point < laneCount) {
			// Redrawing the source slice erases the lane image before its objects are recycled.
			laneGraphics[point].drawImage(source, -point * laneWidth, 0, Graphics.TOP | Graphics.LEFT);
			laneCounts[point] = 0;
			for (int i = 0; i < laneObjects[point].size(); i++) {
				EntityManager.recycle((GameObject) laneObjects[point].elementAt(i));
			}
			laneObjects[point].removeAllElements();
		}
	}


	public void drawAll(GameCanvas gameScreen) {
		gameScreen.drawSpriteAt(background, 0, 0);
		for (int point = 0; point < laneCount; point++) {
			for (int i = 0; i < laneObjects[point].size(); i++) {
				((GameObject) laneObjects[point].elementAt(i)).draw(gameScreen);
			}
		}
	}

	public int getOffsetY() {
		return baselineY;
	}

	/**
	 * With update false the stored flag is returned unchanged, so after clearLane it can still
	 * read true until a call with update true recomputes it.
	 */
	public boolean checkOverflow(boolean update) {
		if (update) {
			over = false;
			for (int i = 0; i < laneCount; i++) {
				if (laneCounts[i] >= threshold) {
					over = true;
					break;
				}
			}
		}
		return over;
	}

	public int getLaneScore(int lane) {
		int laneScore = 0;
		if (0 <= lane && lane < laneCount) {
			// Three objects in a lane score 900; a lane index out of range scores 0.
			laneScore = laneCounts[lane] * weightScale;
		}
		return laneScore;
	}

	/**
	 * Counts are written before the lane lists and restored exactly as written, not rebuilt from
	 * the loaded objects.
	 */
	public void save(DataOutputStream dos) throws IOException {
		for (int i = 0; i < laneCount; i++) {
			dos.writeInt(laneCounts[i]);
		}
		for (int i = 0; i < laneCount; i++) {
			if (laneObjects[i] != null) {
				dos.writeInt(laneObjects[i].size());
				for (int j = 0; j < laneObjects[i].size(); j++) {
					EntityManager.saveEntity( (GameObject)laneObjects[i].elementAt(j), dos);
				}
			} else {
				dos.writeInt(0);
			}
		}
	}

	public void load(DataInputStream dis) throws IOException {
		for (int i = 0; i < laneCount; i++) {
			laneCounts[i] = dis.readInt();
		}
		for (int i = 0; i < laneCount; i++) {
			int size = dis.readInt();
			laneObjects[i] = new Vector();
			for (int j = 0; j < size; j++) {
				GameObject obj = EntityManager.loadEntity(dis);
				laneObjects[i].addElement(obj);
			}
		}
	}
}
