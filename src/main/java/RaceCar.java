/**
 * Race car
 */
public final class RaceCar {

  // Limits for desired game play
  private int steepAccel;
  /**
   * accel and the other limits below are read from Tuning.values in the constructor; accel applies
   * when steerCos is -1500 or higher, steepAccel below that.
   */
  private int accel;
  private int friction;
  /**
   * Multiplied by 5 when the car enters the finishing state 3, so braking is stronger during the
   * finishing run.
   */
  private int brakeForce;
  /**
   * Both thresholds are stored shifted left by 10 and are compared with the normal velocity on
   * landing; damageThreshold is also compared, negated, with speed when the car stalls on a slope.
   */
  private int damageThreshold;
  private int crashThreshold;

  // Animation state and link to view
  public int[] xPos;
  /**
   * Per-car arrays of length numSpots: index 0 is the lead car moved by the physics, and indices 1
   * to carCount-1 are placed each step by interpolating the checkpoint ring.
   */
  public int[] yPos;
  public int[] heading;
  /**
   * For index 0 this is the track point the car has passed, advanced in update; trailing cars copy
   * it from checkpoint slot 2.
   */
  public int[] segmentIndex;
  public int xVel;
  public int yVel;
  /**
   * (steerCos, steerSin) is the current segment's normal, (segDy, -segDx) divided by the segment
   * length in 4096 fixed point; the segment direction is therefore (-steerSin, steerCos).
   */
  private int steerCos;
  private int steerSin;
  /**
   * speed is the approximate velocity length from updateSpeed; maxSpeed is the largest value
   * reached.
   */
  public int speed;
  int maxSpeed;

  /**
   * Grows by -normalVel/16 while pressing into the track and loses 1/16 of itself each step; above
   * 500 it earns targetSpeed.
   */
  private int tension;
  private boolean onTrack;
  /**
   * True when car 0 is more than 1200 units (in the >>4 scale) above its segment line.
   */
  public boolean isAirborne;
  /**
   * Counts consecutive 20 ms steps with onTrack false; multiplied by 20 it gives milliseconds.
   */
  private int slowFrames;
  /**
   * Set on a landing after more than 500 ms off the track and cleared once the landing velocity
   * has been checked.
   */
  private boolean wasFast;
  /**
   * Cars still attached; totalCars is reset to it at the start of each update, so getFinishedCount
   * gives the cars lost during the latest update call.
   */
  public int carCount;
  private int totalCars;

  // Driving model
  private int timeAccum;
  /**
   * Milliseconds supplied by callers; update runs 20 ms steps while this exceeds timeAccum.
   */
  private int timeBudget;

  /**
   * Set to stateFrames when a landing breaks off one trailing car, otherwise reset to 0 on that
   * landing check.
   */
  public int placeRank;
  private int state; // 0 running, 1 falling, 2 crashed, 3 finished
  /**
   * Steps spent in the current state; reset on every state change.
   */
  int stateFrames;
  /**
   * displaySpeed moves toward targetSpeed by a quarter of the gap each step, at least 1;
   * targetSpeed is raised by tension and lowered by damage.
   */
  int displaySpeed;
  int targetSpeed;
  /**
   * Set to 200 when a car is lost; the next scoring step subtracts damage times the multiplier
   * from targetSpeed.
   */
  private int damage;
  /**
   * Holds a value from 0 to 2 per car, derived from enginePower in the constructor and set to 0
   * when the cars start falling.
   */
  public byte[] carType;

  /**
   * Constructor speed argument; scales the targetSpeed gain from tension.
   */
  public int enginePower;

  // Save track length for quick access
  public int trackLength;

  /**
   * A ghost reads the ghost inputs, skips input polling, rendering, BoardState records and
   * scoring.
   */
  public boolean isGhost = false;

  /**
   * Scaled position of car 0, frozen while state is 1 or 2 so the view stays where the crash or
   * fall began.
   */
  public int focusX = 0;
  public boolean drifting;

  public int focusY = 0;
  /**
   * lastX is car 0's x at the last grounded step; maxProgress is the largest per-step advance
   * seen, starting at 122880.
   */
  private int lastX;
  private int maxProgress;
  /**
   * Incremented when airborne or tension is above 500, otherwise decremented, and kept between 0
   * and 20.
   */
  private int streak;

  public RaceView renderer;
  /**
   * Filled each step from the accelerate and brake inputs, not from steering.
   */
  private boolean steerLeft = false;
  private boolean steerRight = false;

  /**
   * getMultiplier combines these; both return to 1 when comboTimer runs out or damage is applied.
   */
  private int multiplier = 1;
  private int combo = 1;
  /**
   * Latches so multiplier rises once per crossing of Tuning.comboSpeed, rearming only when speed
   * falls to Tuning.comboResetSpeed; wasAtMaxTwo latches combo the same way.
   */
  private boolean wasAtMax = false;
  private boolean wasAtMaxTwo = false;
  /**
   * Set when damage is applied; blocks tension scoring until tension drops to 500 or less.
   */
  private boolean recovered = false;
  /**
   * Milliseconds left in the current combo, set to 5000 on each bump and lowered by 20 per step.
   */
  private int comboTimer = 0;
  /**
   * 0 after a multiplier bump, 1 after a combo bump.
   */
  int lastEvent;

  /**
   * Position of car 0 at the start of the current update call, before any step runs.
   */
  int savedX;
  int savedY;

  /**
   * Slot of the newest checkpoint in the five-slot ring.
   */
  private int checkpointIndex = 0;

  /**
   * Ring of recent lead-car positions; walking backwards from checkpointIndex gives the points the
   * trailing cars follow.
   */
  private int[][] checkpoints = new int[5][6];
  /**
   * 0, 1: x, y
   * 2: track segment
   * 3: track ceiling
   * 4: unused
   * 5: vy
   */

  public boolean panicking = false;
  /**
   * y of car 0 recorded while panicking; getPanicY returns it scaled.
   */
  private int panicY;
  /**
   * displaySpeed at the start of the current step, used by getFrameSpeedDelta.
   */
  private int prevSpeed;

  /**
   * Lines up numSpots cars behind track point 8, 102400 apart in x at that point's height, and
   * seeds the checkpoint ring at the same spacing; it reads TrackLoader arrays and Tuning.values,
   * so those must be filled first.
   */
  public RaceCar(int numSpots, int speed, int lane /* ignored */,
      boolean isGhost) {
    this.isGhost = isGhost;
    int startY = TrackLoader.ys[8];
    // Finishing starts once segmentIndex[0] exceeds trackLength - 6.
    trackLength = TrackLoader.pointCount - 8;

    enginePower = speed;
    damage = 0;
    stateFrames = 0;
    maxProgress = 122880;
    timeBudget = 0;
    timeAccum = 0;
    carType = new byte[numSpots];
    xPos = new int[numSpots];
    yPos = new int[numSpots];
    heading = new int[numSpots];
    xVel = 0;
    yVel = 0;
    segmentIndex = new int[numSpots];
    steerCos = 0;
    // The first normal points along negative y until the segment loop in update replaces it.
    steerSin = -4096;
    this.speed = 0;
    maxSpeed = 0;
    onTrack = true;
    isAirborne = false;
    slowFrames = 0;
    wasFast = false;
    streak = 0;
    for (int i = 0; i < numSpots; i++) {
      // Each car takes up to 2 from the remaining speed, clamped at 0; speed 5 gives types 2, 2,
      // 1, 0, ...
      int carNum = Math.min(2, speed);
      speed -= 2;
      carNum = Math.max(0, carNum);

      carType[i] = (byte) carNum;
      // Car i starts i spacings of 102400 behind point 8 in x.
      xPos[i] = -i * 102400 + TrackLoader.xs[8];
      yPos[i] = startY;
      heading[i] = 0;
      segmentIndex[i] = 8;
    }
    lastX = xPos[0];

    int len = checkpoints.length;
    for (int i = 0; i < len; i++) {
      // Slot i sits (4 - i) spacings behind point 8, so slot 4, the newest, matches car 0 and slot
      // 3 matches car 1.
      checkpoints[i][0] = (i - len + 1) * 102400
          + TrackLoader.xs[8];
      checkpoints[i][1] = startY;
      checkpoints[i][2] = 0;
      checkpoints[i][3] = startY;
      checkpoints[i][5] = 0; // vy init
    }
    checkpointIndex = len - 1;
    carCount = numSpots;
    totalCars = carCount;
    // state is 0 here, so focus is set to car 0's scaled position.
    updateFocus();
    steepAccel = Tuning.values[0];
    accel = Tuning.values[1];
    friction = Tuning.values[2];
    brakeForce = Tuning.values[3];
    // Shifted left by 10 to match the scale of the normal velocity they are compared with.
    damageThreshold = Tuning.values[4] << 10;
    crashThreshold = Tuning.values[5] << 10;
  }

  public final int getFrameSpeedDelta() {
    return displaySpeed - prevSpeed;
  }

  public final int getFinishedCount() {
    // Cars lost since the start of the latest update call.
    return totalCars - carCount;
  }

  public final int getMultiplier() {
    // combo 3 and multiplier 2 give 4; the result is capped at 9.
    return Math.min(combo + multiplier - 1, 9);
  }

  public final boolean isOutOfRace() {
    if (isFinished()) {
      return true;
    }
    // A falling or crashed car leaves the race after more than 1500 ms, that is 76 or more steps.
    if (state != 0 && stateFrames * 20 > 1500) {
      return true;
    }
    return false;
  }

  public final boolean isFinished() {
    if (state == 3) {
      return true;
    }
    return false;
  }

  public final boolean isActive() {
    if (state == 1 || state == 2) {
      return true;
    }
    return false;
  }

  private final void updateFocus() {
    // Focus follows car 0 only in states 0 and 3.
    if (!isActive()) {
      focusX = getX(0);
      focusY = getY(0);
    }
  }

  /**
   * Runs 20 ms steps while timeBudget exceeds timeAccum, so it can run up to one step ahead: with
   * 30 ms, two steps run and timeAccum reaches 40; a following 15 ms call (budget 45) runs one
   * more.
   */
  public final void update(int ms) {
    // One time step
    timeBudget += ms;
    // Snapshot for getFinishedCount.
    totalCars = carCount;
    // Position at the start of this update
    savedX = xPos[0];
    savedY = yPos[0];
    while (timeBudget > timeAccum) {
      if (!isGhost) {
        // Polled once per step, before reading the inputs.
        BoardState.pollInput();
      }
      if (isGhost) {
        steerLeft = BoardState.isGhostAccelerating();
        steerRight = BoardState.isGhostBraking();
      } else {
        steerLeft = BoardState.isAccelerating();
        steerRight = BoardState.isBraking();
      }

      RaceCar carState = this;
      // Move car
      final int stateAdvance = 20;
      // stateFrames and prevSpeed are updated before the state branches, so every state counts its
      // steps.
      carState.stateFrames++;
      carState.prevSpeed = carState.displaySpeed;

      // Falling adds gravity of 448 per step, applies friction and moves all cars rigidly,
      // spinning each by one degree per step, wrapped to 360 or less.
      if (this.state == 1) {

        // State falling

        carState.yVel += 448;

        // Friction
        carState.xVel -= carState.friction * carState.xVel >> 10;
        // friction/1024 of each velocity component is removed per step.
        carState.yVel -= carState.friction * carState.yVel >> 10;
        this.updateSpeed();
        for (int i = 0; i < carState.carCount; i++) {
          carState.xPos[i] += carState.xVel;
          carState.yPos[i] += carState.yVel;
          carState.heading[i]++;
          while (carState.heading[i] > 360) {
            carState.heading[i] -= 360;
          }
        }

      } else if (this.state != 2) { // 0 and 3

        // In running state, 3 is the finishing run

        // Advance to the track segment under the car
        while (true) {
          // Projects the vector to the next track point onto the segment direction; a negative
          // result means the car has passed that point, so the segment advances and the normal is
          // recomputed, repeating for several points in one step.
          int ti = carState.segmentIndex[0] + 1;
          int ahead = (TrackLoader.xs[ti] - carState.xPos[0]) >> 2;
          int below = (TrackLoader.ys[ti] - carState.yPos[0]) >> 2;
          int along;
          // When airborne on a segment with negative steerSin, the plain x difference is used
          // instead of the projection.
          if (carState.isAirborne && carState.steerSin < 0) {
            along = ahead;
          } else {
            along = -(ahead * carState.steerSin >> 12) + (below * carState.steerCos >> 12);
          }
          if (along >= 0) {
            break;
          }
          carState.segmentIndex[0]++;
          int seg = carState.segmentIndex[0];
          int segDx = TrackLoader.xs[seg + 1] - TrackLoader.xs[seg];
          int segDy = TrackLoader.ys[seg + 1] - TrackLoader.ys[seg];
          int segLength = Geometry.length(segDx, segDy);
          carState.steerCos = FixedMath.div(segDy, segLength);
          carState.steerSin = FixedMath.div(-segDx, segLength);
        }

        // Gravity is applied before the slope and acceleration checks.
        carState.yVel += 448;

        int segmentIndex = carState.segmentIndex[0];

        int sx = TrackLoader.xs[segmentIndex];
        int sy = TrackLoader.ys[segmentIndex];

        // Offsets are shifted right by 4 so the products with 4096-scale normals stay in range.
        int dx = (carState.xPos[0] - sx) >> 4;
        int dy = (carState.yPos[0] - sy) >> 4;

        // Signed distance along the normal; zero or below counts as on the track.
        int dxrot = ((dx * carState.steerCos) >> 12)
            + ((dy * carState.steerSin) >> 12);
        carState.onTrack = dxrot <= 0;

        if (!carState.onTrack) {
          carState.slowFrames++;
          // After more than 300 ms off the track, with a normal having steerCos at most 0 and
          // steerSin at least 0, the car starts falling.
          if (carState.steerCos <= 0 && carState.steerSin >= 0
              && carState.slowFrames * 20 > 300) {
            carState.state = 1;
            carState.stateFrames = 0;
            for (int i = 0; i < carState.carCount; i++) {
              carState.updateSegment(i, false);
              carState.carType[i] = 0;
            }
          }
        }
        if (carState.onTrack) {
          // A landing after more than 500 ms in the air: braking sets panic mode if the heading is
          // above -50 or the next segment turns by more than 4 either way; otherwise the car
          // explodes.
          if (carState.slowFrames * 20 > 500) {
            carState.wasFast = true;
            if (carState.heading[0] > -50
                || TrackLoader.headings[carState.segmentIndex[0] + 1] < -4
                || TrackLoader.headings[carState.segmentIndex[0] + 1] > 4) {
              if (carState.steerRight) {
                carState.panicking = true;
                carState.panicY = carState.yPos[0];
              }
            } else {
              carState.explode();
            }
          }

          if (TrackLoader.isGap(segmentIndex)) {
            carState.state = 1;
            carState.stateFrames = 0;
            for (int i = 0; i < carState.carCount; i++) {
              carState.updateSegment(i, false);
              carState.carType[i] = 0;
            }
            carState.onTrack = false;
          }
          // Records the air time in milliseconds for the current cursor cell when it beats the
          // stored value.
          if (GameFlow.bestAirtimes[GameFlow.cursorRow][GameFlow.cursorCol] < carState.slowFrames
              * 20) {
            GameFlow.bestAirtimes[GameFlow.cursorRow][GameFlow.cursorCol] = carState.slowFrames * 20;
          }
          carState.slowFrames = 0;
        }
        carState.drifting = false;
        carState.isAirborne = dxrot > 1200;
        if (!carState.isAirborne) {
          // Accelerate
          int acc = 0;
          // Accelerating uses steepAccel on steep normals (steerCos below -1500); braking only
          // applies when steerSin is negative and marks drifting.
          if (carState.steerLeft) {
            if (carState.steerCos < -1500) {
              acc = carState.steepAccel;
            } else {
              acc = carState.accel;
            }
          } else if (carState.steerRight && carState.steerSin < 0) {
            acc = -carState.brakeForce;
            carState.drifting = true;
          }
          // Velocity along the segment direction is zero or backwards on a segment with negative
          // steerSin: a gap makes the car fall; otherwise the speed check may explode it, it
          // stops, and it restarts from rest if accelerating.
          if (-carState.steerSin * carState.xVel
              + carState.steerCos * carState.yVel <= 0
              && carState.steerSin < 0) {
            if (TrackLoader.isGap(segmentIndex)) {
              carState.state = 1;
              carState.stateFrames = 0;
              for (int i = 0; i < carState.carCount; i++) {
                carState.updateSegment(i, false);
                carState.carType[i] = 0;
              }
            } else {
              if (carState.speed > -carState.damageThreshold) {
                carState.explode();
              }
              carState.xVel = 0;
              carState.yVel = 0;
              carState.speed = 0;
              if (acc > 0) {
                // Acceleration is applied along the segment direction (-steerSin, steerCos),
                // scaled down by 64.
                carState.xVel -= acc * carState.steerSin >> 6;
                carState.yVel += acc * carState.steerCos >> 6;
                carState.updateSpeed();
              }
            }
          } else {
            carState.xVel -= acc * carState.steerSin >> 6;
            carState.yVel += acc * carState.steerCos >> 6;
            carState.updateSpeed();
            // Braking below a speed of 5 << 10 brings the car to a full stop.
            if (carState.speed < (5 << 10) && acc < 0) {
              carState.xVel = 0;
              carState.yVel = 0;
              carState.speed = 0;
            }
          }
          // Grounded heading moves a quarter of the way (1024/4096) toward the next segment's
          // heading each step.
          carState.heading[0] = lerpAngle(TrackLoader.headings[segmentIndex + 1],
              carState.heading[0], 1024);
        } else {
          // In the air the heading moves 1/16 of the way toward the velocity direction.
          carState.heading[0] = lerpAngle(
              angleBetween(carState.xVel, carState.yVel, carState.heading[0]),
              carState.heading[0], 256);
        }

        if (carState.panicking
          && (carState.state == 1 || carState.state == 2)) {
          carState.panicking = false;
        }

        // Force
        int fx = 0;
        int fy = 0;
        // Panic ends when the next segment turns by 10 or more either way, or when accelerating on
        // a flatter one; panicY follows the car while the next turn is negative.
        if (carState.panicking) {
          int nextTurn = TrackLoader.headings[carState.segmentIndex[0] + 1];
          if (nextTurn < 0) {
            carState.panicY = carState.yPos[0];
          }
          if (nextTurn < 10 && nextTurn > -10) {
            if (carState.steerLeft) {
              carState.panicking = false;
            }
          } else {
            carState.panicking = false;
          }
        }
        if (carState.onTrack) {
          // Velocity component along the normal; on a landing below crashThreshold explodes, below
          // damageThreshold drops the last trailing car if more than one remains.
          int normalVel = ((carState.xVel * carState.steerCos) >> 12)
              + ((carState.yVel * carState.steerSin) >> 12);
          if (carState.wasFast) {
            if (normalVel < carState.crashThreshold) {
              carState.explode();
            } else {
              if (normalVel < carState.damageThreshold) {
                if (carState.carCount > 1) {
                  carState.carCount--;
                  carState.damage = 200;
                  carState.updateSegment(carState.carCount, true);
                  carState.placeRank = carState.stateFrames;
                } else {
                  carState.placeRank = 0;
                }
              } else {
                carState.placeRank = 0;
              }
            }
            carState.wasFast = false;
          }
          carState.tension -= normalVel < 0 ? normalVel >> 4 : 0;
          // Below 1024, a force of (640 - normalVel) along the normal pulls that component toward
          // 640; normalVel 0 gives +640.
          int maxTension = 1024 - 384;
          if (normalVel < 1024) {
            int diff = normalVel - maxTension;
            fx = 0 - ((diff * carState.steerCos) >> 12);
            fy = 0 - ((diff * carState.steerSin) >> 12);
          }
        }
        // Decay tension
        carState.tension -= carState.tension >> 4;

        // Friction
        carState.xVel -= carState.friction * carState.xVel >> 10;
        carState.yVel -= carState.friction * carState.yVel >> 10;
        carState.updateSpeed();

        // Position moves before the force is added, so the force takes effect next step.
        carState.xPos[0] += carState.xVel;
        carState.yPos[0] += carState.yVel;
        carState.xVel += fx;
        carState.yVel += fy;

        if (carState.onTrack) {
          int seg = carState.segmentIndex[0];
          // Project
          int px = carState.xPos[0] - TrackLoader.xs[seg];
          int py = carState.yPos[0] - TrackLoader.ys[seg];
          if (carState.steerSin < 0) {
            int prevDx = TrackLoader.xs[seg] - TrackLoader.xs[seg - 1];
            int prevDy = TrackLoader.ys[seg] - TrackLoader.ys[seg - 1];
            if (Math.abs(prevDx) > Math.abs(prevDy)) {
              int frac = FixedMath.div(px, prevDx);
              carState.yPos[0] = TrackLoader.ys[seg] + FixedMath.mul(frac, prevDy);
            } else {
              int frac = FixedMath.div(py, prevDy);
              carState.xPos[0] = TrackLoader.xs[seg] + FixedMath.mul(frac, prevDx);
            }
          } else {
            int height = (px * carState.steerCos >> 12)
                + (py * carState.steerSin >> 12);
            if (height < 0) {
              carState.xPos[0] -= height * carState.steerCos >> 12;
              carState.yPos[0] -= height * carState.steerSin >> 12;
            }
          }
        }
        // Update checkpoints and trailing cars
        RaceCar cs = carState;
        // Distance from the newest checkpoint, in >>6 units; beyond 102400 a new checkpoint is
        // laid down.
        int cx = (cs.xPos[0] - cs.checkpoints[cs.checkpointIndex][0]) >> 6;
        int cy = (cs.yPos[0] - cs.checkpoints[cs.checkpointIndex][1]) >> 6;
        // Break into multiple segments
        int distsq = Geometry.sqrt(cx * cx + cy * cy);
        if (distsq > 102400) {
          int lastx = cs.checkpoints[cs.checkpointIndex][0] >> 12;
          int lasty = cs.checkpoints[cs.checkpointIndex][1] >> 12;
          cs.checkpointIndex = (cs.checkpointIndex + 1) % 5;
          // Places the new checkpoint 102400 from the last one: distsq 204800 gives 102400/50 =
          // 2048, so lastWeight is 2048 and the point is the midpoint; distsq above 102400 keeps
          // the divisor at least 25.
          int lastWeight = 102400 / (distsq >> 12);
          lastWeight = 4096 - lastWeight;
          cs.checkpoints[cs.checkpointIndex][0] = (cs.xPos[0] >> 12) * (4096 - lastWeight)
              + lastx * lastWeight;
          cs.checkpoints[cs.checkpointIndex][1] = (cs.yPos[0] >> 12) * (4096 - lastWeight)
              + lasty * lastWeight;
          cs.checkpoints[cs.checkpointIndex][2] = cs.segmentIndex[0];
          cs.checkpoints[cs.checkpointIndex][5] = 0; // vy init
          // Project onto ceiling line
          cs.checkpoints[cs.checkpointIndex][3] = cs.isAirborne ? (
              ((TrackLoader.xs[cs.segmentIndex[0] + 1] - TrackLoader.xs[cs.segmentIndex[0]]) >> 6)
                < 64 ? // Nearly vertical segment
                ( 
              (TrackLoader.xs[cs.segmentIndex[0] + 1] - TrackLoader.xs[cs.segmentIndex[0]]) >> 6)
                == 0 ? 
                      -4096 * 4096 : // avoids division by zero
                        (4096 * 4096) :

              TrackLoader.ys[cs.segmentIndex[0]]
                + (
                (TrackLoader.ys[cs.segmentIndex[0] + 1] - TrackLoader.ys[cs.segmentIndex[0]])
                    * ((cs.checkpoints[cs.checkpointIndex][0]
                      - TrackLoader.xs[cs.segmentIndex[0]])
                  / ((TrackLoader.xs[cs.segmentIndex[0] + 1] - TrackLoader.xs[cs.segmentIndex[0]]) >> 6)) >> 6))
              :
              cs.checkpoints[cs.checkpointIndex][1];
          if (cs.checkpoints[cs.checkpointIndex][3] 
              < cs.checkpoints[cs.checkpointIndex][1]) {
            cs.checkpoints[cs.checkpointIndex][3] = cs.checkpoints[cs.checkpointIndex][1];
          }
          // The remainder beyond the last checkpoint drives the trailing-car interpolation.
          distsq -= 102400;
        }
        // distsq 0 to 102400 maps to 0 to 4096; distsq 51200 puts each trailing car halfway
        // between its checkpoint and the next newer one.
        int aheadWeight = distsq / 25;
        int behindWeight = 4096 - aheadWeight;
        int nextCheckpointIndex = cs.checkpointIndex;
        int lastx = cs.checkpoints[nextCheckpointIndex][0] >> 12;
        int lasty = cs.checkpoints[nextCheckpointIndex][1] >> 12;
        for (int i = 1; i < cs.carCount; i++) {
          // Walks the ring backwards, wrapping from slot 0 to slot 4.
          if (--nextCheckpointIndex < 0) {
            nextCheckpointIndex = 4;
          }
          cx = cs.checkpoints[nextCheckpointIndex][0] >> 12;
          cy = cs.checkpoints[nextCheckpointIndex][1] >> 12;
          cs.xPos[i] = cx * behindWeight + lastx * aheadWeight;
          cs.yPos[i] = cy * behindWeight + lasty * aheadWeight;
          cs.segmentIndex[i] = cs.checkpoints[nextCheckpointIndex][2];
          lastx = cx;
          lasty = cy;
        }
        for (int i = 1; i < cs.carCount; i++) {
          // Each trailing car faces the car ahead of it.
          cs.heading[i] = angleBetween(cs.xPos[i - 1] - cs.xPos[i],
              cs.yPos[i - 1] - cs.yPos[i], cs.heading[i]);
        }
        for (int i = 0; i < cs.checkpoints.length; i++) {
          // Checkpoints fall by 448 per step on the track and 224 off it, then are clipped to
          // their ceiling value.
          cs.checkpoints[i][5] += cs.onTrack ? 448 : 224;
          cs.checkpoints[i][1] += cs.checkpoints[i][5];
          // Clip to ceiling
          cs.checkpoints[i][1] = Math.min(cs.checkpoints[i][3],
            cs.checkpoints[i][1]);
        }

        // Scoring runs only for the player car.
        if (!carState.isGhost) {
          RaceCar scored = carState;
          if (!carState.isGhost) {
            if (scored.tension > BoardState.maxTension) {
              BoardState.maxTension = scored.tension;
            }
          }
          {
            if (scored.comboTimer > 0) {
              scored.comboTimer -= 20;
              if (scored.comboTimer <= 0) {
                scored.multiplier = 1;
                scored.combo = 1;
              }
            }
            // Damage cuts targetSpeed by 200 times the multiplier, not below 0, and resets the
            // combo.
            if (scored.damage > 0) {
              scored.targetSpeed -= scored.damage * scored.getMultiplier();
              scored.damage = 0;
              scored.recovered = true;
              scored.multiplier = 1;
              scored.combo = 1;
              if (scored.targetSpeed < 0) {
                scored.targetSpeed = 0;
              }
            } else {
              if (scored.speed >= Tuning.comboSpeed) {
                if (!scored.wasAtMax) {
                  scored.multiplier++;
                  scored.comboTimer = 1000 * 5;
                  scored.wasAtMax = true;
                  scored.lastEvent = 0;
                }
              } else if (scored.speed <= Tuning.comboResetSpeed) {
                scored.wasAtMax = false;
              }
              // The combo rises once after 2000 ms off the track while speed exceeds 2048.
              if (!scored.onTrack && scored.slowFrames * 20 >= 2000
                  && scored.speed > (1 << 11)) {
                if (!scored.wasAtMaxTwo) {
                  scored.combo++;
                  scored.comboTimer = 1000 * 5;
                  scored.wasAtMaxTwo = true;
                  scored.lastEvent = 1;
                }
              } else {
                scored.wasAtMaxTwo = false;
              }
              if (scored.tension > 500) {
                if (!scored.recovered) {
                  // Tension above 500 adds tension * scoreRate / 4096, times enginePower and the
                  // multiplier, to targetSpeed.
                  int diff = (FixedMath.mul(scored.tension, Tuning.scoreRate) >> 12);
                  scored.targetSpeed += diff * (scored.enginePower * scored.getMultiplier());
                }
              } else {
                scored.recovered = false;
              }
            }
            if (scored.targetSpeed != scored.displaySpeed) {
              int step = scored.targetSpeed - scored.displaySpeed;
              // From 0 toward 100, displaySpeed rises by 25, then 18, and so on, ending with steps
              // of 1.
              int increment = Math.max(1, Math.abs(step) >> 2);
              if (step > 0) {
                scored.displaySpeed += increment;
              } else {
                scored.displaySpeed -= increment;
              }
            }
          }
        }

        // Track travel distance
        if (!carState.isAirborne) {
          // Grounded x progress per step; a new maximum, scaled by TrackLoader.SCALE, updates
          // BoardState.maxDistance for the player.
          int x = carState.xPos[0];
          int progress = x - carState.lastX;
          carState.lastX = x;

          if (progress > carState.maxProgress) {
            carState.maxProgress = progress;
            if (!carState.isGhost) {
              int tbl = FixedMath.mul(carState.maxProgress, TrackLoader.SCALE);
              if (tbl > BoardState.maxDistance) {
                BoardState.maxDistance = tbl;
              }
            }
          }
        }
        // Runs in states 0 and 3 only.
        carState.streak += !carState.isAirborne && carState.tension <= 500 ? -1 : 1;
        carState.streak = Math.min(carState.streak, 20);
        carState.streak = Math.max(carState.streak, 0);

        // Finishing animation
        if (carState.state == 0 && carState.segmentIndex[0] > carState.trackLength - 6) {
            // Near the end of the track the car enters state 3 with five times the brake force;
            // displaySpeed and targetSpeed are raised to 1 if zero.
            carState.stateFrames = 0;
            carState.state = 3;
            carState.brakeForce *= 5;
            if (carState.displaySpeed == 0) {
              carState.displaySpeed = 1;
              carState.targetSpeed = 1;
            }
        }
      }
      this.updateFocus();
      if (!isGhost) {
        // renderer must be set before update for a non-ghost car.
        this.renderer.advance(20);
      }
      timeAccum += stateAdvance;
      if (!isGhost) {
        if (GameFlow.gameMode == 1) {
          // The board clock advances only in game mode 1.
          BoardState.tick(20);
        }
      }
    }
  }

  private static int angleBetween(int cx, int cy, int heading) {
    int len = Geometry.length(cx, cy);
    // Vectors shorter than FixedMath.div(5, 10) keep the previous heading.
    if (len < FixedMath.div(5, 10)) {
      return heading;
    }
    int angle = Geometry.angle(FixedMath.div(cx, len),
        FixedMath.div(cy, len), false);
    // Convert to degrees in [0,360]
    angle = 270 + (360 * angle >> 12);
    if (angle > 360) {
      angle -= 360;
    }
    return angle;
  }

  /**
   * Lerps an angle. Handles angle wrap around.
   * @param a Target angle in degrees
   * @param b Current angle in degrees
   * @param alpha Fixed weight of a
   */
  private static final int lerpAngle(int a, int b, int alpha) {
    // a=350, b=10, alpha 1024: a becomes -10, giving (10*3072 - 10*1024) >> 12 = 5.
    alpha = 4096 - alpha;
    // Special case wrap around
    if (Math.abs(b - a) > 180) {
      if (b > a) {
        b -= 360;
      } else {
        a -= 360;
      }
    }
    return (b * alpha + a * (4096 - alpha)) >> 12;
  }

  public final int getTrackAngle(int n) {
    // Callers keep segmentIndex[0] + 1 + n inside the headings array.
    return TrackLoader.headings[segmentIndex[0] + 1 + n];
  }

  private void explode() {
    // Spawns exploding debris for every remaining car, last to first, leaving carCount at 0.
    while (carCount > 0) {
      carCount--;
      updateSegment(carCount, true);
    }
    slowFrames = 0;
    state = 2;
    stateFrames = 0;
  }

  private void updateSegment(int index, boolean explode) {
    // Debris position comes from getX and getY, so it uses the 3/2 view scale.
    this.renderer.spawnDebris(getX(index), getY(index), carType[index], explode,
        index, isGhost);
  }

  private final void updateSpeed() {
    int cx = Math.abs(xVel);
    int cy = Math.abs(yVel);
    if (cx > cy) {
      // Keep the larger component in cy
      int tmp = cx;
      cx = cy;
      cy = tmp;
    }
    // Octagonal length approximation: s = maxComponent + 13/32 * minComponent
    speed = cy + (13 * cx >> 5);
    if (this.maxSpeed < this.speed) {
      this.maxSpeed = this.speed;
    }
    if (!isGhost) {
      if (this.speed > BoardState.topSpeed) {
        BoardState.topSpeed = this.speed;
      }
    }
  }

  public final int getX(int i) {
    // Multiplying before dividing keeps the fractional half.
    return (xPos[i] * 3) / 2;
  }

  public final int getY(int i) {
    return (yPos[i] * 3) / 2;
  }

  public final int getPanicY() {
    return (panicY * 3) / 2;
  }

  public final int getDistance(int i) {
    // x of car 0 minus i starting spacings, scaled like getX.
    return ((-i * 102400 + xPos[0]) * 3) / 2;
  }
}
