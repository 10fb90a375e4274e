package cn.dradaria.music.adapter.download;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The queue of pending downloads; addfirst puts an entry that jumps the queue at its head.
 */
public class MusicLinkedBlockingQueue<E> extends LinkedBlockingDeque<E> {

    public void addfirst(E e) {
        addFirst(e);
    }
}
