/*
 * Keeps one slot per frame, holding a handle, a time key, a delay and a size. It also keeps
 * running totals of each frame's height scaled so that every frame shares the largest width,
 * maxExtent. Sizes go through storeFrameSize between lock and unlock, and the outermost unlock
 * recomputes the weights, the cumulative ends and totalDuration. The searches read these to map a
 * scroll position to a frame index. When flipped, width and height are swapped on entry so the
 * same arithmetic runs on the other axis, and indexOfTime expects the time keys to be consecutive
 * integers.
 */
package app.frame;

import app.bitmap.ImageSource;

// Holds per-frame handles and sizes along with their cumulative extents.
public class FrameTimeline {

    private final FrameHandle[] frames;
    /**
     * Each frame's height scaled to maxExtent width; once it is nonzero, storeFrameSize stops
     * overwriting that slot's size.
     */
    private final float[] frameWeights;
    private final int[] frameTimes;
    /**
     * Running sum of frameWeights: entry i is where frame i ends, so frame i spans
     * getCumulativeEnd(i) up to this value.
     */
    private final float[] cumulativeTimes;
    private final int[] frameDelays;
    /**
     * Holds [width, height] per slot, already swapped when flipped, so index 0 is the axis
     * compared with maxExtent.
     */
    private final int[][] frameSizes;
    private final int frameCount;

    private boolean flipped;
    private int activeCount;
    /**
     * Nesting count for lock and unlock; recomputation waits until it drops back to zero.
     */
    private int lockDepth;
    /**
     * Counts stored sizes that are not yet reflected in cumulativeTimes.
     */
    private int pendingChanges;
    /**
     * Largest stored width seen; nothing here lowers it, not even clearFrames.
     */
    private int maxExtent;
    private int totalDuration;

    public FrameTimeline(boolean flipped, int frameCount) {
        this.frames = new FrameHandle[frameCount];
        this.frameWeights = new float[frameCount];
        this.frameTimes = new int[frameCount];
        this.cumulativeTimes = new float[frameCount];
        this.frameDelays = new int[frameCount];
        this.frameSizes = new int[frameCount][2];
        this.flipped = flipped;
        this.frameCount = frameCount;
        this.activeCount = 0;
        this.lockDepth = 0;
        this.pendingChanges = 0;
        this.maxExtent = 0;
        this.totalDuration = 0;
    }

    /**
     * Sums the scaled heights in slot order; for example, sizes 500x1000 and 1000x500 with
     * maxExtent 1000 give weights 2000 and 500, and cumulative ends 2000 and 2500.
     */
    private void updateCumulativeTimes() {
        float total = 0;

        for (int i = 0; i < frameCount; i++) {
            int width = frameSizes[i][0];
            int height = frameSizes[i][1];
            // A zero width cannot be scaled, and a width already equal to maxExtent needs no
            // scaling, so both keep the raw height.
            float relativeHeight = (width != 0 && width != (float) maxExtent)
                    ? (height * (float) maxExtent / width)
                    : height;
            frameWeights[i] = relativeHeight;
            total += relativeHeight;
            cumulativeTimes[i] = total;
        }

        totalDuration = (int) total;
        // The last end is set to the truncated int total so it matches totalDuration exactly; for
        // example, 2500.7 is stored as 2500.
        cumulativeTimes[frameCount - 1] = totalDuration;
        pendingChanges = 0;
    }

    /**
     * Records a size only while the slot's weight is still 0, so once a recompute has run, a
     * slot's size stays fixed unless its height was 0. Wrapping the write in lock and unlock
     * recomputes at once unless a caller already holds the lock.
     */
    private void storeFrameSize(int frameIndex, int width, int height) {
        if (flipped) {
            int temp = width;
            width = height;
            height = temp;
        }

        lock();
        try {
            if (frameWeights[frameIndex] == 0.0f) {
                frameSizes[frameIndex][0] = width;
                frameSizes[frameIndex][1] = height;

                if (width > maxExtent) {
                    maxExtent = width;
                }
                pendingChanges++;
            }
        } finally {
            unlock();
        }
    }

    /**
     * Total length along the scroll axis: totalDuration normally and maxExtent when flipped;
     * getSecondaryExtent returns the other one.
     */
    public float getPrimaryExtent() {
        return flipped ? maxExtent : totalDuration;
    }

    public boolean hasActiveFrames() {
        return activeCount > 0;
    }

    public float getFrameZoom(int frameIndex, float value) {
        // Index 0 is the axis compared with maxExtent in both orientations (see storeFrameSize).
        int size = frameSizes[frameIndex][0];
        // Scales value by the factor that stretches this frame to maxExtent; for example, width
        // 500, maxExtent 1000 and value 1.5 give 3. A zero width makes the float division give
        // Infinity or NaN.
        return value * ((float) maxExtent / size);
    }

    /**
     * Steps down while the previous frame ends at or past target, so it returns the first slot at
     * or below index whose predecessor ends before target, or 0.
     */
    public int findIndexBefore(int index, float target) {
        while (index > 0 && !(cumulativeTimes[index - 1] < target)) {
            index--;
        }
        return index;
    }

    /**
     * Returns where the frame begins, which is the previous frame's end; frame 0 begins at 0.
     */
    public float getCumulativeEnd(int frameIndex) {
        return frameIndex > 0 ? cumulativeTimes[frameIndex - 1] : 0;
    }

    /**
     * Scales the size so the main axis equals extent before storing. Unflipped, 400x600 with
     * extent 800 becomes 800x1200; flipped, the height becomes extent instead. Integer division
     * truncates the result. When extent or that axis is 0, the raw size is kept.
     */
    public void setFrameTimeAndSize(int frameIndex, int width, int height, int extent, int time) {
        frameTimes[frameIndex] = time;

        int swappedWidth;
        int swappedHeight;

        if (!flipped) {
            if (extent > 0 && width > 0) {
                swappedHeight = height * extent / width;
                swappedWidth = extent;
            } else {
                swappedWidth = width;
                swappedHeight = height;
            }
        } else {
            if (extent > 0 && height > 0) {
                swappedWidth = width * extent / height;
                swappedHeight = extent;
            } else {
                swappedWidth = width;
                swappedHeight = height;
            }
        }

        storeFrameSize(frameIndex, swappedWidth, swappedHeight);
    }

    public float getSecondaryExtent() {
        return flipped ? totalDuration : maxExtent;
    }

    /**
     * Releases every handle but leaves sizes, weights and maxExtent as they are, and slots with
     * nonzero weights will not take new sizes.
     */
    public void setFlipped() {
        clearFrames();
        flipped = true;
    }

    /**
     * Does nothing for an empty slot, so activeCount drops only for slots that held a handle.
     */
    public void releaseFrame(int frameIndex) {
        FrameHandle frame = frames[frameIndex];
        if (frame != null) {
            frame.releaseIfUnused();
            frames[frameIndex] = null;
            activeCount--;
        }
    }

    /**
     * Includes both start and end; each area is multiplied in int arithmetic before being added to
     * the float total.
     */
    public float sumFrameAreas(int start, int end) {
        float total = 0;
        for (int i = start; i <= end; i++) {
            total += frameSizes[i][0] * frameSizes[i][1];
        }
        return total;
    }

    /**
     * Linear scan for the first frame ending at or past target, returning the last slot when none
     * does.
     */
    public int findFirstAtOrAfter(int startIndex, float target) {
        for (int i = startIndex; i < frameCount; i++) {
            if (cumulativeTimes[i] >= target) {
                return i;
            }
        }
        return frameCount - 1;
    }

    /**
     * Treats time keys as consecutive, either rising from slot 0 or falling toward the last slot.
     * For times 10 to 14, time 12 gives 2; for times 14 down to 10, it gives 4 - (12 - 10) = 2.
     * Any result outside the slots, and an empty timeline, give -1.
     */
    public int indexOfTime(int time) {
        if (frameCount > 0) {
            int firstTime = frameTimes[0];
            int lastTime = frameTimes[frameCount - 1];
            int index;

            if (lastTime >= firstTime) {
                index = time - firstTime;
            } else {
                index = frameCount - 1 - (time - lastTime);
            }

            if (index >= 0 && index < frameCount) {
                return index;
            }
        }
        return -1;
    }

    public float getFrameArea(int frameIndex) {
        return frameSizes[frameIndex][0] * frameSizes[frameIndex][1];
    }

    public void removeFrameByTime(int time) {
        int index = indexOfTime(time);
        if (index >= 0) {
            releaseFrame(index);
        }
    }

    FrameHandle getFrame(int frameIndex) {
        return frames[frameIndex];
    }

    /**
     * Calls nest, and each one needs a matching unlock, or weights are never recomputed.
     */
    public void lock() {
        lockDepth++;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getFrameTime(int frameIndex) {
        return frameTimes[frameIndex];
    }

    /**
     * Releases the old handle first, then wraps source in a new FrameHandle, whose constructor
     * retains it; the source's width and height become the slot size if the slot has none fixed
     * yet.
     */
    public void setFrameFromSource(int frameIndex, ImageSource source, int delay, int time) {
        releaseFrame(frameIndex);
        frameTimes[frameIndex] = time;
        frameDelays[frameIndex] = delay;

        FrameHandle frame = new FrameHandle(source);
        frames[frameIndex] = frame;
        storeFrameSize(frameIndex, frame.getWidth(), frame.getHeight());
        activeCount++;
    }

    public void clearFrames() {
        for (int i = 0; i < frames.length; i++) {
            releaseFrame(i);
        }
    }

    public int getFrameDelay(int frameIndex) {
        return frameDelays[frameIndex];
    }

    /**
     * Length of one frame along the scroll axis: its own weight, or the shared maxExtent when
     * flipped.
     */
    public float getFrameExtent(int frameIndex) {
        return flipped ? maxExtent : frameWeights[frameIndex];
    }

    /**
     * Returns false and changes nothing when time maps to no slot.
     */
    public boolean replaceFrameByTime(int time, FrameHandle frame, int delay) {
        int index = indexOfTime(time);
        if (index >= 0) {
            setFrame(index, frame, delay, time);
            return true;
        }
        return false;
    }

    public float getFrameSecondaryExtent(int frameIndex) {
        return flipped ? frameWeights[frameIndex] : maxExtent;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void unlock() {
        // Only the outermost unlock recomputes, and only when a size was stored.
        if (--lockDepth == 0 && pendingChanges > 0) {
            updateCumulativeTimes();
        }
    }

    /**
     * Binary search for the first slot whose rounded end exceeds the rounded threshold, or the
     * last slot if none does. For ends 100, 250 and 400, threshold 250 gives 2 and threshold 99.6
     * gives 1.
     */
    public int findUpperIndex(float threshold) {
        int high = frameCount - 1;
        int rounded = Math.round(threshold);
        int low = 0;
        int i;

        while (true) {
            if (low == high) {
                i = low;
                break;
            }

            i = (low + high) / 2;

            if (Math.round(cumulativeTimes[i]) > rounded) {
                high = i;
            } else {
                i++;
                low = i;
            }
        }

        return i;
    }

    /**
     * Binary search for the first slot whose rounded end is at least the rounded threshold, or the
     * last slot if none is. For ends 100, 250 and 400, threshold 250 gives 1.
     */
    public int findLowerIndex(float threshold) {
        int high = frameCount - 1;
        int rounded = Math.round(threshold);
        int low = 0;
        int i;

        while (true) {
            if (low == high) {
                i = low;
                break;
            }

            i = (low + high) / 2;

            if (Math.round(cumulativeTimes[i]) < rounded) {
                i++;
                low = i;
            } else {
                high = i;
            }
        }

        return i;
    }

    /**
     * acquire adds this slot's own reference, which releaseFrame later gives up through
     * releaseIfUnused, so the caller's reference is unaffected.
     */
    public void setFrame(int frameIndex, FrameHandle handle, int delay, int time) {
        releaseFrame(frameIndex);
        frameTimes[frameIndex] = time;
        frameDelays[frameIndex] = delay;
        frames[frameIndex] = handle;
        handle.acquire();
        storeFrameSize(frameIndex, handle.getWidth(), handle.getHeight());
        activeCount++;
    }

    /**
     * Records a time and a raw size without a handle, so activeCount stays the same and, unlike
     * setFrameTimeAndSize, nothing is scaled to an extent.
     */
    public void setFrameDimensions(int frameIndex, int width, int height, int time) {
        frameTimes[frameIndex] = time;
        storeFrameSize(frameIndex, width, height);
    }
}
