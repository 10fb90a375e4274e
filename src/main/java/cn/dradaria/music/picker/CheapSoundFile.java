package cn.dradaria.music.picker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.dradaria.music.util.BeanLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Reads the frames of an MP3 file (MPEG audio layer III) without decoding them: where each frame
 * lies, and a gain per frame for drawing the wave. A range of frames can be copied to a new file.
 */
public class CheapSoundFile {
    private static final String TAG = "CheapSoundFile";

    private static final int[] BITRATES_MPEG1 = {
            0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
    private static final int[] BITRATES_MPEG2 = {
            0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
    private static final int[] SAMPLE_RATES_MPEG1 = { 44100, 48000, 32000, 0 };

    private File mInputFile;
    private int mNumFrames;
    private int[] mFrameOffsets = new int[1024];
    private int[] mFrameLens = new int[1024];
    private int[] mFrameGains = new int[1024];
    private int mSampleRate;
    private int mSamplesPerFrame;
    private int mChannels;

    /**
     * Returns null for a file that is not an MP3, judged by its extension.
     */
    public static CheapSoundFile create(String fileName) throws FileNotFoundException, IOException {
        if (!fileName.toLowerCase().endsWith(".mp3")) {
            return null;
        }
        CheapSoundFile soundFile = new CheapSoundFile();
        soundFile.readFile(new File(fileName));
        return soundFile;
    }

    private void readFile(File inputFile) throws IOException {
        mInputFile = inputFile;
        byte[] data = new byte[(int) inputFile.length()];
        RandomAccessFile in = new RandomAccessFile(inputFile, "r");
        try {
            in.readFully(data);
        } finally {
            in.close();
        }

        int pos = 0;
        // An ID3v2 tag: "ID3", version, flags, then its size in four 7-bit bytes.
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14
                    | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        while (pos + 4 <= data.length) {
            int frameLen = readFrame(data, pos);
            if (frameLen <= 0 || pos + frameLen > data.length) {
                // Not a frame header here: search on for the next sync.
                pos++;
                continue;
            }
            pos += frameLen;
        }
        BeanLog.d(TAG, "frames " + mNumFrames + ", rate " + mSampleRate + ", channels " + mChannels);
    }

    /**
     * Records the frame at pos and returns its length, or 0 when pos holds no layer III header.
     */
    private int readFrame(byte[] data, int pos) {
        int b1 = data[pos + 1] & 0xff;
        int b2 = data[pos + 2] & 0xff;
        int b3 = data[pos + 3] & 0xff;
        int version = (b1 >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1
                || ((b1 >> 1) & 3) != 1) {
            return 0;
        }
        boolean mpeg1 = version == 3;
        int bitrate = (mpeg1 ? BITRATES_MPEG1 : BITRATES_MPEG2)[b2 >> 4];
        int sampleRate = SAMPLE_RATES_MPEG1[(b2 >> 2) & 3] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        if (bitrate == 0 || sampleRate == 0) {
            return 0;
        }
        int frameLen = (mpeg1 ? 144000 : 72000) * bitrate / sampleRate + ((b2 >> 1) & 1);
        if (pos + frameLen > data.length) {
            return frameLen;
        }
        mSampleRate = sampleRate;
        mSamplesPerFrame = mpeg1 ? 1152 : 576;
        mChannels = (b3 >> 6) == 3 ? 1 : 2;

        // The global gain of each granule and channel, read from the side information that
        // follows the header (and its CRC, when present).
        int sideInfo = (pos + 4 + ((b1 & 1) == 0 ? 2 : 0)) * 8;
        int headBits = mpeg1 ? (mChannels == 1 ? 18 : 20) : (mChannels == 1 ? 9 : 10);
        int granuleBits = mpeg1 ? 59 : 63;
        int gain = 0;
        for (int i = 0; i < (mpeg1 ? 2 : 1) * mChannels; i++) {
            gain = Math.max(gain, readBits(data, sideInfo + headBits + i * granuleBits + 21, 8));
        }

        if (mNumFrames == mFrameOffsets.length) {
            mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
            mFrameLens = Arrays.copyOf(mFrameLens, mNumFrames * 2);
            mFrameGains = Arrays.copyOf(mFrameGains, mNumFrames * 2);
        }
        mFrameOffsets[mNumFrames] = pos;
        mFrameLens[mNumFrames] = frameLen;
        mFrameGains[mNumFrames] = gain;
        mNumFrames++;
        return frameLen;
    }

    private static int readBits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = bit; i < bit + count; i++) {
            value = (value << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    /**
     * Copies numFrames frames from startFrame on (fewer when the file ends first) to outputFile,
     * then asks the media scanner to scan it; the picker takes that broadcast as the cut's end.
     */
    public void WriteFile(Context context, File outputFile, int startFrame, int numFrames)
            throws IOException {
        RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
        FileOutputStream out;
        try {
            out = new FileOutputStream(outputFile);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            for (int i = startFrame; i < startFrame + numFrames && i < mNumFrames; i++) {
                byte[] frame = new byte[mFrameLens[i]];
                in.seek(mFrameOffsets[i]);
                in.readFully(frame);
                out.write(frame);
            }
        } finally {
            in.close();
            out.close();
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
    }
}
