/*
 * Calls a SOAP 1.2 web service method through ksoap2 and hands its string result back
 * asynchronously. The static Call builds one instance per request and derives the namespace from
 * the URL. The private async Call then runs the blocking Call on an AsyncTask and passes whatever
 * string it produced to the receiver on the main thread. Parameters travel as a flat name, value,
 * name, value array. Results, fault messages and the odd-count error all arrive as the same
 * String.
 */
package cn.dalbenor.lib.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Webservice {

    private Context _context;
    private String _url;
    private String _namespace;

    /**
     * 实例化方法一 此接口无返回值
     */
    public static void Call(Context context, String wsUrl, String methodName, WebServiceResultReceiver responseReceiver, Object... params) {
        Webservice webservice = new Webservice(context, wsUrl);
        webservice.Call(methodName, responseReceiver, params);
    }

    /**
     * 初始化
     */
    private Webservice(Context context, String url) {
        this._context = context;
        this._url = url;
        // The namespace is the URL up to and including its last slash; for example,
        // a/b/Service.asmx gives a/b/.
        this._namespace = _url.substring(0, _url.lastIndexOf("/") + 1);
    }

    /**
     * 请求方法
     */
    private String Call(String methodName, Object... params) {
        String reString = null;

        // 指定webservice的命名空间和调用的方法名
        SoapObject rpc = new SoapObject(_namespace, methodName);
        if (params != null) {
            // Integer division detects an odd count: 3 / 2 * 2 is 2, not 3, so this error text is
            // returned as if it were the result.
            if (params.length / 2 * 2 != params.length) {
                return "error: params.length not even number";
            }
            // 按名称/值成对添加参数
            for (int i = 0; i < params.length / 2; i++) {
                // Even slots are names and must be Strings, odd slots hold their values; ("id", 5,
                // "name", "x") adds two properties.
                rpc.addProperty((String) params[i * 2], params[i * 2 + 1]);
            }
        }


        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER12);
        envelope.bodyOut = rpc;
        // Makes ksoap2 serialize in the form .NET services expect.
        envelope.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(_url);
        try {
            // Transport errors are only printed. The response read below then decides the result,
            // and if that read throws, its message becomes the string.
            androidHttpTransport.call(null, envelope);
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            // 获取返回的数据
            SoapPrimitive object = (SoapPrimitive) envelope.getResponse();
            // 获取返回的结果
            if (object != null) {
                Log.d("DalbenorLog", object.toString());
                reString = object.toString();
            }
        } catch (SoapFault e) {
            reString = e.getMessage();
            Log.e("----发生错误---", reString);
            e.printStackTrace();
        } catch (Exception e) {
            reString = e.getMessage();
            e.printStackTrace();
        }

        return reString;

    }

    //联网请求，有返回值 异步
    private void Call(final String methodName, final WebServiceResultReceiver responseReceiver, Object... objects) {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                return Call(methodName, params);
            }

            @Override
            protected void onPostExecute(String s) {
                // Without a receiver the result is dropped.
                if (responseReceiver != null) {
                    responseReceiver.onResult(s);
                }
            }
        }.execute(objects);
    }

}
