/*
 * Keeps a CheapSoundFile's sample rate and samples per frame to convert seconds into frame counts.
 * It also stores a selection start, end and offset, which setParameters sets together and the
 * getters return.
 */
package cn.dradaria.music.picker;

public class Mp3Parse {
    private CheapSoundFile mSoundFile = null;
    private int mOffset = 0;
    private int mSelectionStart = 0;
    private int mSelectionEnd = 0;
    private boolean mInitialized = false;
    private int mSampleRate;
    private int mSamplesPerFrame;

    /**
     * Reads its values from soundFile straight away, so a null argument throws.
     */
    public void setSoundFile(CheapSoundFile soundFile) {
        mSoundFile = soundFile;
        mSampleRate = mSoundFile.getSampleRate();
        mSamplesPerFrame = mSoundFile.getSamplesPerFrame();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Rounds to the nearest frame; for example, 2.0 s at 44100 Hz with 1152 samples per frame
     * gives 76.5625 + 0.5, which truncates to 77. setSoundFile must run first to fill in the rate
     * and frame size.
     */
    public int secondsToFrames(double seconds) {
        return (int)(1.0 * seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setPlayback(int pos) {

    }
}
