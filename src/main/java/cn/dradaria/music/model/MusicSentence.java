/*
 * Holds one lyric sentence: its text, its start time, the start time of the sentence after it, and
 * the index of its text in the joined lyric string. MusicLyric creates sentences with text and
 * start time, then fills in next time and position after sorting; fields a constructor does not
 * take start at 0.
 */
package cn.dradaria.music.model;

public class MusicSentence {

    private String mLyricContent = "";
    private long mFromTime;
    private long mNextTime;
    /**
     * Character index into MusicLyric.getAllLyricContent(), assigned by MusicLyric.setSentencePos.
     */
    private int mPos;

    public MusicSentence(String content) {
        mLyricContent = content;
        this.mFromTime = 0;
        this.mNextTime = 0;
        this.mPos = 0;
    }

    public MusicSentence(String content, long fromTime) {
        mLyricContent = content;
        this.mFromTime = fromTime;
        this.mNextTime = 0;
        this.mPos = 0;
    }

    public MusicSentence(String content, long fromTime, long nextTime) {
        mLyricContent = content;
        this.mFromTime = fromTime;
        this.mNextTime = nextTime;
        this.mPos = 0;
    }

    public MusicSentence(String content, long fromTime, long nextTime, int pos) {
        mLyricContent = content;
        this.mFromTime = fromTime;
        this.mNextTime = nextTime;
        this.mPos = pos;
    }

    public String getLyricContent() {
        return mLyricContent;
    }

    public void setLyricContent(String lyricContent) {
        this.mLyricContent = lyricContent;
    }

    public long getFromTime() {
        return mFromTime;
    }

    public void setFromTime(long fromTime) {
        this.mFromTime = fromTime;
    }

    public long getNextTime() {
        return mNextTime;
    }

    public void setNextTime(long nextTime) {
        this.mNextTime = nextTime;
    }

    public int getPos() {
        return mPos;
    }

    public void setPos(int pos) {
        this.mPos = pos;
    }

}
