/*
 * Parses LRC-style lyric text into time-ordered sentences and answers lookups by line index,
 * playback time or character position. Loading goes from a file through a detected charset to one
 * string, then to initLyric(String), which runs parseLine on each line. parseLine gathers
 * sentences in a map keyed by start time; initLyric(String) then moves them into a sorted list,
 * links each sentence's next time to the following start and assigns text positions. Header tags
 * (ti, ar, al, by, offset) are picked up as side effects of parseTime and parseOffset. Both file
 * loaders call clear() before parsing, and the synchronized methods share the object's lock with
 * the asynchronous loader's worker thread.
 */
package cn.dradaria.music.model;

import android.text.TextUtils;
import android.util.LongSparseArray;

import cn.dradaria.music.util.DetectEncoding;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicLyric {
    /**
     * Matches the text between a '[' and the next ']' without the brackets, so each match is one
     * time or tag group.
     */
    private static String sMatchString = "(?<=\\[).*?(?=\\])";
    private static Pattern sPattern = Pattern.compile(sMatchString);
    /**
     * Time-sorted sentences built by initLyric(String); getAllSentences hands out this same list.
     */
    private ArrayList<MusicSentence> mSentences = new ArrayList<MusicSentence>();
    private MusicTag mLyricTagInfo = new MusicTag();
    private int mOffset = 0;
    /**
     * Becomes the next time of the last sentence; clear() sets it to -1.
     */
    private long mDuration = -1;
    private File mLyricFile = null;
    private ILyricHanleListener mListener = null;
    private boolean mIsInit = false;
    /**
     * Staging map from start time to sentence during a parse; a later sentence with the same time
     * replaces the earlier one, and the map is emptied once its values move into mSentences.
     */
    private LongSparseArray<MusicSentence> mSentencesMap = new LongSparseArray<>();

    private static final String TI = "ti";
    private static final String AR = "ar";
    private static final String AL = "al";
    private static final String BY = "by";
    private static final String OFFSET = "offset";

    public MusicLyric() {

    }

    /**
     * Result callback for the asynchronous loader; SUCCESS_BUILD_LYRIC comes with this lyric,
     * FAIL_BUILD_LYRIC with null.
     */
    public interface ILyricHanleListener {
        public static final int SUCCESS_BUILD_LYRIC = 0;
        public static final int FAIL_BUILD_LYRIC = 1;

        public void result(int success, MusicLyric lyric);
    }

    /**
     * Loads synchronously under the object lock and returns true only when the parse builds at
     * least one sentence. A charset result of "OTHER" fails before the file is opened; any read or
     * parse exception is printed and gives false.
     */
    public synchronized boolean initLyric(File file) {
        clear();
        boolean isSuc = false;
        DetectEncoding det = new DetectEncoding();
        String encoding = det.detectEncoding(file);
        if ("OTHER".equals(encoding)) {
            return isSuc;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                    encoding));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line is passed through the detected charset and ended with a newline, so
                // initLyric(String) sees the same line breaks as the file.
                sb.append(new String(line.getBytes(encoding), encoding)).append("\n");
            }

            if (initLyric(sb.toString()) == 1) {
                isSuc = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isSuc;
    }

    /**
     * Reads and parses on a new thread, so the listener is called on that thread. Once the file is
     * read, the old sentences are cleared before the parse; an encoding that is no charset fails
     * the load.
     */
    public void initLyric(final File file, final ILyricHanleListener listener) {
        // Stored before the thread starts, so getFile() reports the last file given to this loader
        // even while it is still loading.
        mListener = listener;
        mLyricFile = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                FileInputStream in = null;
                boolean suc = false;
                try {
                    String encoding = new DetectEncoding().detectEncoding(file);
                    in = new FileInputStream(file);
                    reader = new BufferedReader(new InputStreamReader(in,
                            encoding));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(new String(line.getBytes(encoding), encoding)).append("\n");
                    }

                    // success means the file was read and the parse found sentences
                    synchronized (MusicLyric.this) {
                        // Clearing and rebuilding happen inside one lock, so synchronized readers
                        // never see a half-built sentence list.
                        clear();
                        suc = initLyric(sb.toString()) == 1;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // When the reader was never built, the raw stream is closed here;
                        // otherwise closing the reader closes the stream it wraps.
                        if (reader == null && in != null) {
                            in.close();
                        }
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null && suc) {
                    listener.result(ILyricHanleListener.SUCCESS_BUILD_LYRIC, MusicLyric.this);
                } else if (listener != null) {
                    listener.result(ILyricHanleListener.FAIL_BUILD_LYRIC, null);
                }

            }
        }).start();
    }

    /**
     * Returns 1 when at least one sentence was built and -1 for empty content, no sentences or an
     * exception. It does not clear earlier sentences itself, so callers run clear() first; mIsInit
     * becomes true only on success.
     */
    public int initLyric(String content) {
        mIsInit = false;
        if (TextUtils.isEmpty(content))
            return -1;
        try {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new StringReader(content));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return -1;
            }
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                parseLine(line);
            }
            bufferedReader.close();
            int i = 0;
            for (i = 0; i < mSentencesMap.size(); i++) {
                // Values move into the list here; the sort below then orders the whole list by
                // ascending start time.
                mSentences.add(mSentencesMap.valueAt(i));
            }
            mSentencesMap.clear();
            Collections.sort(mSentences, new Comparator<MusicSentence>() {

                @Override
                public int compare(MusicSentence lhs, MusicSentence rhs) {
                    return (int) (lhs.getFromTime() - rhs.getFromTime());
                }
            });
            if (mSentences.size() == 0) {
                return -1;
            }
            // Each sentence ends where the next begins: with starts 0, 4000 and 9000, the first
            // two get next times 4000 and 9000.
            for (i = 0; i < mSentences.size(); i++) {
                MusicSentence nextSentence = null;
                if (i + 1 < mSentences.size()) {
                    nextSentence = mSentences.get(i + 1);
                }
                MusicSentence curSentence = mSentences.get(i);
                if (nextSentence != null) {
                    curSentence.setNextTime(nextSentence.getFromTime());
                }
            }
            // The list is non-empty at this point, so the last sentence always gets mDuration as
            // its next time.
            mSentences.get(mSentences.size() - 1).setNextTime(mDuration);
            setSentencePos();
            mIsInit = true;
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Splits one line into bracket groups and the text after them. Adjacent groups share the text
     * that follows them, so "[00:01.00][00:05.00]Hello" yields two sentences reading "Hello". Text
     * between groups closes the groups before it, and tag groups build no sentence but may set tag
     * fields or the offset.
     */
    private void parseLine(String line) {
        if (line == null || line.equals(""))
            return;
        Matcher matcher = sPattern.matcher(line);
        List<String> timeStrs = new ArrayList<String>();
        int befSpanlen = -1;
        int befSepindex = -1;
        while (matcher.find()) { // 以[]为分隔符，找出歌词前的时间
            String time = matcher.group();
            // Index of the '[' that opens this group.
            int sepIndex = matcher.start() - 1;
            // The gap is larger than the previous group plus its two brackets only when text sits
            // between the two groups: for "[00:01.00]Hi[00:02.00]" the second '[' is at 12, and 12
            // - 0 = 12 > 8 + 2.
            if (befSepindex != -1
                    && sepIndex - befSepindex > befSpanlen + 2 /* "[]".length()=2 */) {
                // Starts just after the previous ']' and ends before this '['.
                String currentLineLyric = line.substring(befSpanlen + befSepindex + 2, sepIndex)
                        .trim(); // 将歌词前的时间部分去除，得到歌词
                // Strips tokens of up to five digits wrapped in angle brackets or parentheses, in
                // any mix of the two, from the text.
                currentLineLyric = currentLineLyric.replaceAll("<[0-9]{0,5}>", "");
                currentLineLyric = currentLineLyric.replaceAll("<[0-9]{0,5}\\)", "");
                currentLineLyric = currentLineLyric.replaceAll("\\([0-9]{0,5}>", "");
                currentLineLyric = currentLineLyric.replaceAll("\\([0-9]{0,5}\\)", "");

                for (String timeStr : timeStrs) {
                    long time2long = parseTime(timeStr); // 转换格式
                    // Groups that are not times return the 2147483648L marker, and empty text
                    // builds no sentence.
                    if (time2long != 2147483648L && currentLineLyric != null
                            && !currentLineLyric.equals("")) {
                        // construct sentence then store it on its
                        // position
                        MusicSentence sentence = new MusicSentence(currentLineLyric, time2long);
                        mSentencesMap.put(time2long, sentence);
                    }
                }
                // Emptied so the groups after this text wait for the next text.
                timeStrs.clear();
            }
            timeStrs.add(time);
            befSpanlen = time.length();
            befSepindex = sepIndex;
        }
        if (!timeStrs.isEmpty()) { // 如果歌词前时间部分以[]结束
            // Position just after the last ']' on the line, where the trailing text starts.
            int index = befSpanlen + befSepindex + 2;
            if (index > line.length()) {
                index = line.length();
            }
            String currentLineLyric = line.substring(index).trim();
            currentLineLyric = currentLineLyric.replaceAll("<[0-9]{0,5}>", "");
            currentLineLyric = currentLineLyric.replaceAll("<[0-9]{0,5}\\)", "");
            currentLineLyric = currentLineLyric.replaceAll("\\([0-9]{0,5}>", "");
            currentLineLyric = currentLineLyric.replaceAll("\\([0-9]{0,5}\\)", "");
            // A line of bare groups, such as "[offset:500]", is checked for an offset only while
            // none is set; the first group that parses as one wins.
            if (currentLineLyric != null && currentLineLyric.equals("") && mOffset == 0) {
                /*
                 * 如果歌词为空，我们判断此条是否为偏移量tag条
                 */
                for (String timeStr : timeStrs) {
                    int offset = parseOffset(timeStr);
                    if (offset != 1073741824) {
                        mOffset = offset;
                        break;
                    }
                }
            }
            // parseTime runs for every group even when the text is empty, which is how tag groups
            // like "[ar:Name]" reach mLyricTagInfo.
            for (String timeStr : timeStrs) {
                long time2long = parseTime(timeStr);
                if (time2long != 2147483648L && currentLineLyric != null
                        && !currentLineLyric.equals("")) {

                    MusicSentence sentence = new MusicSentence(currentLineLyric, time2long);
                    mSentencesMap.put(time2long, sentence);
                }
            }
        }
    }

    /**
     * @param time like 03:30.00 or 3:30.00 or 3:0.0 or 3:0
     * @return the time in milliseconds, or 2147483648L if it is not a time
     */
    private long parseTime(String time) {
        // Splits on ':' and '.'; two fields are a tag or minutes and seconds, three are minutes,
        // seconds and milliseconds: "1:02.345" gives (60 + 2) * 1000 + 345 = 62345.
        String[] units = time.split("\\:|\\.");
        if (units.length >= 2) {
            int minute, second, mini_second;
            if (units.length == 2) {
                try {
                    // The offset tag is taken only while mOffset is 0; each recognised tag stores
                    // its value and then falls through to the marker return.
                    if (mOffset == 0 && units[0].equalsIgnoreCase(OFFSET)) {
                        mOffset = Integer.parseInt(units[1]);
                    } else if (units[0].equalsIgnoreCase(AR)) { // 艺术家
                        mLyricTagInfo.setArtist(units[1]);
                    } else if (units[0].equalsIgnoreCase(TI)) { // SongName
                        mLyricTagInfo.setTitle(units[1]);
                    } else if (units[0].equalsIgnoreCase(AL)) { // 所属专辑名
                        mLyricTagInfo.setAlbum(units[1]);
                    } else if (units[0].equalsIgnoreCase(BY)) {
                        mLyricTagInfo.setmMaker(units[1]);
                    } else {
                        // Two numeric fields are minutes and seconds, so "3:30" gives 210000.
                        // Non-numbers and seconds outside 0 to 59 throw, the exception is
                        // swallowed, and the marker is returned.
                        minute = Integer.parseInt(units[0]);
                        second = Integer.parseInt(units[1]);

                        if (minute >= 0 && second >= 0 && second < 60) {
                            return (minute * 60 + second) * 1000L;
                        } else {
                            throw new RuntimeException("invalid time format");
                        }
                    }
                } catch (Exception e) {
                }
            } else if (units.length == 3) {
                try {
                    minute = Integer.parseInt(units[0]);
                    second = Integer.parseInt(units[1]);
                    mini_second = Integer.parseInt(units[2]);
                    if (minute >= 0 && second >= 0 && second < 60 && mini_second >= 0
                            && mini_second < 1000) {
                        return (minute * 60 + second) * 1000 + mini_second;
                    } else {
                        throw new RuntimeException("invalid time format");
                    }
                } catch (Exception e) {
                }
            }
        }
        // just data err for skiping
        return 2147483648L;
    }

    /**
     * Returns the number after "offset:", or 1073741824 for any other tag or a value that is not
     * an integer.
     */
    private int parseOffset(String s) {
        String[] offsets = s.split("\\:");
        if (offsets.length == 2 && offsets[0].equalsIgnoreCase(OFFSET)) { // 提取歌词偏移量
            try {
                return Integer.parseInt(offsets[1]);
            } catch (NumberFormatException e) {
            }
        }
        return 1073741824;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Shifts the offset by a signed amount without taking the lock; clear(), and with it each file
     * load, resets it to 0.
     */
    public void adjustOffset(int adjust) {
        mOffset += adjust;
    }

    /**
     * Clamps the index: a negative index or an empty list gives null, and an index past the end
     * gives the last sentence.
     */
    public synchronized MusicSentence getSentenceAtLine(int line) {
        if (line < 0 || mSentences.isEmpty()) {
            return null;
        } else if (line >= mSentences.size()) {
            return mSentences.get(mSentences.size() - 1);
        } else {
            return mSentences.get(line);
        }
    }

    /**
     * Gives each sentence the index where its text starts in getAllLyricContent(). A non-last
     * sentence advances the position by its length + 1 for its newline; a blank non-last sentence
     * adds nothing, matching its omission from that text. With "Hi" and "Yo" the positions are 5
     * and 8.
     */
    private void setSentencePos() {
        // positions count the five leading line breaks of the full lyric text
        int pos = 5;
        String lyricContent = "";
        final int sentenceCount = mSentences.size();
        MusicSentence sentence;
        for (int i = 0; i < sentenceCount; i++) {
            sentence = mSentences.get(i);
            if (sentence == null) {
                break;
            }
            lyricContent = sentence.getLyricContent();
            if (lyricContent != null) {
                sentence.setPos(pos);
                final String temp = lyricContent.trim();
                if (i == (sentenceCount - 1)) {
                    pos = pos + lyricContent.length();
                } else {
                    if (!temp.equals("")) {
                        pos = pos + lyricContent.length() + 1;
                    }
                }
            }
        }
    }

    public File getFile() {
        return mLyricFile;
    }

    /**
     * Returns the live list rather than a copy, and does so without taking the lock.
     */
    public ArrayList<MusicSentence> getAllSentences() {
        return mSentences;
    }

    /**
     * Joins the sentences after five leading newlines; it must stay in step with setSentencePos,
     * whose positions index into this string.
     */
    public synchronized String getAllLyricContent() {
        String result = "\n\n\n\n\n";
        String lyricContent = "";
        String tmp;
        final int sentenceCount = mSentences.size();
        MusicSentence sentence = null;
        for (int i = 0; i < sentenceCount; i++) {
            sentence = mSentences.get(i);
            if (sentence == null) {
                break;
            }
            lyricContent = sentence.getLyricContent();
            if (lyricContent != null) {
                if (i == (sentenceCount - 1)) {
                    result += lyricContent;
                } else {
                    tmp = lyricContent.trim();
                    if (!"".equals(tmp)) {
                        result += lyricContent + "\n";
                    }
                }
            }
        }
        return result;
    }

    public boolean getIsInit() {
        return mIsInit;
    }

    public synchronized int size() {
        return mSentences.size();
    }

    /**
     * Returns the first sentence whose position is at or after pos, else the last one, and null
     * only when the list is empty. With positions 5 and 8, pos 6 gives the second sentence.
     */
    public synchronized MusicSentence getSentenceByPos(int pos) {
        MusicSentence sentence = null;
        for (int i = 0; i < mSentences.size(); i++) {
            int spos = mSentences.get(i).getPos();
            if (pos <= spos) {
                sentence = mSentences.get(i);
                break;
            }
        }
        if (sentence == null && mSentences.size() > 0) {
            sentence = mSentences.get(mSentences.size() - 1);
        }
        return sentence;
    }

    /**
     * Returns the sentence playing at the given time: an exact start match, else the one before
     * the first later start. With starts 0, 5000 and 9000, time 6000 gives the 5000 sentence,
     * times past 9000 give the last, and a time before the first start gives the first; null only
     * when empty.
     */
    public synchronized MusicSentence getSentenceByTime(int time) {
        MusicSentence sentence = null;
        for (int i = 0; i < mSentences.size(); i++) {
            if (time == mSentences.get(i).getFromTime()) {
                sentence = mSentences.get(i);
                break;
            } else if (time < mSentences.get(i).getFromTime()) {
                if (i == 0) {
                    sentence = mSentences.get(0);
                } else {
                    sentence = mSentences.get(i - 1);
                }
                break;
            }
        }
        if (sentence == null && mSentences.size() > 0) {
            sentence = mSentences.get(mSentences.size() - 1);
        }
        return sentence;
    }

    /**
     * Matches by start time rather than identity and gives -1 when no start equals it; a null
     * argument throws NullPointerException.
     */
    public synchronized int getIndexBySentence(MusicSentence sentence) {
        int result = -1;
        for (int i = 0; i < mSentences.size(); i++) {
            if (sentence.getFromTime() == mSentences.get(i).getFromTime()) {
                result = i;
                break;
            }
        }
        return result;
    }

    public MusicTag getMusicTag() {
        return mLyricTagInfo;
    }

    /**
     * Resets the list, tags, duration and offset, so the next parse can set the offset again from
     * an offset tag.
     */
    public synchronized void clear() {
        mIsInit = false;
        mSentences.clear();
        mLyricTagInfo.reset();
        mDuration = -1;
        mOffset = 0;
    }

    @Override
    public synchronized String toString() {
        String result = "";
        for (MusicSentence s : mSentences) {
            result += (String.valueOf(s.getFromTime()) + ":" + s.getLyricContent());
            result += "\n";
        }
        return result;
    }
}
