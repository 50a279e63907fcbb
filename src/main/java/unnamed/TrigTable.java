/*
 * Builds whole-degree fixed-point tables for sine, cosine and tangent, plus an arctangent table.
 * All of them derive from a 91-entry quarter-wave table in which 1.0 is 1024. The tables are
 * static but are filled only by the constructor, which must build tanTable before arcTable because
 * arcTable reads tangent(). So an instance must exist before tangent or atan2 is used.
 */
package unnamed;

//trig functions

public final class TrigTable {

   public static short[] quarterSine={0,17,36,53,72,89,108,125,142,160,178,
                            196,213,230,248,265,283,299,316,334,350,366,
                            384,400,417,433,448,465,480,495,512,527,543,
                            558,572,588,602,616,631,644,658,672,685,698,
                            712,724,736,748,761,773,784,795,807,818,828,
                            838,849,859,868,877,887,896,904,912,920,928,
                            935,942,949,956,962,968,974,979,984,989,993,
                            997,1001,1005,1008,1012,1014,1017,1019,1020,
                            1022,1023,1023,1024,1024};

   public static short[] arcTable=new short[256+1];
   public static short[] sinTable;
   public static short[] cosTable;
   public static int[]  tanTable;

   //the lookup tables are built when an instance is created
   public TrigTable() {
      buildTrigTables();
      buildArcTable();
   }

   private static void buildTrigTables() {
      //create trig lookup tables

      //sin and cos table
      sinTable=new short[360];
      cosTable=new short[360];
      tanTable=new int[360];

      for(int i=0;i<360;i++) {
         int  sine=sine(i);
         int cosine=cosine(i);
         int tangent;

         // At 90 and 270 degrees the cosine is 0, so the tangent becomes sine<<10, which is
         // ±1048576.
         if(cosine==0)
            tangent=sine<<10;
         else
            tangent=(sine<<10)/cosine;

         sinTable[i]=(short)sine;
         cosTable[i]=(short)cosine;
         tanTable[i]=tangent;
      }
   }

   private static void buildArcTable() {
   //atan table
   short angle=0;
   int scaledTangent=tangent(angle);

   // Tangents are shifted right by 2, from a scale of 1024 to 256, so arcTable[i] is the angle
   // whose tangent is about i/256. At i=1 the angle rises to 1 (17>>2=4), entries 1 to 4 hold 1,
   // and i=5 moves the angle to 2 (36>>2=9).
   for(int i=0;i<=256;i++) {
      // The angle is raised once it falls behind i, so each entry holds the first degree whose
      // scaled tangent reaches i.
      if(scaledTangent<i) {
         angle++;
         scaledTangent=tangent(angle)>>2;
      }
      arcTable[i]=angle;
   }

   }

   //tangent
   public static int tangent(int angle) {
      while(angle<0) angle+=360;
      angle%=360;
      return tanTable[angle];
   }

   //my sine function
   private static int sine(int angle) {
      // Mirrors and negates the quarter wave, so sine(200) is -quarterSine[20], which is -213.
      if(angle>270)
         return -quarterSine[90-(angle-270)];
      else if(angle>180)
         return -quarterSine[angle-180];
      else if(angle>90)
         return quarterSine[90-(angle-90)];
      else
         return quarterSine[angle];
   }

   //my cosine function
   private static int cosine(int angle) {
      if(angle>270)
        return quarterSine[angle-270];
      else if(angle>180)
         return -quarterSine[90-(angle-180)];
      else if(angle>90)
         return -quarterSine[angle-90];
      else
         return quarterSine[90-angle];
   }

   //my atan2 function
   public static int atan2(int x,int y) {

      int result;

      // The smaller magnitude, shifted left by 8 and divided by the larger, gives an index from 0
      // to 256. Inputs must stay below 2^23 so that the shift cannot overflow. For example, x=10,
      // y=-10 gives arcTable[256], which is 45, and x=0, y=5 gives 270.
      if(x==0 && y==0)  result=0;

      else if(y<=0) {
         // - -
         if(x>0) {
            if(x>=-y) result=      arcTable[(-y<<8)/x];
            else      result=90-   arcTable[(x<<8)/-y];
         }
         // + -
         else {
            if(x<=y)  result=180-arcTable[(y<<8)/x];
            else      result=90+arcTable[(x<<8)/y];
         }
      }
      else {
         // - +
         if(x>=0) {
            if(x>y)   result=360-arcTable[(y<<8)/x];
            else      result=270+arcTable[(x<<8)/y];
         }
         // + +
         else {
            if(-x>=y)   result=180+arcTable[(y<<8)/-x];
            else        result=270-arcTable[(-x<<8)/y];
         }
      }
      // For x=1000, y=1 the index is 256/1000=0, so the result is 360-arcTable[0]=360, which is
      // folded to 0.
      if(result==360) result=0;
      return result;
   }

   //log2
   public static int log2(int n) {
      int e=0;
      if(n==0) return 0;
      int k=1;
      // Only exact powers of two give an exponent: log2(8) is 3, log2(6) is -1 after 32 shifts,
      // and log2(0) returns 0 early.
      while(e<32 && n!=k) {
        k<<=1;
        e++;
      } 
      if(e==32) return -1;
      return e;
   }
}
