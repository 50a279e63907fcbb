/*
 * Loads a race's stage resources on its own thread and reports how far it has got through
 * progress. run first calls loadScenery, which loads the sky and, only when the ids differ from
 * the static loaded fields, the scenery tiles, terrain and fog tables. It then calls loadStage,
 * which builds the level, world heights and track and places turbo and barrel sprites. A failing
 * step logs the error, sends the manager to the "Menu" state and ends run early. The static ids
 * are shared by every loader, so a later race reuses what an earlier loader left in the context.
 */
package unnamed;

import java.io.DataInputStream;

import root.BuddyRacingMIDlet;

/**
 * Background loader for a race. Other threads can read progress, which counts up to maxProgress.
 * run sets it to maxProgress only when every load step succeeded; after a failure it stops short.
 */
public final class MapLoader extends Thread {

    /**
     * Written by this thread and polled by others, so it is volatile and each increment is seen by
     * readers.
     */
    public volatile int progress;
    public int maxProgress; 

    public GameSave race = BuddyRacingMIDlet.race; 
    public GameContext context;

    /**
     * Minus one never matches a real id, so the next load of that part runs in full.
     */
    public static int loadedScenery = -1;
    public static int loadedStage   = -1;

    public static int loadedSky     = -1;

    public MapLoader(GameContext context) 
    {
        this.context = context; 
        
        progress = 0;
        // The steps add at most 8 in loadScenery and 5 in loadStage, 13 in all, so progress only
        // reaches 14 through the final assignment in run.
        maxProgress = 14;
        
        return ; 
    }

    public final void run( )
    {
        progress = 0;

        // Scenery comes first because loadStage binds the tiles it loads; a false result means the
        // error was already handled.
        if(!loadScenery(race.stage)) return;

        if(!loadStage(race.stage)) return;

        // A race that cannot be resumed starts from its reset state, while a resumable one keeps
        // its values.
        if(race.resumable == false) race.reset();

        // loadStage reads recordLoaded before it loads the track, so both flags are cleared only
        // after it.
        race.recordLoaded = false;
        race.resumable = false; 

        BuddyRacingMIDlet.trackData.ticker.setRaceState(context);

        System.gc();
        
        // Set only after every step succeeded; an early return leaves progress below this value.
        progress = maxProgress;
        
        return ; 
    }

    /**
    * @param stage
    *
    * @return 
    */
    private boolean loadScenery(int stage)
    {
        // Both ids are looked up per stage, so stages that share a sky or a scenery skip the
        // reload.
        byte sky  = BuddyRacingMIDlet.trackData.skyIds[stage];
        byte sceneryFile        = BuddyRacingMIDlet.trackData.sceneryIds[stage] ;

        try {
            // Load sky resource only when it changed
            if(loadedSky != sky) {
                // Resource names count from one, so sky id 0 loads "/sky1.jpg".
                String prefix = new StringBuffer().append("/sky").append(Integer.toString(sky+1)).toString();

                context.sky.load(new StringBuffer().append(prefix).append(".jpg").toString());
            }

            progress += 1; 

            // When the scenery is unchanged only the sky step counts, so progress rises by 1
            // instead of 8.
            if(loadedScenery != sceneryFile) { 
                // Load scenery base
                String prefix = new StringBuffer().append("/scenery").append(Integer.toString(sceneryFile+1)).toString();

                // The "_base.eis", "_special.eis", "_terrain.gcl", "_fog.gcl" and "_factor.gcl"
                // resources share one prefix, e.g. "/scenery3" for scenery id 2.
                context.baseTiles.load(new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(prefix).append("_base.eis").toString())), 32, 33);

                progress += 1;

                context.specialTiles.load(new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(prefix).append("_special.eis").toString())), 32, 33);
                // Bind the overlay
                context.animatedTiles.overlay = context.specialTiles;

                progress += 1;

                // Load terrains
                int[][] terrainGradient = 
                ImageUtils.readGradient(new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(prefix).append("_terrain.gcl").toString())));
                // The gradient is scaled by 4 and sampled into 16 entries, the same 16 that
                // generate gets as its second argument.
                ImageUtils.scalePositions(terrainGradient, 4);
                int[] terrainMapping = ImageUtils.interpolateGradient(terrainGradient, 16);
                context.terrain.generate(4, 16, 320*120, 320*144, terrainMapping);

                progress += 1; 

                // Load fogs
                int[][] fogGradient =
                ImageUtils.readGradient(new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(prefix).append("_fog.gcl").toString())));
                int[][] factorGradient =
                ImageUtils.readGradient(new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(prefix).append("_factor.gcl").toString())));
                ImageUtils.scalePositions(fogGradient, 2);
                ImageUtils.scalePositions(factorGradient, 2);

                progress += 1; 

                // Both tables have trackData.fogBandCount entries and go unchanged to the camera,
                // the three tile sets and the terrain, so all of them blend with the same fog.
                int[] fogMapping = ImageUtils.interpolateGradient(fogGradient, BuddyRacingMIDlet.trackData.fogBandCount);
                int[] factorMapping = ImageUtils.interpolateGradient(factorGradient, BuddyRacingMIDlet.trackData.fogBandCount);

                context.camera.setColorTables(fogMapping, factorMapping); 

                progress += 1; 

                context.baseTiles.blendPalette(fogMapping, factorMapping);

                context.detailTiles.blendPalette(fogMapping, factorMapping);
                context.specialTiles.blendPalette(fogMapping, factorMapping);

                progress += 1;

                // Copy the fog area to 3d map
                context.terrain.blendPalette(fogMapping, factorMapping);

                progress += 1; 
            }

            // The ids are stored only after every step above succeeded.
            loadedScenery   = sceneryFile;
            loadedSky       = sky;

            return true;
        }
        catch(Exception e) {
            Log.log(e, ":: Blad podczas wgrywania scenerii.");
            // The sky or the scenery may be half replaced, so both load in full next time.
            loadedScenery = loadedSky = -1;
            // run sees false and returns before loadStage.
            context.manager.setState("Menu");
        }
        return false;
    }

    /**
    * @param stage
    *
    * @return 
    */
    private boolean loadStage( int stage)
    {
        // Reload only when the stage changed
        if(loadedStage == stage) {

            // On a reused stage the level, track and sprites stay as they are and only the pickup
            // times are cleared; progress does not move in this branch.
            race.clearPickupTimes();
            return true;
        }
        else {
            // The stage is marked as loaded only once the load has succeeded. Until then no stage
            // counts as loaded, so a failed load is tried again in full.
            loadedStage = -1;

            String file = null;

            try {
                file = new StringBuffer().append("/stage").append(Integer.toString(stage+1)).toString();

                // Budowa mapy w podanym systemie grafiki ze wskaznikiem world 3d

                context.level.load(new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(file).append(".lev").toString())), 32, 7, 0xFF202020);

                context.level.setTextures(context.baseTiles, context.animatedTiles);
                
                /* Build the level mesh */

                progress += 1; 

                context.world.generateHeights(context.level, 16,
                    0, 120, 60, 25);

                /* Bind the terrain */

                context.world.setMaps(context.terrain, null);
                context.world.setSky(context.sky);

                // The race and the context share this world object.
                race.terrain = context.world; 

                progress += 1; 

                // Wbudowywanie mapy w system dynamicznej fizyki kart.
                
                if(!race.recordLoaded) {

                    // The track data sits beside the level, e.g. "/stage1.bin" and "/stage1.lev"
                    // for stage 0.
                    race.loadTrack((file+".bin"));
                }

                progress += 1; 

                race.tileMap = context.level; 
                
                // Place the turbo pads

                byte turbos = 0; 
                // i walks the columns and j the rows, so pads are numbered column by column; a
                // tile's flat index is i + width * j, e.g. tile (3, 2) on a map 10 wide is 23.
                for(char i = 0; i < race.tileMap.width; i++){
                    for(char j = 0; j < race.tileMap.height; j++){

                        if( race.tileMap.tileType[i + race.tileMap.width * j] == 2){

                            // A sprite is created once per slot and reused by later loads.
                            if( context.turboSprites[turbos] == null){
                                context.turboSprites[turbos] = 
                                new Sprite(context.turboAnimation, 23, 0); 
                            }

                            // Shifting by 16 and adding 1 << 15 puts the sprite at the tile
                            // center: column 3 gives 196608 + 32768 = 229376, while the height is
                            // sampled at the tile's corner.
                            context.turboSprites[turbos].setPosition( (i<<16)+(1<<15), 
                                (j<<16)+(1<<15), 
                                context.level.sampleHeight(i << 16, j << 16) + 18, 0); 

                            context.turboSprites[turbos].play( "turbo", 0);

                            // Each pickup slot holds the flat tile index of the pad in the same
                            // slot of turboSprites, and its time starts at zero.
                            race.pickupTiles[turbos]  = (char) (i + j * race.tileMap.width); 
                            race.pickupTimes[turbos]  = (0); 

                            turbos += 1; 
                        }
                    }
                }

                if (turbos > 40) {
                    new Exception(" za duzo trubo"); 
                }

                // The context and the race keep the same count of pads in use.
                context.turboCount = turbos; 
                race.pickupCount = turbos; 

                progress += 1; 

                byte barrels = 0; 

                // Pick the oil butts
                for(char i = 0; i < race.tileMap.width; i++){
                    for(char j = 0; j < race.tileMap.height; j++){

                        if( race.tileMap.tileType[i + race.tileMap.width * j] == 3){

                            if( context.barrelSprites[barrels] == null){
                                context.barrelSprites[barrels] = 
                                new Sprite(context.barrelAnimation, 37, 0); 
                            }

                            context.barrelSprites[barrels].setPosition( (i<<16)+(1<<15), 
                                (j<<16)+(1<<15), 
                                context.level.sampleHeight(i << 16, j << 16) + 20, 0); 

                            context.barrelSprites[barrels].play( "beczki", 0);

                            // partIndex cycles 0, 1, 2, 3 across the barrels in scan order.
                            context.barrelSprites[barrels].partIndex    = barrels%4; 

                            barrels += 1; 
                        }
                    }
                }

                if (barrels > 30) {
                    new Exception(" za duzo beczek"); 
                }

                context.barrelCount = barrels; 

                progress += 1; 

                // Only here does the stage count as loaded.
                loadedStage = stage;
            }
            catch(Exception e) {
                // loadedStage stays -1, so the next call retries the whole stage.
                Log.log(e, ":: map loading error");
                context.manager.setState("Menu");
                return false;
            }
        }

        // Reached by both the reused and the freshly loaded stage.
        System.gc();

        return true;
    }        

}
