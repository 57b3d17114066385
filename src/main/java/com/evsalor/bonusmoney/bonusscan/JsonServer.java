package com.evsalor.bonusmoney.bonusscan;

import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс предназначен для отсылки данных через сервер по HTTPs
 */
public class JsonServer {
    public static interface Func<V> {
        public void function(V v);
    }
    /**
     * Static state shared by the whole app: one request and one received result at a time.
     */
    private static Thread thread = null;
    private static JSONArray receivedArray = null;
    private static JSONObject receivedObject = null;
    public static boolean isInterrupt = false;

    /**
     * Отсылает данные через сервер по HTTPs
     * @param sendObject - объект, который надо отослать на сервер
     * @param activity - Activity, в UI потоке которой выполняются функции
     * @param doAfterLoad - функция выполняющаяся при успешной отсылки и полученной информации от сервера
     * @param doIfError - функция которая выполнится при проблемах с инчтернетом или с сервером
     */
    public static void sendJson(final JSONObject sendObject, final AppCompatActivity activity, final Runnable doAfterLoad, final Runnable doIfError) {
        // A new send stops the previous request before replacing it.
        if(thread != null) stopLoad();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://api-server.example/admin-android");
                    HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(sendObject.toString().getBytes());
                    os.flush();

                    //get
                    System.out.println("Send: " + sendObject.toString());
                    InputStream inputStream = urlConnection.getInputStream();
                    String stringReceived = getString(inputStream);
                    System.out.println("Received: " + stringReceived);
                    // A request replaced by a newer sendJson keeps its reply out of the shared results.
                    if (thread != Thread.currentThread()) return;

                    // The response is tried as an object first, then as an array. If it is
                    // neither, the JSONException leads to doIfError. Results of earlier calls are
                    // not cleared.
                    try {
                        receivedObject = new JSONObject(stringReceived);
                    } catch (JSONException notObject) {
                        receivedArray = new JSONArray(stringReceived);
                    }

                    // Callbacks run on the UI thread and are skipped after stopLoad sets the flag or
                    // once a newer sendJson has replaced this request.
                    if (thread == Thread.currentThread() && !thread.isInterrupted() && !isInterrupt) activity.runOnUiThread(doAfterLoad);

                } catch (Exception e) {
                    // Keeps the last failure for code run by doIfError.
                    JsonServer.e = e;
                    e.printStackTrace();
                    if (thread == Thread.currentThread() && !thread.isInterrupted() && !isInterrupt) activity.runOnUiThread(doIfError);
                }
            }
        });
        // Cleared before start so the new request's callbacks are not suppressed.
        isInterrupt = false;
        thread.start();
    }

    public static Exception e;

    /**
     * Парсит файл в строку
     * @param inputStream - файл для парсинга
     * @return - возвращает строку
     */
    private static String getString(InputStream inputStream) throws Exception {
        StringBuffer text = new StringBuffer();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while (true) {
            try {
                line = bufferedReader.readLine();
                if (line == null) break;
            } catch (IOException e) {
                throw new Exception("Convert error: InputStream -> String" + "\n" + e.toString());
            }
            // readLine drops line breaks, so a multi-line body is joined into one line.
            text.append(line);
        }
        return text.toString();
    }

    /**
     * Возвращает значение из отосланной строки
     * @param key - ключ для получения значения
     * @return - возвращает значение полученное из отосланной строки
     */
    public static String getString(String key) {
        String data = "";
        try {
            // A missing key returns "".
            data = receivedObject.getString(key);
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Возвращает значение из отосланной строки
     * @param key - ключ для получения значения
     * @return - возвращает значение полученное из отосланной строки
     */
    public static int getInt(String key) {
        int data = 0;
        try {
            // A missing or non-numeric value returns 0.
            data = receivedObject.getInt(key);
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Возвращает значение из отосланной строки
     * @param key - ключ для получения значения
     * @return - возвращает значение полученное из отосланной строки
     */
    public static boolean getBoolean(String key) {
        boolean data = false;
        try {
            // A missing or non-boolean value returns false.
            data = receivedObject.getBoolean(key);
        } catch (JSONException e) {
        }
        return data;
    }

    public static void stopLoad() {
        // No-op when nothing is running or the thread is already interrupted.
        if(thread == null || !thread.isAlive() || thread.isInterrupted()) return;
        thread.interrupt();
        isInterrupt = true;
    }
}
