/*
 * Runs a horizontal, optionally wrapping strip of ListMenu items. setItems and setItemSize lay out
 * the strip so that 1-based item k rests at scroll offset -(k-1)*(itemSize+itemGap). handleKey
 * turns presses and releases into single-item tweens or held auto-scrolling, and update moves
 * scrollPos toward targetPos each frame and derives currentIndex from it. State goes IDLE to
 * MANUAL on an accepted press, MANUAL to AUTO when a repeat-enabled key stays held past holdDelay
 * after the index changed, and back to IDLE when the target is reached; jumpTo enters JUMPING
 * directly. Wrapping shifts scrollPos by loopLength once the strip passes half an item beyond an
 * end, and paint draws the end items on the opposite side to match. Call setItems, then
 * setItemSize, which reads count, then update and paint each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Carousel {

    /**
     * Installs a new item array and resets all scroll state to rest on item 1 at scrollPos 0.
     * Indices here are 1-based while the array is 0-based, and at least two items are needed
     * because widths and tile height are read from items[1]. endPos and loopLength are not
     * recomputed here, so setItemSize has to follow.
     */
    public final void setItems(ListMenu[] newItems, boolean wrap, boolean repeat, boolean hasArrows, boolean pushed, int arrowsX, int normalSpeed, int fastSpeed, int maxSpeed) {
        items = newItems;
        spareItems = null;
        if (items != null) {
            itemX = new int[items.length];
            itemY = new int[items.length];
        }
        count = items.length;
        // The middle width and tile height come from items[1]; paint uses midWidth for every item
        // but the first and last, for the wrap copies and for all horizontal culling.
        midWidth = items[1].width;
        firstWidth = items[0].width;
        lastWidth = items[count - 1].width;
        tileHeight = items[1].height;
        scrollPos = 0;
        targetPos = scrollPos;
        targetY = 0;
        currentIndex = 1;
        prevIndex = currentIndex;
        prevSelected = currentIndex;
        this.wrap = wrap;
        this.repeat = repeat;
        paused = false;
        itemGap = 0;
        leftHeld = false;
        rightHeld = false;
        leftReady = true;
        rightReady = true;
        reset();

        // Speeds are pixels per second, since each use multiplies by deltaTime and divides by
        // 1000. Normal speed is raised to at least 240, and the fast speed is scaled by the same
        // factor, with the parameter rather than the field as divisor: normal 120 with fast 300
        // gives 240 and 600, while normal 480 with fast 600 keeps 600.
        this.normalSpeed = Math.max(240, normalSpeed);
        this.fastSpeed = Math.max((fastSpeed * 240) / normalSpeed, fastSpeed);
        scrollSpeed = this.normalSpeed;
        this.hasArrows = hasArrows;
        // setItems always picks style 2, the side-anchored arrows that paintArrows places with
        // anchorX and anchorY.
        this.arrowStyle = 2;
        if (hasArrows) {
            // pushed chooses which pair of static sprite templates supplies the resting arrows and
            // which supplies their focused variants.
            if (pushed) {
                leftSprite = spriteLeftFocus.copy();
                rightSprite = spriteRightFocus.copy();
                leftSpriteFocus = spriteLeftHover.copy();
                rightSpriteFocus = spriteRightHover.copy();
            } else {
                leftSprite = spriteLeftNormal.copy();
                rightSprite = spriteRightNormal.copy();
                leftSpriteFocus = spriteBarNormal.copy();
                rightSpriteFocus = spriteBarFocus.copy();
            }
            if (leftSprite != null) {
                leftSprite.setFrame(0);
                leftSprite.select(0, -1, false);
            }
            if (rightSprite != null) {
                rightSprite.setFrame(0);
                rightSprite.select(0, -1, false);
            }
            // Arrow inset from the screen edge is 4 plus arrowsX; paintArrows mirrors it for the
            // right arrow.
            anchorX = 4;
            anchorX += arrowsX;
            anchorY = 0;
        }
    }

    /**
     * Disposes each item and releases the four arrow sprites, then drops the references; update
     * and paint skip all item work until setItems is called again.
     */
    public final void release() {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
            items = null;
        }
        if (itemX != null) {
            itemX = null;
        }
        if (itemY != null) {
            itemY = null;
        }
        if (cacheX != null) {
            cacheX = null;
        }
        if (cacheY != null) {
            cacheY = null;
        }
        if (leftSprite != null) {
            leftSprite.release();
            leftSprite = null;
        }
        if (rightSprite != null) {
            rightSprite.release();
            rightSprite = null;
        }
        if (leftSpriteFocus != null) {
            leftSpriteFocus.release();
            leftSpriteFocus = null;
        }
        if (rightSpriteFocus != null) {
            rightSpriteFocus.release();
            rightSpriteFocus = null;
        }
    }

    /**
     * Stops motion without moving scrollPos: active, holding and auto-scroll are cleared and the
     * state returns to IDLE with no direction, so the next press starts a fresh tween from
     * wherever the strip sits.
     */
    public final void reset() {
        active = false;
        holding = false;
        autoScrolling = false;
        scrollSpeed = normalSpeed;
        state = IDLE;
        direction = STOP;
    }

    /**
     * Counts whole units from scrollPos up to 0, minus one: any scrollPos of 0 or more gives -1,
     * and with unit 40, -1 to -40 give 0 while -41 gives 1. update reads -1 as the strip pushed
     * past item 1 and count-1 as the strip pushed past the last item, below endPos.
     */
    private int indexAtScroll() {
        int unit = itemSize + itemGap;
        int i = -1;
        for (int pos = scrollPos; pos < 0; pos += unit) {
            i++;
        }
        return i;
    }

    /**
     * Moves scrollPos one frame toward targetPos and returns true when update should snap to it.
     * The speed sign follows direction (LEFT raises scrollPos, RIGHT lowers it); the speed is cut
     * near the target, then turned into a per-frame step with a floor of 1 pixel, or 3 while
     * JUMPING. The special branches cover tweens whose target lies across the wrap seam.
     */
    private boolean advanceScroll(int deltaTime) {
        boolean targetReached = false;
        int deltaX = targetPos - scrollPos;
        int deltaY = targetY;
        deltaX = Math.abs(deltaX);
        deltaY = Math.abs(deltaY);
        int minDelta = Math.min(deltaX, deltaY), maxDelta = Math.max(deltaX, deltaY);
        // approximate distance: max + min * 104 / 256
        int totalDelta = maxDelta + ((minDelta << 7) - (minDelta << 4) - (minDelta << 3) >> 8);
        // A non-positive combined distance ends the tween at once; the sum can only go negative
        // through int overflow.
        if (totalDelta == 0 || totalDelta < 0) {
            targetReached = true;
        } else {
            int aniSpeed = 0;
            if (direction == LEFT) {
                aniSpeed = scrollSpeed;
            } else if (direction == RIGHT) {
                aniSpeed = -scrollSpeed;
            }
            int pixelsLeft = Math.abs(targetPos - scrollPos);
            int elapsedFrames;
            // Ease-out: find the 3-pixel band f that pixelsLeft falls in and cut the speed by
            // (tweenFrames - f) parts of tweenFrames. With tweenFrames 15 and speed 240, 5 pixels
            // left is band 2, so 240 - 13*16 = 32; 1 pixel left gives 16; beyond 3*(tweenFrames-1)
            // pixels the full speed is kept.
            for (elapsedFrames = 1; elapsedFrames < tweenFrames; elapsedFrames++) {
                if (pixelsLeft <= elapsedFrames * 3 && pixelsLeft > (elapsedFrames - 1) * 3) {
                    aniSpeed -= (tweenFrames - elapsedFrames) * (aniSpeed / tweenFrames);
                    break;
                }
            }
            if (aniSpeed != 0) {
                // Per-frame step from a per-second speed: 50 time units at 32 px/s is 1.6,
                // truncated to 1.
                int curVel = (deltaTime * aniSpeed) / 1000;
                // The floor keeps truncation from producing a zero step that would stall the
                // tween; jumps use a floor of 3 instead of 1.
                if (state == JUMPING) {
                    if (curVel == 0 || Math.abs(curVel) < 3) {
                        if (direction == LEFT) {
                            curVel = 3;
                        } else if (direction == RIGHT) {
                            curVel = -3;
                        }
                    }
                } else if (curVel == 0 || Math.abs(curVel) < 1) {
                    if (direction == LEFT) {
                        curVel = 1;
                    } else if (direction == RIGHT) {
                        curVel = -1;
                    }
                }
                if (direction == LEFT) {
                    // Stepping left from an end toward the last item: once scrollPos is half an
                    // item past 0 it is shifted down by loopLength, so it climbs toward endPos
                    // from beyond it. There is no arrival test in this branch; movement goes on
                    // until currentIndex reaches count and the plain branch below takes over.
                    if (targetPos == endPos && (prevIndex == 2 || prevIndex == 1 || prevIndex == count) && currentIndex != count) {
                        if (scrollPos >= (itemSize >> 1)) {
                            scrollPos -= loopLength;
                        }
                        scrollPos += curVel;
                    } else if (targetPos == positionOf(count - 1) && prevIndex == 1) {
                        if (scrollPos > 0) {
                            scrollPos += curVel;
                        } else if (scrollPos + curVel < targetPos) {
                            scrollPos += curVel;
                        } else {
                            targetReached = true;
                        }
                    } else if (scrollPos + curVel < targetPos) {
                        scrollPos += curVel;
                    } else {
                        targetReached = true;
                    }
                } else if (direction == RIGHT) {
                    // Mirror of the LEFT wrap toward item 1: after stepping, once scrollPos is
                    // half an item beyond endPos it is shifted up by loopLength so it closes on 0
                    // from above.
                    if (targetPos == 0 && (prevIndex == count - 1 || prevIndex == count || prevIndex == 1) && currentIndex != 1) {
                        scrollPos += curVel;
                        if (scrollPos <= (endPos - (itemSize >> 1))) {
                            scrollPos += loopLength;
                        }
                    } else if (targetPos == positionOf(2) && prevIndex == count) {
                        if (scrollPos < endPos) {
                            scrollPos += curVel;
                        } else if (scrollPos + curVel > targetPos) {
                            scrollPos += curVel;
                        } else {
                            targetReached = true;
                        }
                    } else if (scrollPos + curVel > targetPos) {
                        scrollPos += curVel;
                    } else {
                        targetReached = true;
                    }
                }
            } else {
                targetReached = true;
            }
        }
        return targetReached;
    }

    /**
     * Rest offset of a 1-based index: item 1 at 0, item 3 at -2*(itemSize+itemGap), which is -80
     * with size 40 and no gap. Higher indices are more negative, so moving toward lower indices
     * (LEFT) raises scrollPos.
     */
    private int positionOf(int index) {
        return -(index - 1) * (itemSize + itemGap);
    }

    /**
     * Starts a one-item tween from rest in the current direction. pagewise recomputes currentIndex
     * from scrollPos by truncating division, so -90 with unit 40 gives 3. It records the start
     * index and anchorPos and sets snapping, which update clears after half an item of travel.
     * Stepping left off item 1 targets endPos and stepping right off the last item targets 0;
     * advanceScroll reaches both by crossing the wrap seam.
     */
    private void beginTween(boolean pagewise) {
        if (pagewise) {
            currentIndex = -(scrollPos / (itemSize + itemGap));
            currentIndex++;
        }
        tweenFrames = 15;
        prevIndex = currentIndex;
        prevSelected = currentIndex;
        anchorPos = scrollPos;
        snapping = true;
        switch (this.direction) {
            case LEFT: {
                if (this.currentIndex == 1) {
                    this.targetPos = this.endPos;
                } else {
                    this.targetPos = -(((this.currentIndex - 1) - 1) * (this.itemSize + this.itemGap));
                }
                break;
            }
            case RIGHT: {
                if (this.currentIndex == count) {
                    this.targetPos = 0;
                } else {
                    this.targetPos = -((this.currentIndex + 1 - 1) * (this.itemSize + this.itemGap));
                }
                break;
            }
        }
        // Vertical target centers the tile on row 160 plus centerOffset; advanceScroll folds this
        // value into its distance test.
        targetY = 160 - tileHeight / 2 + centerOffset;
    }

    /**
     * Handles a press that arrives while a tween is still running, retargeting it and returning
     * true if it did; false leaves the tween as it was. Per direction there are four cases:
     * already wrapping to an end, so push one item further at fast speed; the strip outside
     * [endPos, 0] after a wrap, so aim at the end; less than one unit short of the target in the
     * same direction, so extend the move; or moving the opposite way within one unit, so reverse
     * at normal speed.
     */
    private boolean tryStep(int direction) {
        boolean result = false;
        tweenFrames = 15;
        switch (direction) {
            case LEFT: {
                if ((prevIndex == 1 || prevIndex == count) && targetPos == endPos) {
                    result = true;
                    scrollSpeed = fastSpeed;
                    targetPos = positionOf(count - 1);
                } else if (prevIndex == count && (scrollPos < endPos || scrollPos > 0)) {
                    result = true;
                    scrollSpeed = normalSpeed;
                    targetPos = endPos;
                } else if (targetPos > scrollPos && scrollPos > targetPos - (itemSize + itemGap)) {
                    result = true;
                    scrollSpeed = fastSpeed;
                    if (prevIndex == 2 && scrollPos > positionOf(2)) {
                        targetPos = endPos;
                    } else {
                        if (snapping) {
                            targetPos = -(((currentIndex - 2) - 1) * (itemSize + itemGap));
                        } else {
                            targetPos = -(((currentIndex - 1) - 1) * (itemSize + itemGap));
                            prevIndex = currentIndex;
                            prevSelected = currentIndex;
                            anchorPos = scrollPos;
                            snapping = true;
                        }
                    }
                } else if (targetPos < scrollPos && scrollPos < (targetPos + (itemSize + itemGap))) {
                    result = true;
                    scrollSpeed = normalSpeed;
                    if (snapping) {
                        targetPos = -((currentIndex - 1) * (itemSize + itemGap));
                    } else {
                        targetPos = -(((currentIndex - 1) - 1) * (itemSize + itemGap));
                        prevIndex = currentIndex;
                        prevSelected = currentIndex;
                        anchorPos = scrollPos;
                        snapping = true;
                    }
                }
                break;
            }
            case RIGHT: {
                // Mirror of the LEFT cases, with 0 and endPos swapped and index steps reversed.
                if ((prevIndex == count || prevIndex == 1) && targetPos == 0) {
                    result = true;
                    scrollSpeed = fastSpeed;
                    targetPos = positionOf(2);
                } else if (prevIndex == 1 && (scrollPos < endPos || scrollPos > 0)) {
                    result = true;
                    scrollSpeed = normalSpeed;
                    targetPos = 0;
                } else if (targetPos < scrollPos && scrollPos < (targetPos + (itemSize + itemGap))) {
                    result = true;
                    scrollSpeed = fastSpeed;
                    if (prevIndex == count - 1 && scrollPos < positionOf(count - 1)) {
                        targetPos = 0;
                    } else {
                        if (snapping) {
                            targetPos = -(((currentIndex + 2) - 1) * (itemSize + itemGap));
                        } else {
                            targetPos = -(((currentIndex + 1) - 1) * (itemSize + itemGap));
                            prevIndex = currentIndex;
                            prevSelected = currentIndex;
                            anchorPos = scrollPos;
                            snapping = true;
                        }
                    }
                } else if (targetPos > scrollPos && scrollPos > targetPos - (itemSize + itemGap)) {
                    result = true;
                    scrollSpeed = normalSpeed;
                    if (snapping) {
                        targetPos = -((currentIndex - 1) * (itemSize + itemGap));
                    } else {
                        targetPos = -(((currentIndex + 1) - 1) * (itemSize + itemGap));
                        prevIndex = currentIndex;
                        prevSelected = currentIndex;
                        anchorPos = scrollPos;
                        snapping = true;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Chooses where an auto-scroll lands after its key is released: currentIndex's slot if the
     * strip has not yet reached it in the travel direction, otherwise the next slot onward. With
     * unit 40 and currentIndex 3 moving LEFT, scrollPos -90 lands on -80 and -70 lands on -40.
     * LEFT from item 1 while beyond endPos lands on the last item.
     */
    private void settle() {
        int full;
        tweenFrames = 16;
        switch (direction) {
            case LEFT: {
                if (currentIndex == 1 && scrollPos < endPos) {
                    targetPos = positionOf(count);
                    break;
                }
                full = -(((currentIndex - 1)) * (itemSize + itemGap));
                if (scrollPos <= full) {
                    targetPos = full;
                } else {
                    targetPos = -(((currentIndex - 1) - 1) * (itemSize + itemGap));
                }
                break;
            }
            case RIGHT: {
                full = -(((currentIndex - 1)) * (itemSize + itemGap));
                if (scrollPos >= full) {
                    targetPos = full;
                } else {
                    targetPos = -(((currentIndex + 1) - 1) * (itemSize + itemGap));
                }
                break;
            }
        }
        targetY = 160 - tileHeight / 2 + centerOffset;
    }

    // Starts an animated jump from one item to another, wrapping around the ends.
    public final void jumpTo(int from, int to) {
        // direction is set to RIGHT just before the branch below, so its LEFT arm is not reached
        // and every jump moves scrollPos downward.
        direction = RIGHT;
        currentIndex = from;
        prevIndex = currentIndex;
        prevSelected = currentIndex;
        scrollPos = -(from - 1) * (itemSize + itemGap);
        anchorPos = scrollPos;
        startPos = scrollPos;
        wrapIndex = -1;
        targetPos = -((to - 1) * (itemSize + itemGap));
        if (direction == LEFT) {
            if (to > from) {
                wrapIndex = to - 1;
                targetPos = -targetPos;
            }
        } else if (direction == RIGHT) {
            // A jump to item 1 aims one unit past endPos, where item 1 reappears after the last
            // item; update's wrap then shifts the strip and retargets 0. A backward jump aims far
            // past the end and stores wrapIndex = to - 1 so the wrap can retarget positionOf(to).
            // Example, count 5, unit 40, from 4 to 2: start -120, interim target -280; after the
            // wrap adds 200 the target becomes -40.
            if (to == 1) {
                targetPos = -(count * (itemSize + itemGap));
            } else if (to < from) {
                wrapIndex = to - 1;
                targetPos = -((count - 1 + (from - 1)) * (itemSize + itemGap));
            }
        }
        targetY = 160 - tileHeight / 2 + centerOffset;
        scrollSpeed = fastSpeed;
        animFrames = 0;
        tweenFrames = 30;
        // Jumps run at fast speed with 30 tween frames; snapping makes update test the first
        // half-item crossing before it moves on to whole-item checks.
        state = JUMPING;
        active = true;
        snapping = true;
    }

    /**
     * Places the strip on a 0-based index at once, with no tween; state, direction and active are
     * left as they are. select(0) rests on item 1 at scrollPos 0.
     */
    public final void select(int index) {
        currentIndex = index + 1;
        prevIndex = currentIndex;
        prevSelected = currentIndex;
        scrollPos = -index * (itemSize + itemGap);
    }

    /**
     * eventType 0 is a press and 1 a release; key 52 drives LEFT (lower indices) and 54 drives
     * RIGHT. A press acts only while idle, stepping, or settling after an auto-scroll, and only if
     * its ready flag is set. Any press clears both flags and update restores them only once
     * neither key is held, so holding one key blocks the other and a key must be released before
     * it can step again.
     */
    public final void handleKey(int keyCode, int eventType) {
        int keycode = GameScreen.gameActionToKey(keyCode);
        switch (eventType) {
            case 0: {
                switch (keycode) {
                    case 52: {
                        if (state == IDLE || this.state == MANUAL || (this.state == AUTO && !this.autoScrolling)) {
                            if (this.leftReady) {
                                boolean busy = false;
                                // Without wrap, left is refused at item 1 while idle, and while
                                // stepping if already on item 1 or on item 2 before the half-way
                                // crossing.
                                if (this.wrap) {
                                    busy = true;
                                } else {
                                    busy = true;
                                    if (this.state == IDLE && this.currentIndex == 1) {
                                        busy = false;
                                    } else {
                                        if (this.state == MANUAL && (this.currentIndex == 1 || (this.currentIndex == 2 && this.snapping))) {
                                            busy = false;
                                        }
                                    }
                                }
                                if (busy) {
                                    leftFocused = true;
                                    // A running tween is redirected through tryStep; from rest,
                                    // beginTween(true) starts a fresh step. With repeat on,
                                    // holding arms holdTimer, and indexChanged is cleared so
                                    // auto-scroll waits until this step reaches a new index.
                                    if (active) {
                                        if (tryStep(LEFT)) {
                                            state = MANUAL;
                                            direction = LEFT;
                                            active = true;
                                            if (repeat) {
                                                holding = true;
                                                holdTimer = holdDelay;
                                            }
                                            indexChanged = false;
                                        }
                                    } else {
                                        state = MANUAL;
                                        direction = LEFT;
                                        beginTween(true);
                                        active = true;
                                        if (repeat) {
                                            holding = true;
                                            holdTimer = holdDelay;
                                        }
                                        indexChanged = false;
                                    }
                                }
                            }
                        }
                        leftHeld = true;
                        leftReady = false;
                        rightReady = false;
                        break;
                    }
                    case 54: {
                        if (state == IDLE || this.state == MANUAL || (this.state == AUTO && !this.autoScrolling)) {
                            if (this.rightReady) {
                                boolean busy = true;
                                if (this.wrap) {
                                    busy = true;
                                } else {
                                    // Mirror of the left checks at the last item.
                                    if (this.state == IDLE && this.currentIndex == this.count) {
                                        busy = false;
                                    } else {
                                        if (this.state == MANUAL && (this.currentIndex == this.count || (this.currentIndex == this.count - 1 && this.snapping))) {
                                            busy = false;
                                        }
                                    }
                                }
                                if (busy) {
                                    rightFocused = true;
                                    if (active) {
                                        if (tryStep(RIGHT)) {
                                            indexChanged = false;
                                            state = MANUAL;
                                            direction = RIGHT;
                                            active = true;
                                            if (repeat) {
                                                holding = true;
                                                holdTimer = holdDelay;
                                            }
                                        }
                                    } else {
                                        indexChanged = false;
                                        state = MANUAL;
                                        direction = RIGHT;
                                        beginTween(true);
                                        active = true;
                                        if (repeat) {
                                            holding = true;
                                            holdTimer = holdDelay;
                                        }
                                    }
                                }
                            }
                        }
                        rightHeld = true;
                        leftReady = false;
                        rightReady = false;
                        break;
                    }
                }
                break;
            }
            // A release clears this key's focus and hold; if the key was driving an auto-scroll,
            // settle picks a slot and later updates ease into it through advanceScroll.
            case 1: {
                switch (keycode) {
                    case 52: {
                        leftFocused = false;
                        leftHeld = false;
                        holding = false;
                        if (this.state == AUTO && this.direction == LEFT) {
                            this.autoScrolling = false;
                            settle();
                        }
                        break;
                    }
                    case 54: {
                        rightFocused = false;
                        rightHeld = false;
                        holding = false;
                        if (this.state == AUTO && this.direction == RIGHT) {
                            this.autoScrolling = false;
                            settle();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets item spacing and the values derived from it: with count 5, size 40 and no gap, endPos
     * is -160, the last item's rest, and loopLength is 200, the shift applied on a wrap. count
     * must already be set by setItems.
     */
    public final void setItemSize(int size) {
        itemSize = size;
        endPos = positionOf(count);
        loopLength = (itemSize + itemGap) * count;
    }

    /**
     * Per-frame step. Order: restore the ready flags, promote a held key to auto-scroll, move the
     * strip according to state, snap on arrival or track half-item crossings and wraps, then
     * recompute currentIndex and step the arrow animations.
     */
    public final void update(int deltaTime) {
        if (items != null) {
            // The ready flags come back only when both keys are up.
            if (!(this.leftReady && this.rightReady)) {
                if (!this.leftHeld && !this.rightHeld) {
                    this.leftReady = true;
                    this.rightReady = true;
                }
            }
            // Hold-to-repeat: holdTimer counts down from holdDelay, and once it has run out and
            // the step has already changed the index, the state becomes AUTO at fast speed. If the
            // timer runs out first, the countdown stops and the switch waits for indexChanged.
            if (active && (holding && (holdTimer > 0 || indexChanged))) {
                holdTimer -= deltaTime;
                if (holdTimer <= 0 && indexChanged) {
                    holding = false;
                    autoScrolling = true;
                    state = AUTO;
                    scrollSpeed = fastSpeed;
                }
            }
            if (active) {
                boolean targetReached = false;
                if (state != MANUAL && state != JUMPING) {
                    if (state == AUTO) {
                        if (autoScrolling) {
                            int step = (scrollSpeed * deltaTime) / 1000;
                            switch (direction) {
                                case LEFT: {
                                    scrollPos += step;
                                    // Without wrap, auto-scroll stops once the strip passes item
                                    // 2's slot heading for item 1 and finishes with a tween onto
                                    // item 1; the RIGHT case mirrors this at count-1.
                                    if (!this.wrap && this.scrollPos > positionOf(2)) {
                                        this.autoScrolling = false;
                                        this.currentIndex = 2;
                                        this.state = MANUAL;
                                        beginTween(false);
                                    }
                                    break;
                                }
                                case RIGHT: {
                                    scrollPos -= step;
                                    if (!this.wrap && this.scrollPos < positionOf(count - 1)) {
                                        this.autoScrolling = false;
                                        this.currentIndex = count - 1;
                                        this.state = MANUAL;
                                        beginTween(false);
                                    }
                                    break;
                                }
                            }
                        } else {
                            targetReached = advanceScroll(deltaTime);
                        }
                    }
                } else {
                    targetReached = advanceScroll(deltaTime);
                }
                // Arrival sets scrollPos exactly to targetPos, discarding any overshoot or
                // truncation from the stepping, and returns to IDLE at normal speed.
                if (targetReached) {
                    prevIndex = currentIndex;
                    prevSelected = currentIndex;
                    scrollPos = targetPos;
                    scrollSpeed = normalSpeed;
                    state = IDLE;
                    active = false;
                } else if (state == MANUAL) {
                    switch (direction) {
                        case LEFT: {
                            if (snapping) {
                                if (scrollPos >= anchorPos + (itemSize >> 1)) {
                                    anchorPos += (itemSize >> 1);
                                    if (indexAtScroll() == -1) {
                                        scrollPos -= loopLength;
                                        anchorPos -= loopLength;
                                        if (targetPos != positionOf(count - 1)) {
                                            targetPos = -((count - 1) * (itemSize + itemGap));
                                        }
                                    }
                                    snapping = false;
                                }
                            }
                            break;
                        }
                        // RIGHT mirror: a crossing that left scrollPos below endPos shifts it up
                        // by loopLength and targets 0 unless item 2 is already the target.
                        case RIGHT: {
                            if (snapping) {
                                if (scrollPos <= anchorPos - (itemSize >> 1)) {
                                    anchorPos -= (itemSize >> 1);
                                    if (indexAtScroll() == count - 1) {
                                        scrollPos += loopLength;
                                        anchorPos += loopLength;
                                        if (targetPos != positionOf(2)) {
                                            targetPos = 0;
                                        }
                                    }
                                    snapping = false;
                                }
                            }
                            break;
                        }
                    }
                } else if (state == AUTO) {
                    switch (direction) {
                        case LEFT: {
                            if (snapping) {
                                if (scrollPos >= anchorPos + (itemSize >> 1)) {
                                    anchorPos += (itemSize >> 1);
                                    if (indexAtScroll() == -1) {
                                        scrollPos -= loopLength;
                                        anchorPos -= loopLength;
                                        if (!autoScrolling) {
                                            targetPos = -((count - 1) * (itemSize + itemGap));
                                        }
                                    }
                                    snapping = false;
                                }
                            } else if (scrollPos >= anchorPos + itemSize) {
                                anchorPos += itemSize;
                                if (indexAtScroll() == -1) {
                                    scrollPos -= loopLength;
                                    anchorPos -= loopLength;
                                    if (!autoScrolling) {
                                        targetPos = -((count - 1) * (itemSize + itemGap));
                                    }
                                }
                            }
                            break;
                        }
                        case RIGHT: {
                            if (snapping) {
                                if (scrollPos <= anchorPos - (itemSize >> 1)) {
                                    anchorPos -= (itemSize >> 1);
                                    if (indexAtScroll() == count - 1) {
                                        scrollPos += loopLength;
                                        anchorPos += loopLength;
                                        if (!autoScrolling) {
                                            targetPos = 0;
                                        }
                                    }
                                    snapping = false;
                                }
                            } else if (scrollPos <= anchorPos - itemSize) {
                                anchorPos -= itemSize;
                                if (indexAtScroll() == count - 1) {
                                    scrollPos += loopLength;
                                    anchorPos += loopLength;
                                    if (!autoScrolling) {
                                        targetPos = 0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                } else if (state == JUMPING) {
                    switch (direction) {
                        case LEFT: {
                            if (snapping) {
                                if (scrollPos >= anchorPos + (itemSize >> 1)) {
                                    anchorPos += (itemSize >> 1);
                                    if (indexAtScroll() == -1) {
                                        scrollPos -= loopLength;
                                        anchorPos -= loopLength;
                                        if (wrapIndex > 0) {
                                            targetPos = -(wrapIndex * (itemSize + itemGap));
                                        }
                                    }
                                    snapping = false;
                                }
                            } else if (scrollPos >= anchorPos + itemSize) {
                                anchorPos += itemSize;
                                if (indexAtScroll() == -1) {
                                    scrollPos -= loopLength;
                                    anchorPos -= loopLength;
                                    if (wrapIndex > 0) {
                                        targetPos = -(wrapIndex * (itemSize + itemGap));
                                    }
                                }
                            }
                            break;
                        }
                        case RIGHT: {
                            if (snapping) {
                                if (scrollPos <= anchorPos - (itemSize >> 1)) {
                                    anchorPos -= (itemSize >> 1);
                                    if (indexAtScroll() == count - 1) {
                                        scrollPos += loopLength;
                                        anchorPos += loopLength;
                                        if (targetPos == -(count * (itemSize + itemGap))) {
                                            targetPos = 0;
                                        } else {
                                            targetPos = -(wrapIndex * (itemSize + itemGap));
                                        }
                                    }
                                    snapping = false;
                                }
                            } else if (scrollPos <= anchorPos - itemSize) {
                                anchorPos -= itemSize;
                                if (indexAtScroll() == count - 1) {
                                    scrollPos += loopLength;
                                    anchorPos += loopLength;
                                    if (targetPos != -(count * (itemSize + itemGap))) {
                                        targetPos = -(wrapIndex * (itemSize + itemGap));
                                    } else {
                                        targetPos = 0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // currentIndex is derived from scrollPos on every frame, biased half a unit while a
            // direction is set so the index switches at the half-way point. With unit 40,
            // scrollPos -25 gives 2 while moving and 1 at STOP; beyond either end the result
            // wraps, so -190 with count 5 yields 6, which becomes 1.
            int unit = itemSize + itemGap;
            int offset = scrollPos;
            if (direction == LEFT || direction == RIGHT) {
                offset -= (unit >> 1);
            }
            int newSelected = ((-(offset / unit)) + 1);
            if (newSelected > count) {
                newSelected = 1;
            } else if (newSelected < 1) {
                newSelected = count;
            }
            currentIndex = newSelected;
            // indexChanged stays true until a press in handleKey clears it; the hold logic above
            // reads it.
            if (prevSelected != currentIndex) {
                indexChanged = true;
            }
            prevSelected = currentIndex;
        }
        if (hasArrows) {
            if (leftSprite != null) {
                leftSprite.step(deltaTime);
            }
            if (rightSprite != null) {
                rightSprite.step(deltaTime);
            }
        }
    }

    /**
     * Lays items across a 240-wide view: 0-based item j sits at 120 - width/2 + j*itemSize +
     * scrollPos, vertically centered on row 160 plus centerOffset. With itemSize 40, width 30, j 2
     * and scrollPos -40, x is 145. Items more than one midWidth outside the 240 by 320 area are
     * skipped, and drawn positions are kept in itemX and itemY.
     */
    public final void paint(Graphics graphics) {
        int j;
        if (items != null) {
            int pos = scrollPos;
            for (j = 0; j < count; j++) {
                int half;
                if (j == 0) {
                    half = ((240 >> 1) - (firstWidth >> 1));
                } else if (j == count - 1) {
                    half = ((240 >> 1) - (lastWidth >> 1)) + (j * itemSize);
                } else {
                    half = ((240 >> 1) - (midWidth >> 1)) + (j * itemSize);
                }
                int halfH = (160 - (tileHeight >> 1)) + centerOffset;
                // Across the seam the end items are drawn on the other side: below endPos the
                // first item follows the last at scrollPos + loopLength, and above 0 the last item
                // precedes the first at scrollPos - loopLength. pos keeps the offset from the
                // final pass for the wrap copies below.
                if (j == 0 && scrollPos < endPos) {
                    half += pos = scrollPos + loopLength;
                } else if (j == count - 1 && scrollPos > 0) {
                    half -= pos = loopLength - scrollPos;
                } else {
                    half += pos = scrollPos;
                }
                if (half > -midWidth && half < 240 + midWidth) {
                    if (halfH > -tileHeight && halfH < 320 + tileHeight) {
                        items[j].paint(graphics, half, halfH);
                        itemX[j] = half;
                        itemY[j] = halfH;
                    }
                }
            }
            // With wrap, one extra neighbor is drawn at each end: at item 1 a copy of the last
            // item in slot -1, at the last item a copy of the first in slot count, both sized by
            // midWidth.
            if (wrap) {
                if (this.currentIndex == 1) {
                    int half = ((240 >> 1) - midWidth / 2) + (-1 * itemSize);
                    int halfH = (160 - tileHeight / 2) + centerOffset;
                    half += pos;
                    if (half > -midWidth && half < 240 + midWidth) {
                        if (halfH > -tileHeight && halfH < 320 + tileHeight) {
                            items[count - 1].paint(graphics, half, halfH);
                        }
                    }
                } else if (this.currentIndex == count) {
                    int half = ((240 >> 1) - midWidth / 2) + (count * itemSize);
                    int halfH = (160 - tileHeight / 2) + centerOffset;
                    half += pos;
                    if (half > -midWidth && half < 240 + midWidth) {
                        if (halfH > -tileHeight && halfH < 320 + tileHeight) {
                            items[0].paint(graphics, half, halfH);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the arrows unless a jump is running. Without wrap an arrow appears only where a
     * neighbor exists: left after item 1, right before count. Styles 0 and 1 place them in the
     * layout from layoutPrimary; style 2, the one setItems sets, centers them on row 160 plus
     * anchorY, inset by anchorX from each side, and uses the focused sprite from an accepted press
     * until release.
     */
    public final void paintArrows(Graphics graphics, boolean modal) {
        if (hasArrows) {
            if (state != JUMPING) {
                Layout layout = null;
                switch (arrowStyle) {
                    case CXT_SCROLL: {
                        layout = layoutPrimary.getLayout();
                        break;
                    }
                    case CXT_ARROW: {
                        layout = layoutPrimary.getLayout();
                        break;
                    }
                }
                boolean drawLeft = false;
                boolean drawRight = false;
                if (wrap) {
                    drawLeft = true;
                    drawRight = true;
                } else {
                    if (this.currentIndex > 1) {
                        drawLeft = true;
                    }
                    if (this.currentIndex < count) {
                        drawRight = true;
                    }
                }
                if (drawLeft) {
                    switch (arrowStyle) {
                        case CXT_SCROLL: {
                            leftSprite.draw(graphics, layout.x, layout.y);
                            break;
                        }
                        case CXT_ARROW: {
                            leftSprite.draw(graphics, layout.x, (layout.y + layout.height) - leftSprite.getHeight());
                            break;
                        }
                        case 2: {
                            if (leftFocused) {
                                int bY = (160 - (leftSprite.getHeight() >> 1)) + anchorY;
                                leftSpriteFocus.draw(graphics, anchorX, bY);
                            } else {
                                int bY = (160 - (leftSprite.getHeight() >> 1)) + anchorY;
                                leftSprite.draw(graphics, anchorX, bY);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (drawRight) {
                    switch (arrowStyle) {
                        case CXT_SCROLL: {
                            rightSprite.draw(graphics, (layout.x + layout.width) - rightSprite.getWidth(), layout.y);
                            return;
                        }
                        case CXT_ARROW: {
                            rightSprite.draw(graphics, (layout.x + layout.width) - rightSprite.getWidth(), (layout.y + layout.height) - rightSprite.getHeight());
                            return;
                        }
                        case 2: {
                            // The local anchorX mirrors the field's inset: an inset of 4 and a
                            // 12-wide sprite put the right arrow at x 224.
                            int anchorX = 240 - rightSprite.getWidth() - this.anchorX;
                            if (rightFocused) {
                                int aX = (160 - (rightSprite.getHeight() >> 1)) + anchorY;
                                rightSpriteFocus.draw(graphics, anchorX, aX);
                            } else {
                                int aX = (160 - (rightSprite.getHeight() >> 1)) + anchorY;
                                rightSprite.draw(graphics, anchorX, aX);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }
    private int normalSpeed = 0;
    private int fastSpeed = 0;
    private int scrollSpeed;
    int anchorX;
    int anchorY;
    /**
     * Scroll offset where the current tween ends; update copies it into scrollPos on arrival.
     */
    private int targetPos = -1;
    /**
     * Vertical tween target, which also feeds advanceScroll's distance.
     */
    private int targetY = -1;
    boolean wrap;
    private boolean paused;
    private int itemGap;
    private boolean hasArrows;
    private int arrowStyle;
    int itemSize;
    int reservedDim;
    int pendingFrame;
    int centerOffset;
    private int startPos = 0;
    /**
     * Offset from which update measures half- and whole-item crossings; beginTween, tryStep and
     * jumpTo reset it.
     */
    private int anchorPos = 0;
    /**
     * Horizontal offset of the strip: 0 shows item 1, and each later item is one unit
     * (itemSize+itemGap) more negative.
     */
    int scrollPos = 0;
    private int midWidth;
    private int firstWidth;
    private int lastWidth;
    private int tileHeight;
    public int count;
    /**
     * Index at which the latest tween started; advanceScroll and tryStep use it to spot moves
     * across the wrap seam.
     */
    private int prevIndex;
    /**
     * 1-based index of the item in view, recomputed by update from scrollPos on every frame.
     */
    int currentIndex;
    /**
     * Index seen on the previous update; a difference sets indexChanged.
     */
    private int prevSelected;
    private boolean leftFocused;
    private boolean rightFocused;
    boolean active;
    /**
     * IDLE, MANUAL (single steps), AUTO (held-key scrolling and its settle) or JUMPING (jumpTo).
     */
    int state = IDLE;
    static final int IDLE = 0;
    static final int MANUAL = 1;
    static final int AUTO = 2;
    static final int JUMPING = 3;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean leftReady;
    private boolean rightReady;
    /**
     * LEFT raises scrollPos toward lower indices, RIGHT lowers it toward higher ones; arrival
     * leaves it set, which keeps the half-unit bias in update.
     */
    private int direction = STOP;
    static final int STOP = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;
    /**
     * How long a repeat-enabled key must stay held, counted in deltaTime units, before auto-scroll
     * can begin.
     */
    int holdDelay = 250;
    private int holdTimer;
    private boolean repeat;
    private boolean holding;
    private boolean autoScrolling;
    private boolean indexChanged;
    /**
     * Rest offset of the last item, positionOf(count), set by setItemSize.
     */
    int endPos;
    /**
     * Length of one full lap, count units, added or subtracted when the strip wraps.
     */
    int loopLength;
    private ListMenu[] items;
    private ListMenu[] spareItems;
    private int[] itemX;
    private int[] itemY;
    private int[] cacheX;
    private int[] cacheY;
    static Sprite layoutPrimary;
    static final int CXT_SCROLL = 0;
    static final int CXT_ARROW = 1;
    static Sprite spriteLeftNormal;
    static Sprite spriteRightNormal;
    static Sprite spriteLeftFocus;
    static Sprite spriteRightFocus;
    static Sprite spriteBarNormal;
    static Sprite spriteBarFocus;
    static Sprite spriteLeftHover;
    static Sprite spriteRightHover;
    Sprite leftSprite;
    private Sprite rightSprite;
    private Sprite leftSpriteFocus;
    private Sprite rightSpriteFocus;
    static boolean enabled;
    /**
     * Set when a tween starts and cleared by update at the first half-item crossing.
     */
    private boolean snapping;
    private int animFrames;
    /**
     * Ease-out divisor for advanceScroll: 15 for steps, 16 for settling, 30 for jumps.
     */
    private int tweenFrames;
    /**
     * Static, so every Carousel shares one value; jumpTo sets it to to - 1 for backward jumps and
     * to -1 otherwise.
     */
    private static int wrapIndex;
}
