package com.evsalor.bonusmoney.bonusscan;

import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс предназначен для отосылки и получения данных между сервером по HTTPs (ASYNC обмен)
 */
public class JsonServerAsync {
    /**
     * Per-instance variant with a cursor. tempObject is what the getters read, tempArray is what
     * next() walks, and size/index track the position.
     */
    private Thread thread = null;
    private JSONArray receiveArray = null;
    private JSONObject receiveObject = null;

    /**
     * Объекты для перебора
     */
    private JSONArray tempArray;
    /**
     * receiveObject is still null here, so the getters have no object until a response arrives.
     */
    private JSONObject tempObject = receiveObject;

    /**
     * Для перебора объектов
     */
    private int size = 0;
    /**
     * -1 means before the first element; next() moves to 0.
     */
    private int index = -1;



    /**
     * Отсылает данные через сервер по HTTPs
     * @param sendObject - объект, который надо отослать на сервер
     * @param activity - Activity, null если вызываешь из другого треда
     * (тогда функции выполняются не в UI потоке)
     * @param doAfterLoad - функция выполняющаяся при успешной отсылки и полученной информации от сервера
     * @param doIfError - функция которая выполнится при проблемах с инчтернетом или с сервером
     */
    public void sendJson(final JSONObject sendObject, final AppCompatActivity activity, final Runnable doAfterLoad, final Runnable doIfError) {
        if(thread != null) stopLoad();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://api-server.example/admin-android");
                    // An https URL yields the HTTPS subclass, so the plain type still sends over
                    // TLS.
                    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    System.out.println("Send: " + sendObject.toString());
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(sendObject.toString().getBytes());
                    os.flush();

                    InputStream inputStream = urlConnection.getInputStream();
                    String stringReceived = getString(inputStream);
                    System.out.println("Received: " + stringReceived);
                    // A request that stopLoad stopped or a newer sendJson replaced sets nothing and
                    // runs no callback.
                    if (thread != Thread.currentThread() || thread.isInterrupted()) return;

                    try {
                        receiveObject = new JSONObject(stringReceived);
                        // After an object response the getters read the root object.
                        tempObject = receiveObject;
                    } catch (JSONException notObject) {
                        receiveArray = new JSONArray(stringReceived);
                        tempArray = receiveArray;

                        // Only a top-level array response sets size and resets the cursor.
                        size = receiveArray.length();
                        index = -1;
                    }

                    // Without an activity, callbacks run on this worker thread and a null callback
                    // is skipped.
                    if (activity != null) activity.runOnUiThread(doAfterLoad);
                    else if (doAfterLoad != null) doAfterLoad.run();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (thread != Thread.currentThread() || thread.isInterrupted()) return;
                    if (activity != null) activity.runOnUiThread(doIfError);
                    else if (doIfError != null) doIfError.run();
                }
            }
        });
        thread.start();
    }

    /**
     * Парсит файл в строку
     * @param inputStream - файл для парсинга
     * @return - возвращает строку
     */
    private String getString(InputStream inputStream) throws Exception {
        StringBuffer text = new StringBuffer();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while (true) {
            try {
                line = bufferedReader.readLine();
                if (line == null) break;
            } catch (IOException e) {
                throw new Exception("Convert error: InputStream -> String");
            }
            text.append(line);
        }
        return text.toString();
    }

    /**
     * Возвращает значение из отосланной строки
     * @param key - ключ для получения значения
     * @return - возвращает значение полученное из отосланной строки
     */
    public String getString(String key) {
        String data = "";
        try { data = tempObject.getString(key); } catch (JSONException e) {}
        return data;
    }

    /**
     * Возвращает значение из отосланной строки
     * @param key - ключ для получения значения
     * @return - возвращает значение полученное из отосланной строки
     */
    public int getInt(String key) {
        int data = 0;
        try { data = tempObject.getInt(key); } catch (JSONException e) {}
        return data;
    }

    /**
     * Возвращает значение из отосланной строки
     * @param key - ключ для получения значения
     * @return - возвращает значение полученное из отосланной строки
     */
    public boolean getBoolean(String key) {
        boolean data = false;
        try { data = tempObject.getBoolean(key); } catch (JSONException e) {}
        return data;
    }

    public void setObject(String key) {
        // Points the getters at a nested object. A missing key falls back to the root object.
        try { tempObject = receiveObject.getJSONObject(key); } catch (JSONException e) {
            tempObject = receiveObject;
        }
    }

    public void setArray(String key) {
        // A missing key falls back to the root array. next() then walks the chosen array from its start.
        try { tempArray = receiveObject.getJSONArray(key); } catch (JSONException e) {
            tempArray = receiveArray;
        }
        size = tempArray == null ? 0 : tempArray.length();
        index = -1;
    }

    /**
     * With size 2, calls return true (index 0), true (index 1), then false. An element that is not
     * an object sets tempObject to null but still returns true.
     */
    public boolean next() {
        if(size > 0 && index < size-1) {
            try { tempObject = tempArray.getJSONObject(++index); } catch (JSONException e) {
                tempObject = null;
            }
            return true;
        } else return false;
    }

    public JSONObject getReceiveObject() {
        return receiveObject;
    }

    public JSONArray getReceiveArray() {
        return receiveArray;
    }

    public void stopLoad() {
        // No-op when nothing is running or the thread is already interrupted.
        if(thread == null || !thread.isAlive() || thread.isInterrupted()) return;
        thread.interrupt();
    }

}
