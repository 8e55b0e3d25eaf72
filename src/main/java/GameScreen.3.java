import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable{

	static final int[] levelOrder = new int[]{
   		   			1,    5,
   		   			3,    4,
   		   			2,    6,
   		   			7,
   		   	};	
	  // 静态常量定义
   static final int[] BONUS_VALUES = {8000, 4000, 2000};
   static final int[] PRIZE_VALUES = {5000, 10000, 25000};

   static final int[][] FRAME_TABLE = {
                   { 0,  0, 124, 134,  2, 23},
                   { 1,  1, 132, 143,  6, -1},
                   { 2,  3, 127, 137,  3, 24},
                   { 4,  6, 125, 135,  1, 20},
                   { 3,  9, 130, 141,  9, 21},
                   { 5, 13, 126, 136,  4, 22},
                   { 6, 17, 131, 142,  5, -1},
   };
   
   static Graphics screenGraphics = null;
   static int tickCount;
   static int volume = 100;
   static int viewWidth;
   static int viewHeight;
   static byte[] options;
   static int gameMode;
   static int[][] tileMasks;
   static int[][] palettes;
   static byte[] tileFlags;
   static short[][] tileParams;
   static int[] tileIds;
   static int boostLevel;
   static int boostPower;
   static int messageTimer;
   static int messageId;
   static int gapRatio;
   static int eventFlags;
   static int boostTimer;
   static boolean boostActive;
   static int boostStrength;
   static int[] pixelBuffer;
   static Sprite[] sprites;
   static int hitCount;
   static int flashTimer;
   static boolean flashActive;
   static byte[][] huffLeaves;
   static short[][] huffParams;
   static int boostElapsed;
   static int trackLength;
   static boolean raceFinished;
   static Car player;
   static boolean finishRecorded;
   static Car firstRival;
   static Car secondRival;
   static Car thirdRival;
   static int distanceOffset;
   static int targetLap;
   static boolean slowdownHit;
   static int lastBoostLevel;
   static int itemTimer;
   static int hazardTimer;
   
   static void triggerEvent(int recordSeq)
   {
      boolean instant = false;
      int count = 0;
      int spread = 0;
      int power = 0;
      int sign = 0;
      int scale = 0;
      boolean sendFlag = false;
      switch(recordSeq)
      {
      case 0:
        instant=false;
        count=2;
        spread=2;
        power=10;
        sign=5;
        scale=6;
        sendFlag=false;
        awardBonus(instant, count, spread, power, sign, scale,sendFlag);
        break;
      case 1:
        instant = false;
        count = 3;
        spread = 3;
        power = 20;
        sign = 7;
        scale = 8;
        sendFlag = false;
        awardBonus(instant, count, spread, power, sign, scale,sendFlag);
        break;
      case 2:
        instant = true;
        count = 1;
        spread =2;
        power = 25;
        sign = 13;
        scale = -1;
        sendFlag = false;
        awardBonus(instant, count, spread, power, sign, scale,sendFlag);
        break;
      case 3:
    	  // The bonus is only given above this speed threshold; slower, the event still reaches
    	  // the message update below.
    	  if(player.speed<=227555)
    		  break;
        instant=false;
        count=3;
        spread=3;
        power=512;
        sign=11;
        scale=12;
        sendFlag=false;
        awardBonus(instant, count, spread, power, sign, scale,sendFlag);

        break;
      case 4:
          instant=false;
          count=3;
          spread=2;
          power=256;
          sign=9;
          scale=10;
          sendFlag=false;
          awardBonus(instant, count, spread, power, sign, scale,sendFlag);

        break;
      case 5:
    	  if(gameMode==3||player.speed<=170666)
    		  break;
    	  // boost strength scales with speed between the two thresholds (fixed point, 4096 = 1.0)
    	  int temp=player.speed>=341333 ?4096:(player.speed-170666<<12)/170667;
    	  // The clamps keep the factor in 0..4096 even if the speed-derived value strays outside
    	  // the threshold band.
    	  temp=Math.max(temp, 0);
    	  temp=Math.min(temp, 4096);
    	  boostStrength=4+(temp*6>>12);
    	  awardBonus(true, boostStrength, 2+(temp*8>>12), 512+(temp*512>>12), 13, -1, false);
    	  boostActive = true;
    	  boostElapsed = 0;
    	  boostTimer = 16384;
    	  playEffect(44);
       	break;
      case 6:
    	  instant = true;
    	  count = 4;
          spread = 2;
          power = 85;
          sign = 3;
          scale = 4;
          sendFlag = false;
          awardBonus(instant, count, spread, power, sign, scale,sendFlag);
    	  break;
      case 7:
      case 12:

          instant=true;
          count=3;
          spread=5;
          power=51;
          sign=3;
          scale=4;
          sendFlag=false;
          awardBonus(instant, count, spread, power, sign, scale,sendFlag);
       break;
      case 8:
      case 10:
      case 14:
        // Events 8 and 10 pay out instantly and 14 does not; all three otherwise share the same
        // bonus.
        instant=recordSeq!=14;
        count=5;
        spread=5;
        power=256;
        sign=3;
        scale=4;
        sendFlag=true;
        awardBonus(instant, count, spread, power, sign, scale,sendFlag);
        break;
      case 11:
          instant=true;
          count=5;
          spread=5;
          power=256;
          sign=3;
          scale=4;
          sendFlag=true;
          awardBonus(instant, count, spread, power, sign, scale,sendFlag);
        break;
      case 13:
          instant=true;
          count=5;
          spread=5;
          power=256;
          sign=3;
          scale=4;
          sendFlag=true;
          awardBonus(instant, count, spread, power, sign, scale,sendFlag);
        break;
      case 15:
     	 if(player.lap>=2)
  			return; 
		  // The remaining distance is stored shifted by 10 bits and divided by 100, so a gap of
		  // 100 becomes 1024. It only changes before the third lap.
		  gapRatio=trackLength-player.position+distanceOffset;
		  gapRatio<<=10;
		  gapRatio/=100;
         break;
      // Event 20 falls through into 16 on purpose: it pays the same bonus and also sets
      // slowdownHit.
      case 20:
    	  slowdownHit=true;
      case 16:
          instant=false;
          count=8;
          spread=15;
          power=1536;
          sign=1;
          scale=2;
          sendFlag=true;
          awardBonus(instant, count, spread, power, sign, scale,sendFlag);
         break;
      case 17:
    	  instant=true;
    	  count=9;
    	  spread=20;
    	  power=2048;
    	  sign=1;
    	  scale=2;
    	  sendFlag=true;
    	  awardBonus(instant, count, spread, power, sign, scale,sendFlag);
    	  break;
      case 18:
    	  instant=false;
    	  count=9;
    	  spread=20;
    	  power=1536;
    	  sign=1;
    	  scale=2;
    	  sendFlag=true;
    	  awardBonus(instant, count, spread, power, sign, scale,sendFlag);
         break;
      case 19:
    	  instant=true;
    	  count=8;
    	  spread=15;
    	  power=768;
    	  sign=1;
    	  scale=2;
    	  sendFlag=true;
    	  awardBonus(instant, count, spread, power, sign, scale,sendFlag);
         break;
         default:
         break;
      }
      // Bonus totals are capped after every event: boostLevel at 500, boostPower at 4096 (1.0 in
      // fixed point).
      if(boostLevel>500)
         boostLevel=500;
      if(boostPower>4096)
         boostPower=4096;
      // A new message replaces the current one only when none is showing or this one's id
      // (recordSeq+24) is at least as high; 0x80 marks that a showing message was overridden.
      if(messageTimer<=0||recordSeq+24>=messageId)
      {
         if(messageTimer>0)
            eventFlags|=0x80;
         eventFlags|=0x01;
         messageId=recordSeq+24;
         messageTimer=12288;
      }
   }

   static void reset()
   {
      flashTimer=12288;
      flashActive=true;
   }

   private static void countHit(Car car)
   {
      if(car.kind==3||car.kind==1)
         hitCount++;
      eventFlags|=0x10;
   }

   /**
    * Maps a collision to an event id for triggerEvent. A hitType of 0 in modes other than 3 only
    * counts car kinds 1 and 3; other kinds produce no event.
    */
   static void onCollision(Car car, int hitType)
   {
      int i;
      if(hitType==0)
      {
         if(gameMode==3)
            i=(car.kind==3)? 17:
            ((car.variant==0)?20:19);
         else
         {
            // In mode 2 every hitType 0 collision reaches countHit, even one that then returns
            // without an event.
            if(gameMode==2)
               countHit(car);
            if(car.kind==3)
               i=17;
            else if(car.kind==1)
               i=16;
            else return;
         }
      }
      else if(car.kind==2)
         i=(gameMode==3)? 12:7;
      else if(car.kind==1)
         i=(gameMode==3)? ((car.variant==0)? 14:13):
         ((hitType==3)? player.gear>1?9:8:10);
      else if(car.kind==3)
         i=11;
      else return;
      triggerEvent(i);

   }

   /**
    * Mode 1 spawns on timers; modes 0, 2 and 4 spawn as boostLevel crosses thresholds, so
    * lastBoostLevel must hold the previous frame's level.
    */
   private static void updateTimers(int delta)
   		throws Exception
   {
      if(gameMode==1)
      {
         byte itemMode=options[3];
         if((itemMode==0||itemMode==2)&&!firstRival.stopped)
         {
            itemTimer+=delta;
            if(itemTimer>=20480)
            {
               Car.spawnItem();
               itemTimer=0;
            }
         }
         if((itemMode==1||itemMode==2)&&!secondRival.stopped)
         {
            hazardTimer+=delta;
            if(hazardTimer>=40960)
            {
               Car.spawnHazard();
               hazardTimer=0;
            }
         }
         // From the third lap on, while thirdRival is still running, the race state is copied and
         // no further timing is done in this call.
         if(player.lap>=2&&!thirdRival.stopped)
         {
            finishRecorded=raceFinished;
            return;
         }
      }
      else if(gameMode==0||gameMode==2||gameMode==4)
      {
         // Lowering lastBoostLevel along with a dropped boostLevel lets the crossing checks below
         // fire again on the next rise.
         if(lastBoostLevel>boostLevel)
            lastBoostLevel=boostLevel;
         int threshold=(options[4]==2)? 245:345;
         // Each spawn fires once, on the frame the level first reaches the threshold, not on every
         // frame above it.
         if(boostLevel>=190&&lastBoostLevel<190)
            Car.spawnItem();
         if(boostLevel>=threshold&&lastBoostLevel<threshold)
            Car.spawnBonus();
         if(boostLevel>=420)
         	if (hazardTimer >= 20480) {
             	// Hazards stop within 20 units of the finish on the target lap; the timer then
             	// stays full until that condition passes.
             	if((player.lap<targetLap||player.position<=trackLength-20))
             	{Car.spawnHazard();hazardTimer=0;}
         	}
         	else {
         		hazardTimer+=delta;
         	}
         if (boostLevel >= 500) {
         	// While firstRival is stopped the item timer is held at zero, so the count starts over
         	// when it moves again.
         	if(firstRival.stopped)
         		itemTimer = 0;
         	else if (itemTimer >= 40960)
             {
                 Car.spawnItem();
                 itemTimer = 0;
             }
         	else
         		itemTimer += delta;
         }
         lastBoostLevel=boostLevel;
      }

   }

   // Reads the unit record with the given index from resource "/7" into the car.
   private static int loadUnitData(int unitIndex,Car car)
   {  int result=-1;
   try{

	   RandomUtil.open("/7");
	   RandomUtil.seek(unitIndex);
	   car.init(0,0,0,0);
	   result=RandomUtil.readByte();
	   car.special=(RandomUtil.readByte()!=0);
	   car.maxSpeed=RandomUtil.readShort()<<12;
	   car.acceleration=RandomUtil.toFixed(RandomUtil.readShort(), 8);
	   for (int gearIndex=0;gearIndex<4;gearIndex++)
	   {
		   int raw=RandomUtil.readShort();
		   // Stored speed is raw<<12 scaled by 10/36; for raw 36 that is 36*4096*10/36 = 40960.
		   // Values above 52428 overflow the shifted int before the division.
		   car.powerCurve[gearIndex]=(raw<<12)*10/36;
	   }
	   int ratioCount=RandomUtil.readByte();
	   // Slot 0 is fixed at 0, so the gear ratios read from the record begin at index 1.
	   car.gearRatios=new int[ratioCount+1];
	   car.gearRatios[0]=0;
	   for (int ratioIndex=0;ratioIndex<ratioCount;ratioIndex++)
	   {
		   int raw=RandomUtil.readShort();
		   car.gearRatios[ratioIndex+1]=(raw<<12)*10/36;
	   }
	   car.stats = new short[12];
	   int value=RandomUtil.readByte();
	   // Percent-style byte to fixed point: a byte of 50 gives (500<<12)/1000 = 2048, or 0.5 with
	   // 4096 as 1.0.
	   value=(value*10<<12)/1000;
	   car.stats[0]=(short)value;
	   value=RandomUtil.readByte();
	   value=(value*10<<12)/1000;
	   car.stats[1]=(short)value;
	   value=RandomUtil.readByte();
	   car.stats[2]=(short)(value*100);
	   car.durability=car.stats[2];
	   car.stats[4]=(short)RandomUtil.readByte();
	   car.stats[5]=(short)RandomUtil.readByte(); 
	   car.stats[6]=(short)RandomUtil.readByte(); 
	   car.stats[7]=(short)RandomUtil.readByte();
	   car.stats[8]=(short)RandomUtil.readByte();
	   value=RandomUtil.readByte();
	   car.stats[9]=(short)(value*10);
	   car.stats[10]=(short)RandomUtil.readByte();
	   car.stats[11]=(short)RandomUtil.readByte();
	   // Only kind 0 keeps the effect tables, which are shared through a static field; other kinds
	   // still skip the same bytes so the following effectIndex is read from the right place.
	   if (car.kind==0) {
		   Car.effectData=new byte[6][];
		   for (int effectIndex=0;effectIndex<6;effectIndex++){
			   int entryCount=RandomUtil.readByte();
			   Car.effectData[effectIndex]=new byte[entryCount*3];
			   if (entryCount>0) {
				   RandomUtil.read(Car.effectData[effectIndex], 0, entryCount*3);
			   }
		   }	  
	   }else {
		   for (int effectIndex=0;effectIndex<6;effectIndex++){
			   int entryCount=RandomUtil.readByte();
			   RandomUtil.skip(entryCount*3);
		   }
	   }
	   car.effectIndex=(byte)RandomUtil.readByte();

   }
    catch(Exception ignored){}
   return result;
   }


   /**
    * The reads follow the record layout in fixed order; the skips step over fields this method
    * does not use.
    */
   private static void loadTileset(int index) throws Exception {
        RandomUtil.seek(FRAME_TABLE[index][0]);
        tileIds[index]=RandomUtil.readByte();
        RandomUtil.skip(13);
        RandomUtil.skip(2*RandomUtil.readByte()+11);
        for (int section = 0; section < 6; ++section) {
            int entryCount = RandomUtil.readByte();
            RandomUtil.skip(entryCount * 3);
        }
        int colorCount = RandomUtil.readByte();
        palettes[index] = new int[colorCount];
        for (int colorIndex = 0; colorIndex < colorCount; ++colorIndex) {
            int color = 0xFF000000;
            int component = RandomUtil.readByte();
            // The red byte is not masked, so a sign-extended value from readByte would set the
            // high bits.
            color |= component << 16;
            component = RandomUtil.readByte();
            color |= (component & 0xFF) << 8;
            component = RandomUtil.readByte();
            color |= component & 0xFF;
            palettes[index][colorIndex] = color;
        }
        tileFlags[index] = (byte)RandomUtil.readByte();
        tileParams[index][0] = (short)RandomUtil.readShort();
        tileParams[index][1] = (short)RandomUtil.readByte();
        tileParams[index][2] = (short)RandomUtil.readByte();
        tileParams[index][3] = (short)(RandomUtil.readByte() * 10);
        tileParams[index][4] = (short)RandomUtil.readShort();
        tileParams[index][5] = (short)RandomUtil.readShort();
        int maskCount = RandomUtil.readByte();
        for (int maskIndex = 0; maskIndex < maskCount; ++maskIndex) {
            int slot = RandomUtil.readByte();
            tileMasks[index][slot] = RandomUtil.readShort();
        }
        // Bit 0 is forced on in every mask slot; slot 0 then covers all palette colors, e.g. 5
        // colors give 0x1F.
        for (int slot = 0; slot < 16; ++slot) {
            tileMasks[index][slot] |= 1;
        }
        tileMasks[index][0] = (1 << colorCount) - 1;
    }

    // Draws the base sprite over a frame and turns the key color of the result transparent.
    private static void bakeFrame(Sprite mgt, int mgtIndex, int delay, Sprite base, int baseIndex)
    {
        Image mgtImage = mgt.frames[mgtIndex][delay];
        final int canvasWidth;
        final int canvasHeight;
        Image canvas = Image.createImage(canvasWidth = mgtImage.getWidth(), canvasHeight = mgtImage.getHeight());
        Graphics canvasG = canvas.getGraphics();
        // Magenta as the device actually shows it, so the key matches pixels drawn on that
        // display.
        int color = (canvasG.getDisplayColor(0x00FF00FF)&0x00FFFFFF);
        canvasG.setColor(color);
        canvasG.fillRect(0, 0, canvasWidth, canvasHeight);
        canvasG.drawImage(mgtImage, 0, 0, 0);
        base.draw(canvasG, baseIndex, 0, 0, 0);

        // Pixels are read back into the shared pixelBuffer, which must hold at least width*height
        // entries.
        shiftPixels(canvas, pixelBuffer, 0, canvasWidth, 0, 0, canvasWidth, canvasHeight);
        for (int i = 0; i < canvasWidth * canvasHeight; ++i)
        {
            if ((pixelBuffer[i] & 0x00FFFFFF) == color)
            {
                pixelBuffer[i] = 0;
            }
        }

        mgt.frames[mgtIndex][delay] = Image.createRGBImage(pixelBuffer, canvasWidth, canvasHeight, true);

    }




    private static void loadHuffTables()
    {
        huffLeaves = new byte[3][];
        huffParams = new short[3][4];

        try
        {
            for (int i = 0; i < 3; i++)
            {
                RandomUtil.seek(1+i);

                int leafCnt = RandomUtil.readShort();
                // The table is sized by the largest code plus one; codes not listed keep leaf 0.
                huffLeaves[i] = new byte[RandomUtil.readShort() + 1];
                int j;
                for (j = 0; j < 4;j++) {
                	huffParams[i][j] = (short)RandomUtil.readShort();
				}
                
                for (j = 0; j < huffLeaves[i].length; j++) {
                	huffLeaves[i][j] = 0;
                }
                for (j = 0; j < leafCnt; j++) {
                	huffLeaves[i][RandomUtil.readShort()] = (byte)j;
				}
                 
                
            }
        }
        catch (Exception e)
        {
        }
    }

 

   private static void loadSprite(int resourceIndex,int slot)
   		throws Exception
   {
   
      sprites[slot]=new Sprite();
      sprites[slot].load(RandomUtil.getEntry(resourceIndex),0,0,-1);
      // The Huffman table with the same index as the slot is attached, so loadHuffTables must run
      // first.
      sprites[slot].lookup=huffLeaves[slot];
      sprites[slot].params=huffParams[slot];
  
   }

   /**
    * Frame set 0 of the first two sprites and set 3 of the second keep their images; the third
    * sprite is dropped entirely.
    */
   private static void releaseSprites()
   {
      int i=0;
      Sprite sprite=sprites[0];
      if(sprite.frames!=null)
      {
         for(;i<sprite.frameSetCount;i++)
         {
            if(i!=0&&sprite.frames[i]!=null)
            {
               int j=0;
               for(;j<sprite.frames[i].length;j++)
                  sprite.frames[i][j]=null;
               sprite.frames[i]=null;
            }
         }
      }
      sprite.releaseFrames();
      sprite=sprites[1];
      if(sprite.frames!=null)
      {
         for(i=0;i<sprite.frameSetCount;i++)
            if(i!=0&&sprite.frames[i]!=null&&i!=3)
            {
               for(int j=0;j<sprite.frames[i].length;j++)
                  sprite.frames[i][j]=null;
            }
      }
      sprite.releaseFrames();
      sprites[2]=null;
   }

}
