/*
 * Loads a set of run-length sprite parts from one stream and gives them one shared palette. It
 * then reads animation entries from a second stream; each entry references those parts. Each entry
 * is then linked to its follow-on entry by label. After construction, entries can be looked up by
 * label or by their own index field, each lookup being a linear scan.
 */
package unnamed;

import java.io.DataInputStream;

public final class AnimationBank {
   private AnimationEntry[] entries;
   private int entryCount;
   private int partCount;
   public RleSprite[] parts;
   private AnimationBank[] banks;
   private Palette palette;

   public AnimationBank(DataInputStream partStream, DataInputStream entryStream, AnimationBank[] banks) {
      this.banks = banks;
      // With no part stream both counts stay zero and the arrays stay null, so findEntry returns
      // null and indexOf returns -1 for any argument.
      if(partStream == null) {
         this.partCount = 0;
         this.entryCount = 0;
      } else {
         try {
            this.partCount = partStream.readByte();
            this.parts = new RleSprite[this.partCount];

            for(int i = 0; i < this.partCount; ++i) {
               this.parts[i] = new RleSprite(partStream, false);
            }

            // The palette follows all parts in the stream, is read once, and the same object is
            // assigned to every part.
            this.palette = new Palette(partStream);

            for(int i = 0; i < this.partCount; ++i) {
               this.parts[i].palette = this.palette;
            }

            partStream.close();
            // The entry count is read from the second stream only after the part stream is closed;
            // each entry gets the parts array and its position i.
            this.entryCount = entryStream.readByte();
            this.entries = new AnimationEntry[this.entryCount];

            for(int i = 0; i < this.entryCount; ++i) {
               this.entries[i] = new AnimationEntry(entryStream, this.parts, i);
            }

            // link each entry to the entry whose label matches its nextLabel
            for(int i = 0; i < this.entryCount; ++i) {
               // The inner scan stops at the first match, so with duplicate labels the earliest
               // entry wins; nextIndex takes that entry's index field, not j, and stays unchanged
               // when no label matches.
               for(int j = 0; j < this.entryCount; ++j) {
                  if(this.entries[i].nextLabel.compareTo(this.entries[j].label) == 0) {
                     this.entries[i].nextIndex = this.entries[j].index;
                     break;
                  }
               }
            }

            entryStream.close();
         } catch (Exception e) {
            Log.log(e, "Animation creating error.");
         }
      }

   }

   public final AnimationEntry findEntry(String label) {
      for(int i = 0; i < this.entryCount; ++i) {
         if(this.entries[i].label.compareTo(label) == 0) {
            return this.entries[i];
         }
      }

      return null;
   }

   /**
    * Matches the entry's stored index field, which is not necessarily its array position.
    */
   public final AnimationEntry findEntry(int index) {
      for(int i = 0; i < this.entryCount; ++i) {
         if(this.entries[i].index == index) {
            return this.entries[i];
         }
      }

      return null;
   }

   /**
    * Unlike findEntry, returns the array position of the first label match.
    */
   public final int indexOf(String label) {
      for(int i = 0; i < this.entryCount; ++i) {
         if(this.entries[i].label.compareTo(label) == 0) {
            return i;
         }
      }

      return -1;
   }
}
