/*
 * Draws and animates a side-view race scene and its HUD. The scene covers parallax background
 * layers, the track polyline with coloured bands and stripes, roadside supports, cars with wheels
 * and trailing segments, skid marks, particles, flame puffs, laser streaks, a crash wobble and
 * shard bursts. A second screen shows a summary panel with a scrolling minimap. The advance,
 * updateLasers, updateHud and advanceMap methods move effect state forward by the elapsed step.
 * The render, drawHud, drawTrailLayer and drawPanel methods only read that state, except for small
 * caches such as the trail-layer positions. World positions carry 12 fractional bits: a screen
 * position is the world value minus the player's focus, shifted right by 12, plus the camera
 * offset. loadSprites stages 0 and 1 must run before setRaceStates and any per-frame call, because
 * those read the sprites unconditionally.
 */
import javax.microedition.lcdui.Graphics;

final class RaceView {
     private Sprite playerSprite;
     private Sprite opponentSprite;
     /**
      * Wheel anchor offsets in pixels, indexed by one of 32 heading sectors and then by wheel 0 or
      * 1. loadSprites stage 1 copies them from the layouts of each player sprite frame.
      */
     private int[][] wheelOffsetX;
     private int[][] wheelOffsetY;
     private Sprite wheelSprite;
     private Sprite shadowSprite;
     private int viewWidth;
     private int viewHeight;
     /**
      * Three rows of band colours, but render reads only row 0. A zero entry means no line is
      * drawn for that band offset. The static block sets colorCount and bandCount to the row
      * length, which is 14.
      */
     private static int[][] colorBands = {{11246152, 16179577, 9274198, 0, 0, 0, 0, 0, 0, 0, 0, 11246152, 16179577, 9274198},
             {8888994, 12312800, 7374464, 0, 0, 0, 0, 0, 0, 0, 0, 8888994, 12312800, 7374464},
             {4623023, 6795738, 4942460, 0, 0, 0, 0, 0, 0, 0, 0, 4623023, 6795738, 4942460}};
     /**
      * Stripe colours for sparse track points. render uses entry 0 for the two outer stripes and
      * entry 1 for the inner ones.
      */
     private static int[] roadColors = {9079177, 11579568, 13684944, 9079177};
     private static int colorCount;
     private static int bandCount;
     private static int stripeCount = 5;
     /**
      * The camera offset added to every world-to-screen conversion, held with 12 fractional bits.
      * It moves toward cameraMaxX/Y at cameraVelX/Y per step unit, as set by resetCamera.
      */
     private int cameraX;
     private int cameraY;
     private int cameraMaxX;
     private int cameraMaxY;
     private int cameraVelX;
     private int cameraVelY;
     private RaceCar playerState;
     private RaceCar rivalState;
     private int elapsedTime;
     private Sprite speedSprite;
     private Sprite highSpeedSprite;
     private Sprite playerHeadSprite;
     private Sprite opponentHeadSprite;
     /**
      * Per car (4) and per wheel (2), a random value of 0 or 1 chosen at load. It selects the
      * wheel sprite variant and the particle kind.
      */
     private int[][] wheelColorIndex;
     /**
      * Sixteen particles of six ints each: kind, age, x, y, x velocity and y velocity. Only the
      * first particleCount rows are live.
      */
     private int[][] particleData;
     private int particleCount;
     /**
      * Background layer sprites indexed by colour row (9), a single column and layer (4).
      */
     private Sprite[][][] trackSprites;
     private Sprite[][] edgeSprites;
     private Sprite[][] edgeShadowSprites;
     private Sprite[] barrierSprites;
     private Sprite[] barrierShadowSprites;
     private Sprite guardSprite;
     private Sprite guardShadowSprite;
     private Sprite trackMarkSprite;
     /**
      * Thrown debris pieces kept in parallel arrays of capacity 8. Only the first debrisCount
      * entries are updated and drawn, and setRaceStates resets the count to zero.
      */
     private int debrisCount;
     private boolean[] debrisActive = new boolean[8];
     private int[] debrisX = new int[8];
     private int[] debrisY = new int[8];
     private int[] debrisVelX = new int[8];
     private int[] debrisVelY = new int[8];
     private int[] debrisHeading = new int[8];
     private Sprite smokeSprite;
     private Sprite sparkSprite;
     private Sprite flameSprite;
     /**
      * Skid marks kept in a ring of 8 slots. ringIndex is the slot written last, and an age of 240
      * means the slot is hidden.
      */
     private int ringIndex = 0;
     private int[] trailX = new int[8];
     private int[] trailY = new int[8];
     private int[] trailAge = new int[8];
     private boolean[] trailFlag = new boolean[8];
     private int skidTimer;
     /**
      * Flame puffs stored as [car 4][puff 10][x, y, vx, vy, age]. Integer.MIN_VALUE in the age
      * marks a free slot. A negative age is a delay before the puff appears.
      */
     private int[][][] hitBoxes;
     /**
      * crashTimer counts down from 1000 after a finish. While it runs, crashOffsetX/Y hold a
      * decaying wobble that cameraScreenX/Y add to the camera.
      */
     private int crashTimer = 0;
     private int crashOffsetX = 0;
     private int crashOffsetY = 0;
     private boolean finished = false;
     private boolean messageShown = false;
     private Sprite messageSprite;
     private int messageX;
     private int messageY;
     private int scanTimer = 0;
     /**
      * Per-beam sweep multipliers for the laser streaks, picked by (car + beam) % 11. Beams
      * therefore sway at different rates.
      */
     private static final int[] primes = {23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67};
     /**
      * Laser streaks stored as [car 4][beam 4][point 5][x1, y1, x2, y2]. Point 0 is the newest
      * segment, and older segments shift toward index 4 on each update.
      */
     private int[][][][] laserPoints = new int[4][4][5][4];
     private boolean flashing = false;
     private boolean flashReset = false;
     /**
      * Ten start/end colour pairs for the laser gradient. drawCar picks a pair by cursorRow, or
      * pair 9 whenever the multiplier is above 1.
      */
     private static final int[][] laserColors = {{42186, 11401432}, {42186, 11401432}, {42186, 11401432}, {14960128, 16297728},
             {14960128, 16297728}, {14960128, 16297728}, {16619549, 16645986}, {16619549, 16645986},
             {16619549, 16645986}, {3256576, 10612224}};
     /**
      * Top and bottom sky gradient colours, indexed by GameFlow.lastRow.
      */
     public static final int[][] lightColors = {{5160695, 15268594}, {5160695, 15268594}, {5160695, 15268594},
             {16219736, 16449395}, {16219736, 16449395}, {16219736, 16449395}, {2883956, 11161808}, {2883956, 11161808},
             {2883956, 11161808}};
     /**
      * shakeStates holds one value per burst slot; a negative value is the remaining delay before
      * that slot runs. shakeSlots holds [slot][shard][x, y, vx, vy, age, lifetime, kind], and an
      * age of -1 marks a dead shard.
      */
     private int[] shakeStates;
     private int[][][] shakeSlots;
     private int shakeTimer;
     private boolean shaking = false;
     private Sprite pitSprite;
     private Sprite pitDebrisSprite;
     private Sprite positionSprite;
     private Sprite lapFlagSprite;
     private Sprite lapCountSprite;
     private Sprite speedGaugeSprite;
     private Sprite digitSprite;
     private Sprite timeLabelSprite;
     private Sprite timeDigitSprite;
     private Sprite timeBoxSprite;
     private Sprite timeBoxDigitSprite;
     private Sprite nitroSprite;
     private Sprite nitroAltSprite;
     private Sprite lapLabelSprite;
     private Sprite lapPrefixSprite;
     private Sprite lapMidSprite;
     private Sprite lapEndSprite;
     /**
      * The highest marker index the player has passed that drawHud has recorded. positionChanged
      * asks the lap counter animation to restart.
      */
     public int bestPosition;
     public boolean positionChanged;
     public int positionIndex;
     public boolean positionShown;
     /**
      * Player car segment positions captured by drawTrailLayer layer 1, then reused by the later
      * layer pass.
      */
     private int[] sparkX = new int[4];
     private int[] sparkY = new int[4];
     private Sprite rulerSprite;
     private Sprite rulerMarkSprite;
     private Sprite mapCarSprite;
     private Sprite mapCarAltSprite;
     /**
      * Counts down from 2000 after the multiplier rises. While it is positive, drawHud shows the
      * boost badge and the ruler sprite.
      */
     private int nitroTimer = 0;
     private int lastMultiplier = 1;
     /**
      * Shared state for the scrolling track-name ticker: the remaining display time and the text.
      * showTrackName sets both.
      */
     public static int countdown;
     public static String trackName;
     private Sprite timerSprite;
     private static int lapCounter;
     private static int nameWidth;
     private static final int topY;
     private static int nameDuration;
     private int scrollOffset;
     private int frameDelta;
     private Sprite mapSprite;
     private Sprite mapEdgeSprite;
     private Sprite mapPinSprite;
     /**
      * Per colour row and layer: the right shift applied to horizontal scroll, which gives the
      * parallax, and the vertical range over which each layer rides with height.
      */
     private static final int[][] layerShifts;
     private static final int[] layerYFrom;
     private static final int[] layerYTo;
     /**
      * Summary lines and their pixel widths, scroll speeds, scroll direction flags and current
      * fixed-point offsets, used by drawPanel.
      */
     private String[] hudTexts = new String[4];
     private int[] textWidths = new int[4];
     private int[] textSpeeds = new int[4];
     private boolean[] textVisible = new boolean[4];
     private int[] textOffsets = new int[4];

     /**
      * Maps a heading to one of 32 frame sectors counted in the opposite direction, with
      * boundaries shifted by 5. For example, 0 gives (355 * 32) / 360 = 31, so the sector is 0; 5
      * gives 0, so the sector is 31; 90 gives (85 * 32) / 360 = 7, so the sector is 24. The angle
      * plus 355 must not be negative, or the remainder and the sector fall outside 0..31.
      */
     private static int angleToSector(int angle) {
          return 31 - ((angle + 360 - 5) % 360 << 5) / 360;
     }

     /**
      * Moves each camera axis toward its target, but only when the velocity points toward the
      * target. Any overshoot is clamped back to the target, so the camera stops exactly there. For
      * example, with x = 100 << 12, a target of 105 << 12 and a velocity of 1 << 10, a step of 30
      * would reach about 107 and is cut to 105.
      */
     public final void moveCamera(int step) {
          if(cameraVelX > 0 && cameraMaxX > cameraX) {
               cameraX += cameraVelX * step;
               if(cameraMaxX < cameraX) {
                    cameraX = cameraMaxX;
               }
          } else if(cameraVelX < 0 && cameraMaxX < cameraX) {
               cameraX += cameraVelX * step;
               if(cameraMaxX > cameraX) {
                    cameraX = cameraMaxX;
               }
          }

          if(cameraVelY > 0 && cameraMaxY > cameraY) {
               cameraY += cameraVelY * step;
               if(cameraMaxY < cameraY) {
                    cameraY = cameraMaxY;
               }
          } else if(cameraVelY < 0 && cameraMaxY < cameraY) {
               cameraY += cameraVelY * step;
               if(cameraMaxY > cameraY) {
                    cameraY = cameraMaxY;
               }
          }

     }

     /**
      * Adds the crash wobble to the camera and drops the 12 fractional bits to give a pixel
      * offset.
      */
     private int cameraScreenX() {
          return cameraX + crashOffsetX >> 12;
     }

     private int cameraScreenY() {
          return cameraY + crashOffsetY >> 12;
     }

     /**
      * Runs the frame's simulation in a fixed order: debris, skid mark ageing and spawning, flame
      * puffs, particles, the finish message, the crash wobble and the shard bursts. The puff
      * update reads playerSprite, so loadSprites stage 1 must have run.
      */
     public final void advance(int step) {
          elapsedTime += step;
          int pad;
          int i;
          for(pad = 0; pad != this.debrisCount; ++pad) {
               // Gravity adds a quarter of the step to the vertical velocity before the position
               // moves, so debris falls faster over time.
               this.debrisVelY[pad] += step >> 2;
               this.debrisX[pad] += this.debrisVelX[pad] * step;
               this.debrisY[pad] += this.debrisVelY[pad] * step;
          }

          boolean skidded;
          for(pad = 0; pad != 8; ++pad) {
               // Ages stop at 240, the exact value drawCars treats as hidden, so an old slot stays
               // invisible until recordSkid reuses it.
               this.trailAge[pad] += step;
               if(this.trailAge[pad] > 240) {
                    this.trailAge[pad] = 240;
               }
          }

          // skidTimer resets only when a mark was actually laid. recordSkid therefore spaces marks
          // at least 120 step units apart across both cars.
          this.skidTimer += step;
          skidded = this.recordSkid(this.playerState);
          if(this.rivalState != null) {
               skidded |= this.recordSkid(this.rivalState);
          }

          if(skidded) {
               this.skidTimer = 0;
          }

          // Puffs spawn a quarter of the sprite height along the heading, with random jitter of up
          // to a third of the height.
          pad = this.playerSprite.getHeight() >> 2;
          int span = this.playerSprite.getHeight() / 3;

          int carIdx;
          for(carIdx = 0; carIdx < this.hitBoxes.length && carIdx < this.playerState.carCount; ++carIdx) {
               int[][] boxes = this.hitBoxes[carIdx];

               for(int b = 0; b < boxes.length; ++b) {
                    int[] hit;
                    // A free slot respawns only when the multiplier is above 1 and the slot index
                    // is below 5 + multiplier * 5 / 9. For example, a multiplier of 2 allows slots
                    // 0..5 and a multiplier of 9 allows all 10.
                    if((hit = boxes[b])[4] == Integer.MIN_VALUE) {
                         int multiplier = this.playerState.getMultiplier();
                         if(this.playerState.getMultiplier() > 1 && b < 5 + multiplier * 5 / 9) {
                              int carX = this.playerState.getX(carIdx);
                              int gridX = Geometry.scaledCos(this.playerState.heading[carIdx], pad) + Geometry.nextRandom() % span;
                              int offsetX = carX - (gridX << 12);
                              // The spawn point sits behind the car along its heading, with a
                              // random offset in pixels that is shifted into fixed point before it
                              // is subtracted.
                              int offsetY = this.playerState.getY(carIdx) - (Geometry.scaledSin(this.playerState.heading[carIdx], pad) + Geometry.nextRandom() % span << 12);
                              hit[0] = offsetX;
                              hit[1] = offsetY;
                              // Each puff inherits a quarter of the car velocity, plus a random
                              // fraction of half of it, plus a small random base.
                              int velXTerm = FixedMath.div(Geometry.nextRandom() % 10, 10) + FixedMath.mul(FixedMath.div(Geometry.nextRandom() % 5, 10), this.playerState.xVel >> 1);
                              hit[2] = (this.playerState.xVel >> 2) + velXTerm;
                              int velYTerm = FixedMath.div(Geometry.nextRandom() % 10, 10) + FixedMath.mul(FixedMath.div(Geometry.nextRandom() % 10, 10), this.playerState.yVel >> 1);
                              hit[3] = (this.playerState.yVel >> 2) + velYTerm;
                              // Starting at a random negative age of up to -61 staggers the puffs.
                              // drawCars draws a puff only once its age is 0 or more.
                              hit[4] = -(Geometry.nextRandom() % 62);
                         }
                    } else {
                         hit[4] += step;
                         // A puff lives for 250 units and then frees its slot.
                         if(hit[4] >= 250) {
                              hit[4] = Integer.MIN_VALUE;
                         } else {
                              // The move uses step/20 as a fixed-point factor, so the stored
                              // velocity is per 20 step units.
                              int scale = FixedMath.div(step, 20);
                              hit[0] += FixedMath.mul(hit[2], scale);
                              hit[1] += FixedMath.mul(hit[3], scale);
                         }
                    }
               }
          }

          for(pad = 0; pad != this.particleCount; ++pad) {
               int[] particle;
               // A particle falls under gravity while its age is below 620. On the step that
               // crosses 620, both velocity components are divided by 8 and gravity stops. render
               // switches sprites at ages 320 and 620.
               if((particle = this.particleData[pad])[1] < 620) {
                    particle[1] += step;
                    if(particle[1] >= 620) {
                         particle[4] >>= 3;
                         particle[5] >>= 3;
                    }
               } else {
                    particle[1] += step;
               }

               if(particle[1] < 620) {
                    particle[5] += step >> 2;
               }

               particle[2] += particle[4] * step;
               particle[3] += particle[5] * step;
          }

          if(this.messageShown) {
               if(this.messageSprite.isDone()) {
                    this.messageShown = false;
               } else {
                    this.messageSprite.step(step);
               }
          }

          // While the player reports a finished count above 0, every frame restarts the finish
          // message at the first car's position and rearms a 1000-unit wobble. The flag clears
          // only once the frame speed delta turns positive.
          if(this.playerState.getFinishedCount() > 0) {
               this.finished = true;
               this.messageSprite.setFrame(0);
               this.messageX = this.playerState.getX(0);
               this.messageY = this.playerState.getY(0);
               this.messageShown = true;
               this.crashTimer = 1000;
          } else if(this.playerState.getFrameSpeedDelta() > 0) {
               this.finished = false;
          }

          if(this.crashTimer > 0) {
               this.crashTimer -= step;
               if(this.crashTimer <= 0) {
                    this.resetCrash();
               } else {
                    // The wobble phase grows linearly while its amplitude shrinks to zero. Halfway
                    // through (crashTimer = 500), the X phase is 2340 with an amplitude of 7680,
                    // and the Y phase is 3060 with an amplitude of 10240. The largest amplitudes
                    // are 15360 and 20480, which are 3.75 and 5 pixels.
                    carIdx = (1000 - this.crashTimer) * 4680 / 1000;
                    i = 15360 * this.crashTimer / 1000;
                    this.crashOffsetX = FixedMath.mul(Geometry.sin(carIdx), i);
                    int phaseY = (1000 - this.crashTimer) * 6120 / 1000;
                    i = 20480 * this.crashTimer / 1000;
                    this.crashOffsetY = FixedMath.mul(Geometry.sin(phaseY), i);
               }
          }

          if(this.shaking) {
               RaceView view = this;
               if(this.shakeTimer > 0) {
                    view.shakeTimer -= step;
               }

               boolean anyActive = false;

               int slotIndex;
               for(slotIndex = 0; slotIndex < view.shakeSlots.length; ++slotIndex) {
                    // A slot with a negative state is still waiting, so only its delay is
                    // consumed.
                    if(view.shakeStates[slotIndex] < 0) {
                         view.shakeStates[slotIndex] += step;
                    } else {
                         int[][] slot = view.shakeSlots[slotIndex];
                         boolean slotActive = false;

                         for(i = 0; i < slot.length; ++i) {
                              int[] shard;
                              if((shard = slot[i])[4] != -1) {
                                   shard[4] += step;
                                   if(shard[4] > shard[5]) {
                                        shard[4] = -1;
                                   } else if(shard[0] >= -30 << 12 && shard[0] <= 270 << 12 && shard[1] >= -30 << 12 && shard[1] <= 350 << 12) {
                                        slotActive = true;
                                        int scale = FixedMath.div(step, 20);
                                        shard[0] += FixedMath.mul(shard[2], scale);
                                        shard[1] += FixedMath.mul(shard[3], scale);
                                        // Each step the velocity is multiplied by 98/100 as drag,
                                        // and a constant 1/100 is added downward as gravity. Both
                                        // factors are built with FixedMath.div.
                                        int damp = FixedMath.div(98, 100);
                                        shard[2] = FixedMath.mul(shard[2], damp);
                                        shard[3] = FixedMath.mul(shard[3], damp);
                                        int gravity = FixedMath.div(1, 100);
                                        shard[3] += gravity;
                                   } else {
                                        shard[4] = -1;
                                   }
                              }
                         }

                         if(slotActive) {
                              anyActive = true;
                         }

                         // While the overall timer runs, a slot whose shards have all died is
                         // refilled with a new burst and a fresh random delay below 1000.
                         if(view.shakeTimer > 0 && !slotActive) {
                              initShakeSlot(slot);
                              view.shakeStates[slotIndex] = -(Math.abs(Geometry.nextRandom()) % 1000);
                         }
                    }
               }

               // When the timer has expired and no shard is moving, the arrays are released.
               // isShakeDone then reports true, and render stops drawing bursts.
               if(view.shakeTimer <= 0 && !anyActive) {
                    view.shaking = false;
                    view.shakeSlots = null;
                    view.shakeStates = null;
               }
          }

     }

     /**
      * Switches the laser streaks on at Tuning.comboSpeed and off only below
      * Tuning.comboResetSpeed. The gap between the two prevents flicker around a single threshold.
      * Switching on sets flashReset, so the next pass wipes all points, and starts scanTimer at a
      * random value.
      */
     public final void updateLasers(int step) {
          int pad = playerSprite.getHeight() >> 2;
          int span = playerSprite.getHeight() / 3;
          if(playerState.speed >= Tuning.comboSpeed && !flashing) {
               flashing = true;
               flashReset = true;
               scanTimer = 60000 + Geometry.nextRandom() % 60000;
          } else if(playerState.speed < Tuning.comboResetSpeed) {
               flashing = false;
          }

          if(flashing) {
               // scanTimer moves by a fixed 20 per call, whatever the step, so the sway rate
               // depends on the call rate.
               scanTimer += 20;

               for(int carIdx = 0; carIdx < laserPoints.length && carIdx < playerState.carCount; ++carIdx) {
                    int[][][] car = laserPoints[carIdx];
                    for(int beamIdx = 0; beamIdx < car.length; ++beamIdx) {
                         int[][] beam = car[beamIdx];
                         if(flashReset) {
                              // After a switch-on, every coordinate is set to Integer.MIN_VALUE,
                              // which drawCar skips, so stale streaks from an earlier burst never
                              // appear.
                              for (int pointIdx = 0; pointIdx < beam.length; ++pointIdx) {
                                   int[] point = beam[pointIdx];
                                   for (int k = 0; k < point.length; ++k) {
                                        point[k] = Integer.MIN_VALUE;
                                   }
                              }
                         } else {
                              // Walks from the second-last point down to 0, copying each point
                              // into the next slot. Every segment ages by one position and the
                              // oldest falls off. Only point 0 then receives the new segment.
                              for(int pointIdx = beam.length - 2; pointIdx >= 0; --pointIdx) {
                                   int[] point = beam[pointIdx];
                                   int[] next;
                                   (next = beam[pointIdx + 1])[0] = point[0];
                                   next[1] = point[1];
                                   next[2] = point[2];
                                   next[3] = point[3];
                                   if(pointIdx == 0) {
                                        // The sway angle is prime * scanTimer / 1000. Sin scales
                                        // it to at most half the span sideways. The along-heading
                                        // offset places the 4 beams at pad - span/2 plus
                                        // quarter-span steps; with a span of 30 px the beams sit
                                        // at pad-15, pad-7.5, pad and pad+7.5 px. Both offsets are
                                        // then rotated by the car heading.
                                        int angle = primes[(carIdx + beamIdx) % primes.length] * this.scanTimer / 1000;
                                        int spanFix = span << 12;
                                        int halfLen = FixedMath.mul(Geometry.sin(angle), spanFix >> 1);
                                        int offset = (pad << 12) + beamIdx * spanFix / 4 - (spanFix >> 1);
                                        int sinHead = Geometry.sin(this.playerState.heading[carIdx]);
                                        int cosHead;
                                        int dxA = FixedMath.mul(cosHead = Geometry.cos(this.playerState.heading[carIdx]), offset) - FixedMath.mul(sinHead, halfLen);
                                        int dyA = FixedMath.mul(sinHead, offset) + FixedMath.mul(cosHead, halfLen);
                                        int newX = this.playerState.getX(carIdx) - dxA;
                                        int newY = this.playerState.getY(carIdx) - dyA;
                                        // A zero end point takes the fresh position as the segment
                                        // start. Otherwise the previous end becomes the new start,
                                        // so the segments join into a trail. Right after a reset
                                        // the end holds MIN_VALUE, so the first segment stays
                                        // hidden for one update.
                                        if(point[2] == 0) {
                                             point[0] = newX;
                                             point[1] = newY;
                                        } else {
                                             point[0] = point[2];
                                             point[1] = point[3];
                                        }

                                        point[2] = newX;
                                        point[3] = newY;
                                   }
                              }
                         }
                    }
               }

               this.flashReset = false;
          }

     }

     /**
      * Lays one skid mark per car segment, but only when the car is drifting, has not finished,
      * and at least 120 units have passed since the last mark. Each mark takes the next ring slot,
      * overwriting the oldest. Its position is jittered by up to 16384, which is 4 pixels, and it
      * records whether the car is a ghost.
      */
     private boolean recordSkid(RaceCar car) {
          if(car.drifting && !car.isFinished() && this.skidTimer >= 120) {
               for(int i = 0; i != car.carCount; ++i) {
                    if(++this.ringIndex == 8) {
                         this.ringIndex = 0;
                    }

                    this.trailX[this.ringIndex] = car.getX(i) + Geometry.nextRandom() % 16384;
                    this.trailY[this.ringIndex] = car.getY(i)  + Geometry.nextRandom() % 16384;
                    this.trailAge[this.ringIndex] = 0;
                    this.trailFlag[this.ringIndex] = car.isGhost;
               }

               return true;
          } else {
               return false;
          }
     }

     /**
      * Draws the sky, the four parallax layers and the track in visible groups, with cars
      * interleaved. Debris, particles and shard bursts follow on top. sx/sy and offsetX/offsetY
      * are the same camera pixel offset.
      */
     public final void render(Graphics graphics) {

          int sx = cameraScreenX();
          int sy = cameraScreenY();
          drawSky(graphics);
          drawLayer(graphics, 0);
          drawLayer(graphics, 1);
          drawLayer(graphics, 2);
          drawLayer(graphics, 3);
          int i;
          Sprite s;
          RaceView view = this;

          int offsetX = this.cameraScreenX();
          int offsetY = view.cameraScreenY();

          graphics.setStrokeStyle(0);
          int hx1 = 0;
          int hy1 = 0;
          int hx2 = 0;
          int hy2 = 0;
          int firstSeg = 0;
          int lastSeg = 0;
          boolean watched = false;
          boolean rivalDrawn = false;

          // TrackLoader.breaks splits the track into groups. A group whose horizontal extent
          // overlaps -112..352 on screen is marked watched, and consecutive watched groups
          // accumulate. The accumulated run is drawn when a non-overlapping group arrives or the
          // last break is reached. That final group is never marked watched, which forces the last
          // flush.
          for(i = 0; i != TrackLoader.breaks.length; ++i) {
               int seg = TrackLoader.breaks[i];
               int fromX = offsetX + (TrackLoader.getScaledX(lastSeg) - view.playerState.focusX >> 12);
               int toX = offsetX + (TrackLoader.getScaledX(seg - 1) - view.playerState.focusX >> 12);
               if(i != TrackLoader.breaks.length - 1 && (fromX <= toX && fromX < 352 && toX >= -112 || fromX > toX && toX < 352 && fromX >= -112)) {
                    watched = true;
                    lastSeg = seg;
               } else if(watched) {
                    watched = false;
                    // A flushed run draws in this order: pass 0 supports behind, the cars, the
                    // road lines, then pass 1 supports in front. Changing this order changes which
                    // parts overlap the cars.
                    view.drawTrackObjects(graphics, offsetX, offsetY, firstSeg, seg, 0);
                    int idx = firstSeg;
                    int x0 = TrackLoader.getScaledX(firstSeg) - view.playerState.focusX;
                    int y0 = TrackLoader.getScaledY(idx) - view.playerState.focusY;
                    ++idx;
                    Geometry.cos(TrackLoader.headings[idx]);
                    Geometry.sin(TrackLoader.headings[idx]);
                    // The rival is drawn before the player's cars, so the player appears on top.
                    // rivalDrawn keeps the rival to a single draw per frame.
                    if(view.rivalState != null && !rivalDrawn) {
                         view.drawCars(graphics, offsetX, offsetY, true);
                         rivalDrawn = true;
                    }

                    if(view.rivalState != null && !rivalDrawn && view.rivalState.segmentIndex[0] - view.playerState.segmentIndex[0] < 15) {
                         view.drawCars(graphics, offsetX, offsetY, true);
                         rivalDrawn = true;
                    }

                    view.drawCars(graphics, offsetX, offsetY, false);

                    for(; idx < seg; ++idx) {
                         int prevX = x0;
                         int prevY = y0;
                         x0 = TrackLoader.getScaledX(idx) - view.playerState.focusX;
                         y0 = TrackLoader.getScaledY(idx) - view.playerState.focusY;
                         int cosA = Geometry.cos(TrackLoader.headings[idx]);
                         int sinA = Geometry.sin(TrackLoader.headings[idx]);
                         if(!TrackLoader.isGap(idx)) {
                              boolean offScreen = false;
                              int limitX = view.viewWidth + 40;
                              int limitY = view.viewHeight + 40;
                              int x = offsetX + (x0 >> 12);
                              int y = offsetY + (y0 >> 12);
                              // Points more than 40 px outside the view skip their band drawing,
                              // but x0/y0 still advance so the next segment starts from the right
                              // point.
                              if(x < -40 || x > limitX || y < -40 || y > limitY) {
                                   offScreen = true;
                              }

                              int[] bands = colorBands[0];
                              int[] road = roadColors;

                              for (int band = 0; band < colorCount && !offScreen; ++band) {
                                   int dxB = cosA * band;
                                   int dyB = sinA * band;
                                   if (bands[band] != 0) {
                                        graphics.setColor(bands[band]);
                                        int ax1 = offsetX + (x0 + dxB >> 12);
                                        int ay1 = offsetY + (y0 + dyB >> 12);
                                        int ax2 = offsetX + (prevX + dxB >> 12);
                                        int ay2 = offsetY + (prevY + dyB >> 12);
                                        graphics.drawLine(ax1, ay1, ax2, ay2);
                                        if (band + 1 < colorCount && bands[band + 1] != 0) {
                                             graphics.drawLine(ax1, ay1 + 1, ax2, ay2 + 1);
                                        }
                                   }
                              }

                              int dxS = cosA * bandCount;
                              int dyS = sinA * bandCount;
                              // Sparse points also get stripeCount stripes, offset sideways by
                              // (sin, -cos) * stripe. Inner stripes are drawn doubled. Outer
                              // stripes in road[0] are only remembered, and after the loop the
                              // last remembered one is drawn once, 1 px shorter.
                              if (TrackLoader.sparse[idx]) {
                                   int startX = offsetX + (prevX >> 12);
                                   int startY = offsetY + (prevY >> 12);
                                   int endX = offsetX + (prevX + dxS >> 12);
                                   int endY = offsetY + (prevY + dyS >> 12);

                                   for (int stripe = 0; stripe < stripeCount; ++stripe) {
                                        int color = road[stripe != 0 && stripe != stripeCount - 1 ? 1 : 0];
                                        graphics.setColor(color);
                                        int sdx = stripe * sinA >> 12;
                                        int sdy = -(stripe * cosA) >> 12;
                                        int x1 = startX + sdx;
                                        int y1 = startY + sdy;
                                        int x2 = endX + sdx;
                                        int y2 = endY + sdy;
                                        if (color == road[0]) {
                                             hx1 = x1;
                                             hy1 = y1;
                                             hx2 = x2;
                                             hy2 = y2;
                                        } else {
                                             graphics.drawLine(x1, y1, x2, y2);
                                             graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
                                        }
                                   }

                                   graphics.setColor(road[0]);
                                   graphics.drawLine(hx1, hy1, hx2 - 1, hy2);
                              }
                         }
                    }

                    view.drawTrackObjects(graphics, offsetX, offsetY, firstSeg, seg, 1);
                    firstSeg = seg;
               } else {
                    firstSeg = seg;
                    lastSeg = seg;
               }
          }

          int d;
          int r;
          int rx;
          int[] particle;
          for(d = 0; d != debrisCount; ++d) {

               // A debris piece uses the head sprites if it came from the rival, otherwise the
               // body sprites. When the player is active, the last piece takes the player's pair
               // instead of the opponent's.
               if(playerState.isActive() && d == this.debrisCount - 1) {
                    s = this.debrisActive[d] ? this.playerHeadSprite : this.playerSprite;
               } else {
                    s = this.debrisActive[d] ? this.opponentHeadSprite : this.opponentSprite;
               }

               s.setFrame(angleToSector(this.debrisHeading[d]));
               // Debris offsets from the focus are scaled by 3/2 before conversion, so pieces
               // appear to spread faster than their world motion.
               rx = (this.debrisX[d] - this.playerState.focusX) * 3 / 2;
               r = (this.debrisY[d] - this.playerState.focusY) * 3 / 2;
               s.draw(graphics, sx + (rx >> 12), sy + (r >> 12));
          }

          for(d = 0; d != this.particleCount; ++d) {
               particle = this.particleData[d];
               int kind = particle[0];
               int phase = particle[1];
               // The particle's age picks the sprite and the animation time. Below 320 it uses
               // wheelSprite at that age, from 320 to 619 speedSprite at age-320, and above that
               // highSpeedSprite at age-620. The kind selects each sprite's variant.
               if(phase < 320) {
                    s = this.wheelSprite;
                    s.select(kind, -1, false);
                    s.step(phase);
               } else if(phase < 620) {
                    s = this.speedSprite;
                    s.select(kind, -1, false);
                    s.step(phase - 320);
               } else {
                    s = this.highSpeedSprite;
                    s.select(kind, -1, false);
                    s.step(phase - 620);
               }

               s.draw(graphics, sx + (particle[2] - this.playerState.focusX >> 12), sy + (particle[3] - this.playerState.focusY >> 12));
          }

          if(this.shaking) {
               view = this;

               for(i = 0; i < view.shakeSlots.length; ++i) {
                    if(view.shakeStates[i] >= 0) {
                         int[][] slot = view.shakeSlots[i];

                         for(int shardIndex = 0; shardIndex < slot.length; ++shardIndex) {
                              int[] shard;
                              if((shard = slot[shardIndex])[4] != -1) {
                                   Sprite flame;
                                   if(shard[6] == 0) {
                                        flame = view.flameSprite;
                                   } else if(shard[6] == 1) {
                                        flame = view.smokeSprite;
                                   } else {
                                        flame = view.sparkSprite;
                                   }

                                   // The frame follows (2 * age) % lifetime, so each shard's
                                   // animation runs through twice over its life. With a lifetime
                                   // of 2000 and an age of 1500, 3000 % 2000 = 1000 gives the
                                   // middle frame.
                                   r = (shard[4] << 1) % shard[5];
                                   flame.setFrame((flame.getFrameCount() - 1) * r / shard[5]);
                                   flame.draw(graphics, shard[0] >> 12, shard[1] >> 12);
                              }
                         }
                    }
               }
          }

     }

     /**
      * Advances only the clock that drawBackground scrolls by.
      */
     public final void advanceFrame(int step) {
          this.elapsedTime += step;
     }

     /**
      * Draws the sky and three layers scrolled by time rather than by player position. elapsedTime
      * >> 4 moves one scroll unit per 16 units of time. The fixed height of 50 in a 0..100 range
      * sets each layer to the middle of its vertical span.
      */
     public final void drawBackground(Graphics graphics) {
          this.drawSky(graphics);
          this.drawScrollingLayer(graphics, 0, this.elapsedTime >> 4, 50, 0, 100);
          this.drawScrollingLayer(graphics, 1, this.elapsedTime >> 4, 50, 0, 100);
          this.drawScrollingLayer(graphics, 2, this.elapsedTime >> 4, 50, 0, 100);
     }

     private void drawSky(Graphics graphics) {
          // The lift is 0 at the track's lowest Y value and 80 at its highest, linear in between.
          // For example, a player halfway through the range gives 40, which raises the gradient by
          // 40 px. Values below minY clamp to 0.
          int playerY = this.playerState.focusY >> 12;
          int minY = TrackLoader.minY >> 12;
          int skyLift = Math.max(0, 80 * (playerY - minY) / ((TrackLoader.maxY >> 12) - minY));
          ListMenu.fillGradient(graphics, 0, -skyLift, 240, 240, lightColors[GameFlow.lastRow][0], lightColors[GameFlow.lastRow][1], 4);
          // Fills the strip below the raised gradient using whatever colour the graphics context
          // holds after the gradient call.
          graphics.fillRect(0, 240 - skyLift, 240, skyLift + 80);
     }

     /**
      * Draws one side's car, all live skid marks and, on the player pass only, flame puffs and the
      * finish message. For the rival, the screen origin is shifted by the rival's first car offset
      * from the player's focus.
      */
     private void drawCars(Graphics graphics, int screenX, int screenY, boolean rival) {
          if(rival) {
               int rx = this.rivalState.getX(0) - this.playerState.focusX;
               this.drawCar(graphics, screenX + (rx >> 12), screenY + (this.rivalState.getY(0) - this.playerState.focusY >> 12), this.rivalState);
          } else {
               this.drawCar(graphics, screenX, screenY, this.playerState);
          }

          for(int t = 0; t != 8; ++t) {
               if(this.trailAge[t] != 240) {
                    // While the player is panicking, marks are clamped so they never sit below the
                    // player's lead car row.
                    int tx = screenX + (this.trailX[t] - this.playerState.focusX >> 12);
                    int ty = screenY + (this.trailY[t] - this.playerState.focusY >> 12);
                    if(this.playerState.panicking) {
                         int limitY = screenY + (this.playerState.getY(0) - this.playerState.focusY >> 12);
                         if(ty > limitY) {
                              ty = limitY;
                         }
                    }

                    // Both branches draw the same thing. The sprite depends only on the pass:
                    // sparkSprite on the rival pass and smokeSprite on the player pass. Every live
                    // mark therefore appears once per pass.
                    if(this.trailFlag[t] == rival) {
                         Sprite sprite = rival ? this.sparkSprite : this.smokeSprite;
                         sprite.setFrame(0);
                         sprite.step(this.trailAge[t]);
                         sprite.draw(graphics, tx, ty);
                    } else {
                         Sprite sprite = rival ? this.sparkSprite : this.smokeSprite;
                         sprite.setFrame(0);
                         sprite.step(this.trailAge[t]);
                         sprite.draw(graphics, tx, ty);
                    }
               }
          }

          if(!rival) {
               for(int c = 0; c < this.hitBoxes.length && c < this.playerState.carCount; ++c) {
                    int[][] boxes = this.hitBoxes[c];

                    for(int k = 0; k < boxes.length; ++k) {
                         int[] box;
                         // Only puffs with a non-negative age are drawn. Negative ages are still
                         // in their spawn delay, and MIN_VALUE marks a free slot.
                         if((box = boxes[k])[4] >= 0) {
                              int bx = box[0] - this.playerState.focusX;
                              int sx = screenX + (bx >> 12);
                              int sy = screenY + (box[1] - this.playerState.focusY >> 12);
                              if(this.playerState.panicking) {
                                   int limit = screenY + (this.playerState.getY(0) - this.playerState.focusY >> 12);
                                   if(sy > limit) {
                                        // A panicking player's puffs that would fall below the
                                        // lead car are pinned there, with a small flicker from
                                        // Geometry.flickerOffset.
                                        sy = limit - Geometry.flickerOffset();
                                   }
                              }

                              // The flame frame follows age / 250, so the animation plays through
                              // once over the puff's life. An age of 125 gives the middle frame.
                              int frame = (this.flameSprite.getFrameCount() - 1) * box[4] / 250;
                              this.flameSprite.setFrame(frame);
                              this.flameSprite.draw(graphics, sx, sy);
                         }
                    }
               }
          }

          if(this.messageShown && !rival) {
               this.messageSprite.draw(graphics, screenX + (this.messageX - this.playerState.focusX >> 12), screenY + (this.messageY - this.playerState.focusY >> 12));
          }

     }

     /**
      * Draws the lead car, then segments 1 onward with their wheels, then the laser streaks. The
      * sprite pair is the ghost pair for a ghost car, the alternate pair when the multiplier is
      * above 1, and otherwise the normal pair. While the player is active, the lead car's wheels
      * and body are left out.
      */
     private void drawCar(Graphics graphics, int screenX, int screenY, RaceCar car) {
          Sprite bodySprite;
          Sprite headSprite;
          if(car.isGhost) {
               bodySprite = this.playerHeadSprite;
               headSprite = this.opponentHeadSprite;
          } else if(car.getMultiplier() > 1) {
               bodySprite = this.mapCarSprite;
               headSprite = this.mapCarAltSprite;
          } else {
               bodySprite = this.playerSprite;
               headSprite = this.opponentSprite;
          }

          int sector = angleToSector(car.heading[0]);
          int carX = screenX + (car.getX(0) - car.focusX >> 12);
          int carY = screenY + (car.getY(0) - car.focusY >> 12);
          int k;
          if(car.carType[0] > 0 && !this.playerState.isActive()) {
               for(k = 0; k != 2; ++k) {
                    this.wheelSprite.select(car.isGhost ? 2 : this.wheelColorIndex[0][k], 0, true);
                    this.wheelSprite.setFrame(sector);
                    this.wheelSprite.draw(graphics, carX + this.wheelOffsetX[sector][k], carY + this.wheelOffsetY[sector][k]);
               }
          }

          if(!this.playerState.isActive()) {
               bodySprite.setFrame(sector);
               bodySprite.draw(graphics, carX, carY);
          }

          int topLimit = carY;
          boolean flat = false;
          int tailAngle;
          // The track counts as flat when the track angle at the car and at the five points behind
          // it are all 0. In that case trailing segments are kept from rising above the lead car's
          // row.
          if((tailAngle = car.getTrackAngle(0)) == 0 && car.getTrackAngle(-1) == tailAngle && car.getTrackAngle(-2) == tailAngle && car.getTrackAngle(-3) == tailAngle && car.getTrackAngle(-4) == tailAngle && car.getTrackAngle(-5) == tailAngle) {
               flat = true;
          }

          for(int idx = 1; idx < car.carCount; ++idx) {
               int sector2 = angleToSector(car.heading[idx]);
               int px = screenX + (car.getX(idx) - car.focusX >> 12);
               int py = screenY + (car.getY(idx) - car.focusY >> 12);
               if(flat && py < topLimit) {
                    py = topLimit;
               }

               if(car.carType[idx] > 0) {
                    int wheel;
                    int dx;
                    for(wheel = 0; wheel != 2; ++wheel) {
                         this.wheelSprite.select(car.isGhost ? 2 : this.wheelColorIndex[idx][wheel], 0, true);
                         // For a panicking car, each segment is held left of its getDistance
                         // position. Within 5 px of the panic line it drops to the lead row and is
                         // drawn at sector 0, level.
                         if(car.panicking) {
                              dx = screenX + (car.getDistance(idx) - car.focusX >> 12);
                              int dy = screenY + (car.getPanicY() - car.focusY >> 12);
                              if(px > dx) {
                                   px = dx;
                              }

                              if(py >= dy - 5) {
                                   py = screenY + (car.getY(0) - car.focusY >> 12);
                                   sector2 = angleToSector(0);
                              }
                         }

                         this.wheelSprite.setFrame(sector2);
                         this.wheelSprite.draw(graphics, px + this.wheelOffsetX[sector2][wheel], py + this.wheelOffsetY[sector2][wheel]);
                    }
               }

               if(car.panicking) {
                    int dx2 = screenX + (car.getDistance(idx) - car.focusX >> 12);
                    int dy2 = screenY + (car.getPanicY() - car.focusY >> 12);
                    if(px > dx2) {
                         px = dx2;
                    }

                    if(py >= dy2 - 5) {
                         py = screenY + (car.getY(0) - car.focusY >> 12);
                         headSprite.setFrame(angleToSector(0));
                    } else {
                         headSprite.setFrame(sector2);
                    }
               } else {
                    headSprite.setFrame(sector2);
               }

               headSprite.draw(graphics, px, py);
          }

          if(this.flashing && !car.isGhost) {
               // The laser pair comes from the colour row, or from entry 9 when the multiplier is
               // above 1. Colours blend from the first to the second along each beam's point
               // index.
               int laserA = laserColors[this.playerState.getMultiplier() > 1 ? 9 : GameFlow.cursorRow][0];
               int laserB = laserColors[this.playerState.getMultiplier() > 1 ? 9 : GameFlow.cursorRow][1];

               for(int c = 0; c < this.laserPoints.length && c < this.playerState.carCount; ++c) {
                    int[][][] carLasers = this.laserPoints[c];

                    for(int b = 0; b < carLasers.length; ++b) {
                         int[][] beam = carLasers[b];

                         for(int p = 0; p < beam.length; ++p) {
                              int[] point;
                              // Points still holding MIN_VALUE from a reset are skipped, so only
                              // segments written since the switch-on appear.
                              if((point = beam[p])[0] != Integer.MIN_VALUE) {
                                   graphics.setColor(Geometry.blendColor(laserA, laserB, p, beam.length));
                                   graphics.drawLine(screenX + (point[0] - car.focusX >> 12), screenY + (point[1] - car.focusY >> 12), screenX + (point[2] - car.focusX >> 12), screenY + (point[3] - car.focusY >> 12));
                              }
                         }
                    }
               }
          }

     }

     /**
      * Draws supports for track points from up to to-1. Points 8 and trackLength-6 are always
      * drawn on pass 1 with the mark sprite. Other points appear only where TrackLoader.supports
      * is set. Each support is a column of tiles from its point down to the bottom edge, with a
      * cap sprite at the top.
      */
     private void drawTrackObjects(Graphics graphics, int camX, int camY, int from, int to, int pass) {
          for(; from < to; ++from) {
               boolean special = from == 8 && pass == 1;
               boolean nearEnd = from == this.playerState.trackLength - 6 && pass == 1;
               boolean forced = special || nearEnd;
               if(TrackLoader.supports[from] || forced) {
                    int sx = camX + (TrackLoader.getScaledX(from) - this.playerState.focusX >> 12);
                    int sy = camY + (TrackLoader.getScaledY(from) - this.playerState.focusY >> 12);
                    if(!forced) {
                         // A simple depth effect pushes each support away from screen centre (120,
                         // 160): back posts (pass 0) move toward the centre and front posts (pass
                         // 1) move outward. At sx = 240 the shift is 18*120/240 = 9, so pass 0
                         // draws at 231 and pass 1 at 249.
                         int dxOff = 18 * (sx - 120) / 240;
                         int dyOff = 25 * (sy - 160) / 320;
                         if(pass == 0) {
                              sx -= dxOff;
                              sy -= dyOff;
                         } else {
                              sx += dxOff;
                              sy += dyOff;
                         }
                    }

                    Sprite tileSprite;
                    if(forced) {
                         tileSprite = this.trackMarkSprite;
                    } else if(this.playerState.getMultiplier() >= 3) {
                         tileSprite = this.barrierSprites[pass];
                    } else {
                         tileSprite = this.edgeSprites[GameFlow.cursorRow][pass];
                    }

                    // Tiles repeat down by the sprite height until the bottom edge at 320. A
                    // sprite with height 0 would never end this loop.
                    for(int y = sy; y < 320; y += tileSprite.getHeight()) {
                         tileSprite.draw(graphics, sx, y);
                    }

                    Sprite shadowSprite;
                    if(special) {
                         shadowSprite = this.guardSprite;
                    } else if(nearEnd) {
                         shadowSprite = this.guardShadowSprite;
                    } else if(this.playerState.getMultiplier() >= 3) {
                         shadowSprite = this.barrierShadowSprites[pass];
                    } else {
                         shadowSprite = this.edgeShadowSprites[GameFlow.cursorRow][pass];
                    }

                    shadowSprite.draw(graphics, sx, sy);
               }
          }

     }

     /**
      * Scrolls a background layer with the player's focus. The player's height inside the track's
      * Y range sets the layer's vertical position.
      */
     private void drawLayer(Graphics graphics, int layer) {
          this.drawScrollingLayer(graphics, layer, this.playerState.focusX >> 12, this.playerState.focusY >> 12, TrackLoader.minY >> 12, TrackLoader.maxY >> 12);
     }

     /**
      * The horizontal start is the scroll shifted right by the layer's shift, wrapped by the tile
      * width, with tiles repeated to 240. For example, scrollX 1000, shift 3 and width 100 give
      * -125 % 100 = -25, so tiles land at -25, 75 and 175. A shift of 24 keeps a layer still for
      * any scroll below 2^24.
      */
     private void drawScrollingLayer(Graphics graphics, int layer, int scrollX, int scrollY, int minV, int maxV) {
          int shift = layerShifts[GameFlow.lastRow][layer];
          int yFrom = layerYFrom[layer];
          int yTo = layerYTo[layer];
          // Only column 0 exists in trackSprites, so GameFlow.lastCol must be below 11.
          int row = GameFlow.lastCol / 11;
          int spriteW = trackSprites[GameFlow.lastRow][row][layer].getWidth();
          int clamped = Math.max(minV, Math.min(maxV, scrollY));
          int x = (-scrollX >> shift) % spriteW;
          // The layer's Y value moves linearly from 320-yFrom at the bottom of the range to
          // 320-yTo at the top. Layer 1, for example, goes from 280 to 200. maxV must differ from
          // minV.
          int y = 320 - (yFrom + (clamped - minV) * (yTo - yFrom) / (maxV - minV));

          for(; x < 240; x += spriteW) {
               this.trackSprites[GameFlow.lastRow][row][layer].draw(graphics, x, y);
          }

     }

     /**
      * Sets the camera target from the player car's velocity. Larger forward speed moves the
      * target left by up to 31 px from 120, and larger vertical speed moves it up by up to 41 px
      * from 160, with the speeds capped at 28672 and 16384. For example, xVel 14336 gives 120 - 15
      * = 105 px. An active player raises the target by another 40 px.
      */
     public final void resetCamera(boolean snap) {
          viewWidth = 240;
          this.viewHeight = 320;
          RaceCar car;
          int minX = Math.min((car = BoardState.playerCar).xVel, 28672);
          int minY = Math.min(car.yVel, 16384);
          this.cameraMaxX = 120 - minX * 31 / 28672 << 12;
          this.cameraMaxY = 160 - minY * 41 / 16384 << 12;
          if(this.playerState.isActive()) {
               this.cameraMaxY -= 40 << 12;
          }

          // With the flag set, the camera glides: the velocity covers the gap in 1000 step units
          // horizontally and 700 vertically, and moveCamera clamps the arrival. Otherwise it jumps
          // straight to the target.
          if(snap) {
               this.cameraVelX = (this.cameraMaxX - this.cameraX) / 1000;
               this.cameraVelY = (this.cameraMaxY - this.cameraY) / 700;
          } else {
               this.cameraVelY = 0;
               this.cameraVelX = 0;
               this.cameraX = this.cameraMaxX;
               this.cameraY = this.cameraMaxY;
          }

     }

     public final void clearEffects() {
          this.resetCrash();
          this.finished = false;
          this.shaking = false;
     }

     private final void resetCrash() {
          crashTimer = 0;
          crashOffsetX = 0;
          crashOffsetY = 0;
     }

     /**
      * Optionally adds one debris piece that inherits a fortieth of the source car's velocity plus
      * random horizontal scatter. It then adds count wheel particles at the wheel anchors for the
      * heading sector. The heading always comes from the player state, even for the rival. count
      * must not exceed 2, the number of wheel anchors per sector.
      */
     public final void spawnDebris(int x, int y, int count, boolean newDebris, int carIndex, boolean rival) {
          int heading = this.playerState.heading[carIndex];
          if(newDebris) {
               int slot = this.debrisCount++;
               this.debrisActive[slot] = rival;
               this.debrisX[slot] = x;
               this.debrisY[slot] = y;
               RaceCar src = rival ? this.rivalState : this.playerState;
               this.debrisVelX[slot] = (src.xVel / 20 >> 1) + (Geometry.nextRandom() >> 5) % 100;
               this.debrisVelY[slot] = src.yVel / 20 >> 1;
               this.debrisHeading[slot] = heading;
          }

          for(int k = 0; k != count; ++k) {
               // Particles fill particleData in order up to its 16 rows. particleCount is reset
               // only by setRaceStates.
               int pi = this.particleCount++;
               int sector = angleToSector(heading);
               int px = x + this.wheelOffsetX[sector][k];
               int py = y + this.wheelOffsetY[sector][k];
               this.particleData[pi][0] = rival ? 2 : this.wheelColorIndex[carIndex][k];
               // A particle starts partway through its wheel-sprite phase, at age 50 plus a random
               // value. Its vertical speed comes from Math.abs, so it always starts downward from
               // at least 300.
               this.particleData[pi][1] = 50 + (Geometry.nextRandom() >> 5) % 250;
               this.particleData[pi][2] = px;
               this.particleData[pi][3] = py;
               this.particleData[pi][4] = (Geometry.nextRandom() >> 5) % 200;
               this.particleData[pi][5] = 300 + Math.abs((Geometry.nextRandom() >> 5) % 200);
          }

     }

     /**
      * Binds the two car states and sets each one's renderer to this view. It then clears per-race
      * effects: skid marks are hidden by setting their age to 240, counts and the clock are
      * zeroed, the camera jumps to its target, and the lap count sprite parks on its last frame.
      */
     public final void setRaceStates(RaceCar player, RaceCar rival) {
          this.playerState = player;
          this.rivalState = rival;
          this.playerState.renderer = this;
          if(this.rivalState != null) {
               this.rivalState.renderer = this;
          }

          for(int t = 0; t != 8; ++t) {
               this.trailAge[t] = 240;
          }

          this.debrisCount = 0;
          this.particleCount = 0;
          this.elapsedTime = 0;
          this.resetCamera(false);
          this.clearEffects();
          if(this.lapCountSprite != null) {
               this.lapCountSprite.setFrame(this.lapCountSprite.getFrameCount() - 1);
          }

     }

     /**
      * Starts two shard burst slots of 20 shards each, with independent random start delays below
      * 1000. Refills continue until the 5000-unit timer runs out, after which advance lets the
      * remaining shards finish and then stops.
      */
     public final void startShake(int duration) {
          shakeTimer = 5000;
          shakeStates = new int[2];
          shakeSlots = new int[2][20][7];

          for(int i = 0; i < shakeSlots.length; ++i) {
               initShakeSlot(shakeSlots[i]);
               shakeStates[i] = -(Math.abs(Geometry.nextRandom()) % 1000);
          }

          shaking = true;
     }

     /**
      * Fills a slot with shards that all start at one random origin: x from 60 to 179 px and y
      * from 80 to 239 px, in fixed point. Velocities are random within maxRand, which is at least
      * half of ratioVal; minDim is 240, so ratioVal is div(1300 + 250, 100).
      */
     private static void initShakeSlot(int[][] slot) {
          int originX = 60 + Math.abs(Geometry.nextRandom()) % 120;
          int startX = originX << 12;
          int startY = 80 + Math.abs(Geometry.nextRandom()) % 160 << 12;
          int minDim = Math.min(240, 320);
          int ratioVal = FixedMath.div(1300 + minDim * minDim / 230, 100);
          int maxRand = Math.max(Math.abs(Geometry.nextRandom()) % ratioVal, ratioVal >> 1);

          for(int s = 0; s < slot.length; ++s) {
               int[] shard = slot[s];
               int vx = Geometry.nextRandom() % maxRand;
               int vy = Geometry.nextRandom() % maxRand;
               // About half the shards are kind 0, drawn with the flame sprite. The rest are kind
               // 1, drawn as smoke, or kind 3, which render draws with the spark sprite. Non-flame
               // shards get half the velocity.
               if(Math.abs(Geometry.nextRandom()) % 2 == 1) {
                    if(Math.abs(Geometry.nextRandom()) % 2 == 1) {
                         shard[6] = 1;
                    } else {
                         shard[6] = 3;
                    }

                    vx >>= 1;
                    vy >>= 1;
               } else {
                    shard[6] = 0;
               }

               shard[0] = startX;
               shard[1] = startY;
               shard[2] = vx;
               shard[3] = vy;
               shard[4] = 0;
               // The lifetime is 2000 - 250 plus a random value % 500. Unlike the origin, the
               // random value has no Math.abs here, so its sign is passed through.
               shard[5] = 2000 + Geometry.nextRandom() % 500 - 250;
          }

     }

     public final boolean isShakeDone() {
          if(!this.shaking) {
               return true;
          }
          else {
               return false;
          }
     }

     /**
      * Steps the HUD animations. A rise in the multiplier over the previous call starts the
      * 2000-unit boost display and rewinds its marker animation. The track-name countdown runs
      * only once GameFlow.stateTicks is positive.
      */
     public final void updateHud(int step) {
          this.lapFlagSprite.step(step);
          this.lapCountSprite.step(step);
          this.pitDebrisSprite.step(step);
          if(this.nitroTimer > 0) {
               this.rulerMarkSprite.step(step);
               this.nitroTimer -= step;
          }

          int multiplier;
          if((multiplier = this.playerState.getMultiplier()) > this.lastMultiplier) {
               this.nitroTimer = 2000;
               this.rulerMarkSprite.setFrame(0);
          }

          this.lastMultiplier = multiplier;
          if(countdown > 0 && GameFlow.stateTicks > 0) {
               countdown -= step;
          }

     }

     public final boolean isShowing() {
          return trackName != null && countdown > 0;
     }

     /**
      * Starts the track-name ticker with 100 time units per character; a 12-letter name lasts
      * 1200. It also measures the text, resets the loop counter, marks the milestone and zeroes
      * stateTicks, so the countdown waits for the next state tick.
      */
     public static void showTrackName(int index) {
          countdown = nameDuration = (trackName = GameScreen.getString(GameFlow.messageIds[index])).length() * 100;
          nameWidth = DCThrillNY.mainFont.stringWidth(trackName);
          lapCounter = 0;
          GameFlow.milestoneReached[index] = true;
          GameFlow.stateTicks = 0;
     }

     public final void drawHud(Graphics graphics) {
          RaceView view = this;
          // Speed is shown as speed * 30 >> 12; for example, a speed of 40960 shows 300. The gauge
          // fill is clipped to w/320 of the sprite width, so 320 or more fills it completely.
          int w = this.playerState.speed * 30 >> 12;
          if(view.playerState.carCount == 0) {
               w = 0;
          }

          int barW = w * view.speedGaugeSprite.getWidth() / 320;
          view.speedGaugeSprite.setFrame(0);
          view.speedGaugeSprite.draw(graphics, 5, 5);
          graphics.setClip(5, 5, barW, view.speedGaugeSprite.getHeight());
          view.speedGaugeSprite.setFrame(1);
          view.speedGaugeSprite.draw(graphics, 5, 5);
          graphics.setClip(0, 0, 240, 320);
          view.speedGaugeSprite.setFrame(0);
          Layout[] layouts = view.speedGaugeSprite.getLayouts();

          // Layouts 0..2 of the gauge hold the hundreds, tens and units digit positions. Digit d
          // divides by 10 (2 - d) times; for 300 that gives 3, 0 and 0.
          for(int d = 0; d != 3; ++d) {
               Layout lg = layouts[d];
               int digitX = lg.posX + 5;
               int digitY = lg.posY + 5;
               int digitValue = w;

               for(int p = 0; p != 3 - d - 1; ++p) {
                    digitValue /= 10;
               }

               view.digitSprite.setFrame(digitValue % 10);
               view.digitSprite.draw(graphics, digitX, digitY);
          }

          int prefixW = this.lapPrefixSprite.getWidth();
          int midW = view.lapMidSprite.getWidth();
          int endW = view.lapEndSprite.getWidth();
          int barStart = view.speedGaugeSprite.getWidth() + 15;
          int barEnd = 240 - view.timeBoxSprite.getWidth() - 10;
          int lapX = barStart;
          int lapY = view.timeBoxSprite.getHeight() + 10;
          int labelEndX = lapX + view.lapLabelSprite.getWidth();
          // The progress track fits between the gauge and the time box as a prefix, as many whole
          // middle tiles as fit, and an end cap.
          int midCount = (barEnd - barStart - prefixW - endW) / midW;
          view.lapPrefixSprite.draw(graphics, lapX, lapY);
          int midX = lapX + prefixW;

          for(int m = 0; m != midCount; ++m) {
               view.lapMidSprite.draw(graphics, midX, lapY);
               midX += midW;
          }

          view.lapEndSprite.draw(graphics, midX, lapY);
          int refX = TrackLoader.xs[8] >> 12;
          int finishDist = (TrackLoader.xs[view.playerState.trackLength] >> 12) - refX;
          int progressDist = (view.playerState.xPos[0] >> 12) - refX;
          // The label slides from the end of its own width toward the end of the track, in
          // proportion to the distance past point 8 over the distance to trackLength. Progress is
          // capped at the finish.
          view.lapLabelSprite.draw(graphics, labelEndX + (midX + endW - labelEndX) * Math.min(progressDist, finishDist) / finishDist, lapY);

          int playerSeg = BoardState.playerCar.segmentIndex[0];
          int markerCount = TrackLoader.markers[0].length;
          int markerIdx = 0;

          // Counts the markers whose segment lies before the player's segment. This gives the
          // index of the next marker ahead, which works when the marker segments are in ascending
          // order.
          for(int m = 0; m < markerCount; ++m) {
               if(TrackLoader.markers[1][m] < playerSeg) {
                    ++markerIdx;
               }
          }

          if(markerIdx < markerCount) {
               switch(TrackLoader.markers[0][markerIdx]) {
               case 31:
                    view.positionIndex = 2;
                    break;
               case 32:
                    view.positionIndex = 1;
                    break;
               case 33:
                    view.positionIndex = 0;
                    break;
               default:
                    view.positionIndex = -1;
               }

               view.positionShown = false;
               int markerDist;
               // A marker of type 31, 32 or 33 that lies ahead and is beyond the recorded best is
               // drawn at a distance of 240/1000 px per world unit from centre. Once it is no
               // longer ahead, the best is raised and positionChanged restarts the lap counter
               // animation.
               if((markerDist = TrackLoader.xs[TrackLoader.markers[1][markerIdx]] - view.playerState.xPos[0]) > 0 && view.positionIndex != -1 && markerIdx > view.bestPosition) {
                    int markerX = 120 + ((int)((long) 240 * markerDist / 1000L) >> 12);
                    view.positionSprite.setFrame(view.positionIndex);
                    view.positionSprite.draw(graphics, markerX, 320 - view.positionSprite.getHeight());
                    if(markerX < 240) {
                         view.positionShown = true;
                    }
               } else if(view.bestPosition < markerIdx) {
                    view.bestPosition = markerIdx;
                    view.positionChanged = true;
               }
          } else {
               view.positionIndex = -1;
          }

          int nearestDist = Integer.MAX_VALUE;

          for(int m = 0; m < BoardState.rankOrder.length; ++m) {
               int markerSeg;
               int dist;
               if((markerSeg = BoardState.rankOrder[m]) > playerSeg && (dist = TrackLoader.xs[markerSeg] - view.playerState.xPos[0]) > 0 && dist < nearestDist) {
                    nearestDist = dist;
               }
          }

          // Shows the flag for the nearest ranked marker ahead when it is under 4096000, which is
          // 1000 world pixels, using the same 240/1000 scale.
          if(nearestDist < 4096000) {
               view.lapFlagSprite.draw(graphics, 120 + (nearestDist * 240 / 1000 >> 12), 320 - (view.positionSprite.getHeight() << 1));
          }

          if(view.positionChanged) {
               view.positionChanged = false;
               view.lapCountSprite.setFrame(0);
          }

          view.lapCountSprite.draw(graphics, 120, 320 - view.positionSprite.getHeight());

          int multiplier = this.playerState.getMultiplier();
          if(view.nitroTimer > 0 && multiplier > 1) {
               Sprite badge;
               (badge = view.playerState.lastEvent == 1 ? view.nitroSprite : view.nitroAltSprite).draw(graphics, badge.getWidth(), 320 - badge.getHeight());
               int camX2 = view.cameraX >> 12;
               int camY2 = view.cameraY >> 12;
               int flameH = view.rulerSprite.getHeight();
               // flameY grows from 0 to 160 as nitroTimer runs down from 2000, so the ruler sprite
               // rises away from the car over the boost display.
               int flameY = 160 - 160 * view.nitroTimer / 2000;
               int fx = camX2 + (view.playerState.getX(0) - view.playerState.focusX >> 12);
               int fy = camY2 + (view.playerState.getY(0) - view.playerState.focusY >> 12) - flameH;
               view.rulerSprite.setFrame(multiplier - 2);
               view.rulerSprite.draw(graphics, fx, fy - flameY);
               view.rulerMarkSprite.draw(graphics, badge.getWidth(), 320 - badge.getHeight());
               view.rulerMarkSprite.draw(graphics, fx, fy);
          }

          Sprite digits;
          Sprite box;
          if(this.finished) {
               digits = view.timeDigitSprite;
               box = view.timeBoxDigitSprite;
          } else {
               digits = view.timeLabelSprite;
               (box = view.timeBoxSprite).setFrame(BoardState.spinFrame);
          }

          RaceCar player = view.playerState;
          int value = player.displaySpeed;
          box.draw(graphics, 235, 10);
          int valueX = 235;
          int valueY = box.getHeight() + 15;

          // The value is drawn right-aligned from x = 235, least significant digit first. A value
          // of 0 draws no digits.
          while(value != 0) {
               digits.setFrame(value % 10);
               valueX -= digits.getWidth();
               digits.draw(graphics, valueX, valueY);
               value /= 10;
          }

          if(trackName != null) {
               // After two full passes, once both stage flags are unlocked, the countdown is cut
               // to 0 and the ticker stops.
               if(lapCounter >= 2 && GameFlow.stageOneUnlocked && GameFlow.stageTwoUnlocked) {
                    countdown = 0;
               }

               if(countdown > 0 && GameFlow.stateTicks > 0) {
                    Layout gauge = view.speedGaugeSprite.getLayout();
                    int labelY = topY + (gauge.posY + view.digitSprite.getHeight());
                    int labelH = view.timerSprite.getHeight();
                    int labelW = Math.min(view.timerSprite.getWidth(), 230);
                    graphics.setClip(120 - (labelW >> 1), labelY, labelW, labelH);
                    view.timerSprite.setPosition(120, labelY + view.timerSprite.getHeight());
                    // The name slides from the right edge of the clip box, when the countdown is
                    // at full, to one name width past the left edge, when it reaches 0. Anchor 36
                    // is BOTTOM|LEFT in MIDP Graphics.
                    int textX = 120 + (labelW >> 1) - (nameWidth + labelW) * (nameDuration - countdown) / nameDuration;
                    DCThrillNY.mainFont.drawString(graphics, trackName, textX, labelY + labelH, 36);
                    graphics.setClip(0, 0, 240, 320);
                    // Once the text has fully left the box, the countdown restarts and the pass is
                    // counted. The ticker therefore loops until it is stopped.
                    if(textX < 120 - (labelW >> 1) - (nameWidth - 10)) {
                         countdown = nameDuration;
                         ++lapCounter;
                    }
               }
          }

     }

     /**
      * Does nothing for layer 0 or once the player has finished. Layer 1 records enginePower/2
      * segment positions and draws them with pitSprite. Any later layer draws pitDebrisSprite at
      * the recorded positions, so layer 1 must run first in the same frame.
      */
     public final void drawTrailLayer(Graphics graphics, int layer) {
          int sx = cameraX >> 12;
          int sy = cameraY >> 12;
          if(layer != 0 && !this.playerState.isFinished()) {
               if(layer == 1) {
                    this.pitDebrisSprite.setFrame(0);

                    for(int i = 0; i != this.playerState.enginePower / 2; ++i) {
                         if(layer == 1) {
                              this.pitSprite.setFrame(BoardState.spinFrame);
                              this.sparkX[i] = this.playerState.getX(i);
                              this.sparkY[i] = this.playerState.getY(i);
                         }

                         this.pitSprite.draw(graphics, sx + (this.sparkX[i] - this.playerState.focusX >> 12), sy + (this.sparkY[i] - this.playerState.focusY >> 12));
                    }
               } else {
                    for(int i = 0; i != this.playerState.enginePower / 2; ++i) {
                         this.pitDebrisSprite.draw(graphics, sx + (this.sparkX[i] - this.playerState.focusX >> 12), sy + (this.sparkY[i] - this.playerState.focusY >> 12));
                    }
               }

          }
     }

     public final void initSummaryTexts() {
          scrollOffset = 0;
          int tenths;
          // The best airtime is divided by 100 to get tenths. For example, 12345 gives 123, which
          // is shown as "12,3".
          int fraction = (tenths = GameFlow.bestAirtimes[GameFlow.cursorRow][GameFlow.cursorCol] / 100) % 10;
          int whole = tenths / 10;

          String[] args;
          (args = new String[1])[0] = new StringBuffer().append(Integer.toString(whole)).append(",")
                  .append(Integer.toString(fraction)).toString();
          hudTexts[0] = new StringBuffer().append(GameScreen.getString(35)).append(" ").append(GameFlow.bestTopSpeeds[GameFlow.cursorRow][GameFlow.cursorCol] * 30 >> 12).toString();
          hudTexts[1] = GameScreen.formatString(GameScreen.getString(33), args);
          hudTexts[2] = new StringBuffer().append(GameScreen.getString(34)).append(" ").append(GameFlow.attemptCounts[GameFlow.cursorRow][GameFlow.cursorCol]).toString();
          hudTexts[3] = new StringBuffer().append(GameScreen.getString(19)).append(" ").append(GameFlow.bestScores[GameFlow.cursorRow][GameFlow.cursorCol]).toString();

          for(int i = 0; i < 4; ++i) {
               textVisible[i] = true;
               textOffsets[i] = 0;
               textWidths[i] = DCThrillNY.hudFont.stringWidth(hudTexts[i]);
               // Each line's scroll speed is its average character width, so long lines scroll one
               // character per period in drawPanel.
               textSpeeds[i] = textWidths[i] / hudTexts[i].length();
          }

          GameFlow.closePopup();
     }

     /**
      * Paints the summary screen: a gradient panel with a car icon turning through the track's
      * headings, a scrolling minimap centred on the current track point, and the summary lines.
      * Lines wider than the space scroll back and forth. The panel is at least four text lines
      * plus 10 px tall, or half of the space above the bottom bar.
      */
     public final void drawPanel(Graphics graphics, int top) {
          GameFlow.paintPopup(graphics);
          int mapEndY = 320 - GameScreen.getLineHeight();
          int lineH = DCThrillNY.hudFont.getHeight();
          int panelEnd = Math.max(top + (lineH << 2) + 10, top + (320 - top - GameScreen.getLineHeight() >> 1));
          ListMenu.fillGradient(graphics, 0, top, 240, panelEnd, 8057849, 2642088, 2);
          int iconSpan;
          int iconHalf = (iconSpan = this.playerSprite.getWidth() + 10) >> 1;
          int centerY = top + (panelEnd - top >> 1);
          int amt = TrackLoader.pointCount * 15;
          int idx;
          int sector;
          // The preview walks the track points one per 15 units of scrollOffset. With 100 points
          // the cycle is 1500, and an offset of 1530 gives (30 * 100) / 1500 = point 2. Gap points
          // show sector 0.
          if(!TrackLoader.isGap(idx = this.scrollOffset % amt * TrackLoader.pointCount / amt % TrackLoader.pointCount)) {
               sector = angleToSector(TrackLoader.headings[idx]);
          } else {
               sector = 0;
          }

          // The sector is turned back into degrees, and the icon is drawn on a 13 px circle at
          // that angle so it orbits as the heading changes.
          int angleDeg = sector * 360 / 32;
          int dotX = iconHalf + (Geometry.cos(- angleDeg) * 13 >> 12);
          int dotY = centerY + (Geometry.sin(- angleDeg) * 13 >> 12);

          for(int k = 0; k != 2; ++k) {
               this.wheelSprite.select(k, -1, false);
               this.wheelSprite.setFrame(sector);
               this.wheelSprite.draw(graphics, dotX + this.wheelOffsetX[sector][k], dotY + this.wheelOffsetY[sector][k]);
          }

          this.playerSprite.setFrame(sector);
          this.playerSprite.draw(graphics, dotX, dotY);
          graphics.setColor(3355494);
          graphics.fillRect(0, panelEnd, 240, mapEndY);

          int x;
          for(x = 0; x < 240; x += this.mapSprite.getWidth()) {
               this.mapSprite.draw(graphics, x, panelEnd);
               this.mapEdgeSprite.draw(graphics, x, mapEndY - this.mapEdgeSprite.getHeight());
          }

          Graphics mapGraphics = graphics;
          int mapTop = panelEnd;
          int mapH = mapEndY - mapTop;
          // Two outline rectangles and a fill are drawn, each shrinking the area by a pixel,
          // before clipping to the interior.
          mapGraphics.setClip(0, mapTop, 241, mapH + 1);
          mapGraphics.setColor(3777823);
          mapGraphics.drawRect(0, mapTop, 240, mapH);
          ++mapTop;
          mapH -= 2;
          mapGraphics.setColor(9303555);
          mapGraphics.drawRect(1, mapTop, 238, mapH);
          ++mapTop;
          --mapH;
          mapGraphics.setColor(467458);
          mapGraphics.fillRect(2, mapTop, 237, mapH);
          mapGraphics.setClip(2, mapTop, 237, mapH);
          int cycle = TrackLoader.pointCount * 15;
          int idx2 = this.scrollOffset % cycle * TrackLoader.pointCount / cycle % TrackLoader.pointCount;
          // The map draws the track at 1/15 scale, offset so the current point sits at the
          // horizontal centre and the vertical middle of the map.
          int px = (TrackLoader.xs[idx2] >> 12) / 15;
          int py = (TrackLoader.ys[idx2] >> 12) / 15;
          int offX = 120 - px;
          int offY = mapTop + mapH / 2 - py;
          mapGraphics.setColor(1338376);

          int gx1;
          // Grid lines every 18 px are shifted by the map offset modulo 18, so the grid appears to
          // scroll with the track.
          for(int gx = -9; gx < 255; gx += 18) {
               gx1 = gx + 2 + offX % 18;
               mapGraphics.drawLine(gx1, mapTop, gx1, mapTop + mapH);
          }

          for(int gy = -9; gy < mapH + 18; gy += 18) {
               int gy1 = mapTop + gy + offY % 18;
               mapGraphics.drawLine(2, gy1, 239, gy1);
          }

          int lastIdx = TrackLoader.pointCount - 1;
          mapGraphics.setColor(16776960);
          // Marks the first and last track points with 3 by 15 px bars.
          mapGraphics.fillRect((TrackLoader.xs[0] >> 12) / 15 + offX, (TrackLoader.ys[0] >> 12) / 15 + offY - 7, 3, 15);
          mapGraphics.fillRect((TrackLoader.xs[lastIdx] >> 12) / 15 + offX, (TrackLoader.ys[lastIdx] >> 12) / 15 + offY - 7, 3, 15);

          for(int seg = 0; seg < lastIdx; ++seg) {
               if(!TrackLoader.isGap(seg)) {
                    int x1 = (TrackLoader.xs[seg] >> 12) / 15 + offX;
                    int y1 = (TrackLoader.ys[seg] >> 12) / 15 + offY;
                    int x2 = (TrackLoader.xs[seg + 1] >> 12) / 15 + offX;
                    int y2 = (TrackLoader.ys[seg + 1] >> 12) / 15 + offY;
                    mapGraphics.drawLine(x1, y1, x2, y2);
                    mapGraphics.drawLine(x1, y1 + 2, x2, y2 + 2);
                    mapGraphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                    // The pin is placed at the start of the current point's segment, so it is not
                    // drawn when that point is a gap or the last point.
                    if(seg == idx2) {
                         this.mapPinSprite.draw(mapGraphics, x1, y1);
                    }
               }
          }

          mapGraphics.setClip(0, 0, 240, 320);
          int clipW = this.viewWidth - iconSpan;
          graphics.setClip(iconSpan, 0, clipW, this.viewHeight);

          for(x = 0; x < 4; ++x) {
               if(this.textWidths[x] > clipW && this.textVisible[x]) {
                    // Lines wider than the clip scroll left at textSpeeds pixels per 500 time
                    // units until their end is visible. They then scroll back to 0 and repeat.
                    // Anchor 20 is TOP|LEFT.
                    this.textOffsets[x] += (this.textSpeeds[x] << 12) * this.frameDelta / 500;
                    if(this.textWidths[x] - (this.textOffsets[x] >> 12) <= clipW) {
                         this.textVisible[x] = false;
                    }
               }

               if(this.textOffsets[x] > 0 && !this.textVisible[x]) {
                    this.textOffsets[x] -= (this.textSpeeds[x] << 12) * this.frameDelta / 500;
                    if(this.textOffsets[x] <= 0) {
                         this.textVisible[x] = true;
                    }
               }

               // Rows 0..2 stack from the top of the panel, and row 3 sits at the panel's bottom.
               if(x != 3) {
                    DCThrillNY.hudFont.drawString(graphics, this.hudTexts[x], iconSpan - (this.textOffsets[x] >> 12), top + 5 + x * lineH, 20);
               } else {
                    DCThrillNY.hudFont.drawString(graphics, this.hudTexts[x], iconSpan - (this.textOffsets[x] >> 12), panelEnd - 5 - lineH, 20);
               }
          }

          graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
          graphics.setColor(2642088);
          graphics.fillRect(0, mapEndY, 240, 320);
     }

     public final void advanceMap(int step) {
          scrollOffset += step;
          // Stores the step for drawPanel's text scrolling, which has no step parameter.
          frameDelta = step;
          playerSprite.step(step);
          mapPinSprite.step(step);
          GameFlow.scrollPopup(step);
     }

     /**
      * Loads sprites in stages. Stage 0 loads effect and track art, stage 1 the car and wheel
      * tables, and stages 3 and 4 the map and HUD art, but only when lazy is false. Each group is
      * created only if its field is still null, so repeated calls reuse it. Stage 1 always
      * rebuilds the player and opponent sprites, and stage 4 always rebuilds timerSprite.
      */
     public final void loadSprites(int stage, boolean lazy) {
          RaceView view;
          int en;
          int in;
          switch(stage) {
               case 0:
                    view = this;
                    if(this.speedSprite == null) {
                         int[] highSpeedIds = new int[]{65594, 65615, 65610};
                         int[] speedIds = new int[]{65601, 65595, 65597};
                         view.speedSprite = new Sprite(ImageStore.load(speedIds, false), false);
                         view.highSpeedSprite = new Sprite(ImageStore.load(highSpeedIds, false), false);
                    }

                    if(view.playerHeadSprite == null) {
                         view.playerHeadSprite = new Sprite(131097);
                         view.opponentHeadSprite = new Sprite(131104);
                    }

                    if(view.mapCarSprite == null) {
                         view.mapCarSprite = new Sprite(131103);
                         view.mapCarAltSprite = new Sprite(131105);
                         view.rulerSprite = new Sprite(ImageStore.load(65596, false), false);
                         view.rulerMarkSprite = new Sprite(ImageStore.load(65600, false), false);
                         view.rulerMarkSprite.select(0, 1, true);
                    }

                    if(view.particleData == null) {
                         view.particleData = new int[16][];

                         for(en = 0; en != 16; ++en) {
                              view.particleData[en] = new int[6];
                         }

                         // Wheel variants are picked once here and reused for every race until the
                         // view is rebuilt.
                         view.wheelColorIndex = new int[4][];

                         for(en = 0; en != 4; ++en) {
                              view.wheelColorIndex[en] = new int[2];

                              for(in = 0; in != 2; ++in) {
                                   view.wheelColorIndex[en][in] = Math.abs((Geometry.nextRandom() >> 5) % 2);
                              }
                         }
                    }

                    if(view.trackSprites == null) {
                         int[][][] layerIds = new int[][][]{
                                 {{65679, 65674, 65664, 65643}},
                                 {{65679, 65676, 65645, 65641}},
                                 {{65679, 65642, 65665, 65652}},
                                 {{65678, 65674, 65664, 65643}},
                                 {{65678, 65676, 65645, 65641}},
                                 {{65678, 65642, 65665, 65652}},
                                 {{131083, 65685, 65690, 131077}},
                                 {{131083, 65695, 131075, 65699}},
                                 {{131083, 131078, 131080, 131082}}};
                         // One sprite set per colour row with four layers. drawScrollingLayer
                         // indexes it by GameFlow.lastRow.
                         view.trackSprites = new Sprite[9][][];

                         for(en = 0; en != 9; ++en) {
                              view.trackSprites[en] = new Sprite[1][];

                              for(in = 0; in != 1; ++in) {
                                   view.trackSprites[en][0] = new Sprite[4];

                                   for(int layer = 0; layer != 4; ++layer) {
                                        view.trackSprites[en][0][layer] = new Sprite(ImageStore.load(layerIds[en][0][layer], false), false);
                                   }
                              }
                         }
                    }

                    if(view.edgeSprites == null) {
                         int[][] edgeIds = new int[][]
                             {
                             {131132, 131094},
                             {131132, 131094},
                             {131132, 131094},
                             {131132, 131094},
                             {131132, 131094},
                             {131132, 131094},
                             {131132, 131094},
                             {131132, 131094},
                             {131132, 131094}
                         };
                         int[][] edgeShadowIds = new int[][]
                             {
                            {131129, 131101},
                            {131129, 131101},
                            {131129, 131101},
                            {131129, 131101},
                            {131129, 131101},
                            {131129, 131101},
                            {131129, 131101},
                            {131129, 131101},
                            {131129, 131101}
                         };
                         view.edgeSprites = new Sprite[9][];
                         view.edgeShadowSprites = new Sprite[9][];

                         for(en = 0; en != 9; ++en) {
                              view.edgeSprites[en] = new Sprite[2];
                              view.edgeShadowSprites[en] = new Sprite[2];

                              for(in = 0; in != 2; ++in) {
                                   view.edgeSprites[en][in] = new Sprite(ImageStore.load(edgeIds[en][in], false), false);
                                   view.edgeShadowSprites[en][in] = new Sprite(ImageStore.load(edgeShadowIds[en][in], false), false);
                              }
                         }

                         int[] barrierIds = new int[]
                             {
                            131130, 131128
                         };
                         int[] barrierShadowIds = new int[]
                        {
                            131134, 131134
                        };
                         view.barrierSprites = new Sprite[2];
                         view.barrierShadowSprites = new Sprite[2];

                         for(en = 0; en != 2; ++en) {
                              view.barrierSprites[en] = new Sprite(ImageStore.load(barrierIds[en], false), false);
                              view.barrierShadowSprites[en] = new Sprite(ImageStore.load(barrierShadowIds[en], false), false);
                         }

                         int[] guardIds = new int[]
                         {
                            131098, 131098, 131098, 131102, 131102, 131102, 131096, 131096, 131096,
                         };
                         int[] guardShadowIds = new int[]
                         {
                            131106, 131106, 131106, 131109, 131109, 131109, 131110, 131110, 131110,
                         };
                         int[] markIds = new int[]
                         {
                            65607, 65607, 65607, 65607, 65607, 65607, 65607, 65607, 65607,
                         };
                         view.guardSprite = new Sprite(ImageStore.load(guardIds, false), false);
                         view.guardShadowSprite = new Sprite(ImageStore.load(guardShadowIds, false), false);
                         view.trackMarkSprite = new Sprite(ImageStore.load(markIds, false), false);
                    }

                    if(view.smokeSprite == null) {
                         view.smokeSprite = new Sprite(ImageStore.load(65614, false), true);
                         view.sparkSprite = new Sprite(ImageStore.load(65598, false), true);
                    }

                    // The flame puff arrays start filled with zeros, not MIN_VALUE, so advance
                    // treats every slot as a live puff at age 0 until it reaches 250.
                    if(view.hitBoxes == null) {
                         view.hitBoxes = new int[4][10][5];
                         view.flameSprite = new Sprite(ImageStore.load(65592, false), false);
                    }

                    if(view.messageSprite == null) {
                         view.messageSprite = new Sprite(ImageStore.load(65593, false), false);
                    }
                    return;
               case 1:
                    view = this;
                    playerSprite = new Sprite(131095);
                    view.opponentSprite = new Sprite(131100);
                    if(view.wheelOffsetX == null) {
                         view.wheelOffsetX = new int[32][];
                         view.wheelOffsetY = new int[32][];

                         // For each of the 32 frames, the first two layouts give the wheel
                         // anchors. Their slot field decides which wheel column each one fills, so
                         // the layout order does not matter.
                         for(en = 0; en != 32; ++en) {
                              view.wheelOffsetX[en] = new int[2];
                              view.wheelOffsetY[en] = new int[2];
                              view.playerSprite.setFrame(en);
                              Layout[] layouts = view.playerSprite.getLayouts();

                              for(int j = 0; j != 2; ++j) {
                                   Layout lg;
                                   int slot = (lg = layouts[j]).slot;
                                   int posX = lg.posX;
                                   int posY = lg.posY;
                                   view.wheelOffsetX[en][slot] = posX;
                                   view.wheelOffsetY[en][slot] = posY;
                              }
                         }

                         int[] wheelIds = new int[]
                             {
                                 65590, 65603, 65589
                             };
                         view.wheelSprite = new Sprite(ImageStore.load(wheelIds, false), false);
                    }

                    if(view.shadowSprite == null) {
                         view.shadowSprite = new Sprite(ImageStore.load(-1, false), false);
                    }
                    return;
               case 2:
                    return;
               case 3:
                    if(!lazy) {
                         view = this;
                         if(mapSprite == null) {
                              view.mapSprite = new Sprite(ImageStore.load(65588, false), false);
                              view.mapEdgeSprite = new Sprite(ImageStore.load(65599, false), false);
                              new Sprite(ImageStore.load(65608, false), false);
                              new Sprite(ImageStore.load(65602, false), false);
                              view.mapPinSprite = new Sprite(ImageStore.load(65609, false), true);
                         }
                         return;
                    }
                    break;
               case 4:
                    if(!lazy) {
                         view = this;
                         if(timeBoxSprite == null) {
                              view.timeBoxSprite = new Sprite(ImageStore.load(65587, false), false);
                              view.timeBoxDigitSprite = new Sprite(ImageStore.load(65586, false), false);
                         }

                         if(view.nitroSprite == null) {
                              view.nitroSprite = new Sprite(ImageStore.load(65606, false), false);
                              view.nitroAltSprite = new Sprite(ImageStore.load(65605, false), false);
                              view.positionSprite = new Sprite(ImageStore.load(65591, false), false);
                              view.pitSprite = new Sprite(ImageStore.load(65612, false), false);
                              view.pitDebrisSprite = new Sprite(ImageStore.load(65616, false), false);
                              view.timeLabelSprite = new Sprite(ImageStore.load(65680, false), false);
                              view.timeDigitSprite = new Sprite(ImageStore.load(65680, false), false);
                              view.lapFlagSprite = new Sprite(ImageStore.load(65604, false), true);
                              view.lapCountSprite = new Sprite(ImageStore.load(65611, false), false);
                              view.lapCountSprite.setFrame(view.lapCountSprite.getFrameCount() - 1);
                              view.speedGaugeSprite = new Sprite(ImageStore.load(65646, false), false);
                              view.digitSprite = new Sprite(ImageStore.load(65680, false), false);
                              view.lapLabelSprite = new Sprite(ImageStore.load(65657, false), false);
                              view.lapPrefixSprite = new Sprite(ImageStore.load(65655, false), false);
                              view.lapMidSprite = new Sprite(ImageStore.load(65648, false), false);
                              view.lapEndSprite = new Sprite(ImageStore.load(65634, false), false);
                         }

                         if(view.nitroSprite == null && view.nitroAltSprite == null) {
                              view.nitroSprite = new Sprite(ImageStore.load(65606, false), false);
                              view.nitroAltSprite = new Sprite(ImageStore.load(65605, false), false);
                         }

                         view.timerSprite = new Sprite(131093);
                    }
                    break;
               default:
                    break;
          }

     }

     /**
      * Selects the guard, guard shadow and mark variants for the current cursor row, and hides the
      * position marker until drawHud finds one.
      */
     public final void resetSprites() {
          this.guardSprite.select(GameFlow.cursorRow, 0, false);
          this.guardShadowSprite.select(GameFlow.cursorRow, 0, false);
          this.trackMarkSprite.select(GameFlow.cursorRow, 0, false);
          this.positionIndex = -1;
     }

     static {
          // Both band counts equal the band row length of 14. topY reads the main font's height,
          // so that font must exist before this class is first used.
          bandCount = colorCount = colorBands[0].length;
          lapCounter = 0;
          nameWidth = 0;
          topY = DCThrillNY.mainFont.getHeight();
          nameDuration = 0;
     }

     static {
          // Larger shifts slow a layer's scroll; rows 6..8 use 24 on layer 0, which keeps it still
          // in practice. Each layer's vertical travel runs from its layerYFrom value to its
          // layerYTo value.
          layerShifts = new int[][]{{9, 6, 3, 1}, {9, 6, 3, 1}, {9, 6, 3, 1}, {12, 6, 3, 1}, {12, 6, 3, 1}, {12, 6, 3, 1}, {24, 6, 3, 1}, {24, 6, 3, 1}, {24, 6, 3, 1}};
          layerYFrom = new int[]{270, 40, -55, -80};
          layerYTo = new int[]{320, 120, 135, 0};
     }
}
