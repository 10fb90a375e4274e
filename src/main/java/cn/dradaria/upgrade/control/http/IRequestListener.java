/*
 * Callbacks for one request; each carries the requestCode so one listener can serve several
 * requests, and ResultHanlder calls onComplete or onError.
 */
package cn.dradaria.upgrade.control.http;

public interface IRequestListener {

    void onStart(String requestCode);

    void onProgress(float progress, String requestCode);

    void onComplete(String response, String requestCode);

    void onError(RequestException e, String requestCode);

}
