/*
 * Listener with a no-argument success call and a message-carrying error call.
 */
package cn.dradaria.music.fusion;

public interface IGetTokenLister {
    void  onGetTokenSuccess();
    void  onGetTokenError(String msg);
}
