package unnamed;

/**
 * The race screen, "GameState".
 */
public final class GameContext extends Screen {

    public SkyBand sky;
    public ColorMap baseTiles, specialTiles, detailTiles, terrain;
    public AnimatedTileSet animatedTiles;
    public SkyView fogLayer;
    public TileMap level;
    public TerrainRenderer world;
    public Sprite[] turboSprites;
    public AnimationBank turboAnimation;
    public int turboCount;
    public Sprite[] barrelSprites;
    public AnimationBank barrelAnimation;
    public int barrelCount;
    public int countdown;
    public boolean countdownActive;
    public RacerAi player;

    public GameContext(String name, Game game) {
        super(name, game);
    }
}
