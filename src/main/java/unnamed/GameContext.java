package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import root.BuddyRacingMIDlet;

/**
 * The race screen, "GameState". A MapLoader fills the scenery and stage fields on its own thread;
 * then the countdown runs, and each frame the keys drive the player's car, GameSave moves all
 * cars, the camera follows the player, and SliceCanvas and the Ticker draw the scene and the HUD.
 */
public final class GameContext extends Screen {

    public SkyBand sky = new SkyBand();
    public ColorMap baseTiles = new ColorMap(), specialTiles = new ColorMap(), detailTiles, terrain = new ColorMap();
    public AnimatedTileSet animatedTiles;
    public Camera camera = new Camera();
    public TileMap level = new TileMap();
    public TerrainRenderer world = new TerrainRenderer();
    /**
     * Only the first turboCount and barrelCount entries are used, so the counts must not go past
     * 40 and 30.
     */
    public Sprite[] turboSprites = new Sprite[40];
    public AnimationBank turboAnimation;
    public int turboCount;
    public Sprite[] barrelSprites = new Sprite[30];
    public AnimationBank barrelAnimation;
    public int barrelCount;
    // Start countdown in milliseconds, counting up to 3000.
    public int countdown;
    public boolean countdownActive;

    private GameSave race;
    private SliceCanvas canvas = new SliceCanvas(176, 208, 4, 80);
    private MapLoader loader;
    private boolean ready;
    private int pendingTime;

    public GameContext(String name, Game game) {
        super(name, game);
        // Game.keyPressed picks a race tune for a state 0.
        state = 0;
        new TrigTable();
        // The stages use no animated tile types, so the detail tiles are the base tiles.
        detailTiles = baseTiles;
        // There are 32 one-byte frames, one per tile type. onTick advances types 4..31.
        byte[][] frames = new byte[32][];
        for (int i = 0; i < frames.length; i++)
            frames[i] = new byte[1];
        animatedTiles = new AnimatedTileSet(detailTiles, frames, new byte[32]);
        // After scaling, the ranges become 64..1024 and nearDistance becomes 16, so maxRange is
        // 1024 and each distance table holds 1056 entries. The array literal is changed in place.
        camera.configure(176, 100, 60, 60, 120, 128, new int[] {512, 1024, 2048, 4096, 8192}, 65536, BuddyRacingMIDlet.trackData.fogBandCount);
        canvas.view = camera;
        canvas.setRange(0, 207);
        // getResourceAsStream returns null for a missing file, so the failure only shows when the
        // bank first reads from the stream.
        turboAnimation = new AnimationBank(open("/turbo.anp"), open("/turbo.ane"), null);
        barrelAnimation = new AnimationBank(open("/barrel.anp"), open("/barrel.ane"), null);
    }

    private DataInputStream open(String path) {
        return new DataInputStream(getClass().getResourceAsStream(path));
    }

    public boolean onActivate(Object param) {
        race = BuddyRacingMIDlet.race;
        ready = false;
        countdown = 0;
        countdownActive = false;
        BuddyRacingMIDlet.trackData.paused = false;
        // Each activation starts a fresh loader. onTick waits until its progress reaches
        // maxProgress.
        loader = new MapLoader(this);
        loader.start();
        return true;
    }

    /**
     * Runs once the loader is done: gives every car its sprites and puts the scene together.
     */
    private void setUpRace() throws Exception {
        // Cleared first, so effects from an earlier race are not added twice when the race is set
        // up again.
        canvas.clearEffects();
        canvas.addEffect(world);
        canvas.addEffect(level);
        world.clearTiles();
        for (int i = 0; i < race.cars.length; i++) {
            Racer car = race.cars[i];
            String file = Integer.toString(i + 1);
            // AI cars use still image sets and the player uses an animation bank. Either way the
            // car ends up with two plain frames and two boost frames. File numbers start at 1.
            if (car.aiDriven) {
                car.images = new SpriteImageSet(open("/car" + file + ".sis"), open("/car.sic"));
                car.roadObject = new RoadObject(car.images, 30);
                RleSprite[] boost = new SpriteImageSet(open("/car" + file + "b.sis"), open("/car.sic")).frames;
                car.plainFrames = new RleSprite[] {car.images.frames[0], car.images.frames[1]};
                car.boostFrames = new RleSprite[] {boost[0], boost[1]};
                canvas.addEffect(car.roadObject);
            } else {
                car.animation = new AnimationBank(open("/player" + file + ".anp"), open("/player.ane"), null);
                car.racerModel = new Sprite(car.animation, 30, 0);
                car.racerModel.play(0, 0);
                car.plainFrames = new RleSprite[] {car.animation.parts[0], car.animation.parts[1]};
                car.boostFrames = new RleSprite[] {car.animation.parts[2], car.animation.parts[3]};
                canvas.addEffect(car.racerModel);
            }
        }
        for (int i = 0; i < turboCount; i++)
            canvas.addEffect(turboSprites[i]);
        for (int i = 0; i < barrelCount; i++)
            canvas.addEffect(barrelSprites[i]);
        // ready is set last, so onPaint keeps showing the loading bar until every car and effect
        // is in place.
        countdownActive = true;
        BuddyRacingMIDlet.trackData.playTrack(-1);
        ready = true;
    }

    public void onTick(int delta) {
        // No time gathers while loading or paused, so unpausing does not hand the physics one
        // large step.
        if (loader.progress < loader.maxProgress || BuddyRacingMIDlet.trackData.paused)
            return;
        // The car physics scales whole milliseconds and loses steps of a few, so a fast host's
        // frames are gathered into steps of at least 40 ms.
        pendingTime += delta;
        // With 25 ms frames, every second tick runs as a single 50 ms step.
        if (pendingTime < 40)
            return;
        delta = pendingTime;
        pendingTime = 0;
        try {
            if (!ready)
                setUpRace();
        } catch (Exception e) {
            e.printStackTrace();
            manager.setState("Menu");
            return;
        }
        Racer player = race.player;
        // race.elapsed only advances after the countdown, so the race clock starts at zero when
        // driving begins.
        if (countdown < 3000) {
            countdown += delta;
        } else {
            race.setFrameTime(delta);
            race.elapsed += delta;
            int keys = ((GameCanvas) manager).getKeyStates();
            if ((keys & BuddyRacingMIDlet.KEY_STATE_UP) != 0)
                player.accelerate();
            if ((keys & BuddyRacingMIDlet.KEY_STATE_DOWN) != 0)
                player.brake();
            if ((keys & BuddyRacingMIDlet.KEY_STATE_LEFT) != 0)
                player.turnLeft();
            if ((keys & BuddyRacingMIDlet.KEY_STATE_RIGHT) != 0)
                player.turnRight();
            // Fire held keeps the turbo on while it lasts; released, it goes off.
            if (((keys & BuddyRacingMIDlet.KEY_STATE_FIRE) != 0) != player.boosting)
                player.toggleBoost();
            race.update();
            // The race ends two seconds after the player has driven the stage's laps.
            if (player.lapCount == race.raceLaps && race.elapsed - player.finishTime > 2000)
                manager.setState("End");
        }
        // Models are placed on every tick, including during the countdown, so the cars show at the
        // start. Positions are shifted by 8, like the camera's x and y below.
        for (int i = 0; i < race.cars.length; i++) {
            Racer car = race.cars[i];
            RoadObject model = car.aiDriven ? car.roadObject : car.racerModel;
            model.setPosition(car.position.x << 8, car.position.y << 8, car.height + 15, TrigTable.atan2(car.direction.x, car.direction.y));
        }
        for (int i = 0; i < turboCount; i++)
            turboSprites[i].advance(delta);
        for (int i = 0; i < barrelCount; i++)
            barrelSprites[i].advance(delta);
        // Tile types 0..3 are never advanced here.
        for (int i = 4; i < 32; i++)
            animatedTiles.advance(i, delta);
        // The camera sits two tiles behind the player's car, looking along its heading.
        camera.setPosition((player.position.x - 2 * player.direction.x) << 8, (player.position.y - 2 * player.direction.y) << 8,
                player.height + 35, TrigTable.atan2(player.direction.x, player.direction.y), 0, 0);
    }

    public void onPaint(Graphics g) {
        if (!ready) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            WrappingTextRenderer font = WrappingTextRenderer.getInstance();
            font.setFontByName("FONT_NORMAL");
            font.drawText(g, 88 - font.textWidth(Strings.loadingLabel.length()) / 2, 90, Strings.loadingLabel);
            g.setColor(0xFFFFFF);
            // The bar is 100 pixels wide when full, so half progress gives 50. maxProgress must
            // not be zero.
            g.fillRect(38, 110, 100 * loader.progress / loader.maxProgress, 6);
            return;
        }
        canvas.render(g);
        BuddyRacingMIDlet.trackData.ticker.draw(g);
    }

    public void onKey(int keyCode) {
        if (!ready)
            return;
        if (keyCode == GameCanvas.KEY_POUND) {
            // While paused the race is saved, which also marks it as one to continue.
            BuddyRacingMIDlet.trackData.paused = !BuddyRacingMIDlet.trackData.paused;
            if (BuddyRacingMIDlet.trackData.paused) {
                BuddyRacingMIDlet.trackData.saveGame();
                MusicPlayer.stop();
            } else {
                race.resumable = false;
                BuddyRacingMIDlet.trackData.playTrack(-1);
            }
        } else if (keyCode == BuddyRacingMIDlet.SOFTKEY_LEFT) {
            // Sets the state to this screen's own name, with the race no longer marked to
            // continue.
            race.resumable = false;
            manager.setState(name);
        } else if (keyCode == BuddyRacingMIDlet.SOFTKEY_RIGHT) {
            // Leaving keeps the race to continue from the main menu.
            race.resumable = true;
            BuddyRacingMIDlet.trackData.paused = false;
            BuddyRacingMIDlet.trackData.saveGame();
            manager.setState("Menu");
        }
    }
}
