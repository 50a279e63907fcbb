package unnamed;

//really small hashtable :
//key is a Java standard character (char type)
//value is an integer

public final class CharHashtable{

	private static int [] PRIME_SIZES=new int[]{17,37,67,131,257,521,1031,2053,4099};
	private int capacity;
	private int []values;
	private char []keys;

	public CharHashtable(final int size){
		
		int sizeIndex=0;
		
		//find prime number capacity at least 2*size
		int minCapacity=size;
		minCapacity*=2;
		
		while(sizeIndex<PRIME_SIZES.length && minCapacity>PRIME_SIZES[sizeIndex]) ++sizeIndex;
		if(sizeIndex>=PRIME_SIZES.length) throw new RuntimeException("While creating CharHashtable: Specified capacity is too big!");

		capacity=PRIME_SIZES[sizeIndex];
		
		//create tables
		keys=new char[capacity];
		values=new int[capacity];
	}

   public final void put(final char key,final int value){
		final int h1=key%capacity;
		int h,count;
		count=0;
		h=h1;

		do{
			//an empty slot holds '\u0000'
			if(keys[h]=='\u0000' || keys[h]==key){
				keys[h]=key;
				values[h]=value;
				return;
			}

			++count;
			h=h+(key%(capacity-1) + 1);
			h%=capacity;

		}while(count!=capacity);
		
		throw new RuntimeException("While inserting ("+key+", "+value+"): table is full!");
		
	}

	public final int get(final char key){
		final int h1=key%capacity;
		int h,count;
		count=0;
		h=h1;
		
		do{
			if(keys[h]==key) return values[h];

			++count;
			h=h+(key%(capacity-1) + 1);
			h%=capacity;

            if(keys[h]=='\u0000') break;

		}while(count!=capacity);

		throw new RuntimeException("While searching for "+key+": key not found!");
	}
}
