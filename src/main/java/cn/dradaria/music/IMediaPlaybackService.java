package cn.dradaria.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service's interface, in the shape AIDL gives it. The service runs in the app's
 * process, so asInterface hands out the service's own Stub.
 */
public interface IMediaPlaybackService extends IInterface {

    /** Where enqueue puts the songs: play them now, play them next, or add them at the end. */
    int NOW = 1;
    int NEXT = 2;
    int LAST = 3;

    abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "cn.dradaria.music.IMediaPlaybackService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IMediaPlaybackService ? (IMediaPlaybackService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Replaces the queue with the list and plays the song at position (-1: any, in shuffle). */
    void open(long[] list, int position) throws RemoteException;

    /** Plays a radio channel's songs; the service then runs in radio mode. */
    void openRadio(long[] list, int channelType, String channelId, String channelName) throws RemoteException;

    void enqueue(long[] list, int action) throws RemoteException;

    void openFile(String path) throws RemoteException;

    long[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    void setQueuePosition(int index) throws RemoteException;

    int removeTracks(int first, int last) throws RemoteException;

    int removeListTracks(long[] positions) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void stop() throws RemoteException;

    void play() throws RemoteException;

    long duration() throws RemoteException;

    long position() throws RemoteException;

    long seek(long pos) throws RemoteException;

    int getBufferingPrecent() throws RemoteException;

    int getInnerPlayerState() throws RemoteException;

    int getPlayMode() throws RemoteException;

    int getRepeatMode() throws RemoteException;

    void setRepeatMode(int repeatMode) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    void setShuffleMode(int shuffleMode) throws RemoteException;

    long getAudioId() throws RemoteException;

    String getCurrentNetSongId() throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAlbumName() throws RemoteException;

    String getPath() throws RemoteException;

    String getAbsolutePath() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    void sendSyncHandler(String action) throws RemoteException;
}
