/*
 * Builds the lookup tables that a column ray-caster reads, and holds the view for one frame.
 * configure must run before setPosition. It scales distances by one eighth, sizes every
 * per-distance table to maxRange+32 entries and sizes the horizon buffer to halfWidth. setPosition
 * stores the origin and altitude. It rebuilds the frustum edges only when the wrapped angle
 * changes, and the horizon only when pitch or yaw changes.
 */
package unnamed;

public final class Camera {

	public int originX,originY,altitude;

	/**
	 * angleIndex starts at -100, which no wrapped angle (0 to 359) can equal, so the first
	 * setAngle always computes.
	 */
	public int angleIndex =-100,
		sinAngle,cosAngle,
		lastPitch =-100,lastYaw =-100,
		startX,startY,endX,endY,
		stepX,stepY,
		fieldOfView,
		nearDistance, /* Distance of the first render step */
		maxRange, /* The maximum range to render out to */
		rangeScales[],rangeCount; 

	public int fogColors[],fogFactors[];

	public int distanceTable[], /* Height scale per distance */
		deltaTable[],
		horizonBuffer[];

	public byte brightnessTable[],bandTable[];
	public int horizonOffset,heightOffset;
	private int viewWidth,horizon,halfWidth;


	public final void configure(int width, int horizon, int fieldOfView, int verticalFieldOfView, int horizonOffset, int nearDistance, int rangeScales[], int depth, int bandCount) {

		viewWidth =width;
		halfWidth =viewWidth >>1;
		this.horizon =horizon;
		this.fieldOfView =fieldOfView;

		// (v*32)>>8 scales distances by one eighth, so a nearDistance of 800 gives 100. The same
		// scaling is applied to rangeScales in place.
		this.nearDistance =(nearDistance *32) >>8;

		this.rangeScales =rangeScales;
		this.rangeCount =rangeScales.length;

		for(int i=0;i<rangeCount;i++)
			rangeScales[i] =(rangeScales[i] *32) >>8;

		maxRange =rangeScales[rangeCount -1];

		this.horizonOffset =horizonOffset;

		distanceTable =new int[maxRange +32];

		int t =TrigTable.tangent(verticalFieldOfView >>1);

		// Both table loops start at 1 so the i in the divisor is never zero; entry 0 stays 0.
		for(int i=1; i< distanceTable.length; i++)
			distanceTable[i] =((horizon <<19)/(t *i))*(depth >>32) >>10;

		deltaTable =new int[maxRange +32];
		int s =TrigTable.tangent(fieldOfView >>1);

		for(int i=1; i< deltaTable.length; i++)
			deltaTable[i] =(viewWidth <<17)/(s *i);

		brightnessTable =new byte[maxRange +32];

		int w =0;
		int d =(127 <<8) /brightnessTable.length;

		for(int i=0; i< brightnessTable.length; i++) {
			brightnessTable[i] =(byte)(w >>8);

			if (brightnessTable[i] <0)
				brightnessTable[i] =127;

			w +=d;
		}

		bandTable =new byte[maxRange +32];
		// maxRange 100 and bandCount 4 give d = 20, so distances 0-19 map to band 0 and 60 upward
		// clamp to band 3. d is zero if maxRange is below bandCount+1.
		d =maxRange /(bandCount +1);

		for(int i=0; i< bandTable.length; i++) {
			bandTable[i] =(byte)(i/d);
			if (bandTable[i] >=bandCount)
				bandTable[i] =(byte)(bandCount -1);
		}

		horizonBuffer =new int[halfWidth];
	}


	public final void setColorTables(int fogColors[], int fogFactors[]) {
		this.fogColors =fogColors;
		this.fogFactors =fogFactors;
	}


	// Set the frustum
	public final void setPosition(int x, int y, int height, int angle, int cameraPitch, int cameraYaw) {

		originX =x;
		originY =y;
		altitude =height;

		setAngle(angle);
		computeHorizon(cameraPitch,cameraYaw);

		heightOffset =(-altitude *distanceTable[maxRange -1]) >>16;
	}


	private void setAngle(int angle) {
		// Java's % keeps the sign, so -30 stays -30 and the next line lifts it to 330.
		int degrees =angle %360;

		if (degrees <0) degrees +=360;

		if (angleIndex ==degrees) return;
		angleIndex =degrees;

		sinAngle =TrigTable.sinTable[angleIndex];
		cosAngle =TrigTable.cosTable[angleIndex];

		int s =TrigTable.tangent(fieldOfView >>1);

		// The edge vectors are the facing direction plus and minus tan(fov/2) times its
		// perpendicular, doubled by <<6>>5, with Y negated.
		startX =(cosAngle -((sinAngle *s) >>10)) <<6 >>5;
		startY =-((sinAngle +((cosAngle *s) >>10)) <<6 >>5);

		endX =(cosAngle +((sinAngle *s) >>10)) <<6 >>5;
		endY =-((sinAngle -((cosAngle *s) >>10)) <<6 >>5);

		stepX =(endX-startX) /(viewWidth>>1);
		stepY =(endY-startY) /(viewWidth>>1);
	}


	private void computeHorizon(int pitch, int yaw) {
		if (horizonBuffer !=null && pitch ==lastPitch && yaw ==lastYaw)
			return;

		lastPitch =pitch;
		lastYaw =yaw;

		// Column halfWidth-1 gets halfWidth*tan(yaw)/4, and each column to its left drops by twice
		// that over halfWidth. Pitch adds horizon*pitch/100 to every column. Both are in 8.8 until
		// the >>8.
		int deltaHorizon =(halfWidth * TrigTable.tangent(yaw)) >>2;
		int dx =-((deltaHorizon*2)/halfWidth);

		int pitchOffset =(horizon * pitch <<8) /100;

		for(int i =halfWidth -1; i >=0; i--) {
			horizonBuffer[i] =((deltaHorizon +pitchOffset) >>8) +horizonOffset;
			deltaHorizon +=dx;
		}	
	}

}
