import javax.microedition.lcdui.Graphics;

/**
 * Race objects (kinds 0-6, see GameScreen's race load step) and the race statics: the player's
 * driving, the other racers (simulated here, one of them embodied by the kind-1 object), the
 * spawned objects, collisions with the player and their drawing.
 *
 * Units: a segment is 1024 track units (1 unit = 1 cm); speed is (km/h << 12) * 10 / 36, i.e.
 * m/s in 12-bit fixed point; dt is in 1/4096 s; angles use 2048 steps per turn.
 */
final class Car {
    // 0 idle, 1 on the grid, 2 racing, 3 player finished
    static int raceState;
    // contacts with the racer object this race (makes it bolder)
    static int contactCount;
    // which simulated racer the kind-1 object stands for, -1 none
    static int embodiedRacer = -1;
    // steering grip, 12-bit; lowered off the road
    static int gripFront = 4096;
    // traction, 12-bit; lowered off the road
    static int gripRear = 4096;
    // one bit per object currently touching the player
    static int hitFlags;
    // sparks / knock-back time after a hit
    static int hitTimer;
    // time over which the HUD boost trail drains after a loss
    static int slowdownTime;
    // start-grid rev burst, kept by GameScreen
    static int boostTime;
    // the player's gear, 1-based index into gearTopSpeeds
    static int currentGear = 1;
    // per racer: [0] current skill, [1] base skill
    static int[][] racerSkill = new int[7][2];
    // mode 3: {wrong hits, allowed wrong hits}
    static int[][] objective = new int[1][2];
    static byte[][] effectData;
    // spark offsets around the player after a hit
    static int[][] sparkOffsets;
    // per segment speed factor (12-bit) for the racers, built lazily
    static int[] curveFactors;
    // per racer race distance in units (0 = start line)
    static int[] progress;
    // per racer {speed, top speed}
    static int[][] racerSpeeds;
    static Sprite speedSprite;
    static Sprite carSprite;
    static Sprite trafficSprite;
    static Sprite sparkSprite;
    static Sprite crashSprite;
    static Sprite coinSprite;
    static Sprite hazardSprite;
    static Sprite bonusSprite;

    private static final int SEGMENT_SHIFT = 10;
    private static int objectCount;

    int kind;
    boolean active;
    int lap;
    int segment;
    int segmentOffset;
    int laneX;
    int height;
    int speed;
    int lateralSpeed;
    int steering;
    int state;
    int prevState;
    int spin;
    int view;
    int level;
    int posX;
    int posY;
    int index;
    int raceTime;
    int direction;
    int variant;
    int rank;
    boolean crashed;
    boolean airborne;
    boolean finished;
    boolean countdownActive;
    // performance data filled by GameScreen
    boolean hasBonus;
    int colorCount;
    int handling;
    int acceleration;
    int durability;
    int[] powerCurve = new int[4];
    int[] gearTopSpeeds;
    short[] stats;

    private int id;
    private int vz;
    private int drawScale;

    Car(int kind) {
        this.kind = kind;
        // Ids are 0-15 and serve as bit positions in hitFlags; bit 31 is kept for wall contact in
        // settle(). After 16 objects the ids repeat.
        id = objectCount++ & 15;
    }

    void placeAt(int lap, int segment, int offset, int ahead) {
        this.lap = lap;
        this.segment = segment;
        segmentOffset = offset;
        move(ahead);
    }

    void attachTo(Car other, int distance) {
        placeAt(other.lap, other.segment, other.segmentOffset, distance);
        laneX = other.laneX;
        speed = other.speed;
        raceTime = 0;
    }

    /** Moves n units forward. Kind 6 is called with dt each frame: it drives on and expires. */
    void advance(int n) {
        if (kind == 6) {
            // plainest reading of advance(dt) for the bonus marker: cruise at stats[6] km/h, 30 s
            if (!active) return;
            raceTime += n;
            if (raceTime > 122880) active = false;
            speed = kmh(stats[6]);
            n = units(speed, n);
        }
        move(n);
    }

    private void move(int n) {
        int count = GameScreen.segmentCount;
        segmentOffset += n;
        // Only forward crossings reach crossed(). Moving backwards wraps into the previous lap
        // without it.
        while (segmentOffset >= 1024) {
            segmentOffset -= 1024;
            int from = segment;
            if (++segment >= count) {
                segment = 0;
                lap++;
            }
            crossed(from, segment);
        }
        while (segmentOffset < 0) {
            segmentOffset += 1024;
            if (--segment < 0) {
                segment = count - 1;
                lap--;
            }
        }
    }

    /** A crest between two segments throws a fast car into the air. */
    private void crossed(int from, int to) {
        int drop = GameScreen.angleY[from] - GameScreen.angleY[to];
        // 113777 is kmh(100), so only the player above 100 km/h over a drop of 24 steps (about 4°)
        // or more takes off.
        if (kind == 0 && !airborne && !crashed && drop >= 24 && speed > 113777) {
            airborne = true;
            // speed * 100 >> 12 is in cm/s, and sinTable[512 - a & 2047] is sin a (the & applies
            // after the subtraction). Example: 150 km/h (170666) over a drop of 24 gives 4166 *
            // 301 >> 12 = 306 cm/s upward.
            vz = (speed * 100 >> 12) * RandomUtil.sinTable[512 - drop & 2047] >> 12;
            GameScreen.triggerEvent(5);
        }
    }

    /** Race distance: 0 at the start line, laps counted from 1. */
    private int raceDistance() {
        // The shift applies to (lap - 1) * count + segment as a whole. Lap 1, segment 0 is 0, and
        // lap 0 is negative. Example: 164 segments, lap 2, segment 3, offset 100 gives 167 * 1024
        // + 100 = 171108.
        return ((lap - 1) * GameScreen.segmentCount + segment << SEGMENT_SHIFT) + segmentOffset;
    }

    int distanceTo(Car other) {
        return raceDistance() - other.raceDistance();
    }

    void copyFrom(Car src) {
        hasBonus = src.hasBonus;
        colorCount = src.colorCount;
        handling = src.handling;
        acceleration = src.acceleration;
        durability = src.durability;
        powerCurve = copy(src.powerCurve);
        gearTopSpeeds = copy(src.gearTopSpeeds);
        stats = new short[12];
        System.arraycopy(src.stats, 0, stats, 0, 12);
    }

    private static int[] copy(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    void release() {
        powerCurve = null;
        gearTopSpeeds = null;
        stats = null;
        active = false;
    }

    /** Re-binds the racer object after a respawn: it stands for the nearest racer ahead. */
    void reset() {
        lateralSpeed = 0;
        height = 0;
        crashed = false;
        int d = raceDistance(), best = -1;
        for (int k = 0; k < racers(); k++) {
            // Picks the racer nearest by race distance; a tie keeps the lower index. With no
            // racers, best stays -1.
            if (best < 0 || Math.abs(progress[k] - d) < Math.abs(progress[best] - d)) best = k;
        }
        embodiedRacer = best;
        // The racer jumps to the object's position so the two agree.
        if (best >= 0) progress[best] = d;
    }

    /** Player input from the key snapshot (touch writes steering through the slider). */
    void prepare(int dt) {
        prevState = state;
        byte[] k = GameScreen.keys;
        int target = 0;
        if (finished || GameScreen.raceOver) {
            speed = Math.max(0, speed - (32768 * dt >> 12));
        } else if (!crashed) {
            // FIRE (or UP, as state 45 takes it) burns the boost gauge
            boolean nitro = (k[1] > 0 || k[5] > 0) && GameScreen.boostLevel > 0;
            level = (nitro ? 2 : 0) + (GameScreen.boostActive ? 1 : 0);
            int top = topSpeed() * (offRoad() ? 2048 : 4096) >> 12;
            if (level > 0) top += top >> 3;
            // one key and one pointer at a time: the car drives itself up to its top speed, DOWN brakes instead
            if (k[2] > 0) speed -= 81920 * dt >> 12;
            else if (speed < top) speed = Math.min(top, speed + (thrust() * dt >> 12));
            if (k[3] > 0) target = -4096;
            else if (k[4] > 0) target = 4096;
            else if (GameScreen.hudX != 120) target = -((120 - GameScreen.hudX) * 40);
            if (nitro) {
                GameScreen.boostLevel = Math.max(0, GameScreen.boostLevel - (1024 * dt >> 12));
                speed += 24576 * dt >> 12;
            }
            if (GameScreen.boostActive) {
                GameScreen.boostElapsed += dt;
                speed += GameScreen.boostStrength * 4096 * dt >> 12;
                if (GameScreen.boostElapsed >= GameScreen.boostTimer) GameScreen.boostActive = false;
            }
            if (speed < 0) speed = 0;
            // Speed above top bleeds off at up to 10 m/s², which cancels nitro's 6 m/s² at the
            // cap, so above top nitro adds only the 1/8 raise.
            if (speed > top) speed -= Math.min(speed - top, 40960 * dt >> 12);
        }
        // The gap closes by dt * 8 / 4096 per call: about 40 % at dt 205, all of it from dt 512
        // on.
        steering += (target - steering) * Math.min(dt * 8, 4096) >> 12;
        // lateral speed: full lock gives up to 3000 units/s at 60 km/h and above
        lateralSpeed = (steering * 3000 >> 12) * Math.min(speed, 68266) / 68266 * gripFront >> 12;
        // A handling of 819200 leaves the value unchanged and half of that doubles it. long keeps
        // the product within range.
        if (handling > 0) lateralSpeed = (int) ((long) lateralSpeed * 819200 / handling);
        // Ranges -2..2 from full left to full right. drawBody uses it for frames 1-5 and to choose
        // stats[10] or stats[11].
        index = steering * 2 / 4096;
        raceTime += dt;
        shiftGear();
    }

    /** Engine thrust from the power curve band of the current gear, scaled by acceleration. */
    private int thrust() {
        if (gearTopSpeeds == null || gearTopSpeeds.length < 2) return 40960;
        // gearTopSpeeds[0] is the floor of gear 1; gear g spans [g - 1] to [g].
        int g = Math.min(currentGear, gearTopSpeeds.length - 1);
        int lo = gearTopSpeeds[g - 1], hi = gearTopSpeeds[g];
        // Picks the quarter of the gear's speed range the car is in. Example: range 36-72 km/h at
        // 60 gives (60 - 36) * 4 / 36 = 2.
        int band = hi > lo ? (speed - lo) * 4 / (hi - lo) : 3;
        band = Math.max(0, Math.min(3, band));
        // acceleration is "smaller is better" (upgrades lower it): a factor 0.5..2 around 1.0
        int factor = acceleration > 0 ? Math.max(2048, Math.min(8192, (int) (16777216L / acceleration))) : 4096;
        return (powerCurve[band] * factor >> 12) * gripRear >> 12;
    }

    private int topSpeed() {
        return gearTopSpeeds != null && gearTopSpeeds.length > 1 ? gearTopSpeeds[gearTopSpeeds.length - 1] : kmh(200);
    }

    private void shiftGear() {
        if (kind != 0 || gearTopSpeeds == null || gearTopSpeeds.length < 2) return;
        int last = gearTopSpeeds.length - 1;
        // Up-shifts happen above the gear's top, but down-shifts only below 7/8 of the previous
        // gear's top, so speed near a boundary doesn't flip gears every frame. currentGear is
        // static, so only the player (kind 0) shifts.
        if (currentGear < last && speed > gearTopSpeeds[currentGear]) currentGear++;
        else if (currentGear > 1 && speed < gearTopSpeeds[currentGear - 1] * 7 / 8) currentGear--;
        if (currentGear > last) currentGear = last;
    }

    /** Movement: slope, curves, lateral motion, jumps. */
    void integrate(int dt) {
        if (!active) return;
        int[] ax = GameScreen.angleX;
        if (airborne) {
            // Gravity is 980 cm/s²; height is in cm and vz in cm/s.
            vz -= 980 * dt >> 12;
            height += vz * dt >> 12;
            if (height <= 0) {
                height = 0;
                airborne = false;
                if (kind == 0) GameScreen.triggerEvent(4);
            }
        } else {
            // gravity along the slope (positive angleY climbs); none once the race is over, so the
            // car brakes to a standstill even downhill (state 42 waits for speed 0)
            if (!finished && !GameScreen.raceOver) speed -= RandomUtil.sinTable[512 - GameScreen.angleY[segment] & 2047] * 10 * dt >> 12;
            // the curve pushes the player outwards in proportion to speed (the others follow the road)
            if (kind == 0) laneX -= (ax[segment] * (speed >> 12) >> 1) * dt >> 12;
        }
        if (crashed) {
            speed -= 122880 * dt >> 12;
            // Crashed cars lose 30 m/s². spin grows 8192 per second, so the crash frames toggled
            // by bit 11 alternate every 0.25 s.
            spin += 8192 * dt >> 12;
        }
        if (speed < 0) speed = 0;
        laneX += lateralSpeed * dt >> 12;
        move(units(speed, dt));
    }

    private static int units(int speed, int dt) {
        // (m/s << 12) * (s << 12) >> 12 gives metres << 12; * 100 >> 12 gives cm. Example: 100
        // km/h with dt 4096 (1 s) moves 2777 units. speed * dt is an int product and must stay
        // below 2^31.
        return (speed * dt >> 12) * 100 >> 12;
    }

    private static int kmh(int k) {
        // Examples: kmh(200) = 227555, kmh(100) = 113777, kmh(60) = 68266.
        return (k << 12) * 10 / 36;
    }

    private boolean offRoad() {
        return laneX > GameScreen.halfWidth || laneX < -GameScreen.halfWidth;
    }

    /** Road edges, laps, finishing, position and timers after every racer has moved. */
    void settle() {
        int hw = GameScreen.halfWidth;
        boolean walls = (GameScreen.segmentFlags[segment] & 0xc0) == 0xc0;
        // With both 0xc0 bits set (walls), the limit is 100 units inside the edge; otherwise it is
        // half a road width beyond the edge.
        int limit = walls ? hw - 100 : hw * 3 / 2;
        if (laneX > limit || laneX < -limit) {
            laneX = laneX > 0 ? limit : -limit;
            lateralSpeed = 0;
            if (kind == 0 && !crashed && speed > 0 && (hitFlags & 1 << 31) == 0) {
                // Bit 31 marks an ongoing edge contact, so the penalty applies once per contact;
                // it is cleared once the car is back inside.
                hitFlags |= 1 << 31;
                speed -= speed >> 3;
                GameScreen.shake(1024, 2, 2, 1);
                GameScreen.triggerEvent(6);
                // This check comes after the 1/8 loss, so a wall crash needs about 229 km/h before
                // the hit.
                if (speed > 227555 && walls) crash();
            }
        } else if (kind == 0) {
            hitFlags &= ~(1 << 31);
        }
        if (kind != 0) {
            if (kind == 1) {
                if (embodiedRacer >= 0) progress[embodiedRacer] = raceDistance();
                int gap = distanceTo(GameScreen.player);
                // Beyond 12 segments ahead or 4 behind, the object lets go of its racer, and the
                // simulation then moves that racer again.
                if (gap > 12 << SEGMENT_SHIFT || gap < -(4 << SEGMENT_SHIFT)) {
                    active = false;
                    embodiedRacer = -1;
                }
            } else if (distanceTo(GameScreen.player) < -(6 << SEGMENT_SHIFT) || raceTime > 163840) {
                active = false;
            }
            return;
        }
        // the player only
        int grip = offRoad() ? 2048 : 4096;
        gripFront += grip - gripFront >> 3;
        gripRear += grip - gripRear >> 3;
        int dt = GameScreen.frameDelta;
        if (hitTimer > 0) hitTimer -= dt;
        if (slowdownTime > 0) slowdownTime = Math.max(0, slowdownTime - dt);
        if (!finished && lap > GameScreen.totalLaps) {
            finished = true;
            raceState = 3;
        }
        if (GameScreen.gameMode == 3 && objective[0][0] >= objective[0][1] && lap <= GameScreen.totalLaps) {
            // Too many wrong hits in mode 3 end the race by pushing the lap past the last.
            // Finishing follows on the next call, because the check above has already run.
            lap = GameScreen.totalLaps + 1;
        }
        if (state != 1) state = remaining() == 0 && !(GameScreen.rival.active && GameScreen.rival.distanceTo(this) > 0) ? 2 : 0;
    }

    private void crash() {
        if (!crashed) {
            crashed = true;
            spin = 1;
            GameScreen.startCrash();
        }
    }

    private static int racers() {
        return progress == null ? 0 : Math.min(GameScreen.activeCarCount, 7);
    }

    /** Kind 1: runs the simulated racers and embodies the nearest one; kind 0: revs on the grid. */
    void accelerate(int dt) {
        if (kind == 0) {
            int top = gearTopSpeeds != null && gearTopSpeeds.length > 1 ? gearTopSpeeds[1] : kmh(60);
            speed = Math.min(top, speed + (thrust() * dt >> 12));
            return;
        }
        if (raceState < 2 || progress == null) return;
        int me = GameScreen.player.raceDistance();
        int lapUnits = GameScreen.segmentCount << SEGMENT_SHIFT;
        for (int k = 0; k < racers(); k++) {
            if (k == embodiedRacer && active) continue;
            // The positive modulo keeps racers behind the start line (negative progress) on a
            // valid segment.
            int seg = ((progress[k] % lapUnits + lapUnits) % lapUnits) >> SEGMENT_SHIFT;
            int target = racerSpeeds[k][1] * curveFactor(seg) >> 12;
            racerSpeeds[k][0] += Math.max(-24576 * dt >> 12, Math.min(24576 * dt >> 12, target - racerSpeeds[k][0]));
            progress[k] += units(racerSpeeds[k][0], dt);
            if (racerSkill[k][1] != 0) {
                // the racers ease off far ahead of the player and push on far behind
                int gap = (progress[k] - me) >> 13;
                int s = racerSkill[k][1] + Math.min(10, contactCount * 2) - Math.max(-10, Math.min(10, gap));
                if (s != racerSkill[k][0]) {
                    racerSkill[k][0] = s;
                    applySpeedLimits();
                }
            }
        }
        if (!active) {
            for (int k = 0; k < racers(); k++) {
                int gap = progress[k] - me;
                // Embodies the first racer found from 2 segments behind (-2048 units) to 10 ahead
                // of the player.
                if (gap > -2048 && gap < 10 << SEGMENT_SHIFT) {
                    embodiedRacer = k;
                    // Progress before the line is lap 0. Example: progress -599 with 167936 units
                    // per lap gives r = 167337, i.e. segment 163, offset 425.
                    int l = progress[k] >= 0 ? progress[k] / lapUnits + 1 : 0;
                    int r = progress[k] - (l - 1) * lapUnits;
                    placeAt(l, r >> SEGMENT_SHIFT, r & 1023, 0);
                    speed = racerSpeeds[k][0];
                    laneX = (k % 3 - 1) * (GameScreen.halfWidth >> 1);
                    // In mode 3, racer 0 is variant 0, so rear-ending it never counts as a wrong
                    // hit.
                    variant = GameScreen.gameMode == 3 && k == 0 ? 0 : 1;
                    crashed = false;
                    active = true;
                    break;
                }
            }
        }
        rank = remaining();
        if (!active) return;
        // the embodied racer: speed of its skill, inside line in curves, around the player
        int k = embodiedRacer;
        int target = (k >= 0 ? racerSpeeds[k][1] : topSpeed()) * curveFactor(segment) >> 12;
        speed += Math.max(-32768 * dt >> 12, Math.min(24576 * dt >> 12, target - speed));
        // Takes the inside line: the lane moves against angleX, reaching half the half-width at
        // |angleX| 85.
        int lane = -GameScreen.angleX[segment] * (GameScreen.halfWidth >> 1) / 85;
        Car p = GameScreen.player;
        int gap = p.distanceTo(this);
        // When the player is less than 2 segments ahead and within 300 across, the racer aims 400
        // from the player's line toward the centre.
        if (gap > 0 && gap < 2048 && Math.abs(p.laneX - laneX) < 300) {
            lane = p.laneX > 0 ? p.laneX - 400 : p.laneX + 400;
        }
        lateralSpeed = Math.max(-2000, Math.min(2000, (lane - laneX) * 2));
    }

    /** Simulated racers still ahead of the player, not counting the embodied one. */
    int remaining() {
        int me = GameScreen.player.raceDistance(), n = 0;
        for (int k = 0; k < racers(); k++) {
            // The embodied racer is skipped only while the rival is active, so it isn't counted
            // twice.
            if ((k != embodiedRacer || !GameScreen.rival.active) && progress[k] > me) n++;
        }
        return n;
    }

    private static int curveFactor(int seg) {
        // Rebuilt when the segment count changes or after resetTrackObjects clears it.
        if (curveFactors == null || curveFactors.length != GameScreen.segmentCount) {
            curveFactors = new int[GameScreen.segmentCount];
            for (int i = 0; i < curveFactors.length; i++) {
                // Example: |angleX| 10 gives 3856 (94 %); from 86 on the floor of half speed
                // applies.
                curveFactors[i] = Math.max(2048, 4096 - Math.abs(GameScreen.angleX[i]) * 24);
            }
        }
        return curveFactors[seg];
    }

    /** Top speed of each racer from its skill, relative to the player's car. */
    static void applySpeedLimits() {
        if (racerSpeeds == null) racerSpeeds = new int[7][2];
        int top = GameScreen.player.topSpeed();
        for (int k = 0; k < 7; k++) {
            // A racer's top is (96 + skill) / 128 of the player's: skill 32 matches it, 0 gives 75
            // % and 10 gives 83 %.
            racerSpeeds[k][1] = (int) ((long) top * (96 + racerSkill[k][0]) >> 7);
        }
    }

    /** The racers on the grid ahead of the player, who starts last. */
    static void resetRivals() {
        progress = new int[7];
        if (racerSpeeds == null) racerSpeeds = new int[7][2];
        int n = racers();
        for (int k = 0; k < 7; k++) {
            // Racers start 600 apart ahead of the line: with 7 racers, k = 0 at 4199 down to k = 6
            // at 599. Indices at n and above start at -1 or further back.
            progress[k] = (n - k) * 600 - 1;
            racerSpeeds[k][0] = 0;
        }
        applySpeedLimits();
        embodiedRacer = -1;
        contactCount = 0;
    }

    /** Per-race state of the player, the traffic and the objects; mode-3 goal. */
    static void resetTrackObjects() {
        Car p = GameScreen.player;
        p.finished = false;
        p.crashed = false;
        p.airborne = false;
        p.spin = 0;
        p.level = 0;
        p.raceTime = 0;
        p.height = 0;
        p.steering = 0;
        p.durability = p.stats[2];
        currentGear = 1;
        slowdownTime = 0;
        objective[0][0] = 0;
        objective[0][1] = 3;
        curveFactors = null;
        Car t = GameScreen.leftCar;
        t.attachTo(p, 30 << SEGMENT_SHIFT);
        t.laneX = GameScreen.halfWidth >> 1;
        t.variant = 1;
        t.speed = kmh(t.stats[6]);
        t.active = true;
    }

    static void beginRace() {
        raceState = 2;
        GameScreen.player.raceTime = 0;
        for (int k = 0; k < 7; k++) {
            if (racerSpeeds != null) racerSpeeds[k][0] = 0;
        }
    }

    /** Crash start and crash end: no effects, contacts or boosts carry over. */
    static void resetAll() {
        hitFlags = 0;
        hitTimer = 0;
        GameScreen.boostActive = false;
        GameScreen.player.level = 0;
    }

    static void clearEffects() {
        gripFront = 4096;
        gripRear = 4096;
        slowdownTime = 0;
        GameScreen.player.lateralSpeed = 0;
        GameScreen.player.steering = 0;
    }

    /** Respawn: the player is back on the road, upright and whole, the camera behind it. */
    static void resetCamera() {
        Car p = GameScreen.player;
        int hw = GameScreen.halfWidth;
        if (p.laneX > hw - 200 || p.laneX < 200 - hw) p.laneX = 0;
        p.state = 0;
        p.prevState = 0;
        p.speed = 0;
        p.height = 0;
        p.durability = p.stats[2];
        currentGear = 1;
        GameScreen.cameraSegment = p.segment;
        // The camera sits 640 units behind the player. Example: offset 300 puts it at 684 in the
        // previous segment; segment 0 wraps to the last segment.
        GameScreen.cameraOffset = p.segmentOffset - 640;
        if (GameScreen.cameraOffset < 0) {
            GameScreen.cameraOffset += 1024;
            if (--GameScreen.cameraSegment < 0) GameScreen.cameraSegment += GameScreen.segmentCount;
        }
        GameScreen.cameraX = p.laneX;
        GameScreen.pitchOffset = 0;
    }

    /** Kind 2, traffic: cruises at stats[6] km/h in its lane, comes back ahead when passed. */
    void steer(int dt) {
        Car p = GameScreen.player;
        raceTime += dt;
        if (!active) {
            // After 8 s inactive, traffic reappears 30 segments ahead in a lane set by the
            // player's segment % 3.
            if (raceState == 2 && raceTime > 32768 && !p.finished) {
                attachTo(p, 30 << SEGMENT_SHIFT);
                laneX = (p.segment % 3 - 1) * (GameScreen.halfWidth >> 1);
                active = true;
            }
            return;
        }
        speed = kmh(stats[6]);
        // Keeps the half lane on its current side; laneX 0 goes left.
        int lane = laneX > 0 ? GameScreen.halfWidth >> 1 : -(GameScreen.halfWidth >> 1);
        lateralSpeed = (lane - laneX) * 2;
        int gap = distanceTo(p);
        if (gap < -(4 << SEGMENT_SHIFT) || gap > 40 << SEGMENT_SHIFT) {
            active = false;
            raceTime = 0;
        }
    }

    /** Kind 3: cruises at half its top speed; direction 2 blocks the player's lane ahead. */
    void brake(int dt) {
        if (!active) return;
        raceTime += dt;
        Car p = GameScreen.player;
        int target = topSpeed() >> 1;
        int lane = laneX;
        if (direction == 2) {
            // With direction 2 it drives at no more than 3/4 of the player's speed, in the
            // player's lane.
            target = Math.min(target, p.speed * 3 / 4);
            lane = p.laneX;
        }
        // Accelerates at up to 5 m/s² and brakes at up to 10 m/s².
        speed += Math.max(-40960 * dt >> 12, Math.min(20480 * dt >> 12, target - speed));
        lateralSpeed = Math.max(-1200, Math.min(1200, (lane - laneX) * 2));
    }

    /** Kind 5: announced for 3 s, then drops the two light objects ahead, leaves after 20 s. */
    void coast(int dt) {
        if (!active) return;
        int before = raceTime;
        raceTime += dt;
        countdownActive = raceTime < 12288;
        // The countdown lasts 3 s. A drop happens whenever raceTime passes a multiple of 16384 (4
        // s), i.e. at 4, 8, 12, 16 and 20 s. Comparing before and after catches each crossing for
        // any dt below 4 s. The first free extra object is used; if none is free, nothing drops.
        if (raceTime >= 12288 && before / 16384 != raceTime / 16384) {
            for (int i = 0; i < GameScreen.extraCars.length; i++) {
                Car c = GameScreen.extraCars[i];
                if (!c.active) {
                    c.attachTo(GameScreen.player, 8 << SEGMENT_SHIFT);
                    // Drops 8 segments ahead, 150 to either side of the player, 600 up and at
                    // rest.
                    c.laneX = GameScreen.player.laneX + (i == 0 ? -150 : 150);
                    c.speed = 0;
                    c.height = 600;
                    c.variant = 1;
                    c.active = true;
                    break;
                }
            }
        }
        if (raceTime > 81920) {
            active = false;
            countdownActive = false;
        }
    }

    /** Kind 4: a dropped object falls to the road and stays until left behind. */
    void update(int dt) {
        if (!active) return;
        // Falls at a constant 12 m/s.
        if (height > 0) height = Math.max(0, height - (1200 * dt >> 12));
        if (distanceTo(GameScreen.player) < -(2 << SEGMENT_SHIFT)) active = false;
    }

    /** Start grid: the car idles with a bounce of amp units over period, harder when revving. */
    void update(int dt, int period, int amp, boolean revving) {
        raceTime += dt;
        // The phase runs 0..2047 over period. |amp * sin| gives two bumps per period, doubled when
        // revving. period must be above 0.
        int a = (raceTime % period) * 2048 / period;
        height = Math.abs(amp * RandomUtil.sinTable[512 - a & 2047] >> 12) * (revving ? 2 : 1);
        if (!revving) speed = Math.max(0, speed - (40960 * dt >> 12));
    }

    /** Contact with the player: momentum exchange, push apart, report it. */
    void checkContact() {
        Car p = GameScreen.player;
        int bit = 1 << id;
        int d = distanceTo(p);
        int dx = laneX - p.laneX;
        // The contact box is ±300 along and ±180 across. A player more than 200 up, or crashed,
        // touches nothing, and leaving the box clears the bit so the next touch counts anew.
        if (d < -300 || d > 300 || dx < -180 || dx > 180 || p.height > 200 || p.crashed) {
            hitFlags &= ~bit;
            return;
        }
        int push = dx >= 0 ? 1 : -1;
        // While still touching, the two are pushed 20 apart per call with no new hit.
        if ((hitFlags & bit) != 0) {
            p.laneX -= push * 20;
            laneX += push * 20;
            return;
        }
        hitFlags |= bit;
        int closing = d > 0 ? p.speed - speed : speed - p.speed;
        // 3: closing above 100 km/h (never for dropped objects); 1: side hit, more than 120 apart
        // across; 0: the player runs into this from behind; 2: this hits the player from behind.
        int hitType = closing > 113777 && kind != 4 ? 3 : (dx > 120 || dx < -120) ? 1 : d > 0 ? 0 : 2;
        int m1 = p.stats[9] + 1, m2 = kind == 4 ? 50 : (stats != null ? stats[9] : 100) + 1;
        // Both cars take the momentum-weighted speed with masses stats[9] + 1 (51 for kind 4, 101
        // without stats). The front one gets +1 m/s and the rear one -1 m/s, floored at 0.
        // Example: the player at 30 m/s (mass 101) behind 20 m/s (mass 51) gives v ≈ 26.6, player
        // 25.6, object 27.6.
        int v = (int) (((long) p.speed * m1 + (long) speed * m2) / (m1 + m2));
        if (d > 0) {
            p.speed = Math.max(0, v - 4096);
            speed = v + 4096;
        } else {
            p.speed = v + 4096;
            speed = Math.max(0, v - 4096);
        }
        p.laneX -= push * 60;
        laneX += push * 60;
        if (kind == 1) contactCount++;
        if (GameScreen.gameMode == 3 && hitType == 0 && variant != 0) objective[0][0]++;
        hitTimer = 1024;
        slowdownTime = 4096;
        GameScreen.boostLevel = Math.max(0, GameScreen.boostLevel - 256);
        for (int i = 0; sparkOffsets != null && i < sparkOffsets.length; i++) {
            sparkOffsets[i][0] = ((i * 37) % 41) - 20;
            sparkOffsets[i][1] = -((i * 23) % 29);
        }
        GameScreen.shake(2048, 3, 3, hitType + 1);
        GameScreen.onCollision(this, hitType);
        // Example: closing at 10 m/s (40960) costs 102 + 50 = 152.
        p.durability -= Math.abs(closing) / 400 + 50;
        // Dropped objects, and kind 3 when rear-ended, vanish.
        if (kind == 4 || kind == 3 && hitType == 0) active = false;
        if (hitType == 3 || p.durability <= 0) p.crash();
    }

    static void spawnItem() {
        Car t = GameScreen.trafficCar;
        Car p = GameScreen.player;
        t.attachTo(p, 12 << SEGMENT_SHIFT);
        t.laneX = (p.segment % 3 - 1) * (GameScreen.halfWidth >> 1);
        t.speed = p.speed >> 1;
        t.direction = 0;
        t.variant = 1;
        t.active = true;
    }

    static void spawnHazard() {
        Car h = GameScreen.hazardCar;
        h.attachTo(GameScreen.player, 2 << SEGMENT_SHIFT);
        h.raceTime = 0;
        h.countdownActive = true;
        h.active = true;
    }

    static void spawnBonus() {
        Car b = GameScreen.scoreCar;
        b.attachTo(GameScreen.player, 6 << SEGMENT_SHIFT);
        b.laneX = 0;
        b.speed = kmh(b.stats[6]);
        b.active = true;
    }

    /** Projects the object inside draw slot `slot`; false when behind the near plane or off screen. */
    boolean projectToSlot(int slot) {
        return project(slot, segmentOffset, laneX);
    }

    private boolean project(int slot, int o, int x) {
        int depth = GameScreen.roadDepth[slot] + (GameScreen.roadStepDepth[slot] * o >> 12);
        // Near plane at depth 500.
        if (depth < 500) return false;
        x += GameScreen.roadX[slot] + (GameScreen.roadStepX[slot] * o >> 12);
        int y = GameScreen.roadY[slot] + (GameScreen.roadStepY[slot] * o >> 12);
        // Scale is 4096 at depth cameraFov. Only objects whose centre lies within 240 px of x 120
        // are kept.
        drawScale = (GameScreen.cameraFov << 12) / depth;
        posX = 120 + (x * drawScale >> 12);
        posY = GameScreen.horizonY - (y * drawScale >> 12);
        return posX > -120 && posX < 360;
    }

    /** Ground mark (kinds 0 and 4): the shadow stays on the road under a lifted object. */
    void drawShadow() {
        GameScreen.drawCachedFrame(5, drawScale, posX, posY, 0);
    }

    /** The object itself (kind 5 hovers at slot 2, mid-segment). */
    void drawBody() {
        Graphics g = GameScreen.graphics;
        if (kind == 5) {
            if (!project(2, 512, laneX)) return;
            // Hovers 300 units up; the animation loops every 2048 (0.5 s).
            drawFrame(hazardSprite, 0, posX, posY - (300 * drawScale >> 12), raceTime & 2047, 2048);
            return;
        }
        int y = posY - (height * drawScale >> 12);
        switch (kind) {
            case 0: {
                int frame = crashed ? 6 + (spin >> 11 & 1) : 3 + index;
                carSprite.draw(g, frame, posX, y, 0);
                if (!hasBonus) bonusSprite.drawAnimFrame(g, stats[index == 0 ? 10 : 11], 0, posX, y, 0);
                // While nitro is on, flames cycle through frames 7-9 every 1/16 s.
                if (level > 1) GameScreen.drawCachedFrame(7 + (raceTime >> 8) % 3, 4096, posX, y, 0);
                if (crashed) crashSprite.draw(g, (raceTime >> 9) & 3, posX, y - 20, 0);
                if (hitTimer > 0 && sparkOffsets != null) {
                    for (int i = 0; i < sparkOffsets.length; i++) {
                        // Sparks rise up to 16 px as hitTimer runs down from 1024.
                        sparkSprite.draw(g, 0, posX + sparkOffsets[i][0], y + sparkOffsets[i][1] - (1024 - hitTimer) / 64, 0);
                    }
                }
                GameScreen.drawPopups(posX, y - 40);
                break;
            }
            case 1:
                // Frame 0 when sliding faster than 600 sideways; flag 1 mirrors it when moving
                // left.
                GameScreen.drawCachedFrame(lateralSpeed > 600 || lateralSpeed < -600 ? 0 : 1, drawScale, posX, y, lateralSpeed < 0 ? 1 : 0);
                break;
            case 2:
                GameScreen.drawCachedFrame(6, drawScale, posX, y, 0);
                break;
            case 3:
                // Frame 0 at scale 4096 or more, then one step per 1024 less, up to 3.
                trafficSprite.draw(g, Math.min(3, (4096 - Math.min(4096, drawScale)) >> 10), posX, y, 0);
                break;
            case 4:
                GameScreen.drawCachedFrame(this == GameScreen.extraCars[0] ? 2 : 3, drawScale, posX, y, 0);
                break;
            default:
                GameScreen.drawCachedFrame(4, drawScale, posX, y, 0);
                break;
        }
    }

    /** Frame time * count / duration of animation anim (clamped), drawn at (x, y). */
    static void drawFrame(Sprite s, int anim, int x, int y, int time, int duration) {
        int n = s.countOf(anim);
        // Example: 4 frames over 2048 at time 1000 gives frame 1.
        int f = duration > 0 ? time * n / duration : 0;
        if (f >= n) f = n - 1;
        if (f < 0) f = 0;
        s.drawAnimFrame(GameScreen.graphics, anim, f, x, y, 0);
    }
}
