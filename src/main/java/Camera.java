/**
 * Keeps one shared view rectangle in static state and moves it in one of two ways: a scripted move
 * started by startMove and advanced by stepTowardTarget, or following the target actor inside
 * clipRect at up to followSpeed per axis on each updateCamera call. setView must run first because
 * it allocates viewRect and baseRect, and attachTo must run before following, since that path
 * reads clipRect. Each Camera instance is also a zone actor. onIdle clamps the camera to the
 * zone's padded hit box when the target touches it and no zone holds the camera yet, and it raises
 * an entry flag. onState1 detaches the camera and raises an exit flag once the target's position
 * leaves the box.
 */
public final class Camera extends Actor {

    /**
     * Visible area as left, top, right, bottom. setViewPosition rewrites it in place, while setView
     * replaces the array.
     */
    public static short[] viewRect;
    /**
     * The zone whose hit box currently bounds the camera, or null when the base rect is used;
     * setView and attachTo(null, ...) reset it.
     */
    private static Camera anchor;
    private static short camX;
    private static short camY;
    private static short viewWidth;
    private static short viewHeight;
    /**
     * Allocated by setView and filled by setBaseRect; it is the clip when no zone is attached, and
     * it supplies every edge whose flag is not 1.
     */
    private static short[] baseRect;
    /**
     * Bounds that updateCamera keeps the view inside while following; only applyClip sets it,
     * through attachTo.
     */
    private static short[] clipRect;
    private static boolean moving;
    /**
     * Goal of the scripted move as a top-left camera position, or -1 while no move is pending.
     */
    private static short moveTargetX = -1;
    private static short moveTargetY = -1;
    /**
     * Camera position before the latest real step; stepTowardTarget compares it with the current
     * position to detect a stalled move.
     */
    private static short lastX = -1;
    private static short lastY = -1;
    /**
     * Distance per step of the scripted move; it is handed to followSpeed when the move ends.
     */
    private static short moveStep = 0;
    private static Actor target;
    /**
     * Actor whose finished flag is cleared when the scripted move ends.
     */
    private static Actor mover;
    /**
     * Which edges of this zone's box bound the camera: index 0 left, 1 right, 2 top, 3 bottom, as
     * attachTo reads them; a value of 1 uses the box edge.
     */
    public byte[] edgeFlags;
    /**
     * Largest change per axis in one non-immediate updateCamera call; each finished scripted move
     * overwrites it with that move's step.
     */
    public static int followSpeed = 10;

    // Moves the camera one step toward the scripted target; returns true once it has arrived.
    public static final boolean stepTowardTarget() {
        // With no move in progress this returns true at once and leaves the position unchanged.
        boolean reached = !moving;
        if (!reached) {
            int nextX;
            int nextY;
            // The camera did not move since the last step, e.g. because setViewPosition clamped it at
            // 0, so the move counts as done instead of stalling forever.
            if (Camera.camX == lastX && Camera.camY == lastY) {
                nextX = Camera.camX;
                nextY = Camera.camY;
                reached = true;
            } else {
                int dx = Camera.moveTargetX - Camera.camX;
                int dy = Camera.moveTargetY - Camera.camY;
                int distance = GameUtils.approximateDistance(dx, dy);
                // Once the remaining distance is under one step, the camera lands exactly on the
                // goal instead of overshooting it.
                if (distance < moveStep) {
                    nextX = Camera.moveTargetX;
                    nextY = Camera.moveTargetY;
                    reached = true;
                } else {
                    // Recorded only on a real step, so the next call can tell whether
                    // setViewPosition actually moved the camera.
                    lastX = Camera.camX;
                    lastY = Camera.camY;
                    // The y difference is negated for computeAngle and the sine result is negated
                    // back, so the angle is measured with y pointing up while the step applies in
                    // camera coordinates.
                    int angle = GameUtils.computeAngle(Camera.moveTargetX - Camera.camX, -(Camera.moveTargetY - Camera.camY));
                    int stepX = GameUtils.scaleByCosine(moveStep, angle);
                    int stepY = -GameUtils.scaleBySine(moveStep,angle);
                    nextX = Camera.camX + stepX;
                    nextY = Camera.camY + stepY;
                }
            }
            // Applied on arrival too, so the final snap takes effect; setViewPosition still clamps
            // negative values to 0.
            setViewPosition((short) nextX, (short) nextY);
            if (reached) {
                // Ends the scripted move. Its step size becomes followSpeed, the speed
                // updateCamera uses afterwards.
                mover.finished = false;
                moveTargetX = -1;
                moveTargetY = -1;
                followSpeed = moveStep;
                moveStep = 0;
                mover = null;
                moving = false;
            }
        }
        return reached;
    }

    public static final int getCamX() {
        return Camera.camX;
    }
    public static final int getCamY() {
        return Camera.camY;
    }

    public static final short[] getViewRect() {
        return viewRect;
    }

    /**
     * Callers pass the point to centre on; subtracting half of a fixed 240 by 320 view turns it
     * into a top-left goal, so (400, 500) gives (280, 340) whatever viewWidth is.
     */
    public static final void startMove(Actor actor, short x, short y, short speed) {
        moving = true;
        mover = actor;
        moveTargetX = (short)(x - 240/2);
        moveTargetY = (short)(y - 320/2);
        // setViewPosition never leaves a coordinate below 0, so -1 cannot match the stall check on
        // the first step.
        lastY = lastX = -1;
        moveStep = speed;
    }

    /**
     * Sets the clip rect from an anchor region, or from the base rect when region is null.
     */
    public static final void attachTo(Camera region, boolean immediate) {
        anchor = region;
        short[] bounds = null;
        byte[] edgeFlags = null;
        if (anchor == null) {
            bounds = baseRect;
            // All flags set to 1 with bounds set to baseRect make every edge come from the base
            // rect.
            edgeFlags = new byte[]{1, 1, 1, 1};
        } else {
            bounds = anchor.getHitBox();
            edgeFlags = anchor.edgeFlags;
        }

        // Each edge comes from the anchor's box when its flag is set, else from the base rect.
        short leftEdge;
        short rightEdge;
        // Flag indices map 0 to left, 2 to top, 1 to right and 3 to bottom, matching how onReset
        // fills edgeFlags from attrs 17, 15, 18 and 16.
        if (edgeFlags[0] == 1) {

            leftEdge = bounds[0];
        } else {
            leftEdge = baseRect[0];
        }
        short topEdge;
        if (edgeFlags[2] == 1) {


            topEdge = bounds[1];
        } else {
            topEdge = baseRect[1];
        }
        if (edgeFlags[1] == 1) {


            rightEdge = bounds[2];
        } else {
            rightEdge = baseRect[2];
        }
        short bottomEdge;
        if (edgeFlags[3] == 1) {


            bottomEdge = bounds[3];
        } else {
            bottomEdge = baseRect[3];
        }
        if (anchor != null) {

            // The zone's padding widens the box: stats[28] on both sides and stats[29] above and
            // below, so a box spanning 100 to 300 with stats[28] of 20 spans 80 to 320.
            leftEdge = (short)(leftEdge - anchor.stats[28]);
            topEdge = (short)(topEdge - anchor.stats[29]);
            rightEdge = (short)(anchor.stats[28] + rightEdge);
            bottomEdge += anchor.stats[29];
        }
        applyClip(new short[]{leftEdge, topEdge, rightEdge, bottomEdge}, immediate);
    }

    /**
     * Must precede setViewPosition, setBaseRect and updateCamera, which write into the arrays
     * allocated here; it also drops any attached zone.
     */
    public static final void setView(short x, short y, short width, short height) {
        camX = x;
        camY = y;
        viewWidth = width;
        viewHeight = height;
        viewRect = new short[4];
        viewRect[0] = camX;
        viewRect[1] = camY;
        viewRect[2] = (short)(camX + viewWidth);
        viewRect[3] = (short)(camY + viewHeight);
        baseRect = new short[4];
        anchor = null;
    }

    /**
     * Asking the attached zone to run onState1 lets it detach at once if the new target stands
     * outside it. Only an immediate call moves the camera and returns true.
     */
    public static final boolean setTarget(Actor newTarget, boolean immediate) {
        if (newTarget != target) {

            target = newTarget;
        }
        if (anchor != null) {
            anchor.onState1();
        }
        if (immediate) {
            updateCamera(true);
            return true;
        }
        return false;
    }

    private static boolean applyClip(short[] bounds, boolean immediate) {
        clipRect = bounds;
        if (immediate) {
            updateCamera(true);
            return true;
        }
        return false;
    }

    public static final boolean updateCamera(boolean immediate) {
        boolean reached = false;
        // Scripted moves take priority over following; with no target and no move,
        // stepTowardTarget returns true without moving.
        if (target == null || moving) {
            reached = stepTowardTarget();
        } else {
            int previousX = camX;
            int previousY = camY;
            short targetCenterX;
            short targetCenterY;
            if (target != null) {
                targetCenterX = target.attrs[8];
                targetCenterY = target.attrs[9];
            } else {
                targetCenterY = 0;
                targetCenterX = 0;
            }
            int newCamX;
            int newCamY;
            if (target != null) {
                // attrs[15] is the target's direction. Cases 0 and 1 centre horizontally through
                // (viewWidth/10)*5, which is 120 for a 240-wide view, so a target at x 500 gives
                // 380. Cases 2 and 3 use the same scheme vertically, and any other value keeps the
                // current position.
                switch (target.attrs[15]) {
                    case 0: {
                        newCamX = targetCenterX - (viewWidth/10) * 5;
                        newCamY = targetCenterY - (viewHeight >> 1);
                        break;
                    }
                    case 1: {
                        newCamX = targetCenterX - (viewWidth/10) * 5;
                        newCamY = targetCenterY - (viewHeight >> 1);
                        break;
                    }
                    case 2: {
                        newCamY = targetCenterY - (viewHeight/10) * 5;
                        newCamX = targetCenterX - (viewWidth >> 1);
                        break;
                    }
                    case 3: {
                        newCamY = targetCenterY - (viewHeight/10) * 5;
                        newCamX = targetCenterX - (viewWidth >> 1);
                        break;
                    }
                    default: {
                        newCamY = previousY;
                        newCamX = previousX;
                        break;
                    }
                }
            } else {
                newCamY = previousY;
                newCamX = previousX;
            }
            // Keep the view inside the clip rect, centring it when the rect is smaller than the view.
            short clipLeft = clipRect[0];
            short clipTop = clipRect[1];
            int clipWidth = clipRect[2] - clipRect[0];
            int clipHeight = clipRect[3] - clipRect[1];
            // A clip rect no wider than the view centres it. For example, width 200 starting at 0
            // gives -20, which setViewPosition clamps to 0.
            if (clipWidth <= viewWidth) {
                newCamX = (clipWidth >> 1) + clipLeft - (viewWidth >> 1);
            } else if (newCamX < clipLeft) {
                newCamX = clipLeft;
            } else if (viewWidth + newCamX > clipLeft + clipWidth) {
                newCamX = clipLeft + clipWidth - viewWidth;
            }
            if (clipHeight <= viewHeight) {
                newCamY = (clipHeight >> 1) + clipTop - (viewHeight >> 1);
            } else if (newCamY < clipTop) {
                newCamY = clipTop;
            } else if (viewHeight + newCamY > clipTop + clipHeight) {
                newCamY = clipTop + clipHeight - viewHeight;
            }
            int nextCamX;
            int nextCamY;
            // Otherwise each axis moves at most followSpeed per call and stops on the goal.
            if (!immediate) {
                if (previousX > newCamX) {
                    nextCamX = previousX - followSpeed;
                    if (nextCamX < newCamX) {
                        nextCamX = newCamX;
                    }
                } else if (previousX < newCamX) {
                    nextCamX = previousX + followSpeed;
                    if (nextCamX > newCamX) {
                        nextCamX = newCamX;
                    }
                } else {
                    nextCamX = previousX;
                }
                if (previousY > newCamY) {
                    nextCamY = previousY - followSpeed;
                    if (nextCamY < newCamY) {
                        nextCamY = newCamY;
                    }
                } else if (previousY < newCamY) {
                    nextCamY = previousY + followSpeed;
                    if (nextCamY > newCamY) {
                        nextCamY = newCamY;
                    }
                } else {
                    nextCamY = previousY;
                }
            } else {
                // An immediate update jumps straight to the clamped goal.
                nextCamY = newCamY;
                nextCamX = newCamX;
            }
            setViewPosition((short) nextCamX, (short) nextCamY);
            // Compares with the goal before setViewPosition clamps it.
            reached = (nextCamX == newCamX && nextCamY == newCamY);
        }
        return reached;
    }

    /**
     * Stores right and bottom edges rather than sizes, so left 0 with width 480 gives a right edge
     * of 480; setView must have allocated baseRect first.
     */
    public static final void setBaseRect(int left, int top, int width, int height) {
        baseRect[0] = (short)(left);
        baseRect[1] = (short)(top);
        baseRect[2] = (short)(left + width);
        baseRect[3] = (short)(top + height);
    }

    /**
     * Only the lower bound is clamped. viewRect is rewritten in place, so any array already
     * returned by getViewRect reflects the new position.
     */
    public static final void setViewPosition(short x, short y) {
        camX = x;
        camY = y;
        if(camX < 0) {
            camX = 0;
        }
        if(camY < 0) {
            camY = 0;
        }
        viewRect[0] = camX;
        viewRect[1] = camY;
        viewRect[2] = (short)(camX + viewWidth);
        viewRect[3] = (short)(camY + viewHeight);
    }

    /**
     * Restores the base-rect clip without moving the camera, then raises the exit flag stats[27]
     * when it is 0 or more.
     */
    public final void detach() {
        attachTo(null, false);
        if (stats[27] > -1) {
            GameWorld.triggerFlags[stats[27]] = 1;
        }
    }
    @Override
    public final void onReset() {
        // Slots 26 to 29 copy attrs 19 to 22: the entry flag, the exit flag, the horizontal
        // padding and the vertical padding.
        stats = new int[30];
        stats[26] = attrs[19];
        stats[27] = attrs[20];
        stats[28] = attrs[21];
        stats[29] = attrs[22];
        edgeFlags = new byte[4];
        edgeFlags[0] = (byte)attrs[17];
        edgeFlags[1] = (byte)attrs[18];
        edgeFlags[2] = (byte)attrs[15];
        edgeFlags[3] = (byte)attrs[16];
    }
    @Override
    public final void onChanged() {
    }

    @Override
    public final void onIdle() {
        // Requiring anchor to be null stops a second overlapping zone from taking over. State 1
        // then makes onState1 watch for the target leaving.
        if (target != null && anchor == null && collidesWith(target)) {
            attachTo(this, false);
            setState((short) 1);
            if (stats[26] > -1) {
                GameWorld.triggerFlags[stats[26]] = 1;
            }
        }
    }

    @Override
    public final void onSpecial() {
        detach();
        setState((short) 3);
    }

    @Override
    public final void onState1() {
        // The exit test uses the unpadded hit box and the target's attrs[8] and attrs[9]; state 0
        // lets onIdle attach the zone again later.
        if (target != null) {
            short[] bounds = getHitBox();
            if (!GameUtils.isInBounds(target.attrs[8], target.attrs[9],
                    bounds[0], bounds[1], bounds[2], bounds[3])) {
                detach();
                setState((short) 0);
            }
        }
    }

}
