/*
 * Loads a looped race path from a resource of five-byte records and links the records into a graph
 * where each node has a main successor and an optional branch successor. It then fills in each
 * node's corner data. load reads the file twice, wires the next and prev links, closes the loop
 * back to the first record and marks where branches rejoin. computeAll then walks the main loop
 * and the branches, calling computeSegment on each node whose cornerSpeed is still -1. Every
 * computeSegment call reuses the same two static scratch vectors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Checkpoint {

   public Vector2 position = new Vector2();
   public Vector2 heading = new Vector2();
   public int brakeDistance;
   /**
    * Stays -1 until computeSegment runs; computeAll uses that value to tell which nodes still need
    * computing.
    */
   public int cornerSpeed;
   public boolean boostHere;
   /**
    * Slot 0 is the main-path successor; slot 1 is a branch successor or null.
    */
   public Checkpoint[] next = new Checkpoint[2];
   /**
    * prev[1] is set only on a node where a branch rejoins, and points at the branch's last node.
    */
   public Checkpoint[] prev = new Checkpoint[2];
   private static Vector2 toPrevious = new Vector2();
   private static Vector2 toNext = new Vector2();

   public Checkpoint() {
      this.cornerSpeed = -1;
      this.boostHere = false;
   }

   /**
    * Needs current.next[0]. The corner is the angle at current between the direction back to
    * previous and the direction on to next[0].
    */
   private static void computeSegment(Checkpoint current, Checkpoint previous) {
      toPrevious.copy(previous.position);
      toPrevious.subtract(current.position);
      int distance = toPrevious.length();
      toPrevious.normalize();
      toNext.copy(current.next[0].position);
      toNext.subtract(current.position);
      toNext.normalize();
      // The dot product of the two unit vectors gives the corner angle in degrees: 180 for a
      // straight run becomes FixedPoint.ONE below, and 90 becomes half of it. A previous node 40
      // length units away gives a brakeDistance of 10.
      int angleDeg = MathUtil.arcCosine(toPrevious.dot(toNext));
      current.brakeDistance = distance >> 2;
      // degrees scaled into fixed-point units
      current.cornerSpeed = angleDeg * FixedPoint.ONE / 180;
      // Without a branch, the heading bisects the corner as toNext minus toPrevious. At a fork it
      // is simply the direction of arrival from previous.
      if(current.next[1] == null) {
         current.heading.copy(toNext);
         current.heading.subtract(toPrevious);
      } else {
         current.heading.copy(toPrevious);
         current.heading.negate();
      }

      current.heading.normalize();
   }

   /**
    * The first loop follows next[0] from start.next[0] and stops at the first node already
    * computed; on a closed loop that happens after start itself is computed. The second walk
    * prefers next[1], so branch nodes skipped by the first loop are computed with their own
    * predecessor.
    */
   private static void computeAll(Checkpoint start) {
      Checkpoint previous = start;

      for(Checkpoint current = start.next[0]; current.cornerSpeed == -1; current = current.next[0]) {
         computeSegment(current, previous);
         previous = current;
      }

      Checkpoint last = start;
      Checkpoint cp = start.next[0];

      // walk the whole graph, taking the branch link where one exists
      while(cp != start) {
         if(cp.cornerSpeed == -1) {
            computeSegment(cp, last);
         }

         last = cp;
         if(cp.next[1] != null) {
            cp = last.next[1];
         } else {
            cp = last.next[0];
         }
      }

   }

   /**
    * Counts the nodes on the next[0] cycle, start included: three nodes linked in a ring give 3.
    * The byte counter wraps past 127.
    */
   public static final byte loopLength(Checkpoint start) {
      byte count = 1;
      for(Checkpoint cp = start.next[0]; cp != start; cp = cp.next[0]) {
         ++count;
      }
      return count;
   }

   /**
    * Each record holds x, y, a boost flag (1 means set), the main successor index and the branch
    * successor index. An index of -1 means no link, and indices are signed bytes.
    */
   public static Checkpoint load(String path) throws Exception {
      try {
         DataInputStream stream = new DataInputStream(Checkpoint.class.getResourceAsStream(path));
         byte count = 0;
         byte[] buffer = new byte[5];

         // first pass only counts the 5-byte records; a read may return fewer bytes than asked for
         int size = 0, read;
         while((read = stream.read(buffer)) != -1) {
            size += read;
         }
         stream.close();
         // The byte cast limits the count to 127 records, and the integer division drops any
         // trailing partial record.
         count = (byte)(size / 5);

         int[] links = new int[count * 2];
         Checkpoint[] points = new Checkpoint[count];
         // The resource is opened again because the first pass consumed the stream.
         stream = new DataInputStream(Checkpoint.class.getResourceAsStream(path));
         byte pointIndex = 0;

         while(pointIndex < count) {
            // readFully throws EOFException if fewer than five bytes remain.
            stream.readFully(buffer);
            Checkpoint newCheckpoint;
            (newCheckpoint = new Checkpoint()).position.set((buffer[0] << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1), (buffer[1] << FixedPoint.SHIFT) + (FixedPoint.ONE >> 1));
            newCheckpoint.boostHere = buffer[2] == 1;
            links[pointIndex * 2] = buffer[3];
            links[pointIndex * 2 + 1] = buffer[4];
            points[pointIndex] = newCheckpoint;
            ++pointIndex;
         }
         stream.close();

         for(byte i = 0; i < points.length; ++i) {
            if(links[i * 2] != -1) {
               points[i].next[0] = points[links[i * 2]];
               points[links[i * 2]].prev[0] = points[i];
               // prev[1] is cleared here and later set only on rejoin nodes. A node reached by
               // several links keeps the prev[0] of the last record processed.
               points[links[i * 2]].prev[1] = null;
            }

            if(links[i * 2 + 1] != -1) {
               points[i].next[1] = points[links[i * 2 + 1]];
               points[links[i * 2 + 1]].prev[0] = points[i];
               points[links[i * 2 + 1]].prev[1] = null;
            } else {
               points[i].next[1] = null;
            }
         }

         // The last record always closes the loop to record 0 and has no branch, whatever its
         // stored links say.
         points[points.length - 1].next[0] = points[0];
         points[points.length - 1].next[1] = null;
         points[0].prev[0] = points[points.length - 1];
         points[0].prev[1] = null;

         // find where each branch rejoins the main path and link it back
         Checkpoint cp = points[0].next[0];
         while(cp != points[0]) {
            if(cp.next[1] != null) {
               // The for loop advances the main path and the branch in step until both next[0]
               // links reach the same node, so it finds the merge when both sides have the same
               // number of nodes. Example: fork F with main F, A, B, M and branch F, X, Y, M stops
               // with cp at B and parent at Y, then sets M.prev[1] to Y.
               Checkpoint parent = cp.next[1];

               for(cp = cp.next[0]; cp.next[0] != parent.next[0]; parent = parent.next[0]) {
                  cp = cp.next[0];
               }

               cp.next[0].prev[1] = parent;
            }

            // After a branch, cp is the node before the merge. This step moves on unless cp is
            // already points[0], which ends the outer loop.
            if(cp != points[0]) {
               cp = cp.next[0];
            }
         }

         computeAll(points[0]);
         return points[0];
      } catch (IOException e) {
         // I/O failures are printed, then rethrown as a plain Exception.
         e.printStackTrace();
         throw new Exception("problem z plikiem checkPointow");
      }
   }
}
