/*
 * Simulates a race between the player and five computer-driven cars and persists the game's
 * records. The player's values live in state[] and each car's in an 8-int record of slots[], and
 * both use the SLOT_ indices. The constructor loads the static checkpoint and curve data.
 * setCheckpoint then loads the track profile, and only after that can reset run, since it sizes
 * the track from trackProfile. Each frame, advance moves the player, updateCars steers and moves
 * the cars and recounts rank, and resolveCollisions separates overlapping cars unless qualifying.
 * saveRecords and loadRecords keep settings, 60 record times and names, and the player's name as
 * one record-store record.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RaceEngine  {

	/**
	 * Indices into state[] for the player and into each car's record in slots[]; a car's value is
	 * slots[car * CARSLOT_SIZE + index].
	 */
	static final int SLOT_DIST = 0;
	static final int SLOT_SPEED = 1;
	static final int SLOT_LATERAL = 2;
	static final int SLOT_LAPTIME = 3;
	static final int SLOT_CURVE_PUSH = 4;
	static final int SLOT_GEAR = 5;
	static final int SLOT_ROW = 6;
	static final int SLOT_FOLLOW_MODE = 7;
	static final int CARSLOT_SIZE = 8; 

	private static final byte[] sineTable = { 0, 22, 43, 63, 81, 97, 109, 119, 125, 127,
										   	     		   125, 119, 109, 97, 81, 63, 43, 22, 0, -22, -43, -63, -81, -97,
										  -109,-119, -125, -127, -125, -119, -109, -97, -81, -63, -43, -22 };
	
	/**
	 * The player's values, indexed by the SLOT_ constants and zeroed by reset.
	 */
	private int state[] = new int[8];
	/**
	 * Car records of CARSLOT_SIZE ints each; the loops here use the first five records, ints 0 to
	 * 39.
	 */
	private int[] slots = new int[200];
	private int slotOffset = 0;
	/**
	 * Set by reset to trackProfile.length * 128, so each profile entry covers 128 distance units.
	 */
	int trackLength;
	/**
	 * advance sets this to 1 and updateCars adds one for each car whose raw distance is greater
	 * than the player's.
	 */
	public int rank = 6;
	/**
	 * -1 means car distances in updateCars are measured from the player; otherwise they are
	 * measured from the car with this index.
	 */
	public int targetIndex = -1;
	private int leftDist = 0;
	private int rightDist = 0;
	public boolean offRoad = false;
	boolean started = false;
	public boolean qualifying = false;
	private long startTime;
	/**
	 * Per-car clock bases, handled like startTime is for the player.
	 */
	private long[] startTimes = new long[5];
	/**
	 * Each car's time, in tenths of its lap-time milliseconds, written once when it passes
	 * lapCount laps; finishOrder holds the 0-based order of those events.
	 */
	public int[] finishTimes = new int[5];
	public int[] finishOrder = new int[5];
	private int finishCount = 0;
	boolean aiActive = false;
	public  static short[] checkpoints;

	public static byte[] curveOffsets;

	private static Random random = new Random();
	/**
	 * Set by reset: [0] acceleration step, [1] braking step, [2] turn rate used by
	 * applyLateralForce, [3] maximum speed.
	 */
	private int[] speedParams = new int[4];

	/**
	 * These three settings are saved as header bytes 2 to 4 by saveRecords.
	 */
	public static byte soundOff = 0x0;
	public static byte difficulty = 0x1;
	public static byte modeB = 0x2;

	private short[] trackProfile;
	/**
	 * Lateral clamp for the player, set to 672 by the constructor and shared by all instances.
	 */
	private static int trackLimit;
	int segment;
	int checkpoint;
	int checkpointCount;
	/**
	 * Accumulates turning and curve forces; turnLeft, turnRight, applyLateralForce and updateCars
	 * change it, and nothing here reads it.
	 */
	int  distance = 0;

	public static byte lapCount = 3;
	public static byte tracksUnlocked = 0x1;

	public static byte trackId = 1;

	public static byte cupTrack = 0x1;
	
	public static byte playerPlace = 1;
	
	/**
	 * The first 30 and last 30 entries are filled with different default ranges by
	 * initDefaultRecords.
	 */
	public static int[] recordTimes = new int[60];
	public static String[] recordNames = new String[60];
	public static String playerName = "";
	public static String cheatName = "Cheatr";

	
	public void advance(int delta) {
			// decelerate only acts once the race has started.
			if (offRoad && state[SLOT_SPEED] > (speedParams[3] >> 1)) {
				decelerate();
			}

			state[SLOT_DIST] += state[SLOT_SPEED];
			// A negative delta pushes the clock base forward by |delta|, so that time is left out
			// of the lap time.
			if (delta < 0)	startTime += Math.abs(delta);
			// While the player is still behind the start line, the clock keeps restarting, so lap
			// time counts from crossing distance 0.
			if (state[SLOT_DIST] < 0) startTime = System.currentTimeMillis();
			state[SLOT_LAPTIME] = (int)(System.currentTimeMillis() - startTime);
			// The clamp comes after the move, so an overshoot from accelerate, such as 125, moves
			// the car one frame before it drops back to 124.
			if (state[SLOT_SPEED] > speedParams[3]) {
				state[SLOT_SPEED] = speedParams[3];
			}

			// update car slots
			rank = 1;
			// rank must be reset to 1 before this call, because updateCars only increments it.
			updateCars(delta);
			if (!qualifying) resolveCollisions();
	}

	/**
	 * Moves the gear one step toward 3 on each call; for example 5 becomes 4 and 1 becomes 2.
	 * turnLeft and turnRight push it between 1 and 5.
	 */
	public void settleGear() {
		if (state[SLOT_GEAR] <3) state[SLOT_GEAR]++;
		if (state[SLOT_GEAR] >3) state[SLOT_GEAR]--;		
	}

	
	/**
	 * Setting trackLimit here affects every instance, because the field is static.
	 */
	public RaceEngine() {
		trackLimit = 	672;
		loadAssets();
	}

	public void reset() {
		// fill in proper starting values
		for (int i=0; i<state.length; i++)	state[i] = 0;
		// In qualifying the player always starts first.
		rank = playerPlace;
		if (qualifying) rank = 1;
		speedParams[0] = 3; // accel +
		speedParams[3] = 124;// max speed
		speedParams[1] = 6; // decel -
		speedParams[2] = 70;// turn speed break
		// Odd ranks start on the left at lateral -240 and even ranks on the right at +240.
		int left = (rank%2)==1 ? -1 : 1;
		state[SLOT_GEAR] = 3;
		// The grid is 256 units per place behind distance 0; rank 2 puts the player at -512.
		state[SLOT_DIST] = -256 * rank;
		state[SLOT_LATERAL] = left * 240;
		startTime = System.currentTimeMillis();

		for (int i=0; i<5; i++) {
			// position slots
			int startingPos =  -(i << 8) - 256; // start position
			// Shifting the car with the player's place back opens room; with rank 2, car 1 moves
			// from -512 to -768 and sits beside car 2, with opposite laterals.
			if (i+1 == rank) startingPos -= 256; // gap for player
			slots[i * CARSLOT_SIZE + SLOT_DIST] = startingPos;
			slots[i * CARSLOT_SIZE + SLOT_SPEED] = 0;
			slots[i * CARSLOT_SIZE + SLOT_LAPTIME] = 0;
			slots[i * CARSLOT_SIZE + SLOT_FOLLOW_MODE] = 0;

			finishTimes[i] = 0;
			finishOrder[i] = 0;
			startTimes[i] = System.currentTimeMillis();
			finishCount=0;

			// position laterals
			int laterals = -300; // starting lateral
	        // Even-indexed cars start at lateral -300 and odd ones at +300.
	        if ((i & 0x1) == 1) laterals = -laterals;
			slots[i * CARSLOT_SIZE + SLOT_LATERAL] = laterals;
		}
		// Throws if no track has been loaded yet, so setCheckpoint must run first.
		trackLength = (trackProfile.length << 7);
		targetIndex = -1;
        started = false;
	}
	
	/**
	 * Records the checkpoint index and position, derives its 128-unit segment, and reloads the
	 * track, which rerolls its random runs. updateCars reads checkpoints[checkpointIndex + 1], so
	 * that entry must exist.
	 */
	public void setCheckpoint(int checkpointIndex) {
		checkpointCount = checkpointIndex;
		checkpoint = checkpoints[checkpointIndex];
		segment = checkpoint >>7;
		loadTrack(trackId);
	}

	public int getState(byte slot) {
		return state[slot];
	}

	public int getProfile(int slot) {
		return trackProfile[slot];
	}

	public int getTrackPosition() {
		// Java's % keeps the sign, so a negative result is shifted up; with trackLength 12800, a
		// distance of -300 gives 12500.
		int ret = state[SLOT_DIST] % trackLength;
		if (ret < 0 ) ret += trackLength;
		return ret;
	}
	
	public int getSlotTrackPos(int slot) {
		int ret = getSlot(slot, SLOT_DIST) % trackLength;
		if (ret < 0 ) ret += trackLength;
		return ret;
	}
	
	public int getRelativeIndex(int checkpoint) {
		// Counts back from segment by the whole 128-unit steps between the checkpoint and the
		// player; for segment 10, checkpoint 1280 and position 1000, (280 >> 7) = 2 gives 8. The
		// result can be negative.
		return (segment-((checkpoints[checkpoint] - getTrackPosition()) >>7)) % trackProfile.length;
	}

	public int getRelIndexFor(int checkpoint, int slot) {
		return (segment-((checkpoints[checkpoint] - getSlotTrackPos(slot)) >>7)) % trackProfile.length;
	}
	
	
	/**
	 * Forward distance from the player to the car, in [0, trackLength); a car 100 units behind on
	 * a 12800 track gives 12700.
	 */
	public int getDistanceAhead(int slot) {
		int ahead = getSlotTrackPos(slot) -
			getTrackPosition();
		if (ahead < 0) ahead += trackLength;
		return ahead;
	}


	/**
	 * Reads slot targetIndex, so it needs targetIndex to name a car; updateCars calls it only in
	 * that case.
	 */
	public int getDistanceToTarget(int slot) {
		int ahead = getSlotTrackPos(slot) -
		getSlotTrackPos(targetIndex);
		if (ahead < 0) ahead += trackLength;
		return ahead;
	}
	
	public int getLateralPos(int slot) {
		return getSlot(slot, SLOT_LATERAL);
	}
	
	public int getSlot(int slot, int index) {
		return slots[slot * CARSLOT_SIZE + index];
	}


	public void accelerate() {
		// Acceleration only happens once the shared game data's race has started; off road,
		// speed above half the maximum is bled off instead.
		if (RaceScreen.gameData.started) {
			if (offRoad) {
					if (state[SLOT_SPEED] > (speedParams[3] >> 1) ) {
						decelerate();
					} else {
						// Off road below half speed, the car gains half the acceleration step, 1
						// with the values from reset.
						state[SLOT_SPEED] += speedParams[0]>>1;
					}
			} else {
				settleGear();
				// The step can overshoot the limit, for example 122 + 3 = 125; advance clamps it
				// back.
				state[SLOT_SPEED] = (state[SLOT_SPEED] < speedParams[3]) ?
					state[SLOT_SPEED]+speedParams[0] :speedParams[3];
			}
			
		}
	}
	
	public void decelerate() {
		if (started) {
			state[SLOT_SPEED] = (state[SLOT_SPEED] > 0) ? state[SLOT_SPEED]-speedParams[1] : 0;			
		}
	}

	public void turnLeft() {
		// The gear changes only after the start, but the car can still move sideways before it.
		if (started) state[SLOT_GEAR]--;
		if (state[SLOT_GEAR]<1)	state[SLOT_GEAR] =1;
		// Steering needs movement. Each call moves the car by half the maximum speed, 62, and
		// clamps it to the edge; -640 becomes -702 and is then clamped to -672.
		if ((state[SLOT_LATERAL] > -trackLimit) && (state[SLOT_SPEED] != 0)) {
			distance += state[SLOT_SPEED] + state[SLOT_CURVE_PUSH];
			state[SLOT_LATERAL] -= speedParams[3] >> 1;
			if (state[SLOT_LATERAL] < -trackLimit)  state[SLOT_LATERAL] = -trackLimit;
		}
	}

	public void turnRight() {
		if (started) state[SLOT_GEAR]++;
		if (state[SLOT_GEAR]>5)	state[SLOT_GEAR] =5;
		if ((state[SLOT_LATERAL] < trackLimit )&& (state[SLOT_SPEED] != 0)) {
			distance -= state[SLOT_SPEED] + state[SLOT_CURVE_PUSH];
			state[SLOT_LATERAL] += speedParams[3] >> 1;
			if (state[SLOT_LATERAL] > trackLimit) state[SLOT_LATERAL] = trackLimit;
		}
	}

	
	public void applyLateralForce(int push) {
		// The stored push is added to or subtracted from distance on every later turnLeft and
		// turnRight call.
		state[SLOT_CURVE_PUSH] = push;
		// Within the edge the car moves by speedParams[2]*push/64, e.g. 70*32 >> 6 = 35; outside
		// it the force goes into distance instead.
		if (Math.abs(state[SLOT_LATERAL]) <= trackLimit )
			state[SLOT_LATERAL] -= speedParams[2] * push >> 6;
		else
			distance += push;
		// The shift can cross the edge, so the lateral is clamped back into [-trackLimit,
		// trackLimit].
		if (state[SLOT_LATERAL] > trackLimit) 
			state[SLOT_LATERAL] = trackLimit;
		else if (state[SLOT_LATERAL] < -trackLimit) 
			state[SLOT_LATERAL] = -trackLimit;
	}

	public static int randomInRange(int min, int max) {
		// nextInt() % span lies in (-span, span), and abs maps it to [0, span - 1]; with (0, 100)
		// the result is one of 101 values from 0 to 100.
		return (Math.abs(random.nextInt() % (1+max-min)) + min);
	}
	
	public int scaleBySine(int val, int sval) {
		// Multiplies the table entry by sval and drops 7 bits, which divides by 128.
		return sine(val) * sval >> 7;
	}
		
	public int cosineScaled(int val, int sval) {
		// Reading 9 entries further on, a quarter of the 36-entry table, gives the paired value.
		return (sine(val + 9)) * sval >> 7;
	}

	public int sine(int val) {
		// Indexes the 36-entry table modulo 36, so 40 reads the same entry as 4.
		return sineTable[val%36];
	}
	
	
 

	public void loadTrack(int track) {
		try {
			byte[] data = ResourceLoader.readFile(track + ".trk");

				// replace each CR LF terminated line by a length-prefixed entry
				int offset = 0;
				int hits = 0;
				// Each line ending in CR is shifted right 2 bytes over its CR LF and its length
				// plus 2 goes in its first byte; "12\r\n" becomes an entry of 4 bytes with the
				// digits at 2 and 3. A final line without CR is not counted, and the length must
				// fit in a byte.
				for (int i=0; i< data.length; i++) {
									if (data[i] == 13) {
											System.arraycopy(data,offset,data,offset+2, i - offset);
											data[offset] = (byte)(i - offset +2);
											// Skips the LF that follows the CR.
											i++;
											offset = i+1;
											hits++;
									}
				}
				offset = 0;
				int next = 0;
				int size = 0;
				int runLength = 0;
				int filled =0;

				int r1 = 0;
				int r2 = 0;
				
				// Entries come in pairs of run length and value; this pass only adds up the run
				// lengths to size the profile, and if hits is odd the last entry is skipped.
				for (int i=0; i<hits; i+=2) {
					offset += next;
					next = data[offset];
					String value = new String(data, offset+2, next-2);
					size += Integer.parseInt(value);
					offset += next;
					next = data[offset];					
				}

				// With no lines the profile becomes empty and trackLength 0.
				trackProfile = new short[size];
				
				offset = 0;
				next = 0;
				for (int i=0; i<hits; i+=2) {
						offset += next;
						next = data[offset];
						String value = new String(data, offset+2, next-2);
						runLength = Integer.parseInt(value);
						offset += next;
						next = data[offset];
						// next entry is profile entry, unless it is a random definition
						// Either a raw value, or R<first>|<second> picking the first one with 75% chance
						boolean randomProfile = false;
						int fixedValue = 0;
						// An entry starting with a digit, '0' to '9' with ':' as the bound after
						// '9', is a plain number.
						if (data[offset+2] >= '0' && data[offset+2] < ':')  {
							value = new String(data, offset+2, next-2);
							fixedValue = Integer.parseInt(value);
						} else if (data[offset+2] == 'R')  {
							randomProfile = true;
							// bar counts from the 'R', so for "R12|34" it is 3: the first number
							// is 2 chars from offset+3, the second starts after the '|' and is
							// next-3-bar = 8-3-3 = 2 chars long.
							int bar = new String(data, offset+2, next-2).indexOf("|");
							String left = new String(data, offset+3, bar -1);
							r1 = Integer.parseInt(left);
							left = new String(data, offset+3+bar, next-3-bar);
							r2 = Integer.parseInt(left);
						}
						
						// A random run chooses separately for each entry; randomInRange(0, 100) <
						// 75 holds for 75 of its 101 values.
						if (randomProfile) {
							for (int j=0; j<runLength; j++) {
									if (randomInRange(0, 100) < 75) {
										trackProfile[filled+j] = (short)r1;
									} else {
										trackProfile[filled+j] = (short)r2;										
									}
							}
						} else {
							for (int j=0; j<runLength; j++) trackProfile[filled+j] = (short)fixedValue;
						}
						filled +=runLength;
					}

		} catch (Exception e)  {
		}
	}
	
	
	/**
	 * Quicksorts rows lo0 to hi0, both inclusive, by column 0. It swaps columns 0 and 1 together,
	 * so every row needs at least two columns, and any further columns stay where they were.
	 */
	public static void sortByFirst(int a[][], int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;
		int mid;
				/* Arbitrarily establishing partition element as the midpoint of
	         * the array.
		     */
				mid = a[ ( lo0 + hi0 ) / 2 ][0];
				// loop through the array until indices cross
				do {
							/* find the first element that is greater than or equal to
	             * the partition element starting from the left Index.
		         */
							while( a[lo][0] < mid ) lo++;
					
							/* find an element that is smaller than or equal to
	             * the partition element starting from the right Index.
		         */
							while( a[hi][0] > mid ) hi--;
					
							if( lo <= hi ) { // if the indexes have not crossed, swap 
									int t = a[lo][0]; a[lo][0] = a[hi][0]; a[hi][0] = t; 	
									int t2 = a[lo][1]; a[lo++][1] = a[hi][1]; a[hi--][1] = t2; 	
							}	
				} while( lo <= hi );
				// If the right index has not reached the left side of array must now sort the left partition.
				if(lo0 < hi )	  sortByFirst( a, lo0, hi );
				// Recursion covers the two partitions left once the indices cross.
				if(lo < hi0 )   sortByFirst( a, lo, hi0 );
	}

	
	public static void saveRecords() {
		// Layout: 5 header bytes, 60 big-endian 4-byte times, 60 names in 6-byte fields, then the
		// player's name; 605 bytes plus the name.
		byte[] settings = new byte[recordTimes.length * (4+6) + 5 + playerName.length()];
		settings[0] = cupTrack;
		settings[1] = tracksUnlocked;
		settings[2] = soundOff;
		settings[3] = difficulty;
		settings[4] = modeB;

		for (int i=0; i<recordTimes.length; i++) {
			int idx = 5 + i*4;
			settings[idx++] =  (byte)(0xFF & (recordTimes[i] >> 24));
			settings[idx++] =  (byte)(0xFF & (recordTimes[i] >> 16));
			settings[idx++] =  (byte)(0xFF & (recordTimes[i] >> 8));
			settings[idx++] =  (byte)(0xFF & recordTimes[i]);
		}
		for (int i=0; i<recordNames.length; i++) {
			int idx = 5 + recordTimes.length * 4 +(i * 6);
			// A name longer than 6 characters would run into the next field, so names must be at
			// most 6. Each character keeps only its low 8 bits, and shorter names leave zero bytes
			// that loadRecords treats as the end.
			for (int n = 0; n<recordNames[i].length(); n++) settings[idx+n] = (byte)(0xFF & recordNames[i].charAt(n));
		}
			
		int idx = recordTimes.length * (4+6) + 5;
		for (int i=0; i< playerName.length(); i++) settings[idx+i] = (byte)(0xFF & playerName.charAt(i));
		// Always written as record 1, which loadRecords reads back.
		writeRecord( 1, settings );
	}
	
	public static void loadRecords() {
		byte[] data = readRecord(1);
		int pos = recordTimes.length * (4+6) + 5;
		// Anything shorter than the fixed 605 bytes falls back to defaults; every byte past them
		// is the player's name.
		if (data == null || data.length < pos) {
			initDefaultRecords();
		} else {
			cupTrack = data[0];
			tracksUnlocked = data[1];
			soundOff = data[2];
			difficulty = data[3];
			modeB = data[4];
				for (int i=0; i<recordTimes.length; i++) {
					int dbase = 5+ i*4;
					// & 0xFF stops sign extension of each byte, so for example bytes 0, 0, 0x4C,
					// 0x2C rebuild 19500.
					recordTimes[i] = (data[dbase] & 0xFF) << 24;
					recordTimes[i] |= (data[dbase+1] & 0xFF) << 16;
					recordTimes[i] |= (data[dbase+2] & 0xFF) << 8;
					recordTimes[i] |= (data[dbase+3] & 0xFF);
				}
				for (int i=0; i<recordNames.length; i++) {
					int dbase = 5+ recordTimes.length*4+(i*6);
					recordNames[i] = "";
					for (int n = 0; n <6; n++) {
						// A zero byte ends a name early; otherwise names are read to their full 6
						// bytes.
						if (data[dbase+n] == 0) break;
						recordNames[i] += (char)(data[dbase+n] & 0xFF);
					}
				}
				playerName = "";
				for (int i=pos; i< data.length; i++) {
					playerName += (char)(data[i] & 0xFF);
				}
			}
					
	}

	public static void initDefaultRecords() {
		String[] names = {"Ace", "Blaze", "Comet", "Dash", "Echo", "Flash", "Ghost",
											"Hawk", "Jet", "Nova", "Rex", "Storm", "Zed"}; 
			// Record times cycle through five steps: entries 0 to 29 range over 19500 to 25500 and
			// entries 30 to 59 over 57000 to 69000. Names are drawn from the 13 listed. The
			// settings bytes are left as they are.
			for (int t=0; t< 30; t++) {
					recordTimes[t] = 18000 + ((t%5)+1)*1500;
					recordTimes[t+30] = 54000 + ((t%5)+1)*3000;
					recordNames[t] = names[randomInRange(0, 12)];
					recordNames[t+30] = names[randomInRange(0, 12)];
			}
			playerName = "";
	}
		
	public static byte[] readRecord(int slot) {
			byte[] data = null;
			try {
				// false means a store that does not exist is not created, which raises
				// RecordStoreException and leads to null.
				RecordStore db = RecordStore.openRecordStore("r2k5", false);						
				data = db.getRecord(slot);
				db.closeRecordStore();

			} catch (RecordStoreException e) {
					return null;
			}
			return data;
	}
	
 	public static boolean writeRecord(int slot, byte[] data) {
	  // Adds the record only when the store is empty or holds exactly slot - 1 records, so the new
	  // record id equals slot. Otherwise it deletes the whole store and retries, at most 3 times.
	  // For slot 1 with an older record present, the second attempt finds an empty store.
	  int attempts =3;
	  while (attempts != 0) {
			try {
				RecordStore db = RecordStore.openRecordStore("r2k5", true);						
				if (db.getNumRecords() == 0 || db.getNumRecords() == slot-1) { 
						db.addRecord(data,  0, data.length);
						db.closeRecordStore();
						attempts = 0;
				} else {
						db.closeRecordStore();
						RecordStore.deleteRecordStore("r2k5");
						attempts--;
				}
			} catch (RecordStoreException e) {
					return false;
			}
	 }
		return true;
	}

 	/**
 	 * Each call handles the five cars in turn: clock, steering and speed when aiActive is true,
 	 * movement, finish check, rank count and checkpoint row. Reads of earlier cars, such as the
 	 * car ahead's distance and lateral, see values already updated in this call.
 	 */
 	private void updateCars(int elapsed) {
 	    int count = 0;
 	    // Until car 0 has passed distance 2000, every car on a straight accelerates by 3.
 	    if (slots[0] > 2000) count = 1;
 	    for (int i=0; i<5; i++) {
 	    	int rawTrackSeg = 0;
 	    	slotOffset = i * CARSLOT_SIZE;
 	    int base = slotOffset;
 	    // One draw per car per frame: its low bit adds 0 or 1 to speed, and a value over 30 allows
 	    // lateral movement, which happens for 70 of the 101 values.
 	    int preAccDeAcc = randomInRange(0, 100);
 	    // update lap time
			if (elapsed <0 ) startTimes[i] +=Math.abs(elapsed);
			if (slots[base+SLOT_DIST] < 0) startTimes[i] = System.currentTimeMillis();
			slots[base+SLOT_LAPTIME] = (int)(System.currentTimeMillis() - startTimes[i]);

 	    
	    if (aiActive) {
	    	// automatic vehicle control 
			// read the track profile entry under this car
			int rawSeg = getProfile(getSlotTrackPos(i)>> 7);
	 	  rawTrackSeg = 0;
		    	int nextTurn = slots[base+SLOT_DIST];
			int yOffset = 0;
			if ((rawSeg & 0x80) != 0) {
					rawTrackSeg = (rawSeg & 0x30) >> 4;
				yOffset = (rawSeg & 0x40) >>6;
			}

		    // apply turning system here
			// the profile entry carries turn strength and turn direction bits
			if (rawTrackSeg > 0) {
				int max = 0;
				// In a curve the car slows by 1 a frame above max and otherwise gains delta. With
				// difficulty 1 and strength 2, max is 110 and delta 2; with difficulty 2, max is
				// 115 and delta 3.
				int delta = 1 + difficulty;
				switch (difficulty) {
					case 0: max = 120 - rawTrackSeg * 10; break;	
					case 1: max = 130 - rawTrackSeg * 10; break;	
					case 2: max = 125 - rawTrackSeg * 5; delta = 3; break;	
				}
				if (slots[base+SLOT_SPEED] > max) slots[base+SLOT_SPEED]--;	else slots[base+SLOT_SPEED]+=delta;															
				// and a lateral direction
				if (yOffset == 0) {
						// Side 0 moves the car 8 units toward -400 each frame, side 1 toward +400.
						if (slots[base+SLOT_LATERAL] > -400) slots[base+SLOT_LATERAL] -= 8;
						if (targetIndex == i) distance += 128;
				}	else if (yOffset == 1) {
						if (slots[base+SLOT_LATERAL] < 400) slots[base+SLOT_LATERAL] += 8;
						if (targetIndex == i) distance -= 128;
				}
			} else {
		    // On a straight, a speedUpThreshold of 0 in every branch means preAccDeAcc >=
		    // speedUpThreshold always holds and the chosen factor is applied.
		    int speedUpThreshold = 0;
		    int speedFactor = 2;
		    if (count == 0) {
		    	speedFactor = 3;
		    	speedUpThreshold = 0;
		    } else if (i == 0) {
			// Determine dynamic behaviour based on player position
		    	int ownLap = nextTurn - state[SLOT_DIST];
		    	if (ownLap > 5000 && slots[base+SLOT_SPEED] > 80) {
		    		speedFactor = -1; // brake hard
		    	} else {
		    		speedFactor = 3;
		    	}
		    } else {
		    	speedUpThreshold = 0;
			// Cars 1 to 4 follow the car with the next lower index, and demand is the gap to it.
			int lbase = base -CARSLOT_SIZE;
			int demand = slots[lbase+SLOT_DIST] - nextTurn;
			switch (slots[base+SLOT_FOLLOW_MODE]) {
				// Mode 0 chases until the gap falls to 1000 or less, then brakes and switches to
				// mode 1. Mode 1 brakes by 5 under 500 and by 3 under 1500, and returns to mode 0
				// at 1500 or more. The gap between 1000 and 1500 keeps the modes from flipping
				// every frame.
				case 0: // closing in on the car ahead
					 if (demand > 1000) {
						 speedFactor = 2 + (preAccDeAcc & 0x1);
						 speedUpThreshold = 0;
					 } else {
						 speedFactor = -1;
						 speedUpThreshold = 0;
						  slots[base+SLOT_FOLLOW_MODE] = 1;					
					 }
				break;
				case 1: // keeping distance to the car ahead
					 if (demand < 1500) {
					 	  if (demand < 500) {
							  speedFactor = -5;
							  speedUpThreshold = 0;
					 	  } else {
							  speedFactor = -3;
							  speedUpThreshold = 0;
					 	  }
					 } else {
							 speedFactor = 3;
							 speedUpThreshold = 0;
					 	  slots[base+SLOT_FOLLOW_MODE] = 0;						 
					 }
				break;
				case 2:
				break;
			}

		    }
		    
			if (preAccDeAcc >= speedUpThreshold) {					
			// Speed-ups are capped at 124, and braking applies only above speed 60, so a straight
			// never slows a car below about 60.
			if (speedFactor > 0) {
				slots[base+SLOT_SPEED]+=speedFactor;					
				if (slots[base+SLOT_SPEED] > 124) slots[base+SLOT_SPEED] = 124;
			} else if ((speedFactor < 0) & (slots[base+SLOT_SPEED] > 60)) {
				slots[base+SLOT_SPEED]+=speedFactor;															
			}
		}
		
		// now lateral movement
		if (preAccDeAcc > 30) {
	    		int laneTarget=0;
	    		int shiftRate=0;
	    		int current = slots[base+SLOT_LATERAL];
	    		// Car 0 drifts toward the centre line, and the others toward the side opposite the
	    		// car ahead.
	    		if (i==0) {
	    			laneTarget = 0;
	    			shiftRate = 12;
	    		} else {
	    			laneTarget = -250;
	    			// The car ahead's lateral is at slotOffset - CARSLOT_SIZE. If it is negative
	    			// the target is +250, otherwise -250; a car at -300 aiming for 250 moves to
	    			// -286.
	    			if (slots[slotOffset+SLOT_LATERAL-CARSLOT_SIZE] < 0) laneTarget = 250;
	    			shiftRate  = 14;
	    		}
	    		int result = current;
	    		if (current < laneTarget){
					result = current+shiftRate;
					if (result > laneTarget) result = laneTarget;
						else if (result > 550) result = 550;
	    		} else {
	    			result = current-shiftRate;
	    			if (result < laneTarget) result = laneTarget;
	    			if (result < -550) result = -550;
	    		}
	    		slots[base+SLOT_LATERAL] = result;
	    }

		// While a car is targeted, its side of centre adds 128 to or subtracts 128 from distance
		// every frame.
		if (targetIndex == i) {
			if (slots[base+SLOT_LATERAL] < -4) distance -=128;
			else if (slots[base+SLOT_LATERAL] > 4) distance +=128;
		}
			
	    }
	} else {
		// When aiActive is false, cars coast down by 1 a frame and stop at 0.
		slots[base+SLOT_SPEED] --;
		if (slots[base+SLOT_SPEED]<0) slots[base+SLOT_SPEED] = 0;
	}
	
		// collect data
		slots[base+SLOT_DIST] += slots[base+SLOT_SPEED];
		// A car finishes once its distance reaches lapCount * trackLength; with 3 laps of 12800,
		// 38400 / 12800 + 1 = 4 > 3.
		if (slots[base+SLOT_DIST]/(trackLength) + 1 > lapCount) {
				if	 (finishTimes[i] == 0) {	// record finish time once
					finishTimes[i] = slots[base+SLOT_LAPTIME] /10;
					finishOrder[i]	= finishCount;
					finishCount++;
				}
		}
		
		// Compares raw distances, which include whole laps, not wrapped positions.
		if (slots[base+SLOT_DIST] > state[SLOT_DIST]) rank++;
		slots[base+SLOT_ROW] = -1;
		// Searches for the first p where checkpoints[p] + offset <= checkpoint < checkpoints[p +
		// 1] + offset; the offset is the distance ahead of the player or of the target. It reads
		// checkpoints[p + 1] up to p = checkpointCount, and the row stays -1 if no p matches.
		for (int p=0; p<=checkpointCount; p++) {
		 			if (targetIndex == -1) {
						leftDist = checkpoint - (checkpoints[p] + getDistanceAhead(i));
						rightDist = checkpoint - (checkpoints[p+1] + getDistanceAhead(i));
	      } else {
						leftDist = checkpoint - (checkpoints[p] + getDistanceToTarget(i));
						rightDist = checkpoint - (checkpoints[p+1] + getDistanceToTarget(i));
	      }
					if (leftDist >= 0 && rightDist < 0) {
							slots[base+SLOT_ROW] = p;
							break;
					}
        } 
	   }
	}

	private boolean resolveCollisions() {
 	    boolean collided = false;

 	    // Each car is a box 192 units along the track (distance ± cwd) and 192 units across
 	    // (lateral ± clh); T and B bound the lateral, L and R the distance.
 	    int cwd = 96; // car width
 	    int clh = 96; // car length
 	    int car = 740; // lateral limit for cars
 	
 	    int sly = state[SLOT_LATERAL];
 	    int slx = state[SLOT_DIST];
	    // first determine player area
	    int playerT = sly - clh; 
	    // Uses the player's raw distance, compared with each car's raw distance.
	    int playerB = sly + clh; 
 	    int playerR = slx + cwd; 
 	    int playerL = slx - cwd; 

	    // now walk through cars (5 in total)
	    int tr = 0x0;
	    // advance ignores the result of this method.
	    for (tr = 0; tr<5; tr++) {
	    	int tly = slots[tr*CARSLOT_SIZE + SLOT_LATERAL];
	    	int tlx = slots[tr*CARSLOT_SIZE + SLOT_DIST];
	    	int trT = tly - clh;
	    	int trB = tly + clh;
	    	int trR = tlx + cwd;
	    	int trL = tlx - cwd;
	    	
	    	// evaluate collision
	    	if (playerT < trB && playerB > trT &&
	    		playerR > trL && playerL < trR) {
	    		// COLLISION
	    		int hx = 1;
	    		// hx = 1 means the player is behind the car and hy = 1 means the player's lateral
	    		// is lower. An axis with equal centres keeps 9999, so the other axis is chosen.
	    		int hy = 1;
	    		int dy = 9999;
	    		int dx = 9999;
	    		
	    		// determine difference
	    		if (playerR < trR) dx = playerR - trL;
	    		if (playerL > trL) {
	    			dx = trR - playerL;
	    			hx = 0;
	    		}
	    		if (playerB < trB) dy = playerB - trT;
	    		if (playerT > trT) {
	    			dy = trB - playerT;
	    			hy = 0;
	    		}
	    		
	    		// now respond either dy or dx
	    		if (dx < dy) {
		    		// The smaller penetration decides the response. Along the track, the rear car
		    		// gets 90% of the front car's speed and the front car gets 110% of the rear
		    		// car's speed plus 3, capped at 124; a player at 100 behind a car at 80 drops
		    		// to 72, and the car rises to 113.
		    		int td = state[SLOT_SPEED];
		    		int opd = slots[tr*CARSLOT_SIZE+SLOT_SPEED];
		    		if (hx != 0) {
			    		state[SLOT_SPEED] = opd * 90/100;
			    		slots[tr*CARSLOT_SIZE+SLOT_SPEED] = td * 110/100 + 3;
			    		if (slots[tr* CARSLOT_SIZE + SLOT_SPEED] > 124) slots[tr* CARSLOT_SIZE + SLOT_SPEED] = 124;
				    // Only the rear one is moved back by dx, so the boxes stop overlapping along
				    // the track.
				    state[SLOT_DIST] = slx - dx; // remove colliding area
		    		} else {
			    		slots[tr*CARSLOT_SIZE+SLOT_SPEED] = td * 90/100;
			    		state[SLOT_SPEED] = opd * 110/100 +3;
			    		if (state[SLOT_SPEED] > 124) state[SLOT_SPEED] = 124;
				      slots[tr*CARSLOT_SIZE] = tlx - dx; // remove colliding area
		    		}
	    		} else {
	    			// adapt laterals
	    			if (hy != 0) {
		    			// Across the track, the car is pushed 16 units past the overlap. If that
		    			// passes the ±740 limit, the excess moves the player the other way.
		    			slots[tr*CARSLOT_SIZE+SLOT_LATERAL] += dy + 16;
					if (slots[tr*CARSLOT_SIZE + SLOT_LATERAL] > car) {
						int diff =slots[tr*CARSLOT_SIZE + SLOT_LATERAL] - car;
						slots[tr*CARSLOT_SIZE + SLOT_LATERAL] = car;
						state[SLOT_LATERAL] -= diff;
					}
	    			} else {
		    			int dold = slots[tr*CARSLOT_SIZE + SLOT_LATERAL];
		    			slots[tr*CARSLOT_SIZE + SLOT_LATERAL] -= dy + 16;
					if (slots[tr*CARSLOT_SIZE + SLOT_LATERAL] < -car) {
						int diff =slots[tr*CARSLOT_SIZE + SLOT_LATERAL]-(-car);
						slots[tr*CARSLOT_SIZE + SLOT_LATERAL]= -car;
						state[SLOT_LATERAL] -= diff;
					}
	    			}
	    		}
	    		// collision adaptions
	    	}
	    }
	   return collided; 
	}

	public static void loadAssets() {
				// Both arrays are static, so every instance shares them; checkpoints must be
				// loaded before setCheckpoint or updateCars read them.
				checkpoints = ResourceLoader.readShorts("rvm");
				curveOffsets = ResourceLoader.readFile("rt");
	}
}
