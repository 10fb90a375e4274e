/*
 * Implements IApi on one Volley RequestQueue. requestPost and requestGet choose a request by
 * UserData.getType(), build it and add it to the queue. For the "string" type, SuccessDispatcher
 * and ErrorDispatcher hand Volley's results to a new thread running ResultHanlder, which calls the
 * IRequestListener. A type other than "string" or "json" queues nothing.
 */
package cn.dradaria.upgrade.control.http.request;

import android.content.Context;
import android.util.Log;

import cn.dradaria.upgrade.control.http.IRequestListener;
import cn.dradaria.upgrade.control.http.RequestParameters;
import cn.dradaria.upgrade.control.http.ResultHanlder;
import cn.dradaria.upgrade.control.http.UserData;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class VolleyApi implements IApi {
    private static final String TAG = "VolleyApi";
    
    // 以下4个参数都是自定义参数，你可以修改下面的参数达到你理想的效果
    private final String PREFIX = "--";
    /**
     * 换行符
     */
    private final String LINEND = "\r\n";
    /**
     * 用于POST
     */
    private final String MULTIPART_FROM_DATA = "multipart/form-data";
    /**
     * 数据的编码
     */
    private final String CHARSET = "UTF-8";

    /**
     * Created once per VolleyApi; RequestManager keeps a single VolleyApi, so all calls share this
     * queue and its worker threads.
     */
    private RequestQueue mRequestQueue;

    public VolleyApi(Context context) {
        // Using the application context keeps the queue from holding a reference to a
        // shorter-lived context such as an Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    
    @Override
    public void requestPost(Context context, String url, UserData userData, RequestParameters parameters,
            IRequestListener requestListener) {

        byte[] body = null;
        Request<?> request = null;
        
        // A fresh random boundary for each request. The body and the Content-Type header must use
        // the same string, so both are built from this one value.
        final String BOUNDARY = UUID.randomUUID().toString();
        body = createPostBody(parameters, BOUNDARY);
        String type=userData.getType();
        // The type match ignores case, so "String" and "STRING" both take this branch.
        if(type.equalsIgnoreCase("string")){
            SuccessDispatcher successListener = new SuccessDispatcher(requestListener, userData.getRequestCode());
            ErrorDispatcher errorListener = new ErrorDispatcher(requestListener, userData.getRequestCode());
            request = createStringRequest(url, successListener, errorListener, body, MULTIPART_FROM_DATA + ";" + "boundary="
                    + BOUNDARY,null);
        }else if(type.equalsIgnoreCase("json")){
            request = createJsonRequest(url, body);
        }
        // request stays null only when the type matched neither branch; then nothing is sent and
        // the listener is never called.
        if(request!=null)mRequestQueue.add(request);
    }
    /**
     * POST提交 
     * @param context
     * @param url
     * @param userData
     * @param headers
     * @param requestListener
     */
    public void requestPost(Context context, String url, UserData userData, Map<String, String> headers,
            IRequestListener requestListener) {
        Request<?> request = null;
        final String BOUNDARY = UUID.randomUUID().toString();
        String type=userData.getType();
        if(type.equalsIgnoreCase("string")){
            SuccessDispatcher successListener = new SuccessDispatcher(requestListener, userData.getRequestCode());
            ErrorDispatcher errorListener = new ErrorDispatcher(requestListener, userData.getRequestCode());
            // No body is given, so BodyStringRequest falls back to Volley's own getBody, and the
            // headers map replaces Volley's headers in full.
            request = createStringRequest(url, successListener, errorListener, null, MULTIPART_FROM_DATA + ";" + "boundary="
                    + BOUNDARY,headers);
        }else if(type.equalsIgnoreCase("json")){
            request = createJsonRequest(url, null);
        }
        if(request!=null)mRequestQueue.add(request);
    }

    @Override
    public void requestGet(Context context, String url, UserData userData, RequestParameters parameters,
            IRequestListener requestListener) {

        // Parameters go into the query string, as in url?package=a&version_code=3; with no
        // parameters the URL ends in "?".
        url = url + "?" + Utility.encodeUrl(parameters);
        Log.d(TAG, "requestGet,url=" + url + ";requestCode=" + userData.getRequestCode());
        Request<?> request = null;
        String type=userData.getType();
        if(type.equalsIgnoreCase("string")){
            SuccessDispatcher successListener = new SuccessDispatcher(requestListener, userData.getRequestCode());
            ErrorDispatcher errorListener = new ErrorDispatcher(requestListener, userData.getRequestCode());
            // A null body, content type and headers keep Volley's defaults for all three.
            request = createStringRequest(url, successListener, errorListener, null,null,null);
        }else if(type.equalsIgnoreCase("json")){
            request = createJsonRequest(url, null);
        }
        if(request!=null)mRequestQueue.add(request);
    }

    @Override
    public void requestPostFile(String url, UserData userData, RequestParameters fileNameList, RequestParameters files,
            IRequestListener requestListener, boolean needCookie) {

    }

    @Override
    public String requestGetSync(Context context, String url, RequestParameters parameters) {
        return null;
    }

    @Override
    public String requestPostSync(Context context, String url, RequestParameters parameters) {
        return null;
    }
    
    /**
     * String请求
     * @param url
     * @param successListener
     * @param errorListener
     * @param body
     * @param contentType
     * @param header
     */
    private BodyStringRequest createStringRequest(String url , SuccessDispatcher successListener,ErrorDispatcher errorListener, byte[] body,String contentType, Map<String, String> header){
        // Every string request is sent with Volley's POST method, including those built by
        // requestGet.
        BodyStringRequest stringRequest= new BodyStringRequest(Request.Method.POST, url,successListener,  errorListener);
        stringRequest.setBody(body);
        if(header!=null)stringRequest.setHeader(header);
        // A null contentType leaves Volley's default content type in place.
        stringRequest.setContentType(contentType);
        return stringRequest;
    }
    
    /**
     * json请求
     * @param url
     * @param body
     */
    private JsonObjectRequest createJsonRequest(String url, byte[] body){
        // Both listeners are empty, so results of this request never reach an IRequestListener.
        // Volley's JsonObjectRequest has no body setter, so the body is not sent; no request
        // of the app has the json type.
        JsonObjectRequest jsonParser = new JsonObjectRequest(Request.Method.POST,url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        return jsonParser;
    }

    /**
     * A StringRequest that sends the body, headers and content type it is given; null keeps
     * Volley's own.
     */
    private static final class BodyStringRequest extends StringRequest {
        private byte[] mBody;
        private Map<String, String> mHeader;
        private String mContentType;

        BodyStringRequest(int method, String url, Response.Listener<String> listener,
                Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        void setBody(byte[] body) {
            mBody = body;
        }

        void setHeader(Map<String, String> header) {
            mHeader = header;
        }

        void setContentType(String contentType) {
            mContentType = contentType;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // A null body falls back to the body Volley builds from getParams.
            return mBody != null ? mBody : super.getBody();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // A non-null map replaces Volley's headers entirely rather than adding to them.
            return mHeader != null ? mHeader : super.getHeaders();
        }

        @Override
        public String getBodyContentType() {
            return mContentType != null ? mContentType : super.getBodyContentType();
        }
    }

    /**
     * 组装body
     * @param parameters
     * @param BOUNDARY
     */
    private byte[] createPostBody(RequestParameters parameters, String BOUNDARY){
        StringBuilder postBody = new StringBuilder();
        // Worked example: parameter package=x with boundary B yields --B, a Content-Disposition
        // line naming package, the Content-Type and Content-Transfer-Encoding lines, a blank line
        // and x, each ended by CRLF, then the closing --B--.
        for (int loc = 0; loc < parameters.size(); loc++) {
            String  key = parameters.getKey(loc);
            String value = parameters.getValue(key);
            
            Log.d(TAG, "key=" + key+";value="+value);
            
            String item = new StringBuilder(PREFIX).append(BOUNDARY).append(LINEND)
                    .append("Content-Disposition: form-data; name=\"" + key + "\"" + LINEND)
                    .append("Content-Type: text/plain; charset=" + CHARSET + LINEND)
                    .append("Content-Transfer-Encoding: 8bit" + LINEND)
                    .append(LINEND) // 参数头设置完以后需要两个换行，然后才是参数内容
                    .append(value) 
                    .append(LINEND).toString();
            postBody.append(item);
        }
        // The trailing -- after the boundary marks the end of the last part; without it the
        // multipart body is incomplete.
        String end_data = PREFIX + BOUNDARY + PREFIX + LINEND; // 定义数据分隔线
        postBody.append(end_data);
        Log.d(TAG, "body:" + postBody.toString());

        // getBytes() uses the platform default charset, which on Android is UTF-8, the charset
        // every part declares.
        return postBody.toString().getBytes();
    }

    /**
     * 网络请求成功回调监听
     *
     */
    private final class SuccessDispatcher implements Response.Listener<String> {

        private IRequestListener listener;
        private String requestCode;

        /**
         * The requestCode is fixed when the dispatcher is built, so the listener learns which
         * request each reply belongs to.
         */
        public SuccessDispatcher(IRequestListener requestListener, String requestCode2) {
            this.listener = requestListener;
            this.requestCode = requestCode2;
        }
        @Override
        public void onResponse(String result) {
            // Volley delivers responses on the main thread by default. Starting a thread here
            // moves the IRequestListener callbacks off it, so a listener that touches UI must post
            // back to the main thread itself.
            new Thread(new ResultHanlder(result, requestCode, listener)).start();
        }
    }

    /**
     * 网络请求异常回调监听
     *
     */
    private final class ErrorDispatcher implements Response.ErrorListener {

        private IRequestListener listener;
        private String requestCode;

        public ErrorDispatcher(IRequestListener requestListener, String requestCode2) {
            this.listener = requestListener;
            this.requestCode = requestCode2;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            int errCode = -1;
            if (error != null && error.networkResponse != null) {
                errCode = error.networkResponse.statusCode;
            }
            // A null result steers ResultHanlder to onError instead of onComplete.
            ResultHanlder hanlder = new ResultHanlder(null, requestCode, listener);
            new Thread(hanlder).start();
        }
    }

}
