/*
 * Keeps up to five resource pools in one shared instance and fills them from text descriptor files
 * on a background thread. loadPoolAsync takes the id at the front of freeIds, creates an empty
 * Hashtable for it, and starts a loader. The loader parses the descriptor, builds each image, tile
 * sheet or audio player, and stores it with putResource. The requester learns the pool id and the
 * progress only through onResourcesLoadingProgress calls. These end with 100 on success or -1 with
 * a message on failure. Callers then read the entries by that pool id with getResource and
 * getKeys.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import root.BuddyRacingMIDlet;

//manage loading and distributing resources

public final class ResourceManager {

	//pools of resources
	//initial size of pools vector
	private final static int size=5;
	//a vector for storing information about unused pools IDs
	private Vector freeIds;
	//indicates if pool N is in use or not
	private boolean[] inUse=new boolean[size];

	//storage
	private static ResourceManager instance;
	/**
	 * A slot stays null until loadPoolAsync claims its id, and every accessor treats a null slot
	 * as an invalid pool.
	 */
	private Hashtable[] pools = new Hashtable[size];

	//constructor
	private ResourceManager() {
		short i=0;
		freeIds=new Vector(size);

		// The ids 0 to 4 are queued in ascending order and later taken from the front, so the
		// first pools get ids 0, 1, 2 and so on.
		for(i=0;i<size;i++){
			inUse[i]=false;
			freeIds.addElement(new Short(i));
		}
	}

	//resource manager instance
	public static ResourceManager getInstance() {
		if(instance==null)
			instance=new ResourceManager();

		return instance;
	}

	public final void putResource(final short poolId, final String key,final Object value) {
		// putResource fails on duplicate keys as well as on null keys, null values and unknown
		// pools; a duplicate key leaves the stored value in place.
		if(poolId < 0 || poolId >= pools.length || pools[poolId] == null) throw new RuntimeException("Attempt to add resource "+key+" to empty pool with id: "+poolId+".");
		else if(key==null) throw new RuntimeException("ResourceName can't be null.");
		else if(value==null) throw new RuntimeException("Can't add null object. Resource name: "+key);
		else if(pools[poolId].containsKey(key)) throw new RuntimeException("Key "+key+" alredy exists in pool.");
		else pools[poolId].put(key,value);
   }

   //asynchronous resource loading (main creature of resman)
   public final Thread loadPoolAsync(BuddyRacingMIDlet requester,final String resourcesFileName,final short progressFrequency) {

      // The pool id is delivered only through callbacks on the requester, so a null requester
      // would leave no way to learn it or to see any failure.
      if(requester==null) throw new RuntimeException("You can't pass null as resourcesRequester! How would you know what's the id of created pool?");

      final short newPoolId;

   	try{

   		// elementAt(0) on an empty Vector throws ArrayIndexOutOfBoundsException once all five ids
   		// are taken. The catch at the end of this method turns that into a -1 report and a null
   		// return.
   		newPoolId = ((Short)freeIds.elementAt(0)).shortValue();
   		final BuddyRacingMIDlet dlet = requester;
   		Runnable resourcesLoader=new Runnable() {
   			private final ResourceManager resman=ResourceManager.this;

            //number of resources between progress notifications (-1 value means that there'll be no progress notifications)
            private short progressInterval=5;
   			private String fileName;
   			private short poolId;
   			private BuddyRacingMIDlet requester;

   			{
   				//initialize instance variables
   				this.poolId=newPoolId;
   				this.fileName=resourcesFileName;
   				this.requester=dlet;
               // The initializer overwrites the default of 5, so the interval always comes from
               // progressFrequency.
               this.progressInterval=progressFrequency;
   			}

            private Object createResource(final String resourceName, final String resourceType, final String pathToFile,final String additionalParameters) {
               // Type names are matched exactly and case-sensitively. Any other type is handed to
               // the requester's loadUnknownResource with the same arguments.
               if(resourceType.equals("IMG")) {
                  try {
                     return Image.createImage(getClass().getResourceAsStream(pathToFile));
                  } catch (final IOException io) {
                     throw new RuntimeException("IO Exception: "+io.getMessage());
                  }
               } else if(resourceType.equals("SIMPLE_SPRITE")) {
                  try {
                     int tileCount;
                     // additionalParameters must be a decimal tile count: "SIMPLE_SPRITE 8" gives
                     // 8. An empty value throws NumberFormatException, which run reports as a
                     // failed load.
                     tileCount=Integer.parseInt(additionalParameters);
                     final Image img=Image.createImage(getClass().getResourceAsStream(pathToFile));

                     return new TileSheet(img,tileCount);
                  } catch (final IOException io) {
                     throw new RuntimeException("IO Exception: "+io.getMessage());
                  }
               } else if(resourceType.equals("FONT")) {
                  try {
                     int tileCount;
                     tileCount=Integer.parseInt(additionalParameters);
                     final Image img=Image.createImage(getClass().getResourceAsStream(pathToFile));

                     return new TileSheet(img,tileCount);
                  } catch (final IOException io) {
                     throw new RuntimeException("IO Exception: "+io.getMessage());
                  }
               } else if(resourceType.equals("WAV") || resourceType.equals("AMR") || resourceType.equals("MIDI") || resourceType.equals("SP_MIDI")) {
                  final Player result;
                  final InputStream is;

                  try {

                     // MIDI goes to MusicPlayer; the other audio types are opened with their own
                     // content type.
                     if(resourceType.equals("MIDI")) return MusicPlayer.load(pathToFile);

                     is = this.getClass().getResourceAsStream(pathToFile);

                     // WAV maps to audio/x-wav and AMR maps to audio/amr. The only type left on
                     // this path, SP_MIDI, maps to audio/sp-midi.
                     result = Manager.createPlayer(is,resourceType.equals("WAV") ? "audio/x-wav" : resourceType.equals("AMR") ? "audio/amr" : "audio/sp-midi");

                     // Under MMAPI, prefetch already takes the player through the realized state,
                     // so the realize call that follows returns at once.
                     result.prefetch();
                     result.realize();

                     return result;
                  } catch (final IOException ioException) {
                     throw new RuntimeException("IO Exception: "+ioException.getMessage());
                  }catch (final MediaException mediaException) {
                     throw new RuntimeException("Media Exception: "+mediaException.getMessage());
                  }

               } else return dlet.loadUnknownResource(poolId,resourceName,resourceType,pathToFile,additionalParameters);
            }


   			public final void run() {
   				
   				TextResourceReader reader=null;

   				try{

                  // In the descriptor, blank lines and lines starting with '#' are skipped. The
                  // first remaining line is the resource count, followed by three lines per
                  // resource: the name, the type with optional parameters, and the path.
                  reader=new TextResourceReader(fileName);

   					String line;
                     while((line=reader.readLine()).equals("") || line.charAt(0)=='#');

   						short numOfResources;

   						try{
   							numOfResources=Short.parseShort(line);
   						} catch(final NumberFormatException nfe) {
   							throw new RuntimeException("Wrong file format: "+line+" is not a number.");
   						}

                        // With 10 resources and an interval of 5, progress goes out at resource 0
                        // (0%) and resource 5 (50%), then 100 after the loop. An interval of -1
                        // sends only the final report.
                        for(int resource=0;resource<numOfResources;++resource) {

   								//read resource name
   								while((line=reader.readLine()).equals("") || line.charAt(0)=='#');
   								final String resourceName=line;

   								//read resource type
   								while((line=reader.readLine()).equals("") || line.charAt(0)=='#');
   								String resourceType=line;
                           String additionalInfo="";

                           int spaceIndex;
                           // Only the first space splits the line: "SIMPLE_SPRITE 8" gives type
                           // SIMPLE_SPRITE and parameter "8". With a trailing space, as in "IMG ",
                           // nothing follows the space, so the type keeps it and falls through to
                           // loadUnknownResource.
                           if((spaceIndex=resourceType.indexOf(" "))!=-1 && spaceIndex+1<resourceType.length()) {
                              additionalInfo=resourceType.substring(spaceIndex+1);
                              resourceType=resourceType.substring(0,spaceIndex);
                           }

   								//read resource path
   								while((line=reader.readLine()).equals("") || line.charAt(0)=='#');
   								// Each resource is built and stored as soon as its path is read. A
   								// duplicate name makes putResource throw, which ends the load with
   								// a -1 report and leaves the earlier entries in the pool.
   								final String resourcePath=line;

   								//load resource
                           ResourceManager.getInstance().putResource(poolId,resourceName,createResource(resourceName,resourceType,resourcePath,additionalInfo));

                           //notify requester about progress if necessary
   								if(progressInterval!=-1 && resource%progressInterval==0)
                              requester.onResourcesLoadingProgress(poolId,(short)(100*resource/numOfResources),null);
                        }

   					//send information that all went fine..
   					releasePoolById(resman,poolId);
                  // releasePoolById only clears the inUse flag, so the stored resources stay
                  // readable after this success report.
                  requester.onResourcesLoadingProgress(poolId,(short)100,null);

   				} catch(final IOException io) {
   					//if we catch IOException there's an error while reading from file
   					requester.onResourcesLoadingProgress(poolId,(short)-1,"IOException has been thrown while reading from "+fileName+": "+io.getMessage());
				} catch(final Error e) {
					// Errors, such as running out of memory, are reported the same way as
					// exceptions instead of propagating out of run.
					requester.onResourcesLoadingProgress(poolId,(short)-1,e.toString()+": "+(e.getMessage()!=null?e.getMessage():"no message"));
				} catch(final Exception e) {
					requester.onResourcesLoadingProgress(poolId,(short)-1,e.toString()+": "+(e.getMessage()!=null?e.getMessage():"no message"));
   				} finally {
   					// The reader is closed whether the load succeeds or fails.
   					if(reader!=null) reader.close();
   				}
   			}
   		};
   		final Thread loaderThread =new Thread(resourcesLoader); //we need to hold reference to thread in some variable

   		// The id is claimed and the pool is created and flagged before start, because the loader's
   		// putResource throws on a null pool slot.
   		freeIds.removeElementAt(0);
   		//create new slot in pools array for new resources pool
   		pools[newPoolId] = new Hashtable();
   		inUse[newPoolId] = true;
			
   		loaderThread.start();
         return loaderThread;
			}catch(final ArrayIndexOutOfBoundsException e){
				// No pool was allocated, so the failure report uses -1 as the pool id.
				requester.onResourcesLoadingProgress((short)-1,(short)-1,"Maximum number of resources pools exceeded.");
			}
         return null;
		}

   public final Object getResource(final String name,final short poolId) {
   	if(poolId < 0 || poolId >= pools.length || pools[poolId] == null) throw new RuntimeException("Attempt to get resource '"+name+"' from non-existing pool ("+poolId+").");
   	else {
   		// Hashtable.get throws NullPointerException on a null key. An absent key returns null,
   		// which TextRenderer.setFont relies on to detect a missing font.
   		try { return pools[poolId].get(name); } catch(final NullPointerException npe) { throw new RuntimeException("Specified key can't be null."); }
   	}
   }

   public final Enumeration getKeys(final short poolId) {
   	if(isInvalidPool(poolId)) throw new RuntimeException("Attempt to access an empty pool with id: "+poolId+".");
   	else return pools[poolId].keys();
   }

   private boolean isInvalidPool(final short poolId) {
   	if(poolId < 0 || poolId >= pools.length || pools[poolId] == null) return true;
   	else return false;
   }

   private void releasePool(final short poolId) {
   	// Only the flag changes. The id is not put back into freeIds and the pool is not cleared, so a
   	// released slot is never reused by loadPoolAsync.
   	inUse[poolId]=false;
   }

   public static void releasePoolById(final ResourceManager rm,final short id) {
   	rm.releasePool(id);
   }
}

//END OF FILE
