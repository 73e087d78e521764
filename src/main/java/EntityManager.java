/*
 * Owns the falling objects: spawns them at random gates, updates and draws them, and takes them
 * off the live list when they land or die. Landed plain objects pass to the game screen's object
 * buffer, dead enemies go straight to a pool, and each spawn reuses a pooled object of the
 * matching kind before building a new one. saveAll and loadAll stream the live list in the record
 * format that loadEntity reads back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class EntityManager {
	public static Vector entities;
	private static Vector normalPool;
	private static Vector specialPool;
	public static int[] fallSpeeds = {80, 120, 160};
	public static final int[] fallDelays = { 1000 };
	public static int[] spawnIntervals = {20, 35, 50};
	public static int[] spawnTimers = { 30, 20, 15 };

	public static int getFloorY() {
		return GameScreen.instance.getProgress();
	}

	/**
	 * Grows with completion from a base that depends on difficulty; difficulty 1 at completion
	 * 40 gives 120 + 20 = 140.
	 */
	public static int getFallSpeed() {
		return fallSpeeds[RecipeCanvas.difficulty] + RecipeCanvas.completion/2;
	}

	public static void updateEntities() {
		GameObject obj = null;
		// i is stepped back after each removal so the element shifted into slot i is not skipped.
		for (int i = 0; i < entities.size(); i++) {
			obj = (GameObject) entities.elementAt(i);
			obj.update();
			if (obj instanceof Enemy) {
				if (((Enemy)obj).isDead()) {
					recycle(obj);
					i--;
				}
			} else {
				if (obj.removed) {
					GameScreen.instance.objectBuffer.addToLane(obj);
					entities.removeElement(obj);
					i--;
				}
				// A removed object has already left the list, so only objects still falling are
				// activated here.
				if (obj.isReady() && !obj.inactive && !obj.removed) {
					obj.setActive(true);
				}
			}
		}

		// A spawn happens only on a zero draw. The bound drops by one for every 20 units of
		// completion, so spawns come more often as the shelves fill.
		if (0 == RecipeCanvas.randomInt(getSpawnDelay())) {
		    int index = 0;
			// The bound is 500 at difficulty 0 and 200 at difficulty 2, so draws under 100 cover a
			// larger part of it at higher difficulty.
			boolean spawnWrong = RecipeCanvas.randomInt(10000 / getSpawnInterval()) < 100;
			// Pick a type outside the recipe when spawnWrong is set, else one that is in it
			do {
				index = RecipeCanvas.randomInt(GameObject.imageNames.length);
			} while ((GameScreen.instance.recipe.indexOf(index) != -1 || !spawnWrong) && (GameScreen.instance.recipe.indexOf(index) == -1 || spawnWrong));

			int spawnIndex = RecipeCanvas.randomInt(GameScreen.animations.size());
			AnimatedSprite spawnGate = (AnimatedSprite) GameScreen.animations.elementAt(spawnIndex);
			spawnGate.setMoving(true);

			GameObject newObj = null;
			// The new object starts at the centre of the chosen gate.
			int spawnX = spawnGate.position.x + spawnGate.position.width / 2;
			int spawnY = spawnGate.position.y + spawnGate.position.height / 2;
			// Types whose flags include the value 4 spawn as Enemy from specialPool, so each pool
			// only ever holds one class.
			if ((GameObject.flags[index] & 4) > 0) {
				if ( (newObj = takeFromPool(specialPool)) != null) {
					newObj.configure(index, spawnX, spawnY);
				} else {
					newObj = new Enemy(index, spawnX, spawnY);
				}
			} else {
				if ((newObj = takeFromPool(normalPool)) != null) {
					newObj.configure(index, spawnX, spawnY);
				} else {
					newObj = new GameObject(index, spawnX, spawnY);
				}
			}
			entities.addElement(newObj);
		}
	}

	private static GameObject takeFromPool(Vector pool) {
		GameObject obj = null;
		if (pool.size() > 0) {
			// Takes the oldest pooled object; an empty pool gives null, and the caller then
			// constructs a new one.
			obj = (GameObject) pool.elementAt(0);
			pool.removeElement(obj);
		}
		return obj;
	}

	private static int getSpawnInterval() {
		return spawnIntervals[RecipeCanvas.difficulty];
	}

	private static int getSpawnDelay() {
		// Difficulty 0 at completion 100 gives 30 - 5 = 25.
		return spawnTimers[RecipeCanvas.difficulty] - RecipeCanvas.completion / 20;
	}

	public static void renderLayer(GameCanvas gameScreen, int layer) {
		// Only layer 0 draws anything; any other layer draws nothing.
		switch (layer) {
			case 0:
				for (int i = 0; i < entities.size(); i++) {
					GameObject obj =(GameObject) entities.elementAt(i);
					obj.draw(gameScreen);
				}
				break;
		}
	}

	public static void init() {
		// Also replaces the image cache and drops all live and pooled objects.
		RecipeCanvas.imageCache = new ImageCache();
		entities = new Vector();
		normalPool = new Vector();
		specialPool = new Vector();
	}

	public static void recycle(GameObject obj) {
		entities.removeElement(obj);
		if (obj instanceof Enemy) {
			specialPool.addElement(obj);
		} else {
			normalPool.addElement(obj);
		}
	}

	public static void saveEntity(GameObject obj, DataOutputStream dos) throws IOException {
		// Record layout: enemy flag, type, x, y, inactive, spawn time, removed, then for enemies
		// activated, dead and the enemy's own data; loadEntity must read in the same order.
		dos.writeBoolean(obj instanceof Enemy);
		dos.writeInt(obj.typeIndex);
		dos.writeInt(obj.position.x);
		dos.writeInt(obj.position.y);
		dos.writeBoolean(obj.inactive);
		dos.writeLong(obj.spawnTime);
		dos.writeBoolean(obj.removed);
		if (obj instanceof Enemy) {
			dos.writeBoolean(((Enemy)obj).activated);
			dos.writeBoolean(((Enemy)obj).dead);
			obj.save(dos);
		}
	}

	public static void saveAll(DataOutputStream dos) throws IOException {
		dos.writeInt(entities.size());
		for (int i = 0; i < entities.size(); i++ ) {
			saveEntity((GameObject) entities.elementAt(i), dos);
		}
	}

	public static void loadAll(DataInputStream dis) throws IOException {
		// Starts from empty lists, so the loaded objects replace the current ones instead of
		// joining them.
		init();
		int size = dis.readInt();
		for (int i = 0; i < size; i++ ) {
			GameObject obj = loadEntity(dis);
			entities.addElement(obj);
		}
	}

	public static GameObject loadEntity(DataInputStream dis) throws IOException {
		boolean isEnemy = dis.readBoolean();
		int typeIndex = dis.readInt();
		int spawnX = dis.readInt();
		int spawnY = dis.readInt();
		GameObject obj = isEnemy ? new Enemy(typeIndex, spawnX, spawnY) : new GameObject(typeIndex, spawnX, spawnY);
		obj.position.x = spawnX;
		obj.position.y = spawnY;
		obj.inactive = dis.readBoolean();
		obj.spawnTime = dis.readLong();
		obj.removed = dis.readBoolean();
		if (obj.removed) {
			// A landed object restarts on its last frame, the same way addToLane starts it.
			int[] loopPoint ={GameObject.sizes[obj.typeIndex] - 1};
			obj.sprite.start(loopPoint, EntityManager.fallDelays, RecipeCanvas.getClock());
		}
		if (isEnemy) {
			Enemy enemy = ((Enemy)obj);
			enemy.activated = dis.readBoolean();
			enemy.dead = dis.readBoolean();
			if (enemy.activated) {
				// Activated enemies restart their walk animation, except type 16, which restarts
				// the flee animation.
				if (typeIndex == 16) {
					enemy.sprite.start(Enemy.FLEE_FRAMES, Enemy.FLEE_DELAYS, RecipeCanvas.getClock());
				} else {
					enemy.sprite.start(Enemy.WALK_FRAMES, Enemy.WALK_DELAYS, RecipeCanvas.getClock());
				}
			}
			obj.load(dis);
		}
		return obj;
	}
}
